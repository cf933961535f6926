package org.renvaren.app.builder.common.writer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.android.AssetPackPlanner;
import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.settings.BuildDependency;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

/**
 * Generates the Android Gradle project files for an app: build.gradle, gradle.properties and, when
 * minifying, the ProGuard rules.
 */
abstract public class AppWriter implements ConfigWriterCallback
{
	private AppDefinition mApp;
	private final BuildEnvironment mBuild;
	private List<AssetPackPlanner.AssetPack> mAssetPacks = new ArrayList<>();

	/**
	 * Writes build.gradle, then gradle.properties. Plugins, repositories and dependencies are each
	 * included only when the matching feature is in use.
	 */
	private void writeAndroidBuildFiles()
	{
		List<String> lines = new ArrayList<>();

		lines.add("buildscript {");
		if (this.isOverrideGradleVersionCheck())
		{
			lines.add("    System.setProperty(\"com.android.build.gradle.overrideVersionCheck\", \"true\")");
			lines.add("");
		}
		lines.add("    repositories {");
		lines.add("        mavenCentral()");
		lines.add("        google()");
		lines.add("    }");
		lines.add("");
		lines.add("    dependencies {");
		lines.add("        classpath 'com.android.tools.build:gradle:8.12.3'");
		if (isUsingFirebase())
			lines.add("        classpath 'com.google.gms:google-services:4.4.4'");
		if (isUsingFirebaseCrashlytics())
			lines.add("        classpath 'com.google.firebase:firebase-crashlytics-gradle:3.0.6'");
		lines.add("    }");
		lines.add("}");
		lines.add("");
		lines.add("apply plugin: 'com.android.application'");
		if (isUsingFirebase())
			lines.add("apply plugin: 'com.google.gms.google-services'");
		if (isUsingFirebaseCrashlytics())
			lines.add("apply plugin: 'com.google.firebase.crashlytics'");
		lines.add("");
		lines.add("repositories {");
		lines.add("    mavenCentral()");
		lines.add("    google()");
		if (isGeckoViewUsed())
			lines.add("    maven { url 'https://maven.mozilla.org/maven2' }");
		lines.add("    maven { url 'https://jitpack.io' }");
		lines.add("}");
		lines.add("");
		lines.add("dependencies {");

		BuildDependencies dependencies = getBuildDependencies();
		// Forward slashes keep Windows paths valid inside the quoted Gradle string used by
		// files('...').
		String libFolder = fileSep(mBuild.getFolder("app.builder"), "lib").replace("\\", "/");
		for (BuildDependency dependency : dependencies)
		{
			String impl;
			if (dependency.isLocalBinary())
			{
				String libFilename = libFolder + "/" + dependency.getLocalBinaryFilename();
				impl = "implementation files('" + libFilename + "')";
			}
			else if (dependency.isPlatform())
			{
				impl = "implementation (platform('" + dependency.getComponent() + "'))";
			}
			else
			{
				impl = "implementation ('" + dependency.getComponent() + "')";
			}

			// Each excluded module goes in a closure on that dependency's own implementation line.
			if (dependency.hasExcludeModule())
			{
				lines.add("    " + impl + " {");
				for (String exclude : dependency.getExcludeModules())
				{
					lines.add("        exclude module: '" + exclude + "'");
				}
				lines.add("    }");
			}
			else
			{
				lines.add("    " + impl);
			}
		}

		lines.add("}");
		lines.add("");
		lines.add("android {");
		lines.add("    namespace '" + getAppDefinition().getPackageName() + "'");
		lines.add("");

		if (hasAssetPacks())
		{
			lines.add("    " + AssetPackPlanner.getAppAssetPacksLine(mAssetPacks));
			lines.add("");
		}

		lines.add("    compileSdk = " + mBuild.getTargetApi());
		lines.add("    buildToolsVersion = '" + mBuild.getBuildToolsVersion() + "'");
		lines.add("");
		
		String heapSize = mBuild.getMaxJavaHeapSize();
		if (StringUtils.isNotBlank(heapSize))
		{
			lines.add("dexOptions {");
			lines.add("    javaMaxHeapSize \"" + mBuild.getMaxJavaHeapSize() + "\"");
			lines.add("}");
			lines.add("");
		}
		
		lines.add("    defaultConfig {");
		lines.add("        minSdk = " + mApp.getMinSdkVersion());
		lines.add("        targetSdk = " + mBuild.getTargetApi());
		lines.add("");
		lines.add("        vectorDrawables.useSupportLibrary = true");
		if (isMultiDexEnabled())
		{
			lines.add("        multiDexEnabled true");
		}
		lines.add("    }");
		lines.add("");
		lines.add("    compileOptions {");
		lines.add("        sourceCompatibility JavaVersion.VERSION_11");
		lines.add("        targetCompatibility JavaVersion.VERSION_11");
		lines.add("    }");
		lines.add("");
		lines.add("    sourceSets {");
		lines.add("        main {");
		lines.add("            manifest.srcFile 'AndroidManifest.xml'");
		lines.add("            java.srcDirs = ['src']");
		lines.add("            res.srcDirs = ['res']");
		lines.add("            assets.srcDirs = ['assets']");
		lines.add("            jniLibs.srcDirs = ['libs']");
		lines.add("        }");
		lines.add("");
		lines.add("        release.setRoot('build-types/release')");
		lines.add("    }");
		lines.add("");
		lines.add("    signingConfigs {");
		lines.add("        release");
		lines.add("    }");
		lines.add("");
		lines.add("    buildTypes {");
		lines.add("        release {");
		lines.add("            signingConfig signingConfigs.release");

		if (isR8MinifyEnabled())
		{
			lines.add("");
			lines.add("            minifyEnabled true");
			lines.add("            proguardFile getDefaultProguardFile('proguard-android-optimize.txt')");
			lines.add("            proguardFile 'proguard-rules.pro'");
		}
		
		lines.add("        }");
		lines.add("    }");
		lines.add("");
		lines.add("    lintOptions {");
		lines.add("        abortOnError = false");
		lines.add("        checkReleaseBuilds false");
		lines.add("    }");
		lines.add("");

		if (isCreateMultipleApks())
		{
			lines.add("    splits {");
			lines.add("        abi {");
			lines.add("            enable true");
			lines.add("            reset()");
			lines.add("            include \"x86\", \"armeabi-v7a\", \"x86_64\", \"arm64-v8a\"");
			lines.add("            universalApk " + StringUtils.booleanToString(isBuildUniversalApk()));
			lines.add("        }");
			lines.add("    }");
			lines.add("");
			// Gives each ABI split its own version code: abi code * 1000 + versionCode. arm64-v8a
			// with versionCode 42 gives 3042. Codes stay distinct across ABIs only while
			// versionCode is below 1000.
			lines.add("    project.ext.abiCodes = ['armeabi': 1, 'armeabi-v7a': 2, 'arm64-v8a': 3, 'mips': 5, 'mips64': 6, 'x86': 8, 'x86_64': 9]");
			lines.add("");
			lines.add("    android.applicationVariants.all { variant ->");
			lines.add("        variant.outputs.each { output ->");
			lines.add("            def baseAbiVersionCode = project.ext.abiCodes.get(output.getFilter(com.android.build.OutputFile.ABI))");
			// The universal APK has no ABI filter and keeps the plain versionCode.
			lines.add("            if (baseAbiVersionCode != null) {");
			lines.add("                output.versionCodeOverride = (baseAbiVersionCode * 1000) + variant.versionCode");
			lines.add("            }");
			lines.add("        }");
			lines.add("    }");
		}
		lines.add("}");

		lines.add("");
		// Release signing is set only when all four properties exist. writeGradleProperties writes
		// them only when a keystore file is found. Otherwise the release build type is left
		// without a signing config.
		lines.add("if (project.hasProperty('storeFile') &&");
		lines.add("    project.hasProperty('storePassword') &&");
		lines.add("    project.hasProperty('keyAlias') &&");
		lines.add("    project.hasProperty('keyPassword')) {");
		lines.add("        android.signingConfigs.release.storeFile = file(storeFile)");
		lines.add("        android.signingConfigs.release.storePassword = storePassword");
		lines.add("        android.signingConfigs.release.keyAlias = keyAlias");
		lines.add("        android.signingConfigs.release.keyPassword = keyPassword");
		lines.add("} else {");
		lines.add("    android.buildTypes.release.signingConfig = null");
		lines.add("}");

		// The google-services plugin applied above needs google-services.json in the project
		// folder. It is copied whenever Firebase is used.
		if (isUsingFirebase())
		{
			updateProgress(this.getString("Build_Progress_Writing_Firebase_Config"));

			String projectConfigFilename = FileManager.getFirebaseAndroidConfigFilename(getDataDir());
			String buildConfigFilename = fileSep(getProjectDir(), "google-services.json");
			copyRequiredAppFile(projectConfigFilename, buildConfigFilename);
		}

		writeToFile(lines, fileSep(getProjectDir(), "build.gradle"));
		writeGradleProperties();

		// The release block above points to proguard-rules.pro whenever minification is on, so
		// that file is written under the same condition.
		if (isR8MinifyEnabled())
			writeProguardProperties();
	}

