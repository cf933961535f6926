/*
 * A JSON object backed by a key-to-value map, with typed getters that return null or a default
 * when a key is missing or holds another type. While parsing, JsonParser stores values through add
 * and uses the open array to route values into the array most recently added, until closeArray is
 * called. Two writers turn the object back into text: a compact one that writes strings as stored,
 * and an indented one that escapes strings and also writes numbers and booleans.
 */
package org.renvaren.app.lib.common.json;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Simple JSON object holding key-value pairs. Values are Strings, JsonObjects,
 * JsonArrays or null.
 */
public class JsonObject
{
	/**
	 * With the default constructor this is a HashMap, so written keys follow its iteration order,
	 * not insertion order.
	 */
	private final Map<String, Object> mKeyValuePairs;
	/**
	 * The array that incoming parser values go to. add sets it when it stores a JsonArray, and any
	 * other add or a call to closeArray clears it.
	 */
	private JsonArray mOpenArray;

	// Constructors
	public JsonObject()
	{
		mKeyValuePairs = new HashMap<String, Object>();
	}

	@SuppressWarnings("unused")
	public JsonObject(Map<String, Object> map)
	{
		// Keeps the caller's map itself, not a copy, so later changes made through either side are
		// seen by both.
		mKeyValuePairs = map;
	}

	public static JsonValueType getJsonValueType(Object object)
	{
		// Anything other than a String, JsonObject or JsonArray, numbers and booleans included,
		// reports NULL.
		JsonValueType type = JsonValueType.NULL;
		if (object instanceof String)
			type = JsonValueType.STRING;
		else if (object instanceof JsonObject)
			type = JsonValueType.OBJECT;
		else if (object instanceof JsonArray)
			type = JsonValueType.ARRAY;
		return type;
	}

	public void add(String key, Object object)
	{
		// A repeated key replaces the earlier value.
		mKeyValuePairs.put(key, object);
		if (object instanceof JsonArray)
			mOpenArray = (JsonArray)object;
		else
			mOpenArray = null;
	}

	public JsonArray addArray(String key)
	{
		JsonArray array = new JsonArray();
		add(key,  array);
		return array;
	}

	public Map<String, Object> getKeyValuePairs()
	{
		return mKeyValuePairs;
	}

	public JsonArray getOpenArray()
	{
		return mOpenArray;
	}

	public boolean hasOpenArray()
	{
		return mOpenArray != null;
	}

	public void closeArray()
	{
		mOpenArray = null;
	}

	public JsonObject getValueAsObject(String key)
	{
		JsonObject result = null;

		Object object = getValue(key);
		if (object instanceof JsonObject)
			result = (JsonObject)object;

		return result;
	}

	public String getValueAsString(String key)
	{
		String result = null;

		Object object = getValue(key);
		if (object instanceof String)
		{
			result = (String)object;
			// Resolves escapes that the parser keeps in stored strings, such as a backslash before
			// a quote.
			result = StringUtils.unescapeJavaString(result);
		}

		return result;
	}

	/**
	 * The string value, or defaultValue when the key is missing or not a string.
	 */
	public String getValueAsString(String key, String defaultValue)
	{
		String result = getValueAsString(key);
		return (result != null) ? result : defaultValue;
	}

	/**
	 * The whole-number value, or 0 when the key is missing or not a number.
	 */
	public int getValueAsInteger(String key)
	{
		// The long is cast to int, so values outside the int range wrap.
		return (int)getValueAsLong(key, 0);
	}

	/**
	 * The whole-number value, or defaultValue when the key is missing or not a number.
	 */
	public long getValueAsLong(String key, long defaultValue)
	{
		return toLong(getValue(key), defaultValue);
	}

	static long toLong(Object object, long defaultValue)
	{
		// Examples: Integer 7 or Double 7.9 give 7, " 12 " gives 12, "1.5" or "abc" give
		// defaultValue, and any other type gives defaultValue.
		long result = defaultValue;
		if (object instanceof Number)
			result = ((Number)object).longValue();
		else if (object instanceof String)
		{
			try
			{
				result = Long.parseLong(((String)object).trim());
			}
			catch (NumberFormatException e)
			{
				result = defaultValue;
			}
		}
		return result;
	}

