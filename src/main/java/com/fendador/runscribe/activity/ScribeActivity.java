package com.fendador.runscribe.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.event.AppFocusEvent;
import com.fendador.runscribe.activity.event.SpinnerOptionSelectedEvent;
import com.fendador.runscribe.dao.RealmSetup;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.scribesdk.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base activity for screens built on a view binding. Subclasses supply the binding and override
 * the view hooks below for whatever toolbar parts they have. Every toolbar helper accepts null
 * from these hooks, so a screen without a given view keeps working.
 */
public abstract class ScribeActivity<VB extends ViewBinding> extends AppCompatActivity {

  private static final Logger LOG = LoggerFactory.getLogger(ScribeActivity.class);
  protected Bus mBus;
  protected VB binding;

  @Override
  protected void attachBaseContext(Context newBase) {
    // The wrapped context is passed to super, so it becomes this activity's base context.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  public RelativeLayout getRlNamedTitle() {
    return rlNamedTitle();
  }

  public RadioButton getBtnClinic() {
    return btnClinic();
  }

  public RadioButton getBtnProfile() {
    return btnProfile();
  }

  protected abstract VB getViewBinding();

  protected abstract void initOnClickListeners();

  /**
   * Each hook returns null by default, meaning "this screen has no such view". Overrides should
   * return the views from their own binding.
   */
  protected Toolbar mToolbar() {
    return null;
  }

  protected Spinner mSpinner() {
    return null;
  }

  protected LinearLayout llProfileSwitcher() {
    return null;
  }

  protected RadioButton btnClinic() {
    return null;
  }

  protected RadioButton btnProfile() {
    return null;
  }

  protected RelativeLayout rlNamedTitle() {
    return null;
  }

  protected TextView tvName() {
    return null;
  }

  protected TextView tvStatus() {
    return null;
  }

  protected TextView mTitle() {
    return null;
  }

  /**
   * Used only when mToolbar() is non-null.
   */
  protected int getNavigationIconResId() {
    return R.drawable.ic_menu_white_36dp;
  }

