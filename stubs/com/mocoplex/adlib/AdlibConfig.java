// Stand-in for the Adlib ad SDK's configuration, which is not rebuilt here: it keeps nothing and
// reaches no network.
package com.mocoplex.adlib;

public class AdlibConfig {
	private static final AdlibConfig INSTANCE = new AdlibConfig();

	public static AdlibConfig getInstance() {
		return INSTANCE;
	}

	public void bindPlatform(String platform, String className) {
	}

	public void setAdlibKey(String key) {
	}
}
