package org.renvaren.app.builder.dictionary.writer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.SemanticDomainManager;
import org.renvaren.app.builder.dictionary.search.SearchWordBuilder;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardGlosses;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.EntryCompare;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemCompare;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.PublicationFilter;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;
import org.renvaren.app.lib.dictionary.writer.DictionaryConfigWriter;
import org.renvaren.app.lib.dictionary.writer.IndexWriter;
import org.renvaren.app.lib.dictionary.writer.LiftWriter;
import org.renvaren.app.lib.dictionary.writer.SemanticDomainWriter;

/**
 * Builds the dictionary app's assets: it loads, filters and sorts the lexicon, then writes the
 * entries database, indexes and config files.
 */
public class DictionaryAppWriter extends AppWriter {

    // number of entries marked not published that are left out
    private int     mEntriesLeftOut = 0;

    public DictionaryAppWriter(Lexicon lexicon, Settings appSettings) {
        super(lexicon, appSettings);
    }

    @Override
    protected void afterWritingFilesForApp() {
        // Filtering removed entries from the shared lexicon, so the entries are cleared after the
        // build. Nothing is cleared when no entries were left out.
        if (mEntriesLeftOut > 0) {
            getLexicon().clearEntries();
            mEntriesLeftOut = 0;
        }
    }

    @Override
    protected String getSimulatorTemplateFilename() {
        return "DictionaryTemplateApp.app.bz2";
    }

    @Override
    protected String getTemplateAppBundleName() {
        return "DictionaryTemplateApp.app";
    }

    @Override
    protected String getTemplateAppFilename() {
        return "DictionaryTemplateApp.ipa";
    }

    @Override
    protected String getTemplateAppAssetFilename() {
        return "DictionaryTemplateApp.assets.zip";
    }

    @Override
    protected String getTemplateAppBaseName() {
        return "DictionaryTemplateApp";
    }

    @Override
    protected ConfigWriter createConfigWriter() {
        return new DictionaryConfigWriter(getLexicon(), getSettings().getVersion(), this);
    }

    @Override
    protected String getHtmlForAbout(String aboutText, ExportType exportType) {
        // just return aboutText
        return aboutText;
    }

    /**
     * Determine if the data should be compressed. Data is never compressed for PWA builds.
     * @return true if the lexicon asks for compressed data and the build is not a PWA.
     */
    protected boolean isDataCompressed() {
        // This is checked on every write, so the column types, index files and semantic domain
        // files must all use the same answer.
        return getLexicon().isDataCompressed() && !isPWA();
    }

    @Override
    protected void writeAssets() {
        super.writeAssets();
        Lexicon lexicon = getLexicon();
        // remove any old entries
        lexicon.clearEntries();
        updateProgress(getString("Build_Progress_Loading_Entries"), 10);

		// load lexicon
		DabFileManager fm = new DabFileManager();
		fm.loadLexicon(lexicon);

        // extract publication filter attribute if it exists and filter the lexicon
        if (lexicon.isLift()) {
            String publication = getAppConfig().getFeatures().getValue("publication");
            // Only LIFT sources are filtered by publication. The count is kept so that
            // afterWritingFilesForApp knows the lexicon was changed.
            mEntriesLeftOut = PublicationFilter.apply(lexicon, publication);
        }
        updateProgress(getString("Build_Progress_Sorting_Lexicon"), 50);
        // Sorting must come before IDs and lookup tables are set up, because entry indexes follow
        // the sorted order and entry links point to those indexes.
        sortLexicon(lexicon);
        sortIndexes(lexicon);
        lexicon.initialiseIdsAndLookupTables();

        // Fingerprint the final lexicon state (after filtering, sorting, and ID/lookup
        // initialisation).
        updateLexiconFingerprint(lexicon);

         // HTML copies of the entries are written to the project directory only when the settings
         // contain this key.
         if (getSettings().hasKey("E825-86B4-4A9C-BE55")) {
            HtmlFileWriter writer = new HtmlFileWriter(lexicon, getSettings());
            writer.writeEntriesToHtmlFiles(fileSep(getProjectDir(), "html"));
        }

        if (isPWA()) {
            // Write the CSS used by the PWA.
            HtmlFileWriter writer = new HtmlFileWriter(lexicon, getSettings());
            writer.writeCssForPWA(fileSep(getAssetsDir(), "styles"));
        }
        // The database filename must be set before the search words table and the entries table
        // are written into it.
        initDatabaseFilename();
        SearchWordBuilder swBuilder = new SearchWordBuilder(lexicon, getCallback(), getPlatform());
        swBuilder.addSearchWordsTableToDatabase(getDatabaseFilenameInAssets());
        writeAudioClips();
        writeLexiconEntriesToDatabase();
        writeIndexes();
        writeSemanticDomains();
        writeFonts();
        writeIllustrations();
        writeImagesForUseInWritingHtml();
        writeMenuItemImages(getAppConfig().getMenuItems());
        writeAbout();
        writeExpiry();
        writeKeyboards();
        if (getPlatform() == AppPlatform.PWA) {
            writePWAManifest();
        }
    }

