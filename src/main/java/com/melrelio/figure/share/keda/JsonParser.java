/*
 * Turns a dictation result in JSON into plain text by joining the first candidate of every word.
 */
package com.melrelio.figure.share.keda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析科大讯飞听写结果
 */
public class JsonParser {

	/**
	 * 听写结果 {"sn":1,"ls":false,"ws":[{"cw":[{"w":"词"}]},...]} 中每个词取第一个候选，拼接成文字
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONObject result = new JSONObject(json);
			JSONArray words = result.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
