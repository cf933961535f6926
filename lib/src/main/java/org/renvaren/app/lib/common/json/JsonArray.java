/*
 * A JSON array stored as a list of raw values. Its typed getters fall back to null or a default,
 * and its compact writer recurses into nested arrays and objects.
 */
package org.renvaren.app.lib.common.json;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class JsonArray extends ArrayList<Object>
{

	// Constructors
	public JsonArray()
	{
	}

	public String toJsonString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");

		String objString;
		int i = 0;
		for (Object obj : this)
		{
			if (i > 0)
				sb.append(", ");
			JsonValueType type = JsonObject.getJsonValueType(obj);
			switch (type)
			{
			case NULL:
				break;
			case STRING:
				objString = (String)obj;
				// Strings are written as stored, so escape sequences kept by the parser go out
				// unchanged.
				sb.append("\"").append(objString).append("\"");
				break;
			case ARRAY:
				JsonArray jsonArray = (JsonArray)obj;
				sb.append(jsonArray.toJsonString());
				break;
			case OBJECT:
				JsonObject jsonObject = (JsonObject)obj;
				sb.append(jsonObject.toJsonString());
				break;
			}
			i++;
		}
		sb.append(" ]");
		return sb.toString();
	}

	public JsonObject getAsJsonObject(int index)
	{
		JsonObject result = null;
		
		if (index < size())
		{
			Object obj = get(index);
			if (obj instanceof JsonObject)
				result = (JsonObject)obj;
		}
		
		return result;
	}

	/**
	 * The string at the index (escapes resolved), or null when there is none.
	 */
	public String getAsString(int index)
	{
		String result = null;
		if (index >= 0 && index < size() && get(index) instanceof String)
			result = StringUtils.unescapeJavaString((String)get(index));
		return result;
	}

	/**
	 * The whole number at the index, or defaultValue when there is none.
	 */
	public int getAsInteger(int index, int defaultValue)
	{
		// Example: "42" or " 42 " gives 42 and "4.2" gives defaultValue. The long from toLong is
		// then cast to int.
		return (index >= 0 && index < size()) ? (int)JsonObject.toLong(get(index), defaultValue) : defaultValue;
	}
}
