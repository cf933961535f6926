/*
 * Adds verse-of-the-day output to the common reader app writer. When the verse-of-the-day feature
 * is on, writing assets also fills a verses table in the assets database, building a random
 * schedule first if the library holds none. Writing the app definition saves the schedule as lines
 * in the data folder's verses.txt. If the schedule is empty, it removes that file and the folder
 * instead.
 */
package org.renvaren.app.builder.scripture.writer;

import java.util.List;

import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.verseoftheday.VersesOfTheDay;

public class ScriptureAppWriter extends CommonReaderAppWriter {

    public ScriptureAppWriter(AppLibrary library, Settings settings) {
        super(library, settings);
    }

    protected void writeAssets() {
        super.writeAssets();
        writeReferencesForVerseOfTheDay();
    }

    public void writeAppDefinition() {
        super.writeAppDefinition();
        VersesOfTheDay versesOfTheDay = getLibrary().getVersesOfTheDay();

        String versesFolder = fileSep(getLibrary().getDataDir(), "verses");
        String versesFilename = fileSep(versesFolder, "verses.txt");
        if (!versesOfTheDay.isEmpty()) {
            List<String> lines = versesOfTheDay.toStringList();
            FileUtils.writeToFile(lines, versesFilename);

        } else {
            // With no schedule, any verses.txt left from an earlier run is removed so it does not
            // ship in the output. The folder is removed only if it is then empty.
            FileUtils.deleteFile(versesFilename);
            FileUtils.deleteEmptyFolder(versesFolder);
        }
    }

    private void writeReferencesForVerseOfTheDay() {
        if (hasVerseOfTheDayFeature()) {
            // Sets up the database filename before getDatabaseFilenameInAssets is read below.
            initDatabaseFilename();
            // build database
            VerseOfTheDayBuilder verseBuilder = new VerseOfTheDayBuilder(getLibrary(), getSettings());
            VersesOfTheDay versesOfTheDay = getLibrary().getVersesOfTheDay();
            // Only generates a schedule when the library has none, so a schedule already loaded is
            // written to the database unchanged.
            if (versesOfTheDay.isEmpty()) {
                verseBuilder.rebuildVersesOfTheDay();
            }
            verseBuilder.createVersesTableInDatabase(getDatabaseFilenameInAssets());
        }
    }

}
