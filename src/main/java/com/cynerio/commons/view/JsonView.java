/*
 * Serialises an object to JSON with StringUtil.toJson and writes it as the HTTP response body with
 * a matching content type and character encoding. The charset defaults to UTF-8; setCharSet
 * replaces it globally for every later two-argument callback call.
 */
package com.cynerio.commons.view;

import com.cynerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class JsonView {

    private static String charSet = "UTF-8";

    public static void setCharSet(String charSet){
        JsonView.charSet = charSet;
    }

    public static void callback(Object obj, HttpServletResponse res){
        callback(obj, res, charSet);
    }

    public static void callback(Object obj, HttpServletResponse res, String charSet, String... exclude){
        res.setHeader( "Content-Type", "application/json; charset=" + charSet );
        // Set before getWriter is called, so the writer encodes with this charset.
        res.setCharacterEncoding(charSet);
        String json = StringUtil.toJson(obj, exclude);
        PrintWriter writer = null;

        try {
            writer = res.getWriter();
            writer.print(json);
            res.flushBuffer();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }
    }

}
