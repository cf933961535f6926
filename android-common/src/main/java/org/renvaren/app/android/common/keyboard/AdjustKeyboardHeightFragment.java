/*
 * Shows a full-screen dialog where the user drags a sample keyboard image to set the keyboard
 * height for the current orientation, storing each height through KeymanKeyboardManager.
 * onCreateView reads the stored height and orientation, sizes the sample through
 * refreshSampleKeyboard, and attaches a touch listener that clamps each drag and saves the height
 * when the finger lifts. Rotating saves the height under the orientation just left and reloads the
 * one for the new orientation. On back or dismiss, notifyHeightChange saves once, writes a
 * portrait/landscape percentage string to the preference picked by the "setting-index" argument,
 * and posts it as a fragment result; onPause saves the height if that has not happened yet.
 */
package org.renvaren.app.android.common.keyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.OnSettingChangeListener;
import org.renvaren.app.android.common.fragment.CommonAdjustKeyboardHeightFragment;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;

public class AdjustKeyboardHeightFragment extends CommonAdjustKeyboardHeightFragment {
    private static final String TAG = "AdjustKbdHeight";
    public static final String adjustKeyboardHeightKey = "AdjustKeyboardHeight";

    private Button backButton = null;
    private Button resetButton = null;
    private ImageView sampleKeyboard = null;

    /**
     * Pixel height currently shown by the sample keyboard; it is what gets saved on finger
     * release, pause, rotation and dismiss.
     */
    private int currentHeight = 0;
    // The orientation currentHeight belongs to.
    private int currentOrientation = 0;
    /**
     * The keyboard container's own layout params object, so changing its height in
     * refreshSampleKeyboard resizes the container once a layout is requested.
     */
    private ViewGroup.LayoutParams layoutParams;
    private OnSettingChangeListener mChangeListener;
    private Integer mTopMargin = 0;
    private int settingIndex = -1;
    /**
     * Filled in onCreateView; while it is still 0, applyStatusBarColor looks the colour up from
     * the style itself.
     */
    private int appBarBackColor;
    /**
     * Set once by notifyHeightChange, so a back press followed by onDismiss notifies only once and
     * onPause stops saving after that.
     */
    private boolean hasNotifiedChange = false;

    public void setChangeListener(OnSettingChangeListener listener) {
        mChangeListener = listener;
    }

    public AdjustKeyboardHeightFragment() {
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    /**
     * The setting index goes into the arguments, where getUserPreferenceSetting reads it to find
     * the preference that receives the percentage string.
     */
    public static AdjustKeyboardHeightFragment newInstance(int settingIndex, OnSettingChangeListener listener) {
        AdjustKeyboardHeightFragment f = new AdjustKeyboardHeightFragment();
        Bundle args = new Bundle();
        args.putInt("setting-index", settingIndex);
        f.setArguments(args);
        f.setChangeListener(listener);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to fill the screen; both checks cover a fragment that has no
        // dialog or no window yet.
        if (getDialog()!=null && getDialog().getWindow()!=null) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        applyStatusBarColor();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on resume as well as on start, so returning to the dialog restores the status
        // bar look.
        applyStatusBarColor();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the dragged height when the app goes to the background before a back press or
        // dismiss has saved it.
        if (!hasNotifiedChange && getContext() != null) {
            applyCurrentHeight();
        }
    }

    @Nullable
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Get the view to display
        View view = inflater.inflate(R.layout.fragment_adjust_keyboard_height, container, false);

        // Set the background color for the layout
        int backgroundColor = getStyleColor("ui.dialog", "background-color");
        view.setBackgroundColor(backgroundColor);

        // Get useful contexts for the view
        final Context context = getContext();

        // Apply action bar color for the top bar (status bar scrim and toolbar)
        appBarBackColor = getStyleColor("ui.bar.action", "background-color");
        View statusBarScrim = view.findViewById(R.id.status_bar_scrim);
        Toolbar toolbar = view.findViewById(R.id.list_toolbar);

        // Clear Toolbar title for custom view
        toolbar.setTitle(null);

        // Set the title text via TextView
        TextView title = view.findViewById(R.id.bar_title);
        title.setText(getString("Settings_Resize_Keyboard"));

        // Handle Window Insets for edge-to-edge support
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply bottom padding to the view (root padding)
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);

