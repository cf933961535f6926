/*
 * Decides whether a reader app is ready to build by running checks over its book collections,
 * books, audio files and assistant settings, adding a coded message to the shared BuildWarnings
 * for each problem found. buildActionsRequiredList starts from the parent class's result and only
 * ever lowers the ready flag, so any later check can fail the build but none can restore it. In
 * publish mode it also calls checkAudioTimingFilesPaths, which gathers MissingFileInfo records for
 * timing and asset audio files before reporting them. A separate override compares the app's
 * push-notification needs against a provisioning profile.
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
 * The CommonReaderAppChecker determines whether or not all information needed for building this
 * app has been supplied
 *
 */
public class CommonReaderAppChecker extends AppChecker {
	public CommonReaderAppChecker(Settings settings) {
		super(settings);
	}

	/**
	 * Container apps are only checked for holding no books, while other apps also get the
	 * collection, name, book ID, story image and audio checks; the assistant checks at the end run
	 * for both kinds. Returns false if any check failed, with the reasons left in warnings.
	 */
	@Override
	public boolean buildActionsRequiredList(AppPlatform platform,
			BuildWarnings warnings, AppCheckerOptions options) {
		boolean readyToBuild = super.buildActionsRequiredList(platform, warnings, options);
		AppLibrary library = (AppLibrary)getAppDefinition();
		if (library.getAppContainerType() == AppContainerType.CONTAINER) {
			BookCollection bc1 = library.getFirstBookCollection();
			// Only the first collection is inspected here, so books placed in a later collection
			// of a container app raise no warning from this check.
			if (bc1 != null && !bc1.getBooks().isEmpty()) {
				// for now we don't allow container apps to have books
				readyToBuild = false;
				warnings.add(200, getString("Message_Build_Books_In_Container"));
			}
		}
		else {
			// Radio station apps skip the empty-book checks entirely; in RAB mode only the first
			// collection must hold books, otherwise every collection must, each empty one reported
			// by its 1-based position.
			if (!library.hasRadioStation()) {
				if (getSettings().isRab()) {
					// Show error if no books
					BookCollection bc1 = library.getFirstBookCollection();
					if (bc1 == null || bc1.getBooks().isEmpty()) {
						readyToBuild = false;
						warnings.add(200, getString("Message_Build_Add_Books"));
					}
				}
				else {
					// Show error if any empty book collections exist
					int index = 1;
					for (BookCollection bc : library.getBookCollections()) {
						if (bc.getBooks().isEmpty()) {
							readyToBuild = false;
							warnings.add(208, getStringFormat("Message_Build_Book_Collection_Empty", index));
						}
						index++;
					}
				}
			}
			// Names only matter when there are two or more collections. The loop stops at the
			// first bad collection, so at most one naming warning is added: if collection 2 keeps
			// the default name and collection 3 has a blank short name, only the 203 message for
			// collection 2 appears. The default-name test runs before the blank tests.
			if (library.getBookCollections().size() > 1) {
				// Show error if any default, empty names or short names
				int index = 1;
				String defaultName = ((CommonReaderSettings)getSettings()).getDefaultBookCollectionName();
				for (BookCollection bc : library.getBookCollections()) {
					String bcName = bc.getName().getFirstText();
					String bcAbbrev = bc.getAbbrev().getFirstText();
					if (bcName.equals("Main Collection") ||
							bcName.equals(defaultName)) {
						readyToBuild = false;
						warnings.add(203, getStringFormat("Message_Build_Book_Collection_Names_Change_Default", index, bcName));
						break;
					}
					else if (StringUtils.isBlank(bcName)) {
						readyToBuild = false;
						warnings.add(201, getStringFormat("Message_Build_Book_Collection_Name", index));
						break;
					}
					else if (StringUtils.isBlank(bcAbbrev)) {
						readyToBuild = false;
						warnings.add(202, getStringFormat("Message_Build_Book_Collection_Short_Name", index));
						break;
					}
					index++;
				}
			}
			// Check for invalid book IDs
			for (BookCollection bc : library.getBookCollections()) {
				for (Book book : bc.getBooks()) {
					// Every invalid ID gets its own 205 warning; the loop does not stop at the
					// first one.
					if (!isBookIdValid(book.getBookId())) {
						String msg = getStringFormat("Message_Build_Book_Invalid_Id", book.getName(), book.getBookId());
						warnings.add(205, msg);
						readyToBuild = false;
					}
				}
			}

			// Check for missing story images
			for (BookCollection bc : library.getBookCollections()) {
				for (Book book : bc.getBooks()) {
					if (book.isStoryBook()) {
						for (ChapterConfig chapterConfig : book.getChapterConfigs()) {
							// Each chapter of a story book is checked for its image, so one book
							// can add several 209 warnings.
							if (CommonReaderFileManager.isStoryImageMissing(chapterConfig.getImageFilename(), bc, book, library)) {
									readyToBuild = false;
									String msg = getStringFormat("Message_Build_Book_Missing_Story_Image", chapterConfig.getImageFilename(), book.getName());
									warnings.add(209, msg);
								}
							}
						}
					}
				}

			boolean missingAudio = false;
			for (BookCollection bc : library.getBookCollections()) {
				// Check that an audio-only book has at least one audio file
				// (only the first such book found is reported)
				if (!missingAudio) {
					// Once missingAudio is set, later collections are skipped, and the break
					// leaves the current collection's loop.
					for (Book book : bc.getBooks()) {
						if (book.isAudioOnly() && !book.hasAudioFiles()) {
							readyToBuild = false;
							missingAudio = true;
							String msg;
							// The collection is named in the message only when there is more than
							// one, since otherwise the book name alone identifies it.
							if (library.getBookCollections().size() > 1) {
								msg = getStringFormat("Message_Build_Book_Add_Audio_Files_In_Book_Collection", book.getName(), bc.getFirstAbbrevOrName());
							}
							else {
								msg = getStringFormat("Message_Build_Book_Add_Audio_Files", book.getName());
							}
							warnings.add(204, msg);
							break;
						}
					}
				}
			}

			// Check for audio problems
			final boolean[] hasInvalidAudio = {false};
			// The flag is a one-element array because the anonymous visitor can only capture
			// effectively final locals but must still record a failure. The lambda passed as the
			// path resolver turns each stored filename into a full path under the library's data
			// directory.
			library.walkAudioFiles(new FileVisitor<AudioFileInfo>() {
				@Override
				public FileVisitResult visitFile(AudioFileInfo file, FilePathResolver resolver) throws IOException {
					String audioFilename = resolver.getFullFilename(file.getFilename());
					File audioFile = new File(audioFilename);
					// Files that do not exist on disk are skipped by both tests, so a missing file
					// produces no warning in this walk. The bitrate message shows the name without
					// its path, the webm message the full path.
					if (audioFile.exists() && AudioUtils.isVariableBitrate(audioFile)) {
						hasInvalidAudio[0] = true;
						warnings.add(206, String.format(CommonReaderAppChecker.this.getString("Message_Build_Audio_File_Convert_Variable_To_Constant_Bitrate"), FileUtils.filenameWithoutPath(file.getFilename())));
					}
					if (audioFile.exists() && StringUtils.getFilenameExt(audioFilename).equalsIgnoreCase("webm")) {
						if (AudioUtils.isInvalidWebm(audioFilename)) {
							hasInvalidAudio[0] = true;
							warnings.add(207, String.format(CommonReaderAppChecker.this.getString("Message_Build_Audio_File_Fix_File"), audioFilename));
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(AudioFileInfo file, FilePathResolver resolver, IOException exc) throws IOException {
					// A file that cannot be visited is ignored and the walk carries on.
					return FileVisitResult.CONTINUE;
				}
			}, (String filename)-> FileManager.getFullAudioFilename(filename, library.getDataDir()));
			if (hasInvalidAudio[0])
				readyToBuild = false;

			if (getMode() == AppCheckerMode.PUBLISH) {
				// Check that required timing files are included in project data folder
				readyToBuild = checkAudioTimingFilesPaths(warnings, readyToBuild);
			}
		}
		// Runs for container and non-container apps alike.
		if (library.getAssistant().isEnabled()) {
			Assistant assistant = library.getAssistant();
			if (assistant.getTasks().isEmpty()) {
				warnings.add(210, getString("Message_Build_Assistant_Tasks"));
				readyToBuild = false;
			}
			// The per-provider checks only run when at least one provider is enabled; otherwise
			// the single 211 warning stands in for them.
			AIProvider firstEnabledProvider = assistant.getFirstEnabledProvider();
			if (firstEnabledProvider == null) {
				warnings.add(211, getString("Message_Build_Assistant_Provider"));
				readyToBuild = false;
			}
			else {
				for (AIProvider provider : assistant.getProviders()) {
					if (provider.isEnabled()) {
						String providerName = provider.getProviderService().getDisplayName();
						// Client-credential providers need both a client ID and a secret; any
						// other method needs an API key. The model test runs regardless, and all
						// three use code 212, so a provider lacking both key and model adds two
						// 212 warnings.
						if (provider.getAuthenticationMethod() == AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS) {
							if (!provider.hasClientId() || !provider.hasClientSecret()) {
								String message = String.format(getString("Message_Build_Assistant_Provider_Client_Credentials"), providerName);
								warnings.add(212, message);
								readyToBuild = false;
							}
						}
						else if (!provider.hasApiKey()) {
							String message = String.format(getString("Message_Build_Assistant_Provider_API_Key"), providerName);
							warnings.add(212, message);
							readyToBuild = false;
						}
						if (!provider.hasModel()) {
							String message = String.format(getString("Message_Build_Assistant_Provider_Model"), providerName);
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
	 * Rejects blank IDs and IDs containing a period, comma or asterisk: "GEN" passes while "GEN.1"
	 * fails.
	 */
	private boolean isBookIdValid(String bookId) {
		return StringUtils.isNotBlank(bookId) && !bookId.contains(".") && !bookId.contains(",") && !bookId.contains("*");
	}

	/**
	 * Holds one problem found by checkAudioTimingFilesPaths: the collection's first abbreviation
	 * or name, the book ID, the chapter number and the stored filename. The filename only reaches
	 * the console output, not the warning text.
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
	 * Collects problems into three lists over all collections first, then reports them grouped by
	 * kind, each printed to the console and added as a warning: timing files under 85, missing
	 * asset audio under 86, asset audio outside the audio folder under 87. Returns the incoming
	 * flag unchanged when all lists are empty, otherwise false.
	 */
	private boolean checkAudioTimingFilesPaths(BuildWarnings warnings, boolean ready) {
		AppLibrary app = (AppLibrary)getAppDefinition();
		String audioFolder = FileUtils.fileSep(app.getDataDir(), "audio");
		List<MissingFileInfo> missingAudioTimingFiles = new ArrayList<>();
		List<MissingFileInfo> missingAudioFiles = new ArrayList<>();
		List<MissingFileInfo> wrongLocationAudioFiles = new ArrayList<>();
		for (BookCollection bc : app.getBookCollections()) {
			for (Book b : bc.getBooks()) {
				for (AudioInfo audio : b.getAudioInfoList()) {
					if (audio.hasTimingFilename()) {
						// A blank full name from the file manager is taken to mean the timing file
						// is not in the project data folder.
						String timingFilename = CommonReaderFileManager.getFullTimingFilename(audio, app.getDataDir());
						if (StringUtils.isBlank(timingFilename)) {
							missingAudioTimingFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(),
									audio.getChapterNumber(), audio.getTimingFilename()));
						}
					}
					if (audio.hasAudioFile()) {
						AudioFileInfo audioFileInfo = audio.getAudioFile();
						// Only audio whose source type is ASSETS is checked; other source types
						// are skipped.
						if (audioFileInfo.getAudioSourceType() == AudioSourceType.ASSETS) {
							String audioFileName = CommonReaderFileManager.getFullAudioFilename(audioFileInfo, app.getDataDir());
							if (StringUtils.isBlank(audioFileName)) {
								missingAudioFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(),
										audio.getChapterNumber(), audioFileInfo.getFilename()));
							}
							else {
								// A resolved file under dataDir/audio passes; one found anywhere
								// else is listed as being in the wrong location rather than
								// missing.
								if (!FileUtils.pathStartsWith(audioFileName, audioFolder)) {
									wrongLocationAudioFiles.add(new MissingFileInfo(bc.getFirstAbbrevOrName(), b.getBookId(),
											audio.getChapterNumber(), audioFileInfo.getFilename()));
								}
							}
						}
					}
				}
			}
		}
		if (missingAudioTimingFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : missingAudioTimingFiles) {
				System.out.println("Timing file '" + info.filename + "' is not included in project data folder" +
						" for book collection '" + info.bookCollection + "', book '"+ info.bookId + "', chapter " + info.chapterNumber);
				String message = String.format(getString("Message_Build_Missing_Audio_Timing_File"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(85, message);
			}
		}
		if (missingAudioFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : missingAudioFiles) {
				System.out.println("Asset audio file '" + info.filename + "' is missing" +
						" for book collection '" + info.bookCollection + "', book '"+ info.bookId + "', chapter " + info.chapterNumber);
				String message = String.format(getString("Message_Build_Missing_Audio_File"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(86, message);
			}
		}
		if (wrongLocationAudioFiles.size() > 0) {
			ready = false;
			for (MissingFileInfo info : wrongLocationAudioFiles) {
				System.out.println("Asset audio file '" + info.filename + "' is not included in project data folder" +
						" for book collection '" + info.bookCollection + "', book '"+ info.bookId + "', chapter " + info.chapterNumber);
				String message = String.format(getString("Message_Build_Missing_From_Audio_Folder"), info.bookCollection, info.bookId, info.chapterNumber);
				warnings.add(87, message);
			}
		}
		return ready;
	}

	/**
	 * Push notifications are needed when the app uses Firebase messaging or has the
	 * verse-of-the-day or daily-reminder feature. The result is MISSING when they are needed but
	 * the profile lacks them, EXTRA when they are not needed but the profile has them, and VALID
	 * otherwise; for example, an app with only daily-reminder and a profile without push gives
	 * MISSING.
	 */
	@Override
	public ProvisionProfileValidationResult isProvisionProfilePushNotificationsValid(String provisioningProfile) {
		AppChecker.ProvisionProfileValidationResult result = ProvisionProfileValidationResult.VALID;
		FirebaseConfig fbConfig = getAppDefinition().getAppConfig().getFirebaseConfig();
		boolean usingFirebaseMessaging = fbConfig.isUsingFirebaseMessaging();
		boolean usingVerseOfDay = getAppDefinition().getAppConfig().hasFeature("verse-of-the-day");
		boolean usingDailyReminder = getAppDefinition().getAppConfig().hasFeature("daily-reminder");
		BuildEnvironment build = getSettings().getBuildEnv();
		if( usingVerseOfDay || usingDailyReminder || usingFirebaseMessaging ) {
			if( !build.hasProvisioningProfilePushNotifications(provisioningProfile) )
				result = ProvisionProfileValidationResult.MISSING;
		} else if( build.hasProvisioningProfilePushNotifications(provisioningProfile) ) {
			result = ProvisionProfileValidationResult.EXTRA;
		}
		return result;
	}

}
