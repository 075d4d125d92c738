package com.cynerio.commons.security.castle;

/**
 * 파라미터, 파일 검사 결과.
 */
public class CastleCheckResult {
    /**
     * A new or reset result passes until setPass(false) is called.
     */
    private boolean pass = true;
    private String message;

    /**
     * 주어진 결과가 null이면 새 결과를 반환한다.
     */
    public static CastleCheckResult getInstance(CastleCheckResult result) {
        // Callers pass null for a fresh result, or pass an existing one to keep writing into it.
        return result == null ? new CastleCheckResult() : result;
    }

    /**
     * 통과, 메시지 없음 상태로 되돌린다.
     */
    public void reset() {
        pass = true;
        message = null;
    }

    public boolean getPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
