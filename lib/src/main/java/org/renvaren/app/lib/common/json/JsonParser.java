/*
 * Parses JSON text in one pass over its characters. Flags track whether the scan is inside a key,
 * inside a quoted or unquoted value, or waiting for a value. A stack of still-open objects sends
 * each value to the innermost one. Values are stored as text: quoted strings keep their escape
 * sequences, numbers and true or false keep their spelling, and a bare null becomes null.
 */
package org.renvaren.app.lib.common.json;

import java.util.ArrayList;
import java.util.List;

public class JsonParser
{
	private JsonObject mObject;
	private boolean mError;

	// Stack of the currently open (nested) objects
	private final List<JsonObject> mObjectStack = new ArrayList<JsonObject>();

	public JsonParser()
	{
	}

	/**
	 * A null input changes nothing, so the previous result and error flag still stand. Otherwise
	 * state is cleared first, and the root is returned even when hasError is true.
	 */
	public JsonObject parse(String json)
	{
		char c;
		if (json != null)
		{
			clear();

			final StringBuilder sb = new StringBuilder();
			String key = "";
			boolean isInKey = false;
			boolean isInValue = false;
			boolean isInQuotes = false;
			boolean isLookingForValue = false;
			for (int i = 0; i < json.length(); i++)
			{
				c = json.charAt(i);
				if (c == '\"')
				{
					if (isInKey)
					{
						key = sb.toString();
						isInKey = false;
						isInQuotes = false;
					}
					else if (isInValue)
					{
						// A quote after a backslash is kept along with the backslash, so "a\"b" is
						// stored as a\"b for getValueAsString to resolve.
						char prevChar = sb.length() > 0 ? sb.charAt(sb.length() - 1) : '\0';
						if (prevChar == '\\')
							sb.append(c);
						else
						{
							addValue(key, sb.toString(), isInQuotes);

							isInValue = false;
							isInQuotes = false;

						}
					}
					else if (isLookingForValue)
					{
						isInValue = true;
						isInQuotes = true;
						isLookingForValue = false;
						sb.setLength(0);
					}
					else
					{
						isInKey = true;
						isInQuotes = true;
						sb.setLength(0);
					}
				}
				else if (c == ':' && !isInKey && !isInValue)
				{
					isLookingForValue = true;
				}
				else if (c == ',')
				{
					// Ends an unquoted value such as 42 in "n": 42, while commas inside quoted
					// keys or values are kept as text.
					if (isInValue && !isInQuotes) // we just finished a value
					{
						addValue(key, sb.toString(), isInQuotes);

						isInValue = false;
					}
					else if (isInKey || isInValue)
						sb.append(c);
				}
				else if (isInValue && !isInQuotes && isWhitespace(c))
				{
					// Whitespace also ends an unquoted value, so in "n": 42 } the value is stored
					// before the brace is seen.
					addValue(key, sb.toString(), isInQuotes);
					isInValue = false;
				}
				else if (c == '{' && !isInQuotes)
				{
					isLookingForValue = false;

					JsonObject newObj = new JsonObject();
					// The first brace makes the root. Later braces are stored under the current
					// key, or in the open array, and pushed so that their members go into them.
					if (mObject == null)
						mObject = newObj;
					else
						addValue(key, newObj, false);

					mObjectStack.add(newObj);
				}
				else if (c == '}')
				{
					if (isInValue)
					{
						// A closing brace also ends an unquoted value, as in {"n":42}, before the
						// object is popped.
						if (!isInQuotes) // we just finished a value
						{
							addValue(key, sb.toString(), isInQuotes);
							isInValue = false;
						}
					}

					if (isInValue)
						sb.append(c);
					else if (mObjectStack.isEmpty())
						mError = true;  // closing brace without an open object
					else
						mObjectStack.remove(mObjectStack.size() - 1);  // pop the currently open object
				}
				else if (c == '[' && !isInQuotes) // array
				{
					// The array is stored under the last key and becomes the current object's open
					// array. Waiting for a value lets the first element start.
					JsonObject obj = getCurrentObject();
					if (obj != null)
						obj.addArray(key);
					isLookingForValue = true;
				}
				else if (c == ']' && !isInQuotes)
				{
					JsonObject obj = getCurrentObject();
					if (obj != null)
						obj.closeArray();
					isLookingForValue = false;
				}
				else if (isLookingForValue && ((c >= '0' && c <= '9') || (c == '-'))) // number
				{
					// The rest of the number after this character is collected by the last branch
					// until a comma, whitespace or brace ends it.
					isInValue = true;
					isLookingForValue = false;
					sb.setLength(0);
					sb.append(c);
				}
				else if (isLookingForValue && (c == 'n' || c == 't' || c == 'f')) // null or true or false
				{
					isInValue = true;
					isLookingForValue = false;
					sb.setLength(0);
					sb.append(c);
				}
				else if (isInKey || isInValue)
					sb.append(c);
			}
			// unclosed objects or strings, or no object at all, mean the text was not valid
			if (mObject == null || !mObjectStack.isEmpty() || isInQuotes)
				mError = true;
		}

		return mObject;
	}

	/**
	 * Parses text whose top level is an array, e.g. "[{...}, {...}]".
	 */
	public JsonArray parseArray(String json)
	{
		JsonArray result = null;
		if (json != null)
		{
			// Example: [{"a":"1"}] is parsed as {"items": [{"a":"1"}]}, and the array under items
			// is returned; hasError then refers to this wrapped text.
			JsonObject wrapper = parse("{\"items\": " + json + "}");
			if (wrapper != null)
				result = wrapper.getValueAsArray("items");
		}
		return result;
	}

	/**
	 * True when the last parse met text that is not valid JSON.
	 */
	public boolean hasError()
	{
		return mError;
	}

	private void clear()
	{
		mObject = null;
		mError = false;
		mObjectStack.clear();
	}

	private void addValue(String key, Object objValue, boolean isInQuotes)
	{
		JsonObject obj = getCurrentObject();
		if (obj != null)
		{
			// While an array is open, every value goes into it and the key is ignored.
			if (obj.hasOpenArray())
			{
				obj.getOpenArray().add(objValue);
			}
			else
			{
				if (objValue instanceof String)
				{
					String strValue = (String)objValue;
					if (isInQuotes)
						obj.add(key, strValue);
					else
					{
						// Only an unquoted null becomes null; a quoted "null" stays a string.
						if (strValue.compareTo("null") == 0)
							obj.add(key, null);
						else
							obj.add(key, strValue);
					}
				}
				else
					obj.add(key, objValue);

			}
		}
	}

	private JsonObject getCurrentObject()
	{
		int count = mObjectStack.size();
		// Returns null when no object is open, in which case addValue drops the value.
		return  count > 0 ? mObjectStack.get(count - 1) : null;
	}

	private boolean isWhitespace(char c)
	{
		return c == ' ' || c == '\n' || c == '\t' || c =='\r' || c == '\f';
	}

}
