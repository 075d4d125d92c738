/*
 * Lets code outside Spring reach beans through one static holder that borrows the
 * ApplicationContext registered in ConfigInitializer. The context is cached on the first lookup
 * that finds it. Until the listener or Spring has registered one, getApplicationContext returns
 * null and getService or getBean fail on it.
 */
package com.cynerio.commons.core;

import org.springframework.context.ApplicationContext;

/**
 * <pre>
 *
 * Spring Container에 접근하기 위한 정적 클래스
 *
 * </pre>
 */
public class CommonsContext {

    private static final CommonsContext instance = new CommonsContext();

    /**
     * Static, so every caller shares the cached context once it has been found.
     */
    private static ApplicationContext applicationContext = null;

    public static CommonsContext getInstance() {

        if (applicationContext == null) {
            final ApplicationContext ctx = ConfigInitializer.getInstance().getApplicationContext();
            if (ctx != null) {
                applicationContext = ctx;
            }
        }

        return instance;
    }

    private CommonsContext() {
    }

    public ApplicationContext getApplicationContext() {
        if (applicationContext == null) {
            applicationContext = ConfigInitializer.getInstance().getApplicationContext();
        }
        return applicationContext;
    }

    public static Object getService(final String serviceName) {

        return instance.getApplicationContext().getBean(serviceName);
    }

    public Object getBean(final String beanName) {

        return getApplicationContext().getBean(beanName);
    }
}
