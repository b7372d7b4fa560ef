package com.mirovio.holo.holo.helper;

import android.content.Context;
import android.os.Handler;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OSS paths and transfers. A path is "bucket/key" or a URL "http://bucket.host/key"; parse gives
 * {bucket, key, file name}, the file name being the text after the last '/'.
 * Objects go through the OSS SDK at the endpoint the rest of the app uses; plain files through
 * HTTP.
 */
public class OssPathParser {

	private static final String ENDPOINT = "http://oss-cn-beijing.aliyuncs.com/";

	private static OSSClient createClient(Context context) {
		OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
		return new OSSClient(context.getApplicationContext(), ENDPOINT, credentialProvider);
	}

	/** {bucket, key, file name}; three nulls for a null path */
	public static String[] parse(String path) {
		if (path == null)
			return new String[]{null, null, null};
		String bucket = "";
		String key;
		String rest = path;
		int scheme = rest.indexOf("://");
		if (scheme >= 0) {
			rest = rest.substring(scheme + 3);
			int slash = rest.indexOf('/');
			String host = slash < 0 ? rest : rest.substring(0, slash);
			int dot = host.indexOf('.');
			bucket = dot < 0 ? host : host.substring(0, dot);
			key = slash < 0 ? "" : rest.substring(slash + 1);
		} else {
			while (rest.startsWith("/"))
				rest = rest.substring(1);
			int slash = rest.indexOf('/');
			if (slash >= 0) {
				bucket = rest.substring(0, slash);
				key = rest.substring(slash + 1);
			} else {
				key = rest;
			}
		}
		return new String[]{bucket, key, key.substring(key.lastIndexOf('/') + 1)};
	}

	public static String[] parsePath(String path) {
		return parse(path);
	}

	public static String[] split(String path) {
		return parse(path);
	}

	public static String[] splitPath(String path) {
		return parse(path);
	}

	public static OSSAsyncTask<GetObjectResult> downloadObject(Context context, String path,
			OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
		String[] parts = parse(path);
		return createClient(context).asyncGetObject(new GetObjectRequest(parts[0], parts[1]), callback);
	}

	/** synchronous; the HTTP status ("200") on success, null on failure */
	public static String upload(Context context, String bucket, String key, byte[] data) {
		try {
			PutObjectResult result = createClient(context).putObject(new PutObjectRequest(bucket, key, data));
			return String.valueOf(result.getStatusCode());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String uploadBytes(Context context, String bucket, String key, byte[] data) {
		return upload(context, bucket, key, data);
	}

	public static OSSAsyncTask<PutObjectResult> uploadBytes(Context context, String bucket, String key, byte[] data,
			OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
		return createClient(context).asyncPutObject(new PutObjectRequest(bucket, key, data), callback);
	}

	/**
	 * Downloads url into destDir under its last path segment, in the background; with overwrite
	 * false a file already there is kept. Then calls callback, if any.
	 */
	public static void fetch(final Context context, final String url, final String destDir, final boolean overwrite,
			final CompleteCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (url != null && destDir != null) {
					String name = url;
					if (name.indexOf('?') >= 0)
						name = name.substring(0, name.indexOf('?'));
					File file = new File(destDir, name.substring(name.lastIndexOf('/') + 1));
					if (overwrite || !file.exists()) {
						ApiClient.ApiResponse response = ApiClient.get(context, url);
						if (response.getStatusCode() == 200 && response.getContent() != null
								&& !writeFile(file, response.getContent()))
							file.delete();
					}
				}
				if (callback != null)
					callback.onComplete();
			}
		}).start();
	}

	/**
	 * Makes the object at path the configuration file of dir (see ConfFileReader), in the
	 * background, dropping the former one; then sends message 1 to handler. A file of the same
	 * name already there is kept.
	 */
	public static void updateConfig(final Context context, final String path, final String dir, final Handler handler) {
		if (path == null || dir == null)
			return;
		final String[] parts = parse(path);
		final File file = new File(dir, parts[2]);
		if (file.exists())
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GetObjectResult result = createClient(context).getObject(new GetObjectRequest(parts[0], parts[1]));
					File tmp = new File(dir, parts[2] + ".part");
					if (!writeFile(tmp, result.getObjectContent())) {
						tmp.delete();
						return;
					}
					File[] formers = new File(dir).listFiles();
					for (int i = 0; formers != null && i < formers.length; i++) {
						if (formers[i].isFile() && formers[i].getName().endsWith(".txt"))
							formers[i].delete();
					}
					if (tmp.renameTo(file) && handler != null)
						handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static boolean writeFile(File file, InputStream in) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			HoloUtils.closeQuietly(out);
			HoloUtils.closeQuietly(in);
		}
	}
}
