/*
 * Builds a Swing form for one lexicon entry from a LiftEditSession, with rows for headword forms,
 * custom fields, audio, variants, notes, relations or components, traits, senses, examples and
 * pictures. showEntry discards the previous form and detaches its editors. buildEntry and
 * buildSense then lay out FormSection grids and collapsible sense cards, and afterwards the label
 * and language columns are aligned across all of them. Every text editor and combo goes into
 * shared lists, so commitPending can store typed values before any button, link or menu action
 * reaches the EntryEditHost that performs the edit. Expanded sections and menu-added notes survive
 * rebuilds of the same entry and are cleared when a different entry is shown.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.renvaren.app.builder.common.components.CardPanel;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftComponent;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntry;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.lift.LiftFieldInfo;
import org.renvaren.app.lib.dictionary.parser.lift.LiftRelation;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextKind;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTrait;

/**
 * Editor panel for a single lexicon entry. Every text input is addressed by a
 * {@link LiftTextPath}.
 */
@SuppressWarnings("serial")
public class EntryEditorPanel extends JPanel implements Scrollable {
	private static final String ARROW_EXPANDED = "▼ ";
	private static final String ARROW_COLLAPSED = "▶ ";
	private static final String SYMBOL_MOVE_UP = "↑";
	private static final String SYMBOL_MOVE_DOWN = "↓";
	private static final String SYMBOL_REMOVE = "✕";
	/**
	 * Action command JComboBox sends when text typed in its editor is confirmed; it lets a commit
	 * happen even while the popup is open.
	 */
	private static final String ACTION_COMBO_EDITED = "comboBoxEdited";
	/**
	 * Used as the outer border, the gap after each section, the left inset of the field and
	 * trailing grid columns, and the extra width added to the trailing column.
	 */
	private static final int TRAILING_GAP = 8;
	private static final int HEADING_TOP_SPACE = 8;
	private static final int BUTTON_GAP = 6;
	private static final int ACTION_GAP = 16;
	private static final String MENU_SUFFIX = " ▾";
	private static final String SUMMARY_SEPARATOR = "  ·  ";
	private static final String SECTION_ENTRY = "entry";
	/**
	 * Sense section keys append the zero-based sense index, e.g. "sense:2" for the third sense;
	 * these keys are looked up in mExpandedSections and used as prefixes in mAddedNotes.
	 */
	private static final String SECTION_SENSE = "sense:";
	/**
	 * Joins a section key and a note type. Because the separator follows the key, the prefix
	 * "sense:1\n" cannot match a key of sense 10, which begins "sense:10\n".
	 */
	private static final String NOTE_KEY_SEPARATOR = "\n";
	/**
	 * Combo widths are set through a prototype of this many "W" characters, so a part-of-speech
	 * combo is as wide as twelve W's and a trait combo as wide as twenty.
	 */
	private static final int PART_OF_SPEECH_CHARS = 12;
	private static final int TRAIT_VALUE_CHARS = 20;
	/**
	 * Bounding box for picture thumbnails; images are scaled down to fit it but never enlarged.
	 */
	private static final int THUMBNAIL_WIDTH = 160;
	private static final int THUMBNAIL_HEIGHT = 120;
	/**
	 * The link colour pair; CardPanel.getThemeColor picks one of the two for both link kinds.
	 */
	private static final Color LINK_COLOR = new Color(0, 102, 204);
	private static final Color LINK_COLOR_DARK = new Color(110, 170, 255);

	/** Supplies entry data, languages and field definitions. */
	private final LexiconEditManager mManager;
	/** Whether only FieldWorks core text fields are edited. */
	private final boolean mFieldWorksCoreTextOnly;
	/** Shared font resolver for the UI and every multilingual text input. */
	private final WritingSystemFonts mFonts;
	/** Host that performs entry edits, dialogs and navigation. */
	private final EntryEditHost mHost;
	/** Text editors are registered centrally for focus, changes and commits. */
	private final List<MultiTextEditor> mEditors = new ArrayList<>();
	/** Part-of-speech combos need commits independent of MultiTextEditor fields. */
	private final List<ComboValueEditor> mPartOfSpeechEditors = new ArrayList<>();
	/** Trait-value combos. */
	private final List<ComboValueEditor> mTraitEditors = new ArrayList<>();
	/** Width reserved for the trailing button column of every form row. */
	private final int mTrailingWidth;
	/** Form sections whose label columns are aligned. */
	private final List<FormSection> mFormSections = new ArrayList<>();
	/** Controls indented to line up with the text fields. */
	private final List<JComponent> mIndentedControls = new ArrayList<>();
	/** Resolves picture and audio files. */
	private final LexiconMediaManager mMedia;
	/** Section keys expanded to show all fields. */
	private final Set<String> mExpandedSections = new HashSet<>();
	/** Keys (section key and note type) of notes added through the menu. */
	private final Set<String> mAddedNotes = new LinkedHashSet<>();
	/** Current edit session, kept for rebuilding the form. */
	private LiftEditSession mSession;
	/** Cached thumbnails keyed by file path and modification time. */
	private final Map<String, Icon> mThumbnails = new HashMap<>();
	/** Heading label updated as the headword is typed. */
	private JLabel mLblHeadword;
	/**
	 * Read again on each build; onHeadwordTextChanged ignores edits in any other language.
	 */
	private String mHeadwordLang;
	/**
	 * Headword-language lexeme and citation text as last typed, seeded from the session at build
	 * time so the heading can be recomputed when only one of them changes.
	 */
	private String mTypedLexemeForm;
	private String mTypedCitationForm;
	/**
	 * Set only when the session resolves the identifier, so it is null whenever the form shows no
	 * entry.
	 */
	private String mEntryId;

