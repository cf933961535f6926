/*
 * Shows an image from the app's assets on black, with a translucent toolbar that appears and
 * disappears together with the system bars. onCreate reads the "image-filename" and "fullscreen"
 * extras, decodes the asset into a TouchImageView, builds the toolbar and then applies the
 * starting bar state. A confirmed single tap toggles bars and toolbar, using the toolbar's
 * visibility as the state. The toolbar's inset listener keeps it below the status bar and sizes a
 * scrim to the status bar height.
 */
package org.renvaren.app.android.common;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.components.TouchImageView;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageViewerActivity extends CommonBaseActivity {
	private RelativeLayout mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		View layoutView = getLayoutInflater().inflate(R.layout.activity_image_viewer, null);
		setContentView(layoutView);
		initSystemBarAndInsets(layoutView);
		layoutView.setBackgroundColor(Color.BLACK);

		TouchImageView imgView = (TouchImageView) layoutView.findViewById(R.id.imgView);
		// Double-tap callbacks return false so those events are not marked handled here; only a
		// confirmed single tap toggles the bars.
		imgView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleSystemBars();
				return false;
			}
		});

		// Full-screen is the default when there are no extras or no "fullscreen" flag.
		boolean fullScreen = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String imageFilename = extras.getString("image-filename");
			fullScreen = extras.getBoolean("fullscreen", true);
			// A missing or blank filename leaves the image view empty.
			if (StringUtils.isNotBlank(imageFilename)) {
				Bitmap bitmap = getBitmapFromAsset(imageFilename);
				imgView.setImageBitmap(bitmap);
			}
		}

		// Must run before hideSystemBars or showSystemBars, because both use mToolbar, which
		// initToolbar assigns.
		initToolbar();
		if (fullScreen) {
			hideSystemBars();
		} else {
			showSystemBars();
		}
	}

	private void initToolbar() {
		mToolbar = findViewById(R.id.toolbar);
		View scrim = findViewById(R.id.statusBarScrim);
		// Alpha 128 out of 255 gives a black toolbar at about half opacity.
		mToolbar.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
		updateButtonImage(R.id.btnBack, R.drawable.ic_arrow_back_black_24);
		updateButtonImage(R.id.btnFullscreen, R.drawable.ic_fullscreen_black_24);

		ViewCompat.setOnApplyWindowInsetsListener(mToolbar, new androidx.core.view.OnApplyWindowInsetsListener() {
			@NotNull
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NotNull View v, @NotNull WindowInsetsCompat insets) {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				int topInset = systemBars.top;

				// Pad only left/right here; top handled by margin
				v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, v.getPaddingBottom());

				// Physically push toolbar below status bar
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				// Layout params are reassigned only when the value differs, because
				// setLayoutParams triggers a new layout on every inset pass.
				if (lp.topMargin != topInset) {
					lp.topMargin = topInset;
					v.setLayoutParams(lp);
				}

				// Match scrim height to the status bar inset
				ViewGroup.LayoutParams lpSc = scrim.getLayoutParams();
				// With a visible 63 px status bar, both the toolbar margin and the scrim height
				// become 63; when the bars are hidden their inset is 0, so both collapse to 0.
				if (lpSc.height != topInset) {
					lpSc.height = topInset;
					scrim.setLayoutParams(lpSc);
				}

				return insets;
			}
		});
	}

	protected void initSystemBarAndInsets(View layoutView) {
		Window window = getWindow();

		// Let content live edge-to-edge beneath system bars
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Transparent system bars on older versions
		if (Build.VERSION.SDK_INT < 35) {
			//noinspection deprecation
			window.setStatusBarColor(Color.TRANSPARENT);
			//noinspection deprecation
			window.setNavigationBarColor(Color.TRANSPARENT);
		}

		// Light/dark icons
		WindowInsetsControllerCompat controller =
				WindowCompat.getInsetsController(getWindow(), layoutView);
		// Passing false selects light status bar icons, which suit the black background.
		controller.setAppearanceLightStatusBars(false); // light icons on dark bars
	}

	private void updateButtonImage(int buttonId, int imgResId) {
		Drawable btnImage = ResourcesCompat.getDrawable(getResources(), imgResId, null);
		Drawable coloredImage = GraphicsUtils.setTint(btnImage, Color.WHITE);
		ImageButton button = (ImageButton) findViewById(buttonId);
		button.setImageDrawable(coloredImage);
		// Resolves the theme's selectableItemBackground to a resource id, with 0 when it is
		// absent, for the standard touch feedback; the TypedArray is recycled once read.
		int[] attrs = new int[]{android.R.attr.selectableItemBackground};
		TypedArray typedArray = obtainStyledAttributes(attrs);
		int backgroundResource = typedArray.getResourceId(0, 0);
		button.setBackgroundResource(backgroundResource);
		typedArray.recycle();

		// Both buttons share this handler: Back finishes the activity, and any other id, here the
		// fullscreen button, hides the bars.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.btnBack) {
					finish();
				} else {
					hideSystemBars();
				}
			}
		});
	}

	private void toggleSystemBars() {
		// The toolbar's visibility serves as the only record of whether the bars are currently
		// shown.
		if (mToolbar.getVisibility() == View.VISIBLE) {
			hideSystemBars();
		} else {
			showSystemBars();
		}
	}

	private void hideSystemBars() {
		hideStatusBar();
		hideNavigationBar();
		mToolbar.setVisibility(View.INVISIBLE);
		// Requesting insets again reruns the toolbar listener, so its margin and the scrim follow
		// the new bar state.
		ViewCompat.requestApplyInsets(mToolbar);
	}

	private void showSystemBars() {
		showStatusBar();
		showNavigationBar();
		mToolbar.setVisibility(View.VISIBLE);
		ViewCompat.requestApplyInsets(mToolbar);
	}

	private Bitmap getBitmapFromAsset(String imageFilename) {
		AssetManager assetManager = getAssets();

		InputStream istr = null;
		try {
			String assetPath = imageFilename;
			if (assetPath.startsWith("file:///android_asset/")) {
				assetPath = assetPath.substring("file:///android_asset/".length());
			}
			istr = assetManager.open(assetPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening failed, istr is still null and BitmapFactory returns null, so the view shows
		// no image.
		return BitmapFactory.decodeStream(istr);
	}
}
