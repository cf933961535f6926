/*
 * Provider, model and reasoning-effort strings for one model entry in group metadata. Each setter
 * stores an empty string for null, so the getters never return null, and hasModel is false for a
 * blank model.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AlignmentLlmInfo {
	private String mProvider = "";
	private String mModel = "";
	private String mReasoningEffort = "";

	public String getProvider() { return mProvider; }
	public void setProvider(String value) { mProvider = value != null ? value : ""; }
	public String getModel() { return mModel; }
	public void setModel(String value) { mModel = value != null ? value : ""; }
	public boolean hasModel() { return StringUtils.isNotBlank(mModel); }
	public String getReasoningEffort() { return mReasoningEffort; }
	public void setReasoningEffort(String value) { mReasoningEffort = value != null ? value : ""; }
}
