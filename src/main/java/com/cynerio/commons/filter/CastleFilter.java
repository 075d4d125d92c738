/*
 * Servlet filter that runs CastleLibrary's policy check on GET, POST and PUT requests whose last
 * path segment starts with a change-command prefix, and answers status 602 when the check fails or
 * throws. The prefix regex is built once in afterPropertiesSet from the configured prefixes plus
 * the defaults. setCommandPrefix must therefore be called before initialization, and doFilter
 * relies on that initialization having run.
 */
package com.cynerio.commons.filter;

import com.cynerio.commons.security.castle.CastleCheckResult;
import com.cynerio.commons.security.castle.CastleLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UrlPathHelper;

/**
 * 캐슬 취약점 체크용 필터입니다.<br/>
 * request command 가 변경 명령어이면 캐슬 필터 사용을 합니다.<br/>
 * $path/{command} 에서 command 만으로 판단합니다.
 */
public class CastleFilter extends GenericFilterBean {
    
    private static final int CastleErrorCode = 602;
    
    /**
     * Defaults merged into commandPrefix at initialization. A value already in the list is not
     * added again.
     */
    private final List<String> defaultPrefix = Arrays.asList(new String[] { "insert", "update", "create", "update" });
    
    private boolean use = true;
    /**
     * Initialization appends the defaults to this list, so a list given to setCommandPrefix must
     * accept add(). A fixed-size list from Arrays.asList would throw.
     */
    private List<String> commandPrefix = new ArrayList<String>();
    
    private String commandPrefixRegex;
    
    private String encoding = "UTF-8";
    
    /**
     * 변경 명령어로 판단할 추가 prefix 리스트<br/>
     * insert/update/create 는 default 이며, 이미 존재하면 추가하지 않습니다.
     * 
     * @param commandPrefix
     */
    public void setCommandPrefix(List<String> commandPrefix) { this.commandPrefix = commandPrefix; }
    
    /**
     * 캐슬 취약점 filter 사용 여부
     * @param use
     */
    public void setUse(boolean use) { this.use = use; }
    
    /**
     * default 인코딩은 UTF-8 입니다.
     * @param encoding
     */
    public void setEncoding(String encoding) { this.encoding = encoding; }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        
        List<String> checkMethodList = Arrays.asList(new String[] { "GET", "POST", "PUT" });
        
        String method = request.getMethod().toUpperCase();
        // Methods outside GET, POST and PUT, compared in upper case, pass unchecked.
        if(!this.use || !checkMethodList.contains(method)) {
            chain.doFilter(req, res);
            return;
        }
        
        String url = UrlPathHelper.defaultInstance.getRequestUri(request);
        
        // The command is the lowercased text after the last '/', e.g. /app/board/insertPost.do
        // gives insertpost.do, which matches ^(...|insert|...).+. A segment equal to a bare prefix
        // such as insert does not match, because .+ needs at least one more character.
        int lastIndex = url.lastIndexOf('/');
        String command = url.substring(lastIndex + 1).toLowerCase();
        boolean isCheckCommand = command.matches(this.commandPrefixRegex);
        
        if(isCheckCommand) {
            try {
                CastleCheckResult checkResult = CastleLibrary.getInstance().checkCastlePolicy(request);
                // A failed check sends 602 with the library's message, and the character encoding
                // is set before sendError writes that message.
                if(!checkResult.getPass()) {
                    HttpServletResponse response = (HttpServletResponse) res;
                    response.setCharacterEncoding(encoding);
                    response.sendError(CastleErrorCode, checkResult.getMessage());
                    return;
                }
            } catch(Exception e) {
                logger.warn(e);
                HttpServletResponse response = (HttpServletResponse) res;
                response.sendError(CastleErrorCode);
                return;
            }
        }
        
        chain.doFilter(req, res);
    }
    
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        
        initCommandPrefixRegex();
    }
    
    private void initCommandPrefixRegex() {
        for(String prefix : this.defaultPrefix) {
            if(this.commandPrefix.contains(prefix)) continue;
            this.commandPrefix.add(prefix);
        }
        
        // Prefixes are joined with '|' and lowercased without regex quoting, so with a custom list
        // of delete the regex becomes ^(delete|insert|update|create).+.
        this.commandPrefixRegex = String.format("^(%s).+", StringUtils.join(this.commandPrefix, '|').toLowerCase());
    }
}
