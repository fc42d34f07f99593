/*
 * Fluent wrapper around one JSONObject. add catches and prints JSONException, so a rejected entry
 * is skipped without breaking the chain. str serializes the current contents.
 */
package com.aldavan.finance.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object string: JsonStr.on().add(k, v).str().
 */
public class JsonStr {
	private final JSONObject obj = new JSONObject();

	public static JsonStr on() {
		return new JsonStr();
	}

	public JsonStr add(String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public String str() {
		return obj.toString();
	}
}
