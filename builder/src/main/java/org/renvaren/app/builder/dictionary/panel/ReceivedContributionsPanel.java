package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.utils.AudioClipPlayer;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.dictionary.contribution.ReceivedContribution;
import org.renvaren.app.builder.dictionary.contribution.ReceivedContributionsManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.dictionary.table.ReceivedContributionsTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionEnvelope;
import org.renvaren.app.lib.dictionary.contribution.HeadwordMatch;

/**
 * Panel for received contributions: loads contribution packages from files or a folder chosen by
 * the user, lists them in a filterable table, and shows a detail panel for the selected
 * contribution: the word or comment, its meaning, a recording (played via {@link AudioClipPlayer}),
 * a photo shown inline, the contributor's details and the package metadata. Links to entries open
 * the entry in a {@link LexiconEditorFrame}.
 */
public class ReceivedContributionsPanel extends BaseDabPanel
{
	/** Maximum width of the photo; larger images are scaled down keeping their aspect ratio. */
	private static final int PHOTO_MAX_WIDTH = 320;
	/** Multiplier applied to the word's font size so it reads as the headword. */
	private static final float WORD_FONT_SCALE = 1.6f;
	/**
	 * Folder last chosen for packages or a folder, shared by every panel instance so each chooser
	 * opens where the user last browsed. Null until the first choice, when the chooser starts at
	 * its default directory.
	 */
	private static File sLastFolder = null;

	/**
	 * Does the loading and filtering of packages; its load method runs on the worker thread in
	 * openFiles.
	 */
	private final ReceivedContributionsManager mManager = new ReceivedContributionsManager();
	private final AudioClipPlayer mAudioPlayer = new AudioClipPlayer();
	private final ReceivedContributionsTablePane mTable;
	private final JPanel mDetailsPanel;
	private final JScrollPane mDetailsScroll;
	private JButton btnOpenPackages;
	private JButton btnOpenFolder;
	private JButton btnRefresh;
	private JLabel lblStatus;
	private JComboBox<String> cbxShow;
	private JTextField txtSearch;
	/**
	 * The play button of the recording currently shown, or null when the details have no
	 * recording. Kept so stopPlaying can reset its label when the selection changes or the panel
	 * is hidden.
	 */
	private JButton mPlayButton;
	private LexiconEditListener mLexiconEditListener;
	private WritingSystemFonts mFonts;
	/**
	 * The app whose packages are listed; update compares against it by identity to clear the list
	 * when another app is loaded.
	 */
	private AppDefinition mLoadedApp;
	/** The files most recently opened (the packages themselves, or the chosen folder), kept so
	 *  Refresh can re-read the same sources. Empty when nothing is opened. */
	private List<File> mOpenedFiles = new ArrayList<>();

