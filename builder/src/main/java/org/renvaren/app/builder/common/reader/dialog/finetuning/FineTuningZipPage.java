package org.renvaren.app.builder.common.reader.dialog.finetuning;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This class is used to ask the user if they want the fine tuning files put into a zip file
 */
public class FineTuningZipPage extends BaseWizardPage
{
	/**
	 * The info object is shared with the other fine tuning pages and is changed in place.
	 */
	private final FineTuningInfo mInfo;
	private final JRadioButton radYes;
	private final JRadioButton radNo;

	/**
	 * Initializes a new instance of the <see cref="FineTuningZipPage">FineTuningZipPage</see> class.
	 */
	public FineTuningZipPage(Settings settings, final FineTuningInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 50dlu:grow, 12dlu",
			"18dlu, pref, 10dlu, 15dlu, 6dlu, 15dlu");
		setLayout(layout);

		// Each radio click saves at once, so the shared zip flag follows the selection.
		final ActionListener radListener = e -> save();

		// Row 2
		JLabel lbl1 = buildLabel(getString("Fine_Tuning_Zip_Info"));
		this.add(lbl1, "2, 2, 2, 1");

		// Row 4
		
		ButtonGroup btnGroup = new ButtonGroup();
		
		radYes = new JRadioButton(getString("Fine_Tuning_Zip_Yes"), true);
		radYes.addActionListener(radListener);
		btnGroup.add(radYes);
		this.add(radYes, "3, 4, 1, 1");

		// Row 6
		radNo = new JRadioButton(getString("Fine_Tuning_Zip_No"), false);
		radNo.addActionListener(radListener);
		btnGroup.add(radNo);
		this.add(radNo, "3, 6, 1, 1");
	}

	/**
	 * Initializes the dialog
	 */
	@Override
	public void initialise()
	{
		radYes.setSelected(mInfo.isZip());
		// Both buttons are set explicitly, so the pair always matches the zip flag.
		radNo.setSelected(!mInfo.isZip());
	}

	/**
	 * Save the information
	 */
	@Override
	public void save()
	{
		mInfo.setZip(radYes.isSelected());
	}

	/**
	 * Gets the page title.
	 */
	@Override
	public String getPageTitle()
	{
        return getString("Fine_Tuning_Zip_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Fine_Tuning_Zip_Page_Subtitle");
	}

	@Override
	public boolean isPageShown()
	{
		// Local users never see this page, because setLocal(true) has already turned zip off.
		return !mInfo.isLocal();
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saving again on Next covers the case where the default selection was never clicked.
		save();
		return true;
	}
}
