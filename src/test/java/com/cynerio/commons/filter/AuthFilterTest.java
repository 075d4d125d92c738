/*
 * Tests the auth filter beans from context/auth-filter.xml with requests under context path /app
 * and an optional login value in session attribute loginVo. status() turns each outcome into a
 * number: 200 when the filter passed the request on, otherwise the response status, which refusals
 * here expect to be 616. One bean decides by configured Ant URL patterns against the login code.
 * The other reads allow and deny rows from PatternDao. The context is shared by all tests and
 * closed after them.
 */
package com.cynerio.commons.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynerio.commons.filter.dao.AuthPatternDao;
import com.cynerio.commons.filter.model.AuthVO;

import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Auth filter with AntUrlPatternCheckor and with ByDaoAuthChecker.
 */
class AuthFilterTest {

    /** The program's login session value. */
    public static class MemberVO {
        private final String userId;
        private final String authCd;

        public MemberVO(String userId, String authCd) {
            this.userId = userId;
            this.authCd = authCd;
        }

        public String getUserId() {
            return userId;
        }

        public String getAuthCd() {
            return authCd;
        }
    }

    /** The program's URL pattern table. */
    public static class PatternDao implements AuthPatternDao {
        private static AuthVO row(String pattern, String code) {
            AuthVO vo = new AuthVO();
            vo.setPtrnDtl(pattern);
            vo.setAuthCd(code);
            return vo;
        }

        @Override
        public List<AuthVO> searchAccessList() {
            return Arrays.asList(row("/report/**", "A01"), row("/report/**", "A02"));
        }

        @Override
        public List<AuthVO> searchDenyList() {
            return Arrays.asList(row("/report/secret/**", "A01"));
        }
    }

    private static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("context/auth-filter.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /** Returns the status, 200 when the chain was reached. */
    static int status(String filter, String uri, Object loginVo, MockHttpServletRequest request) throws Exception {
        // The request can be passed in so a caller can read attributes the filter set on it
        // afterwards.
        request.setRequestURI("/app" + uri);
        request.setContextPath("/app");
        if (loginVo != null) {
            request.getSession().setAttribute("loginVo", loginVo);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        ctx.getBean(filter, Filter.class).doFilter(request, response, chain);
        // MockFilterChain holds a request only after the filter called it, so that case reports
        // 200 whatever status was set.
        return chain.getRequest() != null ? 200 : response.getStatus();
    }

    private static int status(String filter, String uri, Object loginVo) throws Exception {
        return status(filter, uri, loginVo, new MockHttpServletRequest());
    }

    /**
     * On /admin URLs only code A02 passes; no login, B01 and C09 get 616. /board is not guarded,
     * so C09 passes there. A path parameter inside /admin does not hide the URL from the check.
     */
    @Test
    void antPatternFilterDecidesByCodeOnMatchingUrls() throws Exception {
        assertEquals(616, status("antAuthFilter", "/admin/users.do", null));
        assertEquals(616, status("antAuthFilter", "/admin/users.do", new MemberVO("kim", "B01")));
        assertEquals(616, status("antAuthFilter", "/admin/users.do", new MemberVO("kim", "C09")));
        assertEquals(200, status("antAuthFilter", "/admin/users.do", new MemberVO("kim", "A02")));
        assertEquals(200, status("antAuthFilter", "/board/list.do", new MemberVO("kim", "C09")));
        assertEquals(616, status("antAuthFilter", "/admin;v=1/users.do", new MemberVO("kim", "B01")), "path parameter");

        // The request is kept so the IS_ROOT_KEY attribute the filter sets for this login can be
        // checked after the call.
        MockHttpServletRequest rootRequest = new MockHttpServletRequest();
        assertEquals(200, status("antAuthFilter", "/admin/users.do", new MemberVO("root", "SUPER"), rootRequest));
        assertEquals(Boolean.TRUE, rootRequest.getAttribute(AuthFilter.IS_ROOT_KEY));
    }

    /**
     * Excluded paths and the login page pass with no session. A path parameter ending in
     * /login.do, or a login.do under another directory, is refused.
     */
    @Test
    void excludesAndLoginUrlPassWithoutSession() throws Exception {
        assertEquals(200, status("antAuthFilter", "/public/help.do", null));
        assertEquals(200, status("antAuthFilter", "/login.do", null));
        assertEquals(616, status("antAuthFilter", "/admin/users.do;/login.do", null), "only the login page itself");
        assertEquals(616, status("antAuthFilter", "/admin/login.do", null));
    }

    @Test
    void daoCheckerDeniesBeforeAllowing() throws Exception {
        assertEquals(616, status("daoAuthFilter", "/report/secret/a.do", new MemberVO("kim", "A01")));
        assertEquals(200, status("daoAuthFilter", "/report/secret/a.do", new MemberVO("lee", "A02")));
        assertEquals(200, status("daoAuthFilter", "/report/list.do", new MemberVO("kim", "A01")));
        assertEquals(616, status("daoAuthFilter", "/report/list.do", new MemberVO("park", "B02")));
        assertEquals(200, status("daoAuthFilter", "/board/list.do", new MemberVO("park", "B02")));
        // A path parameter inside the secret directory still hits the deny rule.
        assertEquals(616, status("daoAuthFilter", "/report/secret;v=1/a.do", new MemberVO("kim", "A01")), "path parameter");
    }
}
