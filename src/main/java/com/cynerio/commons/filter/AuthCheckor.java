package com.cynerio.commons.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * 인증 가능한 여부를 판단하는 필터 인터페이스입니다.<br/>
 */
public interface AuthCheckor {
    /**
     * filterData receives the logged-in user's auth code. A result with isMatch false leaves the
     * decision to the next checker.
     */
    AuthResult checkAuth(HttpServletRequest request, String filterData);
}
