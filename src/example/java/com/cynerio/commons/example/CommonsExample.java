/*
 * Starts a standalone program by turning the key=value arguments into a map, setting up properties
 * and loading the application context from that map. It then prints a title line and runs the
 * castle policy check on each remaining argument value, printing either pass or the block message.
 */
package com.cynerio.commons.example;

import com.cynerio.commons.core.ConfigInitializer;
import com.cynerio.commons.process.run.RunUtil;
import com.cynerio.commons.property.PropertyFactory;
import com.cynerio.commons.security.castle.CastleCheckResult;
import com.cynerio.commons.security.castle.CastleLibrary;

import java.util.Map;

/**
 * A standalone server program's start: system properties, then the Spring context, then the
 * castle check of each key=value argument.
 */
public class CommonsExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> argsMap = RunUtil.convertToMap(args);
		RunUtil.initProperties();
		RunUtil.loadApplicationContext(argsMap);
		try {
			System.out.println(PropertyFactory.getProperty("example.title") + " (" + System.getProperty("example.name") + ")");
			for (Map.Entry<String, String> arg : argsMap.entrySet()) {
				// The entry under ApplicationContextKey is skipped, so only the other values go
				// through the policy check.
				if (RunUtil.ApplicationContextKey.equals(arg.getKey())) {
					continue;
				}
				CastleCheckResult result = CastleLibrary.getInstance().checkCastlePolicy(arg.getValue());
				System.out.println(arg.getKey() + "=" + arg.getValue() + " : "
						+ (result.getPass() ? "pass" : "blocked, " + result.getMessage()));
			}
		} finally {
			// Runs whether printing or a check returns or throws, so ConfigInitializer's resources
			// are released on every exit from the try block.
			ConfigInitializer.getInstance().releaseResource();
		}
	}
}