    /**
     * Compute and store a "lexicon fingerprint" in features["lexicon-fingerprint"].
     * The fingerprint is taken from the SHA-256 hash of the lexicon database file;
     * if no hash is available, the number of main entries is used instead.
     */
    private void updateLexiconFingerprint(Lexicon lexicon) {
        Features features = getAppConfig().getFeatures();
        // Only emit the lexicon fingerprint feature when the lexicon has reader contributions.
        if (lexicon.hasReaderContributions()) {
            String hash = FileUtils.getSha256Hex(DabFileManager.getFullLexiconDbFilename(lexicon));

            String fingerprint = "";
            if (hash != null) {
                // Keeps the first 16 hex characters of the hash. For example, a hash beginning
                // "3fa9c0d2e1b47a55..." gives "sha256:3fa9c0d2e1b47a55".
                fingerprint = "sha256:" + hash.substring(0, 16);
            } else {
                // Fallback fingerprint based on the entry count, for example "entries:1520".
                fingerprint = "entries:" + lexicon.getMainEntries().size();
            }
            features.setValue("lexicon-fingerprint", fingerprint);
        } else {
            // Ensure we don't leave a fingerprint when there are no contributions.
            features.removeFeature("lexicon-fingerprint");
        }
    }

    @Override
    protected void writeImagesForUseInWritingHtml() {
        super.writeImagesForUseInWritingHtml();
        if (!getAppDefinition().getAudioClips().isEmpty()) {
            // we have at least one audio clip to play. Save buttons for playing them.
            String srcDir = fileSep(getSettings().getImagesDir(), "audio");
            saveToAssetsDir(fileSep(srcDir, "audio_black_72x72.png"), EncryptMode.NONE);
            saveToAssetsDir(fileSep(srcDir, "audio_white_72x72.png"), EncryptMode.NONE);
            saveToAssetsDir(fileSep(srcDir, "audio_sepia_72x72.png"), EncryptMode.NONE);
        }
    }

    /**
     * Write all lexicon indexes defined for the lexicon.
     */
    private void writeIndexes() {
		IndexWriter indexWriter = new IndexWriter();
        indexWriter.setLexicon(getLexicon());

        for (Index index : getLexicon().getIndexes()) {
			// An index with no items is hidden, so no empty index file is written for it.
			if (index.getItems().isEmpty()) {
                index.setDisplayed(false);
			}

            boolean writeIndex = index.getWritingSystem().isEnabled() && index.isDisplayed();
            if (writeIndex) {
                String indexLines = indexWriter.getIndexFileLines(index);
                // index files are named "lexicon-" followed by the writing system code
                String indexFilename = "lexicon-" + index.getWritingSystem().getCode();
                // Compressed files have no ".idx" extension. PWA builds are never compressed and
                // write to a "reversal" subfolder instead.
                if (isDataCompressed()) {
                    writeAndCompressFile(indexLines, fileSep(getAssetsDir(), indexFilename));
                } else if (isPWA()) {
                    FileUtils.writeToFile(indexLines, fileSep(getAssetsDir(), "reversal", indexFilename + ".idx"));
                } else {
                	FileUtils.writeToFile(indexLines, fileSep(getAssetsDir(), indexFilename + ".idx"));
				}
			}
		}
	}

