package com.crt.config.database;

/** Stand-in for the vendor's target configuration: the one of a project. */
public class TargetConfig {
	private final String projectName;

	public TargetConfig(String projectName) {
		this.projectName = projectName;
	}
}
