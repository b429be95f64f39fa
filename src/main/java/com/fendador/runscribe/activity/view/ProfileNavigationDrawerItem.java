/*
 * Drawer row for item type 6 that carries the user's profile and a separately set email, both
 * replaceable in place by the adapter.
 */
package com.fendador.runscribe.activity.view;

import com.fendador.runscribe.rest.model.UserProfile;

public class ProfileNavigationDrawerItem extends NavigationDrawerItem {


    private UserProfile mUserProfile;
    /**
     * Not set by the constructor; stays null until setEmail is called.
     */
    private String mEmail;


    public ProfileNavigationDrawerItem(int id, int titleRes, int iconRes, UserProfile userProfile) {
        super(id, titleRes, iconRes);
        mUserProfile = userProfile;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public int getItemType() {
        // Type 6 makes the adapter build a ProfileViewHolder.
        return 6;
    }

    public UserProfile getUserProfile() {
        return mUserProfile;
    }


    public void setEmail(String email) {
        mEmail = email;
    }

    public void setUserProfile(UserProfile userProfile) {
        mUserProfile = userProfile;
    }

}
