/*
 * Event carrying a list of permission strings; the same list reference is stored and returned, not
 * copied.
 */
package com.fendador.runscribe.activity.event;

import java.util.List;

public class ProfilePermissionsUpdatedEvent {
    private List<String> permissions;

    public ProfilePermissionsUpdatedEvent(List<String> permissions){
        this.permissions = permissions;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
