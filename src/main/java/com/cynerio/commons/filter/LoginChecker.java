package com.cynerio.commons.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * 로그인 처리를 체크하는 필터 인터페이스입니다.<br/>
 */
public interface LoginChecker {
    /**
     * Returns whether the request counts as logged in; the rule is the implementation's.
     */
    boolean checkLogin(HttpServletRequest request);
}
