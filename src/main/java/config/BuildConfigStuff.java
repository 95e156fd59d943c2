/*
 * Holds build details as public static strings that any code can read, and also overwrite.
 */
package config;

public class BuildConfigStuff {
	public static String releaseDate = "30/08/2023";
	public static String version = "3.0.3-p3";
	public static String buildMode = "LICENSE";
	public static String buildType = "ANDROID";
	public static String isCati    = "false";
}
