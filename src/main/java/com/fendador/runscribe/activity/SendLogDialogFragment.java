/*
 * Collects a free-text message for a log report in a dialog with a text field and two buttons. OK
 * reads the field's current text, hands it to the registered OnSendLogResultListener, then
 * dismisses; cancel only dismisses. The listener is supplied through setOnSendLogResultListener
 * and must be set before OK is tapped, or the message is dropped.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.SettingSendLogDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class SendLogDialogFragment
    extends BaseDialogFragment<SettingSendLogDialogBinding> {

  /**
   * Null until setOnSendLogResultListener is called; while null, OK just closes the dialog.
   */
  private OnSendLogResultListener mOnSendLogResultListener;

  public static SendLogDialogFragment newInstance() {
    return new SendLogDialogFragment();
  }

  @NonNull
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return super.getDefaultViewModelCreationExtras();
  }

  @Override
  protected void initOnClickListeners() {
    binding.cancel.setOnClickListener(view -> {
      dismiss();
    });
    // The listener runs before dismiss, so it receives the text while the dialog is still showing.
    binding.ok.setOnClickListener(view -> {
      if (mOnSendLogResultListener != null) {
        //Send the user's message back to the listener
        mOnSendLogResultListener.onSendLogResult(binding.userMessage.getText().toString());
      }
      dismiss();
    });
  }

  public static interface OnSendLogResultListener {

    void onSendLogResult(String userMessage);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The title is set here, once the view exists, from the string resource rather than the
    // layout.
    this.getDialog().setTitle(R.string.settings_send_log_dialog);
  }

  public void setOnSendLogResultListener(final OnSendLogResultListener onSendLogResultListener) {
    mOnSendLogResultListener = onSendLogResultListener;
  }

  @Override
  protected SettingSendLogDialogBinding getViewBinding() {
    // Inflates with no parent view.
    return SettingSendLogDialogBinding.inflate(getLayoutInflater());
  }

}
