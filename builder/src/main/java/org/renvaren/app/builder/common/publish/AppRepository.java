/*
 * Synchronizes a local app project folder with a remote S3 location, and calls a project web API
 * over HTTP for tokens, rebuilds and publishing properties. Each public operation (send, receive,
 * status, sendAndBuild) calls start, requests a project token, and then lists both sides into
 * sorted maps keyed by repo-relative path. It merges those maps to decide what to copy or delete.
 * The token's temporary credentials and s3 URL drive every later S3 call, so the S3 client, bucket
 * and prefix stay unavailable until a token request succeeds. Progress goes to the callback and to
 * a log file, and complete must run last because it closes that log.
 */
package org.renvaren.app.builder.common.publish;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.PublishProperties;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringManager;

import static org.renvaren.app.builder.common.settings.BuildEnvironment.APP_PROJECT_EXT;
import static org.renvaren.app.builder.common.utils.FileUtils.fileSep;
import static org.renvaren.app.lib.common.utils.StringUtils.format;
import static org.renvaren.app.lib.common.utils.StringUtils.isNotBlank;

/**
 * Holds the state of one session with one project. After complete closes the log file, further log
 * lines are dropped, but status messages still reach the callback.
 */
public class AppRepository {
    protected static final String OUTPUT_FILE_LIST_PREFIX = "-  ";
    /**
     * Sent as the Use header of the token request: send and sendAndBuild ask for Upload, receive
     * for Download, and status for Status.
     */
    protected static final String TOKEN_USE_UPLOAD = "Upload";
    protected static final String TOKEN_USE_DOWNLOAD = "Download";
    protected static final String TOKEN_USE_STATUS = "Status";
    /**
     * 16777216 bytes is 16 MiB. Files larger than this skip the grouped TransferManager upload and
     * are sent one at a time with putObject in uploadFilesSeparately.
     */
    protected static final long S3_DEFAULT_MUTIPART_UPLOAD_THRESHOLD = 16777216L;
    private final String mLocalRepoPath;
    private final String mProjectUrl;
    /**
     * Bearer credential for every call to the project web API; S3 calls use the token's temporary
     * keys instead.
     */
    private String mAccessToken;
    private final AppRepositoryCallback mCallback;

    /**
     * Reads an API error body and keeps the title of the first entry of its errors array. Callers
     * append that title to the HTTP reason phrase; Title stays null when the array is empty.
     */
    private class ErrorResponse {
        public String Title = null;
        public void parse(String json) throws Exception {
            JsonParser parser = new JsonParser();
            JsonObject body = parser.parse(json);
            if (body == null) {
                throw new Exception("Failed to parse JSON");
            }
            JsonArray errors = body.getValueAsArray("errors");
            if (!errors.isEmpty()) {
                JsonObject error = errors.getAsJsonObject(0);
                Title = error.getValueAsString("title");
            }
        }
    }
    /**
     * Parsed reply of the token endpoint: temporary S3 session credentials, the URL of the project
     * files, an optional region and two permission flags.
     */
    private class ProjectToken {
        public String SessionToken;
        public String SecretAccessKey;
        public String AccessKeyId;
        public String Expiration;
        public String Url;
        public String Region;
        public boolean ReadOnly;
        public boolean CanRebuild;
        /**
         * Throws unless the body has a data object of type project-tokens that holds an attributes
         * object; the attributes then fill every field.
         */
        public void parse(String json) throws Exception {
            JsonParser parser = new JsonParser();
            JsonObject token = parser.parse(json);
            if (token == null) {
                throw new Exception("Failed to parse JSON");
            }
            JsonObject data = token.getValueAsObject("data");
            if (data == null) {
                throw new Exception("Wrong format: missing data element");
            }
            String type = data.getValueAsString("type");
            if (!type.equals("project-tokens")) {
                throw new Exception("Wrong return type");
            }
            JsonObject attributes = data.getValueAsObject("attributes");
            if (attributes == null) {
                throw new Exception("Wrong format: missing attributes element");
            }
            SessionToken = attributes.getValueAsString("session-token");
            SecretAccessKey = attributes.getValueAsString("secret-access-key");
            AccessKeyId = attributes.getValueAsString("access-key-id");
            Expiration = attributes.getValueAsString("expiration");
            Url = attributes.getValueAsString("url");
            Region = attributes.getValueAsString("region");
            ReadOnly = attributes.getValueAsBoolean("read-only");
            CanRebuild = attributes.getValueAsBoolean("can-rebuild");
        }
    }
    /**
     * Set by a successful requestProjectToken; getS3Client and parseProjectUrl do nothing while it
     * is null.
     */
    private ProjectToken mProjectToken = null;
    /**
     * Bucket and key prefix taken from the token URL; parseProjectUrl recomputes them on each
     * read, and it adds a trailing slash to the prefix when one is missing.
     */
    private String mRemoteBucket = null;
    private String mRemotePrefix = null;
    /**
     * Starts as the constructor's region and is replaced by the token's region when the token
     * carries one.
     */
    private String mS3Region = null;
    /**
     * Built on the first getS3Client call after a token exists, then reused for the rest of the
     * session.
     */
    private AmazonS3 mS3Client = null;
    /**
     * Set by start and read by complete to log the elapsed time; it stays null if start was never
     * called, and then no elapsed line is written.
     */
    private Date mStart = null;
    private PrintWriter mLogger = null;