	/**
	 * Writes signing values, the Gradle daemon heap size and build flags to gradle.properties. If
	 * no keystore file exists, the signing lines are left out.
	 */
	private void writeGradleProperties()
	{
		List<String> lines = new ArrayList<>();
		Signing signing = mApp.getSigning();
		
		// in case production key is not provided, fall back onto development one
		String signingComment = "# App signing key information";
		String keystoreFilename = FileManager.getFullKeystoreFilename(signing.getKeystoreFilename(), getSettings());
		// The production keystore path is resolved against the settings. The development keystore
		// name is used exactly as stored.
		if (!FileUtils.fileExists(keystoreFilename) && getSettings().hasDevelopmentSigning())
		{
			signing = getSettings().getDevelopmentSigning();
			keystoreFilename = signing.getKeystoreFilename();
			signingComment = "# Development signing key information";
		}
		if (FileUtils.fileExists(keystoreFilename))
		{
			updateProgress(this.getString("Build_Progress_Writing_Keystore"));

			String buildKeystoreFilename = fileSep(getProjectDir(), "ks.jks");
			copyRequiredAppFile(keystoreFilename, buildKeystoreFilename);

			lines.add(signingComment);
			// Backslashes would be read as escapes in a .properties file, so Windows paths are
			// written with forward slashes.
			lines.add("storeFile=" + buildKeystoreFilename.replaceAll("\\\\", "/"));
			lines.add("storePassword=" + signing.getKeystorePassword());
			lines.add("keyAlias=" + signing.getAlias());
			lines.add("keyPassword=" + signing.getAliasPassword());
		}
		lines.add("");
		lines.add("# Increase maximum heap size for the Gradle daemon");
		lines.add("org.gradle.jvmargs=-Xmx" + getGradleHeapSize());

		if (isFastAndroidApkRebuild())
		{
			lines.add("");
			lines.add("# Reuse Gradle state for fast APK rebuilds");
			lines.add("org.gradle.caching=true");
			lines.add("org.gradle.configuration-cache=true");
		}

		lines.add("org.gradle.vfs.watch=false");

		lines.add("");
		lines.add("# Use AndroidX");
		lines.add("android.useAndroidX = true");
		lines.add("android.enableJetifier = true");

		// On Linux Flatpak, or when asset packs are built, each build runs without a background
		// Gradle daemon.
		if (OsUtils.isLinuxFlatpak() || hasAssetPacks())
		{
			lines.add("");
			lines.add("# Disable Gradle Daemon");
			lines.add("org.gradle.daemon=false");
		}

		writeToFile(lines, fileSep(getProjectDir(), "gradle.properties"));
	}

