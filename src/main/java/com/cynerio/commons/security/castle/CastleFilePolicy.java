/*
 * Checks a file name against the allowed-extension matcher from the dictionary, but only while
 * blocking is switched on. A name that does not fully match marks the result failed with a
 * message. The shared instance gets its dictionary when it is constructed.
 */
package com.cynerio.commons.security.castle;

import com.cynerio.commons.security.castle.impl.CastleDicImpl;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class CastleFilePolicy {
    private static final CastleFilePolicy castleFilePolicy = new CastleFilePolicy();

    public static CastleFilePolicy getInstance(){
        return castleFilePolicy;
    }

    public CastleFilePolicy(){
        initFilePolicy();
    }

    private CastleDic castleDic = null;

    private void initFilePolicy(){
        castleDic = CastleDicImpl.getInstance();
    }

    public CastleCheckResult checkPermittedFile(CastleCheckResult result, String file) {
        result = CastleCheckResult.getInstance(result);

        boolean isBlockFiles = castleDic.getAllowBlockingFiles();
        if (isBlockFiles) {
            // A null or empty name is not checked and passes through unchanged.
            if (!StringUtils.isEmpty(file)) {
                Matcher matcher = castleDic.getAllowExtMatcher(file);
                // matches() needs the whole name to fit the pattern, not just part of it.
                if (!matcher.matches()) {
                    result.setPass(false);
                    result.setMessage("\uc0ac\uc6a9\ud560 \uc218 \uc5c6\ub294 \ud30c\uc77c\ud0c0\uc785\uc785\ub2c8\ub2e4.");
                }
            }
        }
        return result;
    }
}