	public JsonArray getValueAsArray(String key)
	{
		JsonArray result = null;

		Object object = getValue(key);
		if (object instanceof JsonArray)
			result = (JsonArray)object;

		return result;
	}

	public boolean getBoolean(String key)
	{
		return getValueAsBoolean(key);
	}

	public boolean getValueAsBoolean(String key)
	{
		// Only string values count; a missing or non-string value reaches StringUtils as null,
		// with false as the default.
		String str = getValueAsString(key);
		return StringUtils.getBooleanFromString(str, false);
	}

	public Object getValue(String key)
	{
		return mKeyValuePairs.get(key);
	}

	public JsonValueType getValueType(String key)
	{
		Object object = getValue(key);
		return getJsonValueType(object);
	}

	public void remove(String key)
	{
		if (key != null)
			mKeyValuePairs.remove(key);
	}

	public String toJsonString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		String valueStr;
		int i = 0;
		for (Map.Entry<String, Object> entry : mKeyValuePairs.entrySet())
		{
			String key = entry.getKey();
			Object obj = entry.getValue();

			if (i > 0)
				sb.append(", ");
			sb.append("\"").append(key).append("\": ");

			JsonValueType type= getJsonValueType(obj);
			switch (type)
			{
				case STRING:
					valueStr = (String)obj;
					sb.append("\"").append(valueStr).append("\"");
					break;
				case NULL:
					sb.append("null");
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
		sb.append("}");

		return sb.toString();
	}

	/**
	 * The object as JSON text laid out over several lines, each level indented by the given
	 * number of spaces. Strings are escaped; numbers and booleans are written as they are.
	 */
	public String toJsonString(int indent)
	{
		StringBuilder sb = new StringBuilder();
		appendValue(sb, this, indent, 0);
		return sb.toString();
	}

	/**
	 * The recursion carries the nesting level, and each member line is indented by indent times
	 * its level plus one. Example with indent 2: {"a": ["x"]} is written as {, then two spaces and
	 * "a": [, then four spaces and "x", then two spaces and ], then }, each on its own line. Any
	 * other type is written as a quoted, escaped toString.
	 */
	static void appendValue(StringBuilder sb, Object obj, int indent, int level)
	{
		if (obj == null)
			sb.append("null");
		else if (obj instanceof Number || obj instanceof Boolean)
			sb.append(obj);
		else if (obj instanceof JsonObject)
		{
			Map<String, Object> pairs = ((JsonObject)obj).getKeyValuePairs();
			// Empty objects and arrays are written inline and return early, so no inner newline or
			// indent is added.
			if (pairs.isEmpty())
			{
				sb.append("{}");
				return;
			}
			sb.append("{\n");
			int i = 0;
			for (Map.Entry<String, Object> entry : pairs.entrySet())
			{
				// The post-increment puts ",\n" before every entry except the first.
				if (i++ > 0)
					sb.append(",\n");
				appendSpaces(sb, indent * (level + 1));
				appendString(sb, entry.getKey());
				sb.append(": ");
				appendValue(sb, entry.getValue(), indent, level + 1);
			}
			sb.append("\n");
			appendSpaces(sb, indent * level);
			sb.append("}");
		}
		else if (obj instanceof JsonArray)
		{
			JsonArray array = (JsonArray)obj;
			if (array.isEmpty())
			{
				sb.append("[]");
				return;
			}
			sb.append("[\n");
			for (int i = 0; i < array.size(); i++)
			{
				if (i > 0)
					sb.append(",\n");
				appendSpaces(sb, indent * (level + 1));
				appendValue(sb, array.get(i), indent, level + 1);
			}
			sb.append("\n");
			appendSpaces(sb, indent * level);
			sb.append("]");
		}
		else
			appendString(sb, obj.toString());
	}

	private static void appendSpaces(StringBuilder sb, int count)
	{
		for (int i = 0; i < count; i++)
			sb.append(' ');
	}

	private static void appendString(StringBuilder sb, String value)
	{
		sb.append('"');
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int)c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