	/**
	 * If semantic domains are enabled, build the semantic domain list from the lexicon and write the index
	 * and info files.
	 */
    private void writeSemanticDomains() {
    	Lexicon lexicon = getLexicon();
		// Semantic domains are never written for PWA builds.
		if (SemanticDomainManager.isEnabled(lexicon) && !isPWA()) {
			SemanticDomains domains = SemanticDomainManager.buildSemanticDomains(lexicon);
			if (!domains.isEmpty()) {
				SemanticDomainWriter writer = new SemanticDomainWriter();
				String lines = writer.getIndexFileLines(domains);
				// Nothing is written when the lexicon produces no domains.
				writeSemanticDomainFile(lines, "semantic-domains");
				lines = writer.getInfoFileLines(domains);
				writeSemanticDomainFile(lines, "semantic-domain-info");
			}
		}
	}

	/**
	 * Write lines of text to a file in the assets directory. If data is compressed, the file should be saved to a
	 * temporary directory first and then compressed to the assets directory.
	 * @param lines
	 * @param filename
	 */
	private void writeSemanticDomainFile(String lines, String filename) {
		// Uses the same compression rule as the index files, so the app reads both kinds of file
		// the same way.
		if (isDataCompressed()) {
			writeAndCompressFile(lines, fileSep(getAssetsDir(), filename));
		} else {
			FileUtils.writeToFile(lines, fileSep(getAssetsDir(), filename + ".idx"));
		}

	}

	private boolean isPartOfSpeechInSummaryGloss() {
		// Specifying the 'summary-gloss-part-of-speech' feature
		// adds the part-of-speech to the summary gloss.
    	return getAppConfig().getFeatures().hasFeature("summary-gloss-part-of-speech");
	}

