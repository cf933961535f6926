/*
 * Turns build-tool output lines into a progress display made of a bold status line, a task detail
 * line, an elapsed clock, a progress bar, a phase checklist chosen by build kind, an optional
 * target list for multi-target runs, and a completion summary. Callers drive it in sequence:
 * construct it, optionally call prepareForMultipleBuilds and prepareForFileWriting, call start and
 * the file-writing progress calls, then feed each output line to acceptLine, and end with finish
 * or finishFileWritingOnly. acceptLine first looks for target start and result markers, then
 * records output file details, then switches build kind on banner lines and advances the phase
 * through a per-kind text matcher. Every method reads and writes the shared m_ fields, and each
 * visible element is rebuilt from those fields rather than updated piecemeal.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Shows build progress as a checklist of phases, driven by the build output lines passed to
 * {@link #acceptLine(String)}.
 */
class BuildProgressPanel extends JPanel
{
	/**
	 * Selects both the checklist that getChecklist builds and the matcher that acceptLine runs.
	 * IOS_ASSET_PACKAGE, PWA_DATA and UNKNOWN have checklists but no matcher, so output lines
	 * never advance their phase.
	 */
	private static enum BuildKind
	{
		UNKNOWN,
		ANDROID,
		ANDROID_ASSETS,
		IOS,
		IOS_ASSET_PACKAGE,
		PWA,
		PWA_DATA,
	}
	
	/**
	 * Per-target state in a multi-target run; the target list renderer greys PENDING rows and
	 * bolds RUNNING and FAILED rows, and updateTargetList picks the row marker from it.
	 */
	private static enum TargetState
	{
		PENDING, RUNNING, SUCCEEDED, FAILED,
	}
	
	/**
	 * IN_PROGRESS marks the current checklist item as active; CURRENT_PHASE_DONE ticks the current
	 * item and all earlier ones with none active; ALL_DONE ticks every item.
	 */
	private static enum ChecklistDisplayState
	{
		IN_PROGRESS, CURRENT_PHASE_DONE, ALL_DONE,
	}
	
	/**
	 * One checklist row and the phase at which it becomes current. The label is a supplier, so its
	 * text is looked up again on every updatePhaseLabels call and preparing rows can change
	 * wording once m_includesFileWriting is set.
	 */
	private static class ChecklistItem
	{
		private final int m_phase;
		private final Supplier<String> m_label;
		
		ChecklistItem(int phase, Supplier<String> label)
		{
			m_phase = phase;
			m_label = label;
		}
		
		String getLabel()
		{
			return m_label.get();
		}
	}
	
	/**
	 * Record for one target of a multi-target run. finishCommandTarget copies the panel-wide
	 * output filename and directory into it, and updateTargetList and
	 * showMultipleCompletionSummary read them back.
	 */
	private static class BuildTargetResult
	{
		private final String m_name;
		private TargetState m_state = TargetState.PENDING;
		private String m_outputFilename;
		private String m_outputDirectory;
		
		BuildTargetResult(String name)
		{
			m_name = name;
		}
	}
	
	/**
	 * Phase numbers must rise in the order the phases occur: setPhase only moves m_currentPhase
	 * forward with Math.max, and getCurrentChecklistIndex compares item phases with <=. A
	 * checklist may skip phases, as the Android assets list stops at PHASE_COMPILING.
	 */
	private static final int PHASE_PREPARING = 0;
	private static final int PHASE_SYNCING_PWA_SOURCE = 1;
	private static final int PHASE_CHECKING_TOOLS = 2;
	private static final int PHASE_COMPILING = 3;
	private static final int PHASE_PACKAGING = 4;
	private static final int PHASE_INSTALLING = 5;
	private static final int PHASE_LAUNCHING = 6;
	
