/*
 * Hosts one of two runner-invite screens in a single content frame. The screen is chosen by a
 * boolean extra that start() puts in the launch intent: true shows the new-user form, while false
 * or a missing extra shows the existing-user invite. The activity slides up when it opens and down
 * when it finishes. It also provides setTitle and showFragment, so its fragments can set the
 * header text and swap the content.
 */
package com.fendador.runscribe.ui.runners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.ScribeActivity;
import com.fendador.runscribe.databinding.ActivityInviteRunnerBinding;
import com.fendador.runscribe.ui.runners.inviteExistingUserFragment.InviteExistingUserFragment;
import com.fendador.runscribe.ui.runners.newRunscribeUserFragment.CreateRunScribeUserFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteRunnerActivity extends ScribeActivity<ActivityInviteRunnerBinding> {

    private final static Logger LOG = LoggerFactory.getLogger(InviteRunnerActivity.class);

    public final static String IS_NEW_USER = "is_new_user";

    public static void start(Activity activity, boolean isNewUser) {
        Intent intent = new Intent(activity, InviteRunnerActivity.class);
        intent.putExtra(IS_NEW_USER, isNewUser);
        activity.startActivity(intent);
        // This must follow startActivity to apply to this transition, and finish() mirrors it with
        // stay and slide_down.
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected ActivityInviteRunnerBinding getViewBinding() {
        return ActivityInviteRunnerBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        boolean isNewUser = intent.getBooleanExtra(IS_NEW_USER, false);

        if (isNewUser) {
            LOG.debug("Show add new user page");
            showFragment(CreateRunScribeUserFragment.newInstance());
        } else {
            LOG.debug("Show invite existing user page");
            showFragment(InviteExistingUserFragment.newInstance());
        }

    }

    @Override
    public void setTitle(int stringId) {
        // Overrides Activity.setTitle(int), so a fragment that calls getActivity().setTitle(id)
        // writes into the custom tvTitle view instead.
        binding.tvTitle.setText(stringId);
    }

    public void showFragment(Fragment fragment) {
        // The tag is the fragment's simple class name, and replace removes whatever fragment
        // content_frame held before.
        String tag = fragment.getClass().getSimpleName();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }


}