	/**
	 * Write to database. For a lift file, write out the entry XML so that
	 * it can be transformed at runtime. For FLEx XHTML,
	 * write out the HTML of the entry.
	 */
    private void writeLexiconEntriesToDatabase() {
		LiftWriter liftWriter = new LiftWriter();

		switch (getLexicon().getSourceType()) {
		case LIFT:
			liftWriter.setLexicon(getLexicon());
			liftWriter.setFormatted(false);
			liftWriter.setMultiLine(false);
            liftWriter.setUseShortTags(true);
            break;
		default:
        	break;
		}

		try {
            String dbFilename = getDatabaseFilenameInAssets();
            Connection conn = FileManager.getDatabaseConnection(dbFilename);
            if (conn != null) {
                Statement stmt = conn.createStatement();

                // create a new table
                String xmlType = (isDataCompressed()) ? "BLOB" : "TEXT";
                String sql = "CREATE TABLE entries (" +
                        "\t id INTEGER PRIMARY KEY, " +
                        "\t name TEXT NOT NULL, " +
                        "\t homonym_index INTEGER NOT NULL, " +
                        "\t type INTEGER NOT NULL, " +
                        "\t num_senses INTEGER NOT NULL, " +
                        "\t summary " + xmlType + " NOT NULL, " +
                        "\t xml " + xmlType + " NOT NULL, " +
                        "\t guid TEXT NOT NULL DEFAULT '',"   +
                        "\t glosses " + xmlType + " NOT NULL" +
                        ");";
                stmt.execute(sql);
                // Autocommit is turned off only after the CREATE TABLE statement, so all the
                // inserts are committed together at the end.
                conn.setAutoCommit(false);

                sql = "INSERT INTO entries (id, name, homonym_index, type, num_senses, summary, xml, guid, glosses) VALUES (?,?,?,?,?,?,?,?,?)";
                PreparedStatement pstmt = conn.prepareStatement(sql);

                WritingSystem mainWs = getLexicon().getMainWritingSystem();
                List<WritingSystem> glossWritingSystems = FlashcardGlosses.getGlossWritingSystems(getLexicon());
                boolean includePartOfSpeech = isPartOfSpeechInSummaryGloss();
                int numEntries = getLexicon().getEntries().size();
                int i=0;
                for (Entry entry : getLexicon().getEntries()) {
                	if (isCancelled()) {
                		// When the build is cancelled, the rows inserted so far are still
                		// committed below.
                		break;
					}
					// Integer percentage of entries written so far. For example, entry 250 of 1000
					// gives 25. The loop body never runs when there are no entries, so the
					// division by zero cannot happen.
					int percent = (i * 100) / numEntries;
					updateProgress(getString("Build_Progress_Writing_Entries_Database"), percent);

                    // Get entry
					String xml = "";
					switch (getLexicon().getSourceType()) {
					case LIFT:
                        xml = liftWriter.getLiftXmlForEntry(entry, false);
                    	break;
                    case FLEX_XHTML:
                        // Extract all entry links of the form, <a href="#XXXXXX...">,
                        // and replace them with <a href="E-nnnn">, where nnnn
                        // is the entry index.
                        processEntryLinks(entry);
                    	xml = entry.getHtml();
                    	break;
					default:
                    	break;
                   }

                    // The text is converted to decomposed form (NFD) before the nodeId attributes
                    // are removed and the text is stored.
                    xml = normalize(xml);
                    xml = removeNodeIdAttributes(xml);

                    pstmt.setInt(1, entry.getEntryIndex());
                    pstmt.setString(2, entry.getName(mainWs));
                    // Entries without a homonym index are stored with 0, because the column is NOT
                    // NULL.
                    int homIndex = entry.hasHomonymIndex() ? entry.getHomonymIndex() : 0;
                    pstmt.setInt(3, homIndex);
                    // Column type: 2 marks a subentry and 1 marks a main entry.
                    int entryType = (entry.isSubEntry()) ? 2 : 1;
                    pstmt.setInt(4, entryType);
                    pstmt.setInt(5, entry.getSenses().size());
                    String summary = entry.getSummaryGloss(getLexicon().getWritingSystems(), includePartOfSpeech);
                    if (isDataCompressed()) {
                        byte[] compressed = FileManager.compressAndEncryptStringToByteArray(summary);
                        pstmt.setBytes(6, compressed);
                    } else {
                        pstmt.setString(6, summary);
                    }
                    if (isDataCompressed()) {
                        byte[] compressed = FileManager.compressAndEncryptStringToByteArray(xml);
                        pstmt.setBytes(7, compressed);
                    } else {
                        pstmt.setString(7, xml);
                    }
                    // The guid column is NOT NULL, so getGuid must not return null here.
                    pstmt.setString(8, entry.getGuid());
                    String glosses = FlashcardGlosses.encode(entry.getFirstSenseGlosses(glossWritingSystems));
                    if (isDataCompressed()) {
                        byte[] compressed = FileManager.compressAndEncryptStringToByteArray(glosses);
                        pstmt.setBytes(9, compressed);
                    } else {
                        pstmt.setString(9, glosses);
                    }
                    pstmt.executeUpdate();
                    i++;
                }
                stmt.close();
                conn.commit();
                conn.close();
            }
        } catch (SQLException e) {
            // SQL errors are printed and then thrown, so the build stops.
            System.out.println( e.getMessage() );
            throw new RuntimeException(e);
        }
    }

    /**
     * Normalize the input string to Unicode Normalization Form D (canonical decomposition).
     * @param input
     * @return
     */
    private String normalize(String input) {
        return Normalizer.normalize(input, Normalizer.Form.NFD);
    }

    /**
     * Remove all nodeId attributes from the XML.
     * @param input
     * @return
     */
    private String removeNodeIdAttributes(String input) {
        return XmlUtils.removeXmlAttributes(input, "nodeId");
    }

