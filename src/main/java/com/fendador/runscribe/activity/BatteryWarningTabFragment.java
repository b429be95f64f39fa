/*
 * Shows battery help as two swipeable pages, replace and recharge, with a TabLayout kept in step
 * with the ViewPager. BatteryPageAdapter maps each page index to a new page fragment and a tab
 * title. The page that opens depends on the arguments: an LI_ION battery type opens the recharge
 * page, and any other value, including none, stays on the replace page.
 */
package com.fendador.runscribe.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.BatteryWarningTabFragmentBinding;
import com.fendador.scribesdk.model.BatteryType;

public class BatteryWarningTabFragment 
    extends RunscribeFragment<BatteryWarningTabFragmentBinding> 
{
    /**
     * Page positions; NUM_TABS must match the number of cases the adapter handles.
     */
    private static final int REPLACE_BATTERY_PAGE_INDEX = 0;
    private static final int RECHARGE_BATTERY_PAGE_INDEX = 1;
    private static final int NUM_TABS = 2;

    public static class ReplaceBatteryFragment
        extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.replace_battery_fragment, container, false);
            TextView recommendationText = (TextView) view.findViewById(R.id.recommendation_text);
            // The string resource is parsed as HTML, so markup in it shows as styled text.
            recommendationText.setText(Html.fromHtml(getString(R.string.energizer_batteries_are_recommended)));
            return view;
        }
    }

    public static class RechargeBatteryFragment
        extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The same layout BatteryWarningActivity inflates directly for newer hardware.
            View view = inflater.inflate(R.layout.recharge_battery_fragment, container, false);
            return view;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when it holds no fragment for a position yet, and
     * keeps created pages. getCount caps positions at 0 and 1, so the null default branches are
     * not reached by the pager.
     */
    private class BatteryPageAdapter
        extends FragmentPagerAdapter
    {
        public BatteryPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case REPLACE_BATTERY_PAGE_INDEX: return getString(R.string.replace_title);
                case RECHARGE_BATTERY_PAGE_INDEX: return getString(R.string.recharge_title);
                default: return null;
            }
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int i) {
            switch (i) {
                case REPLACE_BATTERY_PAGE_INDEX: return new ReplaceBatteryFragment();
                case RECHARGE_BATTERY_PAGE_INDEX: return new RechargeBatteryFragment();
                default: return null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter gets this fragment's child manager, not the activity's fragment manager.
        FragmentPagerAdapter adapter = new BatteryPageAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        com.google.android.material.tabs.TabLayout tabLayout = (com.google.android.material.tabs.TabLayout) view.findViewById(R.id.tabs);
        // Builds one tab per page, titled from getPageTitle, and links tab taps and swipes.
        tabLayout.setupWithViewPager(pager);
        // Arguments come from BatteryWarningActivity's intent extras.
        Bundle args = getArguments();
        BatteryType batType = (BatteryType) args.getSerializable(BatteryWarningActivity.BATTERY_TYPE_BUNDLE_KEY);
        // Any other value, including null, leaves the pager on page 0, the replace page.
        if (batType == BatteryType.LI_ION) {
            pager.setCurrentItem(RECHARGE_BATTERY_PAGE_INDEX);
        }
    }

    @Override
    protected void initOnClickListeners()
    {
        // do nothing
    }

    @Override
    protected void refreshTitle()
    {
        // do nothing
    }

    @Override
    protected BatteryWarningTabFragmentBinding getViewBinding() {
        return BatteryWarningTabFragmentBinding.inflate(getLayoutInflater());
    }
}
