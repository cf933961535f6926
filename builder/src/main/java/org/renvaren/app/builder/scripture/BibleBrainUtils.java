/*
 * Checks access to a BibleBrain audio fileset through DBP4 and turns the outcome into localised
 * messages. FilesetPermissions makes two DBP4 calls in its constructor and maps the returned
 * status codes onto flags. checkBibleBrainAccess builds one of these and tests it against the
 * requested download and stream modes, giving a BibleBrainAccessResult. getAccessMessage describes
 * an existing permissions object. validateAudioFilesetId checks only the shape of an ID, with no
 * DBP4 call.
 */
package org.renvaren.app.builder.scripture;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vellavel.DBP4;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BibleBrainUtils {

	/**
	 * All flags start false and are set once, from the codes fetched in the constructor.
	 */
	public static class FilesetPermissions {
		private final String mUpdateKey;
		private final String mFilesetId;
		private boolean mCanDownload = false;
		private boolean mCanStream = false;
		private boolean mError = false;
		private boolean mNotFound = false;

		public FilesetPermissions(String updateKey, String filesetId) {
			mUpdateKey = updateKey;
			mFilesetId = filesetId;

			//Do API calls to determine permission:
			DBP4 dbp4 = new DBP4(null, mUpdateKey);
			int FilesetDownloadCode = dbp4.checkDownloadPermission(mFilesetId);
			int FilesetCode = dbp4.checkStreamPermission(mFilesetId);
			// The stream code is passed first and the download code second, the reverse of the
			// order in which they were fetched.
			update(FilesetCode, FilesetDownloadCode);
		}
		
		/**
		 * A 500 from either call means error only; otherwise a stream 404 means not found and the
		 * download code is ignored. Download is granted only if streaming is also 200: (200,403)
		 * gives stream only, while (403,200) gives neither. Flags are only ever set, never
		 * cleared.
		 */
		protected void update(int filesetCode, int filesetDownloadCode) {
			if (filesetCode == 500 || filesetDownloadCode == 500) {
				mError = true;
			} else if (filesetCode == 404) {
				mNotFound = true;
			} else {
				if (filesetCode == 200) {
					mCanStream = true;
					if (filesetDownloadCode == 200) {
						mCanDownload = true;
					}
				}
			}
		}

		public boolean canDownload() {
			return mCanDownload;
		}

		public boolean canStream() {
			return mCanStream;
		}

		public boolean hasError() {
			return mError;
		}

		public boolean isNotFound() {
			return mNotFound;
		}

		public String getFilesetId() {
			return mFilesetId;
		}

		public String getUpdateKey() {
			return mUpdateKey;
		}
	}

	/**
	 * Message stays null on success; Error true means the check could not run, not that access was
	 * denied.
	 */
	public static class BibleBrainAccessResult {
		/**
		Error message if Success is false and Message is not blank.
		 */
		public String Message = null;
		/**
		Set to true if OK.
		 */
		public  boolean Success = false;
		/**
		Set to true if the permissions could not be checked.
		 */
		public  boolean Error = false;
	}

	/**
	 * The first failing test wins, checked in order: error, neither permission, then requested
	 * download, then requested stream. A not-found fileset falls into the neither branch. Example:
	 * downloadAccess true with stream-only permission gives the Download_Not_Allowed message,
	 * formatted with the fileset ID.
	 */
	public static BibleBrainAccessResult checkBibleBrainAccess(String apiKey, String filesetId,
			boolean downloadAccess, boolean streamAccess) {
		FilesetPermissions filesetPermissions;
		filesetPermissions = new FilesetPermissions(apiKey, filesetId);
		BibleBrainAccessResult result = new BibleBrainAccessResult();
		if (filesetPermissions.hasError()) {
			result.Message = getString("File_Source_Dialog_FCBH_Cannot_Check_Permissions");
			result.Success = false;
			result.Error = true;
		} else if (!filesetPermissions.canStream() && !filesetPermissions.canDownload()) {
			result.Message = StringUtils.format(getString("File_Source_Dialog_FCBH_Not_Allowed"), filesetPermissions.getFilesetId());
			result.Success = false;
		} else {
			if (downloadAccess && !filesetPermissions.canDownload()) {
				result.Message = StringUtils.format(getString("File_Source_Dialog_FCBH_Download_Not_Allowed"), filesetPermissions.getFilesetId());
				result.Success = false;
			} else if (streamAccess && !filesetPermissions.canStream()) {
				result.Message = StringUtils.format(getString("File_Source_Dialog_FCBH_Stream_Not_Allowed"), filesetPermissions.getFilesetId());
				result.Success = false;
			} else {
				result.Success = true;
			}
		}
		return result;
	}
	
	/**
	 * Checked in priority order; an error case has no flags set, so it yields the Not_Accessible
	 * text.
	 */
	public static String getAccessMessage(FilesetPermissions filesetPermissions) {
		String result = "";
		if (filesetPermissions.canStream() && filesetPermissions.canDownload()) {
			result = getString("File_Source_Dialog_FCBH_Can_Stream_and_Download");
		} else if (filesetPermissions.canStream()) {
			result = getString("File_Source_Dialog_FCBH_Can_Stream");
		} else if (filesetPermissions.canDownload()) {
			result = getString("File_Source_Dialog_FCBH_Can_Download");
		} else if (filesetPermissions.isNotFound()) {
			result = getString("File_Source_Dialog_FCBH_Not_Found");
		} else {
			result = getString("File_Source_Dialog_FCBH_Not_Accessible");
		}
		return result;
	}

	/**
	 * Validates an audio Fileset ID
	 * @param filesetId the fileset ID to check
	 * @return true if the ID has the expected format
	 */
	public static boolean validateAudioFilesetId(String filesetId) {
		// Six letters or digits, one of C, O, N, P, S, then 1 or 2, "DA", and an optional "16" or
		// "-opus16", ignoring case; e.g. "ABC123N1DA-opus16" matches. The anchors make find()
		// require the whole string, and a null ID throws from matcher().
		Pattern filesetIdPattern = Pattern.compile("^[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?$", Pattern.CASE_INSENSITIVE);
		Matcher m = filesetIdPattern.matcher(filesetId);
		return m.find();
	}

	protected static String getString(String id) {
		// Looks the text up through the shared StringManager instance.
		return StringManager.INSTANCE.getString(id);
	}
}
