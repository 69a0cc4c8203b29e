/*
 * Load the file once, on the first getInstance, into a Properties table that every later call
 * shares; lookups only read that table.
 */
package com.caldario.mobilelib.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system's build properties, read from /system/build.prop.
 */
public class SystemProperties {

	private static SystemProperties instance;

	private final Properties properties = new Properties();

	/**
	 * @throws IOException when build.prop cannot be read
	 */
	public static synchronized SystemProperties getInstance() throws IOException {
		// A failed load throws before instance is assigned, so the next call tries the file again.
		if (instance == null) {
			instance = new SystemProperties();
		}
		return instance;
	}

	private SystemProperties() throws IOException {
		InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		// The stream is closed even when load throws.
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public boolean containsKey(String key) {
		return properties.containsKey(key);
	}

	public String getProperty(String key) {
		// Returns null for a key the file does not define.
		return properties.getProperty(key);
	}
}
