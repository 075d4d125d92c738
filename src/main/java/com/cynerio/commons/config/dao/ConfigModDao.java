package com.cynerio.commons.config.dao;

import com.cynerio.commons.config.model.ConfigModInfo;

import java.util.List;

/**
 * <PRE>
 *
 *      설정 업데이트를 받는 처리를 위한 갱신 시간을 리턴 함
 * </PRE>
 *
 */
public interface ConfigModDao {
    /**
     * 설정 테이블의 변경 시간을 리턴
     */
    public List<ConfigModInfo> getConfigModInfoList();
}
