/*
 * Dialog that asks for one line of text and hands the trimmed text to a listener. newInstance
 * stores the title, the starting text and the input type in the arguments, and onViewCreated reads
 * them back into the edit field, using the title as its hint. Both the OK button and the keyboard
 * Done action go through onClickOk, which notifies the listener, hides the keyboard and dismisses.
 * Cancel hides the keyboard and dismisses without notifying. The listener sits in a field, not in
 * the arguments, so it has to be set with setOnInputTextResultListener after the dialog is
 * created.
 */
package com.fendador.runscribe.activity.view;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fendador.runscribe.databinding.DialogInputTextBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class InputTextDialogFragment extends
    BaseDialogFragment<DialogInputTextBinding> {

  private static final String ARG_TITLE = "ARG_TITLE";
  private static final String ARG_INPUT_TYPE = "ARG_INPUT_TYPE";
  private static final String ARG_INPUT_TEXT = "ARG_INPUT_TEXT";

  private OnInputTextResultListener onInputTextResultListener;

  /**
   * Done takes the same path as OK; returning false leaves the action unconsumed, so the
   * framework's default handling still runs.
   */
  private TextView.OnEditorActionListener mOnKeyboardDone = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        onClickOk();
      }
      return false;
    }
  };

  /**
   * Needs the fragment to be attached, since getActivity() supplies the input method service.
   */
  private void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(binding.editText.getWindowToken(),
        0);
  }

  public static InputTextDialogFragment newInstance(String title,
      String inputText, int inputType) {
    InputTextDialogFragment instance = new InputTextDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_INPUT_TEXT, inputText);
    args.putInt(ARG_INPUT_TYPE, inputType);
    instance.setArguments(args);
    return instance;
  }

  private void onClickOk() {
    // With no listener set, the text is dropped but the dialog still closes.
    if (onInputTextResultListener != null) {
      onInputTextResultListener.onInputTextResult(
          binding.editText.getText().toString().trim());
    }
    hideKeyboard();
    dismiss();
  }

  @Override
  protected DialogInputTextBinding getViewBinding() {
    return DialogInputTextBinding.inflate(getLayoutInflater());
  }

  @Override
  protected void initOnClickListeners() {
    binding.cancel.setOnClickListener(v -> {
      hideKeyboard();
      dismiss();
    });
    binding.ok.setOnClickListener(v -> {
      onClickOk();
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Asks the window to show the soft keyboard as soon as the dialog appears.
    getDialog()
        .getWindow()
        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  public void onViewCreated(View view,
      Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A missing title gives an empty hint.
    binding.editText.setHint(getArguments().getString(ARG_TITLE, ""));
    // Clearing the field and then appending puts the cursor after the preset text, ready for
    // editing.
    binding.editText.setText("");
    binding.editText.append(getArguments().getString(ARG_INPUT_TEXT, ""));
    binding.editText.setOnEditorActionListener(mOnKeyboardDone);
    // TYPE_CLASS_TEXT applies only when the key is absent; newInstance always stores one.
    binding.editText.setInputType(getArguments().getInt(ARG_INPUT_TYPE,
        InputType.TYPE_CLASS_TEXT));
  }

  public void setOnInputTextResultListener(OnInputTextResultListener onInputTextResultListener) {
    this.onInputTextResultListener = onInputTextResultListener;
  }

  public interface OnInputTextResultListener {

    void onInputTextResult(String input);
  }
}
