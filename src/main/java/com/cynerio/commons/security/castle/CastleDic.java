/*
 * Provides the regex lists for the four parameter checks named by the constants, along with the
 * switch and matcher for allowed file extensions.
 */
package com.cynerio.commons.security.castle;

import java.util.regex.Matcher;

public interface CastleDic {
    String SQLINJECTION = "SQLINJECTION";
    String XSS = "XSS";
    String WORD = "WORD";
    String TAG = "TAG";

    String[] getListSQLInjection();

    String[] getListXSS();

    String[] getListWord();

    String[] getListTag();

    boolean getAllowBlockingFiles();

    Matcher getAllowExtMatcher(String file);
}
