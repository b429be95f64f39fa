/*
 * Screen that hosts the runners list. It slides up from the bottom when opened and slides down
 * again when closed. Most overrides hand the views of the included toolbar layout to the
 * ScribeServiceActivity base class. onCreate places RunnersListFragment in the content frame and
 * sets up the toolbar. The toolbar shows a plus as its overflow icon and a cancel icon as its
 * navigation button, and pressing the navigation button finishes the activity.
 */
package com.fendador.runscribe.activity.runners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.ScribeServiceActivity;
import com.fendador.runscribe.databinding.ActivityRunnersBinding;

public class RunnersActivity extends ScribeServiceActivity<ActivityRunnersBinding> {
    /**
     * Opens the screen from the given activity and slides it in from below while the caller stays
     * in place. This pairs with the slide-down played in finish.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(
                activity,
                RunnersActivity.class
        );

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    @Override
    public void finish() {
        super.finish();

        // The exit animation is set right after super.finish so that it applies to this activity's
        // closing transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @SuppressLint("ResourceType")
    @Override
    protected int getNavigationIconResId() {
        return R.drawable.ic_action_notify_cancel;
    }

    @Override
    protected void initOnClickListeners() {

    }

    @Override
    protected LinearLayout llProfileSwitcher() {
        return binding.toolbar.llProfileSwitcher;
    }

    @Override
    protected Spinner mSpinner() {
        return binding.toolbar.toolbarSpinner;
    }

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected Toolbar mToolbar() {
        return binding.toolbar.toolbar;
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        // Each call to showFragment puts a new list fragment in the content frame, including when
        // the activity is created again after a configuration change.
        showFragment(new RunnersListFragment());

        binding.toolbar.toolbar.setOverflowIcon(getDrawable(R.drawable.ic_plus));
        binding.toolbar.toolbar.setNavigationOnClickListener(
                v -> finish()
        );
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
    }

    /**
     * Replaces whatever is in content_frame with the given fragment, tagged with its simple class
     * name so it can be found by that tag later. The transaction is not added to the back stack,
     * so Back does not bring the previous fragment back. commit schedules the change rather than
     * running it at once.
     */
    public void showFragment(Fragment fragment) {
        String fragmentTag = fragment.getClass().getSimpleName();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, fragmentTag)
                .commit();
    }

    @Override
    protected TextView tvName() {
        return binding.toolbar.tvName;
    }

    @Override
    protected TextView tvStatus() {
        return binding.toolbar.tvStatus;
    }

    @Override
    protected ActivityRunnersBinding getViewBinding() {
        return ActivityRunnersBinding.inflate(getLayoutInflater());
    }


}
