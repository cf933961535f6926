/*
 * Runs a multi-page wizard: pages are stacked as cards in mCards, between a title strip and a
 * Back, Next and Cancel row. A subclass adds pages with addPage and then calls showFirstPage. Each
 * button first asks the current page through onBackButtonClick, onNextButtonClick or
 * onCancelButtonClick and acts only when the hook returns true; moves skip pages whose
 * isPageShown() is false. showPage switches cards, records mCurrentPageIndex, attaches this dialog
 * as the page's listener, and refreshes titles, focus and button states. Pages call back through
 * WizardPageChangeListener to refresh the buttons or to advance.
 */
package org.renvaren.app.builder.common.dialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;

public class BaseWizardDialog extends BaseDialog implements WizardPageChangeListener {
	protected JPanel mCards; // a panel that uses CardLayout
	protected JLabel lblPageTitle;
	protected JLabel lblPageSubtitle;
	protected JButton btnBack;
	protected JButton btnNext;
	protected JButton btnCancel;
	/**
	 * Parallel lists kept in add order: index i of mPageNames names the page at index i of mPages.
	 */
	private final List<String> mPageNames;
	private final List<BaseWizardPage> mPages;
	/**
	 * Index into mPages of the shown card; only showPage(String) updates it, and it is 0 before
	 * any page is shown.
	 */
	private int mCurrentPageIndex;

	public BaseWizardDialog(Window window, String title, Settings settings) {
		super(window, title);
		// Settings are applied before any component is added, while the dialog is not yet
		// displayable, as updateTheme requires.
		setSettings(settings);
		
		mPageNames = new ArrayList<>();
		mPages = new ArrayList<>();
		mCurrentPageIndex = 0;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);

		JPanel topPanel = buildWizardTopPanel();
		mainPanel.add(topPanel, BorderLayout.PAGE_START);
		
		mCards = new JPanel(new CardLayout());
		mainPanel.add(mCards, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildWizardButtonsPanel();
		mainPanel.add(buttonsPanel, BorderLayout.PAGE_END);
	}
	
	/* Panels for the Buttons */
	protected JPanel buildWizardButtonsPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		buttonsPanel.setLayout( new FlowLayout( FlowLayout.TRAILING ) );
		
		btnBack = new JButton() ;
		// BaseWizardPage.clickNextButton finds the Next button by its name, so renaming
		// "nextButton" breaks that call.
		btnBack.setName("backButton");
		btnBack.setText(this.getString("Button_Back_With_Arrow"));
		btnBack.addActionListener( e -> onBackClick() );
		buttonsPanel.add(btnBack);
	
		btnNext = new JButton() ;
		btnNext.setName("nextButton");
		btnNext.setText(this.getString("Button_Next_With_Arrow"));
		btnNext.addActionListener( e -> onNextClick() );
		buttonsPanel.add(btnNext);
	
		btnCancel = new JButton() ;
		btnCancel.setName("cancelButton");
		btnCancel.setText(this.getString("Button_Cancel"));
		btnCancel.addActionListener( e -> cancel() );
		buttonsPanel.add(btnCancel);
		
