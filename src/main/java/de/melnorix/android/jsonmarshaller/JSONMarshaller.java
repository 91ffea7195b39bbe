package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * writes an object's fields as JSON, handing on to Gson
 */
public class JSONMarshaller {

	public static void marshall(JsonWriter writer, Object object) throws IOException {
		new Gson().toJson(object, object.getClass(), writer);
		writer.flush();
	}
}
