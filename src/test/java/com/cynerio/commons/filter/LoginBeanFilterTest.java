/*
 * Checks the "loginFilter" bean from auth-filter.xml, which looks for a session attribute
 * "loginVo" of the member class. Without one, every page except the login page answers 615 and is
 * not passed on. With one, requests pass, and the login page redirects to main.do. Requests are
 * built under the /app context path, so the filter compares paths after it.
 */
package com.cynerio.commons.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Login filter.
 */
class LoginBeanFilterTest {

    private static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("context/auth-filter.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /**
     * Prefixes the context path to the URI and also sets it on the request, so the filter can
     * strip it. A null loginVo leaves the session without the attribute.
     */
    private static MockHttpServletResponse call(String uri, Object loginVo, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + uri);
        request.setContextPath("/app");
        if (loginVo != null) {
            request.getSession().setAttribute("loginVo", loginVo);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        ctx.getBean("loginFilter", Filter.class).doFilter(request, response, chain);
        return response;
    }

    @Test
    void notLoggedInGets615ExceptOnLoginUrl() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        assertEquals(615, call("/board/list.do", null, chain).getStatus());
        assertEquals(null, chain.getRequest());

        chain = new MockFilterChain();
        call("/login.do", null, chain);
        assertEquals("/app/login.do", ((MockHttpServletRequest) chain.getRequest()).getRequestURI());

        chain = new MockFilterChain();
        // A session value of the wrong class counts as not logged in.
        assertEquals(615, call("/board/list.do", "not a member vo", chain).getStatus(), "a vo of another class");
        // The chain was not called by the previous request, so it can be reused. A path that only
        // ends in /login.do after a ';' is still refused, so the exemption covers the exact login
        // path only.
        assertEquals(615, call("/board/list.do;/login.do", null, chain).getStatus(), "only the login page itself");
    }

    @Test
    void loggedInPassesAndIsSentFromLoginUrlToMain() throws Exception {
        // Uses the member class defined in AuthFilterTest so the filter's type check accepts it.
        AuthFilterTest.MemberVO member = new AuthFilterTest.MemberVO("kim", "A01");
        MockFilterChain chain = new MockFilterChain();
        call("/board/list.do", member, chain);
        assertEquals("/app/board/list.do", ((MockHttpServletRequest) chain.getRequest()).getRequestURI());

        chain = new MockFilterChain();
        // A logged-in user asking for the login page is redirected to the main page, and the chain
        // is not called.
        assertEquals("/app/main.do", call("/login.do", member, chain).getRedirectedUrl());
        assertEquals(null, chain.getRequest());
    }
}
