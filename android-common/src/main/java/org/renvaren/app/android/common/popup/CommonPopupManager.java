/*
 * Builds and shows a floating text-appearance popup with sliders for font size and line height,
 * rows for font choosers and config buttons, and a row of color theme buttons, all colored from
 * the current theme in the app config. The activity passed in also serves as the listener for
 * every user change, so the constructor rejects an activity that does not implement it.
 * showTextSizePopup adds each row to an inflated layout, adds up an estimated height from the row
 * sizes, and passes it to showPopup, which clamps the height and places the window. The shown
 * PopupWindow is kept in one field, and closePopups clears it. Subclasses supply the layout
 * resource and can reuse buildButton, showPopupAboveView and the resize helpers.
 */
package org.renvaren.app.android.common.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.FontNameImageView;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class CommonPopupManager {
    private final AppDefinition mApp;
    private final CommonBaseActivity mActivity;
    /**
     * Refers to the same object as mActivity after the constructor's cast. It receives slider
     * moves, font chooser taps, config button presses and theme changes.
     */
    private final OnTextConfigChangeListener mTextConfigCallback;
    /**
     * Null whenever no popup is shown. isPopupShowing and the resize helpers depend on this, so
     * every path that closes the window must go through closePopups.
     */
    private PopupWindow mPopupWindow = null;
    /**
     * Set from outside through setFontSize and used only as the starting slider position. Slider
     * moves are reported to the listener and are not stored here.
     */
    private int mFontSize;
    /**
     * The value labels are assigned only when their slider rows are built. The update methods
     * dereference them, so those methods are only called after the rows exist.
     */
    private TextView mTextSizeValueView;
    private TextView mLineHeightValueView;
    /**
     * Pixel height kept below the popup's top edge. It is 0 until setActionBarHeight is called,
     * and then the popups are placed and clamped as if there were no bar.
     */
    private int mActionBarHeight;
    /**
     * Only read through getStatusBarHeight. Nothing else in this class uses it.
     */
    private int mStatusBarHeight;

    /**
     * Type codes for buildButton. Any value other than LINEAR_LAYOUT gives RelativeLayout params.
     */
    protected final int LINEAR_LAYOUT = 0;
    protected final int RELATIVE_LAYOUT = 1;


    public CommonPopupManager(CommonBaseActivity activity, AppDefinition app) {
        mActivity = activity;
        mApp = app;

        // The cast is the check. A failed cast is rethrown with a message that names the activity.
        try {
            // The activity must implement OnTextConfigChangeListener
            mTextConfigCallback = (OnTextConfigChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTextConfigChangeListener");
        }
    }


    protected PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    /**
     * The dismiss listener set in createPopupWindow calls back here, so the field is cleared
     * whether the popup is closed by code or by a touch outside it.
     */
    public void closePopups() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public boolean isPopupShowing() {
        return mPopupWindow != null;
    }

    /**
     * Does nothing when no popup is shown or when either size is 0 or negative. The height is
     * capped at content height minus action bar minus 12 px. For example, content 1800 and bar 150
     * give a cap of 1638, so a request of 2000 becomes 1638.
     */
    protected void changePopupWindowSize(int usedWidth, int usedHeight) {
        if (isPopupShowing() && usedHeight > 0 && usedWidth > 0) {
            int actionBarHeight = getActionBarHeight();
            int height = Math.min(
                    GraphicsUtils.getScreenContentHeight(mActivity) -
                            actionBarHeight - 12,
                    usedHeight);
            mPopupWindow.update(usedWidth, height);
        }
    }

    /**
     * Same clamp as changePopupWindowSize, but the window keeps its current width.
     */
    protected void changePopupWindowHeight(int usedHeight) {
        if (isPopupShowing() && usedHeight > 0) {
            int actionBarHeight = getActionBarHeight();
            int height = Math.min(
                    GraphicsUtils.getScreenContentHeight(mActivity) -
                            actionBarHeight - 12,
                    usedHeight);
            mPopupWindow.update(mPopupWindow.getWidth(), height);
        }
    }

    @SuppressLint("RtlHardcoded")
    public void showTextSizePopup(TextSizePopupSettings settings) {
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AppConfig config = getConfig();
        // The popup takes 90% of the content width, so 1080 px gives 972.
        int width = (int) (GraphicsUtils.getScreenContentWidth(mActivity) * 0.9);
        // Base padding for the whole popup. Each row added below adds its own estimated height,
        // because the layout is never measured.
        int height = dpToPixels(16);
        // Inflated with no parent, so the root's layout params are not applied. The window size is
        // set explicitly in showPopup instead.
        View view = layoutInflater.inflate(getTextPopupLayoutResourceId(), null);

        // Initialize different controls in the layout
        LinearLayout insideView = view.findViewById(R.id.insideView);

        // Text size slider
        if (settings.hasFontSizeSlider()) {
            int paddingTop = dpToPixels(20);
            SeekBarRow textSizeRow = addSeekBar(insideView, R.drawable.ic_action_font_bigger_black, paddingTop);
            CustomSeekBar seekBar = textSizeRow.getSeekBar();
            mTextSizeValueView = textSizeRow.getTextView();
            // The range comes from config, but the starting value comes from mFontSize. The value
            // label is filled at once, because addSeekBar leaves it empty.
            seekBar.setMin(config.getMinFontSize());
            seekBar.setMax(config.getMaxFontSize());
            seekBar.setProgress(getFontSize());
            updateTextSizeValueView(getFontSize());
            seekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                    // Every progress step is forwarded straight away, so the listener sees each
                    // intermediate size while dragging.
                    mTextConfigCallback.onTextSizeChanged(progress);
                    updateTextSizeValueView(progress);
                }
            });
            // Each slider row is counted as 40dp plus its top padding.
            height += dpToPixels(40) + paddingTop;
        }

        // Line height slider
        if (settings.hasLineHeightSlider()) {
            int paddingTop = dpToPixels(6);
            SeekBarRow lineSpacingRow = addSeekBar(insideView, R.drawable.ic_format_line_spacing_black_24, paddingTop);
            CustomSeekBar seekBar = lineSpacingRow.getSeekBar();
            mLineHeightValueView = lineSpacingRow.getTextView();
            seekBar.setMin(config.getMinLineHeight());
            seekBar.setMax(config.getMaxLineHeight());
            // Unlike font size, the starting line height is read from config.
            seekBar.setProgress(config.getLineHeight());
            updateLineHeightValueView(config.getLineHeight());
            seekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                    mTextConfigCallback.onLineHeightChanged(progress);
                    updateLineHeightValueView(progress);
                }
            });
            height += dpToPixels(40) + paddingTop;
        }

        // Font chooser Popup Control
        if (settings.hasFontChooser()) {
            // Each chooser adds a fixed 48dp row. The top padding sits inside that height and is
            // not added to it.
            for (TextAppearanceFontChooser fontChooser : settings.getFontChoosers()) {
                int paddingTop = dpToPixels(12);
                int rowHeight = addFontChooser(insideView, paddingTop, fontChooser);
                height += rowHeight;
            }
        }

        // Config popup button
        for (ConfigButtonInfo buttonInfo : settings.getConfigButtons()) {
            int paddingTop = dpToPixels(12);
            int rowHeight = addConfigButton(insideView, paddingTop, buttonInfo);
            height += rowHeight;
        }

        // Add the color theme buttons
        int rowHeight = addColorThemeButtons(width, insideView, settings);
        height += rowHeight;

        // Set the popup background color.
        int bgColor = getPopupBackgroundColor();
        insideView.setBackgroundColor(bgColor);

        // Show the popup
        int gravity = settings.getLayoutDirection() ==
                LinearLayout.LAYOUT_DIRECTION_RTL ?
                Gravity.LEFT :
                Gravity.RIGHT;
        showPopup(view, width, height, gravity);
    }

    /**
     * Lays out one equally wide swatch button per available theme and returns the row's height for
     * the popup estimate.
     */
    private int addColorThemeButtons(int width, LinearLayout insideView, TextSizePopupSettings settings) {
        int colorThemeHeight = 0;
        List<ColorTheme> colorThemes = getConfig().getAvailableColorThemes();

        // Only add color select buttons if there are more than 1 color theme available
        if (colorThemes.size() > 1) {
            int marginTop = (settings.hasFontChooser()) ? dpToPixels(16) : dpToPixels(10);
            int marginBottom = dpToPixels(12);
            LinearLayout rowView = new LinearLayout(mActivity);
            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, marginTop, 0, marginBottom);
            rowView.setLayoutParams(layout);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            insideView.addView(rowView);
            int buttonSpacing = dpToPixels(4);
            int buttonPadding = dpToPixels(4);
            // Takes the side insets off the popup width. At density 2.0, a width of 972 gives 972
            // - 32 - 12 - 20 = 908 px.
            int usableWidth = width - dpToPixels(16) - 12 - dpToPixels(10);
            // Each button also takes its margin on both sides. With three themes at density 2.0,
            // that is 908 / 3 - 16 = 286 px per button.
            int btnWidth = usableWidth / colorThemes.size() - (buttonSpacing * 2);
            int btnHeight = dpToPixels(40);
            // Counts the button height, the margins above and below each button, and the row
            // margins.
            colorThemeHeight += btnHeight + (buttonSpacing * 2) + marginTop + marginBottom;
            for (ColorTheme colorTheme : colorThemes) {
                ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding, LINEAR_LAYOUT);
                addColorStyleButton(rowView, btn, colorTheme.getName());
            }
        } else {
            // With a single theme this adds a 20dp gap above the popup's bottom edge. The gap is
            // not counted in the returned height.
            LinearLayout rowView = new LinearLayout(mActivity);
            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, dpToPixels(20), 0, 0);
            rowView.setLayoutParams(layout);
            insideView.addView(rowView);
        }
        return colorThemeHeight;
    }
    private void updateTextSizeValueView(int fontSize) {
        mTextSizeValueView.setText(Integer.toString(fontSize));
    }

    private void updateLineHeightValueView(int lineHeight) {
        // Line height is kept in hundredths, so 150 shows as "1.50". Locale.US keeps the decimal
        // point whatever the device locale.
        String text = String.format(Locale.US, "%.2f", lineHeight / 100.0);
        mLineHeightValueView.setText(text);
    }

    @NonNull
    private SeekBarRow addSeekBar(ViewGroup container, int iconResId, int paddingTop) {
        LinearLayout seekbarView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekbarView.setLayoutParams(layoutParams);
        seekbarView.setPadding(dpToPixels(10), paddingTop, dpToPixels(10), 0);
        seekbarView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(
                dpToPixels(36), LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);
        iconView.setPadding(dpToPixels(6), 0, dpToPixels(6), 0);
        iconView.setImageResource(iconResId);
        iconView.setColorFilter(getIconColor());
        CustomSeekBar seekBar = new CustomSeekBar(getActivity());
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layoutParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(layoutParams);
        seekBar.setPadding(dpToPixels(2), dpToPixels(8), dpToPixels(2), dpToPixels(8));
        seekBar.setBarColor(getSliderBarColor());
        seekBar.setProgressColor(getSliderProgressColor());
        // The slider follows the app's configured direction, not the device's, so it fills from
        // the right in RTL.
        setSeekbarDirection(seekBar);
        TextView textView = new TextView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(dpToPixels(3), 0, dpToPixels(3), 0);
        textView.setTextColor(getTextColor());
        textView.setText("");
        if (isLayoutRtl() == true) {
            seekbarView.addView(textView);
            seekbarView.addView(seekBar);
            seekbarView.addView(iconView);
        } else {
            seekbarView.addView(iconView);
            seekbarView.addView(seekBar);
            seekbarView.addView(textView);
        }
        container.addView(seekbarView);
        SeekBarRow seekBarRow = new SeekBarRow();
        seekBarRow.setSeekBar(seekBar);
        seekBarRow.setTextView(textView);
        return seekBarRow;
    }

    /**
     * Appends a row with an icon and a bordered preview of the chooser's selected font, mirrored
     * for RTL. A tap asks the listener to open that chooser. Returns the fixed 48dp row height,
     * which includes the top padding.
     */
    private int addFontChooser(ViewGroup container, int paddingTop, TextAppearanceFontChooser fontChooser) {
        int height = dpToPixels(48);
        LinearLayout rowView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        rowView.setLayoutParams(layoutParams);
        rowView.setPadding(dpToPixels(10), paddingTop, dpToPixels(10), 0);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(
                dpToPixels(36), LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);
        iconView.setPadding(dpToPixels(6), 0, dpToPixels(6), 0);
        iconView.setImageResource(R.drawable.ic_font_choice_black_24);
        iconView.setColorFilter(getIconColor());
        final FontNameImageView imageView = new FontNameImageView(getActivity());
        imageView.setAppDefinition(mApp);
        imageView.setBorder(true);
        imageView.setAlignment(TextAlignment.CENTER);
        // The chooser gives a color name that is looked up in the current theme, with dark gray as
        // the fallback.
        int textColor = getColor(fontChooser.getTextColor(), Color.DKGRAY);
        imageView.setTextColor(textColor);
        imageView.setPaddingTopBottom(dpToPixels(9));
        imageView.setFontName(fontChooser.getSelectedFontFamily());
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        // The 12dp gap sits on the side that faces the icon, which flips with layout direction.
        int marginLeft = isLayoutRtl() ? 0 : dpToPixels(12);
        int marginRight = isLayoutRtl() ? dpToPixels(12) : 0;
        layoutParams.setMargins(marginLeft, 0, marginRight, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Let the listener show the font chooser
                mTextConfigCallback.onShowFontChooser(fontChooser);
            }
        });
        if (isLayoutRtl() == true) {
            rowView.addView(imageView);
            rowView.addView(iconView);
        } else {
            rowView.addView(iconView);
            rowView.addView(imageView);
        }
        container.addView(rowView);
        return height;
    }

    /**
     * Same row layout as addFontChooser, but with a settings icon. The bordered box shows the
     * button's text in the first configured font, and a tap is reported through
     * onConfigButtonPressed.
     */
    private int addConfigButton(ViewGroup container, int paddingTop, ConfigButtonInfo buttonInfo) {
        int height = dpToPixels(48);
        LinearLayout rowView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        rowView.setLayoutParams(layoutParams);
        rowView.setPadding(dpToPixels(10), paddingTop, dpToPixels(10), 0);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(
                dpToPixels(36), LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);
        iconView.setPadding(dpToPixels(6), 0, dpToPixels(6), 0);
        iconView.setImageResource(R.drawable.ic_settings_black_24);
        iconView.setColorFilter(getIconColor());
        final FontNameImageView imageView = new FontNameImageView(getActivity());
        imageView.setAppDefinition(mApp);
        imageView.setBorder(true);
        imageView.setAlignment(TextAlignment.CENTER);
        int textColor = getColor(buttonInfo.getTextColor(), Color.DKGRAY);
        imageView.setTextColor(textColor);
        imageView.setPaddingTopBottom(dpToPixels(9));
        String fontName = this.mApp.getAppConfig().getFonts().getFirst().getName();
        imageView.setFontName(fontName);
        imageView.setText(buttonInfo.getText());
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        int marginLeft = isLayoutRtl() ? 0 : dpToPixels(12);
        int marginRight = isLayoutRtl() ? dpToPixels(12) : 0;
        layoutParams.setMargins(marginLeft, 0, marginRight, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notify the listener of the pressed button
                mTextConfigCallback.onConfigButtonPressed(buttonInfo);
            }
        });
        if (isLayoutRtl() == true) {
            rowView.addView(imageView);
            rowView.addView(iconView);
        } else {
            rowView.addView(iconView);
            rowView.addView(imageView);
        }
        container.addView(rowView);
        return height;
    }

    private int getIconColor() {
        return getColor("TextColor", Color.DKGRAY);
    }

    private int getTextColor() {
        return getColor("TextColor", Color.DKGRAY);
    }

    private int getSliderBarColor() {
        return getColor("SliderBarColor", Color.LTGRAY);
    }

    private int getSliderProgressColor() {
        return getColor("SliderProgressColor", Color.GRAY);
    }

    /**
     * Resolves a named color against the current theme and parses it. If parsing does not give a
     * color, the given default is used.
     */
    private int getColor(String colorName, int defaultColor) {
        String colorStr = mApp.getAppConfig().getColorDefs().getColorStringFromName(
                colorName, mApp.getAppConfig().getCurrentColorTheme());
        return GraphicsUtils.parseColor(colorStr, defaultColor);
    }

    private void setSeekbarDirection(CustomSeekBar seekBar) {
        int dir = this.getAppLayoutDirectionAsInt();
        seekBar.setLayoutDirection(dir);
    }

    protected int getAppLayoutDirectionAsInt() {
        // Direction comes from the runtime value "layout-direction", LTR by default, and is
        // compared with the LinearLayout direction constants.
        return this.getConfig().getRuntimeValues().getInteger("layout-direction", LinearLayout.LAYOUT_DIRECTION_LTR);
    }

    private boolean isLayoutRtl() {
        return (this.getAppLayoutDirectionAsInt() == LinearLayout.LAYOUT_DIRECTION_RTL);
    }

    protected abstract int getTextPopupLayoutResourceId();

    @SuppressLint("NewApi")
    public void addColorStyleButton(LinearLayout rowView, ButtonView btn, String colorTheme) {
        String currentTheme = getConfig().getCurrentColorTheme();
        String color = getConfig().getStylePropertyColorValue("ui.background", "background-color", colorTheme);
        GradientDrawable drawable = new GradientDrawable();
        int colorValue = GraphicsUtils.parseColor(color, Color.LTGRAY);
        drawable.setColor(colorValue);
        drawable.setCornerRadius(5);
        int strokeColor = CommonDefaultColors.isDarkColorTheme(currentTheme) ?
                Color.WHITE : Color.GRAY;
        int strokeWidth = colorTheme.equals(currentTheme) ? 3 : 1;
        drawable.setStroke(strokeWidth, strokeColor);
        btn.setBackground(drawable);
        btn.setTag(colorTheme);
        rowView.addView(btn);
        addListenerToColorThemeButton(btn);
    }

    public void setFontDetails(TextView btn, String styleName) {
        getFontManager().setFontDetails(mApp, btn, styleName, mActivity);
    }

    @NonNull
    protected FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    public void setFontDetails(TextView btn, String styleName, Typeface typeface) {
        getFontManager().setFontDetails(mApp, btn, styleName, typeface);
    }

    public void setFontDetails(TextView btn, Style style) {
        getFontManager().setFontDetails(mApp, btn, style, mActivity);
    }

    public void setFontDetails(TextView btn, Style style, Typeface typeface) {
        getFontManager().setFontDetails(mApp, btn, style, typeface);
    }

    // Build a button in the correct layout style based on type (Linear or Relative)
    protected ButtonView buildButton(int width, int height, int buttonSpacing, int buttonPadding, int type) {
        ButtonView btn = new ButtonView(mActivity);
        ViewGroup.LayoutParams params;
        if (type == LINEAR_LAYOUT) {
            params = new LinearLayout.LayoutParams(width, height);
            ((LinearLayout.LayoutParams) params).setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
        } else {
            params = new RelativeLayout.LayoutParams(width, height);
            ((RelativeLayout.LayoutParams) params).setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
        }
        btn.setLayoutParams(params);
        btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        btn.setSingleLine();
        btn.setGravity(Gravity.CENTER);
        return btn;
    }

    /**
     * A blank tag is ignored. Choosing the theme already in use only closes the popup. A new theme
     * is saved to config before the listener is told, so the listener reads the new value, and
     * then the popup closes.
     */
    protected void addListenerToColorThemeButton(ButtonView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    TextView btn = (TextView) v;
                    String colorTheme = (String) btn.getTag();
                    // Only update the color theme if it has changed
                    if (StringUtils.isNotBlank(colorTheme)) {
                        if (!colorTheme.equals(getConfig().getCurrentColorTheme())) {
                            getConfig().setCurrentColorTheme(colorTheme);
                            // Notify the listener of the change
                            mTextConfigCallback.onColorThemeChanged();
                        }
                        closePopups();
                    }
                }
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    protected void showPopup(View contentView, int width, int usedHeight, int gravity) {
        int actionBarHeight = getActionBarHeight();
        int height = Math.min(
                GraphicsUtils.getScreenContentHeight(getActivity()) -
                        actionBarHeight - 12,
                usedHeight);
        int x = (gravity == Gravity.RIGHT) ?
                GraphicsUtils.getScreenContentWidth(getActivity()) - width : 0;
        int y = (actionBarHeight - dpToPixels(6));
        showPopupAtLocation(contentView, width, height, x, y);
    }

    protected void showPopupAtLocation(View contentView, int width, int height, int x, int y) {
        mPopupWindow = createPopupWindow(contentView, width, height);
        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the activity's main
        // layout view.
        mPopupWindow.showAtLocation(getActivity().getMainLayoutView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    @SuppressLint("RtlHardcoded")
    protected void showPopupAboveView(View contentView, View anchorView, int width, int usedHeight, int gravity) {
        int height = Math.min(
                GraphicsUtils.getScreenContentHeight(getActivity()) -
                        anchorView.getHeight(),
                usedHeight);
        int topBarsHeight = (getActivity().isActionBarVisible()) ? getActionBarHeight() : 0;
        int x = (gravity == Gravity.RIGHT) ?
                GraphicsUtils.getScreenContentWidth(getActivity()) - width : 0;
        int y = Math.max(0, anchorView.getTop() - height + topBarsHeight + dpToPixels(8));
        showPopupAtLocation(contentView, width, height, x, y);
    }

    /**
     * Allows touches outside the window, and gives it a transparent background so no default frame
     * is drawn. The dismiss listener routes every close through closePopups so the field is reset.
     */
    private PopupWindow createPopupWindow(View view, int width, int height) {
        PopupWindow popupWindow = new PopupWindow(view, width, height);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                closePopups();
            }
        });
        return popupWindow;
    }

    protected int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(mActivity, dp);
    }

    protected int pixelsToDp(int px) {
        return GraphicsUtils.pixelsToDp(mActivity, px);
    }

    protected int getActionBarHeight() {
        return mActionBarHeight;
    }

    public void setActionBarHeight(int height) {
        mActionBarHeight = height;
    }

    protected int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    public void setStatusBarHeight(int height) {
        mStatusBarHeight = height;
    }

    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected AppConfig getConfig() {
        return mApp.getAppConfig();
    }

    protected CommonBaseActivity getActivity() {
        return mActivity;
    }

    protected int getPopupBackgroundColor() {
        String color = this.getConfig().getColorDefs().getColorStringFromName(
                "PopupBackgroundColor",
                this.getConfig().getCurrentColorTheme());
        return GraphicsUtils.parseColor(color, Color.WHITE);
    }

    protected int getPopupButtonSelectedColor() {
        String color = this.getConfig().getColorDefs().getColorStringFromName(
                "ButtonSelectedColor",
                this.getConfig().getCurrentColorTheme());
        return GraphicsUtils.parseColor(color, Color.GRAY);
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    /**
     * Implemented by the activity given to the constructor. onConfigButtonPressed has an empty
     * default, so it only needs an override when config buttons are supplied.
     */
    public interface OnTextConfigChangeListener {
        void onTextSizeChanged(int fontSize);
        void onLineHeightChanged(int lineHeight);
        void onColorThemeChanged();
        void onShowFontChooser(TextAppearanceFontChooser fontChooser);
        default void onConfigButtonPressed(ConfigButtonInfo buttonInfo) { };
    }

}
