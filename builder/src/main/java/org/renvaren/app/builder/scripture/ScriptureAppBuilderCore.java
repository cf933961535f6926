/*
 * Builds scripture apps without a user interface and adds audio repair commands on top of the
 * common reader core. Once the parent settings are loaded, it parses a canons file into the
 * settings. When app details load, it swaps each book collection's canon for the settings canon of
 * the same name and reads the verses of the day. The two download commands share one path:
 * getAssetSourceId picks the asset-type audio sources, findMissingAssetAudio reports chapters
 * whose first audio file is absent, downloadFile starts each transfer, and waitForDownloads polls
 * the shared downloadedFiles set until it empties.
 */
package org.renvaren.app.builder.scripture;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;

import org.vellavel.DBP4;
import org.vellavel.model.AudioItem;
import org.vellavel.model.AudioItems;
import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderAppBuilderCore;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.builder.scripture.writer.ScriptureAppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.parser.paratext.canons.CanonsParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This is the core builder class. This builds the app without any user interface. This is useful
 * for running from the command-line. It inherits from the common builder core.
 */
public class ScriptureAppBuilderCore extends CommonReaderAppBuilderCore
{
	/**
	 * Filenames of downloads that have started but are not yet written. downloadFile adds a name
	 * before each request and removes it once the file is saved, and waitForDownloads polls the
	 * set until it is empty. The set is changed from download callbacks as well as from the
	 * calling thread, so every access synchronizes on the set itself. Only the bare filename is
	 * stored, so two downloads that share a filename count as one entry.
	 */
	private final HashSet<String> downloadedFiles = new HashSet<>();

	/**
	 * Constructor
	 */
	public ScriptureAppBuilderCore(SabSettings settings, boolean hasUserInterface)
	{
		super(settings, hasUserInterface);
	}

	public SabSettings getSabSettings()
	{
		// The constructor only accepts SabSettings and passes them to the parent, and this cast
		// relies on that.
		return (SabSettings)getSettings();
	}

	@Override
	protected AppChecker getAppChecker()
	{
		return new SabAppChecker(getSettings());
	}

	@Override
	protected AppWriter getAppWriter()
	{
		return new ScriptureAppWriter(getCurrentAppLibrary(), getSettings());
	}

	@Override
	protected void loadProgramSpecificAppDetails(AppLibrary library)
	{
		// resolve the canon for each book collection from the program settings
		for (BookCollection bc : library.getBookCollections())
		{
			// Only collections that already name a canon are touched. A name that the settings do
			// not know leaves the collection's current canon in place.
			if (bc.hasCanon())
			{
				String canonName = bc.getCanon().getName();
				Canon canon = getSabSettings().getCanons().getFromName(canonName);
				if (canon != null)
					bc.setCanon(canon);
			}
		}

		// load the verses of the day
		String versesFilename = fileSep(library.getDataDir(), "verses", "verses.txt");
		// The file is read from <dataDir>/verses/verses.txt. When it is absent, or cannot be read
		// into lines, the verses of the day are left as they were.
		if (FileUtils.fileExists(versesFilename))
		{
			List<String> lines = FileUtils.readFileToStringList(versesFilename);
			if (lines != null)
				library.getVersesOfTheDay().readFromStringList(lines);
		}
	}

	/**
	 * Looks up both source ids by case-insensitive name, then lets the library rewrite every
	 * reference from the old id to the new one. It prints an error and returns 1 when either name
	 * matches no source, and returns 0 otherwise. A source that matches both names is taken only
	 * as the old source, because the first branch wins. When several sources share a name, the
	 * last one's id is used.
	 */
	@Override
	public int reassignAudioSource(AppDefinition app, String fromSource, String toSource)
	{
		AudioSources sources = app.getAppConfig().getAudioSources();
		String oldSourceId = null;
		String newSourced = null;
		for (AudioSource source : sources)
		{
			if (fromSource.equalsIgnoreCase(source.getName()))
			{
				oldSourceId = source.getId();
			}
			else if (toSource.equalsIgnoreCase(source.getName()))
			{
				newSourced = source.getId();
			}
		}
		if (StringUtils.isBlank(oldSourceId) || StringUtils.isBlank(newSourced))
		{
			System.err.printf("Error: old=%s or new=%s not found\n", fromSource, toSource);
			return 1;
		}

		AppLibrary library = (AppLibrary)app;
		library.updateAudioSourceId(oldSourceId, newSourced);

		return 0;
	}

