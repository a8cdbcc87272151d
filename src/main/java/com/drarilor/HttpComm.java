/*
 * Sends form-encoded GET and POST requests through Apache HttpClient and returns each reply as a
 * string, a JSON object or a JSON array. Every public call first turns the map into name/value
 * pairs with pairs(). execute() then makes a new client with 15 s connect and 30 s read timeouts,
 * runs the request, keeps the body only for status 200, and shuts the client down. The JSON
 * variants parse the trimmed body. Each exception is printed and becomes null, so a network error,
 * a non-200 reply and unparseable JSON all look the same to the caller.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Communicate over DefaultHttpClient: maps go out as UTF-8 form fields (POST) or query parameters
 * (GET); a null map or value is allowed. Every failure gives null.
 */
public class HttpComm implements Communicate {
	/**
	 * One charset encodes the outgoing fields and decodes the reply bodies.
	 */
	private static final String CHARSET = "UTF-8";

	@Override
	public DefaultHttpClient httpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Both values are milliseconds: 15000 to open the connection and 30000 to wait for data on
		// the socket.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return client;
	}

	@Override
	public JSONObject httpGet(String path, Map<String, String> params) {
		try {
			// An empty list formats to "", which leaves the path untouched. For example, path
			// "a.php?x=1" with {k: "v w"} becomes "a.php?x=1&k=v+w", and with no '?' in the path
			// the separator is "?".
			String query = URLEncodedUtils.format(pairs(params), CHARSET);
			if (query.length() > 0)
				path = path + (path.indexOf('?') < 0 ? "?" : "&") + query;
			String body = execute(new HttpGet(path));
			return body == null ? null : new JSONObject(body.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String httpPost(String path, Map<String, String> params) {
		try {
			HttpPost post = new HttpPost(path);
			// The pairs are sent as an application/x-www-form-urlencoded body in UTF-8, so a null
			// or empty map still posts an empty form.
			post.setEntity(new UrlEncodedFormEntity(pairs(params), CHARSET));
			return execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public JSONObject httpPosttoJson(String path, Map<String, String> params) {
		// A null body from httpPost is passed on without parsing, so a failed request never
		// reaches the JSON constructor.
		String body = httpPost(path, params);
		try {
			return body == null ? null : new JSONObject(body.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public JSONArray httpPosttoJsonArray(String path, Map<String, String> params) {
		String body = httpPost(path, params);
		try {
			return body == null ? null : new JSONArray(body.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null map gives an empty list. A null value is kept as its key with "" rather than being
	 * dropped.
	 */
	private List<NameValuePair> pairs(Map<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue();
				list.add(new BasicNameValuePair(entry.getKey(), value == null ? "" : value));
			}
		}
		return list;
	}

	/* The body text of a 200 reply, null otherwise. */
	private String execute(HttpUriRequest request) {
		// No client is reused between requests: each request gets a new client, and the finally
		// block shuts it down.
		DefaultHttpClient client = httpClient();
		try {
			HttpResponse response = client.execute(request);
			// The body is read before the status is checked, so a non-200 reply still has its body
			// consumed and then discarded. A 200 with no entity yields "", which the JSON callers
			// then fail to parse and turn into null.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), CHARSET);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// This runs after the returns above as well, on success, on a non-200 status and on an
			// exception.
			client.getConnectionManager().shutdown();
		}
	}
}
