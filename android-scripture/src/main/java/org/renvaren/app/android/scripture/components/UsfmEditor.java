/*
 * A text editor for USFM markup that colors markers and footnotes and reports edits with a delay.
 * Each edit restarts a timer of updateDelay milliseconds. When the timer fires, the runnable
 * passes the text to onTextChangedListener and highlights it again. The modified flag is cleared
 * while the code changes text or spans itself, so those changes neither mark the editor dirty nor
 * schedule another update.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsfmEditor extends EditText {
    public OnTextChangedListener onTextChangedListener = null;
    /**
     * Delay in milliseconds after the last edit. For example, three keystrokes 200 ms apart
     * produce one update, 500 ms after the third.
     */
    public int updateDelay = 500;
    /**
     * Only reset to 0 by setTextHighlighted; nothing else in this class reads it.
     */
    public int errorLine = 0;
    /**
     * Set by any user edit and cleared only when new text is loaded through setTextHighlighted.
     */
    public boolean dirty = false;

    private int mColorMarker = 0xff4169e1;
    private int mColorFootnote = 0xff3cb371;
    /**
     * The first alternative colors a verse or chapter marker with its number, such as "\v 3-5", as
     * one span. The second alternative colors any other backslash word, with an optional closing
     * asterisk, such as "\f*".
     */
    private static final Pattern markers = Pattern.compile(
        "(\\\\[v|c]\\s\\d+(-\\d+)?)" + "|(\\\\\\w+(\\*?))");
    /**
     * The pattern runs from "\f", a space, one non-space character and a space, up to the nearest
     * "\f*". [\s\S] lets a footnote span line breaks. The lazy match keeps the text between two
     * footnotes uncolored.
     */
    private static final Pattern footnotes = Pattern.compile("\\\\f \\S [\\s\\S]*?\\\\f\\*");
    /**
     * MULTILINE makes $ match at every line end, so spaces and tabs are stripped from each line,
     * not only the last.
     */
    private static final Pattern trailingWhiteSpace = Pattern.compile("[\\t ]+$", Pattern.MULTILINE);

    private final Handler updateHandler = new Handler();
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Editable e = getText();
            if (onTextChangedListener != null) {
                onTextChangedListener.onTextChanged(e.toString());
            }
            highlightWithoutChange(e);
        }
    };

    private boolean modified = true;

    public UsfmEditor(Context context) {
        super(context);
        init();
    }

    public UsfmEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    public void setTextHighlighted(CharSequence text) {
        // Drops any pending update for the old text so that it cannot fire after the new text is
        // loaded.
        cancelUpdate();

        errorLine = 0;
        dirty = false;

        // setText triggers afterTextChanged; with modified false, that callback returns before
        // setting dirty or scheduling an update.
        modified = false;
        setText(highlight(new SpannableStringBuilder(text)));
        modified = true;
        // The listener is notified at once here, not after updateDelay.
        if (onTextChangedListener != null) {
            onTextChangedListener.onTextChanged(text.toString());
        }
    }

    public String getCleanText() {
        // Returns a String copy; the editor's own text keeps its trailing whitespace.
        return trailingWhiteSpace.matcher(getText()).replaceAll("");
    }

    public void refresh() {
        Editable e = getText();
        highlightWithoutChange(e);
    }

    private void init() {
        setHorizontallyScrolling(false);

        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable e) {
                // The pending run is canceled before the modified check, so every edit restarts
                // the delay.
                cancelUpdate();

                if (!modified) {
                    return;
                }

                dirty = true;
                updateHandler.postDelayed(updateRunnable, updateDelay);
            }
        });
    }

    private void cancelUpdate() {
        updateHandler.removeCallbacks(updateRunnable);
    }

    private void highlightWithoutChange(Editable e) {
        modified = false;
        highlight(e);
        modified = true;
    }

    private Editable highlight(Editable e) {
        try {
            // Old spans are removed first; otherwise spans from earlier text would stay in place
            // after the text shifts.
            clearSpans(e);

            if (e.length() == 0) {
                return e;
            }

            Matcher m = markers.matcher(e);
            while (m.find()) {
                e.setSpan(new ForegroundColorSpan(mColorMarker),
                    m.start(), m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Footnote spans are added after marker spans, so markers inside a footnote carry both
            // colors.
            m = footnotes.matcher(e);
            while (m.find()) {
                e.setSpan(new ForegroundColorSpan(mColorFootnote),
                    m.start(), m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } catch (Exception ex) {
        }
        // Any exception during highlighting is ignored, and e is returned with whatever spans were
        // already set.
        return e;
    }

    private void clearSpans(Editable e) {
        // remove foreground color spans
        {
            // Only color spans are removed; spans of other types stay on the text.
            ForegroundColorSpan spans[] = e.getSpans(0, e.length(), ForegroundColorSpan.class);

            for (int n = spans.length; n-- > 0; ) {
                e.removeSpan(spans[n]);
            }
        }

        // remove background color spans
        {
            BackgroundColorSpan spans[] = e.getSpans(0, e.length(), BackgroundColorSpan.class);

            for (int n = spans.length; n-- > 0; ) {
                e.removeSpan(spans[n]);
            }
        }
    }

    public int getMarkerColor() {
        return mColorMarker;
    }

    /**
     * The new color applies only at the next highlight; call refresh to apply it now.
     */
    public void setMarkerColor(int color) {
        this.mColorMarker = color;
    }

    public int getFootnoteColor() {
        return mColorFootnote;
    }

    public void setFootnoteColor(int color) {
        this.mColorFootnote = color;
    }
}
