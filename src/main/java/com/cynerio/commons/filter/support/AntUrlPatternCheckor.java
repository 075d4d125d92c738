/*
 * Checks one Ant-style URL pattern against a request path and decides access from comma-separated
 * deny and access code lists. The setters fill the lists, and checkAuth reads them. Matching
 * strips the context path first, then tests deny before access, so a code in both lists is denied.
 */
package com.cynerio.commons.filter.support;

import com.cynerio.commons.filter.AuthCheckor;
import com.cynerio.commons.filter.AuthResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

public class AntUrlPatternCheckor implements AuthCheckor {
	private AntPathMatcher antMatcher = new AntPathMatcher();
	private String pattern;
	private final List<String> accessList = new ArrayList<>();
	private final List<String> denyList = new ArrayList<>();
	
	/**
	 * Splits on commas and trims each piece, so "A, B" adds "A" and "B". Entries are appended, so
	 * repeated calls add to the list and never replace it.
	 */
	public void setDenyList(String denyList) {
		String[] denyArr = denyList.split("[,]");
		for (String deny : denyArr) {
			this.denyList.add(deny.trim());
		}
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * Parses the same way as setDenyList, and its entries are also appended.
	 */
	public void setAccessList(String accessList) {
		String[] accessArr = accessList.split("[,]");
		for (String access : accessArr) {
			this.accessList.add(access.trim());
		}
	}
	
	@Override
	public AuthResult checkAuth(HttpServletRequest request, String authCode) {
		boolean isMatch = false;
		try {
			// Strips the context path so patterns are written relative to the application, for
			// example "/app/admin/x" with context "/app" becomes "/admin/x".
			String uri = UrlPathHelper.defaultInstance.getRequestUri(request);
			String contextPath = request.getContextPath();
			if (!StringUtils.isEmpty(contextPath)) {
				uri = uri.substring(contextPath.length());
			}
			isMatch = antMatcher.match(this.pattern, uri);
		} catch (Exception e) {
			// Any failure to read or match the path is rethrown unchecked, not treated as a
			// non-match.
			throw new RuntimeException(e);
		}
		
		int authType = AuthResult.Access;
		if (isMatch) {
			if (denyList.contains(authCode)) {
				authType = AuthResult.Deny;
			} else if (accessList.contains(authCode)) {
				authType = AuthResult.Access;
			} else {
				// With an empty access list, an unlisted code on a matching URL stays allowed.
				if (!this.accessList.isEmpty()) {
					authType = AuthResult.Deny;
				}
			}
		}
		// A non-matching URL returns isMatch false with Access, so the caller decides.
		return new AuthResult(isMatch, authType);
	}

}
