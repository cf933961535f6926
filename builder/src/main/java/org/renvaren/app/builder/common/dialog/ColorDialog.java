/*
 * Edits one color definition across every color theme of the app. Each theme gets a row with an
 * editable color string, a swatch, a button that opens a color picker and an eyedropper button
 * that samples a screen pixel. The components in a row are named with a three-letter prefix, a
 * dash and the theme name, so handlers find a row's field and swatch by scanning the form panel.
 * Typing recolors the swatches, while the picker and eyedropper write a hex string into the field.
 * confirm writes every field's trimmed text back into the ColorDef.
 */
package org.renvaren.app.builder.common.dialog;

import com.bric.swing.ColorPicker;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.components.ColorShape;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorDialog extends BaseDialog {
	private JPanel mFormPanel;
  private AppDefinition mApp;
  private ColorDef mColorDef;
  /**
   * Holds one overlay window per screen while the eyedropper is active. The list is emptied
   * whenever the overlay closes.
   */
  private final List<JWindow> mEyedropperWindows = new ArrayList<>();
	private static final String EYEDROPPER_ICON = "/res/images/ic_eyedropper_16px.png";

	public ColorDialog(Window window, ColorDef colorDef, AppDefinition app) {
		super(window, getTitle(colorDef, null));
		buildDialog(window, colorDef, app, null);
	}

	public ColorDialog(Window window, ColorDef colorDef, AppDefinition app, String title, String message) {
		super(window, getTitle(colorDef, title));
		buildDialog(window, colorDef, app, message);
	}

	private void buildDialog(Window window, ColorDef colorDef, AppDefinition app, String infoText) {
		JLabel lbl1, lbl3;
		JButton btnSelectColor;

		mColorDef = colorDef;
		mApp = app;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		mFormPanel = new JPanel();

		List<ColorTheme> colorThemes = mApp.getAppConfig().getColorThemes();
		// create columns
		FormLayout layout = new FormLayout(
				"12dlu, 10dlu, 50dlu, 70dlu, 5dlu, 45dlu, 6dlu, 90dlu, 3dlu, 20dlu, 12dlu, ",
				getFormRows(colorThemes.size()));
		mFormPanel.setLayout(layout);

		// This width of 326 dialog units is a minimum, applied after pack.
		int usedWidth = dialogUnitXToPixels(326);
		
		// When a message is given, it spans columns 2 to 8 in place of the color-name label and
		// its read-only field.
		if (StringUtils.isNotBlank(infoText)) {
			lbl1 = buildLabel(infoText);
			mFormPanel.add(lbl1, "2, 2, 7, 1");
		} else {
		
			lbl1 = buildBoldLabel(getString("Color_Name"));
			mFormPanel.add(lbl1, "2, 2, 2, 1");
	
			JTextField txtName = new JTextField();
			txtName.setEditable(false);
			mFormPanel.add(txtName, "4, 2, 3, 1");
			txtName.setText(mColorDef.getName());
		}
		
		lbl3 = buildBoldLabel(getString("Color_Themes"));
		mFormPanel.add(lbl3, "2, 4, 3, 1");
		// Theme rows start at layout row 5 and step by 2, skipping the gap rows that getFormRows
		// inserts.
		int row = 5;
		for (ColorTheme theme : colorThemes) {
			JLabel lbl = buildLabel(getString("Color_Theme_" + theme.getName()));
			mFormPanel.add(lbl, "3, " + row + ", 1, 1");
			
			JTextField txtColor = new JTextField();
			txtColor.setEditable(true);
			mFormPanel.add(txtColor, "4, " + row + ", 1, 1");
			txtColor.setText(mColorDef.getColorString(theme.getName()));
			// Each prefix is 4 characters long, so substring(4) on a component's name yields the
			// theme name.
			txtColor.setName("txt-" + theme.getName());
			// The listener fires on every document change, including the setText calls made by
			// setThemeColor.
			SimpleDocumentListener listener = (e) -> {
				onTextFieldChanged();
			};
			txtColor.getDocument().addDocumentListener(listener);
			
      Color col = getColorForTheme(mColorDef.getColorString(theme.getName()), theme.getName());
      ColorShape shape = new ColorShape(col);
      shape.setName("shp-" + theme.getName());
			mFormPanel.add(shape, "6, " + row + ", 1, 1, fill, fill");
			
			btnSelectColor = new JButton(getString("Color_Select_Color_Button"));
			btnSelectColor.setName("btn-" + theme.getName());
			
			btnSelectColor.addActionListener((e) -> {
				JButton btn = (JButton)e.getSource();
				selectColor(btn.getName().substring(4));
			});
			
			mFormPanel.add(btnSelectColor, "8, " + row + ", 1, 1");

			JButton btnEyedropper = new JButton(getEyedropperIcon());
			Dimension buttonSize = btnSelectColor.getPreferredSize();
			// The eyedropper button is made square, with a side equal to the height of the
			// select-color button.
			btnEyedropper.setPreferredSize(new Dimension(buttonSize.height, buttonSize.height));
			btnEyedropper.setToolTipText(getString("Color_Eyedropper_Button"));
			btnEyedropper.setName("eye-" + theme.getName());

			btnEyedropper.addActionListener((e) -> {
				JButton btn = (JButton)e.getSource();
				selectColorFromScreen(btn.getName().substring(4));
			});
			
			mFormPanel.add(btnEyedropper, "10, " + row + ", 1, 1");
			
			row += 2;
		}

		mainPanel.add(mFormPanel, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// pack runs first so the preferred size reflects the finished layout. The height then gets
		// 12 extra dialog units, and the width is at least usedWidth.
		pack();
		Dimension preferredSize = getPreferredSize();
		int usedHeight = preferredSize.height + dialogUnitYToPixels(12);
		setSize(Math.max(usedWidth, preferredSize.width), usedHeight);
		setLocationRelativeTo(window);
	}
	
	/**
	 * Builds the row spec from four header rows, then one 15dlu row per theme with 6dlu gaps
	 * between them, then a 12dlu bottom margin. For example, 2 themes give "12dlu, 15dlu, 8dlu,
	 * 15dlu, 15dlu, 6dlu, 15dlu, 12dlu", which puts the theme rows at 5 and 7.
	 */
	private String getFormRows(int themeCount) {
		StringBuilder rows = new StringBuilder("12dlu, 15dlu, 8dlu, 15dlu");
		for (int i = 0; i < themeCount; i++) {
			rows.append(", 15dlu");
			if (i < themeCount - 1) {
				rows.append(", 6dlu");
			}
		}
		rows.append(", 12dlu");
		return rows.toString();
	}
	
	private Color getColorForTheme(String colorStr, String theme) {
      // Color variables are replaced by hex codes for the given theme before parsing, and
      // Color.WHITE is passed as the fallback.
      String clrStr = mApp.getAppConfig().replaceColorVarsByHexCode(colorStr, theme);
      return ColorStringUtils.getColorFromString(clrStr, Color.WHITE);
	}

	private static String getTitle(ColorDef color, String title) {
		if (StringUtils.isNotBlank(title)) {
			return title;
		} else {
			return StringManager.INSTANCE.getString("Color_Edit_Color") + " - " + color.getName();
		}
	}

	private ImageIcon getEyedropperIcon() {
		ImageIcon result = null;
		URL imgResource = getClass().getResource(EYEDROPPER_ICON);
		if (imgResource != null) {
			result = new ImageIcon(imgResource);
		}
		return result;
	}
	
	private void onTextFieldChanged() {
		for (Component c : mFormPanel.getComponents()) {
			// The name check skips the read-only color-name field, which is never given a name.
			if (c instanceof JTextField && c.getName() != null) {
				JTextField txt = (JTextField)c;
				String colorTheme = txt.getName().substring(4);
				Color color = getColorForTheme(txt.getText().trim(), colorTheme);
				if (color != null) {
	      	ColorShape shp = getColorShape(colorTheme);
	      	shp.setColor(color);
	      }
			}
		}
	}
	
	private void selectColor(String colorTheme) {
		Color newColor;
		JTextField txtField = getTextField(colorTheme);
		String colorStr = txtField.getText();
		Color color = getColorForTheme(colorStr, colorTheme);
		String title = mColorDef.getName() + " - " + colorTheme;
		// A null result leaves the field and swatch unchanged.
		newColor = ColorPicker.showDialog(SwingUtilities.getWindowAncestor(this), title, color, false);
		if (newColor != null) {
			setThemeColor(colorTheme, newColor);
		}
	}

	private void selectColorFromScreen(String colorTheme) {
		try {
			// If creating the Robot or showing the overlay fails, any partly built overlay is
			// closed and an error message is shown instead.
			Robot robot = new Robot();
			showEyedropperOverlay(colorTheme, robot);
		} catch (AWTException | SecurityException | UnsupportedOperationException | IllegalComponentStateException e) {
			closeEyedropperOverlay();
			JOptionPane.showMessageDialog(this,
					getString("Color_Eyedropper_Unavailable"),
					getString("Color_Eyedropper_Button"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void showEyedropperOverlay(String colorTheme, Robot robot) {
		// Any earlier overlay is closed first, so repeated clicks do not pile up windows.
		closeEyedropperOverlay();

		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : environment.getScreenDevices()) {
			JWindow window = new JWindow(this);
			Rectangle bounds = device.getDefaultConfiguration().getBounds();
			window.setBounds(bounds);
			window.setAlwaysOnTop(true);
			// Each window covers its whole screen with a nearly invisible background, with an
			// alpha of 1 out of 255.
			window.setBackground(new Color(0, 0, 0, 1));
			window.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			window.setFocusableWindowState(true);

			EyedropperOverlayPanel panel = new EyedropperOverlayPanel();
			panel.setToolTipText(getString("Color_Eyedropper_Click_To_Select"));
			panel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// The click point is captured, the overlay is closed without refocusing, and
					// the pixel is read in a later event. This way the sample is taken after the
					// overlay windows are hidden and disposed; focus returns once the color is
					// set.
					Point screenPoint = e.getLocationOnScreen();
					closeEyedropperOverlay(false);
					SwingUtilities.invokeLater(() -> {
						setThemeColor(colorTheme, robot.getPixelColor(screenPoint.x, screenPoint.y));
						focusDialogAfterEyedropper();
					});
				}
			});
			window.setContentPane(panel);
			// Escape reaches only the focused overlay window, which is the first one, as requested
			// below.
			window.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						closeEyedropperOverlay();
					}
				}
			});

			mEyedropperWindows.add(window);
		}

		for (JWindow window : mEyedropperWindows) {
			window.setVisible(true);
		}
		if (!mEyedropperWindows.isEmpty()) {
			mEyedropperWindows.get(0).requestFocusInWindow();
		}
	}

	private void closeEyedropperOverlay() {
		closeEyedropperOverlay(true);
	}

	/**
	 * The click path passes false because it refocuses the dialog itself after setting the color.
	 */
	private void closeEyedropperOverlay(boolean restoreDialog) {
		for (JWindow window : mEyedropperWindows) {
			window.setVisible(false);
			window.dispose();
		}
		mEyedropperWindows.clear();
		if (restoreDialog) {
			focusDialogAfterEyedropper();
		}
	}

	private void focusDialogAfterEyedropper() {
		toFront();
		requestFocus();
	}

	private void setThemeColor(String colorTheme, Color color) {
		JTextField txtField = getTextField(colorTheme);
		ColorShape shape = getColorShape(colorTheme);
		// The update does nothing if the theme has no field or swatch, or if the color is null.
		if (txtField != null && shape != null && color != null) {
			// The color is written as uppercase RGB hex without alpha; for example, (255, 128, 0)
			// becomes "#FF8000". This setText also triggers the document listener.
			txtField.setText(String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
			shape.setColor(color);
		}
	}
	
	/**
	 * Returns null when no text field carries the theme's name.
	 */
	private JTextField getTextField(String colorTheme) {
		JTextField result = null;
		for (Component c : mFormPanel.getComponents()) {
			if (c instanceof JTextField) {
				if (c.getName() != null && c.getName().equals("txt-" + colorTheme)) {
					result = (JTextField)c;
					break;
				}
			}
		}
		return result;
	}

	private ColorShape getColorShape(String colorTheme) {
		ColorShape result = null;
		for (Component c : mFormPanel.getComponents()) {
			if (c instanceof ColorShape) {
				if (c.getName() != null && c.getName().equals("shp-" + colorTheme)) {
					result = (ColorShape)c;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		// The themes are read again from the app config, and each one is expected to have a text
		// field built in buildDialog.
		List<ColorTheme> colorThemes = mApp.getAppConfig().getColorThemes();
		for (ColorTheme theme : colorThemes) {
	    JTextField txtField = getTextField(theme.getName());
	    mColorDef.updateColorMapping(theme.getName(), txtField.getText().trim());
	  }
		setVisible(false);
	}

	private static class EyedropperOverlayPanel extends JPanel {
		EyedropperOverlayPanel() {
			// The panel is non-opaque so that the window's translucent background is what fills
			// the overlay.
			setOpaque(false);
		}
	}
}
