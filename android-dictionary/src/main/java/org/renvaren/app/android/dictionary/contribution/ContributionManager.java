package org.renvaren.app.android.dictionary.contribution;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.lib.common.users.UserDetail;
import org.renvaren.app.lib.common.users.UserDetails;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;
import org.renvaren.app.lib.dictionary.contribution.ContributionMedia;
import org.renvaren.app.lib.dictionary.contribution.ContributionSource;
import org.renvaren.app.lib.dictionary.contribution.Contributions;
import org.renvaren.app.lib.dictionary.contribution.Contributor;
import org.renvaren.app.lib.dictionary.contribution.HeadwordMatcher;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Keeps the reader's contributions (new words and entry comments) and their media on the device,
 * packages them for sharing and uploads them to the online contributions server.
 */
public class ContributionManager {
    private static final String LOG_TAG = "AB-Contributions";
    private static final String FOLDER = "contributions";
    private static final String QUEUE_FILENAME = "queue.json";
    private static final String PACKAGES_FOLDER = "packages";
    private static final String CAMERA_FILENAME = "camera.jpg";
    private static final String PREFS_CONTRIBUTOR = "contributor";
    private static final String PREF_DEVICE_ID = "device-id";
    private static final String PREF_DETAILS = "details";
    private static final String PREF_DETAILS_SAVED = "details-saved";
    private static final String UPLOAD_PATH = "upload";
    private static final int UPLOAD_TIMEOUT_MS = 60000;

    /**
     * Told on the main thread when an upload has finished.
     */
    public interface UploadListener {
        void onUploadFinished(boolean success);
    }

    private static final List<UploadListener> sUploadListeners = new CopyOnWriteArrayList<>();
    private static volatile boolean sUploading = false;
    private static final Object sQueueLock = new Object();
    private static HeadwordMatcher sMatcher;

    private final Context mContext;
    private final Lexicon mLexicon;

