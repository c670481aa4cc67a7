package com.smosh.android;

import com.sellalia.common.util.Environment2;

import java.util.Locale;

/**
 * The build's own settings, like a generated BuildConfig. defaultServer is the API environment the
 * app starts with: PRODUCTION for a release. A run on a development machine can pick another one
 * with the system property smosh.server (PRODUCTION, QA or DEV, any case); an unknown value keeps
 * PRODUCTION.
 */
public final class ProjectConfig {

	public static final Environment2.Server defaultServer = readServer(System.getProperty("smosh.server"));

	private ProjectConfig() {
	}

	private static Environment2.Server readServer(String name) {
		if (name != null) {
			for (Environment2.Server server : Environment2.Server.values()) {
				if (server.name().equals(name.trim().toUpperCase(Locale.US))) {
					return server;
				}
			}
		}
		return Environment2.Server.PRODUCTION;
	}
}
