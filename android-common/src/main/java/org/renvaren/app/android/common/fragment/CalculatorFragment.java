/*
 * Builds a dark calculator screen on an inflated layout, styles its buttons in code, and takes
 * input from touch, long presses, the clipboard and a hardware keyboard. The expression lives only
 * as the text of mTextEdit. Each input action updates mJustEvaluated and the repeat operator and
 * operand, then goes through setExpression, which shows the text and either previews its value
 * quietly in mTextResult or clears it. calculateResult first reports the typed text to the
 * OnCalculatorListener, then evaluates with errors shown and, on success, puts the result in place
 * of the expression. The expression and the repeat state are kept across recreation through Bundle
 * keys.
 */
package org.renvaren.app.android.common.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.renvaren.app.android.common.R;
import org.renvaren.app.lib.common.utils.ArithmeticUtils;
import org.renvaren.app.lib.common.utils.CalculatorExpressionUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CalculatorFragment extends CommonBaseFragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_EXPRESSION = "calculator_expression";
    private static final String STATE_JUST_EVALUATED = "calculator_just_evaluated";
    private static final String STATE_REPEAT_OPERATOR = "calculator_repeat_operator";
    private static final String STATE_REPEAT_OPERAND = "calculator_repeat_operand";

    /**
     * The display uses these Unicode multiply, divide and minus glyphs instead of ASCII; keyboard
     * '*', '/' and '-' are mapped to them, and formatNumber swaps ASCII '-' for MINUS.
     */
    private static final String MULTIPLY = "\u00D7";
    private static final String DIVIDE = "\u00F7";
    private static final String MINUS = "\u2212";
    /**
     * Kinds passed to styleButton; any value other than the operator, equals and function kinds
     * falls into the number styling branch.
     */
    private static final int BUTTON_NUMBER = 0;
    private static final int BUTTON_FUNCTION = 1;
    private static final int BUTTON_OPERATOR = 2;
    private static final int BUTTON_EQUALS = 3;

    private LinearLayout mLayout;
    private View mDisplay;
    private LinearLayout mKeypad;
    private HorizontalScrollView mExpressionScroll;
    private HorizontalScrollView mResultScroll;
    private TextView mTextEdit;
    private TextView mTextResult;
    // The content size the layout was last arranged for. Arranging it again asks for another
    // layout pass, so the same size is not arranged twice.
    private int mArrangedWidth;
    private int mArrangedHeight;

    /**
     * Taken from the host in onAttach when it implements the interface, or given through
     * setInputListener; cleared in onDetach, and while it is null checkCode reports nothing.
     */
    private OnCalculatorListener mInputListener;
    private NumberFormat mNumberFormatter;
    /**
     * The default locale's decimal separator, read before the formatter's symbols are altered; it
     * is used for the point button label and for parsing and formatting.
     */
    private char mDecimalSeparator;

    /**
     * Operator and operand replayed when equals is pressed again; an empty string in either means
     * there is nothing to repeat.
     */
    private String mRepeatOperator = "";
    private String mRepeatOperand = "";
    /**
     * True after a successful equals, so the next digit or decimal point starts a new expression
     * instead of extending the result.
     */
    private boolean mJustEvaluated;
    /**
     * Set by showError and cleared by clearResult; while it is true, copyResult refuses and
     * calculateResult does not put the result in place of the expression.
     */
    private boolean mShowingError;

    public static CalculatorFragment newInstance() {
        return new CalculatorFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, a listener set earlier through
        // setInputListener is left in place.
        if (context instanceof OnCalculatorListener) {
            mInputListener = (OnCalculatorListener) context;
        }
    }

    @Override
    public int getPageMode() {
        return 5;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);

        // Order matters: the formatter must run before the keypad because the point button label
        // uses mDecimalSeparator, and the display must run before the keypad because it sets
        // mLayout, which initNumberButton and initOperationButton search.
        initialiseNumberFormatter();
        initialiseDisplay(view);
        initialiseKeypad(view);
        initialiseAdaptiveLayout();
        initialiseWindowInsets();
        initialiseKeyboardInput(view);

        // A restored expression is set with evaluate false, so the result row starts empty; after
        // a restored equals, for example "12" with mJustEvaluated true, the next digit still
        // starts a fresh expression.
        String initialExpression = "";
        if (savedInstanceState != null) {
            initialExpression = savedInstanceState.getString(STATE_EXPRESSION, "");
            mJustEvaluated = savedInstanceState.getBoolean(STATE_JUST_EVALUATED, false);
            mRepeatOperator = savedInstanceState.getString(STATE_REPEAT_OPERATOR, "");
            mRepeatOperand = savedInstanceState.getString(STATE_REPEAT_OPERAND, "");
        }
        setExpression(initialExpression, false);
        // Focus is requested after the view is attached, so the key listener on the root receives
        // hardware key events.
        view.post(view::requestFocus);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mLayout is null between onDestroyView and the next onCreateView.
        if (mLayout != null) {
            mLayout.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The expression is read from the text view, so after equals the saved text is the result
        // that replaced the expression.
        outState.putString(STATE_EXPRESSION, getCurrentText());
        outState.putBoolean(STATE_JUST_EVALUATED, mJustEvaluated);
        outState.putString(STATE_REPEAT_OPERATOR, mRepeatOperator);
        outState.putString(STATE_REPEAT_OPERAND, mRepeatOperand);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        mInputListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Resetting the arranged size makes updateLayout arrange the next view even when it gets
        // the same size as this one.
        mLayout = null;
        mDisplay = null;
        mKeypad = null;
        mExpressionScroll = null;
        mResultScroll = null;
        mTextEdit = null;
        mTextResult = null;
        mArrangedWidth = 0;
        mArrangedHeight = 0;
        super.onDestroyView();
    }

    private void initialiseNumberFormatter() {
        // The separator is taken before the symbols change; forcing the ASCII zero digit and '-'
        // keeps the output parseable and lets formatNumber find the sign.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        mDecimalSeparator = symbols.getDecimalSeparator();
        symbols.setZeroDigit('0');
        symbols.setMinusSign('-');
        // The pattern gives at least one integer digit and at most eight fraction digits, with no
        // trailing zeros: 2.5 gives "2.5" and one third gives "0.33333333".
        mNumberFormatter = new DecimalFormat("#0.########", symbols);
        // Without grouping, 12345 is shown as "12345" rather than with a separator, since the text
        // may become part of a new expression.
        mNumberFormatter.setGroupingUsed(false);
    }

    private void initialiseDisplay(View root) {
        mLayout = root.findViewById(R.id.layout);
        mLayout.setBackgroundColor(Color.rgb(24, 26, 32));

        mDisplay = root.findViewById(R.id.display);
        mDisplay.setBackground(createShape(Color.rgb(31, 37, 45), Color.rgb(57, 67, 79), 20));
        ViewCompat.setElevation(mDisplay, dpToPixels(2));
        // The display and keypad follow the window's layout direction, while both text views are
        // forced left to right so expressions read the same way in right-to-left locales.
        ViewCompat.setLayoutDirection(mDisplay, getActivity().getWindow().getDecorView().getLayoutDirection());

        mTextEdit = root.findViewById(R.id.text_edit);
        mTextEdit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mTextEdit.setTextColor(Color.WHITE);
        mTextEdit.setText("");
        mTextEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // A long press on the expression pastes from the clipboard, and a long press on the result
        // copies it.
        mTextEdit.setOnLongClickListener(v -> pasteExpression());
        mExpressionScroll = root.findViewById(R.id.expression_scroll);

        mTextResult = root.findViewById(R.id.text_result);
        mTextResult.setTextColor(Color.rgb(174, 190, 201));
        mTextResult.setText("");
        mTextResult.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mTextResult.setOnLongClickListener(v -> copyResult());
        mResultScroll = root.findViewById(R.id.result_scroll);

        ImageButton backspace = root.findViewById(R.id.button_backspace);
        styleImageButton(backspace);
        backspace.setContentDescription(getString("Calculator_Backspace"));
        backspace.setOnClickListener(v -> {
            performButtonHaptic(v);
            backspace();
        });
        // A long press on backspace clears everything, as a long press on C does.
        backspace.setOnLongClickListener(v -> {
            performButtonHaptic(v);
            clearAll();
            return true;
        });
    }

    private void initialiseKeypad(View root) {
        mKeypad = root.findViewById(R.id.keypad);
        ViewCompat.setLayoutDirection(mKeypad, getActivity().getWindow().getDecorView().getLayoutDirection());

        initNumberButton(R.id.button0);
        initNumberButton(R.id.button1);
        initNumberButton(R.id.button2);
        initNumberButton(R.id.button3);
        initNumberButton(R.id.button4);
        initNumberButton(R.id.button5);
        initNumberButton(R.id.button6);
        initNumberButton(R.id.button7);
        initNumberButton(R.id.button8);
        initNumberButton(R.id.button9);

        initOperationButton(R.id.button_multiply, MULTIPLY, "Calculator_Multiply");
        initOperationButton(R.id.button_divide, DIVIDE, "Calculator_Divide");
        initOperationButton(R.id.button_plus, "+", "Calculator_Add");
        initOperationButton(R.id.button_minus, MINUS, "Calculator_Subtract");

        Button point = root.findViewById(R.id.button_point);
        styleButton(point, BUTTON_NUMBER);
        // The label is the locale's own separator, for example ',' in locales that write decimals
        // with a comma.
        point.setText(String.valueOf(mDecimalSeparator));
        point.setContentDescription(getString("Calculator_Decimal"));
        point.setOnClickListener(v -> {
            performButtonHaptic(v);
            appendDecimal();
        });

        Button clear = root.findViewById(R.id.button_clear);
        clear.setText("C");
        styleButton(clear, BUTTON_FUNCTION);
        clear.setContentDescription(getString("Calculator_Clear"));
        clear.setOnClickListener(v -> {
            performButtonHaptic(v);
            clearEntry();
        });
        clear.setOnLongClickListener(v -> {
            performButtonHaptic(v);
            clearAll();
            return true;
        });

        Button toggleSign = root.findViewById(R.id.button_change_sign);
        toggleSign.setText("\u00B1");
        styleButton(toggleSign, BUTTON_FUNCTION);
        toggleSign.setContentDescription(getString("Calculator_Change_Sign"));
        toggleSign.setOnClickListener(v -> {
            performButtonHaptic(v);
            toggleSign();
        });

        Button percent = root.findViewById(R.id.button_percent);
        percent.setText("%");
        styleButton(percent, BUTTON_FUNCTION);
        percent.setContentDescription(getString("Calculator_Percent"));
        percent.setOnClickListener(v -> {
            performButtonHaptic(v);
            applyPercentage();
        });

        Button equals = root.findViewById(R.id.button_equals);
        equals.setText("=");
        styleButton(equals, BUTTON_EQUALS);
        equals.setContentDescription(getString("Calculator_Equals"));
        equals.setOnClickListener(v -> {
            performButtonHaptic(v);
            calculateResult();
        });
    }

    private void initialiseAdaptiveLayout() {
        mLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The content size excludes padding, so a 1080 pixel wide layout with 22 pixels of
            // padding on each side gives 1036.
            int width = right - left - v.getPaddingLeft() - v.getPaddingRight();
            int height = bottom - top - v.getPaddingTop() - v.getPaddingBottom();
            updateLayout(width, height);
        });
    }

    private void initialiseWindowInsets() {
        // Each side gets 8dp plus the navigation bar inset on the left, right and bottom; the top
        // gets only the base padding, and the insets are returned unconsumed.
        int padding = dpToPixels(8);
        ViewCompat.setOnApplyWindowInsetsListener(mLayout, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            view.setPadding(padding + systemBars.left,
                    padding,
                    padding + systemBars.right,
                    padding + systemBars.bottom);
            return insets;
        });
        // Asks for insets to be dispatched again so the listener runs even when the view already
        // has them.
        ViewCompat.requestApplyInsets(mLayout);
    }

    private void initialiseKeyboardInput(View root) {
        // The root has to be focusable in touch mode to receive key events through the listener.
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener((v, keyCode, event) -> handleKeyEvent(keyCode, event));
    }

    /**
     * Zero sizes occur before the first measure, and a null layout means the view has been
     * destroyed; both are ignored, as is the size already arranged for.
     */
    private void updateLayout(int width, int height) {
        if (mLayout == null || width <= 0 || height <= 0 || (width == mArrangedWidth && height == mArrangedHeight)) {
            return;
        }
        mArrangedWidth = width;
        mArrangedHeight = height;

        // Wide means strictly wider than tall, so a square area gets the stacked layout; for
        // example 1600 by 900 puts the display and keypad side by side at weights 0.38 and 0.62.
        boolean wide = width > height;
        int margin = dpToPixels(4);
        if (wide) {
            mLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.38f);
            displayParams.setMargins(margin, margin, margin, margin);
            mDisplay.setLayoutParams(displayParams);

            LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.62f);
            keypadParams.setMargins(margin, 0, margin, 0);
            mKeypad.setLayoutParams(keypadParams);
        } else {
            mLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.30f);
            displayParams.setMargins(margin, margin, margin, margin);
            mDisplay.setLayoutParams(displayParams);

            // In the stacked layout the keypad is capped at 560dp wide, and never wider than the
            // content, and centred, while the display takes weight 0.30 and the keypad 0.70.
            int maxKeypadWidth = Math.min(width, dpToPixels(560));
            LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(maxKeypadWidth, 0, 0.70f);
            keypadParams.gravity = Gravity.CENTER_HORIZONTAL;
            keypadParams.setMargins(margin, 0, margin, 0);
            mKeypad.setLayoutParams(keypadParams);
        }

        updateFontSizes(wide);
    }

    private void updateFontSizes(boolean wide) {
        mTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, wide ? 36 : 40);
        mTextResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, wide ? 22 : 26);
        int buttonTextSize = wide ? 26 : 30;
        int[] buttonIds = {
                R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9,
                R.id.button_multiply, R.id.button_divide, R.id.button_plus, R.id.button_minus,
                R.id.button_clear, R.id.button_change_sign, R.id.button_percent, R.id.button_equals,
                R.id.button_point
        };
        // Each of the nineteen ids has to exist under mLayout and be a TextView, because the
        // result of findViewById is used without a null check.
        for (int id : buttonIds) {
            TextView button = mLayout.findViewById(id);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
        }
    }

    private void initOperationButton(int resource, String operation, String id) {
        Button button = mLayout.findViewById(resource);
        button.setText(operation);
        button.setContentDescription(getString(id));
        styleButton(button, BUTTON_OPERATOR);
        button.setOnClickListener(v -> {
            performButtonHaptic(v);
            // The operator is read back from the button's own text, set just above, so the
            // inserted symbol always matches the label.
            appendOperator(((Button) v).getText().toString());
        });
    }

    private void initNumberButton(int resource) {
        Button button = mLayout.findViewById(resource);
        // Both the label and the appended digit come from the layout tag, which therefore has to
        // be a String.
        button.setText((String) button.getTag());
        styleButton(button, BUTTON_NUMBER);
        button.setOnClickListener(v -> {
            performButtonHaptic(v);
            appendDigit((String) v.getTag());
        });
    }

    private void styleButton(Button button, int type) {
        int textColor = Color.rgb(238, 244, 247);
        int fillColor;
        int pressedColor;
        int strokeColor;

        if (type == BUTTON_OPERATOR) {
            fillColor = Color.rgb(38, 78, 94);
            pressedColor = Color.rgb(52, 102, 122);
            strokeColor = Color.rgb(73, 125, 145);
        } else if (type == BUTTON_EQUALS) {
            fillColor = Color.rgb(31, 130, 116);
            pressedColor = Color.rgb(42, 158, 140);
            strokeColor = Color.rgb(76, 177, 158);
        } else if (type == BUTTON_FUNCTION) {
            fillColor = Color.rgb(64, 59, 62);
            pressedColor = Color.rgb(91, 75, 78);
            strokeColor = Color.rgb(111, 88, 91);
        } else {
            fillColor = Color.rgb(43, 51, 61);
            pressedColor = Color.rgb(70, 84, 99);
            strokeColor = Color.rgb(78, 93, 108);
        }

        button.setTextColor(textColor);
        // Digits use normal weight and every other kind is bold.
        button.setTypeface(Typeface.DEFAULT, type == BUTTON_NUMBER ? Typeface.NORMAL : Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setPadding(0, 0, 0, 0);
        // TextView minimums and View minimums are separate settings, so both pairs are set: the
        // width minimums are cleared and both height minimums are 48dp.
        button.setMinWidth(0);
        button.setMinHeight(dpToPixels(48));
        button.setMinimumWidth(0);
        button.setMinimumHeight(dpToPixels(48));
        button.setAllCaps(false);
        button.setBackground(createButtonBackground(fillColor, pressedColor, strokeColor));
        ViewCompat.setElevation(button, dpToPixels(2));
    }

    private void styleImageButton(ImageButton button) {
        button.setBackground(createButtonBackground(Color.rgb(43, 51, 61), Color.rgb(70, 84, 99), Color.rgb(78, 93, 108)));
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(Color.rgb(238, 244, 247)));
        ViewCompat.setElevation(button, dpToPixels(2));
    }

    /**
     * A StateListDrawable uses the first state that matches, so the pressed state must come before
     * the empty state, which matches everything.
     */
    private StateListDrawable createButtonBackground(int fillColor, int pressedColor, int strokeColor) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                createShape(pressedColor, lightenColor(strokeColor), 18));
        background.addState(new int[]{},
                createShape(fillColor, strokeColor, 18));
        return background;
    }

    private GradientDrawable createShape(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(fillColor);
        shape.setStroke(dpToPixels(1), strokeColor);
        shape.setCornerRadius(dpToPixels(radiusDp));
        return shape;
    }

    private int lightenColor(int color) {
        // Each channel is raised by 24 and capped at 255; for example (73, 125, 145) becomes (97,
        // 149, 169) for the pressed border.
        int red = Math.min(255, Color.red(color) + 24);
        int green = Math.min(255, Color.green(color) + 24);
        int blue = Math.min(255, Color.blue(color) + 24);
        return Color.rgb(red, green, blue);
    }

    private void performButtonHaptic(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void appendDigit(String digit) {
        // After equals, a digit replaces the result: with "12" shown from an evaluation, pressing
        // 3 gives "3", not "123".
        String expression = mJustEvaluated ? "" : getCurrentText();
        mJustEvaluated = false;
        // Any edit drops the repeat state, so a later equals repeats only an operation taken from
        // the new expression.
        resetRepeatOperation();
        setExpression(expression + digit, true);
    }

    private void appendDecimal() {
        String expression = mJustEvaluated ? "" : getCurrentText();
        mJustEvaluated = false;
        resetRepeatOperation();
        setExpression(CalculatorExpressionUtils.appendDecimal(expression, mDecimalSeparator), true);
    }

    private void appendOperator(String operator) {
        mJustEvaluated = false;
        resetRepeatOperation();
        // Unlike digits, an operator is added to the current text even right after equals, so a
        // calculation can go on from its result.
        setExpression(CalculatorExpressionUtils.appendOperator(getCurrentText(), operator), true);
    }

    private void toggleSign() {
        mJustEvaluated = false;
        resetRepeatOperation();
        setExpression(CalculatorExpressionUtils.toggleSign(getCurrentText()), true);
    }

    private void applyPercentage() {
        String expression = getCurrentText();
        // A blank expression, or one ending in an operator, has no operand to turn into a
        // percentage, so the key does nothing.
        if (StringUtils.isBlank(expression) || CalculatorExpressionUtils.endsWithOperator(expression)) {
            return;
        }

        int currentStart = CalculatorExpressionUtils.findCurrentOperandStart(expression);

        try {
            double result = CalculatorExpressionUtils.calculatePercentage(expression, mDecimalSeparator);
            if (!isFinite(result)) {
                return;
            }

            mJustEvaluated = false;
            resetRepeatOperation();
            // Only the current operand, from currentStart to the end, is replaced by the formatted
            // percentage; the text before it is kept, and a non-finite value leaves the expression
            // unchanged without an error.
            setExpression(expression.substring(0, currentStart) + formatNumber(result), true);
        } catch (RuntimeException e) {
            showError("Calculator_Invalid_Expression");
        }
    }

    private void backspace() {
        String expression = getCurrentText();
        mJustEvaluated = false;
        resetRepeatOperation();
        // A non-blank expression loses its last character; a blank one only has its result row
        // cleared, which removes any error shown.
        if (StringUtils.isNotBlank(expression)) {
            setExpression(expression.substring(0, expression.length() - 1), true);
        } else {
            clearResult();
        }
    }

    private void clearEntry() {
        mJustEvaluated = false;
        resetRepeatOperation();
        setExpression(CalculatorExpressionUtils.clearEntry(getCurrentText()), true);
    }

    private void clearAll() {
        mJustEvaluated = false;
        resetRepeatOperation();
        setExpression("", false);
    }

    private void calculateResult() {
        // The typed text is reported before any evaluation, on every equals press, including ones
        // that then fail.
        checkCode();

        String expression = getCurrentText();
        // Pressing equals again repeats the last operation on the previous result
        if (mJustEvaluated && StringUtils.isNotBlank(mRepeatOperator) && StringUtils.isNotBlank(mRepeatOperand)) {
            // If getRepeatOperation had given "+" and "3" for "5+3", the first equals shows 8, and
            // the next one evaluates "8+3" to give 11.
            expression += mRepeatOperator + mRepeatOperand;
        } else {
            CalculatorExpressionUtils.RepeatOperation repeatOperation = CalculatorExpressionUtils.getRepeatOperation(expression);
            if (repeatOperation != null) {
                mRepeatOperator = repeatOperation.getOperator();
                mRepeatOperand = repeatOperation.getOperand();
            } else {
                resetRepeatOperation();
            }
        }

        // Errors are shown here; only a non-blank result with no error replaces the expression,
        // and the result row is then cleared so the value appears only once.
        String result = evaluateResult(expression, true);
        if (StringUtils.isNotBlank(result) && !mShowingError) {
            mJustEvaluated = true;
            mTextEdit.setText(result);
            scrollExpressionToEnd();
            clearResult();
            animateResult();
        }
    }

    /**
     * Every edit goes through here: the text is replaced, scrolled to its end, and then either
     * previewed quietly or has its result row cleared.
     */
    private void setExpression(String expression, boolean evaluate) {
        mTextEdit.setText(expression);
        scrollExpressionToEnd();

        if (evaluate) {
            evaluateResult(expression, false);
        } else {
            clearResult();
        }
    }

    private String evaluateResult(String expression, boolean showInvalidExpression) {
        // The row is cleared first so a stale preview or error never stays next to new text.
        clearResult();

        String normalised = CalculatorExpressionUtils.trimTrailingOperators(expression);
        // Text with no binary operator after trimming gives no preview: "42" and "5+" show
        // nothing, while "5+3×" is trimmed and previewed as the value of "5+3".
        if (StringUtils.isBlank(normalised) || !CalculatorExpressionUtils.hasBinaryOperator(normalised)) {
            // A missing operand is reported only on equals, and only when the text really ends in
            // an operator.
            if (showInvalidExpression && StringUtils.isNotBlank(expression) && CalculatorExpressionUtils.endsWithOperator(expression)) {
                showError("Calculator_Invalid_Expression");
            }
            return "";
        }

        try {
            double result = ArithmeticUtils.evaluateExpression(CalculatorExpressionUtils.normaliseForEvaluation(normalised, mDecimalSeparator));
            // An infinite result is reported as division by zero and NaN as an invalid expression,
            // so neither is formatted.
            if (Double.isInfinite(result)) {
                showError("Calculator_Divide_By_Zero");
                return "";
            }
            if (Double.isNaN(result)) {
                showError("Calculator_Invalid_Expression");
                return "";
            }

            String text = formatNumber(result);
            mTextResult.setText(text);
            mTextResult.setContentDescription(getStringFormat("Calculator_Result", text));
            scrollResultToEnd();
            return text;
        } catch (RuntimeException e) {
            // Parse failures stay quiet during typing and are shown only when equals asked for
            // them.
            if (showInvalidExpression) {
                showError("Calculator_Invalid_Expression");
            }
            return "";
        }
    }

    private void showError(String textId) {
        // The error is shown in a different colour, which clearResult sets back to the normal one.
        mShowingError = true;
        String text = getString(textId);
        mTextResult.setText(text);
        mTextResult.setTextColor(Color.rgb(239, 153, 146));
        mTextResult.setContentDescription(text);
        scrollResultToEnd();
    }

    private void clearResult() {
        mShowingError = false;
        // The text view is null after onDestroyView, so only the flag is reset then.
        if (mTextResult != null) {
            mTextResult.setText("");
            mTextResult.setTextColor(Color.rgb(174, 190, 201));
            mTextResult.setContentDescription(null);
        }
    }

    private boolean copyResult() {
        // There is nothing to copy while an error is shown or the result row is empty.
        if (mTextResult == null || mShowingError || StringUtils.isBlank(mTextResult.getText().toString())) {
            return false;
        }

        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }

        ClipData clip = ClipData.newPlainText(getString("Calculator_Result_Label"), mTextResult.getText());
        clipboard.setPrimaryClip(clip);
        showToast(getString("Text_Copied"));
        return true;
    }

    private boolean pasteExpression() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Nothing happens when the clipboard has no clip or no items; only the first item is used,
        // converted to text.
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() <= 0) {
            return false;
        }

        CharSequence pasted = clipboard.getPrimaryClip().getItemAt(0).coerceToText(requireContext());
        String normalised = CalculatorExpressionUtils.normalisePastedExpression(pasted == null ? "" : pasted.toString(), mDecimalSeparator);
        // A null result means the pasted text was rejected; an error is shown and the current
        // expression is kept.
        if (normalised == null) {
            showError("Calculator_Invalid_Expression");
            return false;
        }

        mJustEvaluated = false;
        resetRepeatOperation();
        setExpression(normalised, true);
        return true;
    }

    private void animateResult() {
        // A running animation is cancelled so that repeated equals presses restart from the
        // dimmed, shrunk state.
        mTextEdit.animate().cancel();
        mTextEdit.setAlpha(0.65f);
        mTextEdit.setScaleX(0.98f);
        mTextEdit.setScaleY(0.98f);
        mTextEdit.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .start();
    }

    private void scrollExpressionToEnd() {
        if (mExpressionScroll != null) {
            // The scroll is posted so it runs after the new text has been laid out and its full
            // width is known.
            mExpressionScroll.post(() -> mExpressionScroll.fullScroll(View.FOCUS_RIGHT));
        }
    }

    private void scrollResultToEnd() {
        if (mResultScroll != null) {
            mResultScroll.post(() -> mResultScroll.fullScroll(View.FOCUS_RIGHT));
        }
    }

    private void resetRepeatOperation() {
        mRepeatOperator = "";
        mRepeatOperand = "";
    }

    private boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Key-up events are consumed for the same keys that key-down handles, and all other keys
        // are passed on.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return isCalculatorKey(keyCode, event);
        }

        // Ctrl+V and Ctrl+C are checked before the character branches below.
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_V) {
            pasteExpression();
            return true;
        }
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_C) {
            copyResult();
            return true;
        }

        // A digit key typed with Shift may give an operator, such as '*' or '%', which the
        // switch below handles.
        char input = (char) event.getUnicodeChar();
        int digit = keyCodeToDigit(keyCode);
        // A digit key with no character, where input is 0, still counts as its digit through its
        // key code.
        if (digit >= 0 && (input == 0 || Character.isDigit(input))) {
            appendDigit(String.valueOf(digit));
            return true;
        }

        // Both '.' and ',' enter a decimal point, whatever the locale, and appendDecimal inserts
        // mDecimalSeparator.
        if (input == '.' || input == ',') {
            appendDecimal();
            return true;
        }
        switch (input) {
            case '+':
                appendOperator("+");
                return true;
            case '-':
                appendOperator(MINUS);
                return true;
            case '*':
                appendOperator(MULTIPLY);
                return true;
            case '/':
                appendOperator(DIVIDE);
                return true;
            case '%':
                applyPercentage();
                return true;
            case '=':
                calculateResult();
                return true;
            default:
                break;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            calculateResult();
            return true;
        }
        // Forward delete also removes the last character, the same as backspace.
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            backspace();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            clearAll();
            return true;
        }
        if (input == 'c' || input == 'C') {
            clearEntry();
            return true;
        }

        return false;
    }

    /**
     * Must list the same keys as handleKeyEvent, so that key-up events are consumed for exactly
     * the keys key-down handles.
     */
    private boolean isCalculatorKey(int keyCode, KeyEvent event) {
        char input = (char) event.getUnicodeChar();
        return (event.isCtrlPressed() && (keyCode == KeyEvent.KEYCODE_V || keyCode == KeyEvent.KEYCODE_C))
                || keyCodeToDigit(keyCode) >= 0
                || input == '.' || input == ','
                || input == '+' || input == '-' || input == '*' || input == '/' || input == '%' || input == '='
                || input == 'c' || input == 'C' || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    private int keyCodeToDigit(int keyCode) {
        // Top-row and numpad digits map by offset, so KEYCODE_NUMPAD_7 gives 7; any other key
        // gives -1.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_0;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    private String formatNumber(double number) {
        // Values that would round to zero are shown as zero, avoiding "-0"
        double valueToFormat = Math.abs(number) < 0.000000005d ? 0d : number;
        String text = mNumberFormatter.format(valueToFormat);
        // The ASCII sign is replaced so the result matches the minus glyph used in expressions:
        // -2.5 becomes "−2.5".
        if (text.startsWith("-")) {
            text = MINUS + text.substring(1);
        }
        return text;
    }

    private boolean isFinite(double number) {
        return !Double.isInfinite(number) && !Double.isNaN(number);
    }

    private String getCurrentText() {
        // Gives "" after the view is destroyed.
        return mTextEdit == null ? "" : mTextEdit.getText().toString();
    }

    private void checkCode() {
        String code = getCurrentText();
        // The listener always gets '.' as the separator: "3,14" typed in a comma locale is
        // reported as "3.14", and blank text is not reported at all.
        if (mDecimalSeparator != '.') {
            code = code.replace(mDecimalSeparator, '.');
        }
        if (StringUtils.isNotBlank(code) && mInputListener != null) {
            mInputListener.onCalculatorCodeEntered(code);
        }
    }

    /**
     * Replaces any listener taken in onAttach; a later attach to a host that implements the
     * interface overrides it.
     */
    public void setInputListener(OnCalculatorListener listener) {
        mInputListener = listener;
    }

    /**
     * Receives the raw expression text each time equals is pressed, before it is evaluated.
     */
    public interface OnCalculatorListener {
        void onCalculatorCodeEntered(String value);
    }
}
