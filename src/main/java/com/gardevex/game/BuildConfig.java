package com.gardevex.game;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.gardevex.game";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 1006;
	public static final String VERSION_NAME = "0.1.6";
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