	/**
	 * Returns the ids of every source of type ASSETS. The set is empty when there is no such
	 * source, and both download commands treat that as nothing to do.
	 */
	private HashSet<String> getAssetSourceId(AppDefinition app)
	{
		AudioSources sources = app.getAppConfig().getAudioSources();
		HashSet<String> sourceIds = new HashSet<>();
		for (AudioSource source : sources)
		{
			if (source.getType() == AudioSourceType.ASSETS)
			{
				sourceIds.add(source.getId());
			}
		}
		return sourceIds;
	}

	interface MissingAudioCallback
	{
		/**
		 * Called once for each chapter whose audio file is missing, with the file info, its book
		 * and the chapter's audio info.
		 */
		void handleMissingAudio(AudioFileInfo afi, Book book, AudioInfo ai);
	}

	private void findMissingAssetAudio(AppDefinition app, HashSet<String> sourceIds, MissingAudioCallback callback)
	{
		// Only the first audio file of each chapter is checked, and only when its source id is in
		// sourceIds. The file is looked for under the library's data directory.
		if (sourceIds.isEmpty())
			return;

		AppLibrary library = (AppLibrary)app;
		for (BookCollection collection : library.getBookCollections())
		{
			for (Book book : collection.getBooks())
			{
				for (AudioInfo info : book.getAudioInfoList())
				{
					AudioFileInfo afi = info.getFirstAudioFile();
					String sourceId = afi.getAudioSourceId();
					if (sourceIds.contains(sourceId))
					{
						String fullAudioFilename = CommonReaderFileManager.getFullAudioFilename(afi,
								library.getDataDir());
						if (!FileUtils.fileExists(fullAudioFilename))
						{
							callback.handleMissingAudio(afi, book, info);
						}
					}
				}
			}
		}
	}

	/**
	 * One chapter file to fetch. audioFileInfo is the object whose filename gets rewritten once
	 * the file is found, and bookId and chapter are used to match the file.
	 */
	static class FileRequest
	{
		public String fileset;
		public AudioFileInfo audioFileInfo;
		public String bookId;
		public int chapter;

		public FileRequest(String fileset, AudioFileInfo audioFileInfo, String bookId, int chapter)
		{
			this.fileset = fileset;
			this.audioFileInfo = audioFileInfo;
			this.bookId = bookId;
			this.chapter = chapter;
		}

		public String getKey()
		{
			// The key joins the book id and the chapter with a dash: book GEN, chapter 3 gives
			// "GEN-3". The fileset is not part of the key.
			return String.format("%s-%d", bookId, chapter);
		}
	}

