/*
 * Mails an ErrorVO's full message as plain text to each address listed in the injected
 * MailSenderInfo, using the injected JavaMailSender and the configured report subject. One message
 * object is reused, and only its recipient changes between sends.
 */
package com.cynerio.commons.error.report.support;

import com.cynerio.commons.error.report.MailSenderInfo;
import com.cynerio.commons.error.report.model.ErrorVO;
import com.cynerio.commons.error.report.service.ErrorMailService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

public class DefaultErrorMailServiceImpl implements ErrorMailService {
    private final Logger logger = LogManager.getLogger(getClass());
    
    @Autowired
    private JavaMailSender mailSender;
    @Autowired
    private MailSenderInfo senderInfo;
    
    @Override
    public void sendMailForError(ErrorVO errorVo) {
        System.out.println("send mail:" + errorVo);
        List<String> emails = senderInfo.getReceiveEmailList();
        // With no recipients configured, a warning is logged and nothing is sent.
        if(emails == null || emails.isEmpty()) {
            logger.warn("no manager to recevie error report!");
            return;
        }
        
        SimpleMailMessage mailMessage = new SimpleMailMessage();
        mailMessage.setSubject(senderInfo.getErrorReportSubject());
        mailMessage.setText(errorVo.getMessage());
        
        // Each failed send is logged and skipped, so the remaining recipients still get the mail.
        for(String email : emails) {
            try {
                mailMessage.setTo(email);
                mailSender.send(mailMessage);
            } catch(Exception e) {
                logger.warn(e);
            }
        }
    }
}
