/*
 * Wraps an HTTP client so each request first checks connectivity, then carries a fixed Host header
 * and credentials scoped to the target host and port. The socket timeout is picked from the
 * network type when the object is built or setTimeout is called. It is not updated if the network
 * changes later.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class HttpUtil {
	/**
	 * Values are in milliseconds. Any non-WiFi case, including no network or a null context, uses
	 * the longer mobile value.
	 */
	private int WIFI_TIMEOUT = 5000;
	private int MOBILE_TIMEOUT = 10000;

	private HttpUtils mHttp;
	private Context mContext;

	public HttpUtil(Context context) {
		mHttp = new HttpUtils();
		if (DevicesUtil.getNetWorkType(context) == ConnectivityManager.TYPE_WIFI) {
			mHttp.configSoTimeout(WIFI_TIMEOUT);
		} else {
			mHttp.configSoTimeout(MOBILE_TIMEOUT);
		}
		mContext = context;
		mHttp.configCurrentHttpCacheExpiry(0);
	}

	/**
	 * Takes seconds: 8 gives 8000 ms on WiFi and 16000 ms otherwise. Inputs above about 1,073,741
	 * seconds overflow the int mobile value.
	 */
	public void setTimeout(int nTimeOutSecond) {
		WIFI_TIMEOUT = nTimeOutSecond * 1000;
		MOBILE_TIMEOUT = nTimeOutSecond * 2 * 1000;
		if (DevicesUtil.getNetWorkType(mContext) == ConnectivityManager.TYPE_WIFI) {
			mHttp.configSoTimeout(WIFI_TIMEOUT);
		} else {
			mHttp.configSoTimeout(MOBILE_TIMEOUT);
		}
	}

	public HttpUtils configDefaultHttpCacheExpiry(long defaultExpiry) {
		return mHttp.configDefaultHttpCacheExpiry(defaultExpiry);
	}

	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {

		return mHttp.configCurrentHttpCacheExpiry(currRequestExpiry);
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url,
			RequestCallBack<T> callback) {
			// With no network this shows the settings dialog and returns null, so callers must
			// handle a null handler.
			if (!Util.isNetworkAvailable(mContext)) {
				NetWorkSettingsDialog.getInstance().show(false);
				return null;
			}
			RequestParams requestParams = new RequestParams("utf-8");
			requestParams.addHeader("Host", "203.0.113.2");
			setCredentialsProvider(url);
			return mHttp.send(method, url, requestParams, callback);
	}
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url,
			RequestParams params, RequestCallBack<T> callback) {
		if (!Util.isNetworkAvailable(mContext)) {
			NetWorkSettingsDialog.getInstance().show(false);
			return null;
		}
		// A params object passed by the caller gets the Host header added to it.
		if (params == null) {
			params = new RequestParams("utf-8");
		}
		params.addHeader("Host", "203.0.113.2");
		setCredentialsProvider(url);
		return mHttp.send(method, url, params, callback);
	}
	

	/**
	 * 为请求地址的主机和端口设置身份认证
	 * 
	 * @param urlStr
	 */
	private void setCredentialsProvider(final String urlStr) {

		try {
			URL url = new URL(urlStr);
			String username = "USERNAME_PLACEHOLDER";
			String password = "PASSWORD_PLACEHOLDER";

			UsernamePasswordCredentials upc = new UsernamePasswordCredentials(
					username, password);

			String strRealm = "RealmOfSample";
			String strHost = url.getHost();
			// URL.getPort returns -1 when the URL has no explicit port.
			int iPort = url.getPort();

			AuthScope as = new AuthScope(strHost, iPort, strRealm);
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();
			bcp.setCredentials(as, upc);

			mHttp.setCredentialsProvider(bcp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

}
