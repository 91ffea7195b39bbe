package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;

/**
 * reads an object of the given class from JSON, handing on to Gson
 */
public class JSONUnmarshaller {

	public static <T> T unmarshall(String json, Class<T> type) {
		return new Gson().fromJson(json, type);
	}
}
