/*
 * Edits a single FieldConfig: whether the field is shown, its label text, translations and
 * placement, the text placed before and after it, and how it is moved relative to the senses. The
 * constructor builds a fixed header plus up to three tabs chosen by field type, then updateFields
 * copies the config into the controls and enableDisableControls sets which label controls are
 * active. Apart from translations, nothing is written back until confirm, which reads the same
 * tabs under the same has*Tab tests and stores the values into the config, its Features and its
 * moves, then sets mSuccess and hides the dialog. Combo box indices map to FieldPositionMoveAction
 * values in both directions, so updateFields and confirm must change together.
 */
package org.renvaren.app.builder.dictionary.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldPositionBlock;
import org.renvaren.app.lib.dictionary.config.FieldPositionMoveAction;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/*----------------------------------------------------------------------------------------------
 * class EditFieldDialog
 *--------------------------------------------------------------------------------------------*/
public class EditFieldDialog extends BaseDialog
{
	private static final long serialVersionUID = 1L;

	private JTextField mTxtLabel;
	private JTextField mTxtBeforeItem;
	private JTextField mTxtAfterItem;
	/**
	 * The config is written directly by confirm; translations accepted in showTranslations are
	 * stored in it at once, independent of confirm.
	 */
	private FieldConfig mFieldConfig;
	private JCheckBox chkDisplayField;
	private JRadioButton radLabelYes;
	private JRadioButton radLabelNo;
	private JRadioButton radLabelAbove;
	private JRadioButton radLabelBeside;
	/**
	 * Each combo's item order is the index scheme that confirm and updateFields rely on.
	 */
	private JComboBox<String> cbxPositionBefore;
	private JComboBox<String> cbxPositionSenses;
	private JComboBox<String> cbxPositionAfter;
	private JButton btnTranslations;
	private JLabel lblLabelPosition;

	/*------------------------------------------------------------------------------------------
	 * Constructors
	 *----------------------------------------------------------------------------------------*/
	/**
	 * Initialize an instance of an EditFieldDialog.
	 */
	public EditFieldDialog(Window parent, Lexicon lexicon, FieldConfig field, Settings settings)
	{
		// The title comes from a static helper because instance methods cannot be called before
		// super returns.
		super(parent, getDialogTitle(field.getName()));
		setSettings(settings);
		mFieldConfig = field;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Button Panel (OK, Cancel)
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Form panel -------------------------------------------------------
		JPanel formPanel = new JPanel();
		// Header rows are a 12dlu top margin, the name row, a 6dlu gap, the show-field checkbox
		// row and a 12dlu bottom margin.
		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 20dlu, 50dlu, 10dlu:grow, 6dlu, 80dlu, 12dlu",
			"12dlu, 15dlu, 6dlu, 15dlu, 12dlu");
		formPanel.setLayout(layout);

		DefaultUnitConverter uc = DefaultUnitConverter.getInstance();
		// Size is in dialog units converted for this window's font: height is 230 + 50 = 280
		// vertical units in pixels, and width is 280 horizontal units but never less than 400
		// pixels.
		int usedHeight = uc.dialogUnitYAsPixel(230, this) + uc.dialogUnitYAsPixel(50, this);
		int usedWidth = Math.max(400, uc.dialogUnitXAsPixel(280, this));
		setSize(usedWidth, usedHeight);
		// Centring after setSize places the dialog using its final size.
		setLocationRelativeTo(parent);

		JLabel lbl = buildLabel(getString("Fields_Edit_Dialog_Name"));
		formPanel.add(lbl, "2, 2, 2, 1");
		lbl = buildBoldLabel(mFieldConfig.getName());
		formPanel.add(lbl, "4, 2, 3, 1");

		this.chkDisplayField = new JCheckBox(getString("Fields_Edit_Dialog_Show_Field"));
		formPanel.add(this.chkDisplayField, "2, 4, 4, 1");

		mainPanel.add(formPanel, BorderLayout.NORTH);

