/*
 * Tests the access-IP filter beans from context/access-ip-filter.xml, one for each manager kind,
 * with mock requests under context path /app. call() runs a named filter bean, and passes()
 * reports whether the filter handed the request to the chain. RuleService stands in for stored
 * rules. The subnet and multi tests clear it, fill it and call refresh() on their manager. The
 * last tests check WebUtil's forwarded address and AccessIpVO's subnet and range arithmetic
 * directly.
 */
package com.cynerio.commons.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.security.accessip.AccessIpService;
import com.cynerio.commons.security.accessip.impl.MultiAccessIpManager;
import com.cynerio.commons.security.accessip.impl.SubnetAccessIpManagerImpl;
import com.cynerio.commons.security.accessip.model.AccessIpVO;
import com.cynerio.commons.util.WebUtil;

import java.util.ArrayList;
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
 * Access-IP filter with each AccessIpManager, built as beans.
 */
class AccessIpFilterTest {

    /** The program's stored access rules. */
    public static class RuleService implements AccessIpService {
        /**
         * The live list is returned, so what a test clears and adds here is what the next
         * searchAccessIpAll() call sees. The context, and so this bean, is shared by all tests.
         */
        public final List<AccessIpVO> rules = new ArrayList<>();

        /**
         * delimiter "/" pairs ip with a mask, and "~" pairs it with an end address.
         */
        public void add(String ip, String delimiter, String mask, String accessYn) {
            AccessIpVO vo = new AccessIpVO();
            vo.setIp(ip);
            vo.setDelimiter(delimiter);
            vo.setMask(mask);
            vo.setAccessYn(accessYn);
            rules.add(vo);
        }

        @Override
        public List<AccessIpVO> searchAccessIpAll() {
            return rules;
        }
    }

    private static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("context/access-ip-filter.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static MockHttpServletResponse call(String filter, String uri, String remoteAddr, MockFilterChain chain)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + uri);
        request.setContextPath("/app");
        request.setRemoteAddr(remoteAddr);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Looks the filter up by bean name on each call, so the same helper serves listFilter,
        // subnetFilter and multiFilter.
        ctx.getBean(filter, Filter.class).doFilter(request, response, chain);
        return response;
    }

