// 替身：代替 xUtils 2 的 com.lidroid.xutils.http.HttpHandler（send 返回的请求句柄；代码只判断它是否为 null）。
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
