package org.renvaren.app.builder.common.reader.importing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;
import org.renvaren.app.lib.scripture.parser.paratext.ParatextFilenames;
import org.renvaren.app.lib.scripture.parser.paratext.booknames.BookNamesParser;
import org.renvaren.app.lib.scripture.parser.paratext.settings.ParatextProjectSettings;
import org.renvaren.app.lib.scripture.parser.paratext.settings.ParatextProjectSettingsParser;
import org.renvaren.app.lib.scripture.parser.paratext.terms.BiblicalLanguage;
import org.renvaren.app.lib.scripture.parser.paratext.terms.BiblicalTerm;
import org.renvaren.app.lib.scripture.parser.paratext.terms.BiblicalTerms;
import org.renvaren.app.lib.scripture.parser.paratext.terms.BiblicalTermsParser;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermLocalization;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermLocalizations;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermLocalizationsParser;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermRendering;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermRenderings;
import org.renvaren.app.lib.scripture.parser.paratext.terms.TermRenderingsParser;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationParser;

/**
 * Utilities for finding and reading Paratext project data.
 */
public class ParatextDataManager {
	//region Constants
	private static final String PARATEXT_9_PROJECTS_FOLDER_NAME = "My Paratext 9 Projects";
	private static final String PARATEXT_PROJECTS_FOLDER_NAME = "My Paratext Projects";
	private static final String PARATEXT_PROJECTS_ROOT_FOLDER_NAME = "Paratext Projects";
	// Project references can identify common Paratext versifications either by the names
	// used in the UI or by their short Paratext versification numbers.
	private static final String VERSIFICATION_ORIGINAL = "Original";
	private static final String VERSIFICATION_ENGLISH = "English";
	private static final String VERSIFICATION_KJV = "King James Version";
	private static final String VERSIFICATION_LXX = "Septuagint";
	private static final String VERSIFICATION_RUSSIAN_PROTESTANT = "Russian Protestant";
	private static final String VERSIFICATION_RUSSIAN_ORTHODOX = "Russian Orthodox";
	//endregion

	//region Members
	private final String mParatextProgramFilesDir;
	//endregion

	//region Constructor(s)
	public ParatextDataManager(String paratextProgramFilesDir) {
		mParatextProgramFilesDir = paratextProgramFilesDir;
	}
	//endregion

	//region Getters & Setters
	public String getParatextProgramFilesDir() { return mParatextProgramFilesDir; }
	private String getParatextTermListsFolder() { return fileSep(getParatextProgramFilesDir(), "Terms/Lists"); }
	//endregion