	/**
	 * Builds the top bar, the filter row and a split pane with the list on the left and the
	 * details on the right, then shows the empty-selection prompt.
	 */
	public ReceivedContributionsPanel(DabSettings settings)
	{
		super(settings);

		setLayout(new BorderLayout());
		add(buildTopPanel(), BorderLayout.NORTH);

		mTable = new ReceivedContributionsTablePane(settings);
		mTable.addSelectionListener(this::showDetails);

		mDetailsPanel = new DetailsPanel();
		mDetailsPanel.setLayout(new BoxLayout(mDetailsPanel, BoxLayout.Y_AXIS));
		mDetailsPanel.setBorder(new EmptyBorder(10, 12, 10, 12));
		mDetailsScroll = new JScrollPane(mDetailsPanel);
		mDetailsScroll.getVerticalScrollBar().setUnitIncrement(16);
		mDetailsScroll.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(4),
			dialogUnitXToPixels(3), dialogUnitYToPixels(1), dialogUnitXToPixels(3), Color.LIGHT_GRAY));

		// Left side stacks the Show/Search row directly above the list. The right side reserves an
		// equally tall spacer above the details box so its top aligns with the list below the
		// filters.
		JPanel filterPanel = buildFilterPanel();
		JPanel listSide = new JPanel(new BorderLayout());
		listSide.add(filterPanel, BorderLayout.NORTH);
		listSide.add(mTable, BorderLayout.CENTER);
		JPanel detailsSide = new JPanel(new BorderLayout());
		// Spacer as tall as the filter row, measured once here; it will not follow later font or
		// layout changes to the filter row.
		detailsSide.add(Box.createVerticalStrut(filterPanel.getPreferredSize().height), BorderLayout.NORTH);
		detailsSide.add(mDetailsScroll, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listSide, detailsSide);
		// The list side receives 60% of any extra width when the split pane is resized.
		splitPane.setResizeWeight(0.6);
		splitPane.setBorder(new EmptyBorder(0, 6, 6, 6));
		add(splitPane, BorderLayout.CENTER);

		// Fill the details with the "select an item" prompt so the panel is never blank before a
		// load.
		showDetails(null);

		// Stop any playing recording when the panel is no longer showing.
		addHierarchyListener(e -> {
			// Only react to showing changes that end with the panel hidden; other hierarchy events
			// (parent or display changes) are ignored.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing())
				stopPlaying();
		});
	}

	public void setLexiconEditListener(LexiconEditListener listener)
	{
		mLexiconEditListener = listener;
	}

	private JPanel buildTopPanel()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, pref, 4dlu, pref, 4dlu, pref, 8dlu, pref:grow, 6dlu",
			"8dlu, pref, 6dlu, pref, 6dlu");
		panel.setLayout(layout);

		JLabel lblInfo = buildMultiLineLabel(getString("Contributions_Received_Info"));
		panel.add(lblInfo, "2, 2, 7, 1");

		btnOpenPackages = new JButton(getString("Contributions_Received_Open_Packages"));
		btnOpenPackages.addActionListener(e -> choosePackages());
		panel.add(btnOpenPackages, "2, 4");

		btnOpenFolder = new JButton(getString("Contributions_Received_Open_Folder"));
		btnOpenFolder.addActionListener(e -> chooseFolder());
		panel.add(btnOpenFolder, "4, 4");

		btnRefresh = new JButton(getString("Button_Refresh"));
		// Re-read exactly the files opened last.
		btnRefresh.addActionListener(e -> openFiles(mOpenedFiles));
		// Stays disabled until a load completes for a non-empty file list.
		btnRefresh.setEnabled(false); // nothing is open yet
		panel.add(btnRefresh, "6, 4");

		lblStatus = new JLabel(" ");
		panel.add(lblStatus, "8, 4");

		return panel;
	}

	private JPanel buildFilterPanel()
	{
		JPanel panel = new JPanel(new FormLayout("pref, 4dlu, pref, 12dlu, pref, 4dlu, 60dlu:grow", "pref, 2dlu"));
		panel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3)));

		panel.add(buildLabel(getString("Contributions_Received_Show")), "1, 1");
		cbxShow = new JComboBox<>(new String[] {
			getString("Contributions_Received_Show_All"),
			getString("Contributions_Received_Show_New_Words"),
			getString("Contributions_Received_Show_Comments")
		});
		cbxShow.addActionListener(e -> applyFilter());
		panel.add(cbxShow, "3, 1");

		panel.add(buildLabel(getString("Contributions_Received_Search")), "5, 1");
		txtSearch = new JTextField();
		txtSearch.getDocument().addDocumentListener((SimpleDocumentListener)e -> applyFilter());
		panel.add(txtSearch, "7, 1");

		return panel;
	}

	/**
	 * Refreshes fonts from the lexicon, and clears all opened packages when a different app
	 * definition is loaded.
	 */
	@Override
	public void update()
	{
		if (hasLexicon())
		{
			WritingSystem mainWs = getLexicon().getMainWritingSystem();
			mFonts = new WritingSystemFonts(getLexicon(), getSettings());
			// An empty language code is passed when the lexicon has no main writing system.
			mTable.setFonts(mFonts, mainWs != null ? mainWs.getCode() : "");
		}

		// Packages are app-specific: when the loaded app changes, unload the previously opened
		// packages.
		if (getAppDefinition() != mLoadedApp)
		{
			mLoadedApp = getAppDefinition();
			mOpenedFiles = new ArrayList<>();
			btnRefresh.setEnabled(false);
			mTable.setContributions(new ArrayList<>());
			lblStatus.setText(" ");
			showDetails(null);
		}
	}

	/** Stop the recording currently playing, if any, and reset the play button label. */
	private void stopPlaying()
	{
		mAudioPlayer.stop();
		if (mPlayButton != null)
			mPlayButton.setText(getString("Contributions_Received_Play"));
	}

	/**
	 * Lets the user pick one or more zip packages; the parent folder of the first file becomes the
	 * starting folder next time.
	 */
	private void choosePackages()
	{
		JFileChooser chooser = new JFileChooser(sLastFolder);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter(getString("Contributions_Received_Zip_Files") + " (*.zip)", "zip"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File[] files = chooser.getSelectedFiles();
			if (files.length > 0)
			{
				sLastFolder = files[0].getParentFile();
				openFiles(Arrays.asList(files));
			}
		}
	}

	/**
	 * Lets the user pick a folder, which is passed whole to the manager to load.
	 */
	private void chooseFolder()
	{
		String start = sLastFolder != null ? sLastFolder.getPath() : null;
		String folder = DialogUtils.directoryChooser(start, getString("Contributions_Received_Open_Folder"), this);
		if (StringUtils.isNotBlank(folder))
		{
			sLastFolder = new File(folder);
			openFiles(Arrays.asList(new File(folder)));
		}
	}

	/** Load contributions from the given files or folders on a worker thread, then show them. */
	private void openFiles(List<File> files)
	{
		// Stop playback and disable the open buttons while loading so a second load cannot start
		// until this one has finished.
		stopPlaying();
		btnOpenPackages.setEnabled(false);
		btnOpenFolder.setEnabled(false);
		btnRefresh.setEnabled(false);
		lblStatus.setText(getString("Contributions_Received_Loading"));

		new SwingWorker<ReceivedContributionsManager.LoadResult, Void>()
		{
			@Override
			protected ReceivedContributionsManager.LoadResult doInBackground()
			{
				return mManager.load(files);
			}

			@Override
			protected void done()
			{
				// done runs on the event thread, so the buttons and labels are updated safely here
				// whether loading succeeded or threw.
				btnOpenPackages.setEnabled(true);
				btnOpenFolder.setEnabled(true);
				// Refresh is only useful when there is something to re-read.
				btnRefresh.setEnabled(!files.isEmpty());
				try
				{
					showLoadResult(files, get());
				}
				catch (Exception e)
				{
					lblStatus.setText(" ");
					// get wraps a failure from load, so the message shown is that of the wrapping
					// exception.
					showWarningMessage(e.getMessage());
				}
			}
		}.execute();
	}

	/**
	 * Shows the loaded contributions and the count in the status label, warns about files that
	 * could not be read, and selects the first row.
	 */
	private void showLoadResult(List<File> files, ReceivedContributionsManager.LoadResult result)
	{
		// Keep the opened sources so Refresh re-reads exactly these.
		mOpenedFiles = files;
		mTable.setContributions(result.getContributions());
		applyFilter();

		// Zero packages shows "none found" instead of a count of 0 contributions in 0 packages.
		if (result.getPackageCount() == 0)
			lblStatus.setText(getString("Contributions_Received_None_Found"));
		else
		{
			lblStatus.setText(getStringFormat("Contributions_Received_Count",
				formatCount(result.getContributions().size()), formatCount(result.getPackageCount())));
		}

		if (!result.getUnreadableFiles().isEmpty())
		{
			StringBuilder sb = new StringBuilder(getString("Contributions_Received_Unreadable"));
			for (File file : result.getUnreadableFiles())
				sb.append("\n").append(file.getPath());
			showWarningMessage(sb.toString());
		}

		mTable.selectFirst();
	}

	/** Format a count with thousands separators. */
	private static String formatCount(int count)
	{
		// For example 12345 is formatted as "12,345" in an English locale; the separator follows
		// the default locale.
		return String.format("%,d", count);
	}

	/**
	 * Called on every combo change and every keystroke in the search box, re-filtering the table
	 * each time.
	 */
	private void applyFilter()
	{
		ReceivedContributionsManager.TypeFilter type =
			ReceivedContributionsManager.TypeFilter.values()[Math.max(0, cbxShow.getSelectedIndex())];
		String search = txtSearch.getText();
		mTable.setFilter(item -> ReceivedContributionsManager.matches(item, type, search));
	}

	/**
	 * Rebuilds the details for the given contribution, or shows the prompt when item is null.
	 * Called from the table's selection listener.
	 */
	private void showDetails(ReceivedContribution item)
	{
		stopPlaying();
		// Forget the previous item's button; addRecording sets it again if this item has a
		// recording.
		mPlayButton = null;
		mDetailsPanel.removeAll();
		if (item == null)
			addRow(buildGreyLabel(getString("Contributions_Received_Select")));
		else
		{
			Contribution contribution = item.getContribution();
			addWord(contribution);
			// Choose the type caption, then show it with the creation time, separated by a middle
			// dot.
			String type = getString(contribution.isNewWord()
				? "Contributions_Received_Type_New_Word" : "Contributions_Received_Type_Comment");
			addRow(buildGreyLabel(type + "  \u00b7  "
				+ ReceivedContributionsTablePane.formatTimestamp(item.getCreatedAt())));

			if (contribution.hasText())
			{
				addHeading(contribution.isNewWord() ? "Contributions_Received_Meaning" : "Contributions_Received_Comment");
				addRow(buildText(contribution.getText(), contribution.getTextLang()));
			}

			// An entry comment links to its entry; otherwise list the existing entries the
			// contribution may match.
			if (contribution.isEntryComment())
				addEntryLink(contribution.getEntryGuid(), getString("Contributions_Received_Open_Entry"));
			else if (!contribution.getExistingMatches().isEmpty())
				addSimilarWords(contribution.getExistingMatches());

			if (contribution.hasAudio())
				addRecording(item);
			if (contribution.hasPhoto())
				addPhoto(item);

			addContributor(item.getEnvelope());
			addPackage(item);
		}
		// Glue at the end keeps the rows packed at the top when the details are shorter than the
		// viewport.
		mDetailsPanel.add(Box.createVerticalGlue());
		mDetailsPanel.revalidate();
		mDetailsPanel.repaint();
		// Reset the scrollbar to the top after the layout has been updated, so each newly selected
		// item shows from its start rather than keeping the previous item's scroll position.
		SwingUtilities.invokeLater(() -> mDetailsScroll.getVerticalScrollBar().setValue(0));
	}

	private void addWord(Contribution contribution)
	{
		JLabel lblWord = new JLabel(contribution.getWord());
		// Uses the main writing system's font, which falls back to the label font before update
		// has set mFonts.
		Font font = getFont(getMainLang(), contribution.getWord());
		// The word is the focus of the details, so it is drawn enlarged and bold.
		lblWord.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * WORD_FONT_SCALE));
		addRow(lblWord);
	}

	/** Add a clickable link that opens the entry with the given guid in the entry editor. */
	private void addEntryLink(String guid, String caption)
	{
		if (StringUtils.isNotBlank(guid))
		{
			LinkLabel link = new LinkLabel(caption);
			link.setListener(clicked -> openEntry(guid));
			addRow(link);
		}
	}

	/** List the existing entries a contribution may match, each as a link. The caption is the
	 *  entry's headword (falling back to its guid), bracketed and xml-encoded so markup in a
	 *  headword renders as literal text. */
	private void addSimilarWords(List<HeadwordMatch> matches)
	{
		addHeading("Contributions_Received_Similar_Words");
		for (HeadwordMatch match : matches)
		{
			// Matches without a headword are captioned by their guid instead.
			String headword = StringUtils.isNotBlank(match.getHeadword()) ? match.getHeadword() : match.getEntryGuid();
			addEntryLink(match.getEntryGuid(), "[" + StringUtils.encodeForXml(headword) + "]");
		}
	}

	/** Open the entry editor at the entry matching the given guid, or warn if none is found. */
	private void openEntry(String guid)
	{
		// A null id means no editable entry has this guid in the current lexicon.
		String entryId = ReceivedContributionsManager.findEditableEntryId(getLexicon(), guid);
		if (entryId != null)
			LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this), getLexicon(), getSettings(), mLexiconEditListener, entryId);
		else
			showWarningMessage(getString("Contributions_Received_Entry_Not_Found"));
	}

	private void addRecording(ReceivedContribution item)
	{
		addHeading("Contributions_Received_Recording");
		File audio = item.getAudioFile();
		if (audio != null)
		{
			JPanel row = new JPanel(new BorderLayout(8, 0));
			row.setOpaque(false);
			mPlayButton = new JButton(getString("Contributions_Received_Play"));
			// Captured in a local so the listener keeps controlling this button even after
			// mPlayButton is replaced.
			JButton button = mPlayButton;
			button.addActionListener(e -> togglePlay(button, audio));
			row.add(button, BorderLayout.WEST);
			// Durations of zero or less are not shown. The cast to int is valid for clips shorter
			// than about 24 days.
			long durationMs = item.getContribution().getAudioDurationMs();
			if (durationMs > 0)
				row.add(buildGreyLabel(StringUtils.formatMillisecondsAsMinutesSeconds((int)durationMs)), BorderLayout.CENTER);
			addRow(row);
		}
		else
			addRow(buildGreyLabel(getString("Contributions_Received_Media_Missing")));
	}

	/**
	 * Plays when the button reads Play and stops otherwise, so the button's label is the playback
	 * state. On completion the player's callback restores the Play label.
	 */
	private void togglePlay(JButton button, File audio)
	{
		String play = getString("Contributions_Received_Play");
		if (button.getText().equals(play))
		{
			button.setText(getString("Contributions_Received_Stop"));
			mAudioPlayer.play(audio.getPath(), () -> button.setText(play));
		}
		else
		{
			mAudioPlayer.stop();
			button.setText(play);
		}
	}

	private void addPhoto(ReceivedContribution item)
	{
		addHeading("Contributions_Received_Photo");
		File photo = item.getPhotoFile();
		ImageIcon icon = photo != null ? new ImageIcon(photo.getPath()) : null;
		// An unreadable or missing image has a width of -1, so it is reported as missing media.
		if (icon != null && icon.getIconWidth() > 0)
		{
			// Scale down to the maximum width, keeping the aspect ratio; small photos are left
			// as-is rather than upscaled.
			int width = Math.min(PHOTO_MAX_WIDTH, icon.getIconWidth());
			// For example a 1280x960 photo becomes 320x240; the integer division truncates.
			int height = icon.getIconHeight() * width / icon.getIconWidth();
			JLabel lblPhoto = new JLabel(new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH)));
			lblPhoto.setBorder(BorderFactory.createLineBorder(new Color(0xD0D0D0)));
			addRow(lblPhoto);
		}
		else
			addRow(buildGreyLabel(getString("Contributions_Received_Media_Missing")));
	}

	/**
	 * Lists each non-blank contributor detail, titled by the app's user-detail field when one is
	 * defined, otherwise by its raw key.
	 */
	private void addContributor(ContributionEnvelope envelope)
	{
		addHeading("Contributions_Received_Sent_By");
		for (Map.Entry<String, String> detail : envelope.getContributorDetails().entrySet())
		{
			if (StringUtils.isNotBlank(detail.getValue()))
			{
				UserDetailField field = getUserDetailField(detail.getKey());
				String title = field != null && StringUtils.isNotBlank(field.getTitle().getFirstText()) ?
					field.getTitle().getFirstText() : detail.getKey();
				addRow(buildText(title + ": " + getDetailDisplayValue(field, detail.getValue()), ""));
			}
		}
	}

	private UserDetailField getUserDetailField(String fieldCode)
	{
		return hasAppDefinition() ? getAppConfig().getSecurity().getUserDetails().getField(fieldCode) : null;
	}

	/**
	 * Checkbox values of "yes" become a tick mark, and dropdown values become the matching item's
	 * display name. Any other value, or a value with no matching item, is shown as is.
	 */
	private static String getDetailDisplayValue(UserDetailField field, String value)
	{
		String result = value;
		if (field != null && field.getInputType() == InputType.CHECKBOX && "yes".equals(value))
			result = "\u2713";
		else if (field != null && field.getInputType() == InputType.DROPDOWN_LIST)
		{
			for (UserDetailListItem listItem : field.getListItems())
			{
				if (value.equals(listItem.getValueOrDisplayName()) &&
					StringUtils.isNotBlank(listItem.getDisplayName().getFirstText()))
				{
					result = listItem.getDisplayName().getFirstText();
					break;
				}
			}
		}
		return result;
	}

	private void addPackage(ReceivedContribution item)
	{
		ContributionEnvelope envelope = item.getEnvelope();
		addHeading("Contributions_Received_Package");
		addRow(buildText(getStringFormat("Contributions_Received_Sent_On",
			ReceivedContributionsTablePane.formatTimestamp(envelope.getCreatedAt())), ""));
		String app = joinNonBlank(" ", envelope.getAppName(), envelope.getAppVersion());
		// Append the platform even when the app name/version are blank, so it is shown in every case.
		if (StringUtils.isNotBlank(envelope.getPlatform()))
			app = app + " (" + envelope.getPlatform() + ")";
		if (StringUtils.isNotBlank(app))
			addRow(buildText(getStringFormat("Contributions_Received_App", app.trim()), ""));
		if (StringUtils.isNotBlank(envelope.getDeviceId()))
			addRow(buildText(getStringFormat("Contributions_Received_Device", envelope.getDeviceId()), ""));
		// The package file's full path is always shown last.
		addRow(buildGreyLabel(item.getPackageFile().getPath()));
	}

	/**
	 * For example ("a", "", "b") with " " gives "a b"; blank parts add no separator.
	 */
	private static String joinNonBlank(String separator, String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			if (StringUtils.isNotBlank(part))
				sb.append(sb.length() > 0 ? separator : "").append(part);
		}
		return sb.toString();
	}

	private void addHeading(String stringId)
	{
		mDetailsPanel.add(Box.createVerticalStrut(12));
		JLabel lbl = buildBoldLabel(getString(stringId));
		addRow(lbl);
	}

	private void addRow(JComponent component)
	{
		component.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Let non-text rows fill the available width at their preferred height; wrapping text
		// areas keep their default maximum size.
		if (!(component instanceof JTextArea))
			component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height));
		mDetailsPanel.add(component);
		// A 3-pixel gap follows every row.
		mDetailsPanel.add(Box.createVerticalStrut(3));
	}

	/** A scrollable-content panel that fills the viewport horizontally (so the wrapping text areas
	 *  inside it fill and wrap) but grows vertically as items are added (so they can scroll). */
	private static class DetailsPanel extends JPanel implements Scrollable
	{
		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Page scrolling moves one view height less 16 pixels, so some context stays visible,
			// and always at least 16.
			return Math.max(16, visibleRect.height - 16);
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}
	}

	private JTextArea buildText(String text, String lang)
	{
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		area.setBorder(null);
		area.setFont(StringUtils.isNotBlank(lang) ? getFont(lang, text) : UIManager.getFont("Label.font"));
		return area;
	}

	private JLabel buildGreyLabel(String text)
	{
		JLabel lbl = new JLabel(text);
		lbl.setForeground(Color.GRAY);
		return lbl;
	}

	private Font getFont(String lang, String sampleText)
	{
		return mFonts != null ? mFonts.getFont(lang, sampleText) : UIManager.getFont("Label.font");
	}

	private String getMainLang()
	{
		WritingSystem mainWs = hasLexicon() ? getLexicon().getMainWritingSystem() : null;
		return mainWs != null ? mainWs.getCode() : "";
	}
}
