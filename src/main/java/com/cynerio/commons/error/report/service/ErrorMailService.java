package com.cynerio.commons.error.report.service;

import com.cynerio.commons.error.report.model.ErrorVO;

/**
 * 에러 정보를 메일로 전송하는 서비스
 */
public interface ErrorMailService {
    
    /**
     * Sends one error report by mail; the recipients are up to the implementation.
     */
    public void sendMailForError(ErrorVO errorVo);
}