		return buttonsPanel;
	}
	
	protected JPanel buildWizardTopPanel() {
		JPanel topPanel = new JPanel();
		topPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

		topPanel.setBackground(UIManager.getColor("ComboBox.background"));

		// Placeholder texts; setTitles replaces both whenever a page is shown.
		lblPageTitle = buildLabel("Title");
		lblPageTitle.setFont(lblPageTitle.getFont().deriveFont(Font.BOLD));
		topPanel.add(lblPageTitle);
		lblPageSubtitle = buildLabel("More info about title");
		topPanel.add(lblPageSubtitle);

		return topPanel;
	}
	
	public void addPage(BaseWizardPage page, String pageName) {
		// The name is both the CardLayout key and the component name matched by getPageFromName
		// and getPageIndexFromName, so lookups return the first page added under a given name.
		page.setName(pageName);
		mCards.add(page, pageName);
		this.mPageNames.add(pageName);
		this.mPages.add(page);
	}

	protected void showFirstPage() {
		// Does nothing without pages; otherwise starts at the first page whose isPageShown() is
		// true, and the name passed on is empty if no page reports shown.
		if (hasPages()) {
			String firstShowablePageName = getFirstShowablePageName();
			this.showPage(firstShowablePageName);
		}
	}
	
	private String getFirstShowablePageName() {
		String result = "";
		if (!hasPages()) { return result; }
		for (int i = 0; i < mPages.size(); i++) {
			BaseWizardPage page = mPages.get(i);
			if (page.isPageShown()) {
				result = mPageNames.get(i);
				break;
			}
		}
		return result;
	}
	
	private BaseWizardPage getFirstShowablePage() {
		return this.getPageFromName(getFirstShowablePageName());
	}
	
	private boolean hasPages() {
		return !mPageNames.isEmpty();
	}
	
	@Override
	protected void cancel() {
		// Asks the current page first and hides only if it agrees; unlike BaseDialog.cancel(),
		// mSuccess is left as it is.
		BaseWizardPage page = getCurrentPage();
		boolean success = page.onCancelButtonClick();
		if (success) {
			this.setVisible(false);
		}
	}
	
	private void onBackClick() {
		BaseWizardPage page = getCurrentPage();
		boolean success = page.onBackButtonClick();
		if (success) {
			this.goBack();
		}
	}
	
	protected void goBack() {
		this.showPreviousPage();
	}
	
	protected void goNext() {
		this.showNextPage();
	}
	
	private void onNextClick() {
		BaseWizardPage page = getCurrentPage();
		boolean success = page.onNextButtonClick();
		if (success) {
			this.goNext();
		}
	}
	
	protected boolean isFinalPage() {
		return !hasNextPage();		
	}
	
	protected String getCurrentPageName() {
		// Returns the name of the last visible card, or an empty string when none is visible;
		// CardLayout keeps one card visible at a time.
		String current = "";
		for (Component comp : mCards.getComponents()) {
			if (comp.isVisible()) current = comp.getName();
		}
		return current;
	}

	private BaseWizardPage getCurrentPage() {
		// Null when no visible card is a BaseWizardPage.
		BaseWizardPage result = null;
		for (Component comp : mCards.getComponents()) {
			if (comp instanceof BaseWizardPage && comp.isVisible()) {
				result = (BaseWizardPage)comp;
				break;
			}
		}
		return result;
	}
	
	private BaseWizardPage getPageFromName(String name) {
		BaseWizardPage result = null;
		for (BaseWizardPage page : mPages) {
			if (page.getName().equals(name)) {
				result = page;
				break;
			}
		}
		return result;
	}
	
	private BaseWizardPage getPageFromPageIndex(int pageIndex) {
		return (pageIndex >= 0 && pageIndex < mPages.size()) ? mPages.get(pageIndex) : null;
	}
	
	private int getPageIndexFromName(String name) {
		// Returns 0 when no page has the name, the same as for the first page.
		int result = 0;
		int index = 0;
		for (BaseWizardPage page : mPages) {
			if (page.getName().equals(name)) {
				result = index;
				break;
			}
			index++;
		}
		return result;
	}
	
	public int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}
	
	protected void showCurrentPage() {
		if (getCurrentPageIndex() >= 0) showPage(getCurrentPageIndex());
	}
	
	protected void showNextPage() {
		BaseWizardPage nextPage = getNextPage();
		if (nextPage != null) {
			// The page's position is found again with indexOf, which matches it by equals.
			int nextPageIndex = mPages.indexOf(nextPage);
			this.showPage(nextPageIndex);
		}
	}
	
	private BaseWizardPage getNextPage() {
		// Walks forward from the current index past pages whose isPageShown() is false. With pages
		// A, B (hidden), C and the current index 0, index 1 is skipped and C is returned; at index
		// 2 of 3 the first test fails and null is returned, which makes isFinalPage() true.
		BaseWizardPage nextPage = null;
		if (this.getCurrentPageIndex() < this.getPageCount()-1) {
			int nextPageIndex = this.getCurrentPageIndex() + 1;
			nextPage = getPageFromPageIndex(nextPageIndex);
			while (nextPage != null && !nextPage.isPageShown()) {
				nextPageIndex++;
				nextPage = getPageFromPageIndex(nextPageIndex);
			}
		}
		return nextPage;
	}
	
	protected void showPreviousPage() {
		// Walks back past hidden pages; if every earlier page is hidden, the current page stays.
		if (this.hasPreviousPage()) {
			int prevPageIndex = getCurrentPageIndex()-1;
			while (prevPageIndex >= 0 && !isPageShown(prevPageIndex)) {
				prevPageIndex--;
			}
			if (prevPageIndex >= 0) {
				this.showPage(prevPageIndex);
			}			
		}
	}

	private boolean isPageShown(int pageIndex) {
		BaseWizardPage page = this.getPageFromPageIndex(pageIndex);
		return (page != null && page.isPageShown());
	}
	
	private int getPageCount() {
		return this.mPages.size();
	}
	
	// If a later page is to be shown.
	protected boolean hasNextPage() {
		return this.getNextPage() != null;
	}
	
	// If current page isn't first page.
	protected boolean hasPreviousPage() {
		return this.getCurrentPageIndex() > 0;
	}
	
	protected void showPage(int pageIndex) {
		this.showPage(mPageNames.get(pageIndex));
	}

	protected void showPage(String pageName) // where pageName can't be null or empty
	{
		// The card is shown and mCurrentPageIndex set before the page is touched; the listener is
		// attached so the page's callbacks reach this dialog; update() runs before initialise();
		// and the buttons are refreshed last, so canNext() and the captions are read after both
		// page hooks have run.
		CardLayout cl = (CardLayout)(mCards.getLayout());
		cl.show(mCards, pageName);
		mCurrentPageIndex = getPageIndexFromName(pageName);
		BaseWizardPage page = getPageFromName(pageName);
		page.setListener(this);
		setTitles(page);
		page.update();
		page.initialise();
		
		JTextField focus = null;
		// Focus goes to the highest visible JTextField among the page's direct children; on equal
		// Y the earlier one wins, and fields inside nested panels are not considered.
		for (Component comp : page.getComponents()) {
			if (comp instanceof JTextField && comp.isVisible()) {
				if (focus == null) {
					focus = (JTextField) comp;
				} else if (comp.getY() < focus.getY()) {
					// the Y value is lower up the window and greater further down the window, and the X value is greater as it's further to the right.
					focus = (JTextField) comp;
				}
			}
		}
		if (focus != null) {
			focus.requestFocus();
		}
		this.updateButtons();
	}
	
	private void updateButtons() {
		BaseWizardPage page = getCurrentPage();
		// Back stays disabled on the first showable page even when canBack() allows it.
		btnBack.setEnabled(page.canBack() && page != this.getFirstShowablePage());
		btnNext.setEnabled(page.canNext());
		String nextCaption = page.getNextCaption();
		// Next reads Finish only on the final page and only while the page keeps the default
		// caption; a custom caption is kept.
		if (this.isFinalPage() && nextCaption.equals(this.getString("Button_Next_With_Arrow"))) {
			nextCaption = this.getString("Button_Finish");
		}
		btnNext.setText(nextCaption);
		btnCancel.setEnabled(page.canCancel());
		btnCancel.setText(page.getCancelCaption());
		// The default button is set when the page asks but is not cleared when a later page does
		// not ask.
		if (page.isNextButtonDefault())
		{
			getRootPane().setDefaultButton(btnNext);
		}
	}
	
	protected void setTitles(BaseWizardPage page) {
		lblPageTitle.setText(page.getPageTitle());
		// Two leading spaces indent the subtitle under the bold title.
		lblPageSubtitle.setText("  " + page.getPageSubtitle());
	}
	
	@Override
	public void onPageContentsChanged() {
		// Reached when a page calls notifyPageContentsChanged, so edits on the page can enable or
		// disable the buttons.
		this.updateButtons();
	}
	
	@Override
	public void onMoveToNextPage() {
		// Unlike the Next button, this path skips the page's onNextButtonClick check.
		this.goNext();
	}
}
