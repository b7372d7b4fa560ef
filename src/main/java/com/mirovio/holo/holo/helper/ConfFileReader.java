package com.mirovio.holo.holo.helper;

import java.io.File;

/**
 * Reads the configuration files the app keeps on disk. A directory holds its current
 * configuration as a ".txt" file (downloaded photos may sit beside it); the newest one counts.
 * The start-up configuration file is encoded like the API replies (see ResponseDecoder).
 */
public class ConfFileReader {

	private static final String CONF_SUFFIX = ".txt";

	/** the whole file as text; "" when it cannot be read */
	public static String readFile(String path) {
		String content = HoloUtils.readFileToString(path);
		return content == null ? "" : content;
	}

	/** path of the newest ".txt" file directly in dir, or null when there is none */
	public static String getLocalFilePath(String dir) {
		return newestFile(dir, CONF_SUFFIX);
	}

	/** content of the configuration file of dir, or null when there is none */
	public static String read(String dir) {
		String path = getLocalFilePath(dir);
		return path == null ? null : readFile(path);
	}

	/** raw text of the start-up configuration file kept in dir, or null */
	public static String readConfFile(String dir) {
		return read(dir);
	}

	/** the start-up configuration as JSON text, or null when it cannot be decoded */
	public static String decodeConfString(String raw) {
		try {
			return ResponseDecoder.decode(raw);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** path of the share-texts file kept in dir, or null when there is none */
	public static String resolve(String dir) {
		return newestFile(dir, "");
	}

	/** the share-texts file: plain JSON text */
	public static String readContent(String path) {
		return readFile(path);
	}

	private static String newestFile(String dir, String suffix) {
		if (dir == null)
			return null;
		File[] files = new File(dir).listFiles();
		File newest = null;
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(suffix)
						&& (newest == null || file.lastModified() > newest.lastModified()))
					newest = file;
			}
		}
		return newest == null ? null : newest.getAbsolutePath();
	}
}