    public ContributionManager(Context context, Lexicon lexicon) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLexicon = lexicon;
    }

    public static void addUploadListener(UploadListener listener) {
        if (listener != null && !sUploadListeners.contains(listener)) {
            sUploadListeners.add(listener);
        }
    }

    public static void removeUploadListener(UploadListener listener) {
        sUploadListeners.remove(listener);
    }

    public static boolean isUploading() {
        return sUploading;
    }

    public static String getAudioFilename(String id) {
        return id + ".m4a";
    }

    public static String getPhotoFilename(String id) {
        return id + ".jpg";
    }

    /**
     * @return the words of the contributions, one a line
     */
    public static String getWordList(List<Contribution> contributions) {
        List<String> words = new ArrayList<>();
        for (Contribution contribution : contributions) {
            words.add(contribution.getWord());
        }
        return StringUtils.joinStrings(words, "\n");
    }

    /**
     * The matcher is shared while the lexicon stays the same, so its keys are prepared once.
     */
    public HeadwordMatcher getMatcher() {
        synchronized (ContributionManager.class) {
            if (sMatcher == null || sMatcher.getLexicon() != mLexicon) {
                sMatcher = new HeadwordMatcher(mLexicon);
            }
            return sMatcher;
        }
    }

    // Queue -------------------------------------------------------------------------------------

    public Contributions getContributions() {
        synchronized (sQueueLock) {
            return loadContributions();
        }
    }

    public int getPendingCount() {
        return getContributions().getPendingCount();
    }

    public boolean addContribution(Contribution contribution) {
        synchronized (sQueueLock) {
            if (StringUtils.isBlank(contribution.getCreatedAt())) {
                contribution.setCreatedAt(ContributionJson.getTimestamp());
            }
            Contributions contributions = loadContributions();
            contributions.add(contribution);
            return saveContributions(contributions);
        }
    }

    public boolean updateContribution(Contribution contribution) {
        synchronized (sQueueLock) {
            Contributions contributions = loadContributions();
            return contributions.replaceById(contribution.getId(), contribution) &&
                    saveContributions(contributions);
        }
    }

    public void deleteContribution(String id) {
        synchronized (sQueueLock) {
            Contributions contributions = loadContributions();
            Contribution contribution = contributions.getById(id);
            if (contribution != null && contributions.removeById(id) && saveContributions(contributions)) {
                deleteMediaFiles(ContributionMedia.getMediaFilenames(contribution));
            }
        }
    }

    public void markSent(List<String> ids) {
        synchronized (sQueueLock) {
            Contributions contributions = loadContributions();
            contributions.markSent(ids, ContributionJson.getTimestamp());
            saveContributions(contributions);
        }
    }

    private File getFolder() {
        return new File(mContext.getFilesDir(), FOLDER);
    }

    private File getQueueFile() {
        return new File(getFolder(), QUEUE_FILENAME);
    }

    private Contributions loadContributions() {
        Contributions result = new Contributions();
        File file = getQueueFile();
        if (file.exists()) {
            String json = readText(file);
            if (ContributionJson.isReadableQueueJson(json)) {
                result = ContributionJson.fromQueueJson(json);
            } else {
                // An unreadable queue is kept aside rather than overwritten by the next save
                Log.e(LOG_TAG, "Unreadable contributions queue: " + file);
                file.renameTo(new File(getFolder(), QUEUE_FILENAME + ".bad"));
            }
        }
        return result;
    }

    private boolean saveContributions(Contributions contributions) {
        boolean result = false;
        File file = getQueueFile();
        File temp = new File(getFolder(), QUEUE_FILENAME + ".tmp");
        getFolder().mkdirs();
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(ContributionJson.toQueueJson(contributions).getBytes(StandardCharsets.UTF_8));
            out.close();
            result = temp.renameTo(file);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to save contributions: " + e.getMessage());
        }
        return result;
    }

    // Media -------------------------------------------------------------------------------------

    private File getMediaDir() {
        return new File(getFolder(), ContributionJson.MEDIA_FOLDER);
    }

    public File getMediaFile(String filename) {
        File dir = getMediaDir();
        dir.mkdirs();
        return new File(dir, StringUtils.nullToEmpty(filename));
    }

    public void deleteMediaFile(String filename) {
        if (StringUtils.isNotBlank(filename)) {
            File file = getMediaFile(filename);
            if (file.isFile() && !file.delete()) {
                Log.e(LOG_TAG, "Unable to delete " + file);
            }
        }
    }

    public void deleteMediaFiles(List<String> filenames) {
        if (filenames != null) {
            for (String filename : filenames) {
                deleteMediaFile(filename);
            }
        }
    }

    /**
     * Deletes media files that no contribution refers to (drafts left behind).
     */
    public void deleteUnusedMediaFiles() {
        List<String> used = new ArrayList<>();
        for (Contribution contribution : getContributions()) {
            used.addAll(ContributionMedia.getMediaFilenames(contribution));
        }
        File[] files = getMediaDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !used.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The camera writes here; the picture is then copied into a media file like a chosen photo.
     */
    public File getCameraOutputFile() {
        File dir = new File(mContext.getCacheDir(), FOLDER);
        dir.mkdirs();
        return new File(dir, CAMERA_FILENAME);
    }

    public Uri getUriForFile(File file) {
        return new FileManager(mContext, mLexicon).getUriForFile(file);
    }

    /**
     * Copies the picture at the uri into the media file of the given name.
     */
    public boolean savePhoto(Uri uri, String filename) {
        boolean result = false;
        File file = getMediaFile(filename);
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                result = file.length() > 0;
            }
        } catch (IOException | SecurityException e) {
            Log.e(LOG_TAG, "Unable to save photo: " + e.getMessage());
        }
        if (!result) {
            file.delete();
        }
        return result;
    }

    // Contributor -------------------------------------------------------------------------------

    private SharedPreferences getContributorPrefs() {
        return mContext.getSharedPreferences(PREFS_CONTRIBUTOR, Context.MODE_PRIVATE);
    }

    public Contributor getContributor() {
        SharedPreferences prefs = getContributorPrefs();
        String deviceId = prefs.getString(PREF_DEVICE_ID, "");
        if (StringUtils.isBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        Contributor contributor = new Contributor();
        contributor.setDeviceId(deviceId);
        UserDetails details = new UserDetails();
        try {
            JSONArray array = new JSONArray(prefs.getString(PREF_DETAILS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONArray pair = array.getJSONArray(i);
                details.add(pair.getString(0), pair.getString(1));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to read contributor details: " + e.getMessage());
        }
        contributor.setDetails(details);
        return contributor;
    }

    public void saveContributor(Contributor contributor) {
        JSONArray array = new JSONArray();
        for (UserDetail detail : contributor.getDetails()) {
            JSONArray pair = new JSONArray();
            pair.put(detail.getFieldCode());
            pair.put(StringUtils.nullToEmpty(detail.getValue()));
            array.put(pair);
        }
        SharedPreferences.Editor editor = getContributorPrefs().edit();
        if (StringUtils.isNotBlank(contributor.getDeviceId())) {
            editor.putString(PREF_DEVICE_ID, contributor.getDeviceId());
        }
        editor.putString(PREF_DETAILS, array.toString());
        editor.putBoolean(PREF_DETAILS_SAVED, true);
        editor.apply();
    }

    public boolean hasSavedContributorDetails() {
        return getContributorPrefs().getBoolean(PREF_DETAILS_SAVED, false);
    }

    // Sending -----------------------------------------------------------------------------------

    /**
     * @return the first pending contributions that fit into one package
     */
    public List<Contribution> getNextBatch(List<Contribution> pending) {
        return ContributionMedia.getNextBatch(pending, getMediaDir(), ContributionMedia.MAX_PACKAGE_BYTES);
    }

    private ContributionSource getSource() {
        ContributionSource source = new ContributionSource();
        source.setAppName(mLexicon.getAppName());
        source.setPackageName(mContext.getPackageName());
        source.setAppVersion(mLexicon.getVersionName());
        source.setPlatform("android");
        source.setLexiconFingerprint(mLexicon.getConfig().getFeatures().getValue("lexicon-fingerprint"));
        source.setLexiconEntryCount(mLexicon.getMainEntries().size());
        source.setVernacularLang(mLexicon.getMainWritingSystem() != null ?
                mLexicon.getMainWritingSystem().getCode() : "");
        source.setInterfaceLang(StringManager.INSTANCE.getLanguage());
        return source;
    }

    /**
     * Writes a zip holding contributions.json and the media files of the batch.
     *
     * @return the zip file, or null if it could not be written
     */
    public File buildPackage(List<Contribution> batch) {
        File dir = new File(mContext.getCacheDir(), FOLDER + File.separator + PACKAGES_FOLDER);
        File[] oldPackages = dir.listFiles();
        if (oldPackages != null) {
            for (File old : oldPackages) {
                old.delete();
            }
        }
        dir.mkdirs();

        String batchId = UUID.randomUUID().toString();
        String createdAt = ContributionJson.getTimestamp();
        List<String> missingMedia = new ArrayList<>();
        List<Contribution> items = ContributionMedia.withAvailableMedia(batch, getMediaDir(), missingMedia);
        if (!missingMedia.isEmpty()) {
            Log.w(LOG_TAG, "Media missing from package: " + missingMedia);
        }
        String json = ContributionJson.toEnvelopeJson(items, getContributor(), getSource(), batchId, createdAt);

        File zipFile = new File(dir, FOLDER + "-" + createdAt.replaceAll("[^0-9]", "") + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry(ContributionJson.ENVELOPE_FILENAME));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Contribution item : items) {
                for (String filename : ContributionMedia.getMediaFilenames(item)) {
                    zip.putNextEntry(new ZipEntry(ContributionJson.getMediaPath(filename)));
                    try (InputStream in = new FileInputStream(new File(getMediaDir(), filename))) {
                        copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to build contributions package: " + e.getMessage());
            zipFile.delete();
            zipFile = null;
        }
        return zipFile;
    }

    public Intent createShareIntent(File zipFile, String title, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(zipFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, title);
    }

    /**
     * Uploads the pending contributions, one package at a time, to the online contributions
     * server at the given address ({address}/upload). Each package that the server accepts is
     * marked as sent. The listeners are told on the main thread when it has finished.
     *
     * @return false if nothing was started (an upload is running, or the address is blank)
     */
    public boolean startUpload(String serverUrl) {
        synchronized (ContributionManager.class) {
            if (sUploading || StringUtils.isBlank(serverUrl)) {
                return false;
            }
            sUploading = true;
        }
        final String url = serverUrl.trim().replaceAll("/+$", "") + "/" + UPLOAD_PATH;
        new Thread(() -> {
            boolean success = true;
            List<Contribution> pending = getContributions().getPending();
            while (success && !pending.isEmpty()) {
                List<Contribution> batch = getNextBatch(pending);
                File zipFile = buildPackage(batch);
                success = (zipFile != null) && upload(url, zipFile);
                if (success) {
                    List<String> ids = new ArrayList<>();
                    for (Contribution contribution : batch) {
                        ids.add(contribution.getId());
                    }
                    markSent(ids);
                    pending = getContributions().getPending();
                }
                if (zipFile != null) {
                    zipFile.delete();
                }
            }
            final boolean result = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                sUploading = false;
                for (UploadListener listener : sUploadListeners) {
                    listener.onUploadFinished(result);
                }
            });
        }).start();
        return true;
    }

    private boolean upload(String url, File zipFile) {
        boolean result = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(UPLOAD_TIMEOUT_MS);
            conn.setReadTimeout(UPLOAD_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/zip");
            conn.setFixedLengthStreamingMode(zipFile.length());
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(zipFile)) {
                copy(in, out);
            }
            int responseCode = conn.getResponseCode();
            result = (responseCode >= 200) && (responseCode < 300);
            if (!result) {
                Log.e(LOG_TAG, "Upload refused: " + responseCode);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Upload failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    // Helpers -----------------------------------------------------------------------------------

    private static String readText(File file) {
        String result = "";
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            copy(in, bytes);
            result = bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read " + file + ": " + e.getMessage());
        }
        return result;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
