/*
 * Shows low-battery guidance under a toolbar whose navigation icon leads back. The launching
 * intent's hardware version picks the content. At least SCRIBE_HW_V1_5 inflates the recharge
 * layout straight into content_layout. Anything else, on first creation only, adds a
 * BatteryWarningTabFragment that receives the intent's extras as its arguments.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityBatteryWarningBinding;
import com.fendador.scribesdk.model.HardwareVersion;

public class BatteryWarningActivity
    extends ScribeActivity<ActivityBatteryWarningBinding>
{
    /**
     * Intent extra keys; the battery type is read not here but by BatteryWarningTabFragment from
     * the forwarded extras.
     */
    public static final String HARDWARE_VERSION_BUNDLE_KEY = "hardware_version";
    public static final String BATTERY_TYPE_BUNDLE_KEY = "battery_type";

    @Override
    protected void initOnClickListeners()
    {
        // do nothing
    }

    @Override
    protected ActivityBatteryWarningBinding getViewBinding() {
        return ActivityBatteryWarningBinding.inflate(getLayoutInflater());
    }

    /**
     * These overrides hand the toolbar's parts from the included binding.toolbar layout.
     */
    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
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
    protected Toolbar mToolbar() {
        return binding.toolbar.toolbar;
    }

    @Override
    protected Spinner mSpinner() {
        return binding.toolbar.toolbarSpinner;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected LinearLayout llProfileSwitcher() {
        return binding.toolbar.llProfileSwitcher;
    }

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected int getNavigationIconResId() {
        // The standard back arrow is used as the toolbar navigation icon.
        return R.drawable.abc_ic_ab_back_material;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.low_battery));
        // Tapping the navigation icon goes through onBackPressed so it plays the same slide
        // animation as the system back key.
        binding.toolbar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryWarningActivity.this.onBackPressed();
            }
        });
        Bundle pagerBundle = getIntent().getExtras();

        HardwareVersion hardwareVersion = (HardwareVersion) pagerBundle.getSerializable(HARDWARE_VERSION_BUNDLE_KEY);
        // A null version falls through to the tab branch.
        if (hardwareVersion != null && hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
            // Inflated with no parent, so layout params in the layout's root are not applied.
            // Views are not restored like fragments, which is why this runs on every creation.
            View rechargeBatterFragmentView = LayoutInflater.from(this).inflate(
                    R.layout.recharge_battery_fragment, null);
            binding.contentLayout.addView(rechargeBatterFragmentView);
        } else if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager restores the fragment,
            // and adding it again would stack a duplicate.
            BatteryWarningTabFragment frag = new BatteryWarningTabFragment();
            // The whole extras bundle is passed on so the fragment can read
            // BATTERY_TYPE_BUNDLE_KEY.
            frag.setArguments(pagerBundle);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_layout, frag).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, so the slide-in-left and slide-out-right pair applies to
        // the transition that back press starts.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
