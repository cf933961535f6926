/*
 * Lets the user create or edit a Style through two linked views: a properties tab of editable
 * combo boxes, one per CSS property, and a CSS tab holding the whole rule as text. Edits to the
 * name, the style type or any combo rebuild the CSS text from a copy of the style. Typing in the
 * CSS tab parses the text back into the combos, and mPauseUpdating stops each update made by the
 * code from setting off the other listener. Nothing is written to the style until confirm. At that
 * point declarations come from the CSS text once it has been edited, and from the combos
 * otherwise.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTML;

import org.renvaren.app.builder.common.components.StyleTypeComboBox;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleDeclaration;
import org.renvaren.app.lib.common.config.style.StyleType;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StyleDialog extends BaseDialog
{
	private final AppDefinition mApp;
	private final Style mStyle;
	private final JTextField txtName;
	private final JTextField txtDescription;
	private JTextField txtMarker;
	private StyleTypeComboBox cbxStyleType;
	/**
	 * Pixel height the dialog asks for. It starts at 175 dialog units, gains 18 units for the
	 * style-type row and 18 units per property placed in the left column of the properties tab,
	 * and is raised to the 240-unit minimum when the size is set.
	 */
	private int mUsedHeight;
	private final JPanel mPropertiesTab;
	private JTextArea mCss;
	/**
	 * Set while the code itself writes to the CSS text area or the combos, so doOnEditedCss and
	 * the combo listeners ignore those events instead of bouncing updates back and forth.
	 */
	private boolean mPauseUpdating = false;
	/**
	 * Becomes true on the first user edit of the CSS text and is never reset. From then on the CSS
	 * text supplies the declarations, both when rebuilding the text and in confirm.
	 */
	private boolean mIsCssEdited = false;
	private final boolean mIsNewStyle;


	public StyleDialog(Window inWindow, AppDefinition app, Style style)
	{
		super(inWindow, getTitle(style));
		mApp = app;
		mIsNewStyle = (style == null);
		// A new style starts from an empty name, so the rest of the dialog can use mStyle without
		// a null check.
		mStyle = (mIsNewStyle) ? new Style("") : style;
		mUsedHeight = this.dialogUnitYToPixels(175);
		int minHeight = this.dialogUnitYToPixels(240);
		int usedWidth = this.dialogUnitXToPixels(420);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 65dlu, 120dlu, 20dlu, 60dlu, 120dlu, 18dlu",
			"20dlu, 15dlu, 3dlu, 15dlu");
		formPanel.setLayout(layout);

		SimpleDocumentListener docListener = (e) -> {
			updateCssFromCombos();
		};
		ActionListener actionListener = (e) -> {
			updateCssFromCombos();
		};

		JLabel lbl = buildLabel(getString("Style_Name"));
		formPanel.add(lbl, "2, 2, 1, 1");
		txtName = new JTextField();
		// Only new and custom styles may be renamed or given a new description; confirm applies
		// the same test before writing these fields back.
		txtName.setEditable(mIsNewStyle || mStyle.isCustomStyle());
		formPanel.add(txtName, "3, 2, 4, 1");
		txtName.getDocument().addDocumentListener(docListener);

		lbl = buildLabel(getString("Description"));
		formPanel.add(lbl, "2, 4, 1, 1");
		txtDescription = new JTextField();
		txtDescription.setEditable(mIsNewStyle || mStyle.isCustomStyle());
		formPanel.add(txtDescription, "3, 4, 4, 1");

		// The style-type and marker row exists only for editable styles, so cbxStyleType and
		// txtMarker stay null otherwise and are checked before use.
		if (mIsNewStyle || mStyle.isCustomStyle())
		{
			layout.appendRow(RowSpec.decode("3dlu"));
			layout.appendRow(RowSpec.decode("15dlu"));
			lbl = buildLabel(getString("Style_Type"));
			formPanel.add(lbl, "2, 6, 1, 1");
			cbxStyleType = new StyleTypeComboBox();
			cbxStyleType.addActionListener(actionListener);
			formPanel.add(cbxStyleType, "3, 6, 1, 1");

			lbl = buildLabel(getString("Style_Custom_Marker"));
			formPanel.add(lbl, "5, 6, 1, 1");
			txtMarker = new JTextField();
			txtMarker.setEditable(false);
			formPanel.add(txtMarker, "6, 6, 1, 1");
			mUsedHeight += dialogUnitYToPixels(18);
		}
		layout.appendRow(RowSpec.decode("8dlu"));

		mainPanel.add(formPanel, BorderLayout.PAGE_START);

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(0, dialogUnitXToPixels(3), 0, 9));
		mPropertiesTab = buildPropertiesTab();
		tabs.addTab(getString("Style_Properties"), mPropertiesTab);
		JPanel cssTab = buildCssTab();
		tabs.addTab(getString("Style_CSS"), cssTab);

		mainPanel.add(tabs, BorderLayout.CENTER);


		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Fields are filled only after the tabs and buttons exist, because the name field's
		// listener calls updateCssFromCombos, which needs mCss, mPropertiesTab and the OK button.
		if (!mIsNewStyle)
		{
			txtName.setText(mStyle.getName());
			txtDescription.setText(mStyle.getDescription());
			if (cbxStyleType != null)
				cbxStyleType.setSelectedStyleType(mStyle.getStyleType());
		}
		// Shows the stored rule as CSS text; the pause inside updateCssTextArea keeps this from
		// counting as a user edit.
		updateCssTextArea(mStyle);
		enableDisableButtons();

		setSize(usedWidth, Math.max(mUsedHeight, minHeight));
		setLocationRelativeTo(inWindow);
	}

	private void enableDisableButtons()
	{
		getOkButton().setEnabled(hasStyleName());
	}

	private JPanel buildPropertiesTab()
	{
		JPanel panel = new JPanel();
		AppConfig config = mApp.getAppConfig();
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		FormLayout layout = new FormLayout("12dlu, 60dlu, 120dlu, 20dlu, 60dlu, 120dlu, 18dlu",
			"8dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, " +
			"3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, " +
			"3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu,");
		panel.setLayout(layout);

		ActionListener actionListener = (e) -> {
			if (!mPauseUpdating)
				updateCssFromCombos();
		};

		List<String> properties = getPropertyNames();
		int col, row, numInThisColumn, maxComponentsPerColumn, maxComponents;
		col = 2;
		row = 2;
		numInThisColumn = 0;
		// 22 matches the 11 component rows in the layout (rows 2 to 22) times two columns. For 7
		// properties the per-column limit is (int)(3.5 + 0.5) = 4, giving 4 on the left and 3 on
		// the right; for 30 it is capped at 11, and properties past the 22nd get no combo.
		maxComponents = 22;
		// Split the properties over two columns once there are enough of them
		if (properties.size() < 4)
			maxComponentsPerColumn = properties.size();
		else
			maxComponentsPerColumn = (int)Math.min((int)((properties.size() / 2.0) + 0.5), maxComponents / 2.0);
		int count = 0;
		for (String property : properties)
		{
			if (count < maxComponents)
			{
				JLabel lbl = buildLabel(property);
				panel.add(lbl, col + ", " + row + ", 1, 1");

				JComboBox<String> combo = new JComboBox<>();
				combo.setName(property);
				combo.setEditable(true);
				panel.add(combo, (col + 1) + ", " + row + ", 1, 1");

				List<String> values = config.getPossiblePropertyValues(mStyle, property);
				int i = 0;
				int selIndex = -1;
				String currentValue = (mStyle != null) ? mStyle.getPropertyValue(property) : "";
				for (String value : values)
				{
					combo.addItem(value);
					if (currentValue != null && currentValue.equalsIgnoreCase(value))
						selIndex = i;
					i++;
				}
				// A case-insensitive match selects the listed entry. Otherwise the editable combo
				// shows the stored value as free text, even when it is not among the suggestions.
				if (selIndex >= 0)
				{
					if (!values.isEmpty())
						combo.setSelectedIndex(selIndex);
				}
				else
					combo.setSelectedItem(currentValue);

				// The listener is attached only after the initial selection, so filling the combo
				// does not rewrite the CSS.
				combo.addActionListener(actionListener);

				numInThisColumn++;
				if (numInThisColumn < maxComponentsPerColumn)
					row += 2;
				else
				{
					numInThisColumn = 0;
					row = 2;
					col = 5;
				}

				// Checked after moving on, so the item that fills the left column adds no height:
				// with 4 per column, only the first 3 add 18 units each.
				if (col == 2)
					mUsedHeight += unitConverter.dialogUnitYAsPixel(18, combo);
			}
			count++;
		}

		return panel;
	}

	private JPanel buildCssTab()
	{
		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());
		SimpleDocumentListener listener = (e) -> {
			doOnEditedCss();
		};

		mCss = SwingUtils.buildTextArea(listener);
		mCss.setFont(new Font("monospaced", Font.PLAIN, 12));
		JScrollPane cssPane = new JScrollPane(mCss);
		cssPane.setBorder(BorderFactory.createEmptyBorder());
		panel.add(cssPane, BorderLayout.CENTER);

		return panel;
	}

	private List<String> getPropertyNames()
	{
		// A new style has no name yet, so its relevant properties are looked up as for a div
		// class.
		String styleName = (mIsNewStyle) ? "div." : mStyle.getName();
		List<String> properties = mApp.getAppConfig().getRelevantStyleProperties(styleName);
		if (properties.isEmpty())
			properties = getDefaultPropertyNames();
		// Properties already declared in the style are appended, so each existing declaration gets
		// a combo as long as it falls within the 22 shown.
		for (StyleDeclaration decl : mStyle.getDeclarations())
		{
			if (!properties.contains(decl.getProperty()))
				properties.add(decl.getProperty());
		}
		return properties;
	}

	private List<String> getDefaultPropertyNames()
	{
		List<String> names = new ArrayList<>();
		names.add("display");
		names.add("font-family");
		names.add("font-size");
		names.add("font-style");
		names.add("font-weight");
		names.add("padding-top");
		names.add("padding-bottom");
		names.add("padding-left");
		names.add("padding-right");
		names.add("text-indent");
		names.add("content");
		return names;
	}

	/**
	 * Static because it runs inside the super call, before any field is set.
	 */
	private static String getTitle(Style style)
	{
		String stringId = (style == null) ? "Style_Add_Style" : "Style_Edit_Style";
		String title = StringManager.INSTANCE.getString(stringId);
		if (style != null)
			title += " - " + style.getName();
		return title;
	}

	@Override
	protected void confirm()
	{
		if (hasStyleName())
		{
			mSuccess = true;
			if (mStyle != null)
			{
				if (mIsNewStyle || mStyle.isCustomStyle())
				{
					String styleName = getStyleNameFromTextField();
					mStyle.setName(styleName);
					mStyle.setDescription(txtDescription.getText().trim());
				}
				if (cbxStyleType != null)
					mStyle.setStyleType(cbxStyleType.getSelectedStyleType());
				// An edited CSS text wins over the combos, since the combos hold only the listed
				// properties while the text may declare others.
				if (mIsCssEdited)
					updateStyleFromCss(mStyle);
				else
					updateStyleFromCombos(mStyle);
			}
			this.setVisible(false);
		}
	}

	private String getStyleNameFromTextField()
	{
		String styleName = txtName.getText().trim();
		// A bare name becomes a class selector. For example, note becomes .note, while p stays p
		// because it names an HTML tag. Names such as div.note, or any name containing a space,
		// are left unchanged.
		if (StringUtils.isNotBlank(styleName) && !styleName.contains(".") &&
			!isHtmlTag(styleName) && !styleName.contains(" "))
		{
			styleName = "." + styleName;
		}
		return styleName;
	}

	private boolean isHtmlTag(String input)
	{
		HTML.Tag tag = HTML.getTag(input);
		return (tag != null);
	}

	private boolean hasStyleName()
	{
		String name = txtName.getText().trim();
		return StringUtils.isNotBlank(name);
	}

	private void doOnEditedCss()
	{
		if (!mPauseUpdating)
		{
			// Parses the text into a throwaway style, so the combos follow the typed CSS while
			// mStyle stays untouched until confirm.
			Style style = new Style("");
			updateStyleFromCss(style);
			updateCombosFromStyle(style);
			mIsCssEdited = true;
		}
	}

	private void updateStyleFromCss(Style style)
	{
		String css = SwingUtils.getTextFromTextArea(mCss);
		style.setDeclarations(css);
	}

	private void updateStyleFromCombos(Style style)
	{
		for (java.awt.Component c : mPropertiesTab.getComponents())
		{
			if (c instanceof JComboBox)
			{
				JComboBox<?> cbx = (JComboBox<?>)c;
				String property = cbx.getName();
				String value = (String)cbx.getSelectedItem();
				// Clearing a combo removes that property instead of storing an empty value.
				if (StringUtils.isNotBlank(value))
					style.addOrModifyDeclaration(property, value);
				else
					style.removeDeclaration(property);
			}
		}
	}

	private void updateCombosFromStyle(Style style)
	{
		// Setting items would fire the combo listeners, which would rebuild the CSS text while the
		// user is typing in it.
		mPauseUpdating = true;
		for (java.awt.Component c : mPropertiesTab.getComponents())
		{
			if (c instanceof JComboBox)
			{
				JComboBox<?> cbx = (JComboBox<?>)c;
				String property = cbx.getName();
				String value = style.getPropertyValue(property);
				cbx.setSelectedItem(value);
			}
		}
		mPauseUpdating = false;
	}

	private void updateCssFromCombos()
	{
		Style style = new Style(mStyle);
		// Works on a copy so mStyle stays unchanged until confirm. When the CSS has been edited,
		// its declarations are applied first and the combo values are laid over them, which keeps
		// declarations for properties that have no combo.
		if (mIsCssEdited)
			updateStyleFromCss(style);
		updateStyleFromCombos(style);
		updateCssTextArea(style);
		updateMarker();
		enableDisableButtons();
	}

	private void updateCssTextArea(Style style)
	{
		// Writing the text fires the CSS area's listener; pausing keeps that from marking the CSS
		// as user-edited.
		mPauseUpdating = true;
		// The rule header follows the typed name only for editable styles, using the same dot
		// prefixing as confirm.
		if (txtName.isEditable())
		{
			String styleName = getStyleNameFromTextField();
			style.setName(styleName);
		}
		String cssRule = style.getCssRule(CssRuleStyle.MULTI_LINE);
		mCss.setText(cssRule);
		mPauseUpdating = false;
	}

	private void updateMarker()
	{
		if (txtMarker != null)
		{
			String marker = txtName.getText().trim();
			// Every occurrence of div., span. and . is removed from the name. For example,
			// span.note as a character style gives \note ... \note*, and as any other type just
			// \note.
			marker = marker.replace("div.", "");
			marker = marker.replace("span.", "");
			marker = marker.replace(".", "");
			String markerText;
			if (cbxStyleType.getSelectedStyleType() == StyleType.CHARACTER_STYLE)
				markerText = "\\" + marker + " ... \\" + marker + "*";
			else
				markerText = "\\" + marker;
			txtMarker.setText(markerText);
		}
	}

	public Style getStyle()
	{
		return mStyle;
	}
}
