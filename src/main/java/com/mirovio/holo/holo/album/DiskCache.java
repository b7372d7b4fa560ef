package com.mirovio.holo.holo.album;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded disk cache: each entry is a set of files "key.0", "key.1"... in one folder. The
 * entry used least recently is deleted once the folder holds more than maxSize bytes. A file
 * "version" keeps appVersion and valueCount; when they change, the folder is emptied. An edit is
 * written to "key.N.tmp" files, which commit() renames into place.
 */
public class DiskCache {

	private static final String VERSION_FILE = "version";

	private final File directory;
	private final int valueCount;
	private final long maxSize;
	private long size = 0;
	/** Entry key to its size in bytes, least recently used first. */
	private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
	private final Map<String, Editor> editing = new LinkedHashMap<String, Editor>();

	private DiskCache(File directory, int valueCount, long maxSize) {
		this.directory = directory;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize)
			throws IOException {
		if (maxSize <= 0 || valueCount <= 0) {
			throw new IllegalArgumentException("maxSize and valueCount must be > 0");
		}
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		String version = appVersion + "," + valueCount;
		File versionFile = new File(directory, VERSION_FILE);
		if (!version.equals(readLine(versionFile))) {
			for (File f : listFiles(directory)) {
				f.delete();
			}
			FileWriter writer = new FileWriter(versionFile);
			try {
				writer.write(version);
			} finally {
				writer.close();
			}
		}
		DiskCache cache = new DiskCache(directory, valueCount, maxSize);
		cache.readEntries();
		cache.trimToSize();
		return cache;
	}

	/** Returns the entry, or null when it is absent or not complete. */
	public synchronized Snapshot get(String key) throws IOException {
		if (entries.get(key) == null) {
			return null;
		}
		// The values are read whole, so the caller holds no open file.
		InputStream[] streams = new InputStream[valueCount];
		for (int i = 0; i < valueCount; i++) {
			File clean = cleanFile(key, i);
			byte[] bytes = new byte[(int) clean.length()];
			try {
				FileInputStream in = new FileInputStream(clean);
				try {
					int read = 0;
					while (read < bytes.length) {
						int n = in.read(bytes, read, bytes.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				remove(key);
				return null;
			}
			streams[i] = new ByteArrayInputStream(bytes);
		}
		cleanFile(key, 0).setLastModified(System.currentTimeMillis());
		return new Snapshot(streams);
	}

	/** Returns an editor for the entry, or null when another edit of it is in progress. */
	public synchronized Editor edit(String key) throws IOException {
		if (editing.containsKey(key)) {
			return null;
		}
		Editor editor = new Editor(key);
		editing.put(key, editor);
		return editor;
	}

	public synchronized void flush() throws IOException {
		trimToSize();
	}

	private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
		String key = editor.key;
		editing.remove(key);
		if (success) {
			for (int i = 0; i < valueCount; i++) {
				if (!dirtyFile(key, i).exists()) {
					success = false;
				}
			}
		}
		if (!success) {
			for (int i = 0; i < valueCount; i++) {
				dirtyFile(key, i).delete();
			}
			return;
		}
		long entrySize = 0;
		for (int i = 0; i < valueCount; i++) {
			File clean = cleanFile(key, i);
			clean.delete();
			if (!dirtyFile(key, i).renameTo(clean)) {
				throw new IOException("cannot commit " + clean);
			}
			entrySize += clean.length();
		}
		Long old = entries.put(key, entrySize);
		size += entrySize - (old == null ? 0 : old);
		trimToSize();
	}

	private void remove(String key) {
		Long old = entries.remove(key);
		if (old != null) {
			size -= old;
		}
		for (int i = 0; i < valueCount; i++) {
			cleanFile(key, i).delete();
		}
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			String key = entry.getKey();
			size -= entry.getValue();
			it.remove();
			for (int i = 0; i < valueCount; i++) {
				cleanFile(key, i).delete();
			}
		}
	}

	/** Reads the complete entries in the folder, oldest first; left-over edits are deleted. */
	private void readEntries() {
		File[] files = listFiles(directory);
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : files) {
			String name = f.getName();
			if (name.endsWith(".tmp")) {
				f.delete();
			} else if (name.endsWith(".0")) {
				String key = name.substring(0, name.length() - 2);
				long entrySize = 0;
				boolean complete = true;
				for (int i = 0; i < valueCount; i++) {
					File clean = cleanFile(key, i);
					complete &= clean.exists();
					entrySize += clean.length();
				}
				if (complete) {
					entries.put(key, entrySize);
					size += entrySize;
				}
			}
		}
	}

	private File cleanFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	private File dirtyFile(String key, int index) {
		return new File(directory, key + "." + index + ".tmp");
	}

	private static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	private static String readLine(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The values of one entry, as read when get() was called. */
	public final class Snapshot {
		private final InputStream[] streams;

		private Snapshot(InputStream[] streams) {
			this.streams = streams;
		}

		public InputStream getInputStream(int index) {
			return streams[index];
		}
	}

	/** Writes the values of one entry; nothing is seen by get() before commit(). */
	public final class Editor {
		private final String key;
		private final List<OutputStream> streams = new ArrayList<OutputStream>();
		private boolean done = false;

		private Editor(String key) {
			this.key = key;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			OutputStream out = new FileOutputStream(dirtyFile(key, index));
			streams.add(out);
			return out;
		}

		public void commit() throws IOException {
			finish(true);
		}

		public void abort() throws IOException {
			finish(false);
		}

		/** The streams that this editor opened are closed before the files are moved. */
		private void finish(boolean success) throws IOException {
			if (done) {
				return;
			}
			done = true;
			for (OutputStream out : streams) {
				out.close();
			}
			completeEdit(this, success);
		}
	}
}
