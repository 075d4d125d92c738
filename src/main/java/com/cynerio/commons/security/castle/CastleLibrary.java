/*
 * Entry point for the parameter and file checks. Request-level and array-level calls pass each
 * value to CastlePolicy and stop at the first failing result, which they return. File names go to
 * CastleFilePolicy.
 */
package com.cynerio.commons.security.castle;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class CastleLibrary {
	private static final CastleLibrary castleLibrary = new CastleLibrary();
	
	public CastleLibrary() {
		
	}
	
	public static CastleLibrary getInstance() {
		return castleLibrary;
	}
	
	private CastlePolicy getPolicy() {
		return CastlePolicy.getInstance(); 
	}
	
	private CastleFilePolicy getFilePolicy() {
		return CastleFilePolicy.getInstance();
	}
	
	/**
	 * Checks each value of each request parameter in enumeration order. The first failing result
	 * is returned at once.
	 */
	public CastleCheckResult checkCastlePolicy(HttpServletRequest request) throws Exception {
        CastleCheckResult result = null;
        
        // HttpServletRequest에서 파라미터 확인
        Enumeration<String> enumeration = request.getParameterNames();        

        while(enumeration.hasMoreElements()) {
            String paramName = enumeration.nextElement();
            String[] values = request.getParameterValues(paramName);
            result = checkCastlePolicy(values);
            
            if(!result.getPass()) {
                return result;
            }
        }
        // Returns a new result, not the last one checked, when every parameter passes or there are
        // none.
        return new CastleCheckResult();
	}
	
	public CastleCheckResult checkCastlePolicy(String value) throws Exception {
	    return getPolicy().checkParamPolicy(value);
	}
	
	public CastleCheckResult checkCastlePolicy(String[] values) throws Exception {
	    // A null or empty array skips the checks and returns a new result.
	    if(values == null || values.length == 0) {
            return new CastleCheckResult();
        }
        
	    CastleCheckResult result = null;
        for(String value : values) {
            result = checkCastlePolicy(value);
            if(!result.getPass()) {
                return result;
            }
        }
        // When every value passes, this is the result of the last value.
        return result;
    }
	
	public CastleCheckResult checkPermittedFile(String file) {
        return getFilePolicy().checkPermittedFile(new CastleCheckResult(), file);
    }
}
