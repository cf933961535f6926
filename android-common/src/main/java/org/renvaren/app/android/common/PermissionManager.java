/*
 * Checks and requests Android runtime permissions for one FragmentActivity, picking the permission
 * from the platform version, the audio source's storage needs and the kind of media the caller is
 * reading. The check methods return true when the permission is granted or not needed on this
 * platform version. The checkOrRequest methods, and the storage check, start an asynchronous
 * request and return false when a permission is missing. The caller must then wait for the
 * activity's permission result carrying the same request code. The static checks need only a
 * Context, while the instance methods use the stored activity.
 */
package org.renvaren.app.android.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.AndroidPermission;

public class PermissionManager
{
	/**
	 * Request codes handed to the system and returned with the permission result, so the activity
	 * can tell which action asked.
	 */
	public static final int REQUEST_PERMISSION_FOR_SECURITY_CHECK = 200;
	public static final int REQUEST_PERMISSION_FOR_AUDIO_STORAGE = 201;
	public static final int REQUEST_PERMISSION_FOR_VIDEO_STORAGE = 202;
	public static final int REQUEST_PERMISSION_FOR_SHARE_APK = 203;
	public static final int REQUEST_PERMISSION_FOR_SAVE_IMAGE = 204;
	public static final int REQUEST_PERMISSION_FOR_SHARE_IMAGE = 205;
	public static final int REQUEST_PERMISSION_FOR_SHARE_IMAGE_VIDEO = 206;
	public static final int REQUEST_PERMISSION_FOR_SHARE_AUDIO = 207;
	public static final int REQUEST_PERMISSION_FOR_SHARE_VIDEO = 208;
	public static final int REQUEST_PERMISSION_FOR_SAVE_IMAGE_VIDEO = 209;
	public static final int REQUEST_PERMISSION_FOR_CHOOSE_BACKGROUND_IMAGE = 210;

	public static final int REQUEST_PERMISSION_FOR_PLAN_REMINDER_NOTIFICATIONS = 220;

	// Special permission constants used so we know what the caller (or caller's caller) is doing
	public static final int READ_AUDIO_PERMISSION = 500;
	public static final int READ_VIDEO_PERMISSION = 501;
	public static final int READ_AUDIO_AND_VIDEO_PERMISSIONS = 502;

	private final FragmentActivity mActivity;

	public PermissionManager(FragmentActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * Below these versions permissions are granted at install, so no runtime check applies:
	 * POST_NOTIFICATIONS needs one from API 33 (Tiramisu), every other permission from API 23 (M).
	 */
	public static boolean shouldAskPermission(AndroidPermission permission)
	{
		if (permission == AndroidPermission.POST_NOTIFICATIONS)
		{
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
		}
		else
		{
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		}
	}

	public void requestPermission(AndroidPermission permission, int requestCode)
	{
		// The result arrives later in the activity's permission callback tagged with requestCode,
		// not as a return value.
		ActivityCompat.requestPermissions(mActivity, new String[] {permission.getText()}, requestCode);
	}

	public void requestPermissions(String[] permissions, int requestCode)
	{
		ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
	}

	public boolean checkPermission(String permission)
	{
		return checkPermissionGranted(mActivity, AndroidPermission.fromString(permission));
	}

	public boolean checkPermission(AndroidPermission permission)
	{
		return checkPermissionGranted(mActivity, permission);
	}

	public static boolean checkPermissionGranted(Context context, AndroidPermission permission)
	{
		if (PermissionManager.shouldAskPermission(permission))
		{
			int check = PermissionChecker.checkSelfPermission(context, permission.getText());
			// Any result other than PERMISSION_GRANTED, including a denial through app ops, counts
			// as not granted.
			return (check == PackageManager.PERMISSION_GRANTED);
		}

		return true;
	}

	/**
	 * A null source means no storage access is involved, so true is returned without checking;
	 * with a source, a null activity gives false.
	 */
	public boolean checkPermissionsForExternalStorage(AppDefinition app, AudioSource source, int requestCode, int mediaType)
	{
		if (source != null)
			return (mActivity != null) && checkPermissionsForExternalStorageForSource(app, source, requestCode, mediaType);

		return true;
	}

	/**
	 * Write permission is only asked for below API 30 (R); on R and later this returns true at
	 * once.
	 */
	public boolean checkOrRequestWriteStoragePermission(int requestCode)
	{
		if (isNecessaryToAskForWriteStoragePermission())
			return checkOrRequestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE, requestCode);

		return true;
	}

	/**
	 * For example, API 29 asks for write storage, API 33 asks for READ_MEDIA_IMAGES, and API 30 to
	 * 32 return true without asking.
	 */
	public boolean checkOrRequestStoragePermissionsForImages(int requestCode)
	{
		if (isNecessaryToAskForWriteStoragePermission())
			return checkOrRequestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE, requestCode);

		// Need special permission starting in Android 13
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return checkOrRequestPermission(AndroidPermission.READ_MEDIA_IMAGES, requestCode);