            // Apply top inset to status bar scrim
            if (statusBarScrim != null) {
                ViewGroup.LayoutParams lp = statusBarScrim.getLayoutParams();
                lp.height = systemBars.top;
                statusBarScrim.setLayoutParams(lp);

                statusBarScrim.setBackgroundColor(appBarBackColor);

                // Hide the scrim when there is no top inset
                statusBarScrim.setVisibility(systemBars.top > 0 ? View.VISIBLE : View.GONE);
            }

            // Apply top margin to toolbar
            ViewGroup.LayoutParams toolbarLp = toolbar.getLayoutParams();
            if (toolbarLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbarLp;
                mlp.topMargin = systemBars.top;
                toolbar.setLayoutParams(mlp);
            }

            // Consuming the insets stops child views from applying the same system bar insets a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });

        toolbar.setBackgroundColor(appBarBackColor);
        title.setTextColor(ContextCompat.getColor(context, R.color.white));

        // Hide the accent bar
        View accentBar = view.findViewById(R.id.bar_accent);
        if (accentBar != null) {
            accentBar.setVisibility(View.GONE);
        }

        // Get the back button and assign an OnClick handler that exits this view
        Button bkButton = view.findViewById(R.id.btnBack);
        bkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(context); }
        });

        // Add a back arrow icon to the back button
        Drawable backIcon = GraphicsUtils.getDrawableWithColor(context, R.drawable.ic_arrow_back_black_24, Color.WHITE);
        bkButton.setCompoundDrawablesWithIntrinsicBounds(null, backIcon, null, null);
        bkButton.setBackgroundColor(Color.TRANSPARENT);

        // Add instructional text
        TextView drag = view.findViewById(R.id.drag_the_keyboard);
        drag.setText( getString("Settings_Resize_Drag_The_Keyboard") );

        TextView rotate = view.findViewById(R.id.rotate_the_device);
        rotate.setText( getString("Settings_Resize_Rotate_the_Device") );

        // Setup the sample keyboard for resizing
        final View keyboardContainer = view.findViewById(R.id.keyboard_container);
        final View resizeHandle = view.findViewById(R.id.resize_handle);
        // The keyboard container must be an ImageView in the layout for this cast to work.
        sampleKeyboard = (ImageView) keyboardContainer;
        layoutParams = keyboardContainer.getLayoutParams();
        // Starts from the height already stored for the current orientation, so the sample opens
        // at the size the user last chose.
        currentHeight = KeymanKeyboardManager.getKeyboardHeight(context);
        currentOrientation = KeymanKeyboardManager.getOrientation(context);
        refreshSampleKeyboard(context);

        // Set the reset button action and style
        resetButton = view.findViewById(R.id.reset_to_defaults);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A height of 0 resets the keyboard to its default height
                KeymanKeyboardManager.applyKeyboardHeight(context, 0);
                // Reads the height back because after a reset the stored value is the default
                // rather than the 0 passed in.
                currentHeight = KeymanKeyboardManager.getKeyboardHeight(context);
                refreshSampleKeyboard(context);
            }
        });
        resetButton.setText(getString("Settings_Resize_Reset_To_Defaults"));
        resetButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        resetButton.setBackgroundColor(appBarBackColor);

        // Add an onTouch listener for the keyboard container to allow dragging
        // This sets the keyboard height for portrait/landscape modes.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event){
                // DOWN and MOVE both recompute the height, so a single tap already moves the
                // keyboard's top edge to the finger.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        int[] location = new int[2];
                        keyboardContainer.getLocationOnScreen(location);
                        // Screen y of the container's bottom edge; the new height is the distance
                        // from the finger up to that edge.
                        int viewBottom = location[1] + keyboardContainer.getHeight();
                        int touchY = (int) event.getRawY();
                        currentHeight = viewBottom - touchY;
                        int defaultHeight = (int) context.getResources().getDimension(R.dimen.keyboard_height);
                        // Clamps to half to double the default height: with a 200 px default the
                        // range is 100 to 400, so a touch 450 px above the bottom gives 400.
                        currentHeight = Math.max(defaultHeight / 2, currentHeight);
                        currentHeight = Math.min(defaultHeight * 2, currentHeight);
                        refreshSampleKeyboard(context);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The height is stored only when the finger lifts; during the drag only
                        // the sample changes.
                        KeymanKeyboardManager.applyKeyboardHeight(context, currentHeight);
                        break;
                }
                // Returning true keeps the gesture, so the following MOVE and UP events arrive at
                // this listener.
                return true;
            }
        };
        // Both the handle and the keyboard image start a drag.
        resizeHandle.setOnTouchListener(touchListener);
        keyboardContainer.setOnTouchListener(touchListener);

        return view;
    }

    private void applyStatusBarColor() {
        // Status bar is transparent; icon appearance follows the app bar color
        int targetColor = (appBarBackColor != 0) ? appBarBackColor : getStyleColor("ui.bar.action", "background-color");
        // An app bar with luminance above 0.5 asks for the light status bar appearance, which
        // draws dark icons over the bright bar.
        boolean lightStatusIcons = ColorUtils.calculateLuminance(targetColor) > 0.5;

        Window dialogWindow = (getDialog() != null) ? getDialog().getWindow() : null;
        if (dialogWindow != null) {
            // Drawing system bar backgrounds and clearing the translucent flag are needed for the
            // transparent status bar colour to take effect.
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialogWindow.setStatusBarColor(Color.TRANSPARENT);
            new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView())
                    .setAppearanceLightStatusBars(lightStatusIcons);
        }

        // The activity window behind the dialog gets the same transparent status bar and icon
        // appearance.
        Activity activity = getActivity();
        if (activity != null) {
            Window activityWindow = activity.getWindow();
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activityWindow.setStatusBarColor(Color.TRANSPARENT);
            WindowCompat.getInsetsController(activityWindow, activityWindow.getDecorView())
                    .setAppearanceLightStatusBars(lightStatusIcons);
        }
    }

    // Updates the height of the sample keyboard
    private void refreshSampleKeyboard(Context context) {
        // Both are null until onCreateView has run, so earlier calls change nothing.
        if (layoutParams != null && sampleKeyboard != null) {
            layoutParams.height = currentHeight;
            sampleKeyboard.requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only once the view exists; before that there is no sample to update.
        if (sampleKeyboard != null)
        {
            Context context = getContext();
            // The orientation has already changed, so the height is saved for the orientation it
            // was shown in. Rotating the device therefore stores the height for the mode just
            // left, then loads the height for the new one.
            if (context != null && currentHeight > 0) {
                // Passes the saved orientation explicitly because the two-argument overload would
                // look up the new orientation.
                KeymanKeyboardManager.applyKeyboardHeight(context, currentHeight, currentOrientation);
            }
            currentOrientation = KeymanKeyboardManager.getOrientation(getContext());
            // Layout params are fetched again in case the view's params object was replaced.
            layoutParams = sampleKeyboard.getLayoutParams();
            currentHeight = KeymanKeyboardManager.getKeyboardHeight(getContext());
            refreshSampleKeyboard(getContext());
        }
    }

    ///////////////
    // Utilities //
    ///////////////

    private UserPreferenceSetting getUserPreferenceSetting() {
        UserPreferenceSetting prefSetting = null;
        Bundle args = getArguments();

        // Without arguments no preference is found and null is returned; a missing index reads as
        // 0.
        if (args!= null) {
            int index = args.getInt("setting-index");
            // The top margin is the "topMargin" argument plus 5, or 5 when that argument is
            // absent.
            mTopMargin = 5 + args.getInt("topMargin");
            prefSetting = getAppDefinition().getUserPreferenceSettings().get(index);
        }

        return prefSetting;
    }

    public void onBackPressed(Context context) {
        // Notifies before dismissing; the onDismiss that follows calls notifyHeightChange again
        // but the flag stops a second run.
        notifyHeightChange();
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        notifyHeightChange();
        super.onDismiss(dialog);
    }

    private void applyCurrentHeight() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        KeymanKeyboardManager.applyKeyboardHeight(context, currentHeight);
    }

    private void notifyHeightChange() {
        if (hasNotifiedChange) {
            return;
        }
        hasNotifiedChange = true;
        // Saves the current height first, then builds the percentage text from
        // KeymanKeyboardManager's heights.
        applyCurrentHeight();

        UserPreferenceSetting prefSetting = getUserPreferenceSetting();
        Context activity = getActivity();
        String percentages = KeymanKeyboardManager.createKeyboardString(activity, getString("Settings_Portrait"), getString("Settings_Landscape"));

        if (prefSetting != null) {
            prefSetting.setValue(percentages);
        }

        // Listeners registered on the parent fragment manager for "keyboard_height_request"
        // receive the percentage text under "keyboard_height_changed".
        Bundle result = new Bundle();
        result.putString("keyboard_height_changed", percentages);
        getParentFragmentManager().setFragmentResult("keyboard_height_request", result);
    }
}
