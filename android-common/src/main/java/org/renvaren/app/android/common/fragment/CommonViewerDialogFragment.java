/*
 * Base for dialogs that show HTML in a web viewer placed inside the dialog_about layout, with an
 * optional close button. A caller stores a top margin in the arguments with saveArgs. onCreate
 * reads it back, and getDialogHeight subtracts it from the screen content height, so by default
 * the dialog fills the screen below that margin, anchored to the bottom. Each start and each
 * configuration change resizes the window and runs displayContent, a subclass hook, again. Link
 * taps in the viewer go through ViewerWebViewClient to handleUrlLink, which opens them with an
 * external intent.
 */
package org.renvaren.app.android.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;

public abstract class CommonViewerDialogFragment extends CommonDialogFragment {

	//region Member Variables
	/*--------------------------------------------------------------------------------------------
	Member Variables
	--------------------------------------------------------------------------------------------*/
	private WebViewer mWebViewer;
	/**
	 * Pixels left uncovered above the dialog. It stays zero when no arguments were set.
	 */
	private int mTopMargin;
	//endregion


	protected static void saveArgs(Fragment f, int topMargin ) {
		// Replaces any arguments f already had with a bundle holding only the top margin, so call
		// it before the fragment is added.
		Bundle args = new Bundle();
		args.putInt("topMargin", topMargin);
		f.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// A bundle without the key yields 0, giving a full-height dialog.
			mTopMargin = args.getInt("topMargin");
		}

		// Make a fragment get created in simplest way so that dialog doesn't come up with title
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The flag is read later in setDialogPosition to decide whether the default dimming stays.
		setDimBackground(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Sizing runs on every start, so coming back to the dialog reapplies gravity, width and
		// height before the content is drawn.
		setDialogPosition();
        displayContent();
	}

	
	//region Layout Creation Methods
	/*--------------------------------------------------------------------------------------------
	Layout Creation Methods
	--------------------------------------------------------------------------------------------*/
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load layout from XML
		View view = inflater.inflate(R.layout.dialog_about, container, false);

		// Add the viewer
		LinearLayout inside = (LinearLayout) view.findViewById(R.id.insideView);
		// The background comes from the subclass's body style, with white passed as the fallback
		// colour.
		String bgColorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue(getBodyStyleName(), "background-color");
		int bgColor = GraphicsUtils.parseColor(bgColorStr, Color.WHITE);
		mWebViewer = createWebViewer(bgColor);
		// A height of 0 with weight 1 makes the viewer take whatever height its siblings leave,
		// with a 6 dp margin on every side.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		layoutParams.setMargins(dpToPixels(6), dpToPixels(6), dpToPixels(6), dpToPixels(6));
		mWebViewer.setLayoutParams(layoutParams);
	    // Index 0 places the viewer ahead of the close button in the inside layout.
	    inside.addView((View) mWebViewer, 0);
		mWebViewer.addListener(new ViewerWebViewClient());
		
		// Disable zoom controls
		mWebViewer.disableZoomControls();
		mWebViewer.disableOverScroll();
		
		// Background color
		view.setBackgroundColor(bgColor);
		mWebViewer.setBackgroundColor(bgColor);