	/**
	 * Groups the missing chapters by fileset id and asks for each fileset's list of audio items in
	 * one call. It waits up to 60 seconds for all the answers, then downloads each listed item
	 * whose book and chapter were requested. Returns 1 when updateKey or bitrate is blank, 3 on
	 * timeout, 4 if interrupted while waiting, and 0 otherwise. Some failures end the process
	 * instead of returning.
	 */
	@Override
	public int downloadMissingAssetAudioFromFCBH(AppDefinition app, String url, String updateKey, String codec, String bitrate)
	{
		if (StringUtils.isBlank(updateKey) || StringUtils.isBlank(bitrate))
		{
			System.out.println("Error: Specify updatekey and bitrate");
			return 1;
		}

		HashSet<String> sourceIds = getAssetSourceId(app);
		if (sourceIds.isEmpty())
			return 0;

		HashSet<String> filesetIds = new HashSet<>();
		HashMap<String, HashMap<String, FileRequest>> allRequests = new HashMap<>();
		DBP4 dbp4 = new DBP4(url, updateKey);
		findMissingAssetAudio(app, sourceIds, (afi, book, info) -> {
			String damId = afi.getDamId();
			// Chapters without a dam id are skipped. A codec and bitrate pair that yields no
			// fileset id ends the whole process with status 4.
			if (damId != null)
			{
				String filesetId = afi.getDBPFilesetId(codec, bitrate);
				if (filesetId == null)
				{
					System.err.printf("Invalid parameters: damId=%s, codec=%s, bitrate=%s", afi.getDamId(), codec, bitrate);
					System.exit(4);
				}
				filesetIds.add(filesetId);

				// Within one fileset, a later chapter with the same book and chapter replaces the
				// earlier request, because both share a key.
				HashMap<String, FileRequest> requests = allRequests.get(filesetId);
				if (requests == null)
				{
					allRequests.put(filesetId, requests = new HashMap<>());
				}
				FileRequest request = new FileRequest(filesetId, afi, book.getBookId(), info.getChapterNumber());
				requests.put(request.getKey(), request);
			}
		});

		if (!filesetIds.isEmpty())
		{
			// One count per fileset. onResponse counts down on every answer, including error codes
			// and unparsable bodies, so the wait ends once every fileset has answered.
			CountDownLatch audioItemsLatch = new CountDownLatch(filesetIds.size());
			HashMap<String, AudioItems> filesets = new HashMap<>();
			for (String filesetId : filesetIds)
			{
				dbp4.getBulkAudioItems(filesetId, new Callback<AudioItems>()
				{
					@Override
					public void onResponse(Call<AudioItems> call, Response<AudioItems> response)
					{
						if (response.code() != 200)
						{
							System.err.printf("DBP4.getBulkAudioItems: Error response code=%s from request for filesetId: %s\n", response.code(), filesetId);
						}
						else
						{
							AudioItems items = response.body();
							if (items == null)
								System.err.printf("DBP.getBulkAudioItems: could not parse response. code=%s, request: %s\n", response.code(), call.request().url());
							else filesets.put(filesetId, items);
						}

						audioItemsLatch.countDown();
					}

					@Override
					public void onFailure(Call<AudioItems> call, Throwable t)
					{
						System.err.printf("DBP4.getBulkAudioItems: Error response from request: %s", call.request().url());
						t.printStackTrace();
						// A transport failure ends the process with status 2, so the latch never
						// has to be counted down for it.
						System.exit(2);
					}
				});
			}

			try
			{
				// await returns false when the 60 seconds pass before every fileset has answered.
				// The method then returns 3 and downloads nothing.
				if (!audioItemsLatch.await(60, TimeUnit.SECONDS))
				{
					System.err.printf("DBP4.getBulkAudioItems: Timeout");
					return 3;
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
				return 4;
			}

			// All files are saved flat into the app's audio data directory, which is created
			// first.
			String audioDataDir = FileManager.getDataAudioDir(FileManager.getDataDir(app));
			FileUtils.makeDirectories(audioDataDir);

			for (Map.Entry<String, HashMap<String, FileRequest>> entry : allRequests.entrySet())
			{
				String filesetId = entry.getKey();
				HashMap<String, FileRequest> requests = entry.getValue();
				AudioItems items = filesets.get(filesetId);
				// A fileset that answered with an error code or an unparsable body has no entry
				// here, so it is reported and skipped.
				if(items == null)
				{
					System.err.printf("DBP4.downloadMissingAssetAudioFromFCBH: No AudioItems found for filesetId: %s\n", filesetId);
					continue;
				}
				for (AudioItem item : items.data)
				{
					// This throwaway request only builds a key from the item's book id and first
					// chapter: book_id GEN, chapter_start 3 gives "GEN-3". Items for chapters that
					// were not requested are ignored.
					FileRequest lookup = new FileRequest(filesetId, null, item.book_id, item.chapter_start);
					if (requests.containsKey(lookup.getKey()))
					{
						FileRequest request = requests.get(lookup.getKey());
						// The saved name is the item URL with its path and query removed, so the
						// file on disk and the rewritten AudioFileInfo use the same name.
						String filename = StringUtils.removePathAndQueryFromUrl(item.path);
						String audioDataFilename = FileUtils.fileSep(audioDataDir, filename);
						request.audioFileInfo.setFilename(filename); // ensure that the filename refers to a file in the app data dir
						downloadFile(dbp4, item.path, audioDataFilename);
					}
				}
			}
		}

		// This runs even when nothing needed downloading, so on the success path the client is
		// shut down before returning.
		waitForDownloads(dbp4);
		return 0;
	}

	/**
	 * Sleeps four seconds, then checks the pending set once a second until a check finds it empty;
	 * the loop ends one second after that check. An interrupt cuts the wait short, and the client
	 * is shut down after the wait either way.
	 */
	private void waitForDownloads(DBP4 dbp4)
	{
		try
		{
			Thread.sleep(4000);
			int count = 0;
			do {
				synchronized (downloadedFiles)
				{
					count = downloadedFiles.size();
				}
				Thread.sleep(1000);
			} while (count > 0);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		dbp4.shutdownAndWaitClients();
	}

	private void downloadFile(DBP4 dbp4, String fileUrl, final String audioDataFilename)
	{
		final String filename = StringUtils.removePathFromUrl(audioDataFilename);
		// The name is registered as pending before the request is issued. Because of this,
		// waitForDownloads cannot see an empty set while this download is still outstanding.
		synchronized (downloadedFiles)
		{
			downloadedFiles.add(filename);
		}
		dbp4.downloadFile(fileUrl, new okhttp3.Callback()
		{
			@Override
			public void onFailure(okhttp3.Call call, IOException e)
			{
				e.printStackTrace();
				System.exit(5);
			}

			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException
			{
				File downloadFile = new File(audioDataFilename);
				// A status that is not a success closes the response and ends the process with
				// status 5.
				if (!response.isSuccessful())
				{
					System.err.printf("Download error: response code=%s for %s\n", response.code(), filename);
					response.close();
					System.exit(5);
				}
				// A failure while writing closes the file and ends the process, as a failed
				// request does.
				try (BufferedSink sink = Okio.buffer(Okio.sink(downloadFile)))
				{
					sink.writeAll(response.body().source());
				}
				catch (IOException e)
				{
					e.printStackTrace();
					System.exit(5);
				}
				System.out.printf("Downloaded: %s\n", filename);
				// The name is removed only after the whole body has been written. That is the
				// signal waitForDownloads waits for.
				synchronized (downloadedFiles)
				{
					downloadedFiles.remove(filename);
				}
			}
		});
	}

	/**
	 * Fetches missing asset audio from a named source of Download type, appending each file name
	 * to the source's HTTP address. Returns 1 when an argument is blank, 2 when the named source
	 * is not of Download type, 3 for a codec other than opus, mp3 or 3gp, and 0 otherwise.
	 */
	@Override
	public int downloadMissingAssetAudioFromSource(AppDefinition app, String fileSource, String codec)
	{
		if (StringUtils.isBlank(fileSource) || StringUtils.isBlank(codec))
		{
			System.out.println("Error: Specify fileSource and codec");
			return 1;
		}

		String url = null;
		AudioSources sources = app.getAppConfig().getAudioSources();
		for (AudioSource source : sources)
		{
			// Names match case-insensitively. If several Download-type sources match, the last one
			// supplies the url, but a match of any other type returns at once.
			if (fileSource.equalsIgnoreCase(source.getName()))
			{
				if (source.getType() == AudioSourceType.DOWNLOAD)
				{
					url = source.getHttpAddress();
				}
				else
				{
					System.out.println("Error: fileSource is not Download type");
					return 2;
				}
			}
		}

		String fileExt;
		// The codec picks the saved extension: opus is stored as .webm, mp3 as .mp3 and 3gp as
		// .3gp.
		if (codec.equalsIgnoreCase("opus"))
			fileExt = ".webm";
		else if (codec.equalsIgnoreCase("mp3"))
			fileExt = ".mp3";
		else if (codec.equalsIgnoreCase("3gp"))
			fileExt = ".3gp";
		else
		{
			System.out.println("Error: codec should be opus, mp3, or 3gp");
			return 3;
		}

		HashSet<String> sourceIds = getAssetSourceId(app);
		if (sourceIds.isEmpty())
			return 0;

		HashMap<String, FileRequest> filenames = new HashMap<>();
		findMissingAssetAudio(app, sourceIds, (afi, book, info) -> {
			// The name is the existing filename passed through filenameWithoutExt, with the
			// codec's extension appended. Chapters that map to the same name keep only the last
			// request.
			String filename = FileUtils.filenameWithoutExt(afi.getFilename(false)) + fileExt;
			FileRequest request = new FileRequest(null, afi, book.getBookId(), info.getChapterNumber());
			filenames.put(filename, request);
		});

		String audioDataDir = FileManager.getDataAudioDir(FileManager.getDataDir(app));
		FileUtils.makeDirectories(audioDataDir);
		if (!filenames.isEmpty())
		{
			DBP4 dbp4 = new DBP4(null, "fake_key"); // we're not using the DBP part of this class, but rather, just the networking
			for (String filename : filenames.keySet())
			{
				// Each file is fetched from the source address plus a slash and the file name, and
				// saved under that same name.
				String fileUrl = url + "/" + filename;
				String audioDataFilename = FileUtils.fileSep(audioDataDir, filename);
				FileRequest request = filenames.get(filename);
				request.audioFileInfo.setFilename(filename); // ensure that the filename refers to a file in the app data dir
				downloadFile(dbp4, fileUrl, audioDataFilename);
			}

			waitForDownloads(dbp4);
		}

		return 0;
	}

	@Override
	protected void loadSettings()
	{
		// The parent's settings load first. Then, if the canons file exists, its canons are parsed
		// into the settings' canon list, which loadProgramSpecificAppDetails searches by name.
		super.loadSettings();

		String canonsFilename = getSabSettings().getCanonsFilename();
		if (FileUtils.fileExists(canonsFilename))
		{
			CanonsParser parser = new CanonsParser();
			parser.setCanons(getSabSettings().getCanons());
			FileManager.parseFile(parser, canonsFilename);
		}
	}
}
