package com.mirovio.holo.holo.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client of the app's API server, on HttpURLConnection.
 * Parameters are UTF-8 form fields: appended to the query for GET, sent as an
 * application/x-www-form-urlencoded body for POST and PUT; null values are left out.
 * Characters a URL may not hold (spaces, non-ASCII, '#' in the query) are percent-encoded.
 * Reply bodies are kept whole, still encoded (see ResponseDecoder).
 */
public class ApiClient {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public ApiClient() {
	}

	public static class Request {
		private final Context context;
		private final String url;
		private final String method;
		private final Map<String, String> params;

		public Request(Context context, String url, String method, Map<String, String> params) {
			this.context = context;
			this.url = url;
			this.method = method;
			this.params = params;
		}
	}

	public static class Response {
		protected int statusCode;
		/** null when no reply was received */
		protected byte[] body;
	}

	public static class ApiResponse extends Response {

		public ApiResponse() {
		}

		/** the body as a new stream on each call; null when there is none */
		public InputStream getContent() {
			if (body == null || body.length == 0)
				return null;
			return new ByteArrayInputStream(body);
		}

		public long getContentLength() {
			return body == null ? 0 : body.length;
		}

		public int getResponseCode() {
			return statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}

	public static ApiResponse request(Context context, String url, String method, Map<String, String> params) {
		ApiResponse response = new ApiResponse();
		HttpURLConnection connection = null;
		try {
			String query = formEncode(params);
			boolean inUrl = "GET".equalsIgnoreCase(method);
			String target = encodeUrl(url);
			if (inUrl && query.length() > 0)
				target += (target.indexOf('?') < 0 ? "?" : "&") + query;
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method.toUpperCase());
			connection.setUseCaches(false);
			if (!inUrl) {
				byte[] data = query.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(data.length);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			response.statusCode = connection.getResponseCode();
			InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response.body = in == null ? new byte[0] : readAll(in);
		} catch (IOException e) {
			e.printStackTrace();
			response.body = null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	/** charset is taken as UTF-8 whatever its name */
	public static ApiResponse request(Context context, String url, String method, String charset, Map<String, String> params) {
		return request(context, url, method, params);
	}

	public static ApiResponse get(Context context, String url) {
		return request(context, url, "GET", null);
	}

	public static Request createRequest(Context context, String url) {
		return new Request(context, url, "GET", null);
	}

	public static Request createRequest(Context context, String url, String method, Map<String, String> params) {
		return new Request(context, url, method, params);
	}

	/** the body of the reply, or null when none came */
	public static String execute(Request request) {
		return readResponseBody(request(request.context, request.url, request.method, request.params));
	}

	/** POST without a stored AppID: the request that obtains one */
	public static String postWithSign(String url, Map<String, String> params) {
		return readResponseBody(request(null, url, "POST", params));
	}

	/** GET carrying the AppID stored by the first security request */
	public static ApiResponse getWithSign(String url, Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("AppID", context.getSharedPreferences(AppConstants.PREFS_APP, Context.MODE_PRIVATE)
				.getString(AppConstants.KEY_APP_ID, null));
		return request(context, url, "GET", params);
	}

	/** the body as UTF-8 text; null when no reply was received */
	public static String readResponseBody(Response response) {
		if (response == null || response.body == null)
			return null;
		try {
			return new String(response.body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String readString(ApiResponse response) {
		return readResponseBody(response);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/** percent-encodes what a URL cannot hold as it stands; '%' escapes already there are kept */
	private static String encodeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		int query = url.indexOf('?');
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0 || (c == '#' && query >= 0 && i > query)) {
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8"))
					sb.append('%').append(String.format("%02X", b & 0xff));
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
