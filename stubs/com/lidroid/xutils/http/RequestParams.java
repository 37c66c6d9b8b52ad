// 替身：代替 xUtils 2 的 com.lidroid.xutils.http.RequestParams（请求头、请求体实体、multipart 文件参数）。
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
	private String charset = "UTF-8";
	private final List<String[]> headers = new ArrayList<String[]>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
	private HttpEntity bodyEntity;

	public RequestParams() {
	}

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	/**
	 * 文件参数：以 multipart/form-data 上传
	 */
	public void addBodyParameter(String key, File file) {
		fileParams.put(key, file);
	}

	/**
	 * 设置请求体；设置后 multipart 文件参数不再发送
	 */
	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public String getCharset() {
		return charset;
	}

	public List<String[]> getHeaders() {
		return headers;
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}

	public HttpEntity getBodyEntity() {
		return bodyEntity;
	}
}
