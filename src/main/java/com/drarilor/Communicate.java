/*
 * Declares an HTTP client contract: it exposes a DefaultHttpClient, a GET returning a JSONObject,
 * and POSTs returning the body as a String, JSONObject or JSONArray, each taking a path and string
 * parameters.
 */
package com.drarilor;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public interface Communicate {
	public static final int HTTPGET = 0;
	public static final int HTTPPOST = 1;
	public DefaultHttpClient httpClient();
	public JSONObject httpGet(String path, Map<String, String> params);
	public String httpPost(String path, Map<String, String> params);
	public JSONObject httpPosttoJson(String path, Map<String, String> params);
	public JSONArray httpPosttoJsonArray(String path, Map<String, String> params);
}
