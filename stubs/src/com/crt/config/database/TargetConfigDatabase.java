/*
 * One configuration per project name, created on first lookup.
 */
package com.crt.config.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the vendor's target configuration database: one configuration per project. */
public class TargetConfigDatabase {
	private static final TargetConfigDatabase DEFAULT = new TargetConfigDatabase();

	private final Map<String, TargetConfig> configs = new ConcurrentHashMap<String, TargetConfig>();

	public static TargetConfigDatabase getDefault() {
		return DEFAULT;
	}

	public TargetConfig findTargetConfig(String projectName) {
		return configs.computeIfAbsent(projectName, TargetConfig::new);
	}
}
