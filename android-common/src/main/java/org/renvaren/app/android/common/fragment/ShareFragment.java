/*
 * Builds a share screen with an image at the top, followed by up to three buttons. Each button is
 * added only when the app config lists its feature. Each button logs an analytics share event and
 * then starts the matching SharingManager share: a store link, a download link or the APK file.
 * Colors come from style properties. updateColorTheme reapplies the background, the image tint and
 * the button colors on the existing view, so a theme change needs no rebuild. The image is
 * hue-rotated from a reference color toward the action bar's background hue; when that hue is 0, a
 * grey drawable is used instead.
 */
package org.renvaren.app.android.common.fragment;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.ColorFilterGenerator;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ShareFragment extends CommonViewerFragment {

    private static final String LOG_TAG_ANALYTICS = "AB-Analytics";
    private static final String SHARE_TYPE_LINK = "share-link";
    private static final String SHARE_TYPE_FILE = "share-file";
    private static final String SHARE_TYPE_DOWNLOAD_LINK = "share-download-link";

    /**
     * Kept so updateColorTheme can retint the image after the view is built.
     */
    private ImageView mShareImageView;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public int getPageMode() {
        return 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        LinearLayout layout = view.findViewById(R.id.base_layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        // add an image beginning at top of the layout
        mShareImageView = createImageView();
        // Inserted at position 0 so the image sits above the buttons, which are inserted starting
        // at position 1.
        layout.addView(mShareImageView, 0);
        mShareImageView.requestLayout();
        // add the sharing button(s) starting below image
        addNativeButtons(layout, 1);
        view.setBackgroundColor(getBackgroundColor());
        return view;
    }

    @Override
    public void updateColorTheme() {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(getBackgroundColor());
            updateImageView(mShareImageView);
            updateButtonColors(view);
        }
    }

    private void addNativeButtons(LinearLayout layout, int index) {
        Typeface typeface = getTypefaceUsingInterfaceFont(getAppDefinition(), "ui.share.button");
        // Advanced after each added button, so buttons keep the order store link, download link,
        // APK file without gaps; e.g. with only share-app-link and share-apk-file enabled they
        // land at positions 1 and 2.
        int verticalIndex = index;
        // add share app link button (if config has share-app-link feature)
        if (getAppDefinition().getAppConfig().hasFeature("share-app-link")) {
            Button btnShareLink = createButton();
            btnShareLink.setText(getButtonText("Share_App_Link"));
            btnShareLink.setTypeface(typeface);
            layout.addView(btnShareLink, verticalIndex);
            verticalIndex += 1;
            btnShareLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareLinkToApp();
                }
            });
        }
        // add share apk link button (if config has share-download-app-link feature)
        if (getAppDefinition().getAppConfig().hasFeature("share-download-app-link")) {
            Button btnShareApkLink = createButton();
            btnShareApkLink.setText(getButtonText("Share_Apk_Link"));
            btnShareApkLink.setTypeface(typeface);
            layout.addView(btnShareApkLink, verticalIndex);
            verticalIndex += 1;
            btnShareApkLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareLinkToDownloadApk();
                }
            });
        }
        // add share apk file button (if config has share-apk-file feature)
        if (getAppDefinition().getAppConfig().hasFeature("share-apk-file")) {
            Button btnShareApk = createButton();
            btnShareApk.setText(getButtonText("Share_Apk_File"));
            btnShareApk.setTypeface(typeface);
            layout.addView(btnShareApk, verticalIndex);
            btnShareApk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApkFile();
                }
            });
        }
    }

    /**
     * Applies the style's text-transform for share buttons; only "uppercase" and "lowercase" (any
     * case) change the text, and any other or blank value leaves it as the string resource gives
     * it.
     */
    private String getButtonText(String stringId) {
        String text = getString(stringId);
        String transform = getAppDefinition().getAppConfig().getStylePropertyValue("ui.share.button", "text-transform");
        if (StringUtils.isNotBlank(transform)) {
            if (transform.equalsIgnoreCase("uppercase")) {
                text = text.toUpperCase();
            } else if (transform.equalsIgnoreCase("lowercase")) {
                text = text.toLowerCase();
            }
        }
        return text;
    }
    
    private ImageView createImageView() {
        // Side margin is 6% of the full screen width, e.g. 1080 px gives 64 px. Portrait uses the
        // same top margin and a wrapped height; landscape uses 16dp and a third of the screen
        // height so the image leaves room for the buttons.
        int margin = (int) (getScreenFullWidth() * 0.06);
        int topMargin = isScreenPortrait() ? margin : dpToPixels(16);
        int height = isScreenPortrait() ? ViewGroup.LayoutParams.WRAP_CONTENT : getScreenFullHeight() / 3;
        ImageView imgView = new ImageView(getActivity());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        layout.setMargins(margin, topMargin, margin, topMargin);
        layout.gravity = Gravity.CENTER;
        imgView.setLayoutParams(layout);
        // Lets the image scale within the set height while keeping its aspect ratio.
        imgView.setAdjustViewBounds(true);
        updateImageView(imgView);
        return imgView;
    }

    private void updateImageView(ImageView imgView) {
        if (imgView != null) {
            int originalImgColor = Color.rgb(45, 78, 107);
            int originalImgHue = (int)GraphicsUtils.colorHue(originalImgColor);
            int color = getStyleColor("ui.bar.action", "background-color");
            int hue = (int)GraphicsUtils.colorHue(color);
            // The hue is truncated to an int, so any hue below 1 selects the grey drawable with no
            // filter.
            if (hue > 0) {
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.app_sharing, null);
                imgView.setImageDrawable(d);
                // Rotation is the difference between the action bar hue and the reference image
                // hue, e.g. a bar hue of 260 against a reference of 200 rotates by 60.
                int rotation = hue - originalImgHue;
                // Only the last argument, the hue rotation, is non-zero.
                ColorFilter filter = ColorFilterGenerator.adjustColor(0, 0, 0, rotation);
                imgView.setColorFilter(filter);
            } else {
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.app_sharing_grey, null);
                imgView.setImageDrawable(d);
                imgView.clearColorFilter();
            }
        }
    }

    private Button createButton() {
        Button btn = new Button(getActivity());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(dpToPixels(4), dpToPixels(4), dpToPixels(4), dpToPixels(4));
        layout.gravity = Gravity.CENTER;
        btn.setLayoutParams(layout);
        btn.setPadding(dpToPixels(16),dpToPixels(4),dpToPixels(16),dpToPixels(4));
        btn.setGravity(Gravity.CENTER);

        updateButtonColors(btn);
        // Turning off all-caps keeps getButtonText's transform as the only case change on the
        // label.
        btn.setAllCaps(false);  // don't convert text
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return btn;
    }

    /**
     * Walks the view tree recursively so every Button, however deeply nested, is recolored on a
     * theme change.
     */
    private void updateButtonColors(View view) {
        if (view instanceof Button) {
            updateButtonColors((Button)view);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i=0; i<vg.getChildCount(); i++) {
                updateButtonColors(vg.getChildAt(i));
            }
        }
    }

    /**
     * Falls back to white background and black text when the style has no value; a new
     * rounded-corner drawable is built on each call.
     */
    private void updateButtonColors(Button btn) {
        // set colors
        int backColor = getStyleColor("ui.share.button", "background-color", Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPixels(2));
        shape.setColor(backColor);
        btn.setBackground(shape);
        int textColor = getStyleColor("ui.share.button", "color", Color.BLACK);
        btn.setTextColor(textColor);
    }

    private void shareLinkToApp() {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        // The analytics event is recorded before the share is started.
        trackShareApp(SHARE_TYPE_LINK);
        mgr.shareLinkToAppOnGooglePlay();
    }

    private void shareLinkToDownloadApk() {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        trackShareApp(SHARE_TYPE_DOWNLOAD_LINK);
        mgr.shareLinkToDownloadApk();
    }

    public void shareApkFile() {
        boolean canContinue = true;
        // The storage permission is checked only when scoped storage is not in use.
        if (!FileManager.isUsingScopedStorage()) {
            PermissionManager pm = new PermissionManager(this.getActivity());
            if (!pm.checkPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE)) {
                pm.requestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE, 203);
                // When the permission had to be requested, sharing does not run on this call.
                canContinue = false;
            }
        }
        if (canContinue) {
            SharingManager mgr = new SharingManager(this.getActivity(), getAppDefinition());
            trackShareApp(SHARE_TYPE_FILE);
            mgr.shareApkFile();
        }
    }

    /**
     * Does nothing unless analytics is enabled in the app config. Otherwise it logs the share
     * type, app name and version, and sends an event carrying the same three attributes.
     */
    private void trackShareApp(String shareType) {
        AppDefinition app = getAppDefinition();
        if (app.getAppConfig().getAnalytics().isEnabled()) {
            String appName = app.getAppName();
            String appVersion = app.getVersionName();
            Log.i(LOG_TAG_ANALYTICS, String.format("SharingManager::TrackShare: type=%s, name=%s, version=%s", shareType, appName, appVersion));
            AnalyticsEventShareApp event = new AnalyticsEventShareApp();
            event.withAttribute("shareAppName", appName)
                    .withAttribute("shareAppVersion", appVersion)
                    .withAttribute("shareType", shareType);
            getAppApplication().getAnalyticsManager().trackShareApp(event);
        }
    }
}