  /**
   * Performs all the Common view UI view creation and common view binder (VB). Basically all things that are common
   * to all the view and need to run once, not matter the child view they will
   *
   * @param savedInstanceState instance state
   */
  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters: mBus must be set before addSpinnerListener, whose listener posts to it.
    // binding must be assigned before the hooks and initOnClickListeners run, so overrides can
    // read views from it.
    super.onCreate(savedInstanceState);
    mBus = RunscribeApp.getBus();
    binding = getViewBinding();
    setContentView(binding.getRoot());
    if (mToolbar() != null) {
      // The icon is set before the toolbar becomes the support action bar.
      mToolbar().setNavigationIcon(getNavigationIconResId());
      setSupportActionBar(mToolbar());
      if (getSupportActionBar() != null) {
        // The toolbar's own title views show the title instead of the action bar's.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
      }
    }
    addSpinnerListener();
    initOnClickListeners();
  }

  /**
   * When the view is destroyed the view binding is released by setting it to null
   */
  @CallSuper
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After this point subclasses must not touch binding.
    binding = null;
  }

  @CallSuper
  @Override
  protected void onPause() {
    super.onPause();
    final RunscribeApp app = (RunscribeApp) getApplication();
    app.startActivityTransitionTimer();
  }

  @CallSuper
  @Override
  protected void onResume() {
    super.onResume();
    final RunscribeApp app = (RunscribeApp) getApplication();
    // wasInBackground is read before the transition timer started in onPause is stopped.
    // AppFocusEvent is posted only when the app reports having been in the background.
    if (app.wasInBackground) {
      mBus.post(new AppFocusEvent(true));
    }
    app.stopActivityTransitionTimer();
    // The configuration is refreshed on every resume, not only when returning from the background.
    ConfigurationManager.getInstance().updateConfigFromServer();
  }

  // ***************************************************************************
  // Toolbar helper methods
  // ***************************************************************************

  /**
   * Hides all of the toolbar elements and shows the title.
   */
  @Override
  public void setTitle(CharSequence title) {
    // Only one of title, spinner, named title and profile switcher is visible at a time. The show
    // and set methods below keep that rule.
    if (mTitle() != null) {
      mTitle().setText(title);
      mTitle().setVisibility(View.VISIBLE);
      setVisibility(mSpinner(), View.GONE);
      setVisibility(rlNamedTitle(), View.GONE);
      setVisibility(llProfileSwitcher(), View.GONE);
    } else {
      super.setTitle(title);
    }
  }

  public void setProfileTitle(int profileType) {
    RadioButton profileButton = btnProfile();
    RadioButton clinicButton = btnClinic();

    // Nothing changes unless both buttons exist.
    if (profileButton != null && clinicButton != null) {
      // 0 checks the profile button. Any other value, including negatives, checks the clinic
      // button.
      if (profileType == 0) {
        profileButton.setChecked(true);
        clinicButton.setChecked(false);
      } else {
        profileButton.setChecked(false);
        clinicButton.setChecked(true);
      }
    }
  }

  /**
   * Adds a listener to the spinner that will send out an event with the index of the selected spinner option.
   */
  private void addSpinnerListener() {
    if (mSpinner() != null) {
      mSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Only the position index is posted, and clearing the selection posts nothing.
          mBus.post(new SpinnerOptionSelectedEvent(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
  }

  /**
   * Checks if the adapter has already been set.
   *
   * @return true if the spinner adapter is set, false otherwise.
   */
  public boolean isAdapterSet() {
    AbsSpinner spinner = mSpinner();
    return spinner != null && spinner.getAdapter() != null;
  }

  /**
   * Shows the spinner with the given adapter in the action bar. If null is provided, the requested title will instead
   * be shown.
   *
   * @param adapter The adapter to use for the spinner. If null, the spinner is hidden and the title is shown.
   */
  public void useSpinnerAdapter(@Nullable SpinnerAdapter adapter) {
    // With no spinner or a null adapter, the title is shown with its current text unchanged.
    if (mSpinner() != null && adapter != null) {
      mSpinner().setAdapter(adapter);
      showSpinner();
    } else {
      setVisibility(mTitle(), View.VISIBLE);
      setVisibility(mSpinner(), View.GONE);
      setVisibility(rlNamedTitle(), View.GONE);
      setVisibility(llProfileSwitcher(), View.GONE);
    }
  }

  /**
   * Assigns a name and a status text to the named title.
   *
   * @param name     - the name to display
   * @param isMaster - selects which status text is displayed
   */
  public void setNameAndStatus(String name, boolean isMaster) {
    TextView tvName = tvName();
    if (tvName != null) {
      tvName.setText(name);
    }

    TextView tvStatus = tvStatus();
    if (tvStatus != null) {
      if (isMaster) {
        tvStatus.setText(R.string.scribe_activity_named_title_master);
      } else {
        tvStatus.setText(R.string.scribe_activity_named_title_change);
      }
    }
  }

  public void showNamedTitle() {
    setVisibility(rlNamedTitle(), View.VISIBLE);
    setVisibility(mTitle(), View.GONE);
    setVisibility(mSpinner(), View.GONE);
    setVisibility(llProfileSwitcher(), View.GONE);
  }

  public void showProfileTitle() {
    setVisibility(llProfileSwitcher(), View.VISIBLE);
    setVisibility(rlNamedTitle(), View.GONE);
    setVisibility(mTitle(), View.GONE);
    setVisibility(mSpinner(), View.GONE);
  }

  /**
   * Shows the spinner in the toolbar and hides the title. Does nothing if the toolbar does not have a spinner.
   */
  public void showSpinner() {
    // Without a spinner nothing changes, so the title stays as it was.
    if (mSpinner() != null) {
      setVisibility(mTitle(), View.GONE);
      setVisibility(mSpinner(), View.VISIBLE);
      setVisibility(rlNamedTitle(), View.GONE);
      setVisibility(llProfileSwitcher(), View.GONE);
    }
  }

  /**
   * Simple helper method to set a {@link View#setVisibility(int)} if the view is not null.
   *
   * @param view     - the view to be hidden or shown - if null then does nothing
   * @param visiblity - the visibility to set the view to
   */
  private void setVisibility(View view, int visiblity) {
    if (view != null) {
      view.setVisibility(visiblity);
    }
  }

  // ***************************************************************************
  // Session related methods
  // ***************************************************************************

  /**
   * Sign out the user, return to the sign in screen.
   *
   * @param isNewUser - true to re-initialise the API manager before signing out.
   */
  protected void signOut(boolean isNewUser) {
    // The API manager is re-initialised before any session state is cleared.
    if (isNewUser) {
      RunscribeApiManager.init(getApplicationContext());
    }
    // clear out everything
    Session.get().clearUsers();
    SharedPreferences sp = RunscribeApp.getSessionPreferences(this);
    // commit() writes synchronously, so preferences are empty before the sign-in screen starts.
    sp.edit().clear().commit();
    RealmSetup.signout();

    LOG.info(Constants.LoggingMarker.SESSION, "User signed out.");
    Intent signInIntent = new Intent(this, SignInActivity.class);
    startActivity(signInIntent);
    // Finishing removes this screen, so back navigation cannot return to a signed-out activity.
    finish();
  }

}