		return true;
	}

	public boolean checkOrRequestPostNotificationsPermission(int requestCode)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return checkOrRequestPermission(AndroidPermission.POST_NOTIFICATIONS, requestCode);

		return true;
	}

	/**
	 * False means a request is now pending, not that the user refused.
	 */
	public boolean checkOrRequestPermission(AndroidPermission permission, int requestCode)
	{
		if (!checkPermission(permission))
		{
			requestPermission(permission, requestCode);
			return false;
		}

		return true;
	}

	/**
	 * Works out which of read and write is missing for the requested media type, then issues at
	 * most one request and returns false. It returns true when nothing is missing. A mediaType
	 * other than the three READ_* constants makes isAudio and isVideo false, so only write is
	 * considered. For example, READ_VIDEO_PERMISSION on API 33 with video outside the MediaStore
	 * passes the read check and skips write, giving true.
	 */
	private boolean checkPermissionsForExternalStorageForSource(AppDefinition app, AudioSource source, int requestCode, int mediaType)
	{
		// Not all audio sources require external storage permission
		if (source != null && (source.needsReadStoragePermission() || source.needsWriteStoragePermission()))
		{
			boolean needsToRequestReadStoragePermission = false;
			boolean needsToRequestWriteStoragePermission = false;
			// Read once here because the Tiramisu branches below choose between READ_MEDIA_VIDEO
			// and plain file-system access from it.
			StorageLocation videoStorageLocation = app.getAppConfig().getVideoStorageLocation();

			// See what should be checked based on what the caller of the original check was doing.
			// For example, we wouldn't want to ask permission for videos if the thing we were doing was only reading audio.
			boolean isAudio = (mediaType == READ_AUDIO_PERMISSION || mediaType == READ_AUDIO_AND_VIDEO_PERMISSIONS);
			boolean isVideo = (mediaType == READ_VIDEO_PERMISSION || mediaType == READ_AUDIO_AND_VIDEO_PERMISSIONS);

			// See if we should and should ask for read permission
			if (isAudio && source.needsReadStoragePermission() && !checkReadAudioPermission())
				needsToRequestReadStoragePermission = true;
			if (isVideo && source.needsReadStoragePermission() && !checkReadVideoPermission(app))
				needsToRequestReadStoragePermission = true;

			// See if we should and should ask for write permission
			if (source.needsWriteStoragePermission() && isNecessaryToAskForWriteStoragePermission())
			{
				if (!checkPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE))
					needsToRequestWriteStoragePermission = true;
			}

			// Both flags can only be set below API 30, where write is still asked for, so the
			// legacy read and write permissions go in one request.
			if (needsToRequestReadStoragePermission && needsToRequestWriteStoragePermission)
			{
				requestPermissions(new String[] {AndroidPermission.READ_EXTERNAL_STORAGE.getText(),
					AndroidPermission.WRITE_EXTERNAL_STORAGE.getText()}, requestCode);
				return false;
			}
			else if (needsToRequestReadStoragePermission)
			{
				// Starting in Android 13 there a whole new set of permissions for reading
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					// A case that breaks out of this switch falls through to the final return true
					// without requesting anything.
					switch (mediaType)
					{
						case READ_AUDIO_PERMISSION:
							requestPermission(AndroidPermission.READ_MEDIA_AUDIO, requestCode);
							return false; // requesting, not checking
						case READ_VIDEO_PERMISSION:
							if (videoStorageLocation.isMediaStore())
							{
								requestPermission(AndroidPermission.READ_MEDIA_VIDEO, requestCode);
								return false; // requesting, not checking
							}
							// Otherwise we'll just access the file system.
							break;
						case READ_AUDIO_AND_VIDEO_PERMISSIONS:
							if (videoStorageLocation.isMediaStore())
							{
								requestPermissions(new String[] {Manifest.permission.READ_MEDIA_AUDIO,
										Manifest.permission.READ_MEDIA_VIDEO}, requestCode);
								return false; // requesting, not checking
							}
							else
							{
								// Video here is read straight from the file system, so only the
								// audio media permission is requested.
								requestPermission(AndroidPermission.READ_MEDIA_AUDIO, requestCode);
								return false; // requesting, not checking
							}
					}
				}
				else
				{
					// Below API 33 the single legacy read permission covers both audio and video.
					requestPermission(AndroidPermission.READ_EXTERNAL_STORAGE, requestCode);
					return false;
				}
			}
			else if (needsToRequestWriteStoragePermission)
			{
				requestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE, requestCode);
				return false;
			}
		}
		return true;
	}

	/**
	 * API 33 and later use the media-specific audio permission; earlier versions use the legacy
	 * external-storage read permission.
	 */
	private boolean checkReadAudioPermission()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			result = checkPermission(AndroidPermission.READ_MEDIA_AUDIO);
		else
			result = checkPermission(AndroidPermission.READ_EXTERNAL_STORAGE);
		return result;
	}

	/**
	 * On API 33 and later, video outside the MediaStore counts as readable without any permission.
	 */
	private boolean checkReadVideoPermission(AppDefinition app)
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (app.getAppConfig().getVideoStorageLocation().isMediaStore())
				result = checkPermission(AndroidPermission.READ_MEDIA_VIDEO);
			else
			{
				// We will simply access the file system.
				result = true;
			}
		}
		else
			result = checkPermission(AndroidPermission.READ_EXTERNAL_STORAGE);
		return result;
	}

	private boolean checkReadImagesPermission()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			result = checkPermission(AndroidPermission.READ_MEDIA_IMAGES);
		else
			result = checkPermission(AndroidPermission.READ_EXTERNAL_STORAGE);
		return result;
	}

	private boolean isNecessaryToAskForWriteStoragePermission()
	{
		// True below API 30 (R); from R on, write storage permission is never requested.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
	}
}
