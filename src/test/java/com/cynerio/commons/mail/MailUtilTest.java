/*
 * Covers two MailUtil methods. createContents replaces <#key#> placeholders in a template read
 * from a stream. sendHtmlMail builds an HTML message with an inline resource and a file attachment
 * and sends it through a JavaMailSenderImpl to a local GreenMail SMTP server. The received message
 * is then parsed to check the subject, the Content-ID, the content type, and the decoded
 * attachment name and body.
 */
package com.cynerio.commons.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Mail: a template filled in, then sent as HTML with an inline image and an attachment.
 */
class MailUtilTest {

    @Test
    void createContentsFillsPlaceholders() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "김철수");
        params.put("code", "42");
        String template = "<p>안녕하세요 <#name#>님</p>\ncode: <#code#>, again <#name#>";

        // Every occurrence of a placeholder is replaced, including the repeated <#name#>. Lines
        // are rejoined with \n, with one added after the last line as well, as the expected string
        // shows.
        String contents = MailUtil.createContents(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), params);

        assertEquals("<p>안녕하세요 김철수님</p>\ncode: 42, again 김철수\n", contents);
    }

    @Test
    void sendHtmlMailDeliversInlineResourceAndAttachment(@TempDir Path dir) throws Exception {
        // Port 0 lets GreenMail choose a free port, which is read back through getSmtp().getPort()
        // for the sender.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost("127.0.0.1");
            sender.setPort(smtp.getSmtp().getPort());
            // The file content is not checked. The inline map's key "logo" becomes the Content-ID
            // that the HTML refers to as cid:logo.
            File logo = Files.write(dir.resolve("logo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' }).toFile();
            File report = Files.write(dir.resolve("r.txt"), "월간 보고".getBytes(StandardCharsets.UTF_8)).toFile();

            // Arguments in order: sender address and name, recipient address and name, subject,
            // HTML body, inline resources keyed by content id, and attachments keyed by file name.
            MailUtil.sendHtmlMail(sender, "noreply@app.example", "시스템", "user@app.example", "사용자", "월간 보고서",
                    "<html><body><img src='cid:logo'/>내용</body></html>",
                    Collections.singletonMap("logo", new FileSystemResource(logo)),
                    Collections.singletonMap("보고서.txt", report));

            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("월간 보고서", mail.getSubject());
            String all = GreenMailUtil.getWholeMessage(mail);
            assertTrue(all.contains("Content-ID: <logo>"));
            assertTrue(all.contains("text/html"));

            BodyPart attachment = null;
            Multipart parts = (Multipart) mail.getContent();
            // Scans the top-level parts for the one marked with attachment disposition; if several
            // match, the last one is kept.
            for (int i = 0; i < parts.getCount(); i++) {
                if (Part.ATTACHMENT.equalsIgnoreCase(parts.getBodyPart(i).getDisposition())) {
                    attachment = parts.getBodyPart(i);
                }
            }
            // The Korean file name arrives MIME-encoded in the header, so it is decoded before
            // comparing.
            assertEquals("보고서.txt", MimeUtility.decodeText(attachment.getFileName()));
            assertEquals("월간 보고", IOUtils.toString(attachment.getInputStream(), StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally so a failed assertion does not leave the SMTP server running.
            smtp.stop();
        }
    }
}