	/**
	 * Uses the configured size, or 1536M if none is set. It then raises it to each minimum that
	 * applies, so the result is the largest of them. The winning string keeps its own unit text
	 * and is what goes after -Xmx.
	 */
	private String getGradleHeapSize()
	{
		String heapSize = StringUtils.isNotBlank(mBuild.getGradleHeapSize()) ? mBuild.getGradleHeapSize() : "1536M";
		if (isGeckoViewUsed())
		{
			String minHeapSizeForGecko = "2048M";
			// Compared in bytes, so "1g" (1073741824) is below "2048M" (2147483648) and is
			// replaced.
			if (byteCountFromHeapSize(heapSize) < byteCountFromHeapSize(minHeapSizeForGecko))
				heapSize = minHeapSizeForGecko;
		}
		// Checked after the GeckoView minimum, so a larger asset-pack minimum still wins.
		if (hasAssetPacks())
		{
			String minHeapSizeForAssetPacks = getMinGradleHeapSizeForAssetPacks();
			if (byteCountFromHeapSize(heapSize) < byteCountFromHeapSize(minHeapSizeForAssetPacks))
				heapSize = minHeapSizeForAssetPacks;
		}
		return heapSize;
	}

	private String getMinGradleHeapSizeForAssetPacks()
	{
		return AssetPackPlanner.getMinGradleHeapSizeMb(mAssetPacks) + "M";
	}

