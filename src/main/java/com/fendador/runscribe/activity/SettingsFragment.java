/*
 * Runs the settings screen. It shows or hides the admin-only rows, reads each switch's starting
 * state from shared preferences, and shows the device-dependent switches only when a stored device
 * passes their protocol check. Changes to auto start/stop, night mode and fast sync go to the
 * service through mRunscribeServiceSubject, while the delete-runs flag and the server choice are
 * written straight to the global preferences. The real-time averaging value lives in session
 * preferences: the options dialog writes it and posts a RealTimeAveragingEvent, and the bus
 * listener, registered only between onResume and onPause, refreshes the label in response. The
 * trouble-ticket flow zips the app logs off the main thread and then hands the archive to an email
 * chooser.
 */
package com.fendador.runscribe.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.Constants;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.event.RealTimeAveragingEvent;
import com.fendador.runscribe.activity.event.SignOutRequestEvent;
import com.fendador.runscribe.activity.event.WebViewEvent;
import com.fendador.runscribe.dao.RealmSetup;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentSettingsBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.ui.optionsDialog.OptionModel;
import com.fendador.runscribe.ui.optionsDialog.OptionsDialog;
import com.fendador.runscribe.util.ZipLogsHelper;
import com.fendador.scribesdk.CustomFullObserver;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

