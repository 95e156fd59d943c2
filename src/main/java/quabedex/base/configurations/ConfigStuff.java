/*
 * Reads the build settings from BuildConfigStuff once, when the class is initialised, and answers
 * questions about the build through static checks. ANDROID counts as CAPI, local and HTML all at
 * once, so several checks can be true for one build. The interview mode is derived from these
 * checks, and the release number is derived from the version string.
 */
package quabedex.base.configurations;

import config.BuildConfigStuff;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.configurations.ConfigProperties.BUILD_DEMOMODE;
import quabedex.base.configurations.ConfigProperties.BUILD_TYPE;
import quabedex.base.enums.MIXEDMODE;

/**
 * All naming stuff
 */

public class ConfigStuff {
	public static final String licensee = "Example Licensee Ltd";
	public static final String releaseVersion = BuildConfigStuff.version;
	/**
	 * toReleaseNumber reads BuildConfigStuff.version itself rather than releaseVersion, so this
	 * field does not depend on the order of the fields above it.
	 */
	public static final String releaseNumber = toReleaseNumber();
	public static final String releaseDate = BuildConfigStuff.releaseDate;

	/**
	 * master settings for app type
	 */
	private static final ConfigProperties buildConfig = new ConfigProperties(BUILD_TYPE.valueOf(BuildConfigStuff.buildType),
			BUILD_DEMOMODE.valueOf(BuildConfigStuff.buildMode));
	
	/**
	 * parseBoolean gives true only for "true" in any letter case, so null or any other text makes
	 * the build non-CATI.
	 */
	private static final boolean WEBCATI = Boolean.parseBoolean(BuildConfigStuff.isCati);

	public static boolean isAndroid() {
		return buildConfig.appType == BUILD_TYPE.ANDROID;
	}

	public static boolean isCapi() {
		return buildConfig.appType == BUILD_TYPE.HTML_CAPI || buildConfig.appType == BUILD_TYPE.ANDROID;
	}

	public static boolean isLocalVersion() {
		return buildConfig.appType == BUILD_TYPE.HTML_LOCAL || buildConfig.appType == BUILD_TYPE.JSON_LOCAL
				|| buildConfig.appType == BUILD_TYPE.HTML_CAPI || buildConfig.appType == BUILD_TYPE.ANDROID;
	}

	public static boolean isJsonVersion() {
		return buildConfig.appType == BUILD_TYPE.JSON_LOCAL || buildConfig.appType == BUILD_TYPE.JSON_SERVLET;
	}

	public static boolean isHtmlVersion() {
		return buildConfig.appType == BUILD_TYPE.HTML_LOCAL || buildConfig.appType == BUILD_TYPE.HTML_SERVLET
				|| buildConfig.appType == BUILD_TYPE.ANDROID || buildConfig.appType == BUILD_TYPE.HTML_CAPI;
	}

	public static boolean isServerVersion() {
		return buildConfig.appType == BUILD_TYPE.HTML_SERVLET || buildConfig.appType == BUILD_TYPE.JSON_SERVLET;
	}
	
	/**
	 * The order decides ties: a CATI build reports CATI even when its type is HTML_CAPI or
	 * ANDROID, and CAWI is returned only when neither check holds.
	 */
	public static MIXEDMODE getMixedMode() {
		if (isWebCati()) return MIXEDMODE.CATI;
		if (isCapi()) return MIXEDMODE.CAPI;
		return MIXEDMODE.CAWI;
		
	}
	public static boolean isWebCati() {
		return WEBCATI;
	}
	
	public static boolean isLicenseMode() {
		return buildConfig.demoMode == BUILD_DEMOMODE.LICENSE;
	}

	/*
	 * transform the configured version into pure number, each part padded to two digits: 1.0.0 => 010000
	 */
	public static String toReleaseNumber() {
		// Splitting on every non-digit can leave empty parts, for example before a leading letter,
		// and the filter drops them. Parts longer than two digits are kept whole, so "1.2.10"
		// becomes "01", "02", "10" and then "010210".
		return String.join("", Arrays.stream(BuildConfigStuff.version.split("[^\\d]"))
				.filter(s -> s.length() != 0).map(s -> StringUtils.leftPad(s, 2, "0")).collect(Collectors.toList()));
	}

}