    /**
     * Opens publish.log in the temporary builder directory, replacing earlier content. If opening
     * fails, the stack trace is printed and mLogger stays null, so log becomes a no-op while the
     * callback still gets every status message.
     */
    public AppRepository(String localRepoPath, String projectUrl, String accessToken, String s3Region, AppRepositoryCallback callback) {
        mLocalRepoPath = localRepoPath;
        mProjectUrl = projectUrl;
        mAccessToken = accessToken;
        mS3Region = s3Region;
        mCallback = callback;
        String tempAppBuilder = FileManager.getTempAppBuilderDir();
        String filename = fileSep(tempAppBuilder, "publish.log");
        try {
            OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(filename),"UTF-8");
            mLogger = new PrintWriter(osWriter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the start time for the elapsed line and writes the operation name as the first log
     * entry.
     */
    public void start(String message) {
        mStart = new Date();
        log(message);
    }
    /**
     * Notifies the callback first, then writes the elapsed seconds and closes the log. For
     * example, 2500 ms logs "Elapse: 2.500000 seconds". mLogger becomes null, so a second call or
     * any later log call writes nothing.
     */
    public void complete() {
        mCallback.onComplete();
        if (mLogger != null) {
            if (mStart != null) {
                Date stop = new Date();
                long elapseInMilliseconds = stop.getTime() - mStart.getTime();
                mLogger.println(String.format("Elapse: %f seconds", (float)elapseInMilliseconds / 1000.0));
            }
            mLogger.flush();
            mLogger.close();
            mLogger = null;
        }
    }

    /**
     * Flushes after each line, so the file holds everything written so far even if complete is
     * never reached.
     */
    protected void log(String message) {
        if (mLogger != null) {
            mLogger.println(message);
            mLogger.flush();
        }
    }
    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
    /**
     * Sends text to the callback and mirrors it in the log with a ":: " prefix, which sets
     * user-facing messages apart from the compare trace lines.
     */
    protected void statusMessage(String message) {
        mCallback.onStatus(message);
        log(":: " + message);
    }

    /**
     * Upload flow. A failed token request has already gone to onError, so this only completes. A
     * read-only token is rejected before any S3 call. Exceptions from syncing, including the
     * IllegalArgumentException thrown after a failed local check, go to onError, and complete runs
     * on every path.
     */
    public void send() {
        start("send");
        statusMessage(format(getString("Publish_App_Local_Repo_Path"), mLocalRepoPath));
        statusMessage(format(getString("Publish_App_Project_Url"), mProjectUrl));
        if (!requestProjectToken(TOKEN_USE_UPLOAD)) {
            // already reported the error
            complete();
            return;
        }
        if (mProjectToken.ReadOnly) {
            statusMessage(getString("Publish_App_Permission_Denied"));
            mCallback.onError(new AccessDeniedException("ReadOnly token"));
            complete();
            return;
        }
        try {
            statusMessage(getString("Publish_App_Syncing_Files"));
            syncFilesToRemote();
        }
        catch (Exception e) {
            mCallback.onError(e);
        }
        complete();
    }

    /**
     * Download flow. Unlike send, it does not check ReadOnly, because it writes only to the local
     * folder.
     */
    public void receive() {
        start("receive");
        statusMessage(format(getString("Publish_App_Local_Repo_Path"), mLocalRepoPath));
        statusMessage(format(getString("Publish_App_Project_Url"), mProjectUrl));
        if (!requestProjectToken(TOKEN_USE_DOWNLOAD)) {
            // already reported the error
            complete();
            return;
        }
        try {
            statusMessage(getString("Publish_App_Syncing_Files"));
            syncFilesFromRemote();
        }
        catch (Exception e) {
            mCallback.onError(e);
        }
        complete();
    }

    /**
     * Reports how local and remote differ without copying or deleting anything.
     */
    public void status() {
        start("status");
        statusMessage(format(getString("Publish_App_Local_Repo_Path"), mLocalRepoPath));
        statusMessage(format(getString("Publish_App_Project_Url"), mProjectUrl));
        if (!requestProjectToken(TOKEN_USE_STATUS)) {
            // already reported the error
            complete();
            return;
        }
        try {
            statusMessage(getString("Publish_App_Checking_Status"));
            checkStatus();
        }
        catch (Exception e) {
            mCallback.onError(e);
        }
        complete();
    }

    /**
     * Same flow as send, followed by a rebuild request.
     */
    public void sendAndBuild() {
        start("sendAndBuild");
        statusMessage(format(getString("Publish_App_Local_Repo_Path"), mLocalRepoPath));
        statusMessage(format(getString("Publish_App_Project_Url"), mProjectUrl));
        if (!requestProjectToken(TOKEN_USE_UPLOAD)) {
            // already reported the error
            complete();
            return;
        }
        if (mProjectToken.ReadOnly) {
            statusMessage(getString("Publish_App_Permission_Denied"));
            mCallback.onError(new AccessDeniedException("ReadOnly token"));
            complete();
            return;
        }
        try {
            statusMessage(getString("Publish_App_Syncing_Files"));
            syncFilesToRemote();
            // Reached only when syncFilesToRemote returns without throwing. A missing S3 client or
            // a failed local file check therefore skips the rebuild, while per-file upload errors,
            // which are caught inside, do not.
            requestRebuild();
        }
        catch (Exception e) {
            mCallback.onError(e);
        }
        complete();
    }

    /**
     * Needs no project token and calls neither start nor complete. It reads the can-rebuild flag
     * from the top level of the project JSON. A non-success status gives false with no message, an
     * unparsable body gives false with a status message, and an exception goes to onError when a
     * callback exists.
     */
    public boolean getCanRebuild () {
        boolean result = false;
        OkHttpClient client = new OkHttpClient();
        // For example, "/projects/42" becomes "/api/projects/42"; this URL gets no suffix
        // appended.
        String projectUrl = mProjectUrl.replace("/projects/", "/api/projects/");
        Request reqProject = new Request.Builder().
                url(projectUrl).
                header("accept", "application/json").
                header("authorization", "Bearer " + mAccessToken).
                build();
        try {
            Response respProject = client.newCall(reqProject).execute();
            if (!respProject.isSuccessful()) {
                // request failed, so there is no valid result
                return result;
            }
            String json = respProject.body().string();
            JsonParser parser = new JsonParser();
            JsonObject project = parser.parse(json);
            if (project != null) {
                result = project.getValueAsBoolean("can-rebuild");
            }
            else {
                statusMessage(getString("Publish_App_Failed_Parse_Project"));
                return false;
            }
        }
        catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(e);
            }
            return false;
        }
        return result;
    }