		// Tabbed panels
		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(3, 3, 0, 3));
		mainPanel.add(tabbedPane, BorderLayout.CENTER);

		// Tabs are added in label, surround, position order; updateFields and confirm use the same
		// three tests, so they only touch controls whose tab was built.
		if (hasLabelTab())
		{
			JPanel tabLabel = buildLabelTab();
			tabbedPane.addTab(getString("Fields_Edit_Dialog_Tab_Label"), tabLabel);
		}
		if (hasSurroundTab())
		{
			JPanel tabSurround = buildSurroundTab();
			tabbedPane.addTab(getString("Fields_Edit_Dialog_Tab_Surrounding_Context"), tabSurround);
		}
		if (hasPositionTab())
		{
			JPanel tabPosition = buildPositionTab();
			tabbedPane.addTab(getString("Fields_Edit_Dialog_Tab_Position"), tabPosition);
		}

		// updateFields must run first, because enableDisableControls reads the radLabelYes
		// selection loaded from the config.
		updateFields();
		enableDisableControls();
	}
	
	/*------------------------------------------------------------------------------------------
	 * Methods
	 *----------------------------------------------------------------------------------------*/
	private boolean hasLabelTab()
	{
		// Every field type gets a label tab; enableDisableControls reads the label-tab controls
		// without a test and depends on them always existing.
		return true;
	}

	private boolean hasSurroundTab()
	{
		// Only NOTE, CUSTOM_FIELD and TRAIT fields get the before and after text tab.
		FieldType type = mFieldConfig.getFieldType();
		return (type == FieldType.NOTE ||
			type == FieldType.CUSTOM_FIELD ||
			type == FieldType.TRAIT);
	}

	private boolean hasPositionTab()
	{
		// Every type except TRAIT gets the position tab, so a TRAIT field shows only the label and
		// surround tabs.
		return (mFieldConfig.getFieldType() != FieldType.TRAIT);
	}

	/*------------------------------------------------------------------------------------------
	 * Methods: panel building
	 *----------------------------------------------------------------------------------------*/
	private JPanel buildLabelTab()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"8dlu, 12dlu, 20dlu, 50dlu, 10dlu:grow, 6dlu, 80dlu, 12dlu",
				"12dlu, pref, 3dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu, 16dlu, pref, 3dlu, 15dlu, 0dlu, 15dlu");
		panel.setLayout(layout);

		// Change handler to update enabled settings on the tab
		SimpleDocumentListener listener = (e) -> enableDisableControls();
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				enableDisableControls();
			}
		};

		JLabel lbl = buildMultiLineLabel(getString("Fields_Edit_Dialog_Label_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		// grp1 makes the yes and no radios exclusive, and grp2 does the same for beside and above.
		ButtonGroup grp1 = new ButtonGroup();
		this.radLabelNo = new JRadioButton(getString("Fields_Edit_Dialog_Label_No"));
		this.radLabelNo.addActionListener(actionListener);
		grp1.add(this.radLabelNo);
		panel.add(this.radLabelNo, "3, 4, 4, 1");
		this.radLabelYes = new JRadioButton(getString("Fields_Edit_Dialog_Label_Yes"));
		this.radLabelYes.addActionListener(actionListener);
		grp1.add(this.radLabelYes);
		panel.add(this.radLabelYes, "3, 6, 4, 1");

		mTxtLabel = new JTextField();
		panel.add(mTxtLabel, "4, 8, 2, 1");
		mTxtLabel.getDocument().addDocumentListener(listener);
		btnTranslations = new JButton(getString("Fields_Translations_Button"));
		panel.add(btnTranslations, "7, 8, 1, 1");
		btnTranslations.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showTranslations();
			}
		});

		// Kept in a field so enableDisableControls can grey the position explanation out with its
		// radios.
		this.lblLabelPosition = buildMultiLineLabel(getString("Fields_Edit_Dialog_Label_Position_Info"));
		panel.add(this.lblLabelPosition, "2, 10, 6, 1");
		ButtonGroup grp2 = new ButtonGroup();
		this.radLabelBeside = new JRadioButton(getString("Fields_Edit_Dialog_Label_Beside"));
		this.radLabelBeside.addActionListener(actionListener);
		grp2.add(this.radLabelBeside);
		panel.add(this.radLabelBeside, "3, 12, 4, 1");
		this.radLabelAbove = new JRadioButton(getString("Fields_Edit_Dialog_Label_Above"));
		this.radLabelAbove.addActionListener(actionListener);
		grp2.add(this.radLabelAbove);
		panel.add(this.radLabelAbove, "3, 14, 4, 1");

		return panel;
	}

	private JPanel buildSurroundTab()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"8dlu, 12dlu, 40dlu, 50dlu, 10dlu:grow, 6dlu, 80dlu, 12dlu",
				"12dlu, pref, 8dlu, 15dlu, 3dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Fields_Edit_Dialog_Surround_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		lbl = buildLabel(getString("Fields_Edit_Dialog_Label_Before"));
		panel.add(lbl, "3, 4, 2, 1");
		this.mTxtBeforeItem = new JTextField();
		panel.add(this.mTxtBeforeItem, "4, 4, 1, 1");

		lbl = buildLabel(getString("Fields_Edit_Dialog_Label_After"));
		panel.add(lbl, "3, 6, 2, 1");
		this.mTxtAfterItem = new JTextField();
		panel.add(this.mTxtAfterItem, "4, 6, 1, 1");

		return panel;
	}

	private JPanel buildPositionTab()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"8dlu, 12dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 1dlu, 15dlu, 8dlu, 12dlu, 1dlu, 15dlu, 8dlu, 12dlu, 1dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Fields_Edit_Dialog_Position_Before_Senses"));
		panel.add(lbl, "2, 2, 2, 1");
		// Items are fixed strings rather than string-manager lookups; only their positions matter
		// to confirm and updateFields.
		this.cbxPositionBefore = new JComboBox<String>();
		panel.add(this.cbxPositionBefore, "3, 4, 1, 1");
		this.cbxPositionBefore.addItem("Do not move field");
		this.cbxPositionBefore.addItem("Move field after senses");

		lbl = buildMultiLineLabel(getString("Fields_Edit_Dialog_Position_In_Senses"));
		panel.add(lbl, "2, 6, 2, 1");
		this.cbxPositionSenses = new JComboBox<String>();
		panel.add(this.cbxPositionSenses, "3, 8, 1, 1");
		this.cbxPositionSenses.addItem("Do not move field");
		this.cbxPositionSenses.addItem("Move field before examples");
		this.cbxPositionSenses.addItem("Move field after examples");

		lbl = buildMultiLineLabel(getString("Fields_Edit_Dialog_Position_After_Senses"));
		panel.add(lbl, "2, 10, 2, 1");
		this.cbxPositionAfter = new JComboBox<String>();
		panel.add(this.cbxPositionAfter, "3, 12, 1, 1");
		this.cbxPositionAfter.addItem("Do not move field");
		this.cbxPositionAfter.addItem("Move field before senses");

		return panel;
	}

	/**
	 * Whenever no label is chosen, the label text, translations button and position controls are
	 * disabled but keep their values, so confirm still stores them.
	 */
	private void enableDisableControls()
	{
		boolean showLabel = this.radLabelYes.isSelected();
		this.btnTranslations.setEnabled(showLabel);
		this.mTxtLabel.setEnabled(showLabel);
		this.lblLabelPosition.setEnabled(showLabel);
		this.radLabelBeside.setEnabled(showLabel);
		this.radLabelAbove.setEnabled(showLabel);
	}

	/**
	 * Static so the constructor can use it in its super call; a field named "Gloss" gets the
	 * looked-up title followed by " - Gloss".
	 */
	private static String getDialogTitle(String name)
	{
		String stringId = "Fields_Edit_Dialog_Title";
		return StringManager.INSTANCE.getString(stringId) + " - " + name;
	}

	/*------------------------------------------------------------------------------------------
	 * Base class override methods
	 *----------------------------------------------------------------------------------------*/
	/*
	 * The user has confirmed the information. Store it in the field configuration.
	 */
	@Override
	protected void confirm()
	{
		Features features = mFieldConfig.getFeatures();
		mFieldConfig.setShown(this.chkDisplayField.isSelected());
		// Each block below writes only when its tab was built, using the same tests as the
		// constructor.
		if (hasLabelTab())
		{
			// The trimmed text becomes the first translation: with no translations one is added
			// under "default", otherwise only the first is overwritten and the rest are left as
			// they are.
			String label = mTxtLabel.getText().trim();
			if (mFieldConfig.getLabelTranslations().isEmpty())
				mFieldConfig.addLabel("default", label);
			else
				mFieldConfig.getLabelTranslations().get(0).setText(label);
			mFieldConfig.setLabelShown(this.radLabelYes.isSelected());
			// If the config matched neither position, no radio in grp2 is selected, and this
			// branch then stores "beside".
			if (radLabelAbove.isSelected())
				features.setValue("label-position", "above");
			else
				features.setValue("label-position", "beside");
		}
		if (hasSurroundTab())
		{
			// Before and after texts are stored untrimmed, unlike the label, so surrounding spaces
			// are kept.
			features.addOrModify("before-item", mTxtBeforeItem.getText());
			features.addOrModify("after-item", mTxtAfterItem.getText());
		}
		if (hasPositionTab())
		{
			// Index mapping per block: before-senses 1 means move after senses; in-senses 1 means
			// before examples and 2 after examples; after-senses 1 means move before senses. Index
			// 0, or -1 when nothing is selected, maps to NONE.
			FieldPositionMoveAction action = FieldPositionMoveAction.NONE;
			switch (cbxPositionBefore.getSelectedIndex())
			{
			case 1:
				action = FieldPositionMoveAction.MOVE_AFTER_SENSES;
				break;
			case 0:
			default:
				action = FieldPositionMoveAction.NONE;
				break;
			}
			// A value is written for every block, including NONE.
			mFieldConfig.getMoves().addOrModify(FieldPositionBlock.BEFORE_SENSES, action);
			// repeat for other positions
			action = FieldPositionMoveAction.NONE;
			switch (cbxPositionSenses.getSelectedIndex())
			{
			case 1:
				action = FieldPositionMoveAction.MOVE_BEFORE_EXAMPLES;
				break;
			case 2:
				action = FieldPositionMoveAction.MOVE_AFTER_EXAMPLES;
				break;
			case 0:
			default:
				action = FieldPositionMoveAction.NONE;
				break;
			}
			mFieldConfig.getMoves().addOrModify(FieldPositionBlock.IN_SENSES, action);
			// and again
			action = FieldPositionMoveAction.NONE;
			switch (cbxPositionAfter.getSelectedIndex())
			{
			case 1:
				action = FieldPositionMoveAction.MOVE_BEFORE_SENSES;
				break;
			case 0:
			default:
				action = FieldPositionMoveAction.NONE;
				break;
			}
			mFieldConfig.getMoves().addOrModify(FieldPositionBlock.AFTER_SENSES, action);
		}
		// mSuccess is set before hiding so the caller can tell a confirmed edit from a cancelled
		// one.
		mSuccess = true;
		setVisible(false);
	}

	private void updateFields()
	{
		this.chkDisplayField.setSelected(mFieldConfig.isShown());
		if (hasLabelTab())
		{
			// Only the first translation is shown here; the others are edited through
			// showTranslations.
			mTxtLabel.setText(mFieldConfig.getLabelTranslations().getFirstText());
			this.radLabelYes.setSelected(mFieldConfig.isLabelShown());
			this.radLabelNo.setSelected(!mFieldConfig.isLabelShown());
			this.radLabelAbove.setSelected(mFieldConfig.isLabelPositionAbove());
			this.radLabelBeside.setSelected(mFieldConfig.isLabelPositionBeside());
		}

		if (hasSurroundTab())
		{
			mTxtBeforeItem.setText(mFieldConfig.getFeatures().getValue("before-item"));
			mTxtAfterItem.setText(mFieldConfig.getFeatures().getValue("after-item"));
		}
		if (hasPositionTab())
		{
			// Actions that have no entry in a block's combo, such as example moves before the
			// senses, fall back to index 0, so confirm would save them back as NONE.
			switch (mFieldConfig.getMoves().getMoveAction(FieldPositionBlock.BEFORE_SENSES))
			{
			case MOVE_AFTER_SENSES:
				cbxPositionBefore.setSelectedIndex(1);
				break;
			case MOVE_BEFORE_EXAMPLES:
			case MOVE_AFTER_EXAMPLES:
			case NONE:
			default:
				cbxPositionBefore.setSelectedIndex(0);
				break;
			}
			switch (mFieldConfig.getMoves().getMoveAction(FieldPositionBlock.IN_SENSES))
			{
			case MOVE_BEFORE_EXAMPLES:
				cbxPositionSenses.setSelectedIndex(1);
				break;
			case MOVE_AFTER_EXAMPLES:
				cbxPositionSenses.setSelectedIndex(2);
				break;
			case NONE:
			default:
				cbxPositionSenses.setSelectedIndex(0);
				break;
			}
			switch (mFieldConfig.getMoves().getMoveAction(FieldPositionBlock.AFTER_SENSES))
			{
			case MOVE_BEFORE_SENSES:
				cbxPositionAfter.setSelectedIndex(1);
				break;
			case MOVE_BEFORE_EXAMPLES:
			case MOVE_AFTER_SENSES:
			case MOVE_AFTER_EXAMPLES:
			case NONE:
			default:
				cbxPositionAfter.setSelectedIndex(0);
				break;
			}
		}
	}
	
	protected void showTranslations()
	{
		// The translations dialog receives the config's own translations object, so a copy is
		// taken first. On failure the copy is put back; on success the label text field is
		// refreshed from the first translation.
		Translations saved = new Translations(mFieldConfig.getLabelTranslations());
		TranslationsDialog dlg = new TranslationsDialog(
				(Window) SwingUtilities.getRoot(this), 
				mFieldConfig.getLabelTranslations(), "Fields_Label", this.getSettings());
		dlg.setVisible(true);
		if (!dlg.isSuccessful())
			mFieldConfig.setLabelTranslations(saved);
		else
			mTxtLabel.setText(mFieldConfig.getLabelTranslations().getFirstText());
	}
}
