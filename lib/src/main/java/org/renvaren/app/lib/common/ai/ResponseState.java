/*
 * Holds the formatting carried between chunks of a streamed reply (open bold, italic, paragraph,
 * list) and the HTML built so far. New text is spliced in ahead of trailing closing tags, so it
 * lands inside the element still open.
 */
package org.renvaren.app.lib.common.ai;

public class ResponseState {
    private boolean mBold;
    private boolean mItalic;
	private boolean mInDiv;
	private boolean mBullets;
    private String mHtml;
    
    public ResponseState() {
        clear();
    }

    public void clear() {
        mBold = false;
        mItalic = false;
        mInDiv = false;
        mBullets = false;
        mHtml = "";
    }

    public boolean isBold() {
        return mBold;
    }
    public void setBold(boolean value) {
        mBold = value;
    }
    public boolean isInDiv() {
        return mInDiv;
    }
    public void setInDiv(boolean value) {
        mInDiv = value;
    }
    public boolean isItalic() {
        return mItalic;
    }
    public void setItalic(boolean value) {
        mItalic = value;
    }
    public boolean isInBullets() {
        return mBullets;
    }
    public void setInBullets(boolean value) {
        mBullets = value;
    }

    public String getHtml() {
        return mHtml;
    }
    
    public void insertIntoHtml(String toInsert, int fromEnd)
    {
    	// fromEnd counts closing-tag characters to skip, e.g. HTML ending "</div>" with fromEnd 6
    	// puts text before that tag.
    	int insertPosition = mHtml.length() - fromEnd;
    	mHtml = mHtml.substring(0, insertPosition) +
			toInsert +
			mHtml.substring(insertPosition);
    }

}
