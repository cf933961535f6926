/*
 * Settings panel that sets the canon of one book collection and reorders the collection's books
 * when the canon changes. update copies the collection's canon into the combo with listeners
 * paused. A user change then saves the canon, refreshes the range and tradition labels, sorts the
 * collection and notifies the registered BookChangeListener. setBookCollection must be called
 * before any user change, since the combo's listener reads the collection without a null check.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Canon;

public class SabBookCollectionBookOrderPanel extends BaseCommonReaderPanel
{
	private BookCollection mBookCollection;
	private final CanonComboBox cbxCanon;
	private final JLabel mLabelRange;
	private final JLabel mLabelTradition;
	private BookChangeListener mBookChangeListener;

	public SabBookCollectionBookOrderPanel(CommonReaderSettings settings)
    {
		super(settings);

		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 70dlu, 30dlu, 20dlu, 20dlu, 40dlu:grow, 12dlu",
			"12dlu, 12dlu, 2dlu, pref, 10dlu, 15dlu, 3dlu, 12dlu, 3dlu, 12dlu");
		setLayout(layout);

		JLabel lbl;

		// Book Order group-box

		lbl = buildBoldLabel(getString("Features_Book_Order"));
		add(lbl, "2, 2, 6, 1");

		lbl = buildMultiLineLabel(getString("Features_Book_Order_Info"));
		add(lbl, "2, 4, 6, 1");

		lbl = buildLabel(getString("Book_Order_Canon"));
		add(lbl, "3, 6, 2, 1");
		ActionListener canonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Read before save so the old canon is still in the collection; the two canons are
				// compared by reference.
				Canon prevCanon = mBookCollection.getCanon();
				Canon selectedCanon = cbxCanon.getSelectedCanon();
				updateBookOrderLabels();
				save();

				// Only change the order of the books if the Canon changed.
				if (!mPauseListeners && prevCanon != selectedCanon)
				{
					// Skipped while update is loading, so showing a collection never re-sorts it.
					mBookCollection.sort();

					// The listener is optional; without one, the sort still happens.
					if (mBookChangeListener != null)
					{
						mBookChangeListener.onBookCollectionReordered(
							getLibrary(), mBookCollection);
					}
				}
			}
		};
		cbxCanon = new CanonComboBox((SabSettings)getSettings());
		add(cbxCanon, "4, 6, 4, 1");
		cbxCanon.addActionListener(canonListener);

		lbl = buildLabel(getString("Book_Order_Range"));
		add(lbl, "3, 8, 2, 1");
		mLabelRange = buildLabel("");
		add(mLabelRange, "4, 8, 4, 1");

		lbl = buildLabel(getString("Book_Order_Tradition"));
		add(lbl, "3, 10, 2, 1");
		mLabelTradition = buildLabel("");
		add(mLabelTradition, "4, 10, 4, 1");
	}

	protected void save()
	{
		// While paused the combo is being loaded from the collection, so writing the value back is
		// skipped.
		if (!mPauseListeners)
		{
			// save the book order data
			Canon canon = cbxCanon.getSelectedCanon();
			mBookCollection.setCanon(canon);
		}
	}

	private void updateBookOrderLabels()
	{
		Canon canon = cbxCanon.getSelectedCanon();
		if (canon != null)
		{
			mLabelRange.setText(canon.getRange());
			mLabelTradition.setText(canon.getTradition());
		}
		else
		{
			mLabelRange.setText("");
			mLabelTradition.setText("");
		}
	}

	private void enableOrDisableControls()
	{
		// nothing yet
	}

	@Override
	public void update()
	{
		// Pausing keeps any combo action event raised by setSelectedCanon from saving or sorting.
		mPauseListeners = true;

		if (mBookCollection != null)
		{
			cbxCanon.setSelectedCanon(mBookCollection.getCanon());
			updateBookOrderLabels();

			enableOrDisableControls();
		}

		mPauseListeners = false;
	}

	public void setBookCollection(BookCollection bc)
	{
		mBookCollection = bc;
	}

	public void setBookChangeListener(BookChangeListener listener)
	{
		mBookChangeListener = listener;
	}
}
