/*
 * Checks the filter bean from castle-filter.xml. A POST to an insert or update command whose
 * "title" parameter matches an attack pattern is stopped with status 602 and a fixed error
 * message, while clean values and other commands reach the chain. One context is opened before all
 * tests and closed after them, and each call builds a fresh request carrying a page and a title
 * parameter. The last test calls the library's allowed-extension check on file names directly.
 */
package com.cynerio.commons.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.security.castle.CastleCheckResult;
import com.cynerio.commons.security.castle.CastleLibrary;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Attack-pattern filter over the default castle dictionary.
 */
class CastleFilterTest {

    /**
     * Expected error message on a rejected request; it is compared exactly, so any change to the
     * policy text must be made here as well.
     */
    private static final String POLICY_MESSAGE = "\uc815\ucc45\uc5d0 \uc704\ubc30\ub41c \ub2e8\uc5b4\ub098 \ubb38\uc7a5\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";

    private static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("context/castle-filter.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /**
     * Runs the context's single Filter bean over one POST. If the chain's recorded request stays
     * null afterwards, the filter stopped the request instead of passing it on.
     */
    private static MockHttpServletResponse call(String uri, String value, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.addParameter("page", "1");
        request.addParameter("title", value);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ctx.getBean(Filter.class).doFilter(request, response, chain);
        return response;
    }

    @Test
    void changeCommandWithAttackPatternGets602() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = call("/app/board/insertPost.do", "' or 1=1 --", chain);
        // A blocked request never reaches the chain, so the chain has no recorded request.
        assertNull(chain.getRequest());
        assertEquals(602, response.getStatus());
        assertEquals(POLICY_MESSAGE, response.getErrorMessage());

        chain = new MockFilterChain();
        assertEquals(602, call("/app/board/updatePost.do", "<script>alert(1)</script>", chain).getStatus());
        // The percent-encoded path is still treated as insertPost.do, so the command is matched
        // after decoding. Reusing the chain is harmless because only the status is checked.
        assertEquals(602, call("/app/board/%69nsertPost.do", "' or 1=1 --", chain).getStatus(), "encoded path");
    }

    @Test
    void cleanValuesAndOtherCommandsPass() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        // Ordinary text containing "1 = 1" must not trip the pattern, so a number comparison alone
        // is not enough to reject.
        call("/app/board/insertPost.do", "Order of business, 1 = 1 meeting", chain);
        assertNotNull(chain.getRequest());

        chain = new MockFilterChain();
        // list.do is not a checked command, so even the attack value passes through.
        call("/app/board/list.do", "' or 1=1 --", chain);
        assertNotNull(chain.getRequest());
    }

    @Test
    void permittedFileFollowsAllowedExtensions() {
        assertTrue(CastleLibrary.getInstance().checkPermittedFile("report.PDF").getPass());
        // Extension case is ignored ("PDF" passes) and an empty name passes, but ".txt" with no
        // base name is refused.
        assertTrue(CastleLibrary.getInstance().checkPermittedFile("").getPass());
        CastleCheckResult result = CastleLibrary.getInstance().checkPermittedFile("run.exe");
        assertFalse(result.getPass());
        assertNotNull(result.getMessage());
        assertFalse(CastleLibrary.getInstance().checkPermittedFile(".txt").getPass());
    }
}
