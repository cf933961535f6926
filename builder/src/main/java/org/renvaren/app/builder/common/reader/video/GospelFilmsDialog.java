package org.renvaren.app.builder.common.reader.video;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainGridDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;

/**
 * Browser dialog that lists the Gospel Films available in a country as a grid,
 * together with the book IDs available for each film.
 * <p>
 * Results are discovered in the background by a
 * {@link GospelFilmsCountryScanner} (using the {@link GospelFilmsCountryCache})
 * and the rows appear progressively.  The grid itself comes from
 * {@link BibleBrainGridDialog}.
 */
class GospelFilmsDialog extends BibleBrainGridDialog<GospelFilmRow, GospelFilmsTableModel>
{
	/** Prefix for this dialog's preference keys. */
	private static final String PREF_PREFIX = "fcbh-films";

	private final String mCountryCode;
	private final GospelFilmsVideoManager mManager;
	private final GospelFilmsCountryCache mCache;
	private GospelFilmsCountryScanner mScanner;

	/**
	 * Creates dialog.
	 *
	 * @param window Parent window.
	 * @param manager Video manager used to perform the scan.
	 * @param countryCode Country code.
	 * @param countryName The country's name (for the title), or null.
	 * @param currentFilesetId Current fileset ID, or null.
	 * @param settings Application settings.
	 */
	public GospelFilmsDialog(Window window, GospelFilmsVideoManager manager, String countryCode, String countryName, String currentFilesetId, Settings settings)
	{
		// The table and its base state exist before buildDialog and startScan run.
		super(window, getDialogTitle(countryName), settings, PREF_PREFIX, currentFilesetId);
		mCountryCode = countryCode;
		mManager = manager;
		mCache = new GospelFilmsCountryCache(settings);
		buildDialog(
				new GospelFilmsTableModel(settings.getInterfaceLanguage()),
				getString("Add_Video_Wizard_Films_Dialog_Info"),
				null, null);
		startScan();
	}

	private static String getDialogTitle(String countryName)
	{
		String title = StringManager.INSTANCE.getString("Add_Video_Wizard_Films_Dialog_Title");
		if (StringUtils.isNotBlank(countryName))
			title += " - " + countryName;
		return title;
	}

	/* ------------------------------------------------------------------
	 * Build hooks
	 * ------------------------------------------------------------------ */

	@Override
	protected int[] getDefaultColumnWidths()
	{
		// Four fixed columns followed by one column per film; e.g. 3 films gives 7 widths.
		int[] widths = new int[4 + GospelFilmsTableModel.getFilmCount()];
		widths[0] = dialogUnitXToPixels(80); // languages
		widths[1] = dialogUnitXToPixels(25);
		widths[2] = dialogUnitXToPixels(150); // film
		widths[3] = dialogUnitXToPixels(60); // fileset ID
		for (int i = 4; i < widths.length; i++)
			widths[i] = dialogUnitXToPixels(40); // per-film column
		return widths;
	}

	@Override
	protected int getFilesetIdColumn()
	{
		// Must match the fileset ID column laid out in getDefaultColumnWidths.
		return 3;
	}

	@Override
	protected void startScanner(int generation)
	{
		// Each restart gets a fresh scanner and a listener bound to the new generation, so
		// callbacks from an older cancelled scan are ignored by runIfCurrent.
		mScanner = new GospelFilmsCountryScanner(mManager, mCache, new ScannerListener(generation));
		mScanner.start(mCountryCode);
	}

	@Override
	protected void cancelScanner()
	{
		if (mScanner != null)
			mScanner.cancel();
	}

	@Override
	protected void forgetSavedList()
	{
		// Removing the cache entry makes the next scan fetch from the network instead of
		// replaying.
		mCache.remove(mCountryCode);
	}

	/* ------------------------------------------------------------------
	 * Status text hooks
	 * ------------------------------------------------------------------ */

	@Override
	protected String getFinishedStatus(String rowCount, String languageCount)
	{
		return getStringFormat("Add_Video_Wizard_Films_Dialog_Finished", rowCount, languageCount);
	}

	@Override
	protected String getNoMatchesMessage()
	{
		return getString("Add_Video_Wizard_Films_Dialog_No_Matches");
	}

	@Override
	protected String getNoneFoundMessage()
	{
		return getString("Add_Video_Wizard_Films_Dialog_None_Found");
	}

	/* ------------------------------------------------------------------
	 * Tooltips
	 * ------------------------------------------------------------------ */

	@Override
	protected String getTooltip(GospelFilmRow row, int modelColumn)
	{
		String text = null;
		switch (modelColumn)
		{
			case 0:
				text = row.getLanguageNames();
				break;
			case 2:
				text = row.getFilmName();
				break;
			default:
				/* Other columns have no tooltip. */
				break;
		}
		return text;
	}

	/* ------------------------------------------------------------------
	 * Selection accessors
	 * ------------------------------------------------------------------ */

	/** Returns the language the user chose (the first language of the selected row). */
	public GospelFilmLanguage getSelectedLanguage()
	{
		GospelFilmRow row = getChosenRow();
		// A row's first language is taken as the chosen one; assumes every row has at least one
		// language.
		return row != null ? row.getLanguages().get(0) : null;
	}

	/** Returns the film the user chose. */
	public GospelFilm getSelectedFilm()
	{
		GospelFilmRow row = getChosenRow();
		return row != null ? row.getFilm() : null;
	}

	/** Returns the book IDs available for the chosen row. */
	public Set<String> getSelectedBookIds()
	{
		GospelFilmRow row = getChosenRow();
		return row != null ? row.getBookIds() : null;
	}

	/** Returns the films available in the chosen language. */
	public List<GospelFilm> getSelectedLanguageFilms()
	{
		GospelFilmLanguage language = getSelectedLanguage();
		// Returns an empty list rather than null when nothing is chosen.
		return (language != null) ? getModel().getFilmsForLanguage(language) : new ArrayList<>();
	}

	/* ------------------------------------------------------------------
	 * Scanner listener (guarded by generation)
	 * ------------------------------------------------------------------ */

	private class ScannerListener implements GospelFilmsCountryScanner.Listener
	{
		private final int mGeneration;

		ScannerListener(int generation)
		{
			mGeneration = generation;
		}

		@Override
		public void onLanguagesFound(int languageCount)
		{
			// Scanner callbacks arrive on worker threads; runIfCurrent is the only path used to
			// touch the model.
			runIfCurrent(mGeneration, () -> showScanningStatus(0, languageCount));
		}

		@Override
		public void onLanguagesFailed()
		{
			runIfCurrent(mGeneration, GospelFilmsDialog.this::onScanFailed);
		}

		@Override
		public void onFilmsFound(GospelFilmLanguage language, List<GospelFilm> films)
		{
			runIfCurrent(mGeneration, () -> {
				getModel().addFilms(language, films);
				onRowsAdded();
			});
		}

		@Override
		public void onBooksFound(String filesetId, Set<String> bookIds)
		{
			runIfCurrent(mGeneration, () -> getModel().setBookIds(filesetId, bookIds));
		}

		@Override
		public void onLanguageScanned(int scannedCount, int languageCount)
		{
			runIfCurrent(mGeneration, () -> showScanningStatus(scannedCount, languageCount));
		}

		@Override
		public void onFinished(long listTime)
		{
			runIfCurrent(mGeneration, () -> onScanFinished(listTime));
		}
	}
}
