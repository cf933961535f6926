/*
 * Shows a digit keypad, records the digits as masked characters and checks them against the PIN in
 * the app's security config once as many digits as that PIN has are entered. Each click updates
 * mPinEntered, redraws the mask through updatePinDisplay, then checks the length. A match reports
 * the next page to the hosting activity through OnPinEnteredListener. A mismatch clears the entry
 * and increments mTryCount until the repeated-failure callback fires. The next page comes from the
 * fragment arguments set by newInstance and read in onCreate.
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

public class PinEntryFragment extends CommonBaseFragment implements View.OnClickListener {

    /**
     * Next-page values are passed back unchanged to onCorrectPinEntered; NEXT_PAGE_USERS_ADD also
     * selects a different page mode in getPageMode.
     */
    public static final int NEXT_PAGE_USERS_ADD = 1;
    public static final int NEXT_PAGE_USERS_LIST = 2;
    /**
     * mTryCount is compared with a strict greater-than, so the repeated-failure callback fires on
     * the fourth wrong PIN and again on every wrong PIN after it, because the count is never
     * reset.
     */
    private static final int MAX_NUMBER_OF_INCORRECT_PIN_ENTRY = 3;

    private OnPinEnteredListener mOnPinEnteredListener;
    private String mPinEntered;
    private TextView mPinView;
    private int mNextPage;
    private int mTryCount = 0;

    /**
     * Stores the next page in the fragment arguments under "next-page" so onCreate can read it
     * back whenever the fragment is created.
     */
    public static PinEntryFragment newInstance(int nextPage) {
        PinEntryFragment f = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putInt("next-page", nextPage);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        if (getNextPage() == NEXT_PAGE_USERS_ADD) {
            return 23;
        }
        return 21;
    }

    public int getNextPage() {
        return mNextPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPinEntered = "";
        // A missing argument yields 0, which matches neither NEXT_PAGE constant.
        mNextPage = getArguments().getInt("next-page", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        initInsetsForLayout(view);

        TextView msgView = view.findViewById(R.id.message);
        msgView.setText(getString("Security_Enter_PIN"));

        // onClick appends each digit button's String tag, so every digit button needs its digit
        // set as a tag in the layout; a button with a blank tag adds nothing.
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

        ImageButton btnClear = view.findViewById(R.id.buttonClear);
        ImageButton btnBack = view.findViewById(R.id.buttonBack);
        btnClear.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        mPinView = view.findViewById(R.id.pin);
        // mPinView must be assigned before this call; with an empty entry it shows one underscore
        // per PIN digit.
        updatePinDisplay();

        return view;
    }

    private void initInsetsForLayout(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the left, right and bottom system-bar insets are applied; the view keeps its
            // own top padding.
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void initButton(View view, int id) {
        Button btn = view.findViewById(id);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonClear) {
            mPinEntered = "";
        } else if (v.getId() == R.id.buttonBack) {
            // Backspace on an empty or blank entry does nothing, so substring never gets a
            // negative end index.
            if (StringUtils.isNotBlank(mPinEntered)) {
                mPinEntered = mPinEntered.substring(0, mPinEntered.length() - 1);
            }
        } else if (v instanceof Button) {
            Button btn = (Button) v;
            String tag = (String) btn.getTag();
            if (StringUtils.isNotBlank(tag)) {
                mPinEntered += tag;
            }
        }
        updatePinDisplay();

        // The check runs after every click, including clear and backspace. For a configured PIN
        // "1234", the fourth digit triggers the comparison, and "1235" takes the incorrect branch.
        if (mPinEntered.length() == getPinLength()) {
            if (mPinEntered.equals(getPin())) {
                mOnPinEnteredListener.onCorrectPinEntered(mNextPage);
            } else {
                alertMessage(getString("Security_Incorrect_PIN"));
                // The entry is cleared and redrawn before the counter is checked, so the keypad is
                // already empty when the repeated-failure callback runs.
                mPinEntered = "";
                updatePinDisplay();
                mTryCount++;
                if (mTryCount > MAX_NUMBER_OF_INCORRECT_PIN_ENTRY) {
                    mOnPinEnteredListener.onIncorrectPinEnteredRepeatedly();
                }
            }
        }
    }

    private void updatePinDisplay() {
        String display = "";
        // For a four-digit PIN with two digits entered, the loop builds "*   *   _   _", with
        // three spaces between slots.
        for (int i = 1; i <= getPinLength(); i++) {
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
        return getAppDefinition().getAppConfig().getSecurity().getPin();
    }

    /**
     * The length is read from the config on each call, so the mask and the completion check always
     * follow the current configured PIN.
     */
    private int getPinLength() {
        return getPin().length();
    }

    public interface OnPinEnteredListener {
        void onCorrectPinEntered(int nextPage);
        void onIncorrectPinEnteredRepeatedly();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mOnPinEnteredListener = (OnPinEnteredListener) activity;
            } catch (ClassCastException e) {
                // The rethrown exception adds the activity to the message; the host must implement
                // OnPinEnteredListener.
                throw new ClassCastException(activity + " must implement mOnPinEnteredListener");
            }
        }
    }
}
