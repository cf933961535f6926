/*
 * Runs a numeric PIN keypad and checks the entered digits against the PIN stored in the app
 * configuration. newInstance stores the target page in the arguments, onCreate reads it back, and
 * it is passed on to the host when the PIN is correct. Each click edits mPinEntered, redraws the
 * masked display, and compares the entry once its length matches the stored PIN's length. A wrong
 * entry clears the input and counts a failure, and failures past the limit notify the host.
 * onAttach requires the host activity to implement OnPinEnteredListener, and onClick calls it
 * without a null check.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.android.common.R;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Fragment for entering the security PIN.
 */
public class PinEntryFragment extends CommonBaseFragment implements View.OnClickListener {

    /**
     * Values passed to newInstance; getPageMode returns 23 for NEXT_PAGE_USERS_ADD and 21 for
     * anything else.
     */
    public static final int NEXT_PAGE_USERS_ADD = 1;
    public static final int NEXT_PAGE_USERS_LIST = 2;

    private static final int   MAX_NUMBER_OF_INCORRECT_PIN_ENTRY = 3;
    /**
     * Only set to zero in the constructor, so failures add up for the life of the fragment
     * instance, including across correct entries.
     */
    private              int   mTryCount;

    private int mNextPage;

    private TextView mPinView;
    private String   mPinEntered;

    // interface for communication with the enclosing container activity
    private OnPinEnteredListener mOnPinEnteredListener;

    public PinEntryFragment() {
        mTryCount = 0;
    }

    @Override
    public int getPageMode() {
        return getNextPage() == NEXT_PAGE_USERS_ADD ? 23 : 21;
    }

    public int getNextPage() { return mNextPage; }

    public static PinEntryFragment newInstance(int nextPage) {
        PinEntryFragment f = new PinEntryFragment();

        // Supply next page as an argument.
        Bundle args = new Bundle();
        // The same key is read back in onCreate, where a missing value becomes 0.
        args.putInt("next-page", nextPage);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPinEntered = "";
        mNextPage = getArguments().getInt("next-page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        initInsetsForLayout(view);

        TextView msgView = view.findViewById(R.id.message);
        msgView.setText(getString("Security_Enter_PIN"));

        initButton(view, R.id.button1);
        initButton(view, R.id.button2);
        initButton(view, R.id.button3);
        initButton(view, R.id.button4);
        initButton(view, R.id.button5);
        initButton(view, R.id.button6);
        initButton(view, R.id.button7);
        initButton(view, R.id.button8);
        initButton(view, R.id.button9);
        initButton(view, R.id.button0);

        ImageButton btnClear = (ImageButton)view.findViewById(R.id.buttonClear);
        ImageButton btnBack = (ImageButton)view.findViewById(R.id.buttonBack);
        btnClear.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        mPinView = view.findViewById(R.id.pin);
        updatePinDisplay();

        return view;
    }

    private void initInsetsForLayout(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Keeps the layout's own top padding and takes left, right and bottom padding from the
            // system bars.
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void initButton(View view, int id) {
        Button btn = (Button)view.findViewById(id);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clear and back are matched by id first; as ImageButtons they would not pass the Button
        // check below.
        if (v.getId() == R.id.buttonClear) {
            mPinEntered = "";
        } else if (v.getId() == R.id.buttonBack) {
            if (StringUtils.isNotBlank(mPinEntered)) {
                mPinEntered = mPinEntered.substring(0, mPinEntered.length() - 1);
            }
        } else if (v instanceof Button) {
            Button btn = (Button)v;
            String tag = (String) btn.getTag();
            // Digits come from each button's tag, and a blank or missing tag adds nothing.
            if (StringUtils.isNotBlank(tag)) {
                mPinEntered += tag;
            }
        }
        updatePinDisplay();
        // Checked after every click, so the comparison happens as soon as the last digit is
        // entered, with no confirm key.
        if (mPinEntered.length() == getPinLength()) {
            if (mPinEntered.equals(getPin())) {
                mOnPinEnteredListener.onCorrectPinEntered(mNextPage);
            } else {
                alertMessage(getString("Security_Incorrect_PIN"));

                mPinEntered = "";
                updatePinDisplay();

                mTryCount++;
                // With a limit of 3 and a strict comparison, the fourth wrong entry notifies the
                // host, and so does every wrong entry after it.
                if (mTryCount > MAX_NUMBER_OF_INCORRECT_PIN_ENTRY) {
                    mOnPinEnteredListener.onIncorrectPinEnteredRepeatedly();
                }
            }
        }
    }

    private void updatePinDisplay() {
        String display = "";
        // Draws one slot for each digit of the stored PIN, separated by three spaces; with a
        // 4-digit PIN and 2 digits entered it shows "*   *   _   _".
        for (int i = 1; i <= getPinLength(); ++i) {
            if (i > 1) {
                display += "   ";
            }
            if (i <= mPinEntered.length()) {
                display += "*";
            } else {
                display += "_";
            }
        }
        mPinView.setText(display);
    }

    private String getPin() {
        // Read from the configuration on every call, so the display and the check always use the
        // current PIN and its length.
        return getAppDefinition().getAppConfig().getSecurity().getPin();
    }

    private int getPinLength() {
        return getPin().length();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                // A host activity that lacks the interface fails here at attach time, with a
                // message naming the activity, instead of later on a click.
                mOnPinEnteredListener = (OnPinEnteredListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement mOnPinEnteredListener");
            }
        }
    }

    /**
     * Notified about correct and repeatedly incorrect PIN entries.
     */
    public interface OnPinEnteredListener {
        void onCorrectPinEntered(int nextPage);
        void onIncorrectPinEnteredRepeatedly();
    }
}
