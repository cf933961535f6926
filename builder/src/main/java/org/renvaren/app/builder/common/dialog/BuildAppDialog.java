/*
 * Runs an app build inside the inherited command dialog. The constructor derives install, launch
 * and PWA-sync flags from the build type, platform, settings features and app definition, then
 * passes them to the inherited file-writing setup. When execution starts, prepareExecution makes
 * this dialog the writer's callback and runs the supplied preparation to write the app files. It
 * then either hands the returned script filename on as the command to run or completes without
 * one. During writing, progress and cancellation pass through the AppWriterCallback methods to the
 * inherited dialog methods.
 */
package org.renvaren.app.builder.common.dialog;

import java.awt.Window;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BuildAppDialog extends ExecuteCommandDialog implements AppWriterCallback {

	/*----------------------------------------------------------------------------------------------
	 * Types
	 *--------------------------------------------------------------------------------------------*/

	@FunctionalInterface
	public interface BuildPreparation
	{
		/**
		 * Writes the app files, using the callback for progress and cancellation, and returns the
		 * build script filename; prepareExecution treats a blank result as nothing to run.
		 */
		String writeAppFiles(AppWriterCallback callback) throws Exception;
	}

	/*----------------------------------------------------------------------------------------------
	 * Fields
	 *--------------------------------------------------------------------------------------------*/

	private final AppWriter mWriter;
	private final BuildPreparation mPreparation;

	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *--------------------------------------------------------------------------------------------*/

	public BuildAppDialog(Window owner,
		Settings settings,
		String title,
		AppWriter writer,
		AppPlatform platform,
		AppBuildType buildType,
		BuildPreparation buildPreparation)
	{
		// The empty target list has size 0, so the multiple-build setup in the main constructor is
		// skipped.
		this(owner, settings, title, writer, platform, buildType,
			Collections.emptyList(), buildPreparation);
	}

	public BuildAppDialog(Window owner,
		Settings settings,
		String title,
		AppWriter writer,
		AppPlatform platform,
		AppBuildType buildType,
		List<String> buildTargets,
		BuildPreparation buildPreparation)
	{
		// The superclass is told whether a build script will run, which is false only for
		// ASSET_PACKAGE and PWA_DATA.
		super(owner, settings, title, hasBuildScript(platform, buildType));
		mWriter = writer;
		mPreparation = buildPreparation;
		// Install applies only to APK builds with the feature enabled, and launch also requires
		// install; for example, an APK build with only "after-build-run" enabled gets launch
		// false.
		boolean installAfterBuild = (buildType == AppBuildType.ANDROID_APK &&
			settings.getBuildEnv().getFeatures().hasFeature("after-build-install"));
		boolean launchAfterBuild = (installAfterBuild &&
			settings.getBuildEnv().getFeatures().hasFeature("after-build-run"));
		// Source is synced only for PWA-platform builds that are not PWA_DATA and whose app does
		// not use the default repository.
		boolean syncPwaSource = (platform == AppPlatform.PWA && buildType != AppBuildType.PWA_DATA
			&& !writer.getAppDefinition().getPwaSettings().isUseDefaultRepository());
		prepareForFileWriting(platform, buildType, installAfterBuild, launchAfterBuild, syncPwaSource);
		// A single target builds normally; multiple-build tracking is set up only for two or more
		// targets.
		if (buildTargets.size() > 1)
		{
			prepareForMultipleBuilds(buildTargets);
		}
		setBuildMode();
	}

	/*----------------------------------------------------------------------------------------------
	 * Static Methods
	 *--------------------------------------------------------------------------------------------*/

	private static boolean hasBuildScript(AppPlatform platform, AppBuildType buildType)
	{
		return (buildType != AppBuildType.ASSET_PACKAGE && buildType != AppBuildType.PWA_DATA);
	}

	/*----------------------------------------------------------------------------------------------
	 * Methods
	 *--------------------------------------------------------------------------------------------*/

	@Override
	protected void prepareExecution() throws Exception
	{
		// The callback is set before writing and always cleared in the finally block, even if
		// writeAppFiles throws.
		mWriter.setCallback(this);
		try
		{
			String scriptFilename = mPreparation.writeAppFiles(this);
			// If the user cancelled during writing, neither completion, the script command nor
			// finishFileWriting is run.
			if (!isExecutionCancelled())
			{
				if (StringUtils.isBlank(scriptFilename))
				{
					completeAfterPreparation();
				}
				else
				{
					setScriptCommand(scriptFilename);
				}
				// Runs in both branches, after either completion or setting the script command.
				finishFileWriting();
			}
		}
		finally
		{
			mWriter.setCallback(null);
		}
	}

	/*----------------------------------------------------------------------------------------------
	 * Overridden Methods - AppWriterCallback implementation
	 *--------------------------------------------------------------------------------------------*/

	@Override
	public boolean isCancelled()
	{
		return isExecutionCancelled();
	}

	/**
	 * The progress overloads pass null for whichever of message or percent the caller omits.
	 */
	@Override
	public void updateProgress(String message)
	{
		updateFileWritingProgress(message, null);
	}

	@Override
	public void updateProgress(String message, int percentCompleted)
	{
		updateFileWritingProgress(message, percentCompleted);
	}

	@Override
	public void updateProgress(int percentCompleted)
	{
		updateFileWritingProgress(null, percentCompleted);
	}

	@Override
	public void beginBuildTarget(int index)
	{
		updateMultipleBuildTarget(index);
	}
}
