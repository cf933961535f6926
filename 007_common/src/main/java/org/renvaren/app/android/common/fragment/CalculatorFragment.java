/*
 * Runs a calculator keypad that builds an arithmetic expression as text in one view and shows a
 * live preview of its value in a second view. Digit, point and backspace keys edit the expression
 * and then call updateResult, which evaluates it through ArithmeticUtils. Operator keys follow
 * their own rules for what may be appended. The equals key first passes the typed expression to
 * the optional OnCalculatorListener, then replaces the expression with the previewed result. Font
 * sizes are set when the view is built and set again on each configuration change, by portrait or
 * landscape orientation.
 */
package org.renvaren.app.android.common.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.utils.ArithmeticUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A calculator fragment.
 */
public class CalculatorFragment extends CommonBaseFragment {

    /**
     * Root of the inflated layout, used by the helper methods to find views, so onCreateView
     * assigns it before calling any of them.
     */
    private LinearLayout mLayout;
    /**
     * Holds the expression as typed, with operators shown as the symbols the operator buttons set;
     * mTextResult holds the formatted preview value or an empty string.
     */
    private TextView    mTextEdit;
    private TextView    mTextResult;

    // interface for communication with the enclosing container activity
    private OnCalculatorListener mInputListener;

    /**
     * Constructs a new calculator fragment with no parameters.
     */
    public CalculatorFragment() {
        // Required empty constructor
    }

    /**
     * Instantiates a new calculator fragment.
     *
     * @return a new calculator fragment instance
     */
    public static CalculatorFragment newInstance() {
        CalculatorFragment fragment = new CalculatorFragment();
        return fragment;
    }

    @Override
    public int getPageMode() {
        return 5;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);
        mLayout = view.findViewById(R.id.layout);

        View display = view.findViewById(R.id.display);
        int dignitiesDisplayColor = GraphicsUtils.parseColor("#f0f0f0", Color.WHITE);
        display.setBackgroundColor(dignitiesDisplayColor);

        // typeface: bold, colour: black
        mTextEdit = view.findViewById(R.id.text_edit);
        int textColor = Color.BLACK;
        mTextEdit.setTypeface(mTextEdit.getTypeface(), Typeface.BOLD);
        mTextEdit.setTextColor(textColor);
        mTextEdit.setText("");
        // Forced left-to-right so expressions such as "12−3" keep their order even under a
        // right-to-left locale.
        mTextEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        mTextResult = view.findViewById(R.id.text_result);
        textColor = Color.GRAY;
        mTextResult.setTextColor(textColor);
        mTextResult.setText("");
        mTextResult.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        updateShadowColors();

        View keypad = view.findViewById(R.id.keypad);
        int keyPadColor = GraphicsUtils.parseColor("#d5d5d5", Color.WHITE);
        keypad.setBackgroundColor(keyPadColor);

        // number buttons
        initNumberButton(R.id.button1);
        initNumberButton(R.id.button2);
        initNumberButton(R.id.button3);
        initNumberButton(R.id.button4);
        initNumberButton(R.id.button5);
        initNumberButton(R.id.button6);
        initNumberButton(R.id.button7);
        initNumberButton(R.id.button8);
        initNumberButton(R.id.button9);
        initNumberButton(R.id.button0);

        // operation buttons
        initOperationButton(R.id.button_multiply, "\u00D7");
        initOperationButton(R.id.button_divide, "\u00F7");
        initOperationButton(R.id.button_plus, "+");
        initOperationButton(R.id.button_minus, "\u2212");

