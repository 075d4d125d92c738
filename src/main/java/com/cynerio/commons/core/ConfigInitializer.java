/*
 * Fills in startup system properties and keeps the application's root ApplicationContext so that
 * static helpers can reach it. initServerMode runs first, from the listener's constructor. The
 * context is then registered either by the listener through init, or by Spring through
 * setApplicationContext when this class is declared as a bean. releaseResource closes the context
 * on shutdown.
 */
package com.cynerio.commons.core;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * <pre>
 *
 *      시스템 생성하는 데 필요한 매개 변수 및 인터페이스 리소스 시스템 공용
 * </pre>
 *
 */
public class ConfigInitializer implements ApplicationContextAware {
    /**
     * Not final, because setApplicationContext swaps in the Spring-created bean, so getInstance
     * returns that bean from then on.
     */
    private static ConfigInitializer instance = new ConfigInitializer();

    private ApplicationContext applicationContext = null;

    public static ConfigInitializer getInstance() {
        return instance;
    }

    /**
     * Missing or empty values get defaults and are written back with System.setProperty, so later
     * readers of these properties see them; for example, an unset server.mode becomes
     * "development".
     */
    public void initServerMode() {
        String serverMode = System.getProperty("server.mode");
        String dbMode = System.getProperty("db.mode");
        String adminPathName = System.getProperty("admin.path.name");

        StringBuilder sb = new StringBuilder(200);
        sb.append("==============================\n").append("|before server.mode\n").append("|server.mode:").append(serverMode).append('\n')
                .append("|db.mode:").append(dbMode).append('\n').append("|admin.path.name:").append(adminPathName).append('\n')
                .append("=================================\n");
        System.out.println(sb);

        if (StringUtils.isEmpty(serverMode)) {
            serverMode = "development";
            System.setProperty("server.mode", serverMode);
        }

        if (StringUtils.isEmpty(dbMode)) {
            dbMode = "default";
            System.setProperty("db.mode", dbMode);
        }

        if (StringUtils.isEmpty(adminPathName)) {
            adminPathName = "admin";
            System.setProperty("admin.path.name", adminPathName);
        }

        sb = new StringBuilder(200);
        sb.append("==============================\n").append("|after server.mode\n").append("|server.mode:").append(serverMode).append('\n')
                .append("|db.mode:").append(dbMode).append('\n').append("|admin.path.name:").append(adminPathName).append('\n')
                .append("=================================\n");
        System.out.println(sb);
    }

    public void init(final ApplicationContext applicationContext) {
        // Registering the same context again changes nothing, but a null argument still clears the
        // stored context.
        if (applicationContext != null && applicationContext.equals(this.applicationContext)) {
            return;
        }

        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void releaseResource() {
        final CommonsContext ctx = CommonsContext.getInstance();
        final ApplicationContext actx = ctx.getApplicationContext();
        // Only a ClassPathXmlApplicationContext is closed here; a web application context is left
        // to ContextLoaderListener, whose contextDestroyed closes it.
        if (actx != null && actx instanceof ClassPathXmlApplicationContext) {
            ((ClassPathXmlApplicationContext) actx).close();
        }
    }

    public void setApplicationContext(final ApplicationContext context) throws BeansException {
        init(context);
        instance = this;
    }
}
