/*
 * Holds one configuration type name with its modification time, and converts that time to and from
 * text in the "yyyy-MM-dd HH:mm:ss" pattern; ConfigModDao returns lists of these.
 */
package com.cynerio.commons.config.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;

/**
 * <pre>
 *
 *    공통 설정 정보
 * </pre>
 *
 */
public class ConfigModInfo {
    private String confType;
    private Date modTime;

    public String getConfType() {
        return confType;
    }

    public void setConfType(String confType) {
        this.confType = confType;
    }

    public Date getModTime() {
        return modTime;
    }

    public void setModTime(Date modTime) {
        this.modTime = modTime;
    }

    public String getModTimeStr() {
        if (modTime == null) {
            return "";
        }

        // A new SimpleDateFormat on each call keeps this non-thread-safe class out of shared use,
        // and the setter below uses the same pattern so the two round-trip.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modTime);
    }

    public void setModTimeStr(String modTimeStr) {
        try {
            modTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(modTimeStr);
        } catch (Exception e) {
            // Any parse failure is logged and clears the time rather than keeping the earlier
            // value.
            LogManager.getLogger(getClass()).error("", e);
            modTime = null;
        }
    }
}
