// 替身：代替 xUtils 2 的 com.lidroid.xutils.http.client.HttpRequest，只保留代码用到的请求方法枚举。
package com.lidroid.xutils.http.client;

public class HttpRequest {

	/**
	 * 请求方法
	 */
	public enum HttpMethod {
		GET, POST
	}
}
