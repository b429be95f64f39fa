/*
 * Shows a dialog with first-name and last-name fields, prefilled from the arguments given to
 * newInstance, and passes both texts to the registered listener when the user confirms. OK and the
 * keyboard's Done action on the last-name field both go through onClickOk, which reports the
 * names, hides the soft keyboard and dismisses. Cancel hides the keyboard and dismisses without
 * reporting anything. onActivityCreated asks for the keyboard to be visible when the dialog opens.
 */
package com.fendador.runscribe.activity.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ProfileNameDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

/**
 * Dialog used to request the user's name.
 *
 */
public class NameDialogFragment extends BaseDialogFragment<ProfileNameDialogBinding> {

    public interface OnNameResultListener {
        void onNameResult(String firstName, String lastName);
    }

    private static final String ARG_FIRST_NAME = "ARG_FIRST_NAME";
    private static final String ARG_LAST_NAME = "ARG_LAST_NAME";

    private String mFirstName;
    private String mLastName;
    private OnNameResultListener mOnNameResultListener;

    /**
     * Attached only to the last-name field, so pressing Done there confirms the dialog; returning
     * false leaves the action unconsumed, so the default handling of that action still runs.
     */
    private TextView.OnEditorActionListener mOnKeyboardDone = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClickOk();
        }

        return false;
    };

    /**
     * The last-name field's window token identifies the dialog's window, whose soft keyboard is
     * hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.lastName.getWindowToken(), 0);
    }

    /**
     * Either name may be null: onCreate reads them with getString and an empty default, which
     * turns a missing or null value into an empty string.
     */
    public static NameDialogFragment newInstance(String firstName, String lastName) {
        NameDialogFragment fragment = new NameDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_LAST_NAME, lastName);
        fragment.setArguments(args);

        return fragment;
    }

    private void onClickOk() {
        // The texts are passed exactly as typed, without trimming, so an empty field gives an
        // empty string.
        if (mOnNameResultListener != null) {
            mOnNameResultListener.onNameResult(binding.firstName.getText().toString(),
                    binding.lastName.getText().toString());
        }
        // The keyboard is hidden before dismiss, while the field and its window token are still
        // attached.
        hideKeyboard();
        dismiss();
    }

    @Override
    protected void initOnClickListeners() {
        // cancel
        binding.cancel.setOnClickListener(v -> {
            hideKeyboard();
            dismiss();
        });

        // ok
        binding.ok.setOnClickListener(v -> {
            onClickOk();
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the soft keyboard appear with the dialog so the user can type at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstName = getArguments().getString(ARG_FIRST_NAME, "");
        mLastName = getArguments().getString(ARG_LAST_NAME, "");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.profile_dialog_set_name);

        // init
        binding.firstName.setText(mFirstName);
        binding.lastName.setText(mLastName);
        binding.lastName.setOnEditorActionListener(mOnKeyboardDone);
    }

    /**
     * The listener is held only in this field, not in the arguments, so it has to be set on the
     * instance that is shown.
     */
    public void setOnNameResultListener(OnNameResultListener listener) {
        mOnNameResultListener = listener;
    }

    @Override
    protected ProfileNameDialogBinding getViewBinding() {
        return ProfileNameDialogBinding.inflate(getLayoutInflater());
    }
}
