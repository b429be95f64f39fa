package com.fendador.runscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The admin and the selected runner live in the session prefs, so a restart (Session.init) finds them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheAdminAndTheSelectedUserAcrossARestartUntilCleared() {
        Session.init(context);
        Session.get().onUserLogin("42", "token-42");
        assertEquals("42", Session.get().getSelectedUser().getUserId());
        Session.get().setSelectedUser(new User("43", "token-43"));

        Session.init(context);
        assertTrue(Session.get().isAuthenticated());
        assertEquals("token-42", Session.get().getAdminUser().getAuthToken());
        assertEquals("43", Session.get().getSelectedUser().getUserId());
        assertEquals("token-43", Session.get().getSelectedUser().getAuthToken());

        Session.get().clearUsers();
        Session.init(context);
        assertFalse(Session.get().isAuthenticated());
        assertNull(Session.get().getSelectedUser());
    }
}
