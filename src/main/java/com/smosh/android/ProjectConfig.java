package com.smosh.android;

import com.sellalia.common.util.Environment2;

/**
 * The build's own settings, like a generated BuildConfig. defaultServer is the API environment the
 * app starts with: PRODUCTION, as for a release.
 */
public final class ProjectConfig {

	public static final Environment2.Server defaultServer = Environment2.Server.PRODUCTION;

	private ProjectConfig() {
	}
}
