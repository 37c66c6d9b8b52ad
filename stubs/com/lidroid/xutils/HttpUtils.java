// 替身：代替 xUtils 2 的 com.lidroid.xutils.HttpUtils。基于 java.net.HttpURLConnection 的小型 HTTP 客户端：
// 请求在后台线程执行，结果回调在主线程（主 Looper）执行。
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

	static {
		// HttpURLConnection 默认丢弃代码设置的 Host 头；打开后固定的 Host 头照原样发出
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/** 连接超时与默认读超时（毫秒） */
	private static final int DEFAULT_TIMEOUT = 15 * 1000;

	private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Requests run on an unbounded cached pool of daemon threads, so any number can run at once.
	 * xUtils instead queues them on a small fixed pool.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private int soTimeout = DEFAULT_TIMEOUT;
	private CredentialsProvider credentialsProvider;

	public HttpUtils() {
	}

	/**
	 * 读超时（毫秒）
	 */
	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	/**
	 * 不做缓存：接受设置，不改变行为
	 */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		return this;
	}

	/**
	 * 不做缓存：接受设置，不改变行为
	 */
	public HttpUtils configDefaultHttpCacheExpiry(long defaultExpiry) {
		return this;
	}

	/**
	 * 服务器以 Basic 方式回 401 时，用其中对应主机的凭据重试一次
	 */
	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	/**
	 * Unlike xUtils, the callback only ever gets onSuccess or onFailure, never onStart or
	 * onLoading. The returned HttpHandler is a new object that is not linked to the request, so it
	 * cannot cancel it.
	 */
	public <T> HttpHandler<T> send(final HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final int timeout = soTimeout;
		final CredentialsProvider provider = credentialsProvider;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = request(method, url, params, timeout, provider);
					handler.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>((T) result));
						}
					});
				} catch (final HttpException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
		return new HttpHandler<T>();
	}

	private static String request(HttpMethod method, String url, RequestParams params,
			int timeout, CredentialsProvider provider) throws HttpException {
		HttpURLConnection conn = null;
		try {
			byte[] body = null;
			String contentType = null;
			if (method == HttpMethod.POST) {
				HttpEntity entity = params.getBodyEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (entity != null) {
					entity.writeTo(out);
					if (entity.getContentType() != null) {
						contentType = entity.getContentType().getValue();
					}
				} else if (!params.getFileParams().isEmpty()) {
					contentType = writeMultipart(params, out);
				}
				body = out.toByteArray();
			}
			URL u = new URL(encodeUrl(url));
			conn = connect(method, u, params, body, contentType, timeout, null);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && provider != null) {
				String authorization = basicAuthorization(conn, u, provider);
				if (authorization != null) {
					readBody(conn);
					conn.disconnect();
					conn = connect(method, u, params, body, contentType, timeout, authorization);
				}
			}
			int code = conn.getResponseCode();
			String text = readBody(conn);
			if (code >= 300) {
				throw new HttpException(code + " " + conn.getResponseMessage());
			}
			return text;
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection connect(HttpMethod method, URL url, RequestParams params,
			byte[] body, String contentType, int timeout, String authorization) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method.name());
		conn.setConnectTimeout(DEFAULT_TIMEOUT);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		for (String[] header : params.getHeaders()) {
			conn.addRequestProperty(header[0], header[1]);
		}
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		if (body != null) {
			// 代码自己设置的 Content-Type 优先于实体的
			if (contentType != null && conn.getRequestProperty("Content-Type") == null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn;
	}

	/**
	 * 按 401 响应中的 Basic 质询，从 provider 取该主机、端口、域的凭据；没有则返回 null
	 */
	private static String basicAuthorization(HttpURLConnection conn, URL url,
			CredentialsProvider provider) throws IOException {
		String challenge;
		for (int i = 0; (challenge = conn.getHeaderField(i)) != null; i++) {
			if (!"WWW-Authenticate".equalsIgnoreCase(conn.getHeaderFieldKey(i))
					|| !challenge.trim().toLowerCase().startsWith("basic")) {
				continue;
			}
			Matcher m = REALM.matcher(challenge);
			String realm = m.find() ? m.group(1) : AuthScope.ANY_REALM;
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			Credentials credentials = provider.getCredentials(
					new AuthScope(url.getHost(), port, realm, "basic"));
			if (credentials == null || credentials.getUserPrincipal() == null) {
				return null;
			}
			String pair = credentials.getUserPrincipal().getName() + ":" + credentials.getPassword();
			return "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP);
		}
		return null;
	}

	/**
	 * multipart/form-data 请求体：每个文件一段，带文件名；返回 Content-Type
	 */
	private static String writeMultipart(RequestParams params, OutputStream out) throws IOException {
		String charset = params.getCharset();
		String boundary = "----HttpUtils" + Long.toHexString(System.nanoTime());
		for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
			File file = entry.getValue();
			String name = file.getName().toLowerCase();
			String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
					: "application/octet-stream";
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n").getBytes(charset));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(charset));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(charset));
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * 响应体按 UTF-8 读成文本并 trim
	 */
	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return new String(out.toByteArray(), "UTF-8").trim();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * 地址中的非 ASCII 字符和空白按 UTF-8 百分号编码，其余原样保留
	 */
	private static String encodeUrl(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}
}
