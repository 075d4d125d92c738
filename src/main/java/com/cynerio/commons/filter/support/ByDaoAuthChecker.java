/*
 * Decides request access from URL patterns loaded through an AuthPatternDao, with auth codes
 * grouped under each pattern. afterPropertiesSet and refresh both call resetPattern, which builds
 * fresh access and deny lists and swaps them in under a write lock. checkAuth reads the lists
 * under the read lock, so a reload never exposes half-built lists. Deny patterns are checked
 * before access patterns.
 */
package com.cynerio.commons.filter.support;

import com.cynerio.commons.config.ConfigReloadable;
import com.cynerio.commons.filter.AuthCheckor;
import com.cynerio.commons.filter.AuthResult;
import com.cynerio.commons.filter.dao.AuthPatternDao;
import com.cynerio.commons.filter.model.AuthVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

public class ByDaoAuthChecker implements AuthCheckor, ConfigReloadable,
		InitializingBean {
	/**
	 * One distinct pattern with every auth code that the DAO paired with it. As an inner class, it
	 * matches with the enclosing checker's AntPathMatcher.
	 */
	public class AuthPatternVO {

		private final String pattern;
		private final Set<String> authCodeSet = new HashSet<>();

		public AuthPatternVO(String pattern) {
			this.pattern = pattern;
		}

		public Set<String> getAuthCodeSet() {
			return this.authCodeSet;
		}

		/**
		 * Compares the request path, after removing the context path, against this pattern.
		 * Failures are rethrown unchecked.
		 */
		public boolean isMatch(HttpServletRequest request) {
			try {
				String uri = UrlPathHelper.defaultInstance.getRequestUri(request);
				String contextPath = request.getContextPath();
				if (!StringUtils.isEmpty(contextPath)) {
					uri = uri.substring(contextPath.length());
				}
				return antMatcher.match(this.pattern, uri);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Published only after the first pattern load completes; getInstance returns null before that
	 * or if that load throws.
	 */
	private static ByDaoAuthChecker instance;
	private AntPathMatcher antMatcher = new AntPathMatcher();
	private AuthPatternDao authPtrnDao;

	/**
	 * Guards the two list references: checkAuth takes the read side, and resetPattern takes the
	 * write side only for the swap.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	private List<AuthPatternVO> accessPatternList = new ArrayList<>();
	private List<AuthPatternVO> denyPatternList = new ArrayList<>();

	public static ByDaoAuthChecker getInstance() {
		return instance;
	}

	/**
	 * Clears the instance, loads patterns, then publishes this object, so getInstance never hands
	 * out a checker that has no lists loaded.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		instance = null;
		resetPattern();
		instance = this;
	}

	@Override
	public AuthResult checkAuth(HttpServletRequest request, String authCode) {
		this.readLock.lock();
		try {
			boolean isMatch = false;
			// A matching deny pattern without this code only marks the request as matched and
			// leaves the decision to the access patterns.
			for (AuthPatternVO pattern : this.denyPatternList) {
				if (pattern.isMatch(request)) {
					if (pattern.authCodeSet.contains(authCode)) {
						return new AuthResult(true, AuthResult.Deny);
					} else {
						isMatch = true;
					}
				}
			}

			boolean existAccessGroup = false;
			for (AuthPatternVO pattern : this.accessPatternList) {
				if (pattern.isMatch(request)) {
					if (pattern.authCodeSet.contains(authCode)) {
						return new AuthResult(true, AuthResult.Access);
					}
					isMatch = true;
					existAccessGroup = true;
				}
			}

			// Covered by an access pattern but never listed there means deny. Covered only by deny
			// patterns means allow. No match means isMatch false with Access.
			return new AuthResult(isMatch, existAccessGroup ? AuthResult.Deny : AuthResult.Access);
		} finally {
			this.readLock.unlock();
		}
	}

	public void resetPattern() {
		// acceptable value
		List<AuthVO> accessList = this.authPtrnDao.searchAccessList();
		List<AuthVO> denyList = this.authPtrnDao.searchDenyList();

		Map<String, AuthPatternVO> patternMap = new HashMap<String, ByDaoAuthChecker.AuthPatternVO>();

		for (AuthVO authVo : accessList) {
			String ptrnDtl = authVo.getPtrnDtl();
			String authCd = authVo.getAuthCd();

			AuthPatternVO authPtrnVo = patternMap.get(ptrnDtl);
			if (authPtrnVo == null) {
				authPtrnVo = new AuthPatternVO(ptrnDtl);
				patternMap.put(ptrnDtl, authPtrnVo);
			}
			authPtrnVo.authCodeSet.add(authCd);
		}
		List<AuthPatternVO> accessPatternList = new ArrayList<ByDaoAuthChecker.AuthPatternVO>(
				patternMap.values());
		// A fresh map keeps deny rows from merging into the access patterns that share the same
		// text.
		patternMap = new HashMap<String, ByDaoAuthChecker.AuthPatternVO>();

		// unacceptable value
		for (AuthVO authVo : denyList) {
			String ptrnDtl = authVo.getPtrnDtl();
			String authCd = authVo.getAuthCd();

			AuthPatternVO authPtrnVo = patternMap.get(ptrnDtl);
			if (authPtrnVo == null) {
				authPtrnVo = new AuthPatternVO(ptrnDtl);
				patternMap.put(ptrnDtl, authPtrnVo);
			}
			authPtrnVo.authCodeSet.add(authCd);
		}
		List<AuthPatternVO> denyPatternList = new ArrayList<ByDaoAuthChecker.AuthPatternVO>(
				patternMap.values());

		// Both references are replaced together under the write lock, so a reader sees either both
		// old lists or both new ones.
		this.writeLock.lock();
		try {
			this.accessPatternList = accessPatternList;
			this.denyPatternList = denyPatternList;
		} finally {
			this.writeLock.unlock();
		}
	}

	public void setAuthPtrnDao(AuthPatternDao authPtrnDao) {
		this.authPtrnDao = authPtrnDao;
	}

	/**
	 * Reloads the patterns from the DAO through the same path as startup.
	 */
	@Override
	public void refresh() {
		resetPattern();
	}

	@Override
	public boolean isLoaded() {
		return true;
	}
}
