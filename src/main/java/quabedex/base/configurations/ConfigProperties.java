/*
 * Holds the build settings chosen at startup: which kind of application is built (Android, local
 * or servlet, HTML or JSON) and whether it runs as full version or under a license.
 */
package quabedex.base.configurations;

public class ConfigProperties {
	public ConfigProperties(BUILD_TYPE type, BUILD_DEMOMODE demoMode) {
		this.appType = type;
		this.demoMode = demoMode;
	}

	public enum BUILD_DEMOMODE {
		FULL_VERSION, LICENSE
	}

	public enum BUILD_TYPE {
		ANDROID, HTML_CAPI, HTML_LOCAL, HTML_SERVLET, JSON_LOCAL, JSON_SERVLET
	}

	public BUILD_TYPE appType;
	public BUILD_DEMOMODE demoMode;
}
