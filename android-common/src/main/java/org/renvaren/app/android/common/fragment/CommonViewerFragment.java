/*
 * Base fragment that hosts a web viewer inside a layout and renders content into it. onCreateView
 * inflates the layout and finds base_layout and its viewerContainer. It inserts a new viewer with
 * margins from getPaddingDp, colours the view from the body style, and then calls displayContent,
 * which subclasses override to load their page. Viewer events pass through ViewerWebViewClient to
 * the handleLinkPressed and onViewerScrolled hooks. The viewer exists only from onCreateView until
 * onDestroyView releases and clears it, and hasViewer is the check for that.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;

public class CommonViewerFragment extends CommonBaseFragment {

    private WebViewer mWebViewer;
    private LinearLayout mLayout;

	//region Constructor
	/*--------------------------------------------------------------------------------------------
	Constructor
	--------------------------------------------------------------------------------------------*/
	public CommonViewerFragment() {
	}
	//endregion

	
	//region Fragment LifeCycle Methods
	/*--------------------------------------------------------------------------------------------
	Fragment LifeCycle Methods
	--------------------------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load layout from XML
		View view = inflater.inflate(getLayoutResourceId(), container, false);
		// Any layout from getLayoutResourceId must contain a LinearLayout base_layout holding a
		// LinearLayout viewerContainer; otherwise the casts or lookups fail.
		mLayout = (LinearLayout)view.findViewById(R.id.base_layout);
		initLeftAndRightInsets(mLayout);

		// Add the viewer
		LinearLayout viewerContainer = (LinearLayout)mLayout.findViewById(R.id.viewerContainer);
		// The viewer is added before displayContent runs below, because subclasses load their page
		// through getViewer.
		addViewer(viewerContainer);
		
		// Set bg color
		view.setBackgroundColor(getBackgroundColor());
		
		// Add the content
		displayContent();
		
		return view;
	}

	protected int getLayoutResourceId() {
		return R.layout.fragment_base;
	}
	//endregion
	
	
	//region Layout Creation Methods
	/*--------------------------------------------------------------------------------------------
	Layout Creation Methods
	--------------------------------------------------------------------------------------------*/
	protected LinearLayout getContainerLayout() {
		return mLayout;
	}

	protected void addViewer(LinearLayout layout) {
		// Add the viewer
		mWebViewer = createWebViewer(getBackgroundColor());
		// The viewer fills its container, inset by the getPaddingDp margins after conversion with
		// dpToPixels. Subclasses change the inset by overriding getPaddingDp.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		Rect padding = getPaddingDp();
		layoutParams.setMargins(dpToPixels(padding.left), dpToPixels(padding.top), dpToPixels(padding.right), dpToPixels(padding.bottom));
		mWebViewer.setLayoutParams(layoutParams);
		// Index 0 places the viewer before any views the container already holds.
		layout.addView((View) mWebViewer, 0);
		mWebViewer.addListener(new ViewerWebViewClient());
		
		// Disable zoom controls
		mWebViewer.disableZoomControls();
		mWebViewer.disableOverScroll();
	}
	
	protected int getBackgroundColor() {
		String bgColorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue(getBodyStyleName(), "background-color");
		// White is the fallback when the style's background-color gives no usable colour.
		return GraphicsUtils.parseColor(bgColorStr, Color.WHITE);
	}
	//endregion


	@Override
	public void onDestroyView() {
		if (mWebViewer != null) {
			// Nulling the field after release makes hasViewer false. It also makes a runnable
			// queued by runJavaScriptOnMainThread skip its script.
			mWebViewer.release();
			mWebViewer = null;
		}
		super.onDestroyView();
	}

	//region Override Methods
	/*--------------------------------------------------------------------------------------------
	Override Methods
	--------------------------------------------------------------------------------------------*/
	protected void displayContent() {
		// override if need to do stuff
	}
	public void refreshContent() {
		// Public entry for outside callers to redraw. It simply runs the subclass's
		// displayContent.
		displayContent();
	}
	@Override
	public void updateColorTheme() {
		// Set bg color
		if (getView() != null) {
			getView().setBackgroundColor(getBackgroundColor());
		}
		if (getContainerLayout() != null) {
			getContainerLayout().setBackgroundColor(getBackgroundColor());
		}
		// The content is refreshed only while a viewer exists, so a call before onCreateView only
		// recolours.
		if (hasViewer()) {
			getViewer().setBackgroundColor(getBackgroundColor());
			refreshContent();
		}
	}

	protected void handleLinkPressed(String url) {
		// override if needed
	}
	protected String getBodyStyleName() {
		return "body.about";
	}
	protected Rect getPaddingDp() {
		return new Rect(6, 6, 6, 6);
	}
	//endregion
	

	//region Helper Methods
	/*--------------------------------------------------------------------------------------------
	Helper Methods
	--------------------------------------------------------------------------------------------*/
	protected WebViewer getViewer() {
		return mWebViewer;
	}
	protected boolean hasViewer() {
		return mWebViewer != null;
	}
	
	protected void runJavaScriptOnMainThread(final String js) {
		// The script is posted through the fragment's handler. The viewer is looked up when the
		// runnable runs, so a view destroyed in between drops the script.
		getHandler().post(new Runnable() {
			public void run() {
				synchronized(this) {
					WebViewer viewer = getViewer();
					if (viewer != null) {
						viewer.runJavaScript(js);
					}
				}
			}
		});
	}

	protected void onViewerScrolled() {
		// override if need to do
	}


	//region Class - ViewerWebViewClient
	/*--------------------------------------------------------------------------------------------
	Class - ViewerWebViewClient
	--------------------------------------------------------------------------------------------*/
	private class ViewerWebViewClient extends WebViewerListener {

		@Override
		public void onLinkPressed(String url) {
			handleLinkPressed(url);
		}

		@Override
		public void onScrolled() {
			onViewerScrolled();
		}
	}

	//endregion


	protected CommonDataManager getDataManager() {
		return getAppApplication().getDataManager();
	}

	protected void dialPhoneNumber(String url) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		}
	}
	protected void showWebPageOrComposeEmail(String url) {
		Activity activity = getActivity();
		if (activity != null) {
			String gotoUrl = url;
			String urlLower = url.toLowerCase();
			if (!(urlLower.startsWith("http://") || urlLower.startsWith("https://") || urlLower.startsWith("mailto:"))) {
				gotoUrl = "http://" + url;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(gotoUrl));
			activity.startActivity(intent);
		}
	}
	//endregion


	@Override
	protected LinearLayout getLayout() {
		return mLayout;
	}

	@Override
	protected LinearLayout getBottomToolbarsView() {
		// Relies on mLayout, which is set only once onCreateView has run.
		return getLayout().findViewById(R.id.bottomToolbars);
	}

}
