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
	private final Map<String, Object> mKeyValuePairs;
	private JsonArray mOpenArray;

	// Constructors
	public JsonObject()
	{
		mKeyValuePairs = new HashMap<String, Object>();
	}

	@SuppressWarnings("unused")
	public JsonObject(Map<String, Object> map)
	{
		mKeyValuePairs = map;
	}

	public static JsonValueType getJsonValueType(Object object)
	{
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
			result = StringUtils.unescapeJavaString(result);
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
}
