/*
 * Tests web startup by calling ConfigLoaderListener the way a servlet container would, with a mock
 * ServletContext whose contextConfigLocation names the test context. It checks the default system
 * properties that the constructor alone sets, the registrations made by contextInitialized, and
 * that contextDestroyed closes the root context.
 */
package com.cynerio.commons.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Web start: the container calls ConfigLoaderListener as web.xml declares it.
 */
class ConfigLoaderListenerTest {

    @Test
    void listenerStartsRootContextAndRegistersIt() {
        // The properties are cleared first so the assertions below see the listener's defaults
        // rather than values left by other tests.
        System.clearProperty("server.mode");
        System.clearProperty("db.mode");
        System.clearProperty("admin.path.name");
        MockServletContext servletContext = new MockServletContext();
        servletContext.addInitParameter("contextConfigLocation", "classpath:context/test-context.xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);

        // Constructing the listener already sets the three defaults, before contextInitialized is
        // called.
        ConfigLoaderListener listener = new ConfigLoaderListener();
        assertEquals("development", System.getProperty("server.mode"));
        assertEquals("default", System.getProperty("db.mode"));
        assertEquals("admin", System.getProperty("admin.path.name"));

        // The root context is expected under Spring's standard attribute, with the same
        // ServletContext and the same context reachable through CommonsServlet and
        // ConfigInitializer.
        listener.contextInitialized(event);
        ConfigurableApplicationContext root = (ConfigurableApplicationContext) servletContext
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        assertSame(servletContext, CommonsServlet.getInstance().getServletContext());
        assertSame(root, ConfigInitializer.getInstance().getApplicationContext());
        assertTrue(CommonsContext.getService("messageSource") instanceof ReloadableResourceBundleMessageSource);

        // contextDestroyed must close the root context, so it is no longer active afterwards.
        listener.contextDestroyed(event);
        assertFalse(root.isActive());
    }
}
