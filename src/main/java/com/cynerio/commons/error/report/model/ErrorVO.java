/*
 * Holds an error message and lazily derives a copy cut to its first 1024 bytes in the encoding
 * supplied by ReportErrorManager, keeping that copy until setMessage replaces the message.
 */
package com.cynerio.commons.error.report.model;

import com.cynerio.commons.error.report.ReportErrorManager;

import java.io.UnsupportedEncodingException;

public class ErrorVO {
    
    protected String message;
    
    protected String message1024;
    
    public String getMessage1024() throws UnsupportedEncodingException {
        if(message1024 == null) {
            String encoding = ReportErrorManager.getInstance().getMessageEncoding();
            byte[] bytes = message.getBytes(encoding);
            // A message under 1024 bytes is returned as is and is not cached, so it is encoded
            // again on every call.
            if(bytes.length < 1024) return message;
            
            byte[] destBytes = new byte[1024];
            System.arraycopy(bytes, 0, destBytes, 0, 1024);
            
            message1024 = new String(destBytes, encoding);
        }
        
        return message1024;
    }
    
    public String getMessage() { return message; }
    public void setMessage(String message) {
        this.message = message;
        // Clearing the cached copy makes the next getMessage1024 call cut the new message.
        this.message1024 = null;
    }
    
    public ErrorVO(String message) {
        this.message = message;
    }
    
    public String toString() {
        return "error message:" + this.message;
    }
}
