package org.renvaren.app.builder.common.components;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * A list of check boxes; clicking a row (or pressing space) ticks or unticks its box and tells the
 * action listener, with the check box as the event's source.
 */
public class CheckBoxList extends JList<JCheckBox> {

	private ActionListener mActionListener;

	public CheckBoxList(ListModel<JCheckBox> model) {
		super(model);
		setCellRenderer(new CheckBoxCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
					toggle(index);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0) {
					toggle(getSelectedIndex());
				}
			}
		});
	}

	public void setActionListener(ActionListener listener) {
		mActionListener = listener;
	}

	private void toggle(int index) {
		JCheckBox checkBox = getModel().getElementAt(index);
		if (checkBox.isEnabled()) {
			checkBox.setSelected(!checkBox.isSelected());
			repaint(getCellBounds(index, index));
			if (mActionListener != null) {
				mActionListener.actionPerformed(new ActionEvent(checkBox, ActionEvent.ACTION_PERFORMED, checkBox.getName()));
			}
		}
	}

	private static class CheckBoxCellRenderer implements ListCellRenderer<JCheckBox> {
		@Override
		public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkBox,
				int index, boolean isSelected, boolean cellHasFocus) {
			checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			checkBox.setFont(list.getFont());
			checkBox.setFocusPainted(false);
			checkBox.setBorderPainted(cellHasFocus);
			checkBox.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
			return checkBox;
		}
	}
}
