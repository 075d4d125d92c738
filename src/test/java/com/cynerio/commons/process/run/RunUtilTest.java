/*
 * Covers RunUtil's standalone start. initProperties loads the property file for the server.mode
 * system property, then extra files in the given order as system properties, with later ones
 * overriding earlier ones, and switches log4j2 to that mode's config. loadApplicationContext
 * starts the context named by app.context.path, or a default one, and registers it so that
 * CommonsContext, MessageFactory and PropertyFactory look-ups work. server.mode is cleared after
 * each test.
 */
package com.cynerio.commons.process.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.core.CommonsContext;
import com.cynerio.commons.core.ConfigInitializer;
import com.cynerio.commons.property.MessageFactory;
import com.cynerio.commons.property.PropertyFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Standalone start and the context look-ups it makes possible.
 */
class RunUtilTest {

    @AfterEach
    void resetMode() {
        // Clearing the mode keeps it from leaking into other tests running in the same JVM.
        System.clearProperty("server.mode");
    }

    @Test
    void initPropertiesLoadsModeFileThenCustomFilesInOrder(@TempDir Path dir) throws Exception {
        System.setProperty("server.mode", "test");
        Path custom = dir.resolve("custom.properties");
        Files.write(custom, "test.override=file\n".getBytes(StandardCharsets.UTF_8));

        // The mode file supplies test.mode.value, and the classpath custom file then sets
        // test.override to "classpath".
        RunUtil.initProperties(new String[] { "classpath:property/custom.properties" });
        assertEquals("from-mode", System.getProperty("test.mode.value"));
        assertEquals("classpath", System.getProperty("test.override"));

        // Given last, the file-system file overrides the classpath value.
        RunUtil.initProperties(new String[] { "classpath:property/custom.properties", custom.toString() });
        assertEquals("file", System.getProperty("test.override"));
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        // The logging configuration is switched to property/<mode>/log4j2.xml.
        assertTrue(logContext.getConfigLocation().toString().endsWith("/property/test/log4j2.xml"));

        System.setProperty("server.mode", "nomode");
        // A mode with no property file makes initProperties fail with a NullPointerException.
        assertThrows(NullPointerException.class, () -> RunUtil.initProperties());
    }

    @Test
    void loadApplicationContextRegistersContextForLookups() throws Exception {
        // convertToMap turns key=value arguments into map entries.
        Map<String, String> args = RunUtil.convertToMap(new String[] { "app.context.path=classpath:/context/test-context.xml" });
        RunUtil.loadApplicationContext(args);
        ApplicationContext ctx = ConfigInitializer.getInstance().getApplicationContext();

        // Look-ups through the static helpers go to the context just registered with
        // ConfigInitializer.
        assertTrue(CommonsContext.getService("propertySource") instanceof ReloadableResourceBundleMessageSource);
        assertEquals("hello kim", MessageFactory.getMessage("test.greeting", new String[] { "kim" }));
        assertEquals("value", PropertyFactory.getProperty("test.padded"));

        // Without app.context.path the default classpath:/context/application-context.xml is started.
        RunUtil.loadApplicationContext(RunUtil.convertToMap(new String[] { "other=1" }));
        ApplicationContext defaultCtx = ConfigInitializer.getInstance().getApplicationContext();
        // Each call replaces the context held by ConfigInitializer with a new one.
        assertNotSame(ctx, defaultCtx);
        assertEquals("hello", defaultCtx.getMessage("example.greeting", null, Locale.KOREA));

        // Releases the context so it does not stay registered for later tests.
        ConfigInitializer.getInstance().releaseResource();
    }
}
