/*
 * Checks a reader app library before a build, adding coded messages to a BuildWarnings list and
 * returning whether the build may go ahead. buildActionsRequiredList starts from the base
 * checker's result and only ever sets it to false, so most checks still run and report after an
 * earlier one fails. Container apps are checked only for holding no books. Other apps also get
 * collection, book ID, story image, audio and, in PUBLISH mode, audio and timing path checks,
 * which are gathered in MissingFileInfo records. Assistant checks apply to both kinds.
 * isProvisionProfilePushNotificationsValid compares a profile's push capability with the features
 * that need push.
 */
package org.renvaren.app.builder.common.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.AppCheckerMode;
import org.renvaren.app.builder.common.AppCheckerOptions;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AuthenticationMethod;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Common Reader extension of app checker
 */
public class CommonReaderAppChecker extends AppChecker {

	public CommonReaderAppChecker(Settings settings) {
		super(settings);
	}

	@Override
	public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions options) {
		// The base checks run first and their result is the starting value; later checks can only
		// turn it to false.
		boolean readyToBuild = super.buildActionsRequiredList(platform, warnings, options);
	
		// The cast assumes the app definition is an AppLibrary; any other type would throw
		// ClassCastException here.
		AppLibrary library = (AppLibrary)getAppDefinition();
		AppContainerType appContainerType = getAppDefinition().getAppContainerType();
		if (appContainerType == AppContainerType.CONTAINER) {
			// Books are not allowed in the Container, so skip the book checks.
			BookCollection bc = library.getFirstBookCollection();
			// Only the first collection is inspected, and code 200 is shared with the add-books
			// message used for other apps.
			if (bc != null && !bc.getBooks().isEmpty()) {
				readyToBuild = false;
				warnings.add(200, getString("Message_Build_Books_In_Container"));
			}
		} else {
			// Apps with a radio station skip the emptiness checks. Under RAB only the first
			// collection must hold books. Otherwise every empty collection is reported with its
			// 1-based position, so an empty second collection gives index 2.
			if (!library.hasRadioStation()) {
				if (getSettings().isRab()) {
					BookCollection bc = library.getFirstBookCollection();
					if (bc == null || bc.getBooks().isEmpty()) {
						readyToBuild = false;
						warnings.add(200, getString("Message_Build_Add_Books"));
					}
				} else {
					int index = 1;
					for (BookCollection bc : library.getBookCollections()) {
						if (bc.getBooks().isEmpty()) {
							readyToBuild = false;
							warnings.add(208,
									getStringFormat("Message_Build_Book_Collection_Empty", index));
						}
						index++;
					}
				}
			}
			// Name checks run only with more than one collection. Each failure breaks out of the
			// loop, so only the first problem is reported. For example, if collection 1 is still
			// called "Main Collection", warning 203 names index 1 and later collections are not
			// checked.
			if (library.getBookCollections().size() > 1) {
				int index = 1;
				String defaultName = ((CommonReaderSettings) getSettings()).getDefaultBookCollectionName();
				for (BookCollection bc : library.getBookCollections()) {
					String bcName = bc.getName().getFirstText();
					String bcAbbrev = bc.getAbbrev().getFirstText();
					// The default-name test comes before the blank tests, so a collection whose
					// name matches the default is reported as 203, never 201.
					if (bcName.equals("Main Collection") || bcName.equals(defaultName)) {
						// The collection still has a default name, so ask for it to be changed
						readyToBuild = false;
						warnings.add(203,
								getStringFormat("Message_Build_Book_Collection_Names_Change_Default", index, bcName));
						break;
					}
					if (StringUtils.isBlank(bcName)) {
						readyToBuild = false;
						warnings.add(201,
								getStringFormat("Message_Build_Book_Collection_Name", index));
						break;
					}
					if (StringUtils.isBlank(bcAbbrev)) {
						readyToBuild = false;
						warnings.add(202,
								getStringFormat("Message_Build_Book_Collection_Short_Name", index));
						break;
					}
					index++;
				}
			}
			// Check the book IDs for invalid characters (such as . , *)
			for (BookCollection bc : library.getBookCollections()) {
				for (Book book : bc.getBooks()) {
					if (!isBookIdValid(book.getBookId())) {
						String msg = getStringFormat("Message_Build_Book_Invalid_Id", book.getName(), book.getBookId());
						warnings.add(205, msg);
						readyToBuild = false;
					}
				}
			}
			// Check story books to make sure all images exist
			for (BookCollection bc : library.getBookCollections()) {
				for (Book book : bc.getBooks()) {
					if (book.isStoryBook()) {
						for (ChapterConfig chapterConfig : book.getChapterConfigs()) {
							// A warning 209 is added for each chapter whose image is missing, so
							// one story book can add several.
							if (CommonReaderFileManager.isStoryImageMissing(chapterConfig.getImageFilename(), bc, book, library)) {
								readyToBuild = false;
								String msg = getStringFormat("Message_Build_Book_Missing_Story_Image", chapterConfig.getImageFilename(), book.getName());
								warnings.add(209, msg);
							}
						}
					}
				}
			}
			// Audio Only Books
			boolean missingAudio = false;
			// The missingAudio flag and the inner break limit this to one warning 204 in total.
			// The break leaves the book loop, and the flag skips all later collections. The
			// message names the collection only when there is more than one.
			for (BookCollection bc : library.getBookCollections()) {
				if (!missingAudio) {
					for (Book book : bc.getBooks()) {
						if (book.isAudioOnly() && !book.hasAudioFiles()) {
							readyToBuild = false;
							missingAudio = true;
							String msg;
							if (library.getBookCollections().size() > 1) {
								msg = getStringFormat("Message_Build_Book_Add_Audio_Files_In_Book_Collection",
										book.getName(), bc.getFirstAbbrevOrName());
							} else {
								msg = getStringFormat("Message_Build_Book_Add_Audio_Files", book.getName());
							}
							warnings.add(204, msg);
							break;
						}
					}
				}
			}
			// Making sure audio files aren't variable bitrate or invalid .webm files
			final boolean[] hasInvalidAudio = new boolean[] {false};
			// The one-element array lets the anonymous visitor record a result, since it cannot
			// assign a captured local. The lambda passed second resolves each filename against the
			// library's data directory.
			library.walkAudioFiles(new FileVisitor<AudioFileInfo>() {
				@Override
				public FileVisitResult visitFile(AudioFileInfo file, FilePathResolver resolver) throws IOException {
					String audioFilename = resolver.getFullFilename(file.getFilename());
					File audioFile = new File(audioFilename);
					// Files that do not exist are skipped here without a warning. Each variable
					// bitrate file adds its own warning 206, naming the file without its path.
					if (audioFile.exists() && AudioUtils.isVariableBitrate(audioFile)) {
						hasInvalidAudio[0] = true;
						warnings.add(206, StringUtils.format(
								getString("Message_Build_Audio_File_Convert_Variable_To_Constant_Bitrate"),
								FileUtils.filenameWithoutPath(file.getFilename())));
					}
					// The extension test ignores case, so "track.WEBM" is also checked. Unlike
					// warning 206, warning 207 shows the full resolved path.
					if (audioFile.exists() && StringUtils.getFilenameExt(audioFilename).equalsIgnoreCase("webm")) {
						// Check .webm files for invalid content
						if (AudioUtils.isInvalidWebm(audioFilename)) {
							hasInvalidAudio[0] = true;
							warnings.add(207, StringUtils.format(
									getString("Message_Build_Audio_File_Fix_File"),
									audioFilename));
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(AudioFileInfo file,  FilePathResolver resolver, IOException exc) throws IOException {
					// Returning CONTINUE lets one unreadable file be passed over without ending
					// the walk or adding a warning.
					return FileVisitResult.CONTINUE;
				}
			}, filename -> {
				return FileManager.getFullAudioFilename(filename, library.getDataDir());
			});
			// The flag is applied only after the walk has visited every file, so all bad files are
			// reported first.
			if (hasInvalidAudio[0]) {
				readyToBuild = false;
			}

			// The path checks run only in PUBLISH mode, and they receive and return the current
			// state.
			if (getMode() == AppCheckerMode.PUBLISH) {
				readyToBuild = checkAudioTimingFilesPaths(warnings, readyToBuild);
			}	
		}
		
		// Make sure if Assistant is enabled, it has tasks and an enabled provider, and that each enabled provider has credentials and a model.
		if (library.getAssistant().isEnabled()) {
			// These checks sit outside the container branch, so they apply to container apps as
			// well.
			Assistant assistant = library.getAssistant();
			if (assistant.getTasks().isEmpty()) {
				warnings.add(210, getString("Message_Build_Assistant_Tasks"));
				readyToBuild = false;
			}
			AIProvider firstEnabledProvider = assistant.getFirstEnabledProvider();
			// With no enabled provider, warning 211 is added and the per-provider checks are
			// skipped.
			if (firstEnabledProvider == null) {
				warnings.add(211, getString("Message_Build_Assistant_Provider"));
				readyToBuild = false;
			} else {
				// Each enabled provider is checked. OAuth client credentials need both a client ID
				// and a secret, while any other method needs an API key. All enabled providers
				// need a model. Both checks use code 212, so one provider can add two warnings.
				for (AIProvider provider : assistant.getProviders()) {
					if (provider.isEnabled()) {
						String providerName = provider.getProviderService().getDisplayName();
						if (provider.getAuthenticationMethod() == AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS) {
							if (!provider.hasClientId() || !provider.hasClientSecret()) {
								String message = StringUtils.format(getString("Message_Build_Assistant_Provider_Client_Credentials"), providerName);
								warnings.add(212, message);
								readyToBuild = false;
							}
						} else if (!provider.hasApiKey()) {
							String message = StringUtils.format(getString("Message_Build_Assistant_Provider_API_Key"), providerName);
							warnings.add(212, message);
							readyToBuild = false;
						}
						if (!provider.hasModel()) {
							String message = StringUtils.format(getString("Message_Build_Assistant_Provider_Model"), providerName);
							warnings.add(212, message);
							readyToBuild = false;
						}
					}
				}
			}
		}

		return readyToBuild;
	}

	/**
	 * A book ID is valid if it is not blank and contains none of the characters . , *
	 */
	private boolean isBookIdValid(String bookId) {
		// For example, "GEN" passes, while "GEN.1", "A,B", "X*" or a blank ID fail.
		return StringUtils.isNotBlank(bookId) &&
				!bookId.contains(".") &&
				!bookId.contains(",") &&
				!bookId.contains("*");
	}

	/**
	 * Info about missing file (to help in error messages)
	 */
	private class MissingFileInfo {
		public String bookCollection;
		public String bookId;
		public int chapterNumber;
		public String filename;

		public MissingFileInfo(String bookCollection, String bookId, int chapterNumber, String filename) {
			this.bookCollection = bookCollection;
			this.bookId = bookId;
			this.chapterNumber = chapterNumber;
			this.filename = filename;
		}
	}

	/**
	 * Check that audio and timing files paths are valid. Used for PUBLISH.
	 */
	private boolean checkAudioTimingFilesPaths(BuildWarnings warnings, boolean ready) {
		AppLibrary app = (AppLibrary) getAppDefinition();
		// Asset audio files that resolve outside this "audio" folder under the data directory
		// count as wrongly placed.
		String audioFolder = FileUtils.fileSep(app.getDataDir(), "audio");

		// The three lists are filled first, so each kind of warning is reported as a group: timing
		// files, then missing audio, then wrong location.
		List<MissingFileInfo> missingAudioTimingFiles = new ArrayList<>();
		List<MissingFileInfo> missingAudioFiles = new ArrayList<>();
		List<MissingFileInfo> wrongLocationAudioFiles = new ArrayList<>();
		
		for (BookCollection bc : app.getBookCollections()) {
			for (Book b : bc.getBooks()) {
				for (AudioInfo audio : b.getAudioInfoList()) {
					if (audio.hasTimingFilename()) {
						String timingFilename = CommonReaderFileManager.getFullTimingFilename(audio, app.getDataDir());
						if (StringUtils.isBlank(timingFilename)) {
							// file doesn't exist
							missingAudioTimingFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(), audio.getChapterNumber(), audio.getTimingFilename()));
						}
					}
					if (audio.hasAudioFile()) {
						// Check assets
						AudioFileInfo audioFileInfo = audio.getAudioFile();
						// Only audio whose source type is ASSETS is checked; other source types
						// are not checked here.
						if (audioFileInfo.getAudioSourceType() == AudioSourceType.ASSETS) {
							String audioFileName = CommonReaderFileManager.getFullAudioFilename(audioFileInfo, app.getDataDir());
							if (StringUtils.isBlank(audioFileName)) {
								// missing audio file
								missingAudioFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(), audio.getChapterNumber(), audioFileInfo.getFilename()));
							} else if (!FileUtils.pathStartsWith(audioFileName, audioFolder)) {
								// A blank result means the asset audio file was not found. A file
								// that is found but lies outside the audio folder lands in this
								// list.
								wrongLocationAudioFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(), audio.getChapterNumber(), audioFileInfo.getFilename()));
							}
						}
					}
				}
			}
		}

		if (missingAudioTimingFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : missingAudioTimingFiles) {
				// Each entry is printed with its filename, while the warning itself carries only
				// the collection, book ID and chapter.
				System.out.println("Timing file '" + info.filename + "' is not included in project data folder for book collection '" + info.bookCollection + "', book '" + info.bookId + "', chapter " + info.chapterNumber);
				String message = StringUtils.format(getString("Message_Build_Missing_Audio_Timing_File"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(85, message);
			}
		}
		if (missingAudioFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : missingAudioFiles) {
				System.out.println("Asset audio file '" + info.filename + "' is missing for book collection '" + info.bookCollection + "', book '" + info.bookId + "', chapter " + info.chapterNumber);
				String message = StringUtils.format(getString("Message_Build_Missing_Audio_File"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(86, message);
			}
		}
		if (wrongLocationAudioFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : wrongLocationAudioFiles) {
				System.out.println("Asset audio file '" + info.filename + "' is not included in project data folder for book collection '" + info.bookCollection + "', book '" + info.bookId + "', chapter " + info.chapterNumber);
				String message = StringUtils.format(getString("Message_Build_Missing_From_Audio_Folder"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(87, message);
			}
		}

		return ready;
	}

	/**
	 * Checks whether the provisioning profile's push notifications match the features that need them.
	 */
	@Override
	public ProvisionProfileValidationResult isProvisionProfilePushNotificationsValid(String provisioningProfile) {
		// VALID is the default and is kept when the profile's push capability matches what the
		// features need.
		ProvisionProfileValidationResult result = ProvisionProfileValidationResult.VALID;
		FirebaseConfig fbConfig = getAppDefinition().getAppConfig().getFirebaseConfig();
		boolean usingFirebaseMessaging = fbConfig.isUsingFirebaseMessaging();
		boolean usingVerseOfDay = getAppDefinition().getAppConfig().hasFeature("verse-of-the-day");
		boolean usingDailyReminder = getAppDefinition().getAppConfig().hasFeature("daily-reminder");
		BuildEnvironment build = getSettings().getBuildEnv();
		// Any one of verse of the day, daily reminder or Firebase Messaging needs push. A profile
		// without push gives MISSING. If none of them is used but the profile has push, the result
		// is EXTRA.
		if (usingVerseOfDay || usingDailyReminder || usingFirebaseMessaging) {
			if (!build.hasProvisioningProfilePushNotifications(provisioningProfile)) {
				result = ProvisionProfileValidationResult.MISSING;
			}
		} else {
			if (build.hasProvisioningProfilePushNotifications(provisioningProfile)) {
				result = ProvisionProfileValidationResult.EXTRA;

			}
		}
		return result;
	}
	
}
