/*
 * Holds a UserProfile reference, set only in the constructor and exposed read-only.
 */
package com.fendador.runscribe.service.event;

import com.fendador.runscribe.rest.model.UserProfile;

public class UserProfileUpdatedEvent {

    private final UserProfile mUserProfile;

    public UserProfileUpdatedEvent(UserProfile userProfile) {
        this.mUserProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return this.mUserProfile;
    }

}