	/**
	 * Converts a heap size such as "1536M", "512k" or "2g" to bytes. With no suffix the number is
	 * taken as megabytes, so "2048" gives 2048 * 1048576 = 2147483648.
	 */
	protected long byteCountFromHeapSize(String size)
	{
		long factor = 1024L * 1024L;

		size = size.toLowerCase();
		if (size.endsWith("k"))
			factor = 1024L;
		else if (size.endsWith("m"))
			factor = 1024L * 1024L;
		else if (size.endsWith("g"))
			factor = 1024L * 1024L * 1024L;

		Number num;
		try 
		{
			// NumberFormat.parse stops at the first character it cannot use, so the unit letter is
			// ignored. "1536m" parses to 1536, and 1536 * 1048576 = 1610612736.
			num = NumberFormat.getInstance().parse(size);
		} 
		catch (ParseException e) 
		{
			// Text with no leading number counts as 1536 of the chosen unit, not as zero.
			num = 1536;
		}
		long result = num.longValue() * factor;

		return result;
	}

	/**
	 * Also decides whether the multidex library is added, so build.gradle and the dependency list
	 * stay in step.
	 */
	protected boolean isMultiDexEnabled()
	{
		return true;
	}

	protected void addSupportLibraryDependencies(BuildDependencies dependencies)
 	{
		dependencies.add("androidx.activity:activity:1.10.1");
 		dependencies.add("androidx.appcompat:appcompat:1.7.1");
 	    dependencies.add("androidx.legacy:legacy-support-v4:1.0.0");
 		dependencies.add("com.google.android.material:material:1.13.0");
		dependencies.add("androidx.work:work-runtime:2.10.5");
		dependencies.add("androidx.media:media:1.7.0");
		dependencies.add("androidx.exifinterface:exifinterface:1.4.2");
		if (isMultiDexEnabled())
		{
			dependencies.add("androidx.multidex:multidex:2.0.1");
		}
		dependencies.add("androidx.preference:preference:1.2.1");
 	}
 	
 	protected void addProgramIndependentBuildDependencies(BuildDependencies dependencies)
 	{
 		// Each helper adds entries only when its feature is enabled.
 		addGeckoBuildDependencies(dependencies);
 		addAnalyticsBuildDependencies(dependencies);
 		addDeepLinkingBuildDependencies(dependencies);
 		addKeymanBuildDependencies(dependencies);

		if (needsSecurityInformationManager())
		{
			dependencies.add("org.renvaren.app.android:app-android-common-info:1.0@aar");
		}

		// AndroidX Media3 support (ExoPlayer)
		dependencies.add("androidx.media3:media3-exoplayer:1.8.0");
		dependencies.add("androidx.media3:media3-session:1.8.0");		
		dependencies.add("androidx.media3:media3-ui:1.8.0");
		
		// add OPUS codec
		if (isWebmAudioUsed())
			dependencies.add("androidx.media3.decoder.opus:lib-decoder-opus@aar");
		
		dependencies.add("com.google.code.gson:gson:2.8.5");

		dependencies.add("com.github.bumptech.glide:glide:4.16.0");

		// Retrofit with Gson and scalars converters
		dependencies.add("com.squareup.retrofit2:retrofit:2.11.0");
		dependencies.add("com.squareup.retrofit2:converter-gson:2.11.0");
		dependencies.add("com.squareup.retrofit2:converter-scalars:2.11.0");

		dependencies.add("com.squareup.okhttp3:okhttp:4.12.0");
		dependencies.add("com.squareup.okhttp3:logging-interceptor:4.12.0");

		// Kotlin BOM as a platform dependency
		dependencies.add("org.jetbrains.kotlin:kotlin-bom:2.0.0", true);
		dependencies.add("org.jetbrains.kotlinx:kotlinx-coroutines-core:1.1.0");
 	}

