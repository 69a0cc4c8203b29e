package com.caldario.mobilelib.utils;

import android.os.Environment;

import java.io.File;

/**
 * Directories of the app on external storage:
 * &lt;external storage&gt;/{@value #rootDir}/ holds images (image cache), unzip (unpacked
 * packages), log, and the setting file {@link #configPath}.
 */
public class AppDirs {

	/**
	 * Name of the app's folder on external storage.
	 */
	public static final String rootDir = "caldario_epaper";

	/**
	 * The local setting file read by LocalConfigUtils (plain key=value lines, e.g. MY_APP_HOST).
	 */
	public static String configPath = getBaseDir() + File.separator + "config" + File.separator + "app_config.properties";

	public static String getBaseDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootDir;
	}

	public static String getUnzipDir() {
		return getBaseDir() + File.separator + "unzip";
	}

	public static String getLogPath() {
		return getBaseDir() + File.separator + "log";
	}

	/**
	 * Creates the app's directories if they are missing.
	 */
	public static void ensureDirs() {
		String[] dirs = {getBaseDir(), getUnzipDir(), getLogPath(), new File(configPath).getParent()};
		for (String dir : dirs) {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
}
