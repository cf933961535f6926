/*
 * Adds scripture-app checks to the common reader checks, building up a ready flag and numbered
 * build warnings. It starts from the superclass result. For PWA builds it then checks the
 * sub-directory and, for each book collection, the language tag, ID characters, encryption and
 * default book IDs. Unless the build is offline, it checks BibleBrain access for each FCBH audio
 * source, and finally it requires every plan to have a title. A failed check sets ready to false
 * and nothing sets it back to true, so all problems are reported in one pass.
 */
package org.renvaren.app.builder.scripture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.common.AppCheckerOptions;
import org.renvaren.app.builder.common.reader.CommonReaderAppChecker;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.plans.Plan;

public class SabAppChecker extends CommonReaderAppChecker {

	public SabAppChecker(Settings settings) {
		super(settings);
	}

	@Override
	public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions options) {
		boolean ready = super.buildActionsRequiredList(platform, warnings, options);
		// The cast throws if the app definition is not an AppLibrary.
		AppLibrary app = (AppLibrary) getAppDefinition();

		if (platform == AppPlatform.PWA) {
			// Check that app-sub-directory starts with "/" and doesn't end with "/".
			String subDirectory = app.getPwaSettings().getSubDirectory();
			// A blank value is allowed; "/bible" passes, while "bible", "/bible/" and "/" alone
			// fail.
			if (StringUtils.isNotBlank(subDirectory) && (!subDirectory.startsWith("/") || subDirectory.endsWith("/"))) {
				ready = false;
				String message = getString("Message_Build_PWA_Sub_Directory");
				warnings.add(106, message);
			}

			// Every check runs for every collection, so one collection can add several warnings.
			for (BookCollection bc : app.getBookCollections()) {
				if (!bc.getWritingSystem().hasBCP47LanguageTag()) {
					ready = false;
					String message = StringUtils.format(getString("Message_Build_Book_Collection_Language_Tag"), bc.getFirstAbbrevOrName());
					warnings.add(102, message);
				}
				// matches() needs the whole ID to be letters, digits, spaces or hyphens; an empty
				// ID fails because + needs at least one character.
				if (!bc.getId().matches("[A-Za-z0-9 -]+")) { // Make sure only normal ASCII chars.
					ready = false;
					String message = StringUtils.format(getString("Message_Build_Book_Collection_Id"), bc.getFirstAbbrevOrName());
					warnings.add(103, message);
				}
				if (bc.hasEncryptedBooks()) {
					ready = false;
					String message = StringUtils.format(getString("Message_Build_PWA_Book_Encrypted"), bc.getFirstAbbrevOrName());
					warnings.add(107, message);
				}
				// Failing IDs are gathered so that each rule gives one warning per collection,
				// listing them joined by ", ".
				ArrayList<String> bookIdsLength = new ArrayList<>();
				ArrayList<String> bookIdsPattern = new ArrayList<>();
				for (Book b : bc.getBooks()) {
					// Only check default books.
					if (b.getBookType() == BookType.DEFAULT) {
						// Lengths 2 to 32 pass; the pattern allows only upper-case letters, digits
						// and underscores, so "gen" fails the pattern and "a" fails both.
						if (b.getBookId().length() < 2 || b.getBookId().length() > 32) {
							bookIdsLength.add(b.getBookId());
						}
						if (!b.getBookId().matches("^[A-Z0-9_]+$")) {
							bookIdsPattern.add(b.getBookId());
						}
					}
				}
				if (bookIdsLength.size() > 0) {
					ready = false;
					String message = StringUtils.format(getString("Message_Build_Book_Id_Length"), String.join(", ", bookIdsLength));
					warnings.add(104, message);
				}
				if (bookIdsPattern.size() > 0) {
					ready = false;
					String message = StringUtils.format(getString("Message_Build_Book_Id_Pattern"), String.join(", ", bookIdsPattern));
					warnings.add(105, message);
				}
			}
		}

		// Skip BibleBrain checks if we are offline.
		if (!getSettings().getBuildEnv().isOffline()) {
			// If app has BibleBrain access, make sure it will work with given file sets.
			for (AudioSource audioSource : app.getAppConfig().getAudioSources()) {
				// Only FCBH sources are checked, and each check is timed with wall-clock
				// milliseconds for the log line.
				if (audioSource.getType() == AudioSourceType.FCBH) {
					Set<MediaAccessMethod> accessMethods = audioSource.getAccessMethods();
					// Either, both or neither mode may be requested; with neither, the check still
					// fails if the fileset grants no permission at all.
					boolean downloadAccess = accessMethods.contains(MediaAccessMethod.DOWNLOAD);
					boolean streamAccess = accessMethods.contains(MediaAccessMethod.STREAM);
					// Get BibleBrain access results to see if we should continue with the build.
					long start = System.currentTimeMillis();
					BibleBrainUtils.BibleBrainAccessResult result = BibleBrainUtils.checkBibleBrainAccess(
							audioSource.getDbtKey(), audioSource.getDamId(), downloadAccess, streamAccess);
					long end = System.currentTimeMillis();
					// Log the access check and its duration.
					System.out.printf("Check BibleBrain Access: File Source Name=%s, Fileset=%s, Duration=%d ms, Success=%b, Error=%b, Message=%s%n",
						audioSource.getName(), audioSource.getDamId(),
						end - start, result.Success, result.Error, result.Message);
					// If OK or the permissions could not be checked (result.Error==true),
					// just continue, but if access is not allowed, report it.
					if (!result.Error && !result.Success && result.Message != null) {
						ready = false;
						warnings.add(84, result.Message);
					}
				}
			}
		}
		
		// Plan titles are checked for every platform, whether or not the build is offline.
		ready = checkPlanTitles(app, warnings, ready);
		
		return ready;
	}
	
	/**
	 * Collects the IDs of plans without a title into a single warning; takes the current ready
	 * value and returns it, possibly set to false.
	 */
	private boolean checkPlanTitles(AppLibrary app, BuildWarnings warnings, boolean ready) {
		List<String> planIds = new ArrayList<>();
		for (Plan plan: app.getPlans()) {
			if (!plan.hasTitle()) {
				planIds.add(plan.getId());
			}
		}
		if (!planIds.isEmpty()) {
			ready = false;
			String message = StringUtils.format(getString("Message_Build_Plan_Title"), String.join(", ", planIds));
			warnings.add(213, message);
		}
		return ready;
	}
}
