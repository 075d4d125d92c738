/*
 * Servlet filter that treats a request as logged in when its session holds an object under voKey,
 * optionally of exactly voClass. A request that is not logged in gets status 615 unless it targets
 * the login URL, which it may reach. A logged-in request to the login URL is redirected to mainUrl
 * under the context path. Paths that match an exclude Ant pattern, with the context path removed,
 * pass unchecked.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UrlPathHelper;

/**
 * spring security 로그인 처리 이외의 로그인 처리를 위한 필터<br/>
 * 로그인이 되지 않았으면 615 에러를 반환하고, 로그인 상태에서 로그인 url 에 접근하면 메인으로 이동합니다.
 */
public class LoginBeanFilter extends GenericFilterBean {
    private static final int LoginErrorCode = 615;
    
    private final Logger logger = LogManager.getLogger(getClass());
    private AntPathMatcher antMatcher = new AntPathMatcher();
    
    private String voKey;
    /**
     * When set, the session object's class must equal it exactly, so subclasses count as not
     * logged in.
     */
    private Class voClass;
    
    private String loginUrl;
    /**
     * An empty or blank mainUrl turns off the redirect, letting logged-in users reach the login
     * page.
     */
    private String mainUrl = "/";
    
    private List<String> excludeAntPatternList;
    
    /**
     * 로그인 필터에서 제외될 path pattern<br/>
     * path 의 context root path 는 제외되어야 함.
     * @param excludes
     */
    public void setExcludes(List<String> excludes) {
        // Null clears the exclusions. Otherwise empty patterns are dropped before matching.
        if(excludes == null) this.excludeAntPatternList = null;
        else this.excludeAntPatternList = excludes.stream().filter(ptrn -> !StringUtils.isEmpty(ptrn)).collect(Collectors.toList());
    }
    
    public void setVoKey(String voKey) { this.voKey = voKey; }
    public void setVoClass(Class voClass) { this.voClass = voClass; }
    
    public void setLoginUrl(String loginUrl) { this.loginUrl = loginUrl; }
    public void setMainUrl(String mainUrl) { this.mainUrl = mainUrl; }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        if(!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse)) {
            throw new ServletException(HttpServletRequest.class.getName() + ", " + HttpServletResponse.class.getName() + " 이 필요합니다.");
        }
        
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
        String url = UrlPathHelper.defaultInstance.getRequestUri(request);
        String contextPath = request.getContextPath();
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
        
        boolean isLoginUrl = url.equals(this.loginUrl);
        
        // getSession(false) keeps the check from creating a session, and a request without one
        // counts as not logged in.
        HttpSession session = request.getSession(false);
        Object loginVo = null;
        if(session != null) loginVo = session.getAttribute(this.voKey);
        
        // Example: with voClass set to a member class, a session object of any other class is
        // handled exactly like a missing login.
        if(loginVo == null || (this.voClass != null && !this.voClass.equals(loginVo.getClass()))) {
            if(isLoginUrl) {
                chain.doFilter(req, res);
            } else {
                if(logger.isDebugEnabled()) logger.debug("not login: " + url);
                
                response.sendError(LoginErrorCode);
            }
            return;
        }
        
        // login 성공 상태!
        if(isLoginUrl && StringUtils.hasText(this.mainUrl)) {
            // The redirect keeps the context path, e.g. context /app with mainUrl / gives /app/.
            response.sendRedirect(contextPath + this.mainUrl);
        } else {
            chain.doFilter(req, res);
        }
    }
}
