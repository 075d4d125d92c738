package com.cynerio.commons.pingapp.factory;

import com.cynerio.commons.pingapp.model.ActiveReqVO;
import com.cynerio.commons.pingapp.model.ActiveResVO;

/**
 * Active通信factory.
 */
public interface ActiveTransFactory {

    /**
     * Active通信用Request VOを生成します.
     * 
     * @return Active通信用Request VO
     */
    ActiveReqVO createReqVO();

    /**
     * Active通信用Response VOを生成します.
     * 
     * @return Active通信用Response VO
     */
    ActiveResVO createResVO();

}
