/*
 * Plain data holder for a typed record with an id, attributes and relationships.
 */
package org.renvaren.app.lib.common.config;

public class ScriptureEarthRecord {
	public String type;
	public int id;
	public ScriptureEarthAttributes attributes;
	public ScriptureEarthRecordRelationships relationships;
}
