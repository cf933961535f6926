/*
 * Builds Android send intents for inline text, a single file or media item, several files at once,
 * text saved to a cache file, a copy of the installed APK and app-link messages, then wraps each
 * in a system chooser and launches it. File paths become content URIs through a FileManager
 * created on first use. For single-file shares, read access to the URI is granted to every
 * activity that resolves the send intent, and again for the chooser intent. Launching always goes
 * through startSharingActivity, which passes one of the REQUEST_SHARE_* codes only when the
 * context is an Activity. Recipient and subject values set through the setters are stored and
 * applied only by shareText and shareAsTextFile, so they must be set before those calls.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SharingManager {

    /**
     * Also decides the launch path: only an Activity context can return a result for the request
     * codes below.
     */
    private final Context mContext;
    private final AppDefinition mApp;
    /**
     * Stays null until getFileManager first needs it.
     */
    private FileManager mFileManager = null;
    /**
     * Comma-separated recipient list; addEmailAddressIfRequired splits it into EXTRA_EMAIL, and a
     * blank value adds no recipients.
     */
    private String mEmailAddress;
    /**
     * A blank value makes addEmailSubjectIfRequired fall back to the app name.
     */
    private String mEmailSubject;
    private static final String LOG_TAG_SHARING = "AB-Sharing";
    /**
     * These codes reach the caller's onActivityResult only when mContext is an Activity; otherwise
     * startSharingActivity drops them.
     */
    public static final int REQUEST_SHARE_APP = 900;
    public static final int REQUEST_SHARE_TEXT = 901;
    public static final int REQUEST_SHARE_TEXT_FILE = 902;
    public static final int REQUEST_SHARE_FILES = 903;
    public static final int REQUEST_SHARE_IMAGE = 904;
    public static final int REQUEST_SHARE_AUDIO = 905;
    public static final int REQUEST_SHARE_VIDEO = 906;

    public SharingManager(Context context, AppDefinition app) {
        mContext = context;
        mApp = app;
    }

    /**
     * Sends the text inline as EXTRA_TEXT. The subject is always set, either to the configured
     * subject or to the app name; recipients are added only if configured.
     */
    public void shareText(String title, String text) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        addEmailAddressIfRequired(shareIntent);
        addEmailSubjectIfRequired(shareIntent);
        Intent chooserIntent = Intent.createChooser(shareIntent, title);
        startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_TEXT);
    }

    /**
     * The image, audio and video helpers differ only in their MIME wildcard and request code, and
     * the audio ones never send extra text.
     */
    public void shareImage(String title, String imageFilename, String text) {
        shareFile(title, imageFilename, text, "image/*", SharingManager.REQUEST_SHARE_IMAGE);
    }

    public void shareImageUri(String title, Uri imageUri, String text) {
        shareFileUri(title, imageUri, text, "image/*", SharingManager.REQUEST_SHARE_IMAGE);
    }
    public void shareAudio(String title, String audioFilename) {
        shareFile(title, audioFilename, null, "audio/*", SharingManager.REQUEST_SHARE_AUDIO);
        }

    public void shareAudioUri(String title, Uri audioUri) {
        shareFileUri(title, audioUri, null, "audio/*", SharingManager.REQUEST_SHARE_AUDIO);
    }

    public void shareVideo(String title, String videoFilename, String text) {
        shareFile(title, videoFilename, text, "video/*", SharingManager.REQUEST_SHARE_VIDEO);
    }

    public void shareVideoUri(String title, Uri videoUri, String text) {
        shareFileUri(title, videoUri, text, "video/*", SharingManager.REQUEST_SHARE_VIDEO);
    }

    /**
     * The path is turned into a content URI without first checking that the file exists, unlike
     * shareAsTextFile and shareApkFile.
     */
    public void shareFile(String title, String filename, String extraText, String type, int requestCode) {
        File sourceFile = new File(filename);
        Uri uri = getFileManager().getUriForFile(sourceFile);
        shareFileUri(title, uri, extraText, type, requestCode);
    }
    public void shareFileUri(String title, Uri uri, String extraText, String type, int requestCode) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Blank extra text is left out entirely instead of being sent as an empty EXTRA_TEXT.
        if (StringUtils.isNotBlank(extraText)) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        }

        sharingIntent.setType(type);
        // The grant on the inner intent covers the apps that can receive the send. The second
        // grant on the chooser sets the read flag on the intent that is actually launched and
        // covers whatever activity resolves it.
        grantPermissions(sharingIntent, uri);
        Intent chooserIntent = Intent.createChooser(sharingIntent, title);
        grantPermissions(chooserIntent, uri);
        startSharingActivity(chooserIntent, requestCode);
    }


    /**
     * Unlike shareText, receivers get the text only as an attached file, with no EXTRA_TEXT. If
     * the file is not present after writing, nothing is shared and no error is reported.
     */
    public void shareAsTextFile(String title, String text, String filename) {
        // Save text to an external temp/cache file and then share that file.

        // Get external tmp/cache folder
        String folder = getFileManager().getExternalCacheFolder();
        String filenameToShare = FileUtils.fileSep(folder, filename);
        FileUtils.writeToFile(text, filenameToShare);
        if (FileUtils.fileExists(filenameToShare)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            addEmailAddressIfRequired(shareIntent);
            addEmailSubjectIfRequired(shareIntent);

            File fileToShare = new File(filenameToShare);
            Uri uri = getFileManager().getUriForFile(fileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            grantPermissions(shareIntent, uri);
            Intent chooserIntent = Intent.createChooser(shareIntent, title);
            grantPermissions(chooserIntent, uri);
            startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_TEXT_FILE);
        }
    }

    /**
     * For example, a stored value with two comma-separated entries yields a two-element
     * EXTRA_EMAIL array; if the split gives an empty list, the extra is not added.
     */
    private void addEmailAddressIfRequired(Intent emailIntent) {
        if (hasEmailAddress()) {
            List<String> toAddresses = StringUtils.split(mEmailAddress, ',');
            if (!toAddresses.isEmpty()) {
                String [] addresses = toAddresses.toArray(new String[0]);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            }
        }
    }

    private void addEmailSubjectIfRequired(Intent emailIntent) {
        String subject;
        if (hasEmailSubject()) {
            subject = mEmailSubject;
        } else {
            subject = mApp.getAppName();
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /**
     * Copies the installed package from publicSourceDir to a shareable folder, using the target
     * filename from AppDefinition, and shares that copy. Nothing happens if the source path is
     * blank, and a failed copy is only logged.
     */
    public void shareApkFile() {
        String appUri = mContext.getApplicationInfo().publicSourceDir;
        if (StringUtils.isNotBlank(appUri)) {
            String destFolder = getFolderForSharingApk();
            String destFilename = destFolder + "/" + mApp.getTargetApkFilename();
            Log.i(LOG_TAG_SHARING, "From: " + appUri);
            Log.i(LOG_TAG_SHARING, "To:   " + destFilename);
            File srcApkfile = new File(appUri);
            File apkFileToShare = new File(destFilename);

            // Any earlier copy at the destination is removed first, and a new File object is made
            // for the same path before copying.
            if (apkFileToShare.exists() && apkFileToShare.isFile())  // delete if already exists.
            {
                apkFileToShare.delete();
                apkFileToShare = new File(destFilename);
            }

            boolean success = FileUtils.copyFile(srcApkfile, apkFileToShare);

            // Sharing needs both a successful copy result and the file being present at the
            // destination.
            if (success && FileUtils.fileExists(destFilename)) {
                Intent apkShareIntent = new Intent(Intent.ACTION_SEND);
                apkShareIntent.putExtra(Intent.EXTRA_SUBJECT, mApp.getAppName());
                apkShareIntent.setType("application/vnd.android.package-archive");
                Uri apkUri = getFileManager().getUriForFile(apkFileToShare);
                apkShareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
                grantPermissions(apkShareIntent, apkUri);
                Intent chooserIntent = Intent.createChooser(apkShareIntent, getString("Share_Apk_File_Via"));
                grantPermissions(chooserIntent, apkUri);
                startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_APP);
            } else {
                Log.e(LOG_TAG_SHARING, "File not found: " + destFilename);
            }
        }
    }

    /**
     * Under scoped storage the app's cache folder is used; otherwise it uses a writable folder
     * named "APK" in external storage.
     */
    private String getFolderForSharingApk() {
        String result;
        if (FileManager.isUsingScopedStorage()) {
            result = getFileManager().getCacheFolder();
        } else {
            result = getFileManager().getWritableFolderInExternalStorage("APK");
        }
        return result;
    }

    // Grants URI access to every activity that can handle the intent.
    private void grantPermissions(Intent intent, Uri uri) {
        // setFlags replaces any flags the intent already had with only the read grant.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // MATCH_DEFAULT_ONLY keeps only the activities an implicit launch could pick. The loop
        // grants each of their packages read access to uri, so a package that resolves several
        // activities is granted more than once.
        List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
    
    /**
     * The message is the localized recommendation followed by the Play Store details URL built
     * from the app's package name. Any exception is printed and swallowed, so the caller never
     * sees a failure.
     */
    public void shareLinkToAppOnGooglePlay() {
        
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mApp.getAppName());

            String sAux = "\n" + getString("Share_App_Link_Recommend") +
                                  "\n\nhttps://play.google.com/store/apps/details?id=" +
                                  mApp.getPackageName() +
                                  " \n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);

            Intent chooserIntent = Intent.createChooser(sendIntent, getString("Share_App_Link_Via"));
            startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_APP);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same message shape as shareLinkToAppOnGooglePlay, but the URL comes from the
     * "share-download-app-link-url" feature value in the app config.
     */
    public void shareLinkToDownloadApk() {

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mApp.getAppName());

            String sAux = "\n" + getString("Share_App_Link_Recommend") +
                    "\n\n" +
                    mApp.getAppConfig().getFeatures().getValue("share-download-app-link-url") +
                    " \n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);

            Intent chooserIntent = Intent.createChooser(sendIntent, getString("Share_App_Link_Via"));
            startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_APP);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null context nothing is launched. A non-Activity context uses startActivity, so
     * requestCode has no effect there.
     */
    private void startSharingActivity(Intent chooserIntent, int requestCode) {
        if (mContext != null) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(chooserIntent, requestCode);
            } else {
                mContext.startActivity(chooserIntent);
            }
        }
    }

    public void shareFiles(List<String> files) {
        try {
            Intent multipleIntent = new Intent();
            multipleIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            multipleIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            multipleIntent.setType("*/*");
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (String filename : files) {
                File fileIn = new File(filename);
                Uri fileUri = getFileManager().getUriForFile(fileIn);
                fileUris.add(fileUri);
                // Grants are applied while the loop runs, one resolution pass per URI, on the same
                // inner intent.
                grantPermissions(multipleIntent, fileUri);
            }
            multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            Intent chooserIntent = Intent.createChooser(multipleIntent, "Share Files via");
            startSharingActivity(chooserIntent, SharingManager.REQUEST_SHARE_FILES);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Localized text is looked up by id in the shared StringManager singleton.
     */
    private String getString(String id) {
         return StringManager.INSTANCE.getString(id);
    }

    private FileManager getFileManager() {
        if (mFileManager == null) {
            mFileManager = new FileManager(mContext, mApp);
        }
        return mFileManager;
    }

    /**
     * Treats null and blank values alike as unset; the subject check below does the same.
     */
    private boolean hasEmailAddress() {
        return StringUtils.isNotBlank(mEmailAddress);
    }

    public void setEmailAddress(final String emailAddress) {
        mEmailAddress = emailAddress;
    }

    private boolean hasEmailSubject() {
        return StringUtils.isNotBlank(mEmailSubject);
    }

    public void setEmailSubject(final String emailSubject) {
        mEmailSubject = emailSubject;
    }

 }