    /**
     * Replace all links to entries of the form #id with a URL in the format E-nnn; e.g., <a href="E-10">
     * @param entry
     */
    private void processEntryLinks(Entry entry) {
        boolean isModified = false;
        Lexicon lexicon = getLexicon();

        String html = entry.getHtml();
        // Uses a lazy match, so each href stops at its first closing quote.
        Pattern pattern = Pattern.compile("<a href=\"(.*?)\">");
        Matcher m = pattern.matcher(html);
        StringBuilder sb = new StringBuilder(html.length());
        while (m.find()) {
            String aLink = m.group(0);
            String link = m.group(1);
            if (link.startsWith("#")) {
                String entryId = link.substring(1);
                // Links whose ID is not found, and links that do not start with "#", are copied
                // back unchanged.
                Entry linkedEntry = lexicon.getEntryById(entryId);
                if (linkedEntry != null) {
                    aLink = "<a href=\"E-" + linkedEntry.getEntryIndex() + "\">";
                }
            }
            // quoteReplacement stops "$" and "\" in the link from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(aLink));
            isModified = true;
        }
        // appendTail runs only after at least one match. When nothing matched, the entry's HTML is
        // left as it was.
        if (isModified) {
            m.appendTail(sb);
            html = sb.toString();
            entry.setHtml(html);
        }
    }
 
    /**
	 * Write to a file and then compress it.
	 * @param content
	 * @param destFilename
	 */
	private void writeAndCompressFile(String content, String destFilename) {
		String tempDir = DabFileManager.getTempLiftDir();
		// The temporary file keeps the destination's bare name, so files with the same name
		// overwrite each other in the temporary directory.
		String tempFilename = fileSep(tempDir, StringUtils.filenameWithoutPath(destFilename)); 
		FileUtils.writeToFile(content, tempFilename);
		FileManager.compressAndEncryptFile(tempFilename, destFilename);
	}

	/**
     * Sort the lexicon entries according to the requirements of the main writing system. This function is ALWAYS
     * called during a build.
     * @param lexicon
     */
    private void sortLexicon(Lexicon lexicon) {
        WritingSystem ws = lexicon.getMainWritingSystem();
        // When there is no main writing system or its sort type is NONE, the entries keep their
        // loaded order.
        if (ws != null && ws.getSortMethod().getSortType() != SortMethodType.NONE) {
            EntryCompare comp = new CollatorEntryCompare(ws);
            // The sorted flag is cleared first so that sort actually reorders the entries.
            lexicon.setSorted(false);
            lexicon.sort(comp);
        }
    }

    /**
     * Iterate over each index and sort its items according to the requirements of the writing system for each index.
     * This method is ALWAYS called during a build.
     * @param lexicon
     */
    private void sortIndexes(Lexicon lexicon) {
        for (Index index : lexicon.getIndexes()) {
            WritingSystem ws = index.getWritingSystem();
            if (ws != null && ws.getSortMethod().getSortType() != SortMethodType.NONE) {
                // Each index is sorted with its own writing system's collation. An index without a
                // writing system, or with sort type NONE, keeps its order.
                IndexItemCompare comp = new CollatorIndexItemCompare(ws);
                index.setSorted(false);
                index.sort(comp);
            }
        }
    }

	@Override
	protected void writeConfigFileForApp() {
		ConfigWriter writer = createConfigWriter();
        writer.setIsForPWA(isPWA());

        // assign locale names for the current system if not set already
        getLexicon().getWritingSystems().assignDefaultNamesIfBlank(getSettings().getLangCodes());

        String obfuscatedConfigXml = writer.getConfigXml(true, 1);
        String plainConfigXml = writer.getConfigXml(false, 1);
        // Every build except PWA is encrypted, as set by isEncrypted.
        if (isEncrypted()) {
            Encryption encrypter = new Encryption(getKey());
			String encrypted = encrypter.encrypt(obfuscatedConfigXml);
            writeToFile(encrypted, fileSep(getAssetsDir(), "Config"));
		}
		else {
            String configFilename = "Config.xml";
            if (isPWA()) {
                // PWA builds read "appdef.xml" rather than "Config.xml".
                configFilename = "appdef.xml";
                // PWA uses a human-friendly format for the config
                writeToFile(XmlUtils.prettyFormat(plainConfigXml), fileSep(getAssetsDir(), configFilename));
            } else {
                writeToFile(plainConfigXml, fileSep(getAssetsDir(), configFilename));
            }
		}
		// Debug copies of both config forms are written only when the settings contain this key.
		if (getSettings().hasKey("E73F-10E7-41C6-96F2")) {
			writeToFile(obfuscatedConfigXml, fileSep(getProjectDir(), "config-obfuscated.xml"));
			writeToFile(plainConfigXml, fileSep(getProjectDir(), "config-plain.xml"));
		}
	}

