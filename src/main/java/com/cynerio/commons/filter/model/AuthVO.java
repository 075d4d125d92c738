/*
 * Holds one pattern row: a URL pattern detail and the auth code paired with it.
 */
package com.cynerio.commons.filter.model;

public class AuthVO {
	
	private String ptrnDtl;
	private String authCd;
	
	public String getPtrnDtl() {
		return ptrnDtl;
	}
	public void setPtrnDtl(String ptrnDtl) {
		this.ptrnDtl = ptrnDtl;
	}
	public String getAuthCd() {
		return authCd;
	}
	public void setAuthCd(String authCd) {
		this.authCd = authCd;
	}
	
}