	//region Public methods
	/**
	 * Finds Paratext projects in a candidate projects root folder.
	 *
	 * @param rootFolder Candidate projects root folder.
	 * @return Detected Paratext project models.
	 */
	public static List<ParatextProjectInfo> findParatextProjects(String rootFolder) {
		List<ParatextProjectInfo> result = new ArrayList<>();
		// A missing or non-directory root gives an empty list rather than null.
		if (FileUtils.directoryExists(rootFolder)) {
			List<String> folders = FileUtilsCommon.getSubDirectoryList(rootFolder);
			if (folders != null) {
				// Sorting gives projects in folder-name order, which also orders first-seen
				// projects in findParatextProjectsInDefaultFolders.
				Collections.sort(folders);
				for (String folder : folders) {
					String projectFolder = fileSep(rootFolder, folder);
					if (hasParatextSettingsFile(projectFolder)) {
						result.add(readParatextProjectInfo(projectFolder));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether any supported Paratext projects root folder exists on this computer.
	 *
	 * @return {@code true} when a supported projects folder is found; otherwise {@code false}.
	 */
	public static boolean hasParatextProjectsFolderInDefaultFolders() {
		for (String folderPath : getDefaultParatextProjectsRootCandidates()) {
			if (FileUtils.directoryExists(folderPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds Paratext projects in the usual Paratext projects folders on the current computer.
	 *
	 * @return Detected Paratext project models, with duplicate project folders collapsed.
	 */
	public static List<ParatextProjectInfo> findParatextProjectsInDefaultFolders() {
		Map<String, ParatextProjectInfo> latestProjectsByFolderName = new LinkedHashMap<>();
		Map<String, Long> latestModifiedByFolderName = new LinkedHashMap<>();
		for (String folderPath : getDefaultParatextProjectsRootCandidates()) {
			if (FileUtils.directoryExists(folderPath)) {
				List<ParatextProjectInfo> projects = findParatextProjects(folderPath);
				for (ParatextProjectInfo project : projects) {
					// The same project folder name can appear in more than one candidate folder.
					// Keep only the most recently changed candidate.
					// Ties keep the earlier candidate, preserving the precedence
					// of the default folder list above.
					String projectFolderName = getProjectFolderNameKey(project);
					long lastModified = getProjectLastModified(project.getProjectFolderPath());
					Long latestModified = latestModifiedByFolderName.get(projectFolderName);
					// The strict greater-than keeps the first candidate on equal timestamps, so
					// folder order from getDefaultParatextProjectsRootCandidates decides ties. A
					// project whose timestamp is 0 is kept only if it is the first seen for that
					// name.
					if (latestModified == null || lastModified > latestModified) {
						latestProjectsByFolderName.put(projectFolderName, project);
						latestModifiedByFolderName.put(projectFolderName, lastModified);
					}
				}
			}
		}
		// LinkedHashMap keeps first-insertion order, so a later replacement keeps the position of
		// the first project seen with that name.
		return new ArrayList<>(latestProjectsByFolderName.values());
	}

	/**
	 * Gets the lower-case folder name used to match equivalent Paratext projects.
	 *
	 * @param project Paratext project to identify.
	 * @return Lower-case project folder name, or an empty string when unavailable.
	 */
	private static String getProjectFolderNameKey(ParatextProjectInfo project) {
		String result = "";
		if (project != null) {
			result = new File(project.getProjectFolderPath()).getName().toLowerCase(Locale.ROOT);
		}
		return result;
	}

	/**
	 * Gets the latest modification timestamp for a Paratext project folder.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @return Most recent file or folder timestamp found, or {@code 0} when unavailable.
	 */
	private static long getProjectLastModified(String projectFolder) {
		long result = 0L;
		if (StringUtils.isNotBlank(projectFolder)) {
			File folder = new File(projectFolder);
			// File.lastModified returns 0 for a missing or unreadable path, which Math.max below
			// treats as no information.
			result = folder.lastModified();
			List<String> filenames = FileUtilsCommon.getFilenamesInFolder(projectFolder);
			if (filenames != null) {
				// The folder timestamp may not reflect file changes, so use child timestamps too.
				for (String filename : filenames) {
					// Only direct children are checked; changes inside subfolders such as gather
					// do not raise the timestamp unless they changed the subfolder's own time.
					File file = new File(fileSep(projectFolder, filename));
					result = Math.max(result, file.lastModified());
				}
			}
		}
		return result;
	}

	/**
	 * Gets default Paratext projects folder candidates for the current computer.
	 *
	 * <p>On macOS, user folders are checked first. Then each drive root is checked for the
	 * Paratext 9, older and plain projects folder names, followed by each drive's
	 * Users/&lt;user&gt;/Documents folder. Candidates that do not exist are ignored by callers.</p>
	 *
	 * @return Candidate folders that might contain Paratext projects.
	 */
	private static List<String> getDefaultParatextProjectsRootCandidates() {
		List<String> result = new ArrayList<>();
		// listRoots may return null; then only the macOS user folders are candidates.
		File[] roots = File.listRoots();
		// macOS user folders come first, so on equal timestamps their projects win over drive-root
		// copies.
		if (OsUtils.isMac()) {
			addMacUserProjectFolders(result);
		}
		if (roots != null) {
			addDriveRootProjectFolders(result, roots, PARATEXT_9_PROJECTS_FOLDER_NAME);
			addDriveRootProjectFolders(result, roots, PARATEXT_PROJECTS_FOLDER_NAME);
			addDriveRootProjectFolders(result, roots, PARATEXT_PROJECTS_ROOT_FOLDER_NAME);
			addUserDocumentsProjectFolders(result, roots);
		}
		return result;
	}

	/**
	 * Adds Paratext project folders beneath one or more drive roots.
	 *
	 * @param folders Candidate folder list to update.
	 * @param roots Drive roots to check.
	 * @param folderName Paratext projects folder name.
	 */
	private static void addDriveRootProjectFolders(List<String> folders, File[] roots, String folderName) {
		for (File root : roots) {
			folders.add(new File(root, folderName).getPath());
		}
	}

	/**
	 * Adds likely macOS project folders for the signed-in OS user.
	 *
	 * @param folders Candidate folder list to update.
	 */
	private static void addMacUserProjectFolders(List<String> folders) {
		// The home folder and /Users/<user name> may differ, so check both.
		String userHome = System.getProperty("user.home");
		if (StringUtils.isNotBlank(userHome)) {
			addMacProjectFolders(folders, new File(userHome));
		}

		String userName = System.getProperty("user.name");
		if (StringUtils.isNotBlank(userName)) {
			// Builds /Users/<user name> from the filesystem root, which can differ from user.home.
			File usersFolder = new File(File.separator, "Users");
			File userFolder = new File(usersFolder, userName);
			addMacProjectFolders(folders, userFolder);
		}
	}

	/**
	 * Adds likely macOS Paratext project folders beneath a user folder.
	 *
	 * @param folders Candidate folder list to update.
	 * @param userFolder User folder containing common project folder locations.
	 */
	private static void addMacProjectFolders(List<String> folders, File userFolder) {
		addProjectFolderIfMissing(folders, userFolder, PARATEXT_9_PROJECTS_FOLDER_NAME);
		addProjectFolderIfMissing(folders, userFolder, PARATEXT_PROJECTS_FOLDER_NAME);

		File documentsFolder = new File(userFolder, "Documents");
		addProjectFolderIfMissing(folders, documentsFolder, PARATEXT_9_PROJECTS_FOLDER_NAME);
		addProjectFolderIfMissing(folders, documentsFolder, PARATEXT_PROJECTS_FOLDER_NAME);
	}

	/**
	 * Adds a candidate folder if it is not already present in the list.
	 *
	 * @param folders Candidate folder list to update.
	 * @param parentFolder Parent folder to check.
	 * @param folderName Folder to append beneath the parent folder.
	 */
	private static void addProjectFolderIfMissing(List<String> folders, File parentFolder, String folderName) {
		String folderPath = new File(parentFolder, folderName).getPath();
		// Deduplicates because user.home and /Users/<user name> often point to the same folder;
		// drive-root and Documents additions below are not deduplicated.
		if (!folders.contains(folderPath)) {
			folders.add(folderPath);
		}
	}

    /**
     * Adds likely Windows projects folders under each drive's Users/&lt;user&gt;/Documents folder.
     *
     * @param folders Candidate folder list to update.
     * @param roots Drive roots to check.
     */
    private static void addUserDocumentsProjectFolders(List<String> folders, File[] roots) {
        String userName = System.getProperty("user.name");
        if (StringUtils.isNotBlank(userName)) {
            for (File root : roots) {
                File usersFolder = new File(root, "Users");
                File userFolder = new File(usersFolder, userName);
                File documentsFolder = new File(userFolder, "Documents");
                // Only the older projects folder name is looked for under Documents here.
                folders.add(new File(documentsFolder, PARATEXT_PROJECTS_FOLDER_NAME).getPath());
            }
        }
    }

	/**
	 * Gets DBL book names from a Paratext BookNames.xml file.
	 *
	 * @param dir Directory containing BookNames.xml.
	 * @return Book names model, or null when BookNames.xml is missing.
	 */
	public static DblBookNames getBookNamesFromParatextBookNamesFile(String dir) {
		DblBookNames bookNames = null;
		String filename = fileSep(dir, "BookNames.xml");
		// A missing BookNames.xml gives null rather than an empty model.
		if (FileUtils.fileExists(filename)) {
			bookNames = new DblBookNames();
			BookNamesParser parser = new BookNamesParser();
			parser.setBookNames(bookNames);
			parser.parseFile(filename);
		}
		return bookNames;
	}

	/**
	 * Reads Paratext project settings from Settings.xml or gather/*.ssf.
	 *
	 * @param projectDir Paratext project directory.
	 * @return Paratext project settings model.
	 */
	public static ParatextProjectSettings readParatextProjectSettings(String projectDir) {
		// An empty settings object is returned when no settings file exists, so getters may return
		// null; getSettingsValue converts those to empty strings.
		ParatextProjectSettings projSettings = new ParatextProjectSettings();

		String settingsFilename = findParatextSettingsFilename(projectDir);
		if (FileUtils.fileExists(settingsFilename)) {
			ParatextProjectSettingsParser parser = new ParatextProjectSettingsParser();
			parser.setProjectSettings(projSettings);
			parser.parseFile(settingsFilename);
		}

		return projSettings;
	}

	/**
	 * Reads a Paratext project's versification using the project settings and versification file.
	 *
	 * <p>Project-folder .vrs files are checked first. If none is found, the bundled copy is used for
	 * common Paratext versifications.</p>
	 *
	 * @param projectInfo Paratext project model.
	 * @return Versification data, or null when the versification file cannot be found.
	 */
	public static Versification readParatextProjectVersification(ParatextProjectInfo projectInfo) {
		Versification result = null;
		if (projectInfo != null) {
			ParatextProjectSettings settings = readParatextProjectSettings(projectInfo.getProjectFolderPath());
			String versificationName = settings.getVersification();
			result = readVersificationFromProject(projectInfo.getProjectFolderPath(), versificationName);
			// Project-folder files win over bundled ones; the bundled copy is used only when no
			// file was found or the found file was empty.
			if (result == null) {
				result = readBundledVersification(versificationName);
			}
		}
		return result;
	}

	/**
	 * Finds Paratext Biblical text and notes files in a Paratext project folder.
	 *
	 * <p>Paratext may use SFM, SFC, USFM, PTX, or PTW source file extensions, depending on
	 * project type and Paratext version.</p>
	 *
	 * @param projectInfo Paratext project model.
	 * @return Text/notes files found in the project folder.
	 */
	public static List<File> findParatextProjectBookFiles(ParatextProjectInfo projectInfo) {
		List<File> result = new ArrayList<>();
		for (ParatextBookInfo bookInfo : findParatextProjectBooks(projectInfo)) {
			result.add(bookInfo.getBookFile());
		}
		return result;
	}

	/**
	 * Finds and models Paratext Biblical text and notes files in a Paratext project folder.
	 *
	 * <p>Paratext may use SFM, SFC, USFM, PTX, or PTW source file extensions, depending on
	 * project type and Paratext version.</p>
	 *
	 * @param projectInfo Paratext project model.
	 * @return Book/notes models found in the project folder.
	 */
	public static List<ParatextBookInfo> findParatextProjectBooks(ParatextProjectInfo projectInfo) {
		List<ParatextBookInfo> result = new ArrayList<>();
		if (projectInfo != null) {
			String projectFolder = projectInfo.getProjectFolderPath();
			if (FileUtils.directoryExists(projectFolder)) {
				List<String> filenames = FileUtilsCommon.getFilenamesInFolder(projectFolder);
				if (filenames != null) {
					// Pre-sorting filenames fixes the order before the book sort, which also keeps
					// equal comparisons stable.
					Collections.sort(filenames);
					for (String filename : filenames) {
						File file = new File(fileSep(projectFolder, filename));
						String bookId = getBookIdFromParatextBookFile(file);
						if (StringUtils.isNotBlank(bookId)) {
							// Bible books take a localized name from StringManager; other
							// recognised books use the English name from BookCodes.
							String bookName = BookCodes.isBibleBook(bookId) ?
								StringManager.INSTANCE.getString("Bible_Book_" + bookId) :
								BookCodes.getEnglishBookNameFromBookCode(bookId);
							result.add(new ParatextBookInfo(projectInfo, file, bookId, bookName));
						}
					}
				}

				// Sorting by book order puts books in canonical sequence; files with the same book
				// ID fall back to case-insensitive filename order so the result is deterministic.
				result.sort((book1, book2) -> {
					int comparison = Integer.compare(
						BookCodes.getSortIndexFromBookCode(book1.getBookId()),
						BookCodes.getSortIndexFromBookCode(book2.getBookId()));
					if (comparison == 0) {
						comparison = book1.getFilename().compareToIgnoreCase(book2.getFilename());
					}
					return comparison;
				});
			}
		}
		return result;
	}

	public static void updateParatextBookContentProgress(List<ParatextBookInfo> books, ParatextProjectInfo projectInfo) {
		// Read once per project and shared by all books; it may be null when no versification is
		// found, and is passed on as is.
		Versification versification = readParatextProjectVersification(projectInfo);
		for (ParatextBookInfo bookInfo : books) {
			// Bible books report verse progress and a zero word count; other books report zero
			// verses and a word count, so only one measure is set per book.
			if (bookInfo.isBibleBook()) {
				ParatextBookContentParser.VerseContentProgress progress = ParatextBookContentParser.getVerseContentProgress(
					bookInfo.getBookFile(), bookInfo.getBookId(), versification);
				bookInfo.setVerseContentProgress(progress.getVersesWithContent(),
					progress.getTotalVerses());
				bookInfo.setWordCount(0);
			} else {
				bookInfo.setVerseContentProgress(0, 0);
				bookInfo.setWordCount(ParatextBookContentParser.countBookWords(bookInfo.getBookFile()));
			}
		}
	}

	/**
	 * Gets the book ID from a USFM/SFM-like file's leading \id marker.
	 *
	 * @param file File to inspect.
	 * @return Book ID when a recognized \id marker is found; otherwise an empty string.
	 */
	private static String getBookIdFromParatextBookFile(File file) {
		String ext = StringUtils.getFilenameExt(file.getName()).toLowerCase(Locale.ROOT);
		if (ext.equals("sfm") || ext.equals("sfc") || ext.equals("usfm") || ext.equals("ptx") || ext.equals("ptw")) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				int linesRead = 0;
				// The linesRead limit is checked after readLine, so at most five lines are
				// examined; an \id marker on the sixth line or later yields no book ID and the
				// file is skipped.
				while ((line = reader.readLine()) != null && linesRead < 5) {
					linesRead++;
					line = StringUtils.removeUTF8BOM(line).trim();
					if (line.startsWith("\\id ")) {
						// Takes the first whitespace-delimited token after "\id " and upper-cases
						// it, so "\id gen Genesis draft" gives "GEN"; an unrecognised code returns
						// an empty string rather than continuing to later lines.
						String bookId = line.substring(4).trim().split("\\s")[0].toUpperCase(Locale.ROOT);
						return BookCodes.isRecognisedBookId(bookId) ? bookId : "";
					}
				}
			} catch (IOException ex) {
				// Ignore unreadable files; they should not stop project-level discovery.
			}
		}
		return "";
	}

	/**
	 * Reads a versification from a .vrs file found in the project folder.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param versificationName Paratext versification name or custom .vrs file name from project settings.
	 * @return Versification data, or null when the versification file cannot be found.
	 */
	private static Versification readVersificationFromProject(String projectFolder, String versificationName) {
		Versification result = null;
		String vrsFilename = findProjectVersificationFilename(projectFolder, versificationName);
		if (StringUtils.isNotBlank(vrsFilename)) {
			result = parseVersification(FileUtils.readFileToStringList(vrsFilename));
		}
		return result;
	}

	/**
	 * Finds the Paratext project's versification file, if present in the project folder.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param versificationName Paratext versification name or custom .vrs file name from project settings.
	 * @return The path of the versification file, or an empty string when unavailable.
	 */
	private static String findProjectVersificationFilename(String projectFolder, String versificationName) {
		String result = "";
		if (StringUtils.isNotBlank(projectFolder) && FileUtils.directoryExists(projectFolder)) {
			result = findExplicitVersificationFilename(projectFolder, versificationName);
			if (StringUtils.isBlank(result)) {
				result = findMatchingVersificationFileInFolder(projectFolder, versificationName);
			}
		}
		return result;
	}

	/**
	 * Finds an explicitly named project versification file.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param versificationName Paratext versification name or custom .vrs file name from project settings.
	 * @return The path of the versification file, or an empty string when unavailable.
	 */
	private static String findExplicitVersificationFilename(String projectFolder, String versificationName) {
		String result = "";
		if (StringUtils.isNotBlank(versificationName)) {
			// A relative setting is resolved against the process working directory here, before
			// the project folder is tried.
			File vrsFile = new File(versificationName);
			if (vrsFile.isFile()) {
				// The setting may already be a path to a specific .vrs file.
				result = vrsFile.getPath();
			} else {
				result = getExistingFilePath(projectFolder, versificationName);
				// Appends ".vrs" only when absent, so "Custom" tries Custom then Custom.vrs, while
				// "Custom.vrs" is tried once.
				if (StringUtils.isBlank(result) && !versificationName.toLowerCase(Locale.ROOT).endsWith(".vrs")) {
					result = getExistingFilePath(projectFolder, versificationName + ".vrs");
				}
			}
		}
		return result;
	}

	/**
	 * Gets the path for a filename when it exists in a folder.
	 *
	 * @param folder Folder to check.
	 * @param filename Filename or relative filename to check.
	 * @return The full existing file path, or an empty string when not present.
	 */
	private static String getExistingFilePath(String folder, String filename) {
		String result = "";
		String path = fileSep(folder, filename);
		if (FileUtils.fileExists(path)) {
			result = path;
		}
		return result;
	}

	/**
	 * Finds candidate project-folder versification files whose names or titles match the setting.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param versificationName Paratext versification name from project settings.
	 * @return The path of a matching versification file, or an empty string when unavailable.
	 */
	private static String findMatchingVersificationFileInFolder(String projectFolder, String versificationName) {
		String result = "";
		List<String> filenames = FileUtilsCommon.getFilenamesInFolder(projectFolder);
		List<String> vrsFilenames = new ArrayList<>();
		if (filenames != null) {
			for (String filename : filenames) {
				if (filename.toLowerCase(Locale.ROOT).endsWith(".vrs")) {
					vrsFilenames.add(filename);
				}
			}
		}

		if (!vrsFilenames.isEmpty()) {
			result = findMatchingVersificationFileByName(projectFolder, vrsFilenames, versificationName);
			if (StringUtils.isBlank(result)) {
				result = findMatchingVersificationFileByTitle(projectFolder, vrsFilenames, versificationName);
			}
			// With exactly one .vrs file in the folder it is used even when neither its name nor
			// its title matches, including when the setting is blank.
			if (StringUtils.isBlank(result) && vrsFilenames.size() == 1) {
				result = fileSep(projectFolder, vrsFilenames.get(0));
			}
		}
		return result;
	}

	/**
	 * Finds a project-folder versification file by filename, ignoring case and common filename variations.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param vrsFilenames Candidate .vrs filenames in the project folder.
	 * @param versificationName Paratext versification name from project settings.
	 * @return The path of a matching versification file, or an empty string when unavailable.
	 */
	private static String findMatchingVersificationFileByName(String projectFolder, List<String> vrsFilenames,
		String versificationName) {
		String result = "";
		String normalizedVersificationName = normalizeVersificationName(versificationName);
		if (StringUtils.isNotBlank(normalizedVersificationName)) {
			for (String filename : vrsFilenames) {
				String filenameWithoutExt = StringUtils.filenameWithoutExt(filename);
				if (normalizeVersificationName(filenameWithoutExt).equals(normalizedVersificationName)) {
					result = fileSep(projectFolder, filename);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds a project-folder .vrs file by its Versification title line.
	 *
	 * @param projectFolder Paratext project folder path.
	 * @param vrsFilenames Candidate .vrs filenames in the project folder.
	 * @param versificationName Paratext versification name from project settings.
	 * @return The path of a matching versification file, or an empty string when unavailable.
	 */
	private static String findMatchingVersificationFileByTitle(String projectFolder, List<String> vrsFilenames,
		String versificationName) {
		String result = "";
		String normalizedVersificationName = normalizeVersificationName(versificationName);
		if (StringUtils.isNotBlank(normalizedVersificationName)) {
			for (String filename : vrsFilenames) {
				String path = fileSep(projectFolder, filename);
				String title = getVersificationTitle(FileUtils.readFileToStringList(path));
				if (normalizeVersificationName(title).equals(normalizedVersificationName)) {
					result = path;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the value of the Paratext versification title comment line from a .vrs file.
	 *
	 * @param lines Lines read from a .vrs file.
	 * @return The versification title, or an empty string when unavailable.
	 */
	private static String getVersificationTitle(List<String> lines) {
		String result = "";
		if (lines != null) {
			for (String line : lines) {
				// Only the first line starting with "# Versification" is read; the loop stops
				// there even when it holds no quoted title.
				if (line.startsWith("# Versification")) {
					int firstQuote = line.indexOf('"');
					int lastQuote = line.lastIndexOf('"');
					// Takes text between the first and last double quote, so # Versification
					// "English" gives English; one quote gives an empty title.
					if (firstQuote >= 0 && lastQuote > firstQuote) {
						result = line.substring(firstQuote + 1, lastQuote);
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reads a bundled known Paratext versification when that versification is not found in the
	 * project folder.
	 *
	 * @param versificationName Paratext versification name or short identifier from project settings.
	 * @return Versification data, or null when unavailable.
	 */
	private static Versification readBundledVersification(String versificationName) {
		Versification result = null;
		String resourceName = getBundledVersificationResourceName(versificationName);
		if (StringUtils.isNotBlank(resourceName)) {
			result = parseVersification(readResourceLines(resourceName));
		}
		return result;
	}

	/**
	 * Maps common Paratext versification names and short identifiers to bundled .vrs resources.
	 *
	 * @param versificationName Paratext versification name or short identifier from project settings.
	 * @return The bundled .vrs resource name, or an empty string when unavailable.
	 */
	private static String getBundledVersificationResourceName(String versificationName) {
		// Comparisons use normalized names, so the short forms must stay lower-case alphanumeric;
		// a blank setting normalizes to an empty string and matches no branch.
		String result = "";
		String normalizedName = normalizeVersificationName(versificationName);
		if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_ORIGINAL)) ||
			normalizedName.equals("org") || normalizedName.equals("1")) {
			result = "/versification/org.vrs";
		} else if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_ENGLISH)) ||
			normalizedName.equals("eng") || normalizedName.equals("4")) {
			result = "/versification/eng.vrs";
		} else if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_KJV)) ||
			normalizedName.equals("kjv")) {
			result = "/versification/kjv.vrs";
		} else if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_LXX)) ||
			normalizedName.equals("lxx") || normalizedName.equals("2")) {
			result = "/versification/lxx.vrs";
		} else if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_RUSSIAN_PROTESTANT)) ||
			normalizedName.equals("rsc") || normalizedName.equals("5")) {
			result = "/versification/rsc.vrs";
		} else if (normalizedName.equals(normalizeVersificationName(VERSIFICATION_RUSSIAN_ORTHODOX)) ||
			normalizedName.equals("rso") || normalizedName.equals("6")) {
			result = "/versification/rso.vrs";
		}
		return result;
	}

	/**
	 * Normalizes a versification name or filename for comparison.
	 *
	 * @param value Versification value to normalize.
	 * @return Lower-case alphanumeric value without filename extension or path separators.
	 */
	private static String normalizeVersificationName(String value) {
		String result = "";
		if (StringUtils.isNotBlank(value)) {
			// Drops the extension before stripping non-alphanumerics, so "King James Version.vrs"
			// and "king-james_version" both become "kingjamesversion". A value with a dot in it
			// loses everything after the last dot.
			result = StringUtils.filenameWithoutExt(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		}
		return result;
	}

	/**
	 * Reads a text resource into lines.
	 *
	 * @param resourceName Resource path.
	 * @return Lines read from the resource, or an empty list when unavailable.
	 */
	private static List<String> readResourceLines(String resourceName) {
		List<String> result = new ArrayList<>();
		// getResourceAsStream returns null for a missing resource, giving an empty list, which
		// parseVersification turns into null.
		try (InputStream stream = ParatextDataManager.class.getResourceAsStream(resourceName)) {
			if (stream != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						result.add(line);
					}
				}
			}
		} catch (IOException ex) {
			// Missing bundled resources should be treated as unavailable, not fatal.
		}
		return result;
	}

	/**
	 * Parses versification data from lines read from a .vrs file.
	 *
	 * @param lines Versification file lines.
	 * @return Versification data, or null when no lines were provided.
	 */
	private static Versification parseVersification(List<String> lines) {
		Versification result = null;
		// An empty file or missing resource yields null rather than an empty Versification, so
		// callers can fall back to the bundled copy.
		if (lines != null && !lines.isEmpty()) {
			result = new Versification();
			VersificationParser parser = new VersificationParser(result);
			parser.parse(lines);
		}
		return result;
	}

	/**
	 * Reads basic discovery information for an importable Paratext project.
	 *
	 * @param projectFolder Paratext project directory.
	 * @return Paratext project model.
	 */
	private static ParatextProjectInfo readParatextProjectInfo(String projectFolder) {
		ParatextProjectSettings settings = readParatextProjectSettings(projectFolder);
		return new ParatextProjectInfo(projectFolder, getSettingsValue(settings.getName()),
			getSettingsValue(settings.getFullName()), getSettingsValue(settings.getLanguage()),
			getSettingsValue(settings.getLanguageIsoCode()));
	}

	/**
	 * Gets a string setting value, converting null to an empty string.
	 *
	 * @param value Paratext setting value.
	 * @return Setting value, or an empty string when no value was read.
	 */
	private static String getSettingsValue(String value) {
		return StringUtils.nullToEmpty(value);
	}

	/**
	 * Checks whether a Paratext project folder contains a project settings file.
	 *
	 * @param projectDir Paratext project directory.
	 * @return True when the project has an existing project settings file.
	 */
	private static boolean hasParatextSettingsFile(String projectDir) {
		String settingsFilename = findParatextSettingsFilename(projectDir);
		return FileUtils.fileExists(settingsFilename);
	}

	/**
	 * Finds a Paratext project settings file in a project folder.
	 *
	 * @param projectDir Paratext project directory.
	 * @return Paratext settings filename, which may not exist.
	 */
	private static String findParatextSettingsFilename(String projectDir) {
		// Settings.xml is preferred; otherwise the first .ssf in gather, in listing order, is
		// used. The returned path may still not exist, so callers must check it.
		String settingsFilename = fileSep(projectDir, "Settings.xml");
		if (!FileUtils.fileExists(settingsFilename)) {
			String gatherDir = fileSep(projectDir, "gather");
			if (FileUtils.directoryExists(gatherDir)) {
				List<String> filenames = FileUtilsCommon.getFilenamesInFolder(gatherDir);
				if (filenames != null) {
					for (String filename : filenames) {
						// Uses the default locale for lower-casing, unlike the Locale.ROOT calls
						// elsewhere in this class.
						if (filename.toLowerCase().endsWith(".ssf")) {
							settingsFilename = fileSep(gatherDir, filename);
							break;
						}
					}
				}
			}
		}
		return settingsFilename;
	}

	public void convertBiblicalTermsToLIFT(String projectFolder, BiblicalLanguage biblicalLanguage, String outputLiftFilename) {
		String termsFilename = fileSep(projectFolder, "ProjectBiblicalTerms.xml");
		String renderingFilename = fileSep(projectFolder, "TermRenderings.xml");
		fileSep(getParatextTermListsFolder(), "AllBiblicalTerms.xml");
		// Read biblical terms for the given project.
		BiblicalTerms biblicalTerms = new BiblicalTerms();
		BiblicalTermsParser termsParser = new BiblicalTermsParser();
		termsParser.setBiblicalTerms(biblicalTerms);
		termsParser.parseFile(termsFilename);

		// French localizations are merged into the terms before output.
		addTermLocalizations(biblicalTerms, "fr");

		// Read term renderings for the given project.
		TermRenderings renderings = new TermRenderings();
		TermRenderingsParser renderingsParser = new TermRenderingsParser();
		renderingsParser.setTermRenderings(renderings);
		renderingsParser.parseFile(renderingFilename);

		List<String> liftLines = new ArrayList<>();
		liftLines.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		liftLines.add("<lift producer=\"SIL App Builders\" version=\"0.13\">");

		String langTag = getLanguageTag(biblicalLanguage);

		for (BiblicalTerm term : biblicalTerms) {
			// Only terms of the requested biblical language are written; the others in the project
			// list are skipped.
			if (term.getLanguage() == biblicalLanguage) {
				TermRendering rendering = renderings.getRendering(term.getId());
				if (rendering != null) {
					// Terms without a rendering, or with only a guessed one, are left out of the
					// LIFT output.
					if (rendering.hasRendering() && !rendering.isGuess()) {
						String gloss = rendering.getRenderings();
						// A leading parenthesized part is taken as a transliteration, so "(elohim)
						// God||gods" sets transliteration "elohim" and leaves "God||gods" as the
						// gloss.
						if (gloss.startsWith("(")) {
							int pos = gloss.indexOf(")");
							if (pos > 0) {
								String transliteration = gloss.substring(1, pos).trim();
								term.setTransliteration(transliteration);
								gloss = gloss.substring(pos+1).trim();
							}
						}
						addEntryLines(term, liftLines, langTag, gloss);
					}
				}
			}
		}

		liftLines.add("</lift>");
		FileUtilsCommon.writeToFile(liftLines, outputLiftFilename);
	}

	private static String fileSep(String folder, String filename) {
		return FileUtils.fileSep(folder, filename);
	}
	private static void addEntryLines(BiblicalTerm term, List<String> liftLines, String langTag, String gloss) {
		liftLines.add("<entry>");
		liftLines.add("<lexical-unit>");
		// The term ID is used as the lexical form, tagged with the biblical language tag; the
		// transliteration uses the same tag with the Latin script subtag.
		liftLines.add("  <form lang=\"" + langTag + "\"><text>" + encodeForXml(term.getId()) + "</text></form>");
		if (term.hasTransliteration()) {
			liftLines.add("  <form lang=\"" + langTag + "-Latn\"><text>" + encodeForXml(term.getTransliteration()) + "</text></form>");
		}
		liftLines.add("</lexical-unit>");
		List<String> glosses = splitGlosses(gloss);
		for (String glossItem : glosses) {
			liftLines.add("<sense>");
			liftLines.add("  <gloss lang=\"bm\"><text>" + encodeForXml(glossItem) + "</text></gloss>");
			liftLines.add("</sense>");
		}
		liftLines.add("</entry>");
		liftLines.add("");
	}
	private static List<String> splitGlosses(String gloss) {
		// Renderings are separated by "||"; "God || gods ||" gives two senses, and blank parts are
		// dropped, so an entry may have no sense.
		String[] parts = gloss.split("\\|\\|");
		List<String> result = new ArrayList<>();
		for (String part : parts) {
			String glossToAdd = part.trim();
			if (StringUtils.isNotBlank(glossToAdd)) {
				result.add(glossToAdd);
			}
		}
		return result;
	}

	private void addTermLocalizations(BiblicalTerms biblicalTerms, String lang) {
		String localizationsFilename = ParatextFilenames.getBiblicalTermLocalizationFilename(lang);
		if (StringUtils.isNotBlank(localizationsFilename)) {
			// A missing localization file leaves the terms unchanged.
			String fullFilename = fileSep(getParatextTermListsFolder(), localizationsFilename);
			if (FileUtils.fileExists(fullFilename)) {
				TermLocalizations localizations = new TermLocalizations();
				TermLocalizationsParser parser = new TermLocalizationsParser();
				parser.setLocalizations(localizations);
				parser.parseFile(fullFilename);
				for (TermLocalization localization : localizations) {
					BiblicalTerm term = biblicalTerms.getTerm(localization.getId());
					if (term != null) {
						if (localization.hasGloss()) {
							// addOrModify on the gloss and definition replaces any existing value
							// for this language.
							term.getGloss().addOrModify(lang, localization.getGloss());
						}
						if (localization.hasDefinition()) {
							term.getDefinition().addOrModify(lang, localization.getDefinition());
						}
					}
				}
			}
		}
	}
	private static String getLanguageTag(BiblicalLanguage biblicalLanguage) {
		String tag = "";
		// An unlisted language leaves the tag empty, producing lang="" in the output.
		switch (biblicalLanguage) {
			case HEBREW:
				tag = "he";
				break;
			case GREEK:
				tag ="grc";
				break;
			case ARAMAIC:
				tag = "arc";
				break;
		}
		return tag;
	}

	protected static String encodeForXml(String input) {
		return StringUtils.encodeForXml(input);
	}

	//endregion
}