	@Override
	protected boolean isEncrypted() {
        // PWA builds are never encrypted, which is why writeConfigFileForApp writes plain XML for
        // them.
        return !isPWA();
    }

    /**
     * Write the application definition file for a dictionary.
     */
    @Override
    public void writeAppDefinition() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
    	saveMessages(lexicon);
		encryptSigningPasswords(lexicon);
        DictionaryConfigWriter writer = new DictionaryConfigWriter(lexicon, getSettings().getVersion(), this);
        String xml = writer.getConfigXml(false, 0);
        writeToFile(xml, lexicon.getFilename());
    }

    /**
	 * Convert MainActivity and other template classes to a program-specific java file.
	 */
	@Override
	protected void writeActivityJavaCode() {
		String rootSrcDir = fileSep(getProjectDir(), "src");
		FileUtils.makeDirectories(rootSrcDir);
		String srcDir = fileSep(rootSrcDir, getAppDefinition().getPackageName().replaceAll("\\.", "/"));
		FileUtils.makeDirectories(srcDir);

		ArrayList<String> globalRefs = new ArrayList<>();

		String packageName = getAppDefinition().getPackageName();

		// hasSplash always returns true, so the intro activity is always generated.
		if (hasSplash()) {
			String intro = "IntroActivity";
			writeActivityJavaFile(srcDir, intro, "org.renvaren.app.android.dictionary" + "." + intro);
		}
        String main = "MainActivity";
		writeActivityJavaFile(srcDir, main, "org.renvaren.app.android.dictionary" + "." + main);

		String app = "LexiconApplication";
		writeApplicationJavaFile(srcDir, app, "org.renvaren.app.android.dictionary" + "." + app);
	}

	@Override
	protected BuildDependencies getBuildDependencies() {
		BuildDependencies dependencies = new BuildDependencies();
		addSupportLibraryDependencies(dependencies);
		dependencies.add("org.renvaren.app.android:app-android-dictionary:1.0@aar");
		dependencies.add("org.renvaren.app.android:app-android-common:1.0@aar");
		dependencies.add("org.renvaren.app.lib:app-lib-dictionary:1.0@jar");
		dependencies.add("org.renvaren.app.lib:app-lib-common:1.0@jar");
		addProgramIndependentBuildDependencies(dependencies);
		return dependencies;
	}

	@Override
	protected void addActivitiesToManifest(List<String> manifest) {
		List<String> intents = new ArrayList<>();
		addLauncherIntentFilter(intents);
		if (hasSplash()) {
			// special start activity that only appears on the screen briefly
			addActivityToManifest(manifest, "Splash Screen Activity", ".AppIntroActivity", "@style/AppTheme.Splash", intents);
			// The launcher intent filter is cleared after the splash activity takes it, so the
			// main activity does not get it too.
			intents.clear();
		}
		addActivityToManifest(manifest, "Main Activity", ".AppMainActivity", null, intents );
	}

	@Override
	protected String getStartActivityName() {
		// The start activity must match the first activity that addActivitiesToManifest adds.
		return (hasSplash()) ? ".AppIntroActivity" : ".AppMainActivity";
	}

	private boolean hasSplash() {
		return true;
	}


	@Override
	protected String getKey() {
		return "ENCRYPTION_KEY_PLACEHOLDER";
	}

    private Lexicon getLexicon() {
		return (Lexicon)getAppDefinition();
	}
}
