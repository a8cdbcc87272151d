// Stand-in for an outside sign-in and sharing service (Sina Weibo, Renren, Tencent Weibo).
// Authorising succeeds at once; each provider's state lives in the app's SharedPreferences
// ("sns_standin"), so it lasts across screens until writeOffAccount. The token names one account
// per provider on this device: uid, key and secret built from a device key kept there too.
// update() only records the text it would post (key "<PROVIDER>_posted") and posts nowhere.
package com.umeng.api.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.umeng.api.exp.UMSNSException;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UMSnsService {
	private static final String PREFS = "sns_standin";

	public enum SHARE_TO {
		SINA("新浪用户"), RENR("人人用户"), TENC("腾讯用户");

		private final String label;

		SHARE_TO(String label) {
			this.label = label;
		}
	}

	public interface OauthCallbackListener {
		public void onComplete(Bundle bundle, SHARE_TO shareTo);

		public void onError(UMSNSException e, SHARE_TO shareTo);
	}

	public static void oauthSina(Context context, OauthCallbackListener listener) {
		oauth(context, SHARE_TO.SINA, listener);
	}

	public static void oauthRenr(Context context, OauthCallbackListener listener) {
		oauth(context, SHARE_TO.RENR, listener);
	}

	public static void oauthTenc(Context context, OauthCallbackListener listener) {
		oauth(context, SHARE_TO.TENC, listener);
	}

	public static boolean isAuthorized(Context context, SHARE_TO to) {
		return prefs(context).getBoolean(to.name() + "_auth", false);
	}

	/* {uid, key, secret} of this device's account at that provider, or null when not authorised. */
	public static JSONObject getAccessToken(Context context, SHARE_TO to) {
		if (!isAuthorized(context, to))
			return null;
		String id = deviceKey(context);
		JSONObject token = new JSONObject();
		try {
			token.put("uid", to.name().toLowerCase() + "_" + id.substring(0, 12));
			token.put("key", "k" + id.substring(12, 24));
			token.put("secret", "s" + id.substring(20));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	public static String getUserNickname(Context context, SHARE_TO to) {
		return to.label + deviceKey(context).substring(0, 4);
	}

	public static void writeOffAccount(Context context, SHARE_TO to) {
		prefs(context).edit().remove(to.name() + "_auth").commit();
	}

	public static String getDefaultMsg(Context context, SHARE_TO to) {
		return "来自Android客户端";
	}

	public static void update(Context context, SHARE_TO to, Map<String, String> data, String msg) {
		update(context, to, data, msg, null);
	}

	public static void update(Context context, SHARE_TO to, Map<String, String> data, String msg, byte[] picture) {
		JSONObject post = new JSONObject();
		try {
			post.put("msg", msg);
			for (Map.Entry<String, String> e : data.entrySet())
				post.put(e.getKey(), e.getValue());
			post.put("picture", picture == null ? 0 : picture.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		prefs(context).edit().putString(to.name() + "_posted", post.toString()).commit();
	}

	private static void oauth(Context context, SHARE_TO to, OauthCallbackListener listener) {
		prefs(context).edit().putBoolean(to.name() + "_auth", true).commit();
		Bundle bundle = new Bundle();
		JSONObject token = getAccessToken(context, to);
		bundle.putString("uid", token.optString("uid"));
		listener.onComplete(bundle, to);
	}

	private static String deviceKey(Context context) {
		SharedPreferences p = prefs(context);
		String key = p.getString("device", null);
		if (key == null) {
			key = UUID.randomUUID().toString().replace("-", "");
			p.edit().putString("device", key).commit();
		}
		return key;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
