/*
 * Holds the sender address, name, subject pattern, domain and recipient list for outgoing
 * error-report mail, all set through setters.
 */
package com.cynerio.commons.error.report;

import com.cynerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *
 * 공통 메일 설정값 적용
 * </pre>
 *
 */
public class MailSenderInfo {
    private String eMail;

    private String name;

    private String subjectFormat;

    private String domain;

    private String errorReportSubject;

    /**
     * Starts empty, so reading it before setReceiveEmails gives an empty list rather than null.
     */
    private List<String> receiveEmailList = new ArrayList<>();


    public List<String> getReceiveEmailList() {
        return receiveEmailList;
    }

    /**
     * Replaces the whole list with the tokens StringUtil.doTokenize returns for the
     * comma-delimited text instead of appending. The setter name differs from the getter, so
     * configuration sets receiveEmails while code reads receiveEmailList.
     */
    public void setReceiveEmails(final String receiveEmails) {
        receiveEmailList = StringUtil.doTokenize(receiveEmails, ',');
    }

    public String getErrorReportSubject() {
        return errorReportSubject;
    }

    public void setErrorReportSubject(final String errorReportSubject) {
        this.errorReportSubject = errorReportSubject;
    }

    public String geteMail() {
        return eMail;
    }

    public void seteMail(String eMail) {
        this.eMail = eMail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubjectFormat() {
        return subjectFormat;
    }

    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = subjectFormat;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
