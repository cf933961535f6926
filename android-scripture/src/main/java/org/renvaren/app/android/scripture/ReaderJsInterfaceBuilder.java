/*
 * Builds the object a chapter WebView exposes to its page script, forwarding each script call
 * unchanged to the matching jsi method of the chapter fragment.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;

public class ReaderJsInterfaceBuilder extends JsInterfaceBuilder {
    public Object createJsInterfaceForChapterFragment(Context context, ChapterFragment frag) {
        return new JsInterfaceForWebView(context, frag);
    }

    public class JsInterfaceForWebView {
        Context mContext;
        ChapterFragment mFragment;

        JsInterfaceForWebView(Context c, ChapterFragment f) {
            mContext = c;
            mFragment = f;
        }

        @JavascriptInterface
        public void scrollToYPos(String strVerseNum, String strYTop){
            mFragment.jsiScrollToYPos(strVerseNum, strYTop);
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(String strMbrListIndex, String strSierraListIndex, String strYTop){
            mFragment.jsiAddSectionHeadingPosition(strMbrListIndex, strSierraListIndex, strYTop);
        }

        @JavascriptInterface
        public void addVersePosition(String strId, String strVerseNum, String strYTop){
            mFragment.jsiAddVersePosition(strId, strVerseNum, strYTop);
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions(){
            mFragment.jsiFinishedUpdatingVersePositions();
        }

        @JavascriptInterface
        public void retrievedSelectedText(String selectedText, int referenceType){
            mFragment.jsiRetrievedSelectedText(selectedText, referenceType);
        }

        @JavascriptInterface
        public void log(String msg){
            mFragment.jsiLogMessage(msg);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            mFragment.jsiShowToast(mContext, msg);
        }

        @JavascriptInterface
        public void receiveMessage(String message) {
            mFragment.jsiReceiveMessage(message);
        }
    }
}
