/*
 * Shows a dialog that lists font families and lets the user pick one. The list sits in a
 * RecyclerView placed above OK and Cancel buttons, and a click on a row only records the family in
 * mSelectedFontFamily. OK dismisses the dialog and then reports the chooser id and the chosen
 * family to the listener, while Cancel dismisses without reporting. The families, id and selection
 * survive recreation through onSaveInstanceState and onCreate. The window size is applied again in
 * onStart and on every configuration change.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.FontListAdapter;
import org.renvaren.app.android.common.components.OnFontChooserListener;
import org.renvaren.app.android.common.popup.TextAppearanceFontChooser;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.style.Style;

public class FontChooserDialogFragment extends CommonDialogFragment {

    /**
     * Comes from setFontChooserListener, or else from the activity in onCreate; while it is null,
     * OK closes the dialog without reporting anything.
     */
    private OnFontChooserListener mFontChooserListener;
    /**
     * Starts empty, is replaced by newInstance and by each row click, and is restored with an
     * empty default after recreation.
     */
    private String mSelectedFontFamily = "";
    private List<String> mFontFamilies;
    private String mFontChooserId;
    /**
     * Subtracted from the screen content height in getDialogHeight, so it uses the same units; it
     * stays 0 when no arguments were saved.
     */
    private int mTopMargin;

    /**
     * Copies the families, id and current selection from the chooser; it sets no arguments, so
     * mTopMargin stays 0 unless saveArgs is also called.
     */
    public static FontChooserDialogFragment newInstance(TextAppearanceFontChooser fontChooser) {
        FontChooserDialogFragment f = new FontChooserDialogFragment();
        f.setFontFamilies(fontChooser.getFontFamilies());
        f.setFontChooserId(fontChooser.getId());
        f.setSelectedFontFamily(fontChooser.getSelectedFontFamily());
        return f;
    }

    /**
     * Replaces any existing arguments with a bundle that holds only the top margin, which onCreate
     * reads back.
     */
    protected static void saveArgs(Fragment f, int topMargin) {
        Bundle args = new Bundle();
        args.putInt("topMargin", topMargin);
        f.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTopMargin = args.getInt("topMargin");
        }
        // A dialog that the system recreates is not built by newInstance, so its families, id and
        // selection come back from the saved state, and the activity is its listener again.
        if (savedInstanceState != null) {
            mFontFamilies = savedInstanceState.getStringArrayList("fontFamilies");
            mFontChooserId = savedInstanceState.getString("fontChooserId");
            mSelectedFontFamily = savedInstanceState.getString("selectedFontFamily", "");
        }
        // A listener set explicitly before onCreate takes priority over the activity.
        if (mFontChooserListener == null && getActivity() instanceof OnFontChooserListener) {
            mFontChooserListener = (OnFontChooserListener) getActivity();
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setDimBackground(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is copied into an ArrayList because putStringArrayList takes only that type; a
        // null list is saved as null.
        outState.putStringArrayList("fontFamilies", mFontFamilies != null ? new ArrayList<>(mFontFamilies) : null);
        outState.putString("fontChooserId", mFontChooserId);
        outState.putString("selectedFontFamily", mSelectedFontFamily);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by this point, so its gravity and size can be applied here.
        setDialogPosition();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_with_buttons, container, false);

        LinearLayout mainView = view.findViewById(R.id.mainView);

        String bgColorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue(getBodyStyleName(), "background-color");
        int bgColor = GraphicsUtils.parseColor(bgColorStr, Color.WHITE);

        // A height of 0 with weight 1 makes the list take the space the buttons leave, and index 0
        // places it above the other children of mainView.
        RecyclerView fontListView = new RecyclerView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Sets a 6 dp margin on every side of the list.
        layoutParams.setMargins(dpToPixels(6), dpToPixels(6), dpToPixels(6), dpToPixels(6));
        fontListView.setLayoutParams(layoutParams);
        mainView.addView(fontListView, 0);
        fontListView.setHasFixedSize(true);
        fontListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        FontListAdapter fontListAdapter = new FontListAdapter(fontListView, getActivity(), getAppDefinition(), getFontFamilies());
        fontListAdapter.setTextColor(getFontNameColor());
        fontListAdapter.setTickColor(getActiveControlColor());
        fontListAdapter.setSelectedFontFamily(getSelectedFontFamily());
        // A click only records the family; nothing is reported until OK is pressed.
        fontListAdapter.setClickListener(new FontListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, String fontFamily) {
                mSelectedFontFamily = fontFamily;
            }
        });
        fontListView.setAdapter(fontListAdapter);

        view.setBackgroundColor(bgColor);

        // getDialog can return null, so the cancel-on-outside-touch setting is applied only when a
        // dialog exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        }

        initButtons(view);

        return view;
    }

    private void initButtons(View view) {
        // A null typeface leaves both buttons with their default font, while the colour is always
        // applied.
        Style style = getAppDefinition().getAppConfig().getCopyOfStyleWithInterfaceFont("ui.dialog.button");
        Typeface btnTypeface = getFontManager().loadFontTypeface(getContext(), getAppDefinition(), style);
        int btnColor = getStyleColor("ui.dialog.button", "color");

        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setText(getString("Button_OK"));
        if (btnTypeface != null) {
            btnOK.setTypeface(btnTypeface);
        }
        btnOK.setAllCaps(false);
        btnOK.setTextColor(btnColor);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK goes through onCloseDialog so that subclasses can change what closing
                // reports.
                onCloseDialog();
            }
        });
        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setText(getString("Button_Cancel"));
        if (btnTypeface != null) {
            btnCancel.setTypeface(btnTypeface);
        }
        btnCancel.setAllCaps(false);
        btnCancel.setTextColor(btnColor);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private int getFontNameColor() {
        return getColor("TextColor", Color.BLACK);
    }

    private int getActiveControlColor() {
        return getColor("SliderProgressColor", Color.GRAY);
    }

    /**
     * Looks up the named colour in the current colour theme and passes it to parseColor with the
     * given default, for example black when "TextColor" cannot be used.
     */
    private int getColor(String colorName, int defaultColor) {
        AppConfig config = getAppDefinition().getAppConfig();
        String colorStr = config.getColorDefs().getColorStringFromName(colorName, config.getCurrentColorTheme());
        return GraphicsUtils.parseColor(colorStr, defaultColor);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogPosition();
    }

    protected String getBodyStyleName() {
        return "body.settings-list";
    }

    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    /**
     * Dismisses first and then passes the chooser id with the family, so one listener can tell
     * several choosers apart.
     */
    protected void onCloseDialog() {
        dismiss();
        if (mFontChooserListener != null) {
            mFontChooserListener.onFontChosen(getFontChooserId(), getSelectedFontFamily());
        }
    }

    /**
     * Takes gravity, width and height from overridable getters; the dim flag is cleared only when
     * dimming is off and is otherwise left unchanged.
     */
    protected void setDialogPosition() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = getDialogGravity();
                wlp.width = getDialogWidth();
                wlp.height = getDialogHeight();
                window.setAttributes(wlp);
                if (!isDimBackground()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }
    }

    /**
     * For example, a content width of 1080 gives 972 in portrait, and a width of 2000 gives 1000
     * in landscape.
     */
    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
        return isScreenPortrait() ? (int) (screenWidth * 0.9) : (int) (screenWidth * 0.5);
    }

    /**
     * The top margin is removed before the ratio is applied; for example, a height of 2000 with a
     * margin of 200 gives 900 in portrait and 1440 in landscape.
     */
    protected int getDialogHeight() {
        int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
        screenHeight -= mTopMargin;
        return isScreenPortrait() ? (screenHeight / 2) : (int) (screenHeight * 0.8);
    }

    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    public void setFontChooserListener(OnFontChooserListener listener) {
        mFontChooserListener = listener;
    }

    public String getSelectedFontFamily() {
        return mSelectedFontFamily;
    }

    public void setSelectedFontFamily(String fontFamily) {
        mSelectedFontFamily = fontFamily;
    }

    public void setFontFamilies(List<String> fontFamilies) {
        mFontFamilies = fontFamilies;
    }

    public List<String> getFontFamilies() {
        return mFontFamilies;
    }

    public String getFontChooserId() {
        return mFontChooserId;
    }

    public void setFontChooserId(String id) {
        mFontChooserId = id;
    }
}
