/*
 * A dialog with one text field for editing a single string. newInstance stores the initial text
 * and an optional input type in the arguments; onCreate reads them and onViewCreated applies them
 * to the field. The OK button and the keyboard Done action both go through onClickOk, which passes
 * the text to the listener, hides the keyboard and dismisses. Cancel hides the keyboard and
 * dismisses without a result. The keyboard is requested as visible when the dialog opens.
 */
package com.fendador.runscribe.activity.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fendador.runscribe.databinding.EditRowDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class EditRowDialogFragment extends BaseDialogFragment<EditRowDialogBinding> {

    public interface OnResultListener {
        void onResult(final String result);
    }

    /**
     * The text shown when the dialog opens; it stays null if the fragment has no arguments.
     */
    private String resultStr;

    /**
     * Zero means the field keeps the input type from its layout.
     */
    private int inputType;

    private static final String ARG_STRING = "ARG_STRING";

    private static final String ARG_INPUT_TYPE = "ARG_INPUT_TYPE";

    private OnResultListener mOnResultListener;

    public EditRowDialogFragment() {
    }

    /**
     * Done on the keyboard takes the same path as OK. Returning false leaves the editor's default
     * handling of the action in place.
     */
    private TextView.OnEditorActionListener mOnKeyboardDone = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClickOk();
        }
        return false;
    };

    /**
     * Uses the text field's window token, so it must run while the view is still attached, before
     * dismiss.
     */
    private void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(binding.tvRow.getWindowToken(), 0);
    }

    /**
     * ARG_INPUT_TYPE is left out here, so onCreate reads it as 0 and the layout's own input type
     * is used.
     */
    public static EditRowDialogFragment newInstance(final String res) {
        EditRowDialogFragment editRowDialogFragment = new EditRowDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STRING, res);
        editRowDialogFragment.setArguments(args);
        return editRowDialogFragment;
    }

    public static EditRowDialogFragment newInstance(final String res, int inputType) {
        EditRowDialogFragment editRowDialogFragment = new EditRowDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STRING, res);
        args.putInt(ARG_INPUT_TYPE, inputType);
        editRowDialogFragment.setArguments(args);
        return editRowDialogFragment;
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel
                .setOnClickListener(v -> {
                    hideKeyboard();
                    dismiss();
                });
        binding.ok
                .setOnClickListener(v -> {
                    onClickOk();
                });
    }

    /**
     * The text is read and delivered before dismiss, while the view still exists.
     */
    private void onClickOk() {
        if (mOnResultListener != null) {
            mOnResultListener.onResult(binding.tvRow.getText().toString());
        }
        hideKeyboard();
        dismiss();
    }

    /**
     * Asks for the keyboard to be shown as soon as the dialog window appears. The call is skipped
     * if there is no dialog or window yet.
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default also covers a stored null, so newInstance(null) opens with an empty
            // field.
            resultStr = getArguments().getString(ARG_STRING, "");
            inputType = getArguments().getInt(ARG_INPUT_TYPE, 0);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.tvRow.setText(resultStr);
        binding.tvRow.setOnEditorActionListener(mOnKeyboardDone);
        // For example, TYPE_CLASS_NUMBER passed from ClinicFragment replaces the layout's type; 0
        // keeps it.
        if (inputType != 0) {
            binding.tvRow.setInputType(inputType);
        }
    }

    public void setOnResultListener(final OnResultListener onResultListener) {
        mOnResultListener = onResultListener;
    }

    @Override
    protected EditRowDialogBinding getViewBinding() {
        return EditRowDialogBinding.inflate(getLayoutInflater());
    }
}
