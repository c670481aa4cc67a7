/*
 * Holds the selected backend Server and an enabled flag as mutable statics; the one-argument
 * Server constructor reuses the subdomain as domain and leaves subdomainPrefix null.
 */
package com.sellalia.common.util;

public final class Environment2 {
	public static Server current;

	public static boolean enabled;

	public static enum Server {
		PRODUCTION("com"),
		QA("qa", "qa-", "com"),
		DEV("dev");

		Server(String subdomain) {
			this(subdomain, null, subdomain);
		}

		Server(String subdomain, String subdomainPrefix, String domain) {
			this.subdomain = subdomain;
			this.subdomainPrefix = subdomainPrefix;
			this.domain = domain;
		}

		public final String subdomain;
		public final String subdomainPrefix;
		public final String domain;
	}
}
