package com.rallavio.sdk;

public class SdkVersion {
	/**
	 * Fixed string; every call returns this same value, e.g. 2.1.0.
	 */
	private static final String VERSION = "2.1.0";

	/**
	 * Get version information as string. sdk_major.sdk_minor.sdk_revision e.g.
	 * 2.1.0
	 * 
	 * @return string
	 */
	public String getVersion() {
		return VERSION;
	}
}
