/*
 * Fills one navigation-drawer row for the user's profile from a ProfileNavigationDrawerItem. It
 * shows a display name, the email as subtitle, and a badge whose colour reflects missing or
 * out-of-range profile data. bindTo stores the item so that onClick can later post it on the app
 * bus as a NavigationItemSelectedEvent, before the base class records the row's position in the
 * shared SelectionModel. The session preferences used for the badge are fetched once, when the
 * holder is created.
 */
package com.fendador.runscribe.activity.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.event.NavigationItemSelectedEvent;
import com.fendador.runscribe.databinding.ItemDrawerProfileBinding;
import com.fendador.runscribe.rest.model.UserProfile;

/*
 * ViewHolder for Navigation menu "Profile" option
 */
public class ProfileViewHolder extends SelectableViewHolder {
    private final ItemDrawerProfileBinding binding;
    /**
     * Looked up once in the constructor; bindTo only checks whether the stride-rate warning key
     * exists in it.
     */
    private SharedPreferences mSessionPrefs;
    /**
     * Last bound item, kept for onClick; it is null until bindTo runs, so a click before binding
     * posts nothing.
     */
    private ProfileNavigationDrawerItem mDrawerItem;

    public ProfileViewHolder(ItemDrawerProfileBinding binding, SelectionModel selectionModel) {
        super(binding.getRoot(), selectionModel);
        this.binding = binding;
        mSessionPrefs = RunscribeApp.getSessionPreferences(RunscribeApp.getAppContext());
    }

    @Override
    public void bindTo(Object model) {
        ProfileNavigationDrawerItem drawerItem = (ProfileNavigationDrawerItem) model;
        mDrawerItem = drawerItem;
        // The label uses the first name, then the last name, with a null or empty value falling
        // through to the generic profile label.
        UserProfile currentUserProfile = drawerItem.getUserProfile();

        // Display appropriate name / email
        if (currentUserProfile.firstName != null && !currentUserProfile.firstName.isEmpty()) {
            binding.rowLabel.setText(currentUserProfile.firstName);
        } else if (currentUserProfile.lastName != null && !currentUserProfile.lastName.isEmpty()) {
            binding.rowLabel.setText(currentUserProfile.lastName);
        } else {
            binding.rowLabel.setText(R.string.menu_option_profile);
        }
        binding.rowIcon.setImageResource(R.drawable.ic_profile);
        binding.rowLabelSubtitle.setText(drawerItem.getEmail());

        // Display badge if some information is missing!
        int badgePaddingVal = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, binding.badge.getResources().getDisplayMetrics());
        // A red badge appears when height or weight is exactly zero, and this test comes first, so
        // missing data hides any stride-rate warning. Otherwise a yellow badge shows for a
        // threshold below 60 or above 80 (60 and 80 themselves pass) until the seen key exists in
        // session prefs. For example, 85 with no key shows yellow, while 70 hides the badge.
        if (currentUserProfile.heightCm == 0f || currentUserProfile.weightKg == 0f) {
            // Show "required" information color
            binding.badge.setText("!");
            binding.badge.setBackground(binding.badge.getResources().getDrawable(R.drawable.circle_red));
            binding.badge.setVisibility(View.VISIBLE);
            binding.badge.setTextColor(Color.WHITE);
        } else if (currentUserProfile.strideRateThreshhold < 60 || currentUserProfile.strideRateThreshhold > 80) {
            if (!mSessionPrefs.contains("scribe.prefs.stride_rate_exceed_threshold_warn_seen")) {
                // Show "warning" information color
                binding.badge.setText("!");
                binding.badge.setBackground(binding.badge.getResources().getDrawable(R.drawable.circle_yellow));
                binding.badge.setVisibility(View.VISIBLE);
                binding.badge.setTextColor(Color.WHITE);
            } else {
                binding.badge.setVisibility(View.GONE);
            }
        } else {
            // Don't show the badge anymore!
            binding.badge.setVisibility(View.GONE);
        }
        // The width is the 14dp computed above converted to pixels, e.g. 28 px at density 2.0, and
        // it is applied even when the badge is hidden.
        binding.badge.getLayoutParams().width = badgePaddingVal;
        binding.badge.requestLayout();

        int textColor = binding.rowLabel.getResources().getColor(android.R.color.white);
        binding.rowLabel.setTextColor(textColor);
        binding.rowLabelSubtitle.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        if (mDrawerItem != null) {
            // The event is posted before super.onClick updates the SelectionModel.
            RunscribeApp.getBus().post(new NavigationItemSelectedEvent(mDrawerItem));
        }
        super.onClick(v);
    }
}
