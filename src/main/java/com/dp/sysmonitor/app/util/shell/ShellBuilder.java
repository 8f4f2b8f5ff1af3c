/*
 * Shell launch settings. The defaults are plain sh with errors redirected, no extra environment
 * and no extra success codes.
 */
package com.dp.sysmonitor.app.util.shell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShellBuilder {
	String[] command = { "sh" };
	boolean redirectErrors = true;
	Map<String, String> env = new HashMap<>();
	Set<Integer> successExitValues = new HashSet<>();
	boolean useRoot = false;

	public static ShellBuilder create() {
		return new ShellBuilder();
	}

	private ShellBuilder() {}

	/**
	 * Edits the ShellBuilder it wraps instead of copying it, so build returns that same object
	 * with the changes.
	 */
	public static class Builder {
		private ShellBuilder config;

		private Builder(ShellBuilder config) {
			this.config = config;
		}

		public ShellBuilder build() {
			return config;
		}

		public Builder args(String... args) {
			config.command = args;
			return this;
		}
	}

	public Builder builder() {
		return new Builder(this);
	}
}