    private static boolean passes(String filter, String uri, String remoteAddr) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        call(filter, uri, remoteAddr, chain);
        // MockFilterChain records the request only when doFilter reaches it, so a non-null request
        // means the filter let it through.
        return chain.getRequest() != null;
    }

    @Test
    void listManagerPassesListedAndLoopbackAndRefusesOthersWith403() throws Exception {
        MockFilterChain passed = new MockFilterChain();
        call("listFilter", "/main.do", "10.0.0.5", passed);
        // A passing client also gets a TRUE value under REMOTE_ADDRESS_COMFIRM_KEY in its session.
        assertEquals(Boolean.TRUE, ((MockHttpServletRequest) passed.getRequest()).getSession()
                .getAttribute(AccessIpFilter.REMOTE_ADDRESS_COMFIRM_KEY));
        assertTrue(passes("listFilter", "/main.do", "127.0.0.1"));
        assertTrue(passes("listFilter", "/public/logo.png", "10.0.0.6"));

        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = call("listFilter", "/main.do", "10.0.0.6", chain);
        assertNull(chain.getRequest());
        // The list filter refuses with status 403 and does not redirect.
        assertEquals(403, response.getStatus());
    }

    @Test
    void subnetManagerUsesServiceRulesAfterRefreshAndRedirectsToConfirmUrl() throws Exception {
        RuleService service = ctx.getBean(RuleService.class);
        service.rules.clear();
        service.add("172.16.4.0", "/", "24", "Y");
        SubnetAccessIpManagerImpl manager = ctx.getBean(SubnetAccessIpManagerImpl.class);
        manager.refresh();

        assertTrue(passes("subnetFilter", "/main.do", "172.16.4.77"));
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = call("subnetFilter", "/main.do", "172.16.5.1", chain);
        assertNull(chain.getRequest());
        // The subnet filter redirects an out-of-range client to the confirm page under the context
        // path instead of sending 403.
        assertEquals("/app/confirm.do", response.getRedirectedUrl());
        assertTrue(passes("subnetFilter", "/confirm.do", "172.16.5.1"));
        // A path parameter that ends in /confirm.do must not pass as the confirm page, and neither
        // may a confirm.do under another directory.
        assertFalse(passes("subnetFilter", "/main.do;/confirm.do", "172.16.5.1"), "only the confirm page itself");
        assertFalse(passes("subnetFilter", "/admin/confirm.do", "172.16.5.1"));
        assertFalse(manager.isInRange("2001:db8::5"), "an IPv6 client is in no IPv4 subnet");

        manager.addNetworkID("172.16.5.0", "255.255.255.128");
        assertTrue(passes("subnetFilter", "/main.do", "172.16.5.1"));
        assertFalse(manager.isInRange("172.16.5.200"));

        service.add("172.16.6.10", "~", "172.16.6.20", "Y");
        manager.refresh();
        assertTrue(manager.isInRange("172.16.6.15"), "a range rule");
        assertFalse(manager.isInRange("172.16.6.21"));
        assertTrue(manager.isInRange("172.16.4.77"));
    }

    @Test
    void multiManagerChecksFixedRangesThenBlockRulesBeforeAllowRules() throws Exception {
        RuleService service = ctx.getBean(RuleService.class);
        service.rules.clear();
        service.add("10.1.1.0", "/", "24", "Y");
        service.add("10.1.1.100", "~", "10.1.1.120", "N");
        service.add("192.168.7.15", "~", null, "N");
        MultiAccessIpManager manager = ctx.getBean(MultiAccessIpManager.class);
        manager.refresh();

        assertTrue(passes("multiFilter", "/main.do", "10.1.1.7"));
        assertFalse(manager.isInRange("10.1.1.110"), "blocked inside an allowed subnet");
        assertTrue(manager.isInRange("192.168.7.15"), "a fixed range wins over a block rule");
        assertTrue(manager.isInRange("10.9.9.3"));
        assertFalse(manager.isInRange("10.1.10.7"), "outside every allow rule");
        assertFalse(manager.isInRange("not-an-ip"));
    }

    @Test
    void realClientIpIsFirstForwardedAddress() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.1");
        assertEquals("10.0.0.1", WebUtil.getRealClientIp(request));
        // With the header set, the first comma-separated entry, trimmed, wins over the remote
        // address.
        request.addHeader("X-Forwarded-For", "203.0.113.9, 10.0.0.1");
        assertEquals("203.0.113.9", WebUtil.getRealClientIp(request));
    }

    @Test
    void accessIpVoValidationRules() {
        AccessIpVO vo = new AccessIpVO();
        vo.setIp("10.2.3.4");
        vo.setMask("26");
        assertTrue(vo.validate());
        assertEquals("10.2.3.0", vo.getNetworkIp());
        assertEquals("10.2.3.63", vo.getBroadcastIp());
        assertEquals("10.2.3.1", vo.getStartIp());
        assertEquals("10.2.3.62", vo.getEndIp());

        vo.setMask("255.255.255.240");
        assertTrue(vo.isMaskAddress());
        assertTrue(vo.validate());
        assertEquals("10.2.3.15", vo.getBroadcastIp());

        // A /16 mask, whether given as bits or dotted, fails validation, and the two forms give
        // different message prefixes. After a failure getNetworkIp() is null.
        vo.setMask("16");
        assertFalse(vo.validate());
        assertNull(vo.getNetworkIp());
        assertTrue(vo.getValidateMessage().startsWith("Subnet mask bits"));
        vo.setMask("255.255.0.0");
        assertFalse(vo.validate());
        assertTrue(vo.getValidateMessage().startsWith("Subnet mask ip"));

        vo.setDelimiter("~");
        vo.setEnd("10.2.3.9");
        assertTrue(vo.validate());
        assertEquals("10.2.3.4", vo.getStartIp());
        assertEquals("10.2.3.9", vo.getEndIp());
        vo.setEnd("10.2.3.1");
        assertFalse(vo.validate());
        vo.setEnd("10.2.4.9");
        assertFalse(vo.validate());
        // A missing end is accepted and set to the IP, making a one-address range.
        vo.setEnd(null);
        assertTrue(vo.validate());
        assertEquals("10.2.3.4", vo.getEnd());

        // An octet of 256 fails with a message, and a null IP fails too.
        vo.setIp("10.2.3.256");
        assertFalse(vo.validate());
        assertNotNull(vo.getValidateMessage());
        vo.setIp(null);
        assertFalse(vo.validate());
    }
}
