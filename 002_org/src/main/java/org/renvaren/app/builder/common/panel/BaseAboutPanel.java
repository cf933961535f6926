/*
 * Builds a tabbed editor for an app's about text: an About tab with a text area and a variable
 * picker, any tabs a subclass adds, and a Viewer tab when the settings enable it. Edits flow from
 * the text area's document listener into save(), which writes the text into the app definition.
 * update() runs the other way, loading the font and text from the definition while mPauseListeners
 * is set, so its own writes to the text area are not saved back. The viewer is refreshed from the
 * definition only while its tab is selected, either on a tab change or inside update().
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AboutVariableComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This panel lets a user change the about content for an app.
 */
public class BaseAboutPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {
	private JTextArea txtAbout;
	/**
	 * Set for the whole of update(), so that save() ignores the document events caused by loading
	 * text into the area.
	 */
	private boolean mPauseListeners = false;
	
	/**
	 * Stays null when the viewer is disabled; it is used only when the selected tab equals
	 * mViewerTabIndex, which is then -1 and so never matches an added tab.
	 */
	private ViewerPanel mAboutViewer;
	private final JTabbedPane mTabs;
	/**
	 * Index of the Viewer tab, or -1 when the viewer is disabled; with two extra subclass tabs the
	 * tab count after adding the viewer is 4, giving index 3.
	 */
	private final int mViewerTabIndex;
	
	public BaseAboutPanel(Settings settings) {
		super(settings);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		
		JPanel panelAboutBox = buildAboutPanel();
		mTabs.addTab(getString("About"), panelAboutBox);
		
		// Runs before the viewer tab is added, so extra tabs sit between About and Viewer and the
		// viewer index is taken from the count afterwards.
		addAdditionalTabs(mTabs);
		
		if (settings.isViewerEnabled()) {
			JPanel panelViewer = buildViewerPanel();
			mTabs.addTab(getString("Viewer"), panelViewer);
			mViewerTabIndex = mTabs.getTabCount() - 1;
		} else {
			mViewerTabIndex = -1;
		}
		
		add(mTabs);
		
		// When the viewer tab is selected, update the viewer with the app definition.
		mTabs.addChangeListener(e -> {
			final int tabIndex = mTabs.getSelectedIndex();
			if (tabIndex == mViewerTabIndex) {
				mAboutViewer.update(getAppDefinition());
			}
		});
	}
	
	/**
	 * Subclasses can override to add more tabs to the panel.
	 * @param tabs the tabbed pane
	 */
	protected void addAdditionalTabs(JTabbedPane tabs) {
		// do nothing by default
	}
	
