package com.caldario.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: delete trees, save text, copy.
 */
public class FileUtils {

	private static String logPath;

	/**
	 * Directory where the library writes its log files.
	 */
	public static void setLogPath(String path) {
		logPath = path;
	}

	/**
	 * Deletes a file or a whole directory tree. A null or missing path does nothing.
	 */
	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Writes the text as UTF-8 to path, creating parent directories and replacing the file. A null
	 * text writes an empty file.
	 */
	public static void save(String content, String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (content != null) {
				out.write(content.getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
	}

	public static void copyFile(String srcPath, String destPath) throws IOException {
		File dest = new File(destPath);
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(srcPath);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
