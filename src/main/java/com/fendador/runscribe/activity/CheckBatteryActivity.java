/*
 * Shows the check-battery screen under a toolbar titled from R.string.check_battery, with the
 * standard back arrow as its navigation icon. The toolbar accessors hand their views from the
 * included binding.toolbar layout. The navigation icon and the system back key both leave through
 * onBackPressed, which adds a slide-in-left and slide-out-right transition.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityCheckBatteryBinding;

public class CheckBatteryActivity
    extends ScribeActivity<ActivityCheckBatteryBinding>
{
    @Override
    protected void initOnClickListeners()
    {
        // do nothing
    }

    @Override
    protected ActivityCheckBatteryBinding getViewBinding()
    {
        return ActivityCheckBatteryBinding.inflate(getLayoutInflater());
    }

    /**
     * Each accessor returns the matching view of the included toolbar binding.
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
        return R.drawable.abc_ic_ab_back_material;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.check_battery));
        // Routing the icon tap through onBackPressed gives it the same exit animation as the back
        // key.
        binding.toolbar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBatteryActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed, so it shapes the transition that back press starts.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
