/*
 * Hosts a two-page ViewPager whose page 0 is the personal profile and page 1 the clinic details,
 * both kept by the nested adapter. The host activity is cast to ScribeActivity throughout. Its
 * profile and clinic buttons jump to pages 0 and 1, and every page change updates the activity's
 * title through setProfileTitle. The options menu is replaced with the profile menu, and its
 * logout item posts a SignOutRequestEvent on the event bus.
 */
package com.fendador.runscribe.activity.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.RunscribeServiceFragment;
import com.fendador.runscribe.activity.ScribeActivity;
import com.fendador.runscribe.activity.event.SignOutRequestEvent;
import com.fendador.runscribe.databinding.FragmentGeneralProfileClinicBinding;
import com.fendador.scribesdk.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralProfileClinicFragment extends RunscribeServiceFragment<FragmentGeneralProfileClinicBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(GeneralProfileClinicFragment.class);

    /**
     * Only logs and posts the event; the actual sign-out is done by whatever subscribes to
     * SignOutRequestEvent on mBus.
     */
    private void logout() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Logout pressed");
        mBus.post(new SignOutRequestEvent());
    }

    @Override
    protected void initOnClickListeners() {

    }

    private void setupProfileTitleClick() {
        // The activity's profile and clinic buttons switch the pager to pages 0 and 1, so they
        // match the adapter's page order.
        if (getActivity() != null) {
            ((ScribeActivity)getActivity()).getBtnProfile()
                    .setOnClickListener(v -> binding.viewPager.setCurrentItem(0));
            ((ScribeActivity)getActivity()).getBtnClinic()
                    .setOnClickListener(v -> binding.viewPager.setCurrentItem(1));
        }
    }

    /**
     * Uses the child fragment manager because the pages are nested inside this fragment. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state.
     */
    private void setupViewPager(ViewPager viewPager) {
        if (getActivity() != null) {
            viewPager.setAdapter(new ProfileClinicPagerAdapter(
                    getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));
            viewPager.setCurrentItem(0);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(final int position, final float positionOffset,
                                           final int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(final int state) {

                }

                // The page index is passed straight through, so title index 0 means profile and 1
                // means clinic.
                @Override
                public void onPageSelected(final int position) {
                    ((ScribeActivity) getActivity()).setProfileTitle(position);
                }
            });
        }
    }

    /**
     * Clearing first drops items that the activity or other fragments added, leaving only
     * profile_menu.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Enabling the menu before the view is created makes onCreateOptionsMenu and
        // onOptionsItemSelected get called for this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // After logout the item still goes to super, whose return value is passed on.
        if (item.getItemId() == R.id.logout) {
            logout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is installed and page 0 selected before the title is set to 0, so the title
        // matches the first page. Only then are the title buttons wired.
        setupViewPager(binding.viewPager);
        ((ScribeActivity)getActivity()).setProfileTitle(0);
        setupProfileTitleClick();
    }

    @Override
    protected FragmentGeneralProfileClinicBinding getViewBinding() {
        return FragmentGeneralProfileClinicBinding.inflate(getLayoutInflater());
    }

    /**
     * Both page fragments are created once, in the constructor, and getItem returns those same
     * instances. Any position other than 0 yields the clinic page.
     */
    static class ProfileClinicPagerAdapter extends FragmentPagerAdapter {

        private ProfileFragment profileFragment;

        private ClinicFragment clinicFragment;

        public ProfileClinicPagerAdapter(
                final FragmentManager fm,
                final int behavior) {
            super(fm, behavior);
            profileFragment = new ProfileFragment();
            clinicFragment = new ClinicFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return profileFragment;
            } else {
                return clinicFragment;
            }
        }
    }
}