    /**
     * On success, stores the parsed token, applies its region, reports the repository URL and
     * returns true. On failure, it reports the reason phrase plus the first error title, passes an
     * AccessDeniedException to onError and returns false. Any exception also goes to onError.
     * Callers therefore report nothing more when this returns false.
     */
    private boolean requestProjectToken(String use) {
        OkHttpClient client = new OkHttpClient();
        // Every "/project" occurrence gets "/api" in front, then "/token" is appended:
        // "/projects/42" gives "/api/projects/42/token".
        String tokenApiUrl = mProjectUrl.replace("/project", "/api/project") + "/token";

        // The POST has an empty body, and the Content-Length header below states zero explicitly.
        final RequestBody bodyProjectToken = RequestBody.create(null, new byte[0]);
        Request reqProjectToken = new Request.Builder().
                url(tokenApiUrl).
                header("accept", "application/json").
                header("authorization", "Bearer " + mAccessToken).
                header("Use", use).
                method("POST", bodyProjectToken).
                header("Content-Length", "0").
                build();

        try {
            statusMessage(getString("Publish_App_Requesting_Project_Token"));
            Response respProjectToken = client.newCall(reqProjectToken).execute();
            if (respProjectToken.isSuccessful()) {
                mProjectToken = new ProjectToken();
                mProjectToken.parse(respProjectToken.body().string());
                // A token without a region keeps the constructor's value. The S3 client is built
                // only after this point, so it sees the final region.
                if (mProjectToken.Region != null) {
                    mS3Region = mProjectToken.Region;
                }
                statusMessage(format(getString("Publish_App_Repository_Url"), mProjectToken.Url));
                return true;
            }
            // For example, reason "Forbidden" and error title T give "Forbidden", a line
            // separator, then T. An empty body leaves only the reason phrase.
            String errorMessage = respProjectToken.message();
            String errorBody = respProjectToken.body().string();
            if (isNotBlank(errorBody)) {
                ErrorResponse error = new ErrorResponse();
                error.parse(errorBody);
                if (isNotBlank(error.Title)) {
                    errorMessage = errorMessage + System.getProperty("line.separator") + error.Title;
                }
            }
            statusMessage(format(getString("Publish_App_Failed_Login"), errorMessage));
            mCallback.onError(new AccessDeniedException(errorMessage));
            return false;
        } catch (Exception e) {
            mCallback.onError(e);
            return false;
        }
    }

    /**
     * Asks the server to rebuild the project. A non-success reply is only shown as a status
     * message, not sent to onError, so sendAndBuild still ends normally. Exceptions, including an
     * unparsable error body, go to onError.
     */
    private void requestRebuild() {
        OkHttpClient client = new OkHttpClient();
        String rebuildApiUrl = mProjectUrl.replace("/project", "/api/project") + "/rebuild";

        final RequestBody bodyRebuild = RequestBody.create(null, new byte[0]);
        Request reqRebuild = new Request.Builder().
                url(rebuildApiUrl).
                header("accept", "application/json").
                header("authorization", "Bearer " + mAccessToken).
                method("POST", bodyRebuild).
                header("Content-Length", "0").
                build();

        try {
            statusMessage(getString("Publish_App_Requesting_Rebuild"));
            Response respRebuild = client.newCall(reqRebuild).execute();
            if (respRebuild.isSuccessful()) {
                statusMessage(getString("Publish_App_Rebuild_Requested"));
            } else {
                String errorMessage = respRebuild.message();
                String errorBody = respRebuild.body().string();
                if (isNotBlank(errorBody)) {
                    ErrorResponse error = new ErrorResponse();
                    error.parse(errorBody);
                    if (isNotBlank(error.Title)) {
                        errorMessage = errorMessage + System.getProperty("line.separator") + error.Title;
                    }
                }
                statusMessage(format(getString("Publish_App_Failed_Rebuild"), errorMessage));
            }
        } catch (Exception e) {
            mCallback.onError(e);
        }
    }

