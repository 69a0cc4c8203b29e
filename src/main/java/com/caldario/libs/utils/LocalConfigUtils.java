package com.caldario.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads settings from a local setting file: a plain java.util.Properties text file in UTF-8,
 * one "KEY=value" a line ("#" starts a comment), e.g.
 * <pre>
 * MY_APP_HOST=http://127.0.0.1:8080/gateway
 * BASE_HOST=http://127.0.0.1:8080/gateway
 * </pre>
 */
public class LocalConfigUtils {

	/**
	 * @return the trimmed value of key in the file at path, or null when the file or the key is
	 * missing or cannot be read
	 */
	public static String getUrl(String key, String path) {
		if (key == null || path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			properties.load(reader);
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}
}
