/*
 * Checks one parameter value against four regex lists from the dictionary, in the order SQL, XSS,
 * word, then tag. A pattern found anywhere in the value, ignoring case (Unicode-aware), marks the
 * result failed with a violation message and stops the checks. Each detector calls reset on the
 * result it receives, and checkParamPolicy passes one object down the chain, returning as soon as
 * any detector fails. Patterns are compiled anew on every call.
 */
package com.cynerio.commons.security.castle;

import com.cynerio.commons.security.castle.impl.CastleDicImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파라미터를 검사한다.
 */
@SuppressWarnings("unused")
public class CastlePolicy {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final CastlePolicy castlePolicy = new CastlePolicy();

    public CastlePolicy() {
    }

    public static CastlePolicy getInstance() {
        return castlePolicy;
    }

    private final CastleDic castleDic = CastleDicImpl.getInstance();

    private CastleCheckResult getCastleCheckResult() {
        return getCastleCheckResult(null);
    }

    /**
     * A null argument creates a new result. Otherwise the given object is reset and reused, so any
     * earlier state it held is cleared.
     */
    private CastleCheckResult getCastleCheckResult(CastleCheckResult result) {
        if(result == null) {
            result = new CastleCheckResult();
        }
        result.reset();
        return result;
    }

    public CastleCheckResult checkParamPolicy(String value) throws Exception {
        // The checks run in a fixed order, and later detectors run only if all earlier ones
        // passed.
        CastleCheckResult result = getCastleCheckResult();

        // SQL_인젝션
        result = detectSQL(result, value);
        if(!result.getPass()) {
            return result;
        }

        result = detectXSS(result, value);
        if(!result.getPass()) {
            return result;
        }

        result = detectWord(result, value);
        if(!result.getPass()) {
            return result;
        }

        result = detectTag(result, value);
        if(!result.getPass()) {
            return result;
        }
        // When this line is reached, all four detectors have passed and none has marked the result
        // failed.
        return result;
    }

    /*공격 패턴 탐지*/
    /**
     * SQL_Injection
     */
    public CastleCheckResult detectSQL(CastleCheckResult result, String value) throws Exception {
        result = getCastleCheckResult(result);

        String[] listSQL = castleDic.getListSQLInjection();
        // A null list means there are no SQL patterns, so the value passes this check.
        if (listSQL == null) {
            return result;
        }

        for (String regex : listSQL) {
            // Empty patterns are skipped, because an empty regex matches at the start of any value
            // and would reject everything.
            if (StringUtils.isEmpty(regex)) continue;

            boolean isDetected = compareRegex(regex, value);
            if (isDetected) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("SQL_Injection \uacf5\uaca9\ud328\ud134\ud0d0\uc9c0: \uc815\ucc45-%s, \uc0ac\uc6a9\ubd88\uac00 \uac12: %s", regex, value));
                }
                result.setPass(false);
                String message = "\uc815\ucc45\uc5d0 \uc704\ubc30\ub41c \ub2e8\uc5b4\ub098 \ubb38\uc7a5\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
                result.setMessage(message);
                // Only the first matching pattern is reported; the remaining patterns are not
                // tried.
                return result;
            }
        }
        return result;
    }

    /**
     * XSS_공격
     */
    public CastleCheckResult detectXSS(CastleCheckResult result, String value) throws Exception {
        result = getCastleCheckResult(result);

        String[] listXSS = castleDic.getListXSS();
        // A null list means there are no XSS patterns, so the value passes this check.
        if (listXSS == null) {
            return result;
        }

        for (String regex : listXSS) {
            if (StringUtils.isEmpty(regex)) continue;

            boolean isDetected = compareRegex(regex, value);
            if (isDetected) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("XSS \uacf5\uaca9 \ud328\ud134 \ud0d0\uc9c0: \uc815\ucc45-%s, \uc0ac\uc6a9\ubd88\uac00 \uac12: %s", regex, value));
                }
                result.setPass(false);
                String message = "\uc815\ucc45\uc5d0 \uc704\ubc30\ub41c \ub2e8\uc5b4\ub098 \ubb38\uc7a5\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
                result.setMessage(message);
                return result;
            }
        }
        return result;
    }


    /**
     * WORD 공격
     */
    public CastleCheckResult detectWord(CastleCheckResult result, String value) throws Exception {
        result = getCastleCheckResult(result);

        String[] listWord = castleDic.getListWord();
        // A null list means there are no word patterns, so the value passes this check.
        if (listWord == null) {
            return result;
        }

        for (String regex : listWord) {
            if (StringUtils.isEmpty(regex)) continue;

            boolean isDetected = compareRegex(regex, value);
            if (isDetected) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("\ubd88\ub7c9 WORD \uacf5\uaca9 \ud328\ud134 \ud0d0\uc9c0: \uc815\ucc45-%s, \uc0ac\uc6a9\ubd88\uac00 \uac12: %s", regex, value));
                }
                result.setPass(false);
                String message = "\uc815\ucc45\uc5d0 \uc704\ubc30\ub41c \ub2e8\uc5b4\ub098 \ubb38\uc7a5\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
                result.setMessage(message);
                return result;
            }
        }
        return result;
    }

    /**
     * TAG 공격
     */
    public CastleCheckResult detectTag(CastleCheckResult result, String value) throws Exception {
        result = getCastleCheckResult(result);

        // The tag list is looped over directly, so the dictionary must return a non-null array
        // here.
        for (String regex : castleDic.getListTag()) {
            if (StringUtils.isEmpty(regex)) continue;

            boolean isDetected = compareRegex(regex, value);
            if (isDetected) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("TAG \uacf5\uaca9 \ud328\ud134 \ud0d0\uc9c0: \uc815\ucc45-%s, \uc0ac\uc6a9\ubd88\uac00 \uac12: %s", regex, value));
                }
                result.setPass(false);
                String message = "\uc815\ucc45\uc5d0 \uc704\ubc30\ub41c \ub2e8\uc5b4\ub098 \ubb38\uc7a5\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
                result.setMessage(message);
                return result;
            }
        }
        return result;
    }

    /**
     * Uses find(), so the pattern may match any part of the value. With the flags, "select"
     * matches "SeLeCt * from t". Any exception, such as a pattern that fails to compile or a null
     * value passed to matcher(), is printed and counted as no match.
     */
    public boolean compareRegex(String r, String value){
        boolean found = false;
        try {
            Pattern p = Pattern.compile(r , Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(value);
            if(m.find()){
                found = true;
            }
        }catch (Exception e) {
            System.out.println(e);
        }
        return found;
    }
}
