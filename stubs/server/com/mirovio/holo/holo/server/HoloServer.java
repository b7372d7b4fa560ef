package com.mirovio.holo.holo.server;

import com.mirovio.holo.holo.helper.AppConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server and its cloud storage, which can't be reached from here: one
 * in-process HTTP server on a free port. start() points the JVM's HTTP proxy at it, so the
 * requests the app makes to the hosts it names arrive here, and are routed by host: the API host
 * of AppConstants.BASE_URL (see Api), the OSS endpoint with its buckets as sub-hosts or as the
 * first path segment, the image hosts (each serves one bucket) and config-files.example, and the
 * sign-in services' web hosts (see SignIn).
 * Objects are kept in memory, seeded from stubs/data/oss/<bucket>/<key>; no signature is checked.
 */
public class HoloServer {

	public static final String OSS_HOST = "oss-cn-beijing.aliyuncs.com";
	public static final String AVATAR_BUCKET = "wao-user-avators";
	public static final String SHARE_BUCKET = "wao-share-images";
	public static final String CONFIG_BUCKET = "wao-config";

	private static final Map<String, String> HOST_BUCKETS = new HashMap<String, String>();
	static {
		for (String host : new String[] { "avatars.example", "user-avatars.example", "profile-pics.example", "cdn.example" })
			HOST_BUCKETS.put(host, AVATAR_BUCKET);
		HOST_BUCKETS.put("share-images.example", SHARE_BUCKET);
		HOST_BUCKETS.put("photo-store.example", SHARE_BUCKET);
		HOST_BUCKETS.put("config-files.example", CONFIG_BUCKET);
	}

	/** objects by "bucket/key" */
	final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	final File dataDir;
	private final HttpServer http;
	private final Api api;
	private final SignIn signIn = new SignIn();
	private final String apiHost;

	private HoloServer(File dataDir) throws Exception {
		this.dataDir = dataDir;
		File ossDir = new File(dataDir, "oss");
		seed(ossDir, ossDir);
		apiHost = URI.create(AppConstants.BASE_URL).getHost();
		api = new Api(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "holo-server");
			t.setDaemon(true);
			return t;
		}));
	}

	/** Starts a server on a free port with the seed data of stubs/data and sends HTTP through it. */
	public static HoloServer start() throws Exception {
		return start(new File(System.getProperty("holo.data", "stubs/data")));
	}

	public static HoloServer start(File dataDir) throws Exception {
		HoloServer server = new HoloServer(dataDir);
		server.http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public Api getApi() {
		return api;
	}

	public byte[] getObject(String bucket, String key) {
		return objects.get(bucket + "/" + key);
	}

	public void putObject(String bucket, String key, byte[] data) {
		objects.put(bucket + "/" + key, data);
	}

	private void seed(File root, File file) throws IOException {
		File[] files = file.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				seed(root, f);
			else
				objects.put(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'),
						Files.readAllBytes(f.toPath()));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			}
			host = host.toLowerCase();
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			if (host.equals(apiHost)) {
				api.handle(ex);
			} else if (host.equals(OSS_HOST)) {
				int slash = path.indexOf('/', 1);
				if (slash < 0)
					send(ex, 404, new byte[0], null);
				else
					object(ex, path.substring(1, slash), path.substring(slash + 1));
			} else if (host.endsWith("." + OSS_HOST)) {
				object(ex, host.substring(0, host.length() - OSS_HOST.length() - 1), path.substring(1));
			} else if (HOST_BUCKETS.containsKey(host)) {
				object(ex, HOST_BUCKETS.get(host), path.substring(1));
			} else if (host.equals(SignIn.WEIXIN_HOST) || host.equals(SignIn.AVATAR_HOST)) {
				signIn.handle(ex, host, path);
			} else {
				send(ex, 404, new byte[0], null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], null);
		} finally {
			ex.close();
		}
	}

	/** GET or PUT of one object, as the OSS SDK and plain HTTP downloads make them */
	private void object(HttpExchange ex, String bucket, String key) throws IOException {
		String method = ex.getRequestMethod();
		if ("PUT".equals(method)) {
			byte[] data = readBody(ex);
			putObject(bucket, key, data);
			ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"");
			send(ex, 200, new byte[0], null);
			return;
		}
		byte[] data = getObject(bucket, key);
		if (data == null) {
			String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message><RequestId>0</RequestId><HostId>" + bucket
					+ "</HostId></Error>";
			send(ex, 404, error.getBytes("UTF-8"), "application/xml");
			return;
		}
		send(ex, 200, "HEAD".equals(method) ? null : data, contentType(key));
	}

	private static String contentType(String key) {
		String k = key.toLowerCase();
		if (k.endsWith(".png"))
			return "image/png";
		if (k.endsWith(".jpg") || k.endsWith(".jpeg"))
			return "image/jpeg";
		if (k.endsWith(".json") || k.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * data null: headers only (HEAD). Every reply closes its connection: with 200 idle ones (the
	 * app makes an OSS client, with its own pool, per transfer) the JDK server closes each further
	 * one right after replying, and the JDK client would reuse it and lose a PUT or POST, which,
	 * unlike a phone's client, it doesn't send again.
	 */
	static void send(HttpExchange ex, int status, byte[] data, String contentType) throws IOException {
		if (contentType != null)
			ex.getResponseHeaders().set("Content-Type", contentType);
		ex.getResponseHeaders().set("x-oss-request-id", "0");
		ex.getResponseHeaders().set("Connection", "close");
		if (data == null || data.length == 0) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
