/*
 * Pretty-prints JSON with a four-space indent, picking object or array parsing from the first
 * non-blank character.
 */
package com.hpplay.common.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	private static final int JSON_INDENT = 4;

	public static String formatJSON(String sJson) {
		if (TextUtils.isEmpty(sJson)) {
			return "Empty/Null json content";
		}
		try {
			sJson = sJson.trim();
			if (sJson.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(sJson);
				return jsonObject.toString(JSON_INDENT);
			}
			if (sJson.startsWith("[")) {
				JSONArray jsonArray = new JSONArray(sJson);
				return jsonArray.toString(JSON_INDENT);
			}
		} catch (Exception e) {
			// unparsable content is reported as invalid below
		}
		// Reached when parsing throws and when the trimmed text starts with neither '{' nor '[',
		// such as a bare number.
		return "Invalid json content";
	}

}