	/**
	 * Matches lines such as "Apk Filename: app.apk" or "Ipa Filenames: ..." in any case; group 1
	 * is the rest of the line and is trimmed before it is stored.
	 */
	private static final Pattern OUTPUT_FILENAME_PATTERN =
			Pattern.compile("^(?:Apk|Aab|Ipa) Filename(?:s)?:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ASSETS_FOLDER_PATTERN =
			Pattern.compile("^Assets Folder:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the pack count and group 2 the byte total, so a line ending "in 3 packs (12345
	 * bytes)" yields 3 and 12345.
	 */
	private static final Pattern ASSET_PACKS_PATTERN = Pattern.compile(
			"^Total in asset packs:.* in (\\d+) packs? \\((\\d+) bytes\\)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a Windows directory listing row: group 1 is the size column with its digit
	 * separators, group 2 a bare filename ending in apk, aab or ipa; the folder comes from the
	 * preceding "Directory of" line.
	 */
	private static final Pattern WINDOWS_FILE_LISTING_PATTERN = Pattern.compile(
			"^.*\\s([0-9][0-9,.]*)\\s+([^\\\\/:*?\"<>|]+\\.(?:apk|aab|ipa))$",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a long-format Unix listing row: permissions, link count, owner, group, then group 1
	 * as the fifth column (size), three date and time columns, and group 2 as the rest of the
	 * line, taken as a path.
	 */
	private static final Pattern UNIX_FILE_LISTING_PATTERN = Pattern.compile(
			"^\\S+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\S+\\s+\\S+\\s+\\S+\\s+(.+)$");
	/**
	 * Group 1 is the registry path after the host, up to the first whitespace; any trailing text
	 * such as a cache note is left for getNpmFetchStatusId to inspect on the full line.
	 */
	private static final Pattern NPM_FETCH_PATTERN = Pattern.compile(
			"^npm http fetch (?:GET|POST) \\d+ https?://registry\\.npmjs\\.org/([^\\s]+)"
					+ "(?:\\s+.*)?$",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern NPM_NAMED_CACHE_PATTERN =
			Pattern.compile("^npm http cache (.+?)@https?://registry\\.npmjs\\.org/.*$",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Same registry-path capture as the fetch pattern, for cache lines that name only a URL.
	 */
	private static final Pattern NPM_URL_CACHE_PATTERN = Pattern.compile(
			"^npm http cache https?://registry\\.npmjs\\.org/([^\\s]+)(?:\\s+.*)?$",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern NPM_LIFECYCLE_PATTERN =
			Pattern.compile("^npm info run (.+?)@([^\\s]+) (?:preinstall|install|postinstall)\\b.*$",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the quoted package spec from an EBADENGINE warning; a trailing comma after the
	 * quote is allowed.
	 */
	private static final Pattern NPM_ENGINE_PACKAGE_PATTERN =
			Pattern.compile("^npm WARN EBADENGINE\\s+package:\\s+'([^']+)',?$",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the tool (npm or node) and group 2 everything after the "@".
	 */
	private static final Pattern NPM_TOOL_VERSION_PATTERN =
			Pattern.compile("^npm info using (npm|node)@(.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Summary lines that begin with one of these verbs are shown verbatim as the task detail.
	 */
	private static final Pattern NPM_INSTALL_SUMMARY_PATTERN =
			Pattern.compile("^(?:added|removed|changed|audited)\\s+.+$", Pattern.CASE_INSENSITIVE);
	/**
	 * Targets are numbered from 1 in these markers; acceptLine subtracts 1, so "App Builder Target
	 * Result: 2:-1" reports index 1 with exit code -1.
	 */
	private static final Pattern MULTI_TARGET_START_PATTERN =
			Pattern.compile("^\\*\\*\\* App Builder Target (\\d+) \\*\\*\\*$");
	private static final Pattern MULTI_TARGET_RESULT_PATTERN =
			Pattern.compile("^App Builder Target Result: (\\d+):(-?\\d+)$");
	/**
	 * Check mark, filled circle, hollow circle and ballot cross; each checklist and target row
	 * starts with one of these followed by two spaces.
	 */
	private static final String MARKER_COMPLETE = "\u2713";
	private static final String MARKER_ACTIVE = "\u25CF";
	private static final String MARKER_PENDING = "\u25CB";
	private static final String MARKER_FAILED = "\u2717";
	
	private final JLabel statusLabel;
	private final JLabel taskLabel;
	private final JLabel elapsedLabel;
	/**
	 * Grows on demand through ensurePhaseLabelCount and never shrinks; labels beyond the current
	 * checklist length are hidden.
	 */
	private final List<JLabel> phaseLabels = new ArrayList<>();
	private final JPanel phasesPanel;
	private final JProgressBar progressBar;
	private final JPanel completionPanel;
	private final JLabel outputLabel;
	private final JLabel outputValueLabel;
	private final JLabel outputFolderLabel;
	private final LinkLabel outputFolderValueLabel;
	private final JLabel previewAddressLabel;
	private final JLabel previewAddressValueLabel;
	private final JLabel assetPacksLabel;
	private final JLabel assetPacksValueLabel;
	/**
	 * Cleared and refilled by every updateTargetList call; its row order matches m_buildTargets,
	 * which the cell renderer relies on.
	 */
	private final DefaultListModel<String> targetListModel;
	private final JList<String> targetList;
	private final JScrollPane targetScrollPane;
	/**
	 * A javax.swing.Timer, so its one-second ticks run on the event dispatch thread.
	 */
	private final Timer elapsedTimer;
	
	/**
	 * System.nanoTime value captured in start; elapsed time is measured from it.
	 */
	private long m_startedAt;
	/**
	 * Raised only through setPhase, and set directly by prepareForFileWriting,
	 * finishFileWritingOnly, startBuild, beginCommandTarget and finish.
	 */
	private int m_currentPhase;
	private BuildKind m_buildKind = BuildKind.UNKNOWN;
	/**
	 * Set by prepareForFileWriting and never cleared, so preparing rows and initial statuses keep
	 * the file-writing wording for the rest of this panel's life.
	 */
	private boolean m_includesFileWriting;
	private String m_outputFilename;
	/**
	 * Remembered from a "Directory of" line so that a following Windows listing row can supply the
	 * output folder.
	 */
	private String m_currentListingDirectory;
	private String m_outputDirectory;
	/**
	 * -1 means the size is unknown, and showCompletionSummary then leaves it out.
	 */
	private long m_outputFileSize = -1;
	private int m_assetPackCount;
	private long m_assetPacksSize;
	private final List<BuildTargetResult> m_buildTargets = new ArrayList<>();
	/**
	 * True only when more than one target was given; a one-name list is handled as a single build.
	 */
	private boolean m_multipleBuild;
	/**
	 * Chooses the half of a target's progress range and the heading wording used for the current
	 * target.
	 */
	private boolean m_writingFiles;
	private boolean m_installAfterBuild;
	private boolean m_launchAfterBuild;
	private boolean m_previewAfterBuild;
	private boolean m_syncPwaSource;
	/**
	 * -1 means no target is current.
	 */
	private int m_currentTargetIndex = -1;
	
	/**
	 * Sizes are given in dialog units and converted to pixels, so spacing scales with the font.
	 */
	BuildProgressPanel(Color progressColor)
	{
		super(new BorderLayout());
		DefaultUnitConverter converter = DefaultUnitConverter.getInstance();
		BorderLayout layout = (BorderLayout)getLayout();
		layout.setVgap(converter.dialogUnitYAsPixel(5, this));
		setBorder(new EmptyBorder(converter.dialogUnitYAsPixel(10, this),
				converter.dialogUnitXAsPixel(12, this),
				converter.dialogUnitYAsPixel(4, this),
				converter.dialogUnitXAsPixel(12, this)));
		
		m_currentPhase = PHASE_PREPARING;
		statusLabel = new JLabel(getString("Build_Dialog_Status_Preparing"));
		Font statusFont = statusLabel.getFont();
		statusLabel.setFont(statusFont.deriveFont(Font.BOLD, statusFont.getSize2D() + 2));
		taskLabel = new JLabel(" ");
		elapsedLabel = new JLabel(
				StringUtils.format(getString("Build_Dialog_Elapsed"), "0:00"));
		elapsedLabel.setVerticalAlignment(JLabel.TOP);
		JPanel statusRow = new JPanel(
				new BorderLayout(converter.dialogUnitXAsPixel(3, this), 0));
		JPanel statusTextPanel = new JPanel(
				new GridLayout(2, 1, 0, converter.dialogUnitYAsPixel(1, this)));
		statusTextPanel.add(statusLabel);
		statusTextPanel.add(taskLabel);
		statusRow.add(statusTextPanel, BorderLayout.CENTER);
		statusRow.add(elapsedLabel, BorderLayout.LINE_END);
		add(statusRow, BorderLayout.PAGE_START);
		
		JPanel progressContentPanel =
				new JPanel(new BorderLayout(0, converter.dialogUnitYAsPixel(7, this)));
		progressBar = new JProgressBar();
		// The preferred size is measured while the percentage string is painted and then pinned,
		// so the bar keeps that taller height after string painting is turned off.
		progressBar.setStringPainted(true);
		Dimension progressSize = progressBar.getPreferredSize();
		progressBar.setStringPainted(false);
		progressBar.setPreferredSize(progressSize);
		progressBar.setForeground(progressColor);
		progressBar.setIndeterminate(true);
		progressContentPanel.add(progressBar, BorderLayout.PAGE_START);
		
		phasesPanel =
				new JPanel(new GridLayout(0, 1, 0, converter.dialogUnitYAsPixel(2, this)));
		int phasePadding = converter.dialogUnitYAsPixel(3, this);
		phasesPanel.setBorder(new EmptyBorder(phasePadding, 0, phasePadding, 0));
		
		targetListModel = new DefaultListModel<>();
		targetList = new JList<>(targetListModel);
		targetList.setFocusable(false);
		targetList.setVisibleRowCount(4);
		targetList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				// Selection and focus are passed as false, so rows never show a selected look even
				// if clicked.
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index,
						false, false);
				// The index check guards against rows that have no matching target.
				if (BuildProgressPanel.this.isValidTargetIndex(index))
				{
					TargetState state = m_buildTargets.get(index).m_state;
					Color color = state == TargetState.PENDING
							? UIManager.getColor("Label.disabledForeground")
							: UIManager.getColor("Label.foreground");
					label.setForeground(color == null ? Color.GRAY : color);
					int fontStyle = state == TargetState.RUNNING || state == TargetState.FAILED
							? Font.BOLD
							: Font.PLAIN;
					label.setFont(label.getFont().deriveFont(fontStyle));
				}
				return label;
			}
		});
		targetScrollPane = new JScrollPane(targetList);
		targetScrollPane.setBorder(null);
		// A preferred width of 0 leaves the width to the layout, while the height is fixed at 40
		// dialog units, enough for about four rows.
		targetScrollPane.setPreferredSize(new Dimension(0,
				converter.dialogUnitYAsPixel(40, this)));
		targetScrollPane.setVisible(false);
		
		completionPanel = new JPanel(new GridBagLayout());
		completionPanel.setBorder(new EmptyBorder(converter.dialogUnitYAsPixel(5, this), 0, 0, 0));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), converter.dialogUnitXAsPixel(5, this));
		outputLabel = new JLabel(getString("Build_Dialog_Output"));
		outputLabel.setFont(outputLabel.getFont().deriveFont(Font.BOLD));
		completionPanel.add(outputLabel, constraints);
		outputValueLabel = new JLabel();
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), 0);
		completionPanel.add(outputValueLabel, constraints);
		
		outputFolderLabel = new JLabel(getString("Build_Dialog_Saved_To"));
		outputFolderLabel.setFont(outputFolderLabel.getFont().deriveFont(Font.BOLD));
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), converter.dialogUnitXAsPixel(5, this));
		completionPanel.add(outputFolderLabel, constraints);
		outputFolderValueLabel = new LinkLabel("");
		outputFolderValueLabel.setFocusable(false);
		outputFolderValueLabel.setHighlighter(null);
		outputFolderValueLabel.setListener(new LinkClickListener()
		{
			@Override
			public void onLinkClicked(String link)
			{
				// Empty or null links are ignored; otherwise the folder path is passed to
				// FileUtils.viewFolder.
				if (link != null && !link.isEmpty())
					FileUtils.viewFolder(link);
			}
			
			@Override
			public String onGetLinkToolTip(String link)
			{
				return link;
			}
		});
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), 0);
		completionPanel.add(outputFolderValueLabel, constraints);

		previewAddressLabel = new JLabel(getString("Build_Dialog_Preview_Address"));
		previewAddressLabel.setFont(previewAddressLabel.getFont().deriveFont(Font.BOLD));
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), converter.dialogUnitXAsPixel(5, this));
		completionPanel.add(previewAddressLabel, constraints);
		previewAddressValueLabel =
				new JLabel(getString("Build_Dialog_Preview_Address_In_Terminal"));
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), 0);
		completionPanel.add(previewAddressValueLabel, constraints);
		// The preview and asset pack rows start hidden, and only showPreviewAddress and
		// showAssetPacksSummary reveal them.
		previewAddressLabel.setVisible(false);
		previewAddressValueLabel.setVisible(false);

		assetPacksLabel = new JLabel(getString("Build_Dialog_Asset_Packs"));
		assetPacksLabel.setFont(assetPacksLabel.getFont().deriveFont(Font.BOLD));
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), converter.dialogUnitXAsPixel(5, this));
		completionPanel.add(assetPacksLabel, constraints);
		assetPacksValueLabel = new JLabel();
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(converter.dialogUnitYAsPixel(1, this), 0,
				converter.dialogUnitYAsPixel(1, this), 0);
		completionPanel.add(assetPacksValueLabel, constraints);
		assetPacksLabel.setVisible(false);
		assetPacksValueLabel.setVisible(false);
		// The whole summary stays hidden until one of the show methods runs after a build.
		completionPanel.setVisible(false);
		
		JPanel dynamicInfoPanel =
				new JPanel(new BorderLayout(0, converter.dialogUnitYAsPixel(3, this)));
		dynamicInfoPanel.add(phasesPanel, BorderLayout.PAGE_START);
		dynamicInfoPanel.add(targetScrollPane, BorderLayout.CENTER);
		JPanel progressAndCompletionPanel = new JPanel(new BorderLayout());
		progressAndCompletionPanel.add(dynamicInfoPanel, BorderLayout.CENTER);
		progressAndCompletionPanel.add(completionPanel, BorderLayout.PAGE_END);
		progressContentPanel.add(progressAndCompletionPanel, BorderLayout.CENTER);
		add(progressContentPanel, BorderLayout.CENTER);
		
		elapsedTimer = new Timer(1000, e -> updateElapsedTime());
		// m_buildKind is still UNKNOWN here, so the default four-item checklist is shown first.
		updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
	}
	
	/**
	 * Single builds spin indeterminate until a percentage arrives; multi-target builds show a
	 * determinate bar at 0. The immediate update shows 0:00 without waiting a second for the first
	 * tick.
	 */
	void start()
	{
		m_startedAt = System.nanoTime();
		progressBar.setIndeterminate(!m_multipleBuild);
		if (m_multipleBuild)
			progressBar.setValue(0);
		elapsedTimer.start();
		updateElapsedTime();
	}
	
	/**
	 * Install is kept only for Android APK builds and launch only when install is kept; preview
	 * needs a PWA_PREVIEW build and source sync a PWA build. These flags are set before
	 * updatePhaseLabels so the checklist includes the optional rows.
	 */
	void prepareForFileWriting(AppPlatform appPlatform, AppBuildType appBuildType,
			boolean installAfterBuild, boolean launchAfterBuild, boolean syncPwaSource)
	{
		m_includesFileWriting = true;
		m_writingFiles = true;
		m_buildKind = getBuildKind(appPlatform, appBuildType);
		m_installAfterBuild = m_buildKind == BuildKind.ANDROID
				&& appBuildType == AppBuildType.ANDROID_APK && installAfterBuild;
		m_launchAfterBuild = m_installAfterBuild && launchAfterBuild;
		m_previewAfterBuild = m_buildKind == BuildKind.PWA && appBuildType == AppBuildType.PWA_PREVIEW;
		m_syncPwaSource = m_buildKind == BuildKind.PWA && syncPwaSource;
		m_currentPhase = PHASE_PREPARING;
		statusLabel.setText(getString("Build_Dialog_Status_Writing_Files"));
		setTaskText(null);
		progressBar.setIndeterminate(true);
		completionPanel.setVisible(false);
		updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
	}
	
	/**
	 * start also reads m_multipleBuild, so calling this before start lets start reset the bar for
	 * the chosen mode. The list is rebuilt even for one name, but the scroll pane is shown only
	 * for several.
	 */
	void prepareForMultipleBuilds(List<String> targetNames)
	{
		m_multipleBuild = targetNames.size() > 1;
		m_buildTargets.clear();
		for (String name : targetNames)
			m_buildTargets.add(new BuildTargetResult(name));
		m_currentTargetIndex = -1;
		targetScrollPane.setVisible(m_multipleBuild);
		progressBar.setIndeterminate(!m_multipleBuild);
		progressBar.setValue(0);
		updateTargetList();
	}
	
	/**
	 * Ignored for single builds and out-of-range indexes. A target that is left while still
	 * RUNNING reverts to PENDING, so it does not keep the running marker.
	 */
	void beginFileWritingTarget(int targetIndex)
	{
		if (!m_multipleBuild || !isValidTargetIndex(targetIndex))
			return;
			
		if (isValidTargetIndex(m_currentTargetIndex)
				&& m_buildTargets.get(m_currentTargetIndex).m_state == TargetState.RUNNING)
		{
			m_buildTargets.get(m_currentTargetIndex).m_state = TargetState.PENDING;
		}
		m_writingFiles = true;
		m_currentTargetIndex = targetIndex;
		m_buildTargets.get(targetIndex).m_state = TargetState.RUNNING;
		updateMultipleBuildHeading();
		updateOverallProgress(0);
		updateTargetList();
	}
	
	void updateFileWritingProgress(String activity, Integer percent)
	{
		// The sync step is recognised by comparing the activity with the localised sync message
		// itself.
		if (m_syncPwaSource && getString("Build_Progress_Sync_Pwa_Source").equals(activity))
			setPhase(PHASE_SYNCING_PWA_SOURCE, getString("Build_Dialog_Status_Writing_Files"));
		if (m_multipleBuild)
			updateMultipleBuildHeading();
		else
			statusLabel.setText(getString("Build_Dialog_Status_Writing_Files"));
		if (activity != null)
			setTaskText(activity);
		// In multi-target mode the percent becomes a fraction of the current target's writing half
		// (40 becomes 0.4), with null read as 0; in a single build a null percent leaves the bar
		// unchanged and other values are clamped to 0..100.
		if (m_multipleBuild)
			updateOverallProgress(percent == null ? 0 : percent / 100.0);
		else if (percent != null)
		{
			progressBar.setIndeterminate(false);
			progressBar.setValue(Math.max(0, Math.min(100, percent)));
		}
	}
	
	void finishFileWriting()
	{
		// The current target is released and the bar set to 50 until the next target marker
		// recalculates it.
		if (m_multipleBuild)
		{
			// The target stays pending until its build command reports a result.
			if (isValidTargetIndex(m_currentTargetIndex))
				m_buildTargets.get(m_currentTargetIndex).m_state = TargetState.PENDING;
			m_writingFiles = false;
			m_currentTargetIndex = -1;
			progressBar.setIndeterminate(false);
			progressBar.setValue(50);
			updateTargetList();
		}
		else
		{
			// Filling the bar and then switching to indeterminate leaves it spinning while the
			// build command runs.
			progressBar.setValue(100);
			progressBar.setIndeterminate(true);
		}
		setTaskText(null);
	}
	
	/**
	 * Used when only files are written: the clock stops with the "time taken" wording, and
	 * CURRENT_PHASE_DONE at PHASE_PREPARING ticks only the first checklist item.
	 */
	void finishFileWritingOnly()
	{
		elapsedTimer.stop();
		updateElapsedTime(true);
		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		m_currentPhase = PHASE_PREPARING;
		statusLabel.setText(getString("Build_Dialog_Status_Files_Written"));
		setTaskText(null);
		updatePhaseLabels(ChecklistDisplayState.CURRENT_PHASE_DONE);
	}
	
	void acceptLine(String line)
	{
		if (line == null)
			return;
			
		String trimmed = line.trim();
		// Target marker lines are consumed here and never reach the capture or phase logic.
		Matcher targetStartMatcher = MULTI_TARGET_START_PATTERN.matcher(trimmed);
		if (targetStartMatcher.matches())
		{
			beginCommandTarget(Integer.parseInt(targetStartMatcher.group(1)) - 1);
			return;
		}
		Matcher targetResultMatcher = MULTI_TARGET_RESULT_PATTERN.matcher(trimmed);
		if (targetResultMatcher.matches())
		{
			finishCommandTarget(Integer.parseInt(targetResultMatcher.group(1)) - 1,
					Integer.parseInt(targetResultMatcher.group(2)));
			return;
		}
		// Output details are captured before banners are checked, and startBuild clears them, so
		// details must follow their banner line to survive.
		captureBuildOutput(trimmed);
		// First match wins; after a banner resets the kind, the switch below passes the same
		// banner line to the new kind's matcher, which moves it to the preparing phase with the
		// right wording.
		if (trimmed.contains("*** Copying Android app assets ***"))
			startBuild(BuildKind.ANDROID_ASSETS);
		else if (trimmed.contains("*** Building Android app ***"))
			startBuild(BuildKind.ANDROID);
		else if (trimmed.contains("*** Building iOS app ***"))
			startBuild(BuildKind.IOS);
		else if (trimmed.contains("*** Building PWA ***"))
			startBuild(BuildKind.PWA);

		switch (m_buildKind)
		{
		case IOS:
			updateIosProgress(trimmed);
			break;
		case PWA:
			updatePwaProgress(trimmed);
			break;
		case ANDROID:
			updateAndroidProgress(trimmed);
			break;
		case ANDROID_ASSETS:
			updateAndroidAssetsProgress(trimmed);
			break;
		case IOS_ASSET_PACKAGE:
		case PWA_DATA:
		case UNKNOWN:
		default:
			break;
		}
	}
	
	private void updateAndroidAssetsProgress(String trimmed)
	{
		// Both the copy banner and the paths banner map to PHASE_PREPARING, which cannot lower the
		// phase because setPhase keeps the maximum.
		if (trimmed.contains("*** JDK ***") || trimmed.contains("*** Android SDK ***"))
			setPhase(PHASE_CHECKING_TOOLS, getString("Build_Dialog_Status_Checking"));
		else if (trimmed.contains("Copying assets to app project folder"))
			setPhase(PHASE_COMPILING, getString("Build_Dialog_Status_Copying_Assets"));
		else if (trimmed.contains("*** Copying Android app assets ***")
				|| trimmed.contains("*** Setting paths ***"))
			setPhase(PHASE_PREPARING, getInitialStatus("Build_Dialog_Status_Preparing_Assets"));
	}

	private void updateAndroidProgress(String trimmed)
	{
		// Install and launch banners are tested before the generic "*** Compiling" and "***
		// Building " checks so they take precedence. Gradle "> Task " lines both advance to
		// compiling and set the task detail, which has to follow setPhase because setPhase clears
		// it.
		if (trimmed.contains("*** Starting app on attached device ***"))
			setPhase(PHASE_LAUNCHING, getString("Build_Dialog_Status_Launching_App"));
		else if (trimmed.contains("*** Installing APK on attached device ***"))
			setPhase(PHASE_INSTALLING, getString("Build_Dialog_Status_Installing_App"));
		else if (trimmed.contains("*** JDK ***") || trimmed.contains("*** Android SDK ***"))
			setPhase(PHASE_CHECKING_TOOLS, getString("Build_Dialog_Status_Checking"));
		else if (trimmed.contains("*** Compiling") || trimmed.startsWith("> Task "))
		{
			setPhase(PHASE_COMPILING, getString("Build_Dialog_Status_Compiling"));
			setTaskText(trimmed.startsWith("> Task ") ? getGradleTaskName(trimmed) : null);
		}
		else if (trimmed.toLowerCase().contains("copying apk to output folder")
				|| trimmed.toLowerCase().contains("copying app bundle")
				|| trimmed.contains(":packageRelease") || trimmed.contains(":assembleRelease")
				|| trimmed.contains("BUILD SUCCESSFUL"))
			setPhase(PHASE_PACKAGING, getString("Build_Dialog_Status_Packaging"));
		else if (trimmed.contains("*** Building ") || trimmed.contains("*** Setting paths ***"))
			setPhase(PHASE_PREPARING, getInitialStatus("Build_Dialog_Status_Preparing"));
	}
	
	private void updateIosProgress(String trimmed)
	{
		// Only the two copy and success phrases are matched case-insensitively; the banners are
		// matched exactly.
		String lower = trimmed.toLowerCase();
		if (trimmed.contains("*** Build iOS Simulator app ***"))
			setPhase(PHASE_CHECKING_TOOLS, getString("Build_Dialog_Status_Building_IOS"));
		else if (trimmed.contains("*** Resigning iOS app ***"))
			setPhase(PHASE_COMPILING, getString("Build_Dialog_Status_Signing_IOS"));
		else if (lower.contains("copying ipa to output folder")
				|| lower.contains("ipa built successfully"))
			setPhase(PHASE_PACKAGING, getString("Build_Dialog_Status_Packaging_IPA"));
		else if (trimmed.contains("*** Building iOS app ***"))
			setPhase(PHASE_PREPARING, getInitialStatus("Build_Dialog_Status_Preparing"));
	}

	private void updatePwaProgress(String trimmed)
	{
		// The task detail set after each setPhase survives on the banner line itself, because the
		// detail check below finds no npm pattern in a banner.
		if (trimmed.contains("*** Node Version ***") || trimmed.contains("*** NPM Version ***"))
		{
			setPhase(PHASE_CHECKING_TOOLS,
					getString("Build_Dialog_Status_Checking_Node_NPM"));
		}
		else if (trimmed.contains("*** NPM Install ***") || trimmed.contains("Installing dependencies"))
		{
			setPhase(PHASE_COMPILING,
					getString("Build_Dialog_Status_Installing_Dependencies"));
			setTaskText("npm install");
		}
		else if (trimmed.contains("*** NPM Preview ***"))
		{
			setPhase(PHASE_LAUNCHING, getString("Build_Dialog_Status_Running_PWA_Locally"));
			setTaskText("npm run preview");
		}
		else if (trimmed.contains("*** NPM Build ***"))
		{
			setPhase(PHASE_PACKAGING, getString("Build_Dialog_Status_Building_PWA"));
			setTaskText("npm run build");
		}
		else if (trimmed.toLowerCase().contains("copying pwa to output folder"))
			setPhase(PHASE_PACKAGING, getString("Build_Dialog_Status_Packaging"));
		else if (trimmed.contains("*** Building PWA ***"))
			setPhase(PHASE_PREPARING, getInitialStatus("Build_Dialog_Status_Preparing"));

		// While dependencies install, npm log lines that getNpmDependencyActivity recognises
		// replace the detail and others leave it unchanged; while packaging, lines starting with
		// "> " show the command being run without that prefix.
		if (m_currentPhase == PHASE_COMPILING)
		{
			String detail = getNpmDependencyActivity(trimmed);
			if (detail != null)
				setTaskText(detail);
		}
		else if (m_currentPhase == PHASE_PACKAGING && trimmed.startsWith("> "))
		{
			setTaskText(trimmed.substring(2).trim());
		}
	}
	
	/**
	 * Patterns are tried in order and the first match wins; null means the line carries no
	 * activity worth showing.
	 */
	private static String getNpmDependencyActivity(String line)
	{
		Matcher lifecycle = NPM_LIFECYCLE_PATTERN.matcher(line);
		if (lifecycle.matches())
			return lifecycle.group(1) + " " + lifecycle.group(2);
			
		Matcher engine = NPM_ENGINE_PACKAGE_PATTERN.matcher(line);
		if (engine.matches())
		{
			String value = engine.group(1);
			int separator = value.lastIndexOf('@');
			return separator > 0 ? value.substring(0, separator) + " "
					+ value.substring(separator + 1) : value;
		}
		
		Matcher toolVersion = NPM_TOOL_VERSION_PATTERN.matcher(line);
		if (toolVersion.matches())
		{
			// A "node" match is shown as "Node.js"; any other match, in any case, is shown as
			// "npm".
			String tool = toolVersion.group(1).equalsIgnoreCase("node") ? "Node.js" : "npm";
			return tool + " " + toolVersion.group(2);
		}
		
		Matcher fetch = NPM_FETCH_PATTERN.matcher(line);
		if (fetch.matches())
		{
			// A null package name, as for registry endpoints, makes getNpmFetchActivity return
			// null so no detail is shown.
			String packageName = getNpmPackageName(fetch.group(1));
			return getNpmFetchActivity(line, packageName);
		}
		
		Matcher cache = NPM_NAMED_CACHE_PATTERN.matcher(line);
		if (cache.matches())
			return getNpmCacheActivity(cache.group(1));
			
		cache = NPM_URL_CACHE_PATTERN.matcher(line);
		if (cache.matches())
			return getNpmCacheActivity(getNpmPackageName(cache.group(1)));
			
		return NPM_INSTALL_SUMMARY_PATTERN.matcher(line).matches() ? line : null;
	}
	
	private static String getNpmCacheActivity(String packageName)
	{
		// Null passes through, so callers keep the previous detail for lines naming no package.
		return packageName == null ? null : StringUtils
				.format(getString("Build_Dialog_NPM_Found_In_Cache"), packageName);
	}
	
	/** Returns retrieval-specific wording for a package, or null when there is no package name. */
	static String getNpmFetchActivity(String line, String packageName)
	{
		if (packageName == null)
			return null;
			
		// The message id comes from the line's ending, and the package name is filled into that
		// message.
		return StringUtils.format(getString(getNpmFetchStatusId(line)), packageName);
	}
	
	static String getNpmFetchStatusId(String line)
	{
		// Lower-cased with Locale.ROOT so the ending checks do not depend on the default locale's
		// case rules; a line with none of the three endings reads as still retrieving.
		String value = line.toLowerCase(Locale.ROOT);
		if (value.endsWith("(cache hit)"))
			return "Build_Dialog_NPM_Found_In_Cache";
		if (value.endsWith("(cache revalidated)"))
			return "Build_Dialog_NPM_Validated_With_Registry";
		if (value.endsWith("(cache miss)"))
			return "Build_Dialog_NPM_Downloaded_From_Registry";
		return "Build_Dialog_NPM_Retrieving_From_Registry";
	}
	
	/** Converts a tarball URL path to a package name while leaving registry endpoints out of the UI. */
	static String getNpmPackageName(String path)
	{
		// Decoding turns "%40scope%2Fpkg" into "@scope/pkg" (and "+" into a space).
		// "@scope/pkg/-/pkg-1.0.0.tgz" keeps two segments and gives "@scope/pkg",
		// "lodash/-/lodash-1.0.0.tgz" gives "lodash", and a path starting "-/" gives null; any
		// query part is dropped first.
		String packagePath = URLDecoder.decode(path, StandardCharsets.UTF_8);
		int queryStart = packagePath.indexOf('?');
		if (queryStart >= 0)
			packagePath = packagePath.substring(0, queryStart);
		if (packagePath.startsWith("-/"))
			return null;
		if (packagePath.startsWith("@"))
		{
			int scopeSeparator = packagePath.indexOf('/');
			int nameSeparator = scopeSeparator < 0 ? -1
					: packagePath.indexOf('/', scopeSeparator + 1);
			return nameSeparator < 0 ? packagePath : packagePath.substring(0, nameSeparator);
		}

		int nameSeparator = packagePath.indexOf('/');
		return nameSeparator < 0 ? packagePath : packagePath.substring(0, nameSeparator);
	}
	
	private String getGradleTaskName(String trimmed)
	{
		// "> Task :app:compileReleaseJavaWithJavac UP-TO-DATE" loses the prefix, is cut at the
		// first space to drop the status, and keeps the text after the last colon, giving
		// "compileReleaseJavaWithJavac" and then "Compile Release Java With Javac".
		String task = trimmed.substring("> Task ".length()).trim();
		int statusStart = task.indexOf(' ');
		if (statusStart >= 0)
			task = task.substring(0, statusStart);
		int projectEnd = task.lastIndexOf(':');
		if (projectEnd >= 0)
			task = task.substring(projectEnd + 1);
		return formatGradleTaskName(task);
	}
	
	static String formatGradleTaskName(String task)
	{
		StringBuilder words = new StringBuilder();
		// The first pass splits a capital run from a following capitalised word and the second
		// splits lower case or digits from a capital: "packageReleaseAPKFiles" becomes "package
		// Release APK Files".
		String separated = task.replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2")
				.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
		for (String word : separated.split(" "))
		{
			if (!word.isEmpty())
			{
				if (words.length() > 0)
					words.append(' ');
				String lower = word.toLowerCase();
				// Listed abbreviations are upper-cased in full, so "mergeDexRelease" gives "Merge
				// DEX Release"; other words get only their first letter raised and keep the rest
				// as written. An empty task yields an empty string.
				switch (lower)
				{
				case "aab":
				case "aar":
				case "apk":
				case "art":
				case "dex":
				case "jni":
				case "json":
				case "sdk":
				case "xml":
					words.append(lower.toUpperCase());
					break;
				default:
					words.append(Character.toUpperCase(word.charAt(0)));
					words.append(word.substring(1));
					break;
				}
			}
		}
		return words.toString();
	}
	
	/**
	 * Clears every captured output detail so a new build cannot show the previous build's file;
	 * the target list and the install, launch, preview and sync flags are left alone.
	 */
	private void startBuild(BuildKind buildKind)
	{
		m_buildKind = buildKind;
		m_currentPhase = PHASE_PREPARING;
		m_outputFilename = null;
		m_outputDirectory = null;
		m_outputFileSize = -1;
		m_assetPackCount = 0;
		m_assetPacksSize = 0;
		m_currentListingDirectory = null;
		setTaskText(null);
		updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
	}
	
	private BuildKind getBuildKind(AppPlatform platform, AppBuildType buildType)
	{
		// Platforms other than Android, iOS and PWA map to UNKNOWN and so get the default
		// checklist.
		if (platform == AppPlatform.ANDROID)
			return buildType == AppBuildType.ANDROID_APP_ASSETS
					? BuildKind.ANDROID_ASSETS : BuildKind.ANDROID;
		if (platform == AppPlatform.IOS)
			return buildType == AppBuildType.ASSET_PACKAGE
					? BuildKind.IOS_ASSET_PACKAGE : BuildKind.IOS;
		if (platform == AppPlatform.PWA)
			return buildType == AppBuildType.PWA_DATA ? BuildKind.PWA_DATA : BuildKind.PWA;
		return BuildKind.UNKNOWN;
	}
	
	private String getInitialStatus(String buildingId)
	{
		// Once file writing is part of the run, the preparing status keeps the file-writing
		// wording rather than the build-kind wording.
		return getString(
				m_includesFileWriting ? "Build_Dialog_Status_Writing_Files" : buildingId);
	}

	private void captureBuildOutput(String trimmed)
	{
		// Checks run in order and each one returns after the first pattern that matches, so one
		// line updates at most one kind of detail.
		Matcher assetsFolder = ASSETS_FOLDER_PATTERN.matcher(trimmed);
		if (assetsFolder.matches())
		{
			// The folder's last path segment is shown as the output name and its parent as the
			// folder.
			File folder = new File(assetsFolder.group(1).trim());
			m_outputFilename = folder.getName();
			m_outputDirectory = folder.getParent();
			return;
		}
		Matcher packs = ASSET_PACKS_PATTERN.matcher(trimmed);
		if (packs.matches())
		{
			try
			{
				m_assetPackCount = Integer.parseInt(packs.group(1));
				m_assetPacksSize = Long.parseLong(packs.group(2));
			}
			catch (NumberFormatException ignored)
			{
				m_assetPackCount = 0;
			}
			return;
		}
		if (trimmed.startsWith("PWA Output: "))
		{
			File outputFolder = new File(trimmed.substring("PWA Output: ".length()).trim());
			m_outputFilename = outputFolder.getName();
			m_outputDirectory = outputFolder.getParent();
			return;
		}
		if (trimmed.startsWith("Directory of "))
		{
			// Kept only to give the next Windows listing row its folder.
			m_currentListingDirectory = trimmed.substring("Directory of ".length()).trim();
			return;
		}
		Matcher outputPath = OUTPUT_FILENAME_PATTERN.matcher(trimmed);
		if (outputPath.matches())
		{
			// Only the name is set here; a later listing row that matches it ignoring case
			// supplies the folder and size.
			m_outputFilename = outputPath.group(1).trim();
			return;
		}
		Matcher windowsListing = WINDOWS_FILE_LISTING_PATTERN.matcher(trimmed);
		if (windowsListing.matches())
		{
			String filename = windowsListing.group(2).trim();
			// A row for a different file is ignored once a name is known, so listings of other
			// files cannot replace the output. Separators are removed before parsing, so
			// "12,345,678" becomes 12345678; the folder may be null if no "Directory of" line came
			// first.
			if (m_outputFilename == null || m_outputFilename.equalsIgnoreCase(filename))
			{
				m_outputFilename = filename;
				m_outputDirectory = m_currentListingDirectory;
				try
				{
					m_outputFileSize = Long.parseLong(
							windowsListing.group(1).replace(",", "").replace(".", ""));
				}
				catch (NumberFormatException e)
				{
					m_outputFileSize = -1;
				}
			}
			return;
		}
		Matcher unixListing = UNIX_FILE_LISTING_PATTERN.matcher(trimmed);
		if (unixListing.matches())
		{
			// The path is taken as written; a bare filename has a null parent, which hides the
			// folder row.
			File outputFile = new File(unixListing.group(2).trim());
			String filename = outputFile.getName();
			if (m_outputFilename == null || m_outputFilename.equalsIgnoreCase(filename))
			{
				m_outputFilename = filename;
				m_outputDirectory = outputFile.getParent();
				try
				{
					m_outputFileSize = Long.parseLong(unixListing.group(1));
				}
				catch (NumberFormatException e)
				{
					m_outputFileSize = -1;
				}
			}
		}
	}
	
	private void showCompletionSummary()
	{
		// Without a filename both output rows are hidden and the summary panel is not revealed by
		// this method.
		boolean hasOutputFile = StringUtils.isNotBlank(m_outputFilename);
		outputLabel.setVisible(hasOutputFile);
		outputValueLabel.setVisible(hasOutputFile);
		if (!hasOutputFile)
		{
			outputFolderLabel.setVisible(false);
			outputFolderValueLabel.setVisible(false);
			return;
		}
		String outputValue = m_outputFilename;
		// A known size is appended in parentheses, as in "app.apk (size text)", and the same text
		// becomes the tooltip.
		if (m_outputFileSize >= 0)
			outputValue += " (" + StringUtils.getFileSizeAsString(m_outputFileSize) + ")";
		outputValueLabel.setText(outputValue);
		outputValueLabel.setToolTipText(outputValue);
		boolean hasFolder = m_outputDirectory != null && !m_outputDirectory.isEmpty();
		outputFolderLabel.setVisible(hasFolder);
		outputFolderValueLabel.setVisible(hasFolder);
		if (hasFolder)
			outputFolderValueLabel.setText("[" + m_outputDirectory + "]");
		showAssetPacksSummary();
		completionPanel.setVisible(true);
	}
	
	private void showAssetPacksSummary()
	{
		boolean hasAssetPacks = m_assetPackCount > 0;
		assetPacksLabel.setVisible(hasAssetPacks);
		assetPacksValueLabel.setVisible(hasAssetPacks);
		if (hasAssetPacks)
		{
			// The count is formatted with the default locale's digit grouping and the byte total
			// through StringUtils.getFileSizeAsString.
			String value = StringUtils.format(getString("Build_Dialog_Asset_Packs_Value"),
					NumberFormat.getIntegerInstance().format(m_assetPackCount), StringUtils
							.getFileSizeAsString(m_assetPacksSize));
			assetPacksValueLabel.setText(value);
			assetPacksValueLabel.setToolTipText(value);
		}
	}
	
	private void showMultipleCompletionSummary()
	{
		// Only SUCCEEDED targets count. Folders go into a LinkedHashSet, so duplicates collapse
		// and the first-seen order is kept; the output row is shown even when the count is 0.
		int outputCount = 0;
		Set<String> folders = new LinkedHashSet<>();
		for (BuildTargetResult target : m_buildTargets)
		{
			if (target.m_state == TargetState.SUCCEEDED && target.m_outputFilename != null)
				outputCount++;
			if (target.m_state == TargetState.SUCCEEDED && target.m_outputDirectory != null
					&& !target.m_outputDirectory.isEmpty())
			{
				folders.add(target.m_outputDirectory);
			}
		}
		String value = StringUtils.format(getString("Build_Dialog_Multiple_Outputs"),
				Integer.valueOf(outputCount));
		outputLabel.setVisible(true);
		outputValueLabel.setVisible(true);
		outputValueLabel.setText(value);
		outputValueLabel.setToolTipText(value);
		
		boolean hasFolders = !folders.isEmpty();
		outputFolderLabel.setVisible(hasFolders);
		outputFolderValueLabel.setVisible(hasFolders);
		if (hasFolders)
		{
			StringBuilder links = new StringBuilder();
			for (String folder : folders)
			{
				if (links.length() > 0)
					links.append("<br>");
				links.append('[').append(folder).append(']');
			}
			outputFolderValueLabel.setText(links.toString());
		}
		completionPanel.setVisible(true);
	}

	private void showPreviewAddress()
	{
		// Only PWA preview runs reveal this row; its text is the fixed string set in the
		// constructor.
		if (!m_previewAfterBuild)
			return;
		previewAddressLabel.setVisible(true);
		previewAddressValueLabel.setVisible(true);
		completionPanel.setVisible(true);
	}

	/**
	 * Multi-target runs go to finishMultipleBuild. A single build that succeeds is forced to
	 * PHASE_PACKAGING and ALL_DONE; a failure leaves the checklist at the phase reached, with that
	 * item still marked active, and empties the bar.
	 */
	void finish(int exitCode)
	{
		elapsedTimer.stop();
		updateElapsedTime(true);
		progressBar.setIndeterminate(false);
		if (m_multipleBuild)
		{
			finishMultipleBuild(exitCode);
			return;
		}
		if (exitCode == 0)
		{
			m_currentPhase = PHASE_PACKAGING;
			progressBar.setValue(100);
			statusLabel.setText(getString(m_buildKind == BuildKind.ANDROID_ASSETS
					? "Build_Dialog_Status_Assets_Success" : "Build_Dialog_Status_Success"));
			updatePhaseLabels(ChecklistDisplayState.ALL_DONE);
			showCompletionSummary();
			showPreviewAddress();
		}
		else
		{
			progressBar.setValue(0);
			statusLabel.setText(getString("Build_Dialog_Status_Failed"));
			updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
		}
	}
	
	/**
	 * Any target not SUCCEEDED by now, including targets that never started, becomes FAILED. With
	 * 3 targets, 2 succeeded and exit code 0, failed is 1, so the failure message gets 2, 3 and 1
	 * and the bar keeps its last value.
	 */
	private void finishMultipleBuild(int exitCode)
	{
		int succeeded = 0;
		for (BuildTargetResult target : m_buildTargets)
		{
			if (target.m_state == TargetState.SUCCEEDED)
				succeeded++;
			else if (target.m_state != TargetState.FAILED)
				target.m_state = TargetState.FAILED;
		}
		int failed = m_buildTargets.size() - succeeded;
		boolean complete = exitCode == 0 && failed == 0;
		if (complete)
		{
			progressBar.setValue(100);
			statusLabel.setText(StringUtils.format(getString("Build_Dialog_Status_Multiple_Success"),
					Integer.valueOf(succeeded)));
			updatePhaseLabels(ChecklistDisplayState.ALL_DONE);
		}
		else
		{
			statusLabel.setText(StringUtils.format(getString("Build_Dialog_Status_Multiple_Failed"),
					Integer.valueOf(succeeded), Integer.valueOf(m_buildTargets.size()),
					Integer.valueOf(failed)));
			updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
		}
		setTaskText(null);
		updateTargetList();
		showMultipleCompletionSummary();
	}
	
	/**
	 * Halts only the clock; labels, the bar and state are left as they are.
	 */
	void stop()
	{
		elapsedTimer.stop();
	}
	
	/**
	 * Moves the target into its build half and clears the same output details as startBuild. The
	 * kind becomes UNKNOWN, so the default checklist shows until the target's banner line sets the
	 * real kind.
	 */
	private void beginCommandTarget(int targetIndex)
	{
		if (!m_multipleBuild || !isValidTargetIndex(targetIndex))
			return;
			
		m_writingFiles = false;
		m_currentTargetIndex = targetIndex;
		BuildTargetResult target = m_buildTargets.get(targetIndex);
		target.m_state = TargetState.RUNNING;
		target.m_outputFilename = null;
		target.m_outputDirectory = null;
		
		m_buildKind = BuildKind.UNKNOWN;
		m_currentPhase = PHASE_PREPARING;
		m_outputFilename = null;
		m_outputDirectory = null;
		m_outputFileSize = -1;
		m_assetPackCount = 0;
		m_assetPacksSize = 0;
		m_currentListingDirectory = null;
		setTaskText(null);
		updateMultipleBuildHeading();
		updateOverallProgress(0);
		updateTargetList();
		updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
	}
	
	private void finishCommandTarget(int targetIndex, int exitCode)
	{
		if (!m_multipleBuild || !isValidTargetIndex(targetIndex))
			return;
			
		// The details captured since the target started are copied into it, and a fraction of 1
		// fills the target's build half: for the last of 2 targets, (2 + 1 + 1) * 100 / 4 = 100.
		BuildTargetResult target = m_buildTargets.get(targetIndex);
		target.m_state = exitCode == 0 ? TargetState.SUCCEEDED : TargetState.FAILED;
		target.m_outputFilename = m_outputFilename;
		target.m_outputDirectory = m_outputDirectory;
		m_currentTargetIndex = targetIndex;
		updateOverallProgress(1);
		updateTargetList();
	}
	
	private void updateMultipleBuildHeading()
	{
		if (!m_multipleBuild || !isValidTargetIndex(m_currentTargetIndex))
			return;
			
		// Numbers are shown from 1, so index 1 of 3 targets is formatted with 2, 3 and the
		// target's name.
		String id = m_writingFiles ? "Build_Dialog_Status_Preparing_Target"
				: "Build_Dialog_Status_Building_Target";
		statusLabel.setText(StringUtils.format(getString(id), Integer.valueOf(m_currentTargetIndex + 1),
				Integer.valueOf(m_buildTargets.size()), m_buildTargets.get(m_currentTargetIndex).m_name));
	}
	
	private void updateOverallProgress(double targetFraction)
	{
		if (!m_multipleBuild || !isValidTargetIndex(m_currentTargetIndex))
			return;
			
		// Each target counts twice: once for writing its files and once for building it.
		double fraction = Math.max(0, Math.min(1, targetFraction));
		// Writing halves come first and build halves after them. With 3 targets, writing target 1
		// at 0.5 gives (1 + 0.5) * 100 / 6 = 25, and building target 0 at 0.5 gives (3 + 0 + 0.5)
		// * 100 / 6 = 58.3, rounded to 58.
		double completedTasks = m_writingFiles
				? m_currentTargetIndex + fraction
				: m_buildTargets.size() + m_currentTargetIndex + fraction;
		int percent = (int)Math.round(completedTasks * 100 / (m_buildTargets.size() * 2.0));
		progressBar.setIndeterminate(false);
		progressBar.setValue(Math.max(0, Math.min(100, percent)));
	}
	
	private void updateTargetList()
	{
		targetListModel.clear();
		for (BuildTargetResult target : m_buildTargets)
		{
			String marker;
			// PENDING and any unlisted state fall through to the hollow marker.
			switch (target.m_state)
			{
			case RUNNING:
				marker = MARKER_ACTIVE;
				break;
			case SUCCEEDED:
				marker = MARKER_COMPLETE;
				break;
			case FAILED:
				marker = MARKER_FAILED;
				break;
			case PENDING:
			default:
				marker = MARKER_PENDING;
				break;
			}
			// Succeeded targets with a known output get " — filename" appended to their row.
			String output = target.m_state == TargetState.SUCCEEDED && target.m_outputFilename != null
					? " \u2014 " + target.m_outputFilename : "";
			targetListModel.addElement(marker + "  " + target.m_name + output);
		}
		// Scrolls so the current target's row is in view.
		if (isValidTargetIndex(m_currentTargetIndex))
			targetList.ensureIndexIsVisible(m_currentTargetIndex);
	}
	
	private boolean isValidTargetIndex(int index)
	{
		return index >= 0 && index < m_buildTargets.size();
	}
	
	private void setPhase(int phase, String status)
	{
		// The phase never moves back. In multi-target mode the status argument is unused; the
		// target heading is shown, and progress within the build half is the checklist position,
		// so a four-item checklist at index 2 gives 0.5.
		m_currentPhase = Math.max(m_currentPhase, phase);
		if (m_multipleBuild)
		{
			updateMultipleBuildHeading();
			List<ChecklistItem> checklist = getChecklist();
			double phaseFraction = checklist.isEmpty() ? 0
					: getCurrentChecklistIndex(checklist) / (double)checklist.size();
			updateOverallProgress(phaseFraction);
		}
		else
			statusLabel.setText(status);
		// Clearing the detail here is why callers that want a detail set it after calling
		// setPhase.
		setTaskText(null);
		updatePhaseLabels(ChecklistDisplayState.IN_PROGRESS);
	}
	
	private void setTaskText(String detail)
	{
		// A single space instead of empty text keeps the detail row's height, so the layout does
		// not jump.
		taskLabel.setText(detail == null || detail.isEmpty() ? " " : detail);
	}
	
	private void updateElapsedTime()
	{
		updateElapsedTime(false);
	}
	
	private void updateElapsedTime(boolean finished)
	{
		// Integer division truncates to whole seconds: 125 s shows "2:05" and 3725 s shows
		// "1:02:05", with hours only when nonzero.
		long seconds = (System.nanoTime() - m_startedAt) / 1_000_000_000;
		long hours = seconds / 3_600;
		long minutes = (seconds % 3_600) / 60;
		long remainingSeconds = seconds % 60;
		String time = hours > 0
				? String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
				: String.format("%d:%02d", minutes, remainingSeconds);
		elapsedLabel.setText(StringUtils
				.format(getString(finished ? "Build_Dialog_Time_Taken" : "Build_Dialog_Elapsed"), time));
	}
	
	private void updatePhaseLabels(ChecklistDisplayState displayState)
	{
		// The list is rebuilt from the current kind and flags on each call, so optional rows
		// appear as soon as their flags are set.
		List<ChecklistItem> checklist = getChecklist();
		ensurePhaseLabelCount(checklist.size());
		Color activeColor = UIManager.getColor("Label.foreground");
		Color inactiveColor = UIManager.getColor("Label.disabledForeground");
		if (inactiveColor == null)
			inactiveColor = Color.GRAY;
		boolean allComplete = displayState == ChecklistDisplayState.ALL_DONE;
		boolean currentPhaseComplete = displayState == ChecklistDisplayState.CURRENT_PHASE_DONE;
		int currentIndex = getCurrentChecklistIndex(checklist);
		for (int i = 0; i < phaseLabels.size(); i++)
		{
			JLabel label = phaseLabels.get(i);
			boolean inUse = i < checklist.size();
			label.setVisible(inUse);
			if (!inUse)
				continue;
			// With four items and current index 2, IN_PROGRESS ticks items 0 and 1, bolds item 2
			// as active and greys item 3; CURRENT_PHASE_DONE ticks items 0 to 2 and bolds none.
			boolean isCompleted = allComplete || i < currentIndex
					|| currentPhaseComplete && i == currentIndex;
			boolean current = !allComplete && !currentPhaseComplete && i == currentIndex;
			String marker = isCompleted ? MARKER_COMPLETE
					: current ? MARKER_ACTIVE : MARKER_PENDING;
			label.setText(marker + "  " + checklist.get(i).getLabel());
			label.setForeground(current || isCompleted ? activeColor : inactiveColor);
			label.setFont(label.getFont().deriveFont(current ? Font.BOLD : Font.PLAIN));
		}
	}
	
	private void ensurePhaseLabelCount(int count)
	{
		boolean added = false;
		// Labels are only ever added; revalidate runs after additions so the grid lays them out.
		while (phaseLabels.size() < count)
		{
			JLabel label = new JLabel();
			phaseLabels.add(label);
			phasesPanel.add(label);
			added = true;
		}
		if (added)
			phasesPanel.revalidate();
	}
	
	private int getCurrentChecklistIndex(List<ChecklistItem> checklist)
	{
		// Returns the last item whose phase has been reached. A PWA list without sync has phases
		// 0, 2, 3 and 4, so a current phase of 1 still gives index 0; every list starts with a
		// phase-0 item, so index 0 is the floor.
		int current = 0;
		for (int i = 0; i < checklist.size(); i++)
		{
			if (checklist.get(i).m_phase <= m_currentPhase)
				current = i;
		}
		return current;
	}
	
	private List<ChecklistItem> getChecklist()
	{
		switch (m_buildKind)
		{
		case IOS:
			return getIosChecklist();
		case PWA:
			return getPwaChecklist();
		case ANDROID:
			return getAndroidChecklist();
		case ANDROID_ASSETS:
			return getAndroidAssetsChecklist();
		case IOS_ASSET_PACKAGE:
			return getIosAssetPackageChecklist();
		case PWA_DATA:
			return getPwaDataChecklist();
		case UNKNOWN:
		default:
			return getDefaultChecklist();
		}
	}

	private List<ChecklistItem> getAndroidChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Project"));
		items.add(checklistItem(PHASE_CHECKING_TOOLS,
				"Build_Dialog_Checklist_Check_Java_Android_SDK"));
		items.add(checklistItem(PHASE_COMPILING, "Build_Dialog_Checklist_Compile_App"));
		items.add(checklistItem(PHASE_PACKAGING, "Build_Dialog_Checklist_Package_Output"));
		if (m_installAfterBuild)
			items.add(checklistItem(PHASE_INSTALLING, "Build_Dialog_Checklist_Install_App_On_Device"));
		if (m_launchAfterBuild)
			items.add(checklistItem(PHASE_LAUNCHING, "Build_Dialog_Checklist_Launch_App"));
		return items;
	}
	
	private List<ChecklistItem> getAndroidAssetsChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Assets"));
		items.add(checklistItem(PHASE_CHECKING_TOOLS,
				"Build_Dialog_Checklist_Check_Java_Android_SDK"));
		items.add(checklistItem(PHASE_COMPILING, "Build_Dialog_Checklist_Copy_Assets"));
		return items;
	}
	
	private List<ChecklistItem> getIosChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Project"));
		items.add(checklistItem(PHASE_CHECKING_TOOLS, "Build_Dialog_Checklist_Check_iOS_Simulator"));
		items.add(checklistItem(PHASE_COMPILING, "Build_Dialog_Checklist_Resign_iOS_App"));
		items.add(checklistItem(PHASE_PACKAGING, "Build_Dialog_Checklist_Package_Output"));
		return items;
	}

	private List<ChecklistItem> getIosAssetPackageChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Assets"));
		return items;
	}

	private List<ChecklistItem> getPwaDataChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Project"));
		return items;
	}

	private List<ChecklistItem> getPwaChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Project"));
		if (m_syncPwaSource)
			items.add(checklistItem(PHASE_SYNCING_PWA_SOURCE,
					"Build_Dialog_Checklist_Sync_Pwa_Source"));
		items.add(checklistItem(PHASE_CHECKING_TOOLS, "Build_Dialog_Checklist_Check_Node_And_NPM"));
		items.add(checklistItem(PHASE_COMPILING, "Build_Dialog_Checklist_Install_Dependencies"));
		items.add(checklistItem(PHASE_PACKAGING, "Build_Dialog_Checklist_Build_PWA"));
		if (m_previewAfterBuild)
			items.add(checklistItem(PHASE_LAUNCHING, "Build_Dialog_Checklist_Run_PWA_Locally"));
		return items;
	}
	
	private List<ChecklistItem> getDefaultChecklist()
	{
		List<ChecklistItem> items = new ArrayList<>();
		items.add(preparingItem("Build_Dialog_Checklist_Prepare_Project"));
		items.add(checklistItem(PHASE_CHECKING_TOOLS, "Build_Dialog_Checklist_Check_Build_Tools"));
		items.add(checklistItem(PHASE_COMPILING, "Build_Dialog_Checklist_Build_App"));
		items.add(checklistItem(PHASE_PACKAGING, "Build_Dialog_Checklist_Package_Output"));
		return items;
	}
	
	private ChecklistItem checklistItem(int phase, String stringId)
	{
		// The string is looked up each time the label is read, not when the item is created.
		return new ChecklistItem(phase, () -> getString(stringId));
	}

	private ChecklistItem preparingItem(String stringId)
	{
		// Checks m_includesFileWriting at display time, so every checklist's first row switches to
		// the write-files wording once file writing is part of the run.
		return new ChecklistItem(PHASE_PREPARING,
				() -> getString(m_includesFileWriting ? "Build_Dialog_Checklist_Write_App_Files"
						: stringId));
	}
	
	private static String getString(String stringId)
	{
		// Every user-visible text goes through the shared StringManager instance by string id.
		return StringManager.INSTANCE.getString(stringId);
	}
}