 	private void addAnalyticsBuildDependencies(BuildDependencies dependencies)
 	{
		if (isUsingFirebase())
		{
			dependencies.add("com.google.android.gms:play-services-analytics:17.0.0");
			// The Firebase BOM is a platform dependency. The Firebase artifacts added after it
			// carry no version and take theirs from the BOM.
			dependencies.add("com.google.firebase:firebase-bom:32.2.0", true);
			BuildDependency analyticsDependency = dependencies.add("com.google.firebase:firebase-analytics"); // no version needed when listed above in firebase-bom

			// The advertising-identifier module is dropped from analytics unless Branch deep
			// linking is used. In that case Branch adds it explicitly.
			if (!getAppConfig().getDeepLinking().isUsingBranch())
				analyticsDependency.excludeModule("play-services-ads-identifier");
			if (isUsingFirebaseCrashlytics())
				dependencies.add("com.google.firebase:firebase-crashlytics");
			
			dependencies.add("com.google.firebase:firebase-auth");
			dependencies.add("com.google.firebase:firebase-database");
			dependencies.add("com.google.firebase:firebase-firestore");
			dependencies.add("com.google.firebase:firebase-messaging");
			dependencies.add("com.google.firebase:firebase-inappmessaging-display");

			dependencies.add("org.renvaren.app.android.common.firebase:app-android-common-fba:1.0@aar");
			dependencies.add("com.google.android.recaptcha:recaptcha:18.4.0");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.AMPLITUDE))
		{
			dependencies.add("com.amplitude:android-sdk:2.23.2");
			dependencies.add("com.squareup.okhttp3:okhttp:4.12.0");
			dependencies.add("org.renvaren.app.android.common.analytics.amp:app-android-common-amp:1.0@aar");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
		{
			dependencies.add("androidx.work:work-runtime:2.10.5");
			dependencies.add("org.renvaren.app.android.common.analytics.ama:app-android-common-ama:1.0@aar");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.MATOMO))
		{
			dependencies.add("com.github.matomo-org:matomo-sdk-android:4.4");
			dependencies.add("org.renvaren.app.android.common.analytics.matomo:app-android-common-matomo:1.0@aar");
		}
 	}

 	private void addGeckoBuildDependencies(BuildDependencies dependencies)
 	{
 		if (isGeckoViewUsed())
 		{
			dependencies.add("org.mozilla.geckoview:geckoview:147.0.20260105210555");
			dependencies.add("org.nanohttpd:nanohttpd:2.3.1");
			dependencies.add("org.renvaren.app.android.common.gecko:app-android-common-gecko:1.0@aar");
 		}
 	}
 	
 	private void addDeepLinkingBuildDependencies(BuildDependencies dependencies)
 	{
 		if (getAppConfig().getDeepLinking().isUsingBranch())
 		{
			dependencies.add("io.branch.sdk.android:library:5.12.1");
			dependencies.add("com.google.android.gms:play-services-ads-identifier:18.0.1");

			dependencies.add("org.renvaren.app.android.common.branch:app-android-common-branch:1.0@aar");
 		}
 	}

	
	private void addKeymanBuildDependencies(BuildDependencies dependencies)
 	{
 		if (isKeymanEmbedded())
 		{
			dependencies.add("com.keyman.engine:keyman-engine:1.0@aar");
			dependencies.add("org.renvaren.app.android.common.keyman:app-android-common-keyman:1.0@aar");
			dependencies.add("com.github.kenglxn.QRGen:android:2.6.0");
			dependencies.add("androidx.webkit:webkit:1.14.0");
 		}
 	}
	
	/**
	 * Returning false leaves out the version-check override property at the top of buildscript.
	 */
	private boolean isOverrideGradleVersionCheck()
	{
		return false;
	}

}
