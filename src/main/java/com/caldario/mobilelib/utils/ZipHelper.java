package com.caldario.mobilelib.utils;

import com.caldario.mobilelib.callback.RequestCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs and unpacks zip files. unzip writes the entries under the target directory keeping their
 * paths (existing files are replaced); zip stores each given file or directory under its own name.
 */
public class ZipHelper {

	private static ZipHelper instance;

	public static synchronized ZipHelper getInstance() {
		if (instance == null) {
			instance = new ZipHelper();
		}
		return instance;
	}

	private ZipHelper() {
	}

	/**
	 * @return true when every entry was written
	 */
	public boolean unzip(String zipPath, String targetDir) {
		try {
			unzipOrThrow(zipPath, targetDir);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unzips on the calling thread, then calls callback.success(targetDir) or failed(-1, message).
	 */
	public void unzip(String zipPath, String targetDir, RequestCallback callback) {
		try {
			unzipOrThrow(zipPath, targetDir);
		} catch (IOException e) {
			callback.failed(-1, e.getMessage());
			return;
		}
		callback.success(targetDir);
	}

	/**
	 * Unzips on a TaskExecutor thread; the callback is called there.
	 */
	public void unzipAsync(final String zipPath, final String targetDir, final RequestCallback callback) {
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				unzip(zipPath, targetDir, callback);
			}
		}, 10);
	}

	private void unzipOrThrow(String zipPath, String targetDir) throws IOException {
		File target = new File(targetDir);
		if (!target.exists() && !target.mkdirs()) {
			throw new IOException("cannot create " + targetDir);
		}
		String targetRoot = target.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				if (!out.getCanonicalPath().startsWith(targetRoot)) {
					throw new IOException("entry outside the target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
				try {
					OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
					try {
						copy(in, os);
					} finally {
						os.close();
					}
				} finally {
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Zips the files and directories (recursively) into targetPath; a directory X is stored as
	 * "X/..." entries.
	 *
	 * @return true when the zip file was written
	 */
	public boolean zip(List<String> paths, String targetPath) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetPath)));
			for (String path : paths) {
				File file = new File(path);
				if (!file.exists()) {
					throw new IOException("missing " + path);
				}
				addEntry(zos, file, file.getName());
			}
			zos.close();
			zos = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addEntry(zos, child, name + "/" + child.getName());
				}
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