		// Setup the close button
		String fgColorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue("body", "color");
		// This text colour uses Color.parseColor with no fallback, which throws
		// IllegalArgumentException on a string it cannot parse.
		int fgColor = Color.parseColor(fgColorStr);
		getDialog().setCanceledOnTouchOutside(isCanceledOnTouchOutside());
		TextView btnClose = view.findViewById(R.id.btnOK);
		// When a subclass hides the button, GONE also removes its space, so the weighted viewer
		// grows into it.
		if (hasCloseButton()) {
			btnClose.setTextColor(fgColor);
			Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(getAppDefinition(), "ui.dialog.button", getAppApplication());
			getFontManager().setFontDetails(getAppDefinition(), btnClose, "ui.dialog.button", typeface);
			btnClose.setText(getString("Button_Close"));
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through the overridable hook, so subclasses can act before or instead
					// of dismissing.
					onCloseDialog();
				}
			});
		} else {
			btnClose.setVisibility(View.GONE);
		}

		return view;
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation changes the screen size, so the size is recomputed and the content is redrawn
		// for the new shape.
		setDialogPosition();
		displayContent();
	}
	//endregion
	
	
	//region Override Methods
	/*--------------------------------------------------------------------------------------------
	Override Methods
	--------------------------------------------------------------------------------------------*/
	protected String getBodyStyleName() {
		return "body.about";
	}
	protected boolean isCanceledOnTouchOutside() {
		return true;
	}
	protected boolean hasCloseButton() {
		return true;
	}

	protected void onCloseDialog() {
		dismiss();
	}

	protected void displayContent() {
		// override if needed
	}
	//endregion

	
	//region Helper Methods
	/*--------------------------------------------------------------------------------------------
	Helper Methods
	--------------------------------------------------------------------------------------------*/
	protected WebViewer getViewer() {
		return mWebViewer;
	}

	/**
	 * Does nothing until both the dialog and its window exist.
	 */
	protected void setDialogPosition() {
        // Set the size of the dialog
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowManager.LayoutParams params = window.getAttributes();
				params.gravity = getDialogGravity();
				params.width = getDialogWidth();
				params.height = getDialogHeight();
				window.setAttributes(params);
				// Dialog windows dim behind by default. The flag is cleared only when dimming is
				// off, and onCreate turns dimming on, so a subclass must switch it off afterwards
				// for an undimmed dialog.
				if (!isDimBackground()) {
					// NOTE: clearFlags is to remove default behavior of dialog showing as dimmed
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
			}
		}
	}
    protected int getDialogWidth() {
		return GraphicsUtils.getScreenContentWidth(getActivity());
	}
	protected int getDialogHeight() {
		int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
		// For example, a screen content height of 2000 px with a top margin of 300 gives a 1700 px
		// dialog.
		return screenHeight - mTopMargin;
	}
	protected int getDialogGravity() {
		return Gravity.BOTTOM;
	}
	//endregion


	//region Methods - Handle Url Link click
	/*--------------------------------------------------------------------------------------------
	Methods - Handle Url Link click
	--------------------------------------------------------------------------------------------*/
	@SuppressLint("DefaultLocale")
	protected void handleUrlLink(String url) {
		Activity activity = getActivity();
		if (activity != null) {
			String gotoUrl = url;
			if (!(gotoUrl.startsWith("http://") || gotoUrl.startsWith("https://") || gotoUrl.startsWith("mailto:") || gotoUrl.startsWith("tel:"))) {
				gotoUrl = "http://" + gotoUrl;
			}
			if (gotoUrl.toLowerCase().startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// The dial intent gets the untouched url, so the phone number is passed exactly as
				// the link gave it.
				intent.setData(Uri.parse(url)); // use original url for phone number
				activity.startActivity(intent);

			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(gotoUrl));
				activity.startActivity(intent);
			}
		}
	}
	//endregion

	protected void doOnPageLoadingFinished() {
	}

	//region Class - ViewerWebViewClient
	/*--------------------------------------------------------------------------------------------
	Class - ViewerWebViewClient
	--------------------------------------------------------------------------------------------*/
	protected class ViewerWebViewClient extends WebViewerListener {

        //region Methods - Handle Url Link click
		/*----------------------------------------------------------------------------------------
		Methods - Handle Url Link click
        ----------------------------------------------------------------------------------------*/
		@Override
		public void onLinkPressed(String url) {
			// Every link tap in the dialog viewer is routed to the overridable handleUrlLink.
			handleUrlLink(url);
		}
		//endregion

		@Override
		public void onPageLoadingFinished() {
			// Forwards the page-load event to the empty hook above, which subclasses can override.
			doOnPageLoadingFinished();
		}
	}
	//endregion
}
