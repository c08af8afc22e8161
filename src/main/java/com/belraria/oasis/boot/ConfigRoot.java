package com.belraria.oasis.boot;

/**
 * Where this process runs: hosted (a desktop or server JVM) unless the system property
 * com.belraria.oasis.device is "true", which only the device itself sets.
 */
public class ConfigRoot {
	public static boolean isHosted() {
		return !Boolean.getBoolean("com.belraria.oasis.device");
	}
}
