package com.mirovio.holo.holo.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.callback.BitmapLoadCallback;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads remote images through a disk cache and saves bitmaps. An image is cached under the text
 * after the last "/" of its URL, in a directory given by its getDir name.
 */
public class ImageLoader {

	/**
	 * Widest bitmap kept for display.
	 */
	private static final int DISPLAY_WIDTH = 720;

	/**
	 * A running load. Once cancelled, its callback is not called.
	 */
	public static class ImageTask {
		private volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Loads the image of url from the cache directory cacheDir, else downloads and caches it,
	 * on a background thread. The callback gets the bitmap on that thread, and is not called
	 * when nothing could be loaded.
	 */
	public static ImageTask load(Context context, final String url, String cacheDir,
			final BitmapLoadCallback callback) {
		final ImageTask task = new ImageTask();
		final File dir = context.getDir(cacheDir, Context.MODE_PRIVATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (url == null) {
					return;
				}
				File file = cacheFile(dir, OssPathParser.parse(url)[2]);
				Bitmap bitmap = null;
				if (file != null && file.isFile()) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				if (bitmap == null && !task.isCancelled()) {
					bitmap = BitmapHelper.decode(HoloUtils.download(url));
					if (bitmap != null && file != null) {
						writeBitmap(bitmap, file);
					}
				}
				if (bitmap != null && !task.isCancelled()) {
					callback.onBitmapLoaded(bitmap);
				}
			}
		}).start();
		return task;
	}

	private static File cacheFile(File dir, String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return null;
		}
		return new File(dir, name);
	}

	/**
	 * Writes bitmap to path on a background thread, then calls callback there, also when the
	 * bitmap is null or the write failed.
	 */
	public static void saveBitmap(final Context context, final Bitmap bitmap, final String path,
			final CompleteCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveBitmap(context, bitmap, path);
				if (callback != null) {
					callback.onComplete();
				}
			}
		}).start();
	}

	/**
	 * Writes bitmap to path; a null bitmap writes nothing.
	 */
	public static void saveBitmap(Context context, Bitmap bitmap, String path) {
		if (bitmap != null && path != null) {
			writeBitmap(bitmap, new File(path));
		}
	}

	/**
	 * Writes bitmap under name into the shop image cache, where load finds it.
	 */
	public static void saveBitmap(Bitmap bitmap, String name) {
		Context context = WaoApplication.getAppContext();
		if (bitmap != null && context != null) {
			File file = cacheFile(context.getDir(Constants.IMAGE_CACHE_DIR, Context.MODE_PRIVATE), name);
			if (file != null) {
				writeBitmap(bitmap, file);
			}
		}
	}

	/**
	 * PNG for a ".png" name, JPEG otherwise. Missing parent directories are made.
	 */
	private static void writeBitmap(Bitmap bitmap, File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		// written aside and renamed, so that a load running meanwhile never reads half a file
		File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			FileOutputStream fos = new FileOutputStream(part);
			try {
				bitmap.compress(format, 100, fos);
			} finally {
				fos.close();
			}
			part.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bitmap resized to exactly width x height; unchanged when either is not positive.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * A downloaded bitmap recompressed to at most 400 KB; null stays null.
	 */
	public static Bitmap shrinkBitmap(Bitmap bitmap) {
		return HoloUtils.compressBitmapUnder400Kb(bitmap);
	}

	/**
	 * The bitmap scaled down to at most DISPLAY_WIDTH wide, keeping its aspect ratio; a
	 * narrower bitmap is returned as it is.
	 */
	public static Bitmap toDisplayBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= DISPLAY_WIDTH) {
			return bitmap;
		}
		int height = Math.max(1, bitmap.getHeight() * DISPLAY_WIDTH / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, DISPLAY_WIDTH, height, true);
	}
}
