/*
 * Shows one image from the app's assets in a zoomable view on a black background, under an overlay
 * toolbar with back and fullscreen buttons. Intent extras name the asset and choose whether to
 * start fullscreen. The toolbar's visibility also records whether the system bars are shown:
 * hiding and showing always change bars and toolbar together, and a single tap reads that
 * visibility to switch between the two states.
 */
package org.renvaren.app.android.common;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.TouchImageView;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageViewerActivity extends CommonBaseActivity {

	private RelativeLayout mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.activity_image_viewer, null);
		setContentView(layout);

		layout.setBackgroundColor(Color.BLACK);

		// Only a confirmed single tap acts here; the double-tap callbacks do nothing.
		TouchImageView imgView = layout.findViewById(R.id.imgView);
		imgView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				toggleSystemBars();
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}
		});

		// Fullscreen is the default both when the intent has no extras and when the "fullscreen"
		// key is missing.
		boolean fullScreen = true;
		Bundle args = getIntent().getExtras();
		if (args != null) {
			String imageFilename = args.getString("image-filename");
			fullScreen = args.getBoolean("fullscreen", true);
			if (StringUtils.isNotBlank(imageFilename)) {
				Bitmap bitmap = getBitmapFromAsset(imageFilename);
				imgView.setImageBitmap(bitmap);
			}
		}

		// The toolbar must be looked up first, because hideSystemBars and showSystemBars both set
		// mToolbar's visibility.
		initToolbar();
		initStatusBar();
		if (fullScreen) {
			hideSystemBars();
		} else {
			showSystemBars();
		}
	}

	private void initStatusBar() {
	}

	private void initToolbar() {
		mToolbar = findViewById(R.id.toolbar);
		// An alpha of 128 out of 255 makes the toolbar about half-transparent black.
		mToolbar.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
		updateButtonImage(R.id.btnBack, R.drawable.ic_arrow_back_black_24);
		updateButtonImage(R.id.btnFullscreen, R.drawable.ic_fullscreen_black_24);
	}

	private void updateButtonImage(int buttonId, int imgResId) {
		Drawable btnImage = ResourcesCompat.getDrawable(getResources(), imgResId, null);
		Drawable coloredImage = GraphicsUtils.setTint(btnImage, Color.WHITE);

		ImageButton button = findViewById(buttonId);
		button.setImageDrawable(coloredImage);

		// Resolves the theme's selectableItemBackground to a resource id for the button's touch
		// feedback, with 0 as the fallback if the theme does not set it.
		int[] attrs = new int[] { android.R.attr.selectableItemBackground };

		// Obtain a typed array of attributes
		TypedArray typedArray = obtainStyledAttributes(attrs);
		// Extract the Drawable from the first element in array
		int backgroundResource = typedArray.getResourceId(0, 0);
		// Apply the drawable to the background of the button
		button.setBackgroundResource(backgroundResource);

		// Recycle the typed array
		typedArray.recycle();

		// Both buttons get this same listener code, so it branches on the clicked view's id: back
		// closes the activity, and any other button hides the bars.
		button.setOnClickListener(new View.OnClickListener() {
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
		if (mToolbar.getVisibility() == View.VISIBLE) {
			hideSystemBars();
		} else {
			showSystemBars();
		}
	}

	private void hideSystemBars() {
		hideStatusBar();
		hideNavigationBar();
		// hide the toolbar along with the system bars
		mToolbar.setVisibility(View.INVISIBLE);
	}

	private void showSystemBars() {
		showStatusBar();
		showNavigationBar();
		// show the toolbar along with the system bars
		mToolbar.setVisibility(View.VISIBLE);
	}

	private Bitmap getBitmapFromAsset(String imageFilename) {
		AssetManager assetManager = getAssets();
		InputStream istr = null;
		try {
			// If opening fails, the trace is printed and istr stays null, and that null is then
			// passed to decodeStream.
			istr = assetManager.open(imageFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(istr);
	}
}
