/*
 * Ties the shared setup to the servlet container's lifecycle around Spring's loading of the root
 * context. System property defaults are applied at construction, before any context exists. The
 * root context, once created, is handed to ConfigInitializer, and on shutdown the remaining
 * resources are released.
 */
package com.cynerio.commons.core;

import javax.servlet.ServletContextEvent;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

/**
 * <pre>
 *
 * web application 실행되면서 동작. 공용 설정들 초기화 담당
 * </pre>
 *
 */
public class ConfigLoaderListener extends ContextLoaderListener {
    public ConfigLoaderListener() {
        ConfigInitializer.getInstance().initServerMode();
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        super.contextDestroyed(event);

        try {
            ConfigInitializer.getInstance().releaseResource();
        } finally {
            System.gc();
        }
    }

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // The servlet context is stored first, before super creates the root context and its
        // beans.
        CommonsServlet.getInstance().setServletContext(event.getServletContext());
        super.contextInitialized(event);

        ConfigInitializer.getInstance().init((ApplicationContext) event.getServletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
    }
}
