/*
 * Servlet filter that lets a request through only when the client address resolved by WebUtil is
 * accepted by an AccessIpManager, and otherwise answers 403 or redirects to a configured
 * confirmation page. Once an address passes, the session is flagged, and later requests in that
 * session skip the address check. Requests also pass when the filter is disabled, when the path
 * without its context path equals the confirmation URL, or when that path matches an exclude Ant
 * pattern. The manager can be set directly or is looked up in the Spring context during
 * initialization.
 */
package com.cynerio.commons.filter;

import com.cynerio.commons.security.accessip.AccessIpManager;
import com.cynerio.commons.util.WebUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UrlPathHelper;

/**
 * 특정 IP만 접속을 허용하는 필터입니다. 
 * 
 */
public class AccessIpFilter extends GenericFilterBean implements ApplicationContextAware {
    /**
     * Session attribute that holds Boolean.TRUE once this session's client address has been
     * accepted.
     */
    public static final String REMOTE_ADDRESS_COMFIRM_KEY = "_remote_address_confirm";
    private final Logger log = LogManager.getLogger(getClass());
    private AntPathMatcher antMatcher = new AntPathMatcher();
    
    private boolean use = true;
    private AccessIpManager accessIpMgr;
    
    private List<String> excludeAntPatternList;
    private String confirmUrl;
    
    private ApplicationContext ctx;
    
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        
        // With no manager injected, the first AccessIpManager bean in the context is taken. If no
        // such bean exists, iterator().next() throws and initialization fails, and ctx must
        // already have been set by setApplicationContext.
        if(this.accessIpMgr == null) {
            Map<String, AccessIpManager> mgrMap = ctx.getBeansOfType(AccessIpManager.class);
            accessIpMgr = mgrMap.values().iterator().next();
        }
    }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        
        if(!use || isExcludeUrls(request)) {
            chain.doFilter(req, res);
            return;
        }
        
        // 현재 session 의 ip confirm 여부를 신뢰.
        // 즉, 접속 url 별 control 을 하지 않음.
        HttpSession session = request.getSession();
        // A flagged session skips the address lookup, so it keeps access even if the client
        // address later changes.
        if(session != null && Boolean.TRUE.equals(session.getAttribute(REMOTE_ADDRESS_COMFIRM_KEY))) {
            chain.doFilter(req, res);
            return;
        }
        
        String remoteAddr = WebUtil.getRealClientIp(request);
        if (log.isDebugEnabled()) log.debug(String.format("remote address: %s", remoteAddr));
        
        if (this.accessIpMgr.isInRange(remoteAddr)) {
            if(session != null) session.setAttribute(REMOTE_ADDRESS_COMFIRM_KEY, Boolean.TRUE);
            
            chain.doFilter(req, res);
            return;
        }
        
        // 허용되지 않은 IP: 403 에러 또는 승인 확인 화면으로 이동
        log.warn("허용하지 않는 접속자 정보:" + remoteAddr);
        HttpServletResponse response = (HttpServletResponse) res;
        // Without a confirmUrl the client gets 403. Otherwise it is redirected under the context
        // path, e.g. context /app and confirmUrl /ip/confirm give /app/ip/confirm.
        if(StringUtils.isEmpty(this.confirmUrl)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "사이트 접근 권한이 없습니다.");
        } else {
            response.sendRedirect(request.getContextPath() + this.confirmUrl);
        }
    }
    
    private boolean isExcludeUrls(HttpServletRequest request) {
        // Patterns and confirmUrl are compared with the path relative to the application: URI
        // /app/admin/list with context /app becomes /admin/list.
        String uri = UrlPathHelper.defaultInstance.getRequestUri(request);
        String contextRoot = request.getContextPath();
        if(!StringUtils.isEmpty(contextRoot)) uri = uri.substring(contextRoot.length());
        
        // The confirmation page is always let through, so the redirect to it does not loop back
        // into this filter.
        if(!StringUtils.isEmpty(confirmUrl) && uri.equals(confirmUrl)) return true;
        
        if(this.excludeAntPatternList == null || this.excludeAntPatternList.isEmpty()) return false;
        
        for(String ptrn : this.excludeAntPatternList) {
            if(this.antMatcher.match(ptrn, uri)) return true;
        }
        
        return false;
    }
    
    public void setAccessIpMgr(AccessIpManager accessIpMgr) { this.accessIpMgr = accessIpMgr; }
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }
    
    /**
     * 필터 사용 여부
     * @param use
     */
    public void setUse(boolean use) { this.use = use; }
    
    /**
     * IP 필터에서 제외될 ant path url pattern<br/>
     * path 의 context root path 는 제외되어야 함.
     * @param excludes
     */
    public void setExcludes(List<String> excludes) {
        // Null clears the exclusions. Otherwise null and empty patterns are dropped, so they never
        // reach the matcher.
        if(excludes == null) this.excludeAntPatternList = null;
        else this.excludeAntPatternList = excludes.stream().filter(ptrn -> !StringUtils.isEmpty(ptrn)).collect(Collectors.toList());
    }
    
    /**
     * 승인 확인을 받을 화면 url 입니다.<br/>
     * 요청 url 이 이 값과 같으면 필터에서 제외됩니다.
     * @param confirmUrl
     */
    public void setConfirmUrl(String confirmUrl) {
        this.confirmUrl = confirmUrl;
    }
}
