package org.renvaren.app.builder.common.dialog;

/**
 * An app project offered for opening: its project file, name, package, group, time of last change
 * and whether it is ticked.
 */
public class AppProjectInfo {
	private String mAppProjectFilename;
	private String mProjectName;
	private String mPackageName;
	private String mProjectGroup;
	private long mLastModified;
	private boolean mSelected;

	public String getFullAppProjectFilename() { return mAppProjectFilename; }
	public void setAppProjectFilename(String filename) { mAppProjectFilename = filename; }

	public String getProjectName() { return mProjectName; }
	public void setProjectName(String name) { mProjectName = name; }

	public String getPackageName() { return mPackageName; }
	public void setPackageName(String packageName) { mPackageName = packageName; }

	public String getProjectGroup() { return mProjectGroup; }
	public void setProjectGroup(String group) { mProjectGroup = group; }

	public long getLastModified() { return mLastModified; }
	public void setLastModified(long lastModified) { mLastModified = lastModified; }

	public boolean isSelected() { return mSelected; }
	public void setSelected(boolean selected) { mSelected = selected; }
}
