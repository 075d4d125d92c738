/*
 * Declares the single operation that stores an ErrorVO's error details.
 */
package com.cynerio.commons.error.report.service;

import com.cynerio.commons.error.report.model.ErrorVO;

/**
 * 에러 정보를 저장하는 서비스
 */
public interface ErrorDbService {
    
    public void createErrorInfo(ErrorVO errorVo);
}
