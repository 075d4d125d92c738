/*
 * Bootstraps a standalone process from its command-line arguments. initProperties selects the
 * /property/<server.mode>/ folder, points log4j2 at that folder's config and loads its
 * system.properties plus optional custom files into JVM system properties. loadApplicationContext
 * then starts a Spring XML context, using a path taken from the parsed argument map or a default
 * classpath path.
 */
package com.cynerio.commons.process.run;

import com.cynerio.commons.core.ConfigInitializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StringUtils;

public class RunUtil {

  private static final Logger logger = LogManager.getLogger(RunUtil.class);

  /**
   * Argument key whose value overrides the default context XML location.
   */
  public static final String ApplicationContextKey = "app.context.path";

  private static final String ApplicationContextDefaultPath = "classpath:/context/application-context.xml";

  public static Map<String, String> convertToMap(String[] args) {
    return ArgumentsConvertor.convertToMap(args);
  }

  /**
   * application-context.xml 파일을 로딩한다.
   * 
   * @param argsMap
   * @throws Exception
   */
  public static void loadApplicationContext(Map<String, String> argsMap) throws Exception {
    String appPath = argsMap.get(ApplicationContextKey);
    String[] serviceResources;
    // A missing, empty or whitespace-only value falls back to the default classpath context.
    if (!StringUtils.hasText(appPath)) {
      serviceResources = new String[] { ApplicationContextDefaultPath };  
    } else {
      serviceResources = new String[] { appPath };
    }
    
    if (logger.isInfoEnabled()) {
      logger.info("application context path: " + Arrays.toString(serviceResources));  
    }
    
    ConfigInitializer.getInstance().initServerMode();
    // The constructor refreshes the context immediately, so its beans are created here; no
    // reference to the context is kept.
    new ClassPathXmlApplicationContext(serviceResources);
  }

  /**
   * 설정 프로퍼티를 로딩한다.
   * 
   * @throws IOException
   */
  public static void initProperties() throws IOException {
    initProperties(null, null);
  }

  public static void initProperties(String[] customProperties) throws IOException {
    initProperties(customProperties, null);
  }

  public static void initProperties(String[] customProperties, String propertyEncoding) throws IOException {
    // A null or empty encoding falls back to UTF-8.
    propertyEncoding = StringUtils.isEmpty(propertyEncoding) ? "UTF-8" : propertyEncoding;

    // 현재 서버 type을 받아서 프로퍼티를 로딩한다.
    String mode = System.getProperty("server.mode", "development");

    InputStream inputStream = null;
    InputStreamReader reader = null;
    
    try {
      // A missing log4j2.xml makes getResource return null. The resulting exception is caught, and
      // only a warning is logged while the current logging setup stays in place.
      URI log4j2URI = RunUtil.class.getResource("/property/" + mode + "/log4j2.xml").toURI();
      LoggerContext context = (LoggerContext) LogManager.getContext(false);
      context.setConfigLocation(log4j2URI);
    } catch (Exception ignored) {
      logger.warn("fail to set log4j.configurationFile system property.");
      logger.warn("", ignored);
    }
    
    try {
      // This file is required: if it is absent, the null stream makes the reader constructor throw
      // and the exception reaches the caller.
      inputStream = RunUtil.class.getResourceAsStream("/property/" + mode + "/system.properties");
      reader = new InputStreamReader(inputStream, propertyEncoding);
      // Loaded entries overwrite any system properties with the same key.
      System.getProperties().load(reader);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        }
      }
      reader = null;
      inputStream = null;
    }

    if (customProperties != null && customProperties.length > 0) {
      // Files are applied in array order, so later files override earlier ones and the mode
      // defaults.
      for (String customConfigPath : customProperties) {
        try {
          if (customConfigPath.startsWith("classpath:")) {
            // For example, "classpath:conf/a.properties" becomes "/conf/a.properties" and is
            // resolved from the classpath root; paths without the prefix are opened from the file
            // system.
            customConfigPath = customConfigPath.substring("classpath:".length());
            if (!customConfigPath.startsWith("/") && !customConfigPath.startsWith("\\")) {
              customConfigPath = "/" + customConfigPath;
            }
            inputStream = RunUtil.class.getResourceAsStream(customConfigPath);
          } else {
            inputStream = new FileInputStream(customConfigPath);
          }
          reader = new InputStreamReader(inputStream, propertyEncoding);
          System.getProperties().load(reader);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (Exception e) {
            }
          }
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (Exception e) {
            }
          }
          // Reset so the next iteration's finally closes only streams opened in that iteration.
          reader = null;
          inputStream = null;
        }
      }
    }
  }
}
