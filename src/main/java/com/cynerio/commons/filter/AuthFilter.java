/*
 * Servlet filter that authorizes a request from the login object kept in the session. It reads
 * that object's authority code by bean property name and asks the AuthCheckor items in list order,
 * and the first item reporting a match decides between access and denial. Excluded Ant patterns
 * and the login URL pass unchecked, while a missing login object or an empty authority code is
 * answered with status 616. A login object whose id and authority equal the configured root values
 * bypasses the checkers and sets the request attribute IS_ROOT_KEY.
 */
package com.cynerio.commons.filter;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UrlPathHelper;

/**
 * url 이 접속해도 되는 권한인지 판단하는 필터입니다.<br/>
 */
public class AuthFilter extends GenericFilterBean {
    /** ADMIN 여부를 판단할 request attribute 키 */
    public static final String IS_ROOT_KEY = "_smb_isRoot";
    
    /** 접근 불가 error code */
    private static final int AuthErrorCode = 616;
    
    private final Logger logger = LogManager.getLogger(getClass());
    private AntPathMatcher antMatcher = new AntPathMatcher();
    
    private List<String> excludeAntPatternList;
    /**
     * Null or empty disables the filter entirely.
     */
    private List<AuthCheckor> filterItems = null;
    
    private String loginUrl;
    
    /** 로그인 session vo 명 */
    private String voKey;
    
    /** 권한 field 명 */
    private String authField;
    
    /** 관리자 판단 id field 명 */
    private String idField;
    
    /** 관리자 판단 id 값 */
    private String rootId;
    
    /** 관리자 판단 권한 값 */
    private String rootAuth;
    
    /**
     * 권한 필터에서 제외될 path pattern<br/>
     * path 의 context root path 는 제외되어야 함.
     * @param excludes
     */
    public void setExcludes(List<String> excludes) {
        if(excludes == null) this.excludeAntPatternList = null;
        else this.excludeAntPatternList = excludes.stream().filter(ptrn -> !StringUtils.isEmpty(ptrn)).collect(Collectors.toList());
    }
    
    /** auth 를 판단할 필터 리스트 */
    public void setFilterItems(List<AuthCheckor> filterItems) { this.filterItems = filterItems; }
    
    /** 로그인 URL */
    public void setLoginUrl(String loginUrl) { this.loginUrl = loginUrl; }

    /** 로그인 session vo key */
    public void setVoKey(String voKey) { this.voKey = voKey; }
    
    /**
     * Names a bean property of the session object that must hold a String authority code.
     */
    public void setAuthField(String authField) { this.authField = authField; }
    /**
     * The root bypass applies only when idField, rootId and rootAuth are all non-empty.
     */
    public void setIdField(String idField) { this.idField = idField; }
    public void setRootId(String rootId) { this.rootId = rootId; }
    public void setRootAuth(String rootAuth) { this.rootAuth = rootAuth; }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // Without checkers, every request passes, and even the exclusion, login and session checks
        // are skipped.
        if(filterItems == null || filterItems.isEmpty()) {
            chain.doFilter(req, res);
            return;
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("==================================================");
            logger.debug("==START AuthFilter 권한 필터=======================");
        }
        
        // Anything other than HTTP requests and responses is rejected with a ServletException.
        if(!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse)) {
            throw new ServletException(HttpServletRequest.class.getName() + ", " + HttpServletResponse.class.getName() + " 이 필요합니다.");
        }
        
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
        String url = UrlPathHelper.defaultInstance.getRequestUri(request);
        String contextPath = request.getContextPath();
        // Removes the context path so exclusions and loginUrl match the application-relative path,
        // e.g. /app/board/list becomes /board/list.
        if(!StringUtils.isEmpty(contextPath)) url = url.substring(contextPath.length());
        
        //제외 대상(예외처리)
        if(excludeAntPatternList != null) {
            for(String ptrn : excludeAntPatternList) {
                if(this.antMatcher.match(ptrn, url)) {
                    chain.doFilter(req, res);
                    return;
                }
            }
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("========Auth Filter==========");
            logger.debug("URL : " + url);
        }
        
        // The login URL is matched exactly. An unset loginUrl never matches, because equals(null)
        // is false.
        boolean isLoginUrl = url.equals(loginUrl);
        if(isLoginUrl) {
            chain.doFilter(req, res);
            return;
        }
        
        // getSession(false) avoids creating a session for a request that has none, and such a
        // request is then treated as not logged in.
        HttpSession session = request.getSession(false);
        Object memberVo = null;
        if(session != null) memberVo = session.getAttribute(voKey);
        
        if(memberVo == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("==================================================");
                logger.debug("==AuthFilter logout Member Auth Error ============");
            }
            response.sendError(AuthErrorCode, "접근할 수 없는 계정입니다.");
            return;
        }
        
        String authCode = null;
        try {
            authCode = (String) PropertyUtils.getProperty(memberVo, this.authField);
            
            if(!StringUtils.isEmpty(this.idField) && !StringUtils.isEmpty(this.rootId) && !StringUtils.isEmpty(this.rootAuth)) {
                String loginId = (String) PropertyUtils.getProperty(memberVo, this.idField);
                // Only an exact match of both the root id and the root authority grants the
                // bypass. The flag is stored as Boolean true for later code to read.
                if(this.rootId.equals(loginId) && this.rootAuth.equals(authCode)) {
                    logger.debug("# id:" + loginId + ", auth:" + authCode);
                    
                    req.setAttribute(IS_ROOT_KEY, true);
                    chain.doFilter(req, res);
                    return;
                }
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        
        // An empty or null authority code is denied before any checker is asked.
        if(StringUtils.isEmpty(authCode)) {
            if(logger.isDebugEnabled()) {
                logger.debug("==================================================");
                logger.debug("==AuthFilter Not auth code. Auth Error ============");
            }
            response.sendError(AuthErrorCode, "접근할 수 없는 계정입니다.");
            return;
        }
        
        boolean isAuthError = false;
        // The first matching checker decides. For example, with A not matching, B matching with
        // Deny and C matching with Access, the request is denied because C is never asked. When no
        // checker matches, isAuthError stays false and the request passes.
        for(AuthCheckor filterItem : this.filterItems) {
            AuthResult result = filterItem.checkAuth(request, authCode);
            if(!result.isMatch()) continue;
            
            isAuthError = result.getAuthType() == AuthResult.Deny;
            break;
        }
        
        if(isAuthError) {
            if(logger.isDebugEnabled()) {
                logger.debug("==================================================");
                logger.debug("==AuthFilter Filter Target url. Auth Error ============");
                logger.debug("auth filter target url:" + url);
            }
            
            response.sendError(AuthErrorCode, "접근할 수 없는 계정입니다.");
            return;
        }
        
        chain.doFilter(req, res);
    }
}
