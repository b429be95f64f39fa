/*
 * Screen for inviting an already registered runner by email, with a toggle that sets whether the
 * invite is editable. A click hands the typed email and the toggle state to the presenter, which
 * validates them and sends the request. The presenter then calls one of the show methods, and each
 * of them raises an alert dialog. Only the success dialog's OK button closes the host activity,
 * which the back button also does.
 */
package com.fendador.runscribe.ui.runners.inviteExistingUserFragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.FragmentInviteExistingUserBinding;
import com.fendador.runscribe.ui.base.baseFragment.BaseFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteExistingUserFragment extends BaseFragment<InviteExistingUserContract.Presenter, FragmentInviteExistingUserBinding>
        implements InviteExistingUserContract.View {

    private final static Logger LOG = LoggerFactory.getLogger(InviteExistingUserFragment.class);
    /**
     * The fragment keeps this value itself instead of reading it from the switch, and the switch
     * is set from it each time the view is created.
     */
    private boolean isEditable;

    @Override
    protected FragmentInviteExistingUserBinding getViewBinding() {
        return FragmentInviteExistingUserBinding.inflate(getLayoutInflater());
    }

    @Override
    protected InviteExistingUserContract.Presenter initPresenter() {
        return new InviteExistingUserPresenter(this);
    }

    private void inviteRunner() {
        // The text is sent untrimmed, so any leading or trailing space makes the presenter's
        // pattern reject the address.
        String email = binding.edtEmail.getText().toString();

        presenter.inviteRunner(email, isEditable);
    }

    public static InviteExistingUserFragment newInstance() {
        Bundle args = new Bundle();
        InviteExistingUserFragment fragment = new InviteExistingUserFragment();
        // The arguments bundle is empty, because the screen needs no input.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initOnClickListeners() {
        binding.tvBack.setOnClickListener(v -> {
            LOG.debug("Back button was clicked");
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        binding.enableEditable.setOnClickListener(v -> {
            // Flips the field and then pushes it back to the widget, so after every click the
            // switch shows the field's value.
            if (isEditable) {
                isEditable = false;
            } else {
                isEditable = true;
            }
            binding.enableEditable.setChecked(isEditable);
        });

        binding.btnInvite.setOnClickListener(v -> {
            LOG.debug("Invite button was clicked");

            inviteRunner();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // When the host is InviteRunnerActivity, this call reaches its setTitle override and
            // fills the custom header.
            getActivity().setTitle(R.string.invite_existing_user_page_title);
        }

        binding.enableEditable.setChecked(isEditable);
    }

    @Override
    public void showError(int stringId) {
        // The presenter subscribes on Schedulers.io() and applies no observeOn, so these callbacks
        // arrive off the main thread. That is why each dialog is built inside runOnUiThread.
        runOnUiThread(() -> {
            new AlertDialog.Builder(getContext())
                    .setMessage(stringId)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    @Override
    public void showInvalidEmailError() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.invite_existing_user_page_invalid_email_title)
                    .setMessage(R.string.invite_existing_user_page_invalid_email_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    @Override
    public void showInviteError(String message) {
        runOnUiThread(() -> {
            // The presenter calls this only with the message field of a 422 reply, and the
            // server's text is shown unchanged.
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    @Override
    public void showInvitedDialog() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.invite_existing_user_invited_dialog_title)
                    .setMessage(R.string.invite_existing_user_invited_dialog_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // getActivity() returns null if the fragment has detached before the user
                        // taps OK, so the finish is skipped in that case.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    })
                    .show();
        });
    }
}