public class SettingsFragment extends RunscribeServiceFragment<FragmentSettingsBinding> implements NavigationDrawerFragment {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsFragment.class);

    /**
     * Lists every Constants.Env entry with the entry's ordinal as the item id, which
     * mOnServerSelected relies on; it is built in onCreateView and shown by the server row's click
     * listener.
     */
    private PopupMenu mServerMenu;

    /**
     * apply() writes asynchronously; onCreateView reads the same key back with a default of true.
     */
    private CompoundButton.OnCheckedChangeListener mOnDeleteSwitch = (buttonView, isChecked) -> {
        final SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(mActivity).edit();
        editor.putBoolean("scribe.prefs.delete.runs", isChecked);
        editor.apply();
        LOG.debug("Delete runs switched to : {}", isChecked);
    };

    /**
     * Saves the API URL of the given environment and requests a sign-out.
     */
    @SuppressLint("CommitPrefEdits")
    private void setEnvironmentAndRestart(final Constants.Env env) {
        LOG.debug("Set env {} and restart", env.getUrl());
        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(mActivity).edit();
        editor.putString("scribe.prefs.api.url", env.getUrl());
        // commit() is synchronous, so the new URL is already stored before the sign-out request
        // goes out on the bus and is handled.
        editor.commit();

        // The sign-out is not performed here; whichever bus subscriber handles SignOutRequestEvent
        // carries it out.
        mBus.post(new SignOutRequestEvent(true));
    }

    /**
     * Shows the environment switch dialog
     */
    private void showEnvironmentSwitchDialog(final Constants.Env env) {
        // Only the positive button applies the change; the empty cancel handler just lets the
        // dialog close.
        new AlertDialog.Builder(mActivity)
                .setMessage("Switch to " + env + "?")
                .setPositiveButton(R.string.ok, (dialog, which) -> setEnvironmentAndRestart(env))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .show();
    }

    private PopupMenu.OnMenuItemClickListener mOnServerSelected = item -> {
        // Item ids were set to Env ordinals when the menu was filled, so indexing values()
        // recovers the chosen entry; e.g. the item added for the third entry has id 2. Returning
        // true marks the click as handled.
        final Constants.Env target = Constants.Env.values()[item.getItemId()];
        showEnvironmentSwitchDialog(target);
        return true;
    };

    /*
        Auto Start Stop switch Listener
     */
    @SuppressLint("CheckResult")
    private CompoundButton.OnCheckedChangeListener mAutoStartStopSwitchListener = (buttonView, enabled) -> {
        LOG.info(com.fendador.scribesdk.Constants.LoggingMarker.USER_ACTION, "Auto-Start/Stop switch {}", enabled ? "enabled" : "disabled");

        // The alert appears only when the feature is turned off, and it is purely informational,
        // because the change below is sent whatever the user taps.
        if (!enabled) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.auto_start_stop_alert_title)
                    .setMessage(R.string.auto_start_stop_alert_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        // The update runs when the service subject emits. The returned Disposable is ignored,
        // which is why the CheckResult lint warning is suppressed.
        mRunscribeServiceSubject.subscribe(runscribeService -> runscribeService.updateAutoStartStopRecordingConfig(enabled));
    };

    /*
        Night Mode switch listener
     */
    @SuppressLint("CheckResult")
    private CompoundButton.OnCheckedChangeListener mNightModeSwitchListener = (buttonView, enabled) -> {
        LOG.info(com.fendador.scribesdk.Constants.LoggingMarker.USER_ACTION, "Night Mode switch {}", enabled ? "enabled" : "disabled");

        // Unlike auto start/stop, the warning here appears when the feature is turned on.
        if (enabled) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.night_mode_alert_title)
                    .setMessage(R.string.night_mode_alert_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        mRunscribeServiceSubject.subscribe(runscribeService -> runscribeService.updateNightModeConfig(enabled));
    };

    /*
        Fast Sync Mode switch listener
     */
    @SuppressLint("CheckResult")
    private CompoundButton.OnCheckedChangeListener mFastSyncModeSwitchListener = (buttonView, enabled) -> {
        LOG.info(com.fendador.scribesdk.Constants.LoggingMarker.USER_ACTION, "Fast mode switch {}", enabled ? "enabled" : "disabled");

        // Fast sync has no confirmation alert, so the new state goes to the service at once.
        mRunscribeServiceSubject.subscribe(runscribeService -> runscribeService.saveFastSyncConfig(enabled));
    };

    /**
     * Maps the stored averaging value to its label. The cases match the values offered by the
     * options dialog, a missing key reads as 0 (continuous), and any other value clears the label.
     */
    private void getRealTimeAveraging(){
        int value =  getSessionPreferences(getContext()).getInt("scribe.prefs.real_time_steps_value", 0);

        switch (value){
            case 0:
                binding.tvRealTimeValue.setText(R.string.continuous);
                break;
            case 1:
                binding.tvRealTimeValue.setText(R.string.every_step);
                break;
            case 2:
                binding.tvRealTimeValue.setText(R.string.two_steps);
                break;
            case 3:
                binding.tvRealTimeValue.setText(R.string.three_steps);
                break;
            case 4:
                binding.tvRealTimeValue.setText(R.string.four_steps);
                break;
            case 5:
                binding.tvRealTimeValue.setText(R.string.five_steps);
                break;
            // The accepted values jump from 5 to 10 and 20, so a stored 7, for example, falls
            // through to the default and leaves the label blank.
            case 10:
                binding.tvRealTimeValue.setText(R.string.ten_steps);
                break;
            case 20:
                binding.tvRealTimeValue.setText(R.string.twenty_steps);
                break;
            default:
                binding.tvRealTimeValue.setText("");
        }
    }

    /**
     * Opens the private session preference file by name; getRealTimeAveraging reads the averaging
     * key from it.
     */
    public static SharedPreferences getSessionPreferences(Context context) {
        return context.getSharedPreferences("scribe.shared_prefs.session", Context.MODE_PRIVATE);
    }


    /**
     * Subscribers to the bus
     */
    private final Object mBusListener = new Object() {

        // Wrapping the refresh in a method lets it be handed to runOnUiThread as a method
        // reference.
        private void refreshRealTimeAveragingUi() {
            getRealTimeAveraging();
        }

        // Otto dispatches by the @Subscribe annotation and the RealTimeAveragingEvent parameter
        // type, so the method name plays no part in routing.
        @Subscribe
        public void onSwipeStartedEvent(RealTimeAveragingEvent event) {
            LOG.info("Real-Time Average was changed");
            // getActivity() returns null once the fragment is detached, and the refresh is then
            // skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::refreshRealTimeAveragingUi);
            }
        }
    };

    @Override
    protected CharSequence buildTitle() {
        return getText(R.string.settings_title);
    }

    @Override
    public int getMenuOptionId() {
        return R.id.menu_option_settings;
    }

    /**
     * Shows a spinner and zips the app logs using the service from the subject. On the main thread
     * it then builds an email intent with the zip attached and opens a chooser. On failure it
     * dismisses the spinner and shows an error alert instead.
     */
    public void createTroubleTicket() {
        LOG.info("Preparing logs to send");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.preparing));
        progressDialog.show();

        // firstElement() takes a single service and completes, so each tap builds at most one zip
        // even if the subject emits again.
        mRunscribeServiceSubject
                .firstElement()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(runscribeService -> ZipLogsHelper.zipAppLogs(mActivity, runscribeService))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<String>() {
                    @Override
                    public void onNext(String path) {
                        final FragmentActivity activity = getActivity();
                        // If the fragment was detached while zipping, the finished archive is not
                        // sent.
                        if (activity == null) {
                            return;
                        }
                        progressDialog.dismiss();
                        // The zip path becomes a content URI through the app's FileProvider
                        // authority, which has to match the provider declared in the manifest.
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                "com.fendador.runscribe.provider",
                                new File(path));
                        // The recipient is read from ConfigurationManager each time a ticket is
                        // created.
                        String dest = ConfigurationManager.getInstance().getSupportEmailAddress();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{dest});
                        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.create_trouble_ticket_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.create_trouble_ticket_body));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Give permission to read the Uri.
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Set the intent data and type. This ensures that if the
                            // calling activity is also using the same intent for another
                            // purpose, the right type resolver will be invoked.
                            intent.setDataAndType(uri, "message/rfc822");

                            // Set the return result to indicate that permission should be
                            // granted.
                            activity.setResult(FragmentActivity.RESULT_OK, intent);
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                        }

                        // If no installed app can handle the chooser intent, a short toast is
                        // shown instead of letting the exception escape.
                        try {
                            startActivity(
                                    Intent.createChooser(
                                            intent,
                                            mActivity.getString(R.string.create_trouble_ticket_chooser_title)
                                    )
                            );
                        } catch (ActivityNotFoundException ex) {
                            // no app can handle the intent
                            Toast.makeText(mActivity, mActivity.getString(R.string.no_clients_installed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error generating zip file.", e);
                        // The spinner is dismissed before the detach check, so it is cleared even
                        // when no alert can be shown.
                        progressDialog.dismiss();
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.settings_error_creating_trouble_ticket)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                }).show();
                    }
                });
    }

    /**
     * Wires each settings row to its action.
     */
    @Override
    protected void initOnClickListeners() {
        // The FAQ page opens by posting a WebViewEvent on the app bus, with its title taken from
        // resources; the event's subscriber displays it.
        binding.faq.setOnClickListener(v -> RunscribeApp.getBus().post(
                new WebViewEvent("https://pacetrack.example/support", getString(R.string.settings_faq_title))));

        binding.createTroubleTicket.setOnClickListener(v -> createTroubleTicket());

        binding.server.setOnClickListener(v -> {
            // mServerMenu is built in onCreateView, so this handler depends on onCreateView having
            // run before any click.
            mServerMenu.show();
        });

        // Exports a copy of the Realm database into the app's files directory and shares it
        // through the FileProvider.
        binding.sendDatabase.setOnClickListener((View.OnClickListener) v -> {
            final Context activity = getActivity();
            if (activity == null) {
                return;
            }
            Realm realm = RealmSetup.getDefaultInstance();

            File file = new File(activity.getFilesDir(), "export.realm");
            // delete() also returns false when no earlier export exists, as on the first run, so
            // the warning is logged then too; any old copy is removed before the new one is
            // written.
            if (!file.delete()) {
                LOG.warn("Error deleting realm file: {}", file);
            }
            realm.writeCopyTo(file);
            // The instance opened by getDefaultInstance is closed as soon as the copy is written,
            // so this handler keeps nothing open.
            realm.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("plain/text");  //MIME type of the shared content.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Pacetrack Database");  //Subject of the sent email or the title of the sent post.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Here it is.");  //Text to be sent.
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity, "com.fendador.runscribe.provider", file));
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Select Application To Send Database"));
        });

        // Option values are stored, not positions. List order fixes the dialog index, and the
        // listener maps an index back through list; e.g. index 6 gives the value 10.
        binding.realTimeAveraging.setOnClickListener(v -> {
            String title = getString(R.string.real_time_average_dialog_title);
            List<OptionModel> list = new ArrayList<>();

            list.add(new OptionModel(getString(R.string.continuous), 0));
            list.add(new OptionModel(getString(R.string.every_step), 1));
            list.add(new OptionModel(getString(R.string.two_steps), 2));
            list.add(new OptionModel(getString(R.string.three_steps), 3));
            list.add(new OptionModel(getString(R.string.four_steps), 4));
            list.add(new OptionModel(getString(R.string.five_steps), 5));
            list.add(new OptionModel(getString(R.string.ten_steps), 10));
            list.add(new OptionModel(getString(R.string.twenty_steps), 20));

            // The stored value, 0 if unset, is passed to the dialog as its previous selection.
            int previousValue = RunscribeApp.getSessionPreferences(getContext()).getInt("scribe.prefs.real_time_steps_value", 0);

            OptionsDialog optionsDialog = new OptionsDialog(title, list, previousValue);
            optionsDialog.setListener(index -> {
                final SharedPreferences.Editor editor = RunscribeApp.getSessionPreferences(getContext()).edit();
                editor.putInt("scribe.prefs.real_time_steps_value",
                        list.get(index).getValue());
                editor.apply();
                // The dialog does not touch the label itself; the bus listener refreshes it when
                // this event arrives.
                RunscribeApp.getBus().post(new RealTimeAveragingEvent());
            });
            optionsDialog.show(getChildFragmentManager(), "Real-Time Dialog");
        });

        binding.fitFileSettings.setOnClickListener(v -> FitFileSettingsActivity.start(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items already added to the shared menu, which leaves the settings
        // screen with an empty options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = super.onCreateView(inflater, container, savedInstanceState);

        // The database export, server choice and delete-runs rows are shown only to users with
        // admin permission.
        if (RunscribeService.userHasAdminPermission()) {
            mainView.findViewById(R.id.send_database).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.server).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.delete_runs_row).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.send_database).setVisibility(View.GONE);
            mainView.findViewById(R.id.server).setVisibility(View.GONE);
            mainView.findViewById(R.id.delete_runs_row).setVisibility(View.GONE);
        }

        // The listener is attached before the saved state is restored, so restoring a value that
        // differs from the switch's current state also writes it back.
        binding.deleteRuns.setOnCheckedChangeListener(mOnDeleteSwitch);
        binding.deleteRuns.setChecked(RunscribeApp.getGlobalPreferences(mActivity).getBoolean("scribe.prefs.delete.runs", true));

        // Collects the stored devices into one list and observes it on the main thread, since
        // onNext changes views.
        new UserDeviceDAO()
                .listUserV2Devices()
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<List<UserDevice>>() {
                    @Override
                    public void onError(Throwable e) {
                        // On failure the device-dependent rows keep whatever visibility the layout
                        // gives them.
                        LOG.error("Error while receiving the list of v2/3 scribes");
                    }

                    @Override
                    public void onNext(List<UserDevice> userDevices) {
                        boolean supportsAutoStartStopFeature = false;
                        boolean supportsNightModeFeature = false;
                        boolean supportsFastSyncModeFeature = false;

                        // each feature is offered once any device's protocol matches its version
                        for (UserDevice userDevice : userDevices) {
                            if (userDevice.getProtocol().isAtLeast("2.6")) {
                                supportsAutoStartStopFeature = true;
                            }

                            if (userDevice.getProtocol().isAtLeast("3.10")) {
                                supportsNightModeFeature = true;
                            }

                            if(userDevice.getProtocol().isAtLeast("3.17")) {
                                supportsFastSyncModeFeature = true;
                            }

                            // The loop stops as soon as all three features are found, because
                            // further devices cannot change the result.
                            if (supportsAutoStartStopFeature && supportsNightModeFeature && supportsFastSyncModeFeature) {
                                break;
                            }
                        }

                        if (supportsAutoStartStopFeature) {
                            // The checked state is set before the listener is attached, so
                            // restoring the saved value neither resends it to the service nor
                            // shows the alert.
                            binding.autoStartStopSwitch.setChecked(RunscribeApp.getGlobalPreferences(mActivity).getBoolean("scribe.prefs.auto_start_stop", true));
                            binding.autoStartStopSwitch.setOnCheckedChangeListener(mAutoStartStopSwitchListener);
                            binding.autoStartStopLayout.setVisibility(View.VISIBLE);
                        } else {
                            binding.autoStartStopLayout.setVisibility(View.GONE);
                        }

                        if (supportsNightModeFeature) {
                            binding.nightModeSwitch.setChecked(RunscribeApp.getGlobalPreferences(mActivity).getBoolean("scribe.prefs.night_mode", false));
                            binding.nightModeSwitch.setOnCheckedChangeListener(mNightModeSwitchListener);
                            binding.nightModeLayout.setVisibility(View.VISIBLE);
                        } else {
                            binding.nightModeLayout.setVisibility(View.GONE);
                        }

                        if(supportsFastSyncModeFeature) {
                            binding.fastSyncModeSwitch.setChecked(RunscribeApp.getGlobalPreferences(mActivity).getBoolean("scribe.prefs.fast_sync", true));
                            binding.fastSyncModeSwitch.setOnCheckedChangeListener(mFastSyncModeSwitchListener);
                            binding.fastSyncModeLayout.setVisibility(View.VISIBLE);
                        } else {
                            binding.fastSyncModeLayout.setVisibility(View.GONE);
                        }
                    }
                });

        // The popup is anchored to the server row, so it opens beside it.
        mServerMenu = new PopupMenu(mActivity, mainView.findViewById(R.id.server));

        for (Constants.Env env : Constants.Env.values()) {
            mServerMenu.getMenu().add(Menu.NONE, env.ordinal(), Menu.NONE, env.toString());
        }
        mServerMenu.setOnMenuItemClickListener(mOnServerSelected);
        // Shows the stored API URL, or an empty string if none is stored. When the URL matches an
        // Env, the label shows the Env name with the URL in brackets on a second line.
        String url = RunscribeApp.getGlobalPreferences(mActivity).getString("scribe.prefs.api.url", "");

        Constants.Env env = Constants.Env.findByUrl(url);
        if (env != null) {
            url = env.name() + "\n(" + env.getUrl() + ")";
        }
        binding.serverText.setText(url);

        // The version label is formatted from fixed values passed into the string resource.
        binding.appVersion.setText(getResources().getString(R.string.settings_label_version_format, "2.4.7", 315));

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events posted while the fragment is paused are not received; onResume rereads the stored
        // value to catch up.
        mBus.unregister(mBusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener);
        // Registers the listener and refreshes the label, which picks up any change made while the
        // fragment was paused.
        getRealTimeAveraging();
    }

    @Override
    protected FragmentSettingsBinding getViewBinding() {
        return FragmentSettingsBinding.inflate(getLayoutInflater());
    }
}