        // decimal point button
        Button btnPoint = view.findViewById(R.id.button_point);
        btnPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getCurrentText();
                // Only one decimal point is allowed per operand, so "1.5+2." can be typed but
                // "1.5.2" cannot.
                if (!getCurrentOperand(text).contains(".")) {
                    text += ".";
                    mTextEdit.setText(text);
                    updateResult();
                }
            }
        });

        // clear button
        Button btnClear = view.findViewById(R.id.button_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextEdit.setText("");
                // Both views are emptied together, so there is nothing for updateResult to
                // recompute.
                mTextResult.setText("");
            }
        });

        ImageButton btnBackspace = (ImageButton)view.findViewById(R.id.button_backspace);
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getCurrentText();
                if (StringUtils.isNotBlank(text)) {
                    // Removes one character, digit or operator, and recomputes the preview; for
                    // example "12+3" becomes "12+", which previews 12.
                    text = text.substring(0, text.length() - 1);
                    mTextEdit.setText(text);
                    updateResult();
                }
            }
        });

        // equals button
        Button btnEquals = view.findViewById(R.id.button_equals);
        btnEquals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the text is replaced, so the listener receives the expression as
                // typed, not its result.
                checkCode();
                
                String result = mTextResult.getText().toString();
                // The preview is empty when the text holds no operator (for example "42") or
                // failed to evaluate, and in those cases the expression is left unchanged.
                if (StringUtils.isNotBlank(result)) {
                    mTextEdit.setText(result);
                    mTextResult.setText("");
                }
            }
        });

        // Applies the sizes for the current orientation and computes the preview for the empty
        // starting text.
        updateFontSizes();
        updateResult();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so the portrait or landscape sizes are applied again.
        updateFontSizes();
    }

    private void updateFontSizes() {
        int fontSize;

        // Portrait uses 40 sp for the expression and 30 sp for the preview and keys; landscape
        // uses 30 sp and 20 sp.
        fontSize = isScreenPortrait() ? 40 : 30;
        changeFontSize(R.id.text_edit, fontSize);
        fontSize = isScreenPortrait() ? 30 : 20;
        changeFontSize(R.id.text_result, fontSize);

        fontSize = isScreenPortrait() ? 30 : 20;
        changeFontSize(R.id.button1, fontSize);
        changeFontSize(R.id.button2, fontSize);
        changeFontSize(R.id.button3, fontSize);
        changeFontSize(R.id.button4, fontSize);
        changeFontSize(R.id.button5, fontSize);
        changeFontSize(R.id.button6, fontSize);
        changeFontSize(R.id.button7, fontSize);
        changeFontSize(R.id.button8, fontSize);
        changeFontSize(R.id.button9, fontSize);
        changeFontSize(R.id.button0, fontSize);
        changeFontSize(R.id.button_multiply, fontSize);
        changeFontSize(R.id.button_divide, fontSize);
        changeFontSize(R.id.button_plus, fontSize);
        changeFontSize(R.id.button_minus, fontSize);
        changeFontSize(R.id.button_clear, fontSize);
        changeFontSize(R.id.button_equals, fontSize);
        changeFontSize(R.id.button_point, fontSize);
    }

    private void changeFontSize(int resId, int fontSize) {
        // Null-checked, so ids that are missing from the inflated layout are skipped.
        TextView view = mLayout.findViewById(resId);
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
    }

    private void updateShadowColors() {
        View view = mLayout.findViewById(R.id.shadow);
        if (view != null) {
            String startColor = "#b0b0b0";
            String endColor = "#d5d5d5";
            // Add a gradient
            GradientDrawable backColor = GraphicsUtils.getGradientColor(startColor, endColor);
            GraphicsUtils.setBackgroundDrawable(view, backColor);
        }
    }

    private String getCurrentText() {
        return mTextEdit.getText().toString();
    }

    private String getCurrentOperand(String text) {
        // Walks back from the end until the prefix ends with an operator and returns what follows
        // it: for "1.5+2", "1.5+2" fails and "1.5+" matches, giving "2"; with no operator the
        // whole text is returned.
        int end = text.length();
        while (end > 0 && !ArithmeticUtils.endsWithOperator(text.substring(0, end))) {
            end--;
        }
        return text.substring(end);
    }

    private void initOperationButton(int resId, String text) {
        Button btn = mLayout.findViewById(resId);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button)view;
                String text = getCurrentText();
                String op = btn.getText().toString();
                if (StringUtils.isNotBlank(text)) {
                    String lastChar = text.substring(text.length() - 1);
                    // Appends unless the text already ends with an operator; the minus key is the
                    // exception and may follow another operator but not a minus, so "5×" plus "+"
                    // stays "5×", plus "−" gives "5×−", and "5−" plus "−" stays "5−".
                    if (!ArithmeticUtils.endsWithOperator(text) ||
                            (ArithmeticUtils.isMinusOperator(op) && !ArithmeticUtils.isMinusOperator(lastChar)))
                    {
                        text += op;
                    }
                } else if (ArithmeticUtils.isMinusOperator(op)) {
                    // On empty text only the minus key is accepted, which lets an expression start
                    // with a negative number.
                    text = op;
                }
                // Written back even when unchanged, and the preview is not recomputed here; the
                // next digit, point or backspace key does that.
                mTextEdit.setText(text);
            }
        });
    }

    private void initNumberButton(int resId) {
        Button btn = mLayout.findViewById(resId);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button)view;
                // Each digit button carries its digit as a String tag, and that tag is what gets
                // appended.
                String tag = (String)btn.getTag();
                String text = getCurrentText() + tag;
                mTextEdit.setText(text);
                updateResult();
            }
        });
    }

    private void updateResult() {
        String text = getCurrentText();
        // Text without an operator, such as a single number, gets no preview.
        if (ArithmeticUtils.containsOperator(text)) {
            if (ArithmeticUtils.endsWithOperator(text)) {
                // A trailing operator is dropped before evaluating, so "2+3+" still previews 5.
                text = text.substring(0, text.length() - 1);
            }

            // When stripping leaves nothing, as for a lone "−", the preview is left as it was.
            if (StringUtils.isNotBlank(text)) {
                try {
                    double result = ArithmeticUtils.evaluateExpression(text);
                    // Gives at most eight fraction digits and no trailing zeros: 10÷4 shows "2.5",
                    // 1÷3 shows "0.33333333", and 6÷2 shows "3".
                    NumberFormat formatter = new DecimalFormat("#0.########");
                    String resultStr = formatter.format(result);
                    mTextResult.setText(resultStr);
                } catch (Exception ex) {
                    // no valid result for this expression
                    mTextResult.setText("");
                }
            }
        } else {
            mTextResult.setText("");
        }
    }

    /**
     * Sends the expression text, not its result, to the listener, and only when the text is
     * non-blank and a listener is set.
     */
    private void checkCode() {
        String code = getCurrentText();
        if (StringUtils.isNotBlank(code)) {
            if (mInputListener != null) {
                mInputListener.onCalculatorCodeEntered(code);
            }
        }
    }

    /**
     * Optional; when no listener is set, the equals key still replaces the expression with its
     * result.
     */
    public void setInputListener(OnCalculatorListener callback) {
        mInputListener = callback;
    }

    /**
     * Notified when a code is entered and the equals button is pressed.
     */
    public interface OnCalculatorListener {
        void onCalculatorCodeEntered(String code);
    }

}
