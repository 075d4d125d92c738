/*
 * Tests error reporting against a GreenMail SMTP server started fresh for each test. The first
 * test loads context/report-error.xml, reports one exception and expects two mails and one stored
 * row from ListErrorDbService. The second test uses a manager with no configuration and expects
 * nothing to be mailed or queued.
 */
package com.cynerio.commons.error.report;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.error.report.model.ErrorVO;
import com.cynerio.commons.error.report.service.ErrorDbService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Error reports: mail through DefaultErrorMailServiceImpl and rows through the program's
 * ErrorDbService.
 */
class ReportErrorManagerTest {

    /** The program's error table. */
    public static class ListErrorDbService implements ErrorDbService {
        public final List<ErrorVO> rows = new CopyOnWriteArrayList<>();

        @Override
        public void createErrorInfo(ErrorVO errorVo) {
            rows.add(errorVo);
        }
    }

    private GreenMail smtp;

    @BeforeEach
    void startSmtp() {
        // Port 0 lets the server take a free port on loopback. The actual port is stored as
        // test.smtp.port before any context is created.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("test.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    @Test
    void addErrorMailsEachReceiverAndStoresRow() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("context/report-error.xml")) {
            // The report goes out asynchronously, so the assertions below poll: up to 10000 ms for
            // the mails and 5000 ms for the row.
            ReportErrorManager.getInstance().addError(new IllegalStateException("disk full"));

            assertTrue(await(() -> smtp.getReceivedMessages().length == 2, 10000));
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                assertEquals("[test] error report", mail.getSubject());
                // Each body must contain the exception's toString(), which is the class name, a
                // colon and the message.
                assertTrue(GreenMailUtil.getBody(mail).contains("java.lang.IllegalStateException: disk full"));
            }
            // Both mails must go to receivers in the one mail domain the test checks.
            assertEquals(2, smtp.getReceivedMessagesForDomain("ops.example").length);

            ListErrorDbService db = ctx.getBean(ListErrorDbService.class);
            assertTrue(await(() -> db.rows.size() == 1, 5000));
            assertTrue(db.rows.get(0).getMessage().contains("disk full"));
        }
    }

    @Test
    void nothingIsQueuedWhenMailAndDbAreOff() throws Exception {
        ReportErrorManager manager = new ReportErrorManager();
        // A bare manager with mail and DB both off. The 101 calls cross the queue size given in
        // the comment below, so finishing without an exception shows no error was queued.
        manager.afterPropertiesSet();
        // The queue holds 100; a 101st queued error would throw.
        for (int i = 0; i < 101; i++) {
            manager.addError(new RuntimeException("ignored " + i));
        }
        // This test's own server is new, so any message here would have come from the bare
        // manager.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
