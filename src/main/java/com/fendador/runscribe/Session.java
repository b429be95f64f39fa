/*
 * Keeps the logged-in (admin) user and the user currently being viewed, mirrored in the session
 * SharedPreferences under four keys. init must run before get, otherwise get returns null; the
 * constructor loads any saved users at once. onUserLogin writes the admin id and token and then
 * reloads. setSelectedUser writes the selected pair, and clearUsers empties both the fields and
 * the keys.
 */
package com.fendador.runscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fendador.runscribe.Constants.Keys;
import com.fendador.runscribe.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

    private static final Logger LOG = LoggerFactory.getLogger(Session.class);

    /**
     * Null until init; a second init replaces it with a newly loaded instance.
     */
    private static Session _session;
    private final Context mContext;

    /**
     * The data for user currently logged in the app.
     */
    private User adminUser;

    /**
     * The data for selected user.
     */
    private User selectedUser;

    private Session(Context context) {
        this.mContext = context;
        loadUsers();
    }

    public static Session get() {
        return _session;
    }

    public static void init(Context context) {
        _session = new Session(context);
    }

    private SharedPreferences prefs() {
        return RunscribeApp.getSessionPreferences(mContext);
    }

    /**
     * apply updates the in-memory preferences at once, so the loadUsers call in onUserLogin
     * already sees the new values.
     */
    private void saveAdminAuthInfo(String userId, String authToken) {
        SharedPreferences preferences = prefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Keys.KEY_USER_ID, userId);
        editor.putString(Keys.KEY_AUTH_TOKEN, authToken);
        editor.apply();
    }

    /**
     * With the selected keys removed, the next load makes the admin user the selected user as
     * well.
     */
    public void clearUsers() {
        LOG.debug("Clear users");
        adminUser = null;
        selectedUser = null;

        SharedPreferences preferences = prefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Keys.KEY_USER_ID);
        editor.remove(Keys.KEY_AUTH_TOKEN);
        editor.remove(Keys.KEY_SELECTED_USER_ID);
        editor.remove(Keys.KEY_SELECTED_USER_AUTH_TOKEN);
        editor.apply();
    }

    @Nullable
    public User getAdminUser() {
        return adminUser;
    }

    /**
     * Get user currently explored in the app. If not selected, returns admin user.
     */
    @Nullable
    public User getSelectedUser() {
        return selectedUser == null ? adminUser : selectedUser;
    }

    public boolean isAuthenticated() {
        return adminUser != null && !TextUtils.isEmpty(adminUser.getAuthToken());
    }

    /**
     * Both admin id and token must be non-empty, or it returns without touching the fields, so
     * values already in memory stay. A missing selected id (only null, not empty) makes the
     * selected user a copy of the admin; a selected id without a stored token gives a User whose
     * token is null.
     */
    public void loadUsers() {
        String userId = prefs().getString(Keys.KEY_USER_ID, null);
        String authToken = prefs().getString(Keys.KEY_AUTH_TOKEN, null);

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(authToken)) {
            LOG.warn("Admin user id or token is null, cannot load session");
            return;
        }

        LOG.debug("Loaded admin user id {}", userId);
        adminUser = new User(userId, authToken);

        String selectedUserId = prefs().getString(Keys.KEY_SELECTED_USER_ID, null);
        if (selectedUserId == null) {

            LOG.debug("Selected user is missing. Make admin user selected.");
            selectedUser = new User(userId, authToken);
        } else {
            String selectedUserToken = prefs().getString(Keys.KEY_SELECTED_USER_AUTH_TOKEN, null);
            LOG.debug("Selected user id {}", selectedUserId);
            selectedUser = new User(selectedUserId, selectedUserToken);
        }
    }

    /**
     * Selected-user keys are left as they were, so an earlier selection survives a login. The
     * result is null if the id or token is empty and no admin was already loaded.
     */
    public User onUserLogin(String userId, String authToken) {
        LOG.info("On user login. UserId: {}", userId);
        saveAdminAuthInfo(userId, authToken);
        loadUsers();
        return adminUser;
    }

    /**
     * The argument must not be null since its id is read at once; both its id and token are
     * persisted.
     */
    public void setSelectedUser(User selectedUser) {
        LOG.debug("New selected user id {}",
                selectedUser.getUserId());
        this.selectedUser = selectedUser;
        SharedPreferences preferences = prefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Keys.KEY_SELECTED_USER_ID, selectedUser.getUserId());
        editor.putString(Keys.KEY_SELECTED_USER_AUTH_TOKEN, selectedUser.getAuthToken());
        editor.apply();
    }
}