	public EntryEditorPanel(LexiconEditManager manager, WritingSystemFonts fonts, EntryEditHost host) {
		mManager = manager;
		mFieldWorksCoreTextOnly = manager.isFieldWorksCoreTextOnly();
		mFonts = fonts;
		mHost = host;
		mMedia = new LexiconMediaManager(manager.getLexicon());
		// Measures the trailing column once from a throwaway group of the same three small buttons
		// that sense and example rows use, with no-op actions, plus TRAILING_GAP. Every
		// FormSection then reserves this width, so rows line up whether or not they have buttons.
		mTrailingWidth = buildSmallButtonGroup(createSmallButton(SYMBOL_MOVE_UP, "", () -> {}),
				createSmallButton(SYMBOL_MOVE_DOWN, "", () -> {}),
				createSmallButton(SYMBOL_REMOVE, "", () -> {})).getPreferredSize().width + TRAILING_GAP;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new EmptyBorder(TRAILING_GAP, TRAILING_GAP, TRAILING_GAP, TRAILING_GAP));
		// A null session resolves no entry, so the panel starts with the no-entry placeholder.
		showEntry(null, null);
	}

	/**
	 * Identifies the represented entry for root-level navigation updates.
	 *
	 * @return The current entry identifier, or null when no entry is shown.
	 */
	public String getEntryId() {
		return mEntryId;
	}

	/**
	 * Replaces the visible form, keeping expansion choices and the scroll
	 * position when the same entry is shown again. A different entry is
	 * scrolled to the top.
	 */
	public void showEntry(LiftEditSession session, String entryId) {
		// Computed before mEntryId is overwritten below. A null identifier never counts as the
		// same entry, so showing nothing resets the expansion and added-note state.
		boolean isSameEntry = entryId != null && entryId.equals(mEntryId);
		// Captured before removeAll so the same scroll position can be restored once the rebuilt
		// form is laid out.
		Rectangle visibleRect = getVisibleRect();
		if (!isSameEntry) {
			mExpandedSections.clear();
			mAddedNotes.clear();
		}
		mSession = session;

		// Detach the old editors before rebuilding the form.
		for (MultiTextEditor editor : mEditors) {
			editor.detach();
		}
		mEditors.clear();
		// Detached combos ignore later commit calls, so focus-lost or popup events still arriving
		// from discarded components cannot reach the host through their callbacks with old
		// indices.
		for (ComboValueEditor editor : mPartOfSpeechEditors) {
			editor.detach();
		}
		mPartOfSpeechEditors.clear();
		for (ComboValueEditor editor : mTraitEditors) {
			editor.detach();
		}
		mTraitEditors.clear();
		mFormSections.clear();
		mIndentedControls.clear();

		removeAll();
		// A stale identifier must remove the visible entry rather than retain it.
		LiftEntry entry = (session != null && entryId != null) ? session.getEntry(entryId) : null;
		mEntryId = (entry != null) ? entryId : null;
		if (entry != null) {
			buildEntry(session, entry);
			// Both alignment passes must follow buildEntry because they read the widths of every
			// section, editor and indented control that the build registered.
			alignLabelColumns();
			alignLanguageColumns();
		}
		else {
			JLabel lbl = new JLabel(getString("Lexicon_Editor_No_Entry"));
			lbl.setForeground(Color.GRAY);
			addSection(lbl);
		}

		// The glue takes the leftover height, because the sections report their preferred height
		// as their maximum and would otherwise sit spread out.
		add(Box.createVerticalGlue());
		revalidate();
		repaint();

		// The scroll is deferred so it runs after revalidate has laid out the new form. A
		// different entry scrolls to a 1×1 rectangle at the top-left corner.
		final Rectangle scrollTo = isSameEntry ? visibleRect : new Rectangle(0, 0, 1, 1);
		SwingUtilities.invokeLater(() -> scrollRectToVisible(scrollTo));
	}

	/**
	 * Reports whether any text editor has uncommitted text.
	 *
	 * @return true when a text editor has pending text.
	 */
	public boolean hasPendingText() {
		boolean result = false;
		// Stops at the first editor reporting pending text.
		for (int i = 0; !result && i < mEditors.size(); i++) {
			result = mEditors.get(i).hasPendingText();
		}
		return result;
	}

	/**
	 * Registers editors through a single factory so typing remains observable.
	 */
	private void addEditor(MultiTextEditor editor) {
		// Every MultiTextEditor is passed through here. Being in mEditors is what lets
		// hasPendingText, commitPending, focusPath and alignLanguageColumns reach it, and the
		// typing listener forwards each keystroke to the host.
		editor.setTypingListener(mHost::onTextTyped);
		mEditors.add(editor);
	}

	/**
	 * Commits the pending values of all editors.
	 */
	public void commitPending() {
		// Runs before each host action started from this panel, so the host sees what was typed. A
		// combo commit only calls back when its trimmed value differs from the value it last
		// committed.
		for (MultiTextEditor editor : mEditors) {
			editor.commitAll();
		}
		for (ComboValueEditor editor : mPartOfSpeechEditors) {
			editor.commit();
		}
		for (ComboValueEditor editor : mTraitEditors) {
			editor.commit();
		}
	}

	/**
	 * Focuses the requested multilingual input after the form has been laid
	 * out.
	 */
	public void focusPath(LiftTextPath path) {
		// Deferred so it runs after the pending layout of a form that was just rebuilt; the first
		// editor that accepts the path takes focus and the search ends.
		SwingUtilities.invokeLater(() -> {
			for (MultiTextEditor editor : mEditors) {
				if (editor.focusPath(path)) {
					break;
				}
			}
		});
	}

	/**
	 * Puts focus directly in the requested sense's Part of Speech combo after
	 * rebuilding the form.
	 */
	public void focusPartOfSpeech(String entryId, int senseIndex) {
		// Matches on entry id and sense index, and focuses the combo's editor component so typing
		// goes straight into it.
		SwingUtilities.invokeLater(() -> {
			for (ComboValueEditor editor : mPartOfSpeechEditors) {
				if (editor.isFor(entryId, senseIndex)) {
					editor.requestFocus();
					break;
				}
			}
		});
	}

	/**
	 * Builds one entry from top to bottom: heading, entry fields and actions,
	 * senses, the add-sense link and other data.
	 */
	private void buildEntry(LiftEditSession session, LiftEntry entry) {
		String id = entry.getId();
		// The summary supplies the initial headword and homonym order; later keystrokes replace
		// the headword text through onHeadwordTextChanged.
		LiftEntrySummary summary = mManager.getEntrySummary(session, id);

		// Headword shown at the top.
		JPanel heading = new FixedHeightPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		heading.setBorder(new EmptyBorder(HEADING_TOP_SPACE, 0, 0, 0));
		// Seeding both forms lets the heading prefer a non-blank citation form as soon as the user
		// types in either field.
		mHeadwordLang = mManager.getHeadwordLanguage();
		mTypedLexemeForm = session.getText(LiftTextPath.forEntry(id, LiftTextKind.LEXICAL_UNIT, mHeadwordLang));
		mTypedCitationForm = session.getText(LiftTextPath.forEntry(id, LiftTextKind.CITATION, mHeadwordLang));
		mLblHeadword = new JLabel(summary.getHeadword());
		// Scale the existing UI font so the heading tracks the global text scale.
		mLblHeadword.setFont(getHeadingFont(summary.getHeadword()));
		heading.add(mLblHeadword);
		if (StringUtils.isNotBlank(summary.getHomonymOrder())) {
			heading.add(Box.createHorizontalStrut(4));
			JLabel lblOrder = new JLabel(summary.getHomonymOrder());
			heading.add(lblOrder);
		}

		addSection(heading);

		FormSection headwordSection = createFormSection();
		// One HiddenFields collects hiding across the whole entry section. It shows all fields
		// only after the user chose More fields for SECTION_ENTRY.
		HiddenFields hidden = new HiddenFields(mExpandedSections.contains(SECTION_ENTRY));
		// The lexeme form is required, so its editor always exists, with at least its main
		// language. The citation form is optional and may come back null, so its row and listener
		// are guarded.
		MultiTextEditor lexemeEditor = createEditor(session, id, LiftTextKind.LEXICAL_UNIT, -1, -1, false, hidden,
				false);
		MultiTextEditor citationEditor = createEditor(session, id, LiftTextKind.CITATION, -1, -1, false, hidden, true);
		lexemeEditor.setTextChangeListener(this::onHeadwordTextChanged);
		headwordSection.addRow(getString("Lexicon_Editor_Lexeme_Form"), lexemeEditor);
		if (citationEditor != null) {
			citationEditor.setTextChangeListener(this::onHeadwordTextChanged);
			headwordSection.addRow(getString("Lexicon_Editor_Citation_Form"), citationEditor);
		}
		// Custom fields and pronunciation are not edited in FieldWorks core text mode.
		if (!mFieldWorksCoreTextOnly) {
			addFieldRows(headwordSection, session, id, LiftTextKind.ENTRY_FIELD, -1, -1, hidden);
		}
		if (!mFieldWorksCoreTextOnly) {
			addRowIfShown(headwordSection, getString("Lexicon_Editor_Pronunciation"), createEditor(session, id,
					LiftTextKind.PRONUNCIATION, -1, -1, false, hidden, true));
		}

		// An empty string keeps audio out in core text mode. Otherwise a blank reference gets a
		// choose-audio row only when all fields are shown, and a hidden-field mark when they are
		// not, which makes the More fields link appear.
		String audio = mFieldWorksCoreTextOnly ? "" : entry.getPronunciationAudio();
		if (StringUtils.isNotBlank(audio)) {
			JButton btnRemoveAudio = createSmallButton(SYMBOL_REMOVE,
					getString("Lexicon_Editor_Remove_Audio"), () -> mHost.removePronunciationAudio(id));
			headwordSection.addRow(getString("Lexicon_Editor_Audio"),
					buildAudioRow(id, audio), btnRemoveAudio);
		}
		else if (hidden.isShowingAll()) {
			headwordSection.addRow(getString("Lexicon_Editor_Audio"), buildAudioRow(id, audio));
		}
		else {
			hidden.setHasHidden();
		}

		// The loop condition skips variants entirely in core text mode. Variant editors use the
		// six-argument createEditor, which shows every language. The variant index goes in the
		// example-index slot, which createPath reads for VARIANT.
		for (int v = 0; !mFieldWorksCoreTextOnly && (v < entry.getVariantCount()); v++) {
			final int variantIndex = v;
			JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
					getString("Lexicon_Editor_Remove_Variant"), () -> mHost.removeVariant(id, variantIndex));
			headwordSection.addRow(getStringFormat("Lexicon_Editor_Variant", Integer.valueOf(v + 1)),
					createEditor(session, id, LiftTextKind.VARIANT, -1, v, false), btnRemove);
		}

		// The returned list holds the note types that got a row; the note menu receives it as the
		// types already shown.
		List<String> entryNoteTypes = addNoteRows(headwordSection, session, entry, -1, SECTION_ENTRY, hidden);
		addRelationRows(headwordSection, session, entry, -1);
		// Component and variant-of references are only listed in core text mode; outside it,
		// variants are edited as text rows above.
		if (mFieldWorksCoreTextOnly) {
			addComponentRows(headwordSection, session, entry);
		}
		// Traits are added after the other rows because addTraitRows can mark hidden fields, and
		// addMoreFieldsLink below only offers More fields when something was hidden.
		addTraitRows(headwordSection, entry, -1, hidden);

		if (!mFieldWorksCoreTextOnly) {
			List<JButton> actions = new ArrayList<>();
			actions.add(createAddLink(menu -> {
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Variant"), () -> mHost.addVariant(id));
				addEntryFieldMenuItem(menu, id);
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Relation"), () -> mHost.addRelation(id, -1));
				addNoteMenu(menu, id, -1, SECTION_ENTRY, entryNoteTypes);
				addTraitMenuItem(menu, id, -1, SECTION_ENTRY);
			}));
			addMoreFieldsLink(actions, hidden, SECTION_ENTRY);
			headwordSection.addRow("", buildButtonRow(actions.toArray(new JButton[0])));
		}
		else {
			// In core text mode the Add menu offers relations, variant-of and complex-form-of
			// links, and notes; the boolean passed to addComponent selects a complex form.
			JButton addLink = createAddLink(menu -> {
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Relation"), () -> mHost.addRelation(id, -1));
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Variant_Of"),
						() -> mHost.addComponent(id, false));
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Complex_Form_Of"),
						() -> mHost.addComponent(id, true));
				addNoteMenu(menu, id, -1, SECTION_ENTRY, entryNoteTypes);
			});
			List<JButton> actions = new ArrayList<>(List.of(addLink));
			addMoreFieldsLink(actions, hidden, SECTION_ENTRY);
			headwordSection.addRow("", buildButtonRow(actions.toArray(new JButton[0])));
		}
		addSection(headwordSection);

		// Senses.
		List<String> partsOfSpeech = mHost.getPartsOfSpeech();
		for (int s = 0; s < entry.getSenseCount(); s++) {
			addSection(buildSense(session, entry, s, partsOfSpeech));
		}

		// Add sense.
		JButton btnAddSense = createLink(getString("Lexicon_Editor_Add_Sense"),
				() -> mHost.addSense(id));
		// A fixed-height flow panel keeps the link at its natural size instead of stretching
		// across the column.
		JPanel addSensePanel = new FixedHeightPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		addSensePanel.add(btnAddSense);
		addSection(addSensePanel);

		// Each other element name is listed with its count, e.g. a map {x=2, y=1} gives "x (2), y
		// (1)". It sits in a collapsible section that has no heading buttons.
		Map<String, Integer> otherCounts = entry.getOtherElementCounts();
		if (!otherCounts.isEmpty()) {
			List<String> items = new ArrayList<>();
			for (Map.Entry<String, Integer> item : otherCounts.entrySet()) {
				items.add(item.getKey() + " (" + item.getValue() + ")");
			}
			FormSection otherSection = createFormSection();
			JLabel lblOther = new JLabel(String.join(", ", items));
			lblOther.setForeground(Color.GRAY);
			otherSection.addRow("", lblOther);
			addSection(new CollapsibleSection(getString("Lexicon_Editor_Other_Data"), otherSection));
		}
	}

	/**
	 * Builds the collapsible section of one sense. The FieldWorks core text
	 * mode differs in part-of-speech, example, picture and action support.
	 */
	private JComponent buildSense(LiftEditSession session, LiftEntry entry, int senseIndex,
			List<String> partsOfSpeech) {
		String id = entry.getId();
		FormSection section = createFormSection();
		// For example "sense:0" for the first sense; this key stores the sense's More fields
		// choice and prefixes its menu-added notes.
		String sectionKey = SECTION_SENSE + senseIndex;
		HiddenFields hidden = new HiddenFields(mExpandedSections.contains(sectionKey));

		// The combo is editable only outside core text mode and always offers a blank choice. The
		// committer passes the trimmed value with this sense's index to the host.
		ComboValueEditor partOfSpeech = new ComboValueEditor(id, senseIndex, partsOfSpeech,
				entry.getPartOfSpeech(senseIndex), !mFieldWorksCoreTextOnly, true, PART_OF_SPEECH_CHARS,
				value -> mHost.setPartOfSpeech(id, senseIndex, value));
		// A locked combo is disabled and shows the reason as its tooltip, but it stays registered
		// for commits and focus.
		if (!mManager.canChangePartOfSpeech(session, id, senseIndex)) {
			partOfSpeech.setLocked(getString("Lexicon_Editor_FieldWorks_Part_Of_Speech_Locked"));
		}
		mPartOfSpeechEditors.add(partOfSpeech);
		section.addRow(getString("Lexicon_Editor_Part_Of_Speech"), partOfSpeech.getComponent());

		// The gloss is required outside core text mode and optional inside it; the definition and
		// reversal are always optional and may be null.
		MultiTextEditor glossEditor = createEditor(session, id, LiftTextKind.GLOSS, senseIndex, -1, true, hidden,
				mFieldWorksCoreTextOnly);
		addRowIfShown(section, getString("Lexicon_Editor_Gloss"), glossEditor);
		MultiTextEditor definitionEditor = createEditor(session, id, LiftTextKind.DEFINITION, senseIndex, -1, true, hidden,
				true);
		addRowIfShown(section, getString("Lexicon_Editor_Definition"), definitionEditor);
		MultiTextEditor reversalEditor = createEditor(session, id, LiftTextKind.REVERSAL, senseIndex, -1, true, hidden,
				true);
		// A null reversal editor means no language was shown, and then there is nothing to attach
		// the index checkboxes to.
		if (reversalEditor != null) {
			addIndexCheckboxes(reversalEditor, glossEditor, definitionEditor);
		}
		addRowIfShown(section, getString("Lexicon_Editor_Reversal"), reversalEditor);
		if (!mFieldWorksCoreTextOnly) {
			addFieldRows(section, session, id, LiftTextKind.SENSE_FIELD, senseIndex, -1, hidden);
		}

		addRelationRows(section, session, entry, senseIndex);
		List<String> noteTypes = addNoteRows(section, session, entry, senseIndex, sectionKey, hidden);

		// Read once; the count decides which move buttons are enabled for the first and last
		// example.
		int exampleCount = entry.getExampleCount(senseIndex);
		for (int e = 0; e < exampleCount; e++) {
			final int exampleIndex = e;
			// In core text mode the example, translation and reference editors are all optional.
			// Any of them can be missing, and the example has no custom field rows.
			if (mFieldWorksCoreTextOnly) {
				MultiTextEditor exampleEditor = createEditor(session, id, LiftTextKind.EXAMPLE, senseIndex, e, true, hidden, true);
				MultiTextEditor translationEditor = createEditor(session, id, LiftTextKind.TRANSLATION,
						senseIndex, e, true, hidden, true);
				MultiTextEditor referenceEditor = createExampleReferenceEditor(session, id, senseIndex, e,
						hidden);
				JButton btnUp = createSmallButton(SYMBOL_MOVE_UP,
						getString("Lexicon_Editor_Move_Up"),
						() -> mHost.moveExample(id, senseIndex, exampleIndex, -1));
				btnUp.setEnabled(exampleIndex > 0);
				JButton btnDown = createSmallButton(SYMBOL_MOVE_DOWN,
						getString("Lexicon_Editor_Move_Down"),
						() -> mHost.moveExample(id, senseIndex, exampleIndex, 1));
				// With three examples, index 0 has Up disabled and index 2 has Down disabled;
				// index 1 has both enabled.
				btnDown.setEnabled(exampleIndex < (exampleCount - 1));
				JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
						getString("Lexicon_Editor_Remove_Example"),
						() -> mHost.removeExample(id, senseIndex, exampleIndex));
				// The move and remove group goes on the first row that exists among example,
				// translation and reference; later rows are indented without buttons. If all three
				// are null the example gets no row at all.
				if (exampleEditor != null) {
					section.addRow(getStringFormat("Lexicon_Editor_Example", Integer.valueOf(e + 1)),
							exampleEditor, buildSmallButtonGroup(btnUp, btnDown, btnRemove));
				}
				if (translationEditor != null) {
					if (exampleEditor == null) {
						section.addRow(getString("Lexicon_Editor_Translation"), translationEditor,
								buildSmallButtonGroup(btnUp, btnDown, btnRemove));
					}
					else
						section.addIndentedRow(getString("Lexicon_Editor_Translation"), translationEditor);
				}
				if (referenceEditor != null) {
					if ((exampleEditor == null) && (translationEditor == null)) {
						section.addRow(getString("Lexicon_Editor_Reference"), referenceEditor,
								buildSmallButtonGroup(btnUp, btnDown, btnRemove));
					}
					else
						section.addIndentedRow(getString("Lexicon_Editor_Reference"), referenceEditor);
				}
				continue;
			}
			// Outside core text mode the example and translation are required, so both rows always
			// appear, followed by the example's custom field rows.
			JButton btnUp = createSmallButton(SYMBOL_MOVE_UP, getString("Lexicon_Editor_Move_Up"),
					() -> mHost.moveExample(id, senseIndex, exampleIndex, -1));
			btnUp.setEnabled(exampleIndex > 0);
			JButton btnDown = createSmallButton(SYMBOL_MOVE_DOWN, getString("Lexicon_Editor_Move_Down"),
					() -> mHost.moveExample(id, senseIndex, exampleIndex, 1));
			btnDown.setEnabled(exampleIndex < (exampleCount - 1));
			JButton btnRemove = createSmallButton(SYMBOL_REMOVE, getString("Lexicon_Editor_Remove_Example"),
					() -> mHost.removeExample(id, senseIndex, exampleIndex));
			section.addRow(getStringFormat("Lexicon_Editor_Example", Integer.valueOf(e + 1)),
					createEditor(session, id, LiftTextKind.EXAMPLE, senseIndex, e, true, hidden, false),
					buildSmallButtonGroup(btnUp, btnDown, btnRemove));
			section.addIndentedRow(getString("Lexicon_Editor_Translation"),
					createEditor(session, id, LiftTextKind.TRANSLATION, senseIndex, e, true, hidden, false));
			addFieldRows(section, session, id, LiftTextKind.EXAMPLE_FIELD, senseIndex, e, hidden);
		}

		// Pictures are not shown in core text mode; an empty list skips the loop.
		List<String> pictures = mFieldWorksCoreTextOnly ? new ArrayList<>() : entry.getPictures(senseIndex);
		for (int p = 0; p < pictures.size(); p++) {
			final int pictureIndex = p;
			JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
					getString("Lexicon_Editor_Remove_Picture"), () -> mHost.removePicture(id, senseIndex, pictureIndex));
			section.addRow(getStringFormat("Lexicon_Editor_Picture", Integer.valueOf(p + 1)),
					buildPictureRow(pictures.get(p)), btnRemove);
		}

		addTraitRows(section, entry, senseIndex, hidden);

		if (!mFieldWorksCoreTextOnly) {
			List<JButton> actions = new ArrayList<>();
			actions.add(createAddLink(menu -> {
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Example"), () -> mHost.addExample(id, senseIndex));
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Picture"), () -> mHost.addPicture(id, senseIndex));
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Relation"), () -> mHost.addRelation(id, senseIndex));
				addNoteMenu(menu, id, senseIndex, sectionKey, noteTypes);
				addTraitMenuItem(menu, id, senseIndex, sectionKey);
			}));
			addMoreFieldsLink(actions, hidden, sectionKey);
			section.addRow("", buildButtonRow(actions.toArray(new JButton[0])));
		}
		else {
			// In core text mode a sense offers no More fields link, even when fields were hidden.
			JButton addLink = createAddLink(menu -> {
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Example"), () -> mHost.addExample(id, senseIndex));
				addMenuItem(menu, getString("Lexicon_Editor_Menu_Relation"),
						() -> mHost.addRelation(id, senseIndex));
				addNoteMenu(menu, id, senseIndex, sectionKey, noteTypes);
			});
			section.addRow("", buildButtonRow(addLink));
		}

		// Sense move buttons are enabled the same way as example buttons: the first sense cannot
		// move up and the last cannot move down.
		int senseCount = entry.getSenseCount();
		JButton btnUp = createSmallButton(SYMBOL_MOVE_UP, getString("Lexicon_Editor_Move_Up"),
				() -> mHost.moveSense(id, senseIndex, -1));
		btnUp.setEnabled(senseIndex > 0);
		JButton btnDown = createSmallButton(SYMBOL_MOVE_DOWN, getString("Lexicon_Editor_Move_Down"),
				() -> mHost.moveSense(id, senseIndex, 1));
		btnDown.setEnabled(senseIndex < (senseCount - 1));
		JButton btnRemove = createSmallButton(SYMBOL_REMOVE, getString("Lexicon_Editor_Remove_Sense"),
				() -> mHost.removeSense(id, senseIndex));
		JComponent[] senseControls = {btnUp, btnDown, btnRemove};
		// The summary built from part of speech and gloss appears beside the title only while the
		// card is collapsed.
		return new CollapsibleSection(getStringFormat("Lexicon_Editor_Sense", Integer.valueOf(senseIndex + 1)),
				section, buildSenseSummary(session, entry, senseIndex), senseControls);
	}

	/**
	 * Groups adjacent compact buttons in a trailing-aligned row.
	 */
	private static JComponent buildSmallButtonGroup(JButton... buttons) {
		// Static so the constructor can measure a group before any form exists; trailing flow
		// alignment pushes the buttons to the right edge of the column.
		JPanel group = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
		group.setOpaque(false);
		for (JButton button : buttons) {
			group.add(button);
		}
		return group;
	}

	/**
	 * Constructs the shared compact-command presentation.
	 */
	private JButton createSmallButton(String text, String toolTip, Runnable action) {
		JButton button = new JButton(text);
		button.setToolTipText(toolTip);
		// Not focusable, so clicking it leaves keyboard focus in the field being edited; the
		// listener still calls commitPending so that field's text is stored before the action
		// runs.
		button.setFocusable(false);
		button.setMargin(new Insets(0, 4, 0, 4));
		button.addActionListener(e -> {
			commitPending();
			action.run();
		});
		return button;
	}

	/**
	 * Builds the pronunciation-audio display, a play button that is disabled
	 * when the file is missing, and a file chooser button.
	 */
	private JComponent buildAudioRow(String entryId, String filename) {
		boolean hasAudio = StringUtils.isNotBlank(filename);
		// mMedia returns null when the named file cannot be resolved; a null file marks the label
		// as not found and disables Play.
		File file = hasAudio ? mMedia.getAudioFile(filename) : null;
		JPanel row = createRowPanel();
		if (hasAudio) {
			JLabel lblFile = new JLabel(filename);
			if (file == null) {
				lblFile.setText(filename + " " + getString("Lexicon_Editor_File_Not_Found"));
				lblFile.setForeground(Color.GRAY);
			}
			row.add(lblFile);
			row.add(Box.createHorizontalStrut(12));

			JButton btnPlay = new JButton(getString("Lexicon_Editor_Play"));
			btnPlay.setEnabled(file != null);
			btnPlay.addActionListener(e -> mHost.playAudio(filename));
			row.add(btnPlay);
			row.add(Box.createHorizontalStrut(6));
		}
		else {
			JLabel lblNone = new JLabel(getString("Lexicon_Editor_No_Audio"));
			lblNone.setForeground(Color.GRAY);
			row.add(lblNone);
			row.add(Box.createHorizontalStrut(12));
		}

		JButton btnChoose = new JButton(
				getString(hasAudio ? "Lexicon_Editor_Change_Audio" : "Lexicon_Editor_Choose_Audio"));
		// Commits first so typed text is stored before the host opens its chooser.
		btnChoose.addActionListener(e -> {
			commitPending();
			mHost.choosePronunciationAudio(entryId);
		});
		row.add(btnChoose);
		// Wrapped so the row starts at the text column; the wrapper's indent is reset by
		// alignLanguageColumns.
		return alignWithFields(row);
	}

	/**
	 * Shows the picture's file name with a thumbnail. Missing files are marked
	 * as not found; a double-click on an existing picture opens it.
	 */
	private JComponent buildPictureRow(String href) {
		File file = mMedia.getPictureFile(href);
		// Only a resolved file gets a thumbnail; a missing picture shows its name with a not-found
		// note and no icon.
		Icon thumbnail = (file != null) ? getThumbnail(file) : null;
		JLabel lbl = new JLabel(href, thumbnail, SwingConstants.LEADING);
		lbl.setIconTextGap(12);
		if (file == null) {
			lbl.setText(href + " " + getString("Lexicon_Editor_File_Not_Found"));
			lbl.setForeground(Color.GRAY);
		}
		else {
			lbl.setToolTipText(getString("Lexicon_Editor_View_Picture_Tip"));
			lbl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a left double-click opens the picture; single clicks do nothing.
					if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
						mHost.viewPicture(file);
					}
				}
			});
		}
		return alignWithFields(lbl);
	}

	/**
	 * Rebuilds the thumbnail when a picture is replaced by an image with the
	 * same file name.
	 */
	private Icon getThumbnail(File file) {
		// The key includes the modification time, so a file replaced under the same path gets a
		// new key and a fresh thumbnail; the old entry stays in the map.
		String key = file.getPath() + "|" + file.lastModified();
		Icon result = mThumbnails.get(key);
		// A stored null means the file could not be read as an image; the containsKey check keeps
		// it from being read again for the same key.
		if ((result == null) && !mThumbnails.containsKey(key)) {
			try {
				BufferedImage image = ImageIO.read(file);
				if (image != null) {
					// A 640×480 image gives min(1, min(160/640, 120/480)) = 0.25, so 160×120. A
					// 100×50 image gives min(1, min(1.6, 2.4)) = 1 and stays 100×50.
					double scale = Math.min(1.0, Math.min((double)THUMBNAIL_WIDTH / (double)image.getWidth(),
							(double)THUMBNAIL_HEIGHT / (double)image.getHeight()));
					// Math.max keeps a very thin image at least one pixel wide and high after
					// rounding.
					int width = Math.max(1, (int)Math.round(image.getWidth() * scale));
					int height = Math.max(1, (int)Math.round(image.getHeight() * scale));
					result = new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
				}
			} catch (IOException e) {
				result = null;
			}
			mThumbnails.put(key, result);
		}
		return result;
	}

	/**
	 * Displays each relation on one line, links to a resolvable target, exposes
	 * the relation editor and removal command, and explains unresolved links.
	 */
	private void addRelationRows(FormSection section, LiftEditSession session, LiftEntry entry,
			int senseIndex) {
		String id = entry.getId();
		// A senseIndex of -1 selects the entry-level relations, as buildEntry passes.
		List<LiftRelation> relations = entry.getRelations(senseIndex);
		for (int r = 0; r < relations.size(); r++) {
			final int relationIndex = r;
			LiftRelation relation = relations.get(r);
			// A null target means the ref did not resolve to an entry; the row then shows the raw
			// ref with a not-found note and no link.
			LiftEntrySummary target = mManager.getRelationTarget(session, relation.getRef());
			JPanel row = createRowPanel();
			if (target != null) {
				JButton btnTarget = createLinkButton(LexiconEditManager.formatHeadword(target));
				btnTarget.setToolTipText(getString("Lexicon_Editor_Go_To_Entry"));
				btnTarget.addActionListener(e -> {
					commitPending();
					mHost.goToEntry(target.getId());
				});
				row.add(btnTarget);

				// The gloss is drawn with the gloss language's font and orientation, so
				// right-to-left or non-Latin glosses render correctly beside the link.
				String gloss = LexiconEditManager.formatGloss(target.getGloss());
				if (!gloss.isEmpty()) {
					String glossLang = mManager.getGlossLanguage();
					JLabel lblGloss = new JLabel(gloss);
					lblGloss.setFont(mFonts.getFont(glossLang, gloss));
					lblGloss.setComponentOrientation(mFonts.getOrientation(glossLang));
					row.add(Box.createHorizontalStrut(6));
					row.add(lblGloss);
				}
			}
			else {
				JLabel lblMissing = new JLabel(relation.getRef() + " " + getString("Lexicon_Editor_Entry_Not_Found"));
				lblMissing.setForeground(Color.GRAY);
				row.add(lblMissing);
			}
			row.add(Box.createHorizontalStrut(12));
			// Relation editing is only offered outside core text mode; removal is always
			// available.
			if (!mFieldWorksCoreTextOnly) {
				JButton btnEdit = new JButton(getString("Lexicon_Editor_Edit_Relation"));
				btnEdit.addActionListener(e -> {
					commitPending();
					mHost.editRelation(id, senseIndex, relationIndex);
				});
				row.add(btnEdit);
			}
			// Relation and sense indexes are those of this build; each action rebuilds through the
			// host, so they are never reused after the list changes.
			JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
					getString("Lexicon_Editor_Remove_Relation"), () -> mHost.removeRelation(id, senseIndex, relationIndex));
			// The relation type itself is the row label.
			section.addRow(relation.getType(), alignWithFields(row), btnRemove);
		}
	}

	/**
	 * Renders FieldWorks component and variant references, including complex-form
	 * types, with the same navigation behaviour as relations.
	 */
	private void addComponentRows(FormSection section, LiftEditSession session, LiftEntry entry) {
		String id = entry.getId();
		// Only called in core text mode. Each component is shown like a relation row; complex-form
		// types are added in parentheses.
		List<LiftComponent> components = entry.getComponents();
		for (int c = 0; c < components.size(); c++) {
			final int componentIndex = c;
			LiftComponent component = components.get(c);
			LiftEntrySummary target = mManager.getRelationTarget(session, component.getRef());
			JPanel row = createRowPanel();
			if (target != null) {
				JButton btnTarget = createLinkButton(LexiconEditManager.formatHeadword(target));
				btnTarget.setToolTipText(getString("Lexicon_Editor_Go_To_Entry"));
				btnTarget.addActionListener(e -> {
					commitPending();
					mHost.goToEntry(target.getId());
				});
				row.add(btnTarget);

				String gloss = LexiconEditManager.formatGloss(target.getGloss());
				if (!gloss.isEmpty()) {
					String glossLang = mManager.getGlossLanguage();
					JLabel lblGloss = new JLabel(gloss);
					lblGloss.setFont(mFonts.getFont(glossLang, gloss));
					lblGloss.setComponentOrientation(mFonts.getOrientation(glossLang));
					row.add(Box.createHorizontalStrut(6));
					row.add(lblGloss);
				}
			}
			else {
				JLabel lblMissing = new JLabel(component.getRef() + " " + getString("Lexicon_Editor_Entry_Not_Found"));
				lblMissing.setForeground(Color.GRAY);
				row.add(lblMissing);
			}
			if (!component.getTypes().isEmpty()) {
				// Types ["x", "y"] are shown as "(x, y)" in gray after the link or the not-found
				// note.
				JLabel lblTypes = new JLabel("(" + String.join(", ", component.getTypes()) + ")");
				lblTypes.setForeground(Color.GRAY);
				row.add(Box.createHorizontalStrut(6));
				row.add(lblTypes);
			}
			JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
					getString("Lexicon_Editor_Remove_Link"), () -> mHost.removeComponent(id, componentIndex));
			// The label depends on whether the reference is a complex form or a variant.
			String label = getString(component.isComplexForm() ? "Lexicon_Editor_Complex_Form_Of"
					: "Lexicon_Editor_Variant_Of");
			section.addRow(label, alignWithFields(row), btnRemove);
		}
	}

	/**
	 * Styles an inline headword jump without changing ordinary button behaviour.
	 */
	private JButton createLinkButton(String text) {
		// Styled as a link in the headword language's font and direction. Unlike createLink it
		// adds no action or hover underline, so callers attach their own listener, including the
		// commitPending call.
		String lang = mManager.getHeadwordLanguage();
		JButton button = new JButton(text);
		button.setFont(mFonts.getFont(lang, text));
		button.setComponentOrientation(mFonts.getOrientation(lang));
		button.setForeground(CardPanel.getThemeColor(LINK_COLOR, LINK_COLOR_DARK));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(new EmptyBorder(0, 0, 0, 0));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return button;
	}

	private static JPanel createRowPanel() {
		// No gaps between components; callers insert struts for spacing.
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		row.setOpaque(false);
		return row;
	}

	/**
	 * Builds a wrapping row of action links aligned with the text fields.
	 */
	private JComponent buildButtonRow(JButton... buttons) {
		JPanel row = new JPanel(new WrapLayout(ACTION_GAP, 2));
		row.setOpaque(false);
		// The initial indent is provisional: the row is registered in mIndentedControls, so
		// alignLanguageColumns replaces its left border.
		row.setBorder(new EmptyBorder(0, MultiTextEditor.getFieldIndent(), 0, 0));
		for (JButton button : buttons) {
			row.add(button);
		}
		mIndentedControls.add(row);
		return row;
	}

	/**
	 * Creates a secondary text command with link-like presentation.
	 */
	private JButton createLink(String text, Runnable action) {
		JButton button = new JButton(text);
		button.setForeground(CardPanel.getThemeColor(LINK_COLOR, LINK_COLOR_DARK));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(new EmptyBorder(2, 0, 2, 0));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Commits typed text first, as every panel action does, so the action sees current values.
		button.addActionListener(e -> {
			commitPending();
			action.run();
		});
		// Underline the text while hovering, like a link.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setUnderlined(button, true);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				setUnderlined(button, false);
			}
		});
		return button;
	}

	private static void setUnderlined(JButton button, boolean underlined) {
		// A new font is derived from the current one each time; the underline attribute is
		// UNDERLINE_ON on mouse enter and null on mouse exit.
		Map<TextAttribute, Object> attributes = new HashMap<>();
		attributes.put(TextAttribute.UNDERLINE, underlined ? TextAttribute.UNDERLINE_ON : null);
		button.setFont(button.getFont().deriveFont(attributes));
	}

	/**
	 * Adds rows for the field definitions of the given level. Unless all
	 * fields are shown, empty languages are omitted.
	 */
	private void addFieldRows(FormSection section, LiftEditSession session, String entryId, LiftTextKind level,
			int senseIndex, int exampleIndex, HiddenFields hidden) {
		// Field labels are looked up in the interface language, not in a writing system.
		String interfaceLang = StringManager.INSTANCE.getLanguage();
		for (LiftFieldInfo field : mManager.getFieldDefinitions(session, level)) {
			List<LiftTextPath> paths = new ArrayList<>();
			for (String lang : mManager.getFieldLanguages(session, entryId, field, senseIndex, exampleIndex)) {
				paths.add(LiftTextPath.forField(entryId, level, senseIndex, exampleIndex, field.getType(), lang));
			}
			// Each writing system is filtered individually.
			List<LiftTextPath> shown = hidden.filter(session, paths, true);
			// Filtering as optional keeps no main language, so a field whose languages are all
			// empty gets no row unless the section shows all fields.
			if (shown.isEmpty()) continue;
			MultiTextEditor editor = new MultiTextEditor(mHost, mFonts, true, shown);
			addEditor(editor);
			String label = mManager.getFieldLabel(field.getType(), interfaceLang);
			// Example-level custom fields are indented under their example row; other levels use
			// ordinary rows.
			if (level == LiftTextKind.EXAMPLE_FIELD) {
				section.addIndentedRow(label, editor);
			}
			else {
				section.addRow(label, editor);
			}
		}
	}

	/**
	 * Shows each note type in its own labelled multilingual editor.
	 *
	 * @return The note types shown.
	 */
	private List<String> addNoteRows(FormSection section, LiftEditSession session, LiftEntry entry, int senseIndex,
			String sectionKey, HiddenFields hidden) {
		String id = entry.getId();
		// Copied so the types of menu-added notes can be appended without changing the entry's own
		// list.
		List<String> types = new ArrayList<>(entry.getNoteTypes(senseIndex));
		String prefix = sectionKey + NOTE_KEY_SEPARATOR;
		for (String key : mAddedNotes) {
			// For key "entry\nabc" and prefix "entry\n" the type is "abc"; keys of other sections
			// do not start with the prefix and are skipped.
			String type = key.startsWith(prefix) ? key.substring(prefix.length()) : null;
			if ((type != null) && !types.contains(type)) types.add(type);
		}
		List<String> result = new ArrayList<>();
		for (String type : types) {
			List<LiftTextPath> paths = getNotePaths(session, id, senseIndex, type);
			// A note added through the menu shows all its languages, even when empty.
			boolean isAdded = mAddedNotes.contains(prefix + type);
			// A note added through the menu bypasses filtering, so its empty editor appears at
			// once for typing.
			List<LiftTextPath> shown = isAdded ? paths : hidden.filter(session, paths, true);
			if (!shown.isEmpty()) {
				MultiTextEditor editor = new MultiTextEditor(mHost, mFonts, true, shown);
				addEditor(editor);
				JButton btnRemove = createSmallButton(SYMBOL_REMOVE, getString("Lexicon_Editor_Remove_Note"),
						() -> removeNote(id, senseIndex, sectionKey, type));
				section.addRow(getNoteLabel(type), editor, btnRemove);
				// Only types that got a row are returned, so a type hidden by filtering can still
				// be offered in the Add menu.
				result.add(type);
			}
		}
		return result;
	}

	/**
	 * Enumerates target languages for the multilingual editor of a note field.
	 */
	private List<LiftTextPath> getNotePaths(LiftEditSession session, String entryId, int senseIndex, String noteType) {
		List<LiftTextPath> result = new ArrayList<>();
		for (String lang : mManager.getNoteLanguages(session, entryId, senseIndex, noteType)) {
			// The note kind depends on whether senseIndex addresses a sense or the entry.
			result.add(LiftTextPath.forNote(entryId, LexiconEditManager.getNoteKind(senseIndex), senseIndex,
					noteType, lang));
		}
		return result;
	}

	/**
	 * Presents a generic note field as `Note`; a typed note shows its type
	 * label, or the capitalized type when it has no label.
	 */
	private String getNoteLabel(String noteType) {
		String result;
		// A blank type is the generic note.
		if (StringUtils.isBlank(noteType)) {
			result = getString("Lexicon_Editor_Note");
		}
		else {
			String name = mManager.getNoteLabel(noteType, StringManager.INSTANCE.getLanguage());
			if (name.isEmpty()) {
				// With no configured label, the type is shown with its first letter capitalized,
				// e.g. "usage" becomes "Usage".
				name = noteType.substring(0, 1).toUpperCase() + noteType.substring(1);
			}
			result = getStringFormat("Lexicon_Editor_Note_Type", name);
		}
		return result;
	}

	/**
	 * Creates the `Add ▾` command, whose popup menu is filled each time it is
	 * shown below the command.
	 */
	private JButton createAddLink(java.util.function.Consumer<JPopupMenu> fillMenu) {
		// A one-element array lets the lambda refer to the button being created, which a local
		// variable still being initialized cannot do.
		JButton[] link = new JButton[1];
		link[0] = createLink(getString("Lexicon_Editor_Add") + MENU_SUFFIX, () -> {
			JPopupMenu menu = new JPopupMenu();
			fillMenu.accept(menu);
			// The menu is filled anew on each click and shown directly below the link, at the
			// link's height.
			menu.show(link[0], 0, link[0].getHeight());
		});
		return link[0];
	}

	/**
	 * Adds a straightforward command item to an action menu.
	 */
	private static void addMenuItem(JComponent menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		// Items do not commit by themselves; the Add link that opened the menu has already
		// committed.
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	/**
	 * Expands the section that receives and displays the new trait-value editor.
	 */
	private void addTraitMenuItem(JPopupMenu menu, String entryId, int senseIndex, String sectionKey) {
		addMenuItem(menu, getString("Lexicon_Editor_Menu_Trait"),
				() -> {
					// Expanded before the host adds the trait because non-semantic-domain traits
					// only get rows when their section shows all fields.
					mExpandedSections.add(sectionKey);
					mHost.addTrait(entryId, senseIndex);
				});
	}

	/**
	 * Expands the heading section, which holds newly added custom fields.
	 */
	private void addEntryFieldMenuItem(JPopupMenu menu, String entryId) {
		addMenuItem(menu, getString("Lexicon_Editor_Menu_Custom_Field"),
				() -> {
					// Expanded because a new custom field is empty and would be filtered out
					// unless the entry section shows all fields.
					mExpandedSections.add(SECTION_ENTRY);
					mHost.addEntryField(entryId);
				});
	}

	/**
	 * Lists note types that can be added and, outside FieldWorks core text
	 * mode, a prompt for an arbitrary note type.
	 */
	private void addNoteMenu(JPopupMenu parent, String entryId, int senseIndex,
			String sectionKey, List<String> shownTypes) {
		JMenu menu = new JMenu(getString("Lexicon_Editor_Note"));
		// The flag tells whether the menu is for a sense; the types already shown are passed along
		// with the current session.
		for (String type : mManager.getNoteTypesToAdd(mSession, senseIndex >= 0, shownTypes)) {
			addMenuItem(menu, getNoteLabel(type), () -> addNote(entryId, senseIndex, sectionKey, type));
		}
		if (!mFieldWorksCoreTextOnly) {
			// The separator is only added when there are listed types above it.
			if (menu.getItemCount() > 0) {
				menu.addSeparator();
			}
			JMenuItem other = new JMenuItem(getString("Lexicon_Editor_Other_Note_Type"));
			other.addActionListener(e -> {
				String type = JOptionPane.showInputDialog(this, getString("Lexicon_Editor_Note_Type_Prompt"),
						getString("Lexicon_Editor_Add_Note_Title"), JOptionPane.PLAIN_MESSAGE);
				// Only a non-blank answer adds a note, and it is trimmed first.
				if (StringUtils.isNotBlank(type)) {
					addNote(entryId, senseIndex, sectionKey, type.trim());
				}
			});
			menu.add(other);
		}
		parent.add(menu);
	}

	/**
	 * Reveals an empty note editor and focuses its first language.
	 */
	private void addNote(String entryId, int senseIndex, String sectionKey, String noteType) {
		// Recorded before the rebuild so addNoteRows gives the note an unfiltered row.
		mAddedNotes.add(sectionKey + NOTE_KEY_SEPARATOR + noteType);
		// Rebuilding the same entry keeps expansion, added notes and the scroll position.
		showEntry(mSession, mEntryId);
		List<LiftTextPath> paths = getNotePaths(mSession, entryId, senseIndex, noteType);
		if (!paths.isEmpty()) {
			// Focus is deferred by focusPath until the rebuilt editor exists.
			focusPath(paths.get(0));
		}
	}

	/**
	 * Stops showing a note added through the menu; a note that exists in the
	 * entry is removed through the host, otherwise the form is rebuilt.
	 */
	private void removeNote(String entryId, int senseIndex, String sectionKey, String noteType) {
		// The key is dropped first, so neither branch shows the note again through the menu-added
		// list.
		mAddedNotes.remove(sectionKey + NOTE_KEY_SEPARATOR + noteType);
		LiftEntry entry = mSession.getEntry(entryId);
		// Only a note present in the entry needs a host removal; one that was merely added through
		// the menu disappears with a plain rebuild.
		if ((entry != null) && entry.getNoteTypes(senseIndex).contains(noteType)) {
			mHost.removeNote(entryId, senseIndex, noteType);
		}
		else {
			showEntry(mSession, mEntryId);
		}
	}

	/**
	 * Semantic-domain traits are always shown with their own label; other
	 * traits are shown only when all fields are. In FieldWorks core text mode,
	 * only semantic-domain traits have a removal command.
	 */
	private void addTraitRows(FormSection section, LiftEntry entry, int senseIndex, HiddenFields hidden) {
		String id = entry.getId();
		List<LiftTrait> traits = entry.getTraits(senseIndex);
		for (int t = 0; t < traits.size(); t++) {
			final int traitIndex = t;
			LiftTrait trait = traits.get(t);
			boolean semanticDomain = mManager.isSemanticDomainTrait(trait.getName());
			// Non-semantic-domain traits are skipped unless all fields are shown; each skip marks
			// the section so More fields is offered.
			if (!hidden.isShowingAll() && !semanticDomain) {
				hidden.setHasHidden();
				continue;
			}
			// Traits with fixed values get a combo that can neither be typed into nor set blank.
			boolean isFixed = LexiconEditManager.hasFixedTraitValues(trait.getName());
			// Editable and blank-allowing under the same condition: fixed traits give false; other
			// traits give true outside core text mode; in core text mode semantic-domain traits
			// give false and other traits true.
			ComboValueEditor editor = new ComboValueEditor(id, senseIndex,
					mManager.getTraitValues(mSession, trait.getName()), trait.getValue(),
					!isFixed && (!mFieldWorksCoreTextOnly || !semanticDomain),
					!isFixed && (!mFieldWorksCoreTextOnly || !semanticDomain),
					TRAIT_VALUE_CHARS, value -> mHost.setTraitValue(id, senseIndex, traitIndex, value));
			// In core text mode, traits that cannot be saved to FieldWorks are locked; they still
			// show their value.
			if (mFieldWorksCoreTextOnly && !mManager.canSaveTraitToFieldWorks(trait.getName(),
					senseIndex)) {
				editor.setLocked(getString("Lexicon_Editor_FieldWorks_Locked"));
			}
			mTraitEditors.add(editor);
			// In core text mode only semantic-domain traits get a remove button; others show name
			// and combo only.
			if (mFieldWorksCoreTextOnly && !semanticDomain) {
				section.addRow(trait.getName(), editor.getComponent());
			}
			else {
				JButton btnRemove = createSmallButton(SYMBOL_REMOVE,
						getString("Lexicon_Editor_Remove_Trait"), () -> mHost.removeTrait(id, senseIndex, traitIndex));
				String label = semanticDomain ? getString("New_App_Toolbox_Field_Semantic_Domain")
						: trait.getName();
				section.addRow(label, editor.getComponent(), btnRemove);
			}
		}
	}

	private static void addRowIfShown(FormSection section, String label, MultiTextEditor editor) {
		// A null editor is an optional field with nothing to show; its label row is left out too.
		if (editor != null) {
			section.addRow(label, editor);
		}
	}

	private void addMoreFieldsLink(List<JButton> actions, HiddenFields hidden, String sectionKey) {
		// Must be called after all rows of the section are added, since rows set the hidden flag
		// while they are built.
		if (hidden.hasHidden()) {
			actions.add(createLink(getString("Lexicon_Editor_More_Fields"), () -> {
				// Expanding and then rebuilding the same entry keeps the scroll position, so the
				// revealed fields appear in place.
				mExpandedSections.add(sectionKey);
				showEntry(mSession, mEntryId);
			}));
		}
	}

	/**
	 * Produces a compact sense label from the current part of speech and first
	 * available gloss so collapsed navigation remains meaningful.
	 */
	private JComponent buildSenseSummary(LiftEditSession session, LiftEntry entry, int senseIndex) {
		String glossLang = mManager.getGlossLanguage();
		// A blank gloss language skips the lookup and falls through to the other gloss languages.
		String gloss = StringUtils.isNotBlank(glossLang) ? session.getText(
				LiftTextPath.forSense(entry.getId(), LiftTextKind.GLOSS, senseIndex, glossLang)) : "";
		if (StringUtils.isBlank(gloss)) {
			for (String lang : entry.getLanguages(LiftTextKind.GLOSS, senseIndex, -1)) {
				String text = session.getText(LiftTextPath.forSense(entry.getId(), LiftTextKind.GLOSS, senseIndex, lang));
				// The isBlank check keeps the first non-blank gloss; later languages are ignored
				// even though the loop continues.
				if (StringUtils.isNotBlank(text) && StringUtils.isBlank(gloss)) {
					gloss = text;
				}
			}
		}

		// Part of speech "n" with gloss " dog " gives "n  ·  dog"; with neither, the label is
		// empty and has no tooltip.
		List<String> parts = new ArrayList<>();
		if (StringUtils.isNotBlank(entry.getPartOfSpeech(senseIndex)))
			parts.add(entry.getPartOfSpeech(senseIndex));
		if (StringUtils.isNotBlank(gloss))
			parts.add(gloss.trim());

		JLabel lbl = new JLabel(String.join(SUMMARY_SEPARATOR, parts));
		lbl.setForeground(Color.GRAY);
		// Keep the label's font size.
		float size = lbl.getFont().getSize2D();
		// The font is chosen for the gloss language and text but keeps the label's own size.
		lbl.setFont(mFonts.getFont(StringUtils.nullToEmpty(glossLang), lbl.getText()).deriveFont(size));
		lbl.setBorder(new EmptyBorder(0, 12, 0, 6));
		if (!parts.isEmpty())
			lbl.setToolTipText(lbl.getText());
		return lbl;
	}

	/**
	 * Tracks whether any field or writing system was hidden.
	 */
	private static final class HiddenFields {
		/**
		 * Fixed for one build from the section's expanded state.
		 */
		private final boolean mShowAll;
		/**
		 * Only ever set to true; buildEntry and buildSense read it after all rows to decide on the
		 * More fields link.
		 */
		private boolean mHasHidden;

		HiddenFields(boolean showAll) {
			mShowAll = showAll;
		}

		boolean isShowingAll() {
			return mShowAll;
		}

		boolean hasHidden() {
			return mHasHidden;
		}

		void setHasHidden() {
			mHasHidden = true;
		}

		/**
		 * Filters the paths without a main language.
		 */
		List<LiftTextPath> filter(LiftEditSession session, List<LiftTextPath> paths, boolean optional) {
			// A null main language matches no path, and with optional true no path is treated as
			// main.
			return filter(session, paths, optional, null);
		}

		/**
		 * Preserves and lists at least one main writing system even when it is
		 * empty; optional fields have no such mandatory row.
		 */
		List<LiftTextPath> filter(LiftEditSession session, List<LiftTextPath> paths, boolean optional, String mainLang) {
			// Defaults to 0, so when the main language is absent the first path is kept as the
			// main row.
			int mainIndex = 0;
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i).getLanguage().equals(mainLang)) {
					mainIndex = i;
					break;
				}
			}
			List<LiftTextPath> result = new ArrayList<>();
			for (int i = 0; i < paths.size(); i++) {
				LiftTextPath path = paths.get(i);
				// Only required fields keep a main row; optional fields keep nothing that is
				// empty.
				boolean isMain = (i == mainIndex) && !optional;
				// Not showing all, with paths [a, b, c], main language b, required, and text only
				// in c, the result is [b, c].
				if (mShowAll || isMain || StringUtils.isNotBlank(session.getText(path))) {
					result.add(path);
				}
			}

			// Record that some writing systems were omitted.
			if (result.size() < paths.size()) {
				// In that example 2 < 3, so hidden fields are recorded; an empty path list records
				// nothing.
				mHasHidden = true;
			}
			return result;
		}
	}

	/**
	 * Updates the heading as the lexeme or citation form is typed; the citation
	 * form takes precedence when it is not blank.
	 */
	private void onHeadwordTextChanged(LiftTextPath path, String text) {
		// Only changes in the headword language affect the heading.
		if (path.getLanguage().equals(mHeadwordLang)) {
			// Any kind other than citation is treated as the lexeme form; only those two editors
			// register this listener.
			if (path.getKind() == LiftTextKind.CITATION) {
				mTypedCitationForm = text;
			}
			else {
				mTypedLexemeForm = text;
			}
			// A non-blank citation form wins; clearing it makes the heading fall back to the
			// lexeme form.
			String headword = StringUtils.isNotBlank(mTypedCitationForm)
					? mTypedCitationForm : mTypedLexemeForm;
			mLblHeadword.setText(StringUtils.nullToEmpty(headword).trim());
			mLblHeadword.setFont(getHeadingFont(mLblHeadword.getText()));
		}
	}

	private Font getHeadingFont(String headword) {
		// Bold at one and a half times the panel font size, e.g. 12 points gives 18; the font is
		// chosen for the headword language and text.
		return mFonts.getFont(mHeadwordLang, headword).deriveFont(
				Font.BOLD, getFont().getSize2D() * 1.5f);
	}

	/**
	 * Creates an editor that shows all languages of a required field.
	 */
	private MultiTextEditor createEditor(LiftEditSession session, String entryId, LiftTextKind kind, int senseIndex,
			int exampleIndex, boolean multiLine) {
		// Shows every language, required, so it never returns null.
		return createEditor(session, entryId, kind, senseIndex, exampleIndex, multiLine, new HiddenFields(true),
				false);
	}

	/**
	 * Creates an editor for the paths selected by {@link HiddenFields}. A null
	 * result means an optional field with nothing to show, and suppresses its
	 * label.
	 */
	private MultiTextEditor createEditor(LiftEditSession session, String entryId, LiftTextKind kind, int senseIndex,
			int exampleIndex, boolean multiLine, HiddenFields hidden, boolean optional) {
		List<LiftTextPath> paths = new ArrayList<>();
		for (String lang : mManager.getLanguages(session, entryId, kind, senseIndex, exampleIndex)) {
			paths.add(createPath(entryId, kind, senseIndex, exampleIndex, lang));
		}
		// The main language of each kind is kept as a row for required fields even when empty.
		List<LiftTextPath> shown = hidden.filter(session, paths, optional, mManager.getMainLanguage(kind));

		// In FieldWorks core text mode, only example texts with a FieldWorks
		// target are shown.
		if (mFieldWorksCoreTextOnly && kind.isExampleLevel()) {
			// This can remove even the main row; a required editor is still created, possibly with
			// an empty path list.
			shown.removeIf(path -> !mManager.hasFieldWorksExampleTextTarget(session, path));
		}

		MultiTextEditor editor = null;
		// Required fields always get an editor; optional fields only when some path remains.
		if (!shown.isEmpty() || !optional) {
			editor = new MultiTextEditor(mHost, mFonts, multiLine, shown);
			addEditor(editor);
		}
		return editor;
	}

	/**
	 * FieldWorks example editing uses FieldWorks's fixed Reference field.
	 */
	private MultiTextEditor createExampleReferenceEditor(LiftEditSession session, String entryId,
			int senseIndex, int exampleIndex, HiddenFields hidden) {
		// A fixed reference field of type "fieldworks-reference" at example level, in the analysis
		// languages.
		LiftFieldInfo referenceField = new LiftFieldInfo("fieldworks-reference", LiftTextKind.EXAMPLE_FIELD,
				LiftFieldInfo.Languages.ANALYSIS);
		List<LiftTextPath> paths = new ArrayList<>();
		for (String lang : mManager.getFieldLanguages(session, entryId, referenceField, senseIndex, exampleIndex)) {
			paths.add(LiftTextPath.forField(entryId, LiftTextKind.EXAMPLE_FIELD, senseIndex, exampleIndex,
					"fieldworks-reference", lang));
		}
		// Filtered as optional and then limited to paths with a FieldWorks target, so the result
		// may be null.
		List<LiftTextPath> shown = hidden.filter(session, paths, true);
		shown.removeIf(path -> !mManager.hasFieldWorksExampleTextTarget(session, path));
		MultiTextEditor editor = null;
		if (!shown.isEmpty()) {
			editor = new MultiTextEditor(mHost, mFonts, true, shown);
			addEditor(editor);
		}
		return editor;
	}

	/**
	 * Adds the in-index checkboxes to the reversal editor and repaints it when
	 * the gloss or definition changes, so its fallback hints stay current.
	 */
	private void addIndexCheckboxes(MultiTextEditor editor, MultiTextEditor glossEditor,
			MultiTextEditor definitionEditor) {
		// The three functions supply, for each reversal path, the checkbox tooltip, the fallback
		// hint and the not-in-index text.
		editor.addIndexCheckboxes("*", getString("Lexicon_Editor_In_Index"),
				path -> getStringFormat("Lexicon_Editor_In_Index_Tip", getLanguageName(path.getLanguage())),
				path -> getReversalFallbackHint(path, glossEditor, definitionEditor),
				path -> getStringFormat("Lexicon_Editor_Not_In_Index", getLanguageName(path.getLanguage())));
		if (glossEditor != null) {
			// A gloss or definition change repaints the reversal editor so its fallback hint is
			// computed again from the current text.
			glossEditor.setTextChangeListener((textPath, value) -> editor.repaint());
		}
		if (definitionEditor != null) {
			definitionEditor.setTextChangeListener((textPath, value) -> editor.repaint());
		}
	}

	/**
	 * Describes the fallback that will actually supply an empty reversal.
	 * A non-empty gloss takes precedence over the definition.
	 */
	private String getReversalFallbackHint(LiftTextPath path, MultiTextEditor glossEditor,
			MultiTextEditor definitionEditor) {
		String result = "";
		// Gloss and definition are read in the reversal path's language and sense; a non-empty
		// gloss wins, and with neither the hint is empty.
		String gloss = getTypedText(glossEditor, LiftTextKind.GLOSS, path);
		if (!gloss.isEmpty()) {
			result = getStringFormat("Lexicon_Editor_Reversal_From_Gloss", gloss);
		}
		else {
			String definition = getTypedText(definitionEditor, LiftTextKind.DEFINITION, path);
			if (!definition.isEmpty()) {
				result = getStringFormat("Lexicon_Editor_Reversal_From_Definition", definition);
			}
		}
		return result;
	}

	private String getTypedText(MultiTextEditor editor, LiftTextKind kind, LiftTextPath path) {
		// Rebuilds the path for the given kind in the same entry, sense and language as the
		// reversal path.
		LiftTextPath fieldPath = LiftTextPath.forSense(path.getEntryId(), kind, path.getSenseIndex(), path.getLanguage());
		// Text in the editor is preferred; without an editor, or without a field for this path,
		// the host's stored text is used. The result is trimmed.
		String text = (editor != null) ? editor.getFieldText(fieldPath) : null;
		return ((text != null) ? text : mHost.getText(fieldPath)).trim();
	}

	private String getLanguageName(String lang) {
		String name = mFonts.getLanguageName(lang);
		// Falls back to the language code when no name is known.
		return name.isEmpty() ? lang : name;
	}

	/**
	 * Creates the path of a text of the given kind at its entry, sense,
	 * example or variant level.
	 */
	private static LiftTextPath createPath(String entryId, LiftTextKind kind, int senseIndex, int exampleIndex,
			String lang) {
		LiftTextPath result;
		// VARIANT is checked first and takes its variant index from the example-index argument.
		if (kind == LiftTextKind.VARIANT) {
			result = LiftTextPath.forVariant(entryId, exampleIndex, lang);
		}
		else if (kind.isEntryLevel()) {
			result = LiftTextPath.forEntry(entryId, kind, lang);
		}
		else if (kind.isExampleLevel()) {
			result = LiftTextPath.forExample(entryId, kind, senseIndex, exampleIndex, lang);
		}
		else {
			result = LiftTextPath.forSense(entryId, kind, senseIndex, lang);
		}
		return result;
	}

	private FormSection createFormSection() {
		FormSection result = new FormSection(mTrailingWidth);
		// Registered so alignLabelColumns can give every section the same label width.
		mFormSections.add(result);
		return result;
	}

	/**
	 * Applies the widest form label to all rows in the different cards.
	 */
	private void alignLabelColumns() {
		// Sections with widest labels of 80 and 120 pixels both get 120, so field columns line up
		// across cards.
		int width = 0;
		for (FormSection section : mFormSections) {
			width = Math.max(width, section.getLabelWidth());
		}
		for (FormSection section : mFormSections) {
			section.setLabelWidth(width);
		}
	}

	private JComponent alignWithFields(JComponent control) {
		JPanel panel = new JPanel(new java.awt.BorderLayout());
		panel.setOpaque(false);
		// The indent is provisional; the wrapper is registered and alignLanguageColumns resets its
		// left border.
		panel.setBorder(new EmptyBorder(0, MultiTextEditor.getFieldIndent(), 0, 0));
		panel.add(control, "Center");
		mIndentedControls.add(panel);
		return panel;
	}

	/**
	 * Gives all editors and indented controls the same text-column boundary.
	 */
	private void alignLanguageColumns() {
		// Starts at the default indent minus the gap, so the text column never moves left of
		// getFieldIndent.
		int width = MultiTextEditor.getFieldIndent() - MultiTextEditor.getFieldGap();
		for (MultiTextEditor editor : mEditors) {
			width = Math.max(width, editor.getLanguageLabelWidth());
		}
		for (MultiTextEditor editor : mEditors) {
			editor.setLanguageLabelWidth(width);
		}
		for (JComponent control : mIndentedControls) {
			// Indented controls start at the common label width plus the gap, exactly where the
			// editors' text fields begin.
			control.setBorder(new EmptyBorder(0, width + MultiTextEditor.getFieldGap(), 0, 0));
		}
	}

	/**
	 * Adds a section followed by a small vertical gap.
	 */
	private void addSection(JComponent section) {
		// BoxLayout along the Y axis needs the same X alignment on every child to keep them flush
		// left.
		section.setAlignmentX(LEFT_ALIGNMENT);
		add(section);
		add(Box.createVerticalStrut(TRAILING_GAP));
	}

	/**
	 * Panel that never grows taller than its preferred height.
	 */
	@SuppressWarnings("serial")
	private static class FixedHeightPanel extends JPanel {
		FixedHeightPanel(java.awt.LayoutManager layout) {
			super(layout);
			setOpaque(false);
		}

		@Override
		public Dimension getMaximumSize() {
			// Unlimited width but only the preferred height, so BoxLayout never stretches these
			// panels vertically.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}

	/**
	 * Grid of label, field and optional trailing-button rows. A strut in a
	 * reserved row keeps the trailing column's width even when no row uses it.
	 */
	@SuppressWarnings("serial")
	private static class FormSection extends FixedHeightPanel {
		/**
		 * The strut row lies far below the real rows, which start at 0, so it sits at the bottom
		 * and only holds the trailing column's width.
		 */
		private static final int RESERVED_ROW = 1000;
		private static final int ROW_INDENT = 16;
		private final List<JLabel> mLabels = new ArrayList<>();
		private int mRowCount;

		FormSection(int trailingWidth) {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = RESERVED_ROW;
			add(Box.createHorizontalStrut(trailingWidth), c);
		}

		void addRow(String label, JComponent component) {
			addRow(label, component, null);
		}

		void addIndentedRow(String label, JComponent component) {
			addRow(label, component, null, ROW_INDENT);
		}

		void addRow(String label, JComponent component, JComponent trailing) {
			addRow(label, component, trailing, 0);
		}

		private void addRow(String label, JComponent component, JComponent trailing, int indent) {
			JLabel lbl = new JLabel(label);
			if (indent > 0) {
				lbl.setBorder(new EmptyBorder(0, indent, 0, 0));
			}
			int labelOffset;
			// For a multilingual editor the label is centred on the first text line below its top
			// gap; for other components it is centred on the whole component height.
			if (component instanceof MultiTextEditor) {
				MultiTextEditor editor = (MultiTextEditor)component;
				labelOffset = editor.getTopGap()
						+ MultiTextEditor.getCentringOffset(lbl, editor.getFirstLineHeight());
			}
			else
				labelOffset = MultiTextEditor.getCentringOffset(lbl, component.getPreferredSize().height);
			mLabels.add(lbl);
			add(lbl, constraints(0, mRowCount, 0, labelOffset));
			// Column 1 alone has horizontal weight, so it takes all extra width.
			add(component, constraints(1, mRowCount, 1, 0));
			if (trailing != null) {
				// The trailing component uses the label's offset, is not stretched, and sits in
				// the top-right of its cell.
				GridBagConstraints c = constraints(2, mRowCount, 0, labelOffset);
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.NORTHEAST;
				add(trailing, c);
			}
			mRowCount++;
		}

		int getLabelWidth() {
			int width = 0;
			for (JLabel lbl : mLabels) {
				width = Math.max(width, lbl.getPreferredSize().width);
			}
			return width;
		}

		void setLabelWidth(int width) {
			for (JLabel lbl : mLabels) {
				Dimension size = new Dimension(width, lbl.getPreferredSize().height);
				// Setting the minimum as well keeps GridBagLayout from shrinking labels below the
				// shared width when space is short.
				lbl.setPreferredSize(size);
				lbl.setMinimumSize(size);
			}
			revalidate();
		}
	}

	private static GridBagConstraints constraints(int x, int y, double weightX) {
		return constraints(x, y, weightX, 0);
	}

	private static GridBagConstraints constraints(int x, int y, double weightX, int topOffset) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weightX;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Column 0 with top offset 3 gets insets (5, 0, 2, 0); columns 1 and 2 get a left inset of
		// TRAILING_GAP, e.g. (2, 8, 2, 0).
		c.insets = new Insets(2 + topOffset, (x == 0) ? 0 : TRAILING_GAP, 2, 0);
		return c;
	}

	private static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	private static String getStringFormat(String id, Object ... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}

	/**
	 * Expands or collapses individual major facilities.
	 */
	@SuppressWarnings("serial")
	private static class CollapsibleSection extends FixedHeightPanel {
		private final JLabel mLblHeading;
		private final JComponent mContent;
		private final JComponent mSummary;
		private final String mTitle;

		/**
		 * Called with only a title and content, the varargs give an empty button array.
		 */
		CollapsibleSection(String title, JComponent content, JComponent ... headingButtons) {
			this(title, content, null, headingButtons);
		}

		CollapsibleSection(String title, JComponent content, JComponent summary,
				JComponent [] headingButtons) {
			// The layout is set afterwards because BoxLayout needs the panel itself as its target.
			super(null);
			mTitle = title;
			mContent = content;
			mSummary = summary;

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
					new EmptyBorder(4, 0, 0, 0)));

			mLblHeading = new JLabel();
			mLblHeading.setFont(mLblHeading.getFont().deriveFont(Font.BOLD));
			mLblHeading.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			mLblHeading.setAlignmentX(LEFT_ALIGNMENT);
			mLblHeading.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicking the heading label toggles the current visibility of the content.
					setExpanded(!mContent.isVisible());
				}
			});

			JPanel heading = new FixedHeightPanel(new java.awt.BorderLayout());
			heading.setAlignmentX(LEFT_ALIGNMENT);
			JPanel titlePanel = new JPanel(new java.awt.BorderLayout());
			titlePanel.setOpaque(false);
			titlePanel.add(mLblHeading, java.awt.BorderLayout.WEST);
			if (summary != null)
				titlePanel.add(summary, java.awt.BorderLayout.CENTER);
			heading.add(titlePanel, java.awt.BorderLayout.CENTER);
			if (headingButtons.length > 0) {
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
				buttons.setOpaque(false);
				for (JComponent button : headingButtons) {
					buttons.add(button);
				}
				heading.add(buttons, java.awt.BorderLayout.EAST);
			}
			mContent.setAlignmentX(LEFT_ALIGNMENT);
			add(heading);
			add(Box.createVerticalStrut(4));
			add(mContent);
			// Every card starts expanded, so collapsing does not survive a rebuild;
			// mExpandedSections only tracks More fields.
			setExpanded(true);
		}

		void setExpanded(boolean expanded) {
			mContent.setVisible(expanded);
			mLblHeading.setText((expanded ? ARROW_EXPANDED : ARROW_COLLAPSED) + mTitle);
			// The summary shows only while collapsed, where the hidden content would otherwise
			// leave the heading uninformative.
			if (mSummary != null)
				mSummary.setVisible(!expanded);
			revalidate();
		}
	}

	/**
	 * Combo box editor that commits its value through a callback.
	 */
	private class ComboValueEditor {
		private final String mEntryId;
		private final int mSenseIndex;
		private final JComboBox<String> mCombo;
		private final Consumer<String> mCommitter;
		/**
		 * The last value sent to the committer; commit compares against it so unchanged values
		 * cause no host call.
		 */
		private String mCommittedValue;
		/**
		 * Set by detach after the form is replaced; commit then does nothing.
		 */
		private boolean mDetached;

		ComboValueEditor(final String entryId, int senseIndex, List<String> values, final String value,
				boolean editable, boolean allowBlank, int widthChars, Consumer<String> committer) {
			mEntryId = entryId;
			mSenseIndex = senseIndex;
			mCommitter = committer;
			mCommittedValue = value;
			Vector<String> items = new Vector<>();
			// The list is the optional blank, then the given values, then the current value if it
			// is not among them, so it is always selectable.
			if (allowBlank)
				items.add("");
			items.addAll(values);
			if (!items.contains(value))
				items.add(value);
			mCombo = new JComboBox<>(items);
			mCombo.setEditable(editable);
			// Select a font suited to the loaded values.
			Font font = mFonts.getFontForText(mCombo.getFont(), String.join(" ", items));
			mCombo.setFont(font);
			mCombo.getEditor().getEditorComponent().setFont(font);
			mCombo.setSelectedItem(value);
			// The prototype fixes the preferred width regardless of the longest item.
			mCombo.setPrototypeDisplayValue("W".repeat(widthChars));

			// Added after the initial selection, so setting up the combo triggers no commit.
			// Selection changes while the popup is open wait for it to close, unless the edited
			// command comes from typed text.
			mCombo.addActionListener(e -> {
				if (!mCombo.isPopupVisible() || ACTION_COMBO_EDITED.equals(e.getActionCommand())) {
					commit();
				}
			});
			mCombo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Deferred so the selection made by closing the popup has settled before it is
					// read.
					SwingUtilities.invokeLater(ComboValueEditor.this::commit);
				}
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			mCombo.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					commit();
				}
			});
		}

		boolean isFor(String entryId, int senseIndex) {
			return mEntryId.equals(entryId) && (mSenseIndex == senseIndex);
		}

		void setLocked(String reason) {
			mCombo.setEnabled(false);
			mCombo.setToolTipText(reason);
		}

		void requestFocus() {
			mCombo.getEditor().getEditorComponent().requestFocusInWindow();
		}

		JComponent getComponent() {
			// Each call wraps the combo in a new panel and registers it for indentation, so it is
			// called once per editor.
			return alignWithFields(mCombo);
		}

		void commit() {
			// Editable combos read the editor's text, which may be typed and not yet selected;
			// others read the selected item.
			Object item = mCombo.isEditable() ? mCombo.getEditor().getItem() : mCombo.getSelectedItem();
			String value = (item != null) ? item.toString().trim() : "";
			// The trimmed value is compared, so trailing spaces alone cause no commit.
			if (!mDetached && !value.equals(mCommittedValue)) {
				mCommittedValue = value;
				mCommitter.accept(value);
			}
		}

		void detach() {
			mDetached = true;
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the whole form's preferred size.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// One unit scrolls ACTION_GAP pixels in either direction.
		return ACTION_GAP;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A block keeps ACTION_GAP pixels of overlap, e.g. a 400-pixel-high view scrolls 384.
		return (orientation == SwingConstants.VERTICAL) ? visibleRect.height - ACTION_GAP
				: visibleRect.width - ACTION_GAP;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// The panel always matches the viewport width, so rows wrap or shrink instead of scrolling
		// sideways.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Height is not tied to the viewport, so a long form scrolls vertically.
		return false;
	}
}
