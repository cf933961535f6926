/*
 * Runs a calculator screen whose keypad buttons build an arithmetic expression as text in
 * mTextEdit, the one piece of state that the handlers read through getCurrentText. Digit, point
 * and backspace presses edit that text and then call updateResult, which evaluates it and shows a
 * formatted live result in mTextResult, while operator presses only append a symbol. Equals first
 * hands the raw expression to the registered OnCalculatorListener, then replaces the expression
 * with the shown result. onCreateView must assign mLayout before the button and shadow helpers
 * run, since they find their views inside it, and font sizes are reapplied on each configuration
 * change.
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

public class CalculatorFragment extends CommonBaseFragment {

    /**
     * Root of the inflated layout; changeFontSize, updateShadowColors and the init helpers look up
     * their views inside it, so it is null until onCreateView runs.
     */
    private LinearLayout mLayout;
    /**
     * Receives the typed expression on equals; it may stay null, in which case checkCode reports
     * nothing.
     */
    private OnCalculatorListener mInputListener;
    private TextView mTextEdit;
    private TextView mTextResult;

    public interface OnCalculatorListener {
        /**
         * Called with the expression exactly as typed, before equals swaps it for the result, and
         * never with blank text.
         */
        void onCalculatorCodeEntered(String code);
    }

    public static CalculatorFragment newInstance() {
        return new CalculatorFragment();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View customView = inflater.inflate(R.layout.fragment_calculator, container, false);

        // Assigned before any helper below runs, since those helpers search mLayout for their
        // views.
        mLayout = customView.findViewById(R.id.layout);

        View display = customView.findViewById(R.id.display);
        display.setBackgroundColor(GraphicsUtils.parseColor("#f0f0f0", Color.WHITE));

        mTextEdit = (TextView) customView.findViewById(R.id.text_edit);
        mTextEdit.setTypeface(mTextEdit.getTypeface(), Typeface.BOLD);
        mTextEdit.setTextColor(Color.BLACK);
        mTextEdit.setText("");
        // Forced left-to-right so the expression and result keep operand order under right-to-left
        // locales.
        mTextEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mTextResult = (TextView) customView.findViewById(R.id.text_result);
        mTextResult.setTextColor(Color.GRAY);
        mTextResult.setText("");
        mTextResult.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        updateShadowColors();

        View Keypad = customView.findViewById(R.id.keypad);
        Keypad.setBackgroundColor(GraphicsUtils.parseColor("#d5d5d5", Color.WHITE));

        // Each digit button appends the string in its view tag, so the tags set in the layout, not
        // the labels, decide which digit is typed.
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

        // Operator labels are set here and later read back as the appended operator, so these
        // exact characters are what the point handler's regex and ArithmeticUtils receive.
        initOperationButton(R.id.button_multiply, "\u00d7");
        initOperationButton(R.id.button_divide, "\u00f7");
        initOperationButton(R.id.button_plus, "+");
        initOperationButton(R.id.button_minus, "\u2212");

        Button btnPoint = (Button) customView.findViewById(R.id.button_point);
        // Allows only one "." per number, so "1.5+2.5" can be typed.
        btnPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getCurrentText();
                // The greedy match strips everything up to the last operator, leaving the number
                // being typed: "1.5+2" yields "2", so a point is added, while "1.5" has no
                // operator and stays whole, so the point is refused.
                String number = text.replaceAll("^.*[\u00d7\u00f7+\u2212]", "");
                if (!number.contains(".")) {
                    text += ".";
                    mTextEdit.setText(text);
                    updateResult();
                }
            }
        });

        Button btnClear = (Button) customView.findViewById(R.id.button_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextEdit.setText("");
                mTextResult.setText("");
            }
        });
        ImageButton btnBackspace = (ImageButton) customView.findViewById(R.id.button_backspace);
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getCurrentText();
                // Guard keeps substring from failing on an empty expression.
                if (StringUtils.isNotBlank(text)) {
                    text = text.substring(0, text.length() - 1);
                    mTextEdit.setText(text);
                    updateResult();
                }
            }
        });
        Button btnEquals = (Button) customView.findViewById(R.id.button_equals);
        btnEquals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the swap so the listener gets the typed expression, not its result.
                checkCode();
                String result = mTextResult.getText().toString();
                // A blank result, as after clearing or for an expression with no operator such as
                // "12", leaves the expression untouched.
                if (StringUtils.isNotBlank(result)) {
                    mTextEdit.setText(result);
                    mTextResult.setText("");
                }
            }
        });

        // Applies the orientation sizes once and clears the result for the empty starting
        // expression.
        updateFontSizes();
        updateResult();

        return customView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFontSizes();
    }

    private void updateFontSizes() {
        // Portrait uses 40sp for the expression and 30sp for the result and every button;
        // landscape uses 30sp and 20sp.
        int fontSize = isScreenPortrait() ? 40 : 30;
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
        TextView view = (TextView) mLayout.findViewById(resId);
        // Ids missing from the inflated layout are skipped instead of failing.
        if (view != null) {
            // SP units scale with the user's system font size setting.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
    }

    private void updateShadowColors() {
        // Gives the shadow view, if the layout has one, a gradient from #b0b0b0 to the keypad's
        // #d5d5d5.
        View view = mLayout.findViewById(R.id.shadow);
        if (view != null) {
            String colorTop = "#b0b0b0";
            String colorBottom = "#d5d5d5";
            GradientDrawable backColor = GraphicsUtils.getGradientColor(colorTop, colorBottom);
            GraphicsUtils.setBackgroundDrawable(view, backColor);
        }
    }

    private String getCurrentText() {
        return mTextEdit.getText().toString();
    }

    private void initOperationButton(int resId, String text) {
        Button btn = (Button) mLayout.findViewById(resId);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                String text = getCurrentText();
                String op = btn.getText().toString();
                // An operator is appended when the text does not already end in one, or when it is
                // a minus following a different operator, so "5×" becomes "5×−" for a negative
                // operand but never "5×−−"; other repeated operators are ignored.
                if (StringUtils.isNotBlank(text)) {
                    String lastChar = text.substring(text.length() - 1);
                    if (!ArithmeticUtils.endsWithOperator(text) ||
                        (ArithmeticUtils.isMinusOperator(op) &&
                                !ArithmeticUtils.isMinusOperator(lastChar))) {
                        text += op;
                    }
                } else if (ArithmeticUtils.isMinusOperator(op)) { // Allow negative at beginning
                    text = op;
                }
                // No updateResult here, so the result line keeps its earlier value until the next
                // digit, point or backspace.
                mTextEdit.setText(text);
            }
        });
    }

    private void initNumberButton(int resId) {
        Button btn = (Button) mLayout.findViewById(resId);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                // The tag must be a String, otherwise the cast throws.
                String tag = (String) btn.getTag();
                String text = getCurrentText() + tag;
                mTextEdit.setText(text);
                updateResult();
            }
        });
    }

    private void updateResult() {
        String text = getCurrentText();
        // An expression with no operator is just a number, so the result line is cleared instead
        // of repeating it.
        if (ArithmeticUtils.containsOperator(text)) {
            // One trailing operator is dropped so a half-typed "7+" is evaluated as "7".
            if (ArithmeticUtils.endsWithOperator(text)) {
                text = text.substring(0, text.length() - 1);
            }
            if (StringUtils.isNotBlank(text)) {
                try {
                    // If evaluation throws, the result line keeps whatever it showed before.
                    double result = ArithmeticUtils.evaluateExpression(text);
                    // Up to eight decimals with trailing zeros dropped: 2.5+2.5 shows "5" and 1÷3
                    // shows "0.33333333".
                    NumberFormat formatter = new DecimalFormat("#0.########");
                    String resultStr = formatter.format(result);
                    mTextResult.setText(resultStr);
                } catch (Exception e) {
                    // doesn't matter, ignore this exception
                }
            }
        } else {
            mTextResult.setText("");
        }
    }

    private void checkCode() {
        final String code = getCurrentText();
        if (StringUtils.isNotBlank(code) && (mInputListener != null)) {
            mInputListener.onCalculatorCodeEntered(code);
        }
    }

    /**
     * Must be called for equals presses to be reported; passing null stops reporting.
     */
    public void setInputListener(OnCalculatorListener callback) {
        this.mInputListener = callback;
    }
}
