package com.cynerio.commons.core;

import javax.servlet.ServletContext;

/**
 * <pre>
 *
 * web application의 ServletContext를 보관하는 singleton.
 * ConfigLoaderListener가 Spring context 기동 전에 설정한다.
 * </pre>
 *
 */
public class CommonsServlet {
    /**
     * The instance is created eagerly, so getInstance never returns null.
     */
    private static final CommonsServlet instance = new CommonsServlet();

    /**
     * This is null until setServletContext is called.
     */
    private ServletContext servletContext;

    public static CommonsServlet getInstance() {
        return instance;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}