	private JPanel buildAboutPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, 5, 5, 5));
		
		JPanel topPanel = new JPanel();
		// Content sits in the growing middle column; rows 2, 4 and 6 hold the two info texts and
		// the variable row, and the rows between them are fixed gaps.
		FormLayout layout = new FormLayout(
				"1dlu, 100dlu:grow, 12dlu", // columns
				"12dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu"); //rows
		topPanel.setLayout(layout);
		
		JTextComponent lblInfo = buildTextAreaLabel(getString("About_Info_1"));
		topPanel.add(lblInfo, "2, 2, 1, 1");
		
		JLabel lbl = buildMultiLineLabel(getString("About_Info_2"));
		topPanel.add(lbl, "2, 4, 1, 1");
		
		JPanel variablesPanel = new JPanel();
		variablesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JComboBox<String> cbxVariables = new AboutVariableComboBox();
		variablesPanel.add(cbxVariables);

		JButton btn = new JButton(getString("Button_Insert_Variable"));
		btn.setFocusable(false);
		btn.addActionListener(e -> {
				insertVariableAtCaret(cbxVariables);
		});
		variablesPanel.add(btn);
		// Spans the content and right margin columns and is right-aligned, so the picker and
		// button sit at the right edge.
		topPanel.add(variablesPanel, "2, 6, 2, 1, right, center");
		
		panel.add(topPanel, BorderLayout.NORTH);
		
		// Listen for changes in the text
		SimpleDocumentListener listener = e -> save();
		
		// The listener is handed to buildTextArea, and each change it reports calls save(), so the
		// definition follows the text as it is typed.
		txtAbout = buildTextArea(listener);
		JScrollPane scrollPane = new javax.swing.JScrollPane(txtAbout);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		return panel;
	}
	
	private JPanel buildViewerPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 12dlu", // columns
				"12dlu, pref, 0dlu"); // rows
		infoPanel.setLayout(layout);
		
		JTextComponent lbl = buildTextAreaLabel(getString("About_Viewer_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		
		pnlTop.add(infoPanel, BorderLayout.NORTH);
		
		JPanel buttonsPanel = buildButtonPanel();
		pnlTop.add(buttonsPanel, BorderLayout.PAGE_END);
		
		JButton btnRefresh = new JButton(getString("Button_Refresh"));
		btnRefresh.addActionListener(e -> mAboutViewer.refreshViewer());
		buttonsPanel.add(btnRefresh);
		
		JButton btnViewInBrowser = new JButton(getString("Button_View_In_Browser"));
		btnViewInBrowser.addActionListener(e -> mAboutViewer.viewInBrowser());
		buttonsPanel.add(btnViewInBrowser);
		
		panel.add(pnlTop, BorderLayout.NORTH);
		
		// The panel passes itself as the viewer's listener, which is how onWriteHtmlFilesForViewer
		// gets called.
		mAboutViewer = new ViewerPanel(getSettings(), this);
		panel.add(mAboutViewer, BorderLayout.CENTER);
		
		return panel;
	}
	
	@Override
	public String onWriteHtmlFilesForViewer() {
		return writeHtmlFilesForViewer();
	}
	
	/**
	 * Hook for subclasses; the base panel writes nothing and returns an empty string.
	 */
	protected String writeHtmlFilesForViewer() {
		return "";
	}

	/**
	 * Saves the about text into the app definition.
	 */
	public void save() {
		// Does nothing when no app is loaded or while update() is filling the text area.
		if (getAppDefinition() != null && !mPauseListeners) {
			String aboutText = getTextFromTextArea(txtAbout);
			getAppDefinition().getAbout().setText(aboutText);
		}
	}
	
	private void insertVariableAtCaret(JComboBox<String> combo) {
		String selectedVariable = (String)combo.getSelectedItem();
		if (StringUtils.isNotBlank(selectedVariable)) {
			// replaceSelection inserts at the caret when nothing is selected and otherwise
			// replaces the selected text; the document change then reaches save().
			txtAbout.replaceSelection(selectedVariable);
		}
	}
	
	/**
	 * Update the user interface based on the app definition.
	 */
	@Override
	public void update() {
		mPauseListeners = true;
		
		AppDefinition app = getAppDefinition();
		if (app != null) {
			Font font = null;
			// The editor font comes from the font-family of the "body.about" style; with no style,
			// a blank family or no matching variant, font stays null and that null is passed to
			// updateTextFont.
			Style aboutStyle = app.getAppConfig().getStyles().getStyle("body.about");
			if (aboutStyle != null) {
				String fontFamily = aboutStyle.getPropertyValue("font-family");
				if (StringUtils.isNotBlank(fontFamily)) {
					font = app.getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
				}
			}
			updateTextFont(txtAbout, font);	
		}
		
		// With no app loaded the text area is cleared to an empty string.
		String aboutText = ((getAppDefinition() != null) ? getAppDefinition().getAbout().getText() : "");
		setTextInTextArea(txtAbout, aboutText);
		
		// The viewer is only refreshed when it is the visible tab; otherwise the tab listener
		// refreshes it once it is selected.
		int tabIndex = mTabs.getSelectedIndex();
		if (tabIndex == mViewerTabIndex) {
			mAboutViewer.update(getAppDefinition());
		}
		
		mPauseListeners = false;
	}
}
