package com.cynerio.commons.filter;

/**
 * 권한을 판단한 정보를 저장하는 객체입니다.
 */
public class AuthResult {
    
    /** 권한 체크 중지. 즉, 권한이 있다. */
    public static final int Access = 1;
    
    /** 권한 없음. */
    public static final int Deny = 2;
    
    /**
     * AuthFilter reads authType only when isMatch is true.
     */
    private final boolean isMatch;
    private final int authType;
    
    /**
     * A result built from the match flag alone counts as Access.
     */
    public AuthResult(boolean isMatch) { this(isMatch, Access); }
    public AuthResult(boolean isMatch, int authType) {
        this.isMatch = isMatch;
        this.authType = authType;
    }
    
    public boolean isMatch() { return this.isMatch; }
    public int getAuthType() { return this.authType; }
}
