/*
 * Creates the default request and response objects for the ping exchange and stamps each with the
 * current time in milliseconds, so a request carries the time it was built and a response carries
 * the time of the reply.
 */
package com.cynerio.commons.pingapp.factory.support;

import com.cynerio.commons.pingapp.factory.ActiveTransFactory;
import com.cynerio.commons.pingapp.model.ActiveReqVO;
import com.cynerio.commons.pingapp.model.ActiveResVO;
import com.cynerio.commons.pingapp.model.support.DefaultActiveReqVO;
import com.cynerio.commons.pingapp.model.support.DefaultActiveResVO;

/**
 * デフォルトActive通信用ファクトリクラス.
 */
public class DefaultActiveTransFactory implements ActiveTransFactory {

    @Override
    public ActiveReqVO createReqVO() {
        ActiveReqVO reqVo = new DefaultActiveReqVO();
        reqVo.setData(System.currentTimeMillis());
        return reqVo;
    }

    @Override
    public ActiveResVO createResVO() {
        ActiveResVO resVo = new DefaultActiveResVO();
        resVo.setData(System.currentTimeMillis());
        return resVo;
    }

}