    /**
     * Serializes the properties with Gson and POSTs them as JSON. It uses only the access token,
     * so it does not depend on a prior token request. Failures are reported the same way as in
     * requestRebuild.
     */
    public void postPublishingProperties(PublishProperties properties) {
        OkHttpClient client = new OkHttpClient();
        String propertiesApiUrl = mProjectUrl.replace("/project", "/api/project") + "/publishing-properties";

        Gson gson = new Gson();
        String json = gson.toJson(properties, PublishProperties.class);

        final RequestBody bodyProperties = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().
                url(propertiesApiUrl).
                header("accept", "application/json").
                header("authorization", "Bearer " + mAccessToken).
                method("POST", bodyProperties).
                build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                statusMessage(getString("Publish_App_Publishing_Properties_Updated"));
            } else {
                String errorMessage = response.message();
                String errorBody = response.body().string();
                if (isNotBlank(errorBody)) {
                    ErrorResponse error = new ErrorResponse();
                    error.parse(errorBody);
                    if (isNotBlank(error.Title)) {
                        errorMessage = errorMessage + System.getProperty("line.separator") + error.Title;
                    }
                }
                statusMessage(format(getString("Publish_App_Failed_Publishing_Properties_Update"), errorMessage));
            }
        } catch (Exception e) {
            mCallback.onError(e);
        }
    }

    /**
     * Local files are the source and remote files the destination. Files that differ or are
     * missing remotely are uploaded, then remote files absent locally are deleted. A missing
     * client or a failed local check throws after a status message, before anything is listed.
     * Each of the three phases is timed and reported.
     */
    private void syncFilesToRemote() {
        if (getS3Client() == null) {
            statusMessage(getString("Publish_App_AWS_Credentials_Failed"));
            throw new IllegalArgumentException();
        }
        // Uploading stops unless the folder holds exactly one app definition file; without one,
        // listLocalFiles would return nothing and every remote file would be marked for deletion.
        String checkMessage = checkLocalfiles();
        if (isNotBlank(checkMessage)) {
            statusMessage(format(getString("Publish_App_Check_Local_Files_Failed"), checkMessage));
            throw new IllegalArgumentException();
        }
        Date start = new Date();
        SortedMap<String, RepoFileInfo> remoteFiles = listRemoteFiles();
        Date end = new Date();
        double elapse = (end.getTime() - start.getTime()) / 1000.0;
        statusMessage(String.format("List Remote Files: count=%d, time=%f seconds", remoteFiles.keySet().size(), elapse));
        start = new Date();
        SortedMap<String, RepoFileInfo> localFiles = listLocalFiles();
        end = new Date();
        elapse = (end.getTime() - start.getTime()) / 1000.0;
        statusMessage(String.format("List Local Files: count=%d, time=%f seconds", localFiles.keySet().size(), elapse));
        start = new Date();
        CompareFilesResult result = compareFiles(localFiles, remoteFiles);
        end = new Date();
        elapse = (end.getTime() - start.getTime()) / 1000.0;
        statusMessage(String.format("Compare Files: time=%f seconds", elapse));
        uploadFiles(result.CopySrc);
        deleteRemoteFiles(result.DeleteDest);
    }

    /**
     * Asks FileUtils for files in the local repo with the project extension, dropping the first
     * character of APP_PROJECT_EXT before matching.
     */
    List<String> getAppDefFiles() {
        String ext = APP_PROJECT_EXT.substring(1);
        return FileUtils.getFilenameListWithExt(mLocalRepoPath, ext);
    }

    /**
     * Returns null when exactly one app definition file exists; otherwise returns a message
     * carrying the count, such as 0 or 2.
     */
    String checkLocalfiles() {
        String checkMessage = null;
        List<String> appDefFiles = getAppDefFiles();
        if (appDefFiles.size() != 1) {
            checkMessage = format(getString("Publish_App_Check_Local_Files_Number_Of_Files"), appDefFiles.size());
        }
        return checkMessage;
    }

    /**
     * Remote files are the source and local files the destination. A missing client returns
     * quietly after a status message. No local check is made here: with zero or several definition
     * files, listLocalFiles returns an empty map, so every remote file is downloaded and no local
     * file is deleted.
     */
    private void syncFilesFromRemote() {
        if (getS3Client() == null) {
            statusMessage(getString("Publish_App_AWS_Credentials_Failed"));
            return;
        }
        SortedMap<String, RepoFileInfo> remoteFiles = listRemoteFiles();
        SortedMap<String, RepoFileInfo> localFiles = listLocalFiles();
        CompareFilesResult result = compareFiles(remoteFiles, localFiles);
        getFiles(result.CopySrc);
        deleteLocalFiles(result.DeleteDest);
        // Runs after the local deletions, so folders they emptied are removed as well.
        deleteEmptyFolders();
    }

    /**
     * Builds three lists by looking up each key on the other side: local-only keys, remote-only
     * keys, and shared keys whose size or tag differ. It then prints the counts and each listed
     * key.
     */
    private void checkStatus() {
        if (getS3Client() == null) {
            statusMessage(getString("Publish_App_AWS_Credentials_Failed"));
            return;
        }
        SortedMap<String, RepoFileInfo> remoteFiles = listRemoteFiles();
        SortedMap<String, RepoFileInfo> localFiles = listLocalFiles();

        List<RepoFileInfo> missingRemoteFiles = new ArrayList<>();
        List<RepoFileInfo> missingLocalFiles = new ArrayList<>();
        List<RepoFileInfo> differentFiles = new ArrayList<>();

        // check for differences and files in local but not in remote
        for (Map.Entry<String, RepoFileInfo> entry : localFiles.entrySet()) {
            RepoFileInfo localFile = entry.getValue();
            RepoFileInfo remoteFile = remoteFiles.getOrDefault(entry.getKey(), null);
            if (remoteFile == null) {
                missingRemoteFiles.add(localFile);
            }
            else {
                // Shared keys count as different when size differs or the tags differ ignoring
                // case.
                if (!localFile.equals(remoteFile)) {
                    differentFiles.add(localFile);
                }
            }
        }
        // check for files in remote but not local.
        for (Map.Entry<String, RepoFileInfo> entry : remoteFiles.entrySet()) {
            RepoFileInfo remoteFile = entry.getValue();
            RepoFileInfo localFile = localFiles.getOrDefault(entry.getKey(), null);
            if (localFile == null) {
                missingLocalFiles.add(remoteFile);
            }
        }

        statusMessage(format(getString("Publishing_App_Status_Summary"),
                localFiles.size(),
                remoteFiles.size(),
                differentFiles.size(),
                missingRemoteFiles.size(),
                missingLocalFiles.size()
        ));
        if (!differentFiles.isEmpty()) {
            statusMessage(getString("Publish_App_Different_Files"));
            for (RepoFileInfo info: differentFiles) {
                statusMessage("  " + info.getKey());
            }
        }
        if (!missingRemoteFiles.isEmpty()) {
            statusMessage(getString("Publish_App_Missing_Remote_Files"));
            for (RepoFileInfo info: missingRemoteFiles) {
                statusMessage("  " + info.getKey());
            }
        }
        if (!missingLocalFiles.isEmpty()) {
            statusMessage(getString("Publish_App_Missing_Local_Files"));
            for (RepoFileInfo info: missingLocalFiles) {
                statusMessage("  " + info.getKey());
            }
        }
    }


    /**
     * One file on either side, keyed by its repo-relative path with forward slashes. S3 folder
     * markers keep a trailing slash, so "App_data/" and "App_data" stay distinct keys.
     */
    private final class RepoFileInfo {
        private final String key;
        private final long size;
        private final String eTag;
        private final boolean isS3Folder;

        RepoFileInfo(String key, long size, String eTag, boolean isS3Folder) {
            // Local keys from Windows paths use backslashes; converting them lets local and remote
            // keys match, e.g. "App_data\img.png" becomes "App_data/img.png".
            String keyNormalized = key.replace("\\", "/");
            this.size = size;
            this.eTag = eTag;
            this.isS3Folder = isS3Folder;
            // Path.relativize drops the trailing slash of a remote folder key, so it is restored
            // here.
            this.key = isS3Folder && !keyNormalized.endsWith("/") ?
                    keyNormalized + "/" :
                    keyNormalized;
        }

        public String getKey() {
            return key;
        }

        public long getSize() {
            return size;
        }

        public String getETag() {
            return eTag;
        }

        public boolean isS3Folder() {
            return isS3Folder;
        }

        /**
         * Compares only size and ETag, not the key; callers match keys before calling this.
         */
        public boolean equals(RepoFileInfo obj) {
            return obj.size == size && obj.eTag.compareToIgnoreCase(eTag) == 0;
        }
    }

    /**
     * CopySrc holds source entries to write to the destination; DeleteDest holds destination
     * entries with no matching source key.
     */
    private final class CompareFilesResult {
        final List<RepoFileInfo> CopySrc;
        final List<RepoFileInfo> DeleteDest;

        public CompareFilesResult(List<RepoFileInfo> copySrc, List<RepoFileInfo> deleteDest) {
            CopySrc = copySrc;
            DeleteDest = deleteDest;
        }
    }

    /**
     * Walks the two sorted key sets in step, like a merge, advancing one or both iterators per
     * pass. Trace with source a,b,d and destination b,c,d: a sorts before b, so a is copied and b
     * is kept. b matches b and is copied only if size or tag differ. d sorts after c, so c is
     * deleted and d is kept. d matches d, and then both sides are exhausted.
     */
    private CompareFilesResult compareFiles(
        SortedMap<String, RepoFileInfo> srcFiles,
        SortedMap<String, RepoFileInfo> destFiles) {
        List<RepoFileInfo> shouldCopy = new ArrayList<>();
        List<RepoFileInfo> shouldDelete = new ArrayList<>();
        boolean srcDone = false;
        boolean destDone = false;
        boolean srcTake = true;
        boolean destTake = true;
        RepoFileInfo srcFile = null;
        RepoFileInfo destFile = null;
        Iterator<String> srcFilesIter = srcFiles.keySet().iterator();
        Iterator<String> destFilesIter = destFiles.keySet().iterator();

        // Each pass fetches a new entry only on a side whose take flag is set. A side that runs
        // out gets a null entry and its done flag, and the loop breaks once both are done.
        while (true) {
            if (!srcDone && srcTake) {
                if (srcFilesIter.hasNext()) {
                    String srcFileKey = srcFilesIter.next();
                    srcFile = srcFiles.get(srcFileKey);
                }
                else {
                    srcFile = null;
                    srcDone = true;
                }
            }
            if (!destDone && destTake) {
                if (destFilesIter.hasNext()) {
                    String destFileKey = destFilesIter.next();
                    destFile = destFiles.get(destFileKey);
                }
                else {
                    destFile = null;
                    destDone = true;
                }
            }

            // Both sides hold an entry; the default is to advance both, which the unequal-key
            // branches override.
            if (!srcDone && !destDone) {
                srcTake = destTake = true;
                // Keys are compared ignoring case.
                int compareKeys = srcFile.getKey().compareToIgnoreCase(destFile.getKey());
                if (compareKeys == 0) {
                    if (!srcFile.equals(destFile)) {
                        shouldCopy.add(srcFile);
                        log(String.format("<> %s src:size=%d,tag=%s dst:size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag(), destFile.getSize(), destFile.getETag()));
                    }
                    else {
                        log(String.format("== %s size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag()));
                    }
                }
                else if (compareKeys < 0) {
                    // source file should be copied
                    srcTake = true;
                    destTake = false;
                    shouldCopy.add(srcFile);
                    log(String.format(">! %s src:size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag()));
                }
                else {
                    // destination file should be deleted
                    srcTake = false;
                    destTake = true;
                    shouldDelete.add(destFile);
                    log(String.format("!- %s: dst:size=%d,tag=%s", destFile.getKey(), destFile.getSize(), destFile.getETag()));
                }
            }
            else if (!srcDone && destDone) {
                // copy remaining source files
                srcTake = true;
                shouldCopy.add(srcFile);
                log(String.format(">! %s: src:size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag()));
            }
            else if (srcDone && !destDone) {
                // delete remaining destination files
                destTake = true;
                shouldDelete.add(destFile);
                log(String.format("!- %s: dst:size=%d,tag=%s", destFile.getKey(), destFile.getSize(), destFile.getETag()));
            }
            else {
                break;
            }
        }

        return new CompareFilesResult(shouldCopy, shouldDelete);
    }

    /**
     * Example: 1536 bytes with si false uses unit 1024 and gives "1.5 KiB". 999 bytes is below the
     * unit and gives "999 B". 1500 bytes with si true gives "1.5 kB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // Number of whole units: log(1536)/log(1024) is about 1.06, which truncates to 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp 1 selects K or k; binary units add "i".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    /**
     * Groups files of at most 16 MiB by parent directory and uploads one group per directory, then
     * sends larger files one at a time. Each file is listed with its readable size before its
     * group is uploaded.
     */
    private void uploadFiles(List<RepoFileInfo> copySrc) {
        if (copySrc.isEmpty()) {
            return;
        }
        List<RepoFileInfo> copySeparately = new ArrayList<>();
        statusMessage("Uploading Files:");

        HashMap<String, List<File>> filesByDirectory = new HashMap<>();
        for (RepoFileInfo fileInfo : copySrc) {
            if (fileInfo.getSize() > S3_DEFAULT_MUTIPART_UPLOAD_THRESHOLD) {
                copySeparately.add(fileInfo);
                continue;
            }
            Path pathFile = Paths.get(mLocalRepoPath, fileInfo.getKey());
            statusMessage(String.format("- %s : %s", fileInfo.getKey(), humanReadableByteCount(fileInfo.getSize(), false)));
            // The key is joined onto the repo path, so the result always has a parent directory.
            String directory = pathFile.getParent().toString();
            if (!filesByDirectory.containsKey(directory)) {
                filesByDirectory.put(directory, new ArrayList<>());
            }
            filesByDirectory.get(directory).add(pathFile.toFile());
        }
        for (String directory : filesByDirectory.keySet()) {

            List<File> files = filesByDirectory.get(directory);
            uploadFileList(files, Paths.get(directory));
        }
        uploadFilesSeparately(copySeparately);
    }
    /**
     * Uploads each file with its own putObject to the remote prefix plus its key. An S3 error is
     * reported and the loop moves on to the next file.
     */
    private void uploadFilesSeparately(List<RepoFileInfo> copySrc) {
        if (copySrc.isEmpty()) {
            return;
        }
        statusMessage(getString("Publish_App_Upload_Larger_Files_Separately"));
        AmazonS3 s3Client = getS3Client();
        for (RepoFileInfo fileInfo : copySrc) {
            Path pathFile = Paths.get(mLocalRepoPath, fileInfo.getKey());
            statusMessage(String.format("- %s : %s", fileInfo.getKey(), humanReadableByteCount(fileInfo.getSize(), false)));
            try {
                PutObjectRequest req = new PutObjectRequest(getRemoteBucket(), getRemotePrefix() + fileInfo.getKey(), pathFile.toFile());
                s3Client.putObject(req);
            } catch (AmazonServiceException e) {
                mCallback.onError(e);
                e.printStackTrace();
            } catch (SdkClientException e) {
                mCallback.onError(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * TransferManager derives each object key from the file's path relative to the local repo,
     * placed under the remote prefix. For example, "App_data/a.txt" with prefix "p/" becomes
     * "p/App_data/a.txt". The call blocks until the group is done; an interruption goes to
     * onError.
     */
    private void uploadFileList (List<File> files, Path base) {
        Path pathLocalRepo = Paths.get(mLocalRepoPath);
        TransferManager tx = TransferManagerBuilder.standard().withS3Client(getS3Client()).build();
        MultipleFileUpload upload = tx.uploadFileList(getRemoteBucket(), getRemotePrefix(), pathLocalRepo.toFile(), files);
        try {
            upload.waitForCompletion();
        } catch (InterruptedException e) {
            mCallback.onError(e);
            e.printStackTrace();
        }
    }

    /**
     * Downloads each object from prefix plus key to the same key under the local repo. It waits
     * for each download before starting the next; one failure is reported and the rest continue.
     */
    private void getFiles(List<RepoFileInfo> copySrc) {
        if (copySrc.isEmpty()) {
            return;
        }
        statusMessage(getString("Publish_App_Getting_Files"));
        // One TransferManager serves every download in this call.
        TransferManager tx = TransferManagerBuilder.standard().withS3Client(getS3Client()).build();
        for (RepoFileInfo fileInfo : copySrc) {
            Path pathFile = Paths.get(mLocalRepoPath, fileInfo.getKey());
            statusMessage(String.format("- %s : %s",  fileInfo.getKey(), humanReadableByteCount(fileInfo.getSize(), false)));
            try {
                GetObjectRequest req = new GetObjectRequest(getRemoteBucket(), getRemotePrefix() + fileInfo.getKey());
                tx.download(req, pathFile.toFile()).waitForCompletion();
            } catch (Exception e) {
                mCallback.onError(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes objects by full key, the remote prefix plus the relative key. For example, 450 files
     * go out as requests of 200 and 200 inside the loop, then 50 after it.
     */
    private void deleteRemoteFiles(List<RepoFileInfo> deleteDest) {
        if (deleteDest.isEmpty()) {
            return;
        }
        statusMessage(getString("Publish_App_Deleting_Remote_Files"));
        ArrayList<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
        for (RepoFileInfo fileInfo : deleteDest) {
            statusMessage(String.format("- %s : %s",  fileInfo.getKey(), humanReadableByteCount(fileInfo.getSize(), false)));
            String fullKey = getRemotePrefix() + fileInfo.getKey();
            keys.add(new DeleteObjectsRequest.KeyVersion(fullKey));
            // send the deletes in batches of 200 keys
            if (keys.size() >= 200) {
                DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(getRemoteBucket())
                        .withKeys(keys)
                        .withQuiet(false);
                getS3Client().deleteObjects(deleteRequest);
                keys.clear();
            }
        }
        // Sends the final partial batch.
        if (!keys.isEmpty()) {
            DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(getRemoteBucket())
                    .withKeys(keys)
                    .withQuiet(false);
            getS3Client().deleteObjects(deleteRequest);
        }
    }

    /**
     * Removes each local file at the repo path plus its key, listing it with its size first.
     */
    private void deleteLocalFiles(Collection<RepoFileInfo> deleteDest) {
        if (deleteDest.isEmpty()) {
            return;
        }
        statusMessage(getString("Publish_App_Deleting_Local_Files"));
        for (RepoFileInfo fileInfo : deleteDest) {
            statusMessage(String.format("- %s : %s", fileInfo.getKey(), humanReadableByteCount(fileInfo.getSize(), false)));
            Path pathFile = Paths.get(mLocalRepoPath, fileInfo.getKey());
            FileUtils.deleteFile(pathFile.toString());
        }
    }

    /**
     * Excludes only entries literally named "." or ".."; names such as ".git" pass.
     */
    public boolean isNotHiddenDirectory(Path path) {
        String filename = path.getFileName().toString();
        return !filename.equals(".") && !filename.equals("..");
    }

    /**
     * True when the directory holds no regular files other than ignored names. Subdirectories
     * don't count, so a folder holding only empty subfolders qualifies. A listing error gives
     * false, which keeps the folder.
     */
    public boolean doesNotContainFiles(Path path, List<String> ignoreFiles) {
        try {
            long fileCount = Files.list(path)
                    .filter(p -> p.toFile().isFile() && !ignoreFiles.contains(p.getFileName().toString()))
                    .count();
            return fileCount == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects every directory in the repo, the repo root included, that has no files except
     * .DS_Store. It then deletes them deepest first through FileUtils.deleteEmptyFolder, which
     * decides whether each folder really goes. Each deleted folder is reported relative to the
     * repo.
     */
    private void deleteEmptyFolders() {
        ArrayList<String> ignoreFiles = new ArrayList<>(Arrays.asList(".DS_Store"));
        ArrayList<String> ignoreFolders = new ArrayList<>();
        ArrayList<String> pathsWithNoFiles = new ArrayList<>();
        Path repoPath = Paths.get(mLocalRepoPath);
        try {
            Files.walk(repoPath)
                    // keep only directories
                    .filter(dir -> Files.isDirectory(dir))
                    // filter out hidden directories ('.' or '..')
                    .filter(path -> isNotHiddenDirectory(path))
                    // keep only directories without any files other than the files we want to ignore
                    .filter(path -> doesNotContainFiles(path, ignoreFiles))
                    .forEach(path -> pathsWithNoFiles.add(path.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A one-element array, because a lambda can only capture effectively final locals; it
        // makes the header print before the first deletion only.
        final boolean[] firstDelete = {true};
        // sort so that longer (deeper) paths are deleted before their parents
        List<String> sorted = pathsWithNoFiles.stream().sorted((s1, s2) -> s2.length() - s1.length()).collect(Collectors.toList());
        sorted.forEach(s -> {
            Path p = Paths.get(s);
            boolean deletedFolder = FileUtils.deleteEmptyFolder(s, ignoreFiles, ignoreFolders);
            if (deletedFolder) {
                if (firstDelete[0]) {
                    statusMessage(getString("Publish_App_Deleting_Empty_Folders"));
                    firstDelete[0] = false;
                }
                // The path is shown relative to the repo, e.g. "App_data/img" rather than the full
                // path.
                Path relative = repoPath.relativize(p);
                statusMessage(String.format("- %s", relative));
            }
        });
    }

    /**
     * Recomputes from the token on each call; returns null until a token with an s3 URL has been
     * received.
     */
    private String getRemoteBucket() {
        parseProjectUrl();
        return mRemoteBucket;
    }

    private String getRemotePrefix() {
        parseProjectUrl();
        return mRemotePrefix;
    }

    private void parseProjectUrl() {
        if (mProjectToken != null && mProjectToken.Url != null && mProjectToken.Url.startsWith("s3://")) {
            AmazonS3URI uri = new AmazonS3URI(mProjectToken.Url);
            mRemoteBucket = uri.getBucket();
            mRemotePrefix = uri.getKey();
            if (!mRemotePrefix.endsWith("/")) {
                mRemotePrefix = mRemotePrefix + "/";
            }
        }
    }

    /**
     * Reads the bucket listing under the prefix in pages of up to 100 keys, following the
     * continuation token until a page is not truncated. Keys are made relative to the prefix, so
     * "team/app/App_data/a.txt" becomes "App_data/a.txt". Size and ETag come from the listing.
     */
    private SortedMap<String, RepoFileInfo> listRemoteFiles() {
        String remoteBucket = getRemoteBucket();
        String remotePrefix = getRemotePrefix();

        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(remoteBucket)
                .withPrefix(remotePrefix)
                .withMaxKeys(100);
        Path repoPath = Paths.get(remotePrefix);
        TreeMap<String, RepoFileInfo> retval = new TreeMap<>();
        ListObjectsV2Result result;
        do {
            result = getS3Client().listObjectsV2(req);
            for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                boolean isS3Folder = objectSummary.getKey().endsWith("/");
                Path path = Paths.get(objectSummary.getKey());
                String key = repoPath.relativize(path).toString();
                RepoFileInfo put = new RepoFileInfo(
                        key,
                        objectSummary.getSize(),
                        objectSummary.getETag(),
                        isS3Folder);
                retval.put(put.key, put);
            }
            String token = result.getNextContinuationToken();
            req.setContinuationToken(token);
        } while (result.isTruncated());
        return retval;
    }

    /**
     * Rejects a path whose repo-relative form or file name starts with a dot; "App_data/.cache"
     * fails on its file name.
     */
    public boolean isNotHiddenFile(Path path) {
        String key = Paths.get(mLocalRepoPath).relativize(path).toString();
        return !key.startsWith(".") && !path.getFileName().toString().startsWith(".");
    }

    /**
     * Lets the callback veto individual local files before they are listed.
     */
    public boolean shouldIncludeFile(Path path) {
        return mCallback.shouldIncludeFile(path);
    }

    /**
     * Lists only the single app definition file and the regular files under its data folder;
     * everything else in the repo is ignored. It returns an empty map unless exactly one
     * definition file exists. An IOException during the walk is printed, and the entries gathered
     * so far are returned.
     */
    private SortedMap<String, RepoFileInfo> listLocalFiles() {
        TreeMap<String, RepoFileInfo> retval = new TreeMap<>();

        List<String> appDefFiles = getAppDefFiles();
        if (appDefFiles.size() != 1) {
            return retval;
        }

        Path repoPath = Paths.get(mLocalRepoPath);
        Path appDefPath = Paths.get(mLocalRepoPath, appDefFiles.get(0));
        RepoFileInfo appDefInfo = getRepoFileInfoForPath(repoPath, appDefPath);
        retval.put(appDefInfo.key, appDefInfo);

        // The data folder is the definition file's name with the project extension replaced by
        // "_data".
        String dataFolder = appDefFiles.get(0).replace(APP_PROJECT_EXT, "_data");
        Path dataPath = Paths.get(mLocalRepoPath, dataFolder);

        try {
            Files.walk(dataPath)
                    .filter(file -> Files.isRegularFile(file))
                    .filter(path -> isNotHiddenFile(path))
                    .filter(path -> shouldIncludeFile(path))
                    .forEach(path -> {
                        RepoFileInfo put = getRepoFileInfoForPath(repoPath, path);
                        retval.put(put.key, put);
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Size comes from File.length. The tag is the file's MD5 checksum in lower case, so it can be
     * compared with remote ETags ignoring case.
     */
    private RepoFileInfo getRepoFileInfoForPath(Path repoPath, Path path) {
        File file = path.toFile();
        long size = file.length();
        String key = repoPath.relativize(path).toString();
        // The digest reads the whole file, so listing cost grows with the total data size.
        String eTag = FileUtils.generateMD5ChecksumForFile(path.toString()).toLowerCase();
        return new RepoFileInfo(key, size, eTag, false);
    }

    /**
     * Returns null until a token exists, then builds the client once from the token's session
     * credentials. When the endpoint system property is set, the client uses that endpoint, with
     * mS3Region as its region and path-style access; otherwise it uses the standard endpoint for
     * the region.
     */
    private AmazonS3 getS3Client() {
        if (mProjectToken != null && mS3Client == null) {
            BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(mProjectToken.AccessKeyId, mProjectToken.SecretAccessKey, mProjectToken.SessionToken);
            AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(sessionCredentials));
            // The storage address can be set with the system property "scriptoria.s3.url".
            String endpoint = System.getProperty("scriptoria.s3.url");
            if (isNotBlank(endpoint)) {
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, mS3Region))
                        .withPathStyleAccessEnabled(true);
            } else {
                builder.withRegion(mS3Region);
            }
            mS3Client = builder.build();
        }
        return mS3Client;
    }

}
