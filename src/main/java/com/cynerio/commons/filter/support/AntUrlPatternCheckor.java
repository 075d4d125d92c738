package com.cynerio.commons.filter.support;

import com.cynerio.commons.filter.AuthCheckor;
import com.cynerio.commons.filter.AuthResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

/**
 * Checks one Ant pattern against the request path. A code on the deny list wins over the access
 * list.
 */
public class AntUrlPatternCheckor implements AuthCheckor {
	private AntPathMatcher antMatcher = new AntPathMatcher();
	private String pattern;
	private final List<String> accessList = new ArrayList<>();
	private final List<String> denyList = new ArrayList<>();
	
	/**
	 * Comma separated; each entry is trimmed, and calls append rather than replace.
	 */
	public void setDenyList(String denyList) {
		String[] denyArr = denyList.split("[,]");
		for (String deny : denyArr) {
			this.denyList.add(deny.trim());
		}
	}
	
	public void setPattern(String pattern) {
		try {
			this.pattern = pattern;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Once any code is listed here, unlisted codes are denied on a matching URL.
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
			String uri = UrlPathHelper.defaultInstance.getRequestUri(request);
			String contextPath = request.getContextPath();
			if (!StringUtils.isEmpty(contextPath)) {
				// Strips the context path so patterns are written relative to the application,
				// e.g. "/app/a/b" with context "/app" becomes "/a/b".
				uri = uri.substring(contextPath.length());
			}
			isMatch = antMatcher.match(this.pattern, uri);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// 1: allow, 2: deny
		int authType = 1;
		if (isMatch) {
			if (denyList.contains(authCode)) {
				authType = 2;
			} else if (accessList.contains(authCode)) {
				authType = 1;
			} else {
				// With an empty access list, an unlisted code on a matching URL stays allowed
				// (type 1).
				if (!this.accessList.isEmpty()) {
					authType = 2;
				}
			}
		}
		// A non-matching URL returns isMatch false with type 1, so the caller decides.
		return new AuthResult(isMatch, authType);
	}

}
