/*
 * Kinds that JsonObject.getJsonValueType reports; numbers and booleans count as NULL.
 */
package org.renvaren.app.lib.common.json;

public enum JsonValueType
{
	NULL, ARRAY, OBJECT, STRING
}
