/*
 * Drives the dashboard screen: a recycler list whose first row is an aggregate statistics card for
 * the selected week or month, followed by run rows grouped under month headers, or a placeholder
 * week when there are no runs. On resume it registers a bus listener and refreshes the user
 * profile. It then has the service from mRunscribeServiceSubject update the profile and loads the
 * run list, which starts both the pending-upload check that builds the run rows and a statistics
 * load for the current range. Date-range changes from the mode toggle, stats navigation or leaving
 * the empty state go into mDateSubject, are debounced and reach refreshDashFunc, which reloads
 * only the statistics card. Whether the selected user has an auth token decides between
 * account-wide server calls and per-runner or local data keyed by a profile id. Session preference
 * flags link the upload check, the battery check screen and the low battery dialogs, so a warning
 * is skipped once its seen flag is set.
 */
package com.fendador.runscribe.activity.dashboard;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.Constants;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.CheckBatteryActivity;
import com.fendador.runscribe.activity.NavigationDrawerFragment;
import com.fendador.runscribe.activity.RunscribeFragment;
import com.fendador.runscribe.activity.RunscribeServiceFragment;
import com.fendador.runscribe.activity.ScribeActivity;
import com.fendador.runscribe.activity.calibration.MountingCalibrationActivity;
import com.fendador.runscribe.activity.event.DashboardSwipeCancelledEvent;
import com.fendador.runscribe.activity.event.DashboardSwipeStartedEvent;
import com.fendador.runscribe.activity.event.StatsNavigationEvent;
import com.fendador.runscribe.activity.runners.RunnersActivity;
import com.fendador.runscribe.activity.sync.MultiSyncActivity;
import com.fendador.runscribe.activity.sync.SingleSyncActivity;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.RunFileDAO;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentDashboardBinding;
import com.fendador.runscribe.model.AggregateStatsItem;
import com.fendador.runscribe.model.CalibrationItem;
import com.fendador.runscribe.model.DateRanger;
import com.fendador.runscribe.model.Item;
import com.fendador.runscribe.model.MonthlyDateRanger;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;
import com.fendador.runscribe.model.RunItem;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.model.WeeklyDateRanger;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.RunListResult;
import com.fendador.runscribe.rest.model.StatSummaryResult;
import com.fendador.runscribe.rest.model.UploadResult;
import com.fendador.runscribe.rest.model.UploadResults;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunListDataService;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.StatsDataService;
import com.fendador.runscribe.service.event.DeviceDeletedEvent;
import com.fendador.runscribe.service.event.ProfileNameWasChanged;
import com.fendador.runscribe.service.event.SelectedUserProfileWasDeleted;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.service.event.UserProfileUpdatedEvent;
import com.fendador.runscribe.ui.DeviceControlBarView;
import com.fendador.runscribe.ui.PreferredUnitHelper;
import com.fendador.runscribe.ui.UnitHelper;
import com.fendador.runscribe.util.EmptyClickListener;
import com.fendador.runscribe.util.HeightWeightUtil;
import com.fendador.runscribe.util.ISO8601;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.BatteryType;

import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class DashboardFragment extends RunscribeServiceFragment<FragmentDashboardBinding> implements NavigationDrawerFragment {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardFragment.class);
    /**
     * Formats the month and year label of each run header built by createRunHeader; the pattern
     * uses the default locale as it stood when the class was loaded.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    /**
     * Bound to the looper of the thread that builds the fragment; callbacks that may finish off
     * that thread use it to post their UI work.
     */
    private final Handler mHandler = new Handler();
    private DashboardRecyclerAdapter mAdapter;
    private RunListDataService mRunService;
    private StatsDataService mStatsService;
    private UserProfile mUserProfile;
    private UserProfileDAO mUserProfileDAO;
    /**
     * Debounced view of mDateSubject, assigned in onCreate; the refresh pipeline built on it stays
     * subscribed for the fragment's lifetime.
     */
    private Observable<SelectedDataRange> mDateChangedObservable;
    /**
     * The current statistics window. onModeChanged and showEmptyDashboardView replace it, stats
     * navigation shifts it, and getSelectedDataRange and statItemMapper read it.
     */
    private DateRanger mDateRanger;
    /**
     * Read by the header through the TimeModeListener given to the adapter, and written back by
     * that listener; onModeChanged picks the ranger type from it.
     */
    private Constants.TimeMode mCurrentMode = Constants.TimeMode.WEEK;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set by onActivityResult when the runner picker returns result code 1. It is passed to the
     * service's profile update, and the first non-empty run list clears it and resets the view to
     * a week.
     */
    private boolean userSwitchOccurred;
    /**
     * Ignores its argument and builds a fresh range from mDateRanger at the moment it runs. The
     * stats load is subscribed on its own and Observable.just(true) comes back at once, so the
     * switchMap in onCreate only switches between these immediate values and does not cancel a
     * load already under way.
     */
    private final Function<SelectedDataRange, Observable<Boolean>> refreshDashFunc = new Function<SelectedDataRange, Observable<Boolean>>() {
        @Override
        public Observable<Boolean> apply(SelectedDataRange range) throws Exception {
            // The spinner turned on here is turned off by hideRefreshComposition when the stats
            // load completes, fails or is disposed.
            binding.swipeRefreshLayout.setRefreshing(true);
            loadAggregateData(getSelectedDataRange())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnNext(item -> {
                        // Position 0 is the statistics card that onViewCreated seeds, so each
                        // stats result overwrites that row in place.
                        mAdapter.updateItemAt(0, item);
                    })
                    .compose(hideRefreshComposition())
                    .subscribe(item -> { }, e -> LOG.error("Could not load aggregate stats.", e));

            return Observable.just(true);
        }
    };
    /**
     * Runs from doFinally, so it fires after completion, error or disposal alike; it also warns
     * about a missing connection when the network check fails.
     */
    private final Action hideRefreshAction = new Action() {
        @Override
        public void run() {
            binding.swipeRefreshLayout.setRefreshing(false);
            // The callback can arrive after the fragment has left its activity, so the connection
            // check and snackbar are skipped when mActivity is null.
            if (mActivity != null && !RunscribeApp.isNetworkAvailable(mActivity)) {
                mHandler.post(() -> {
                    binding.swipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(binding.dashboardRecyclerView, "Check internet connection.", Snackbar.LENGTH_LONG).show();
                });
            }
        }
    };
    /**
     * True when the last run list was empty; stats navigation is ignored while it holds, because
     * the placeholder week has no real data behind it.
     */
    private boolean mNoRunsExist;
    /**
     * Otto subscriber registered in onResume and unregistered in onPause, so events posted while
     * the fragment is paused are not received.
     */
    private final Object mBusListener = new Object() {
        @Subscribe
        public void onSelectedUserProfileWasDeleted(SelectedUserProfileWasDeleted event) {
            // getActivity() is null once the fragment is detached; the early return avoids
            // touching the views then.
            if (getActivity() == null) {
                return;
            }

            // Bus events may be posted from a background thread, and the work below changes views,
            // so it is moved to the UI thread.
            getActivity().runOnUiThread(() -> {
                //Display a pending icon a swipe refreshing the page
                binding.swipeRefreshLayout.setRefreshing(true);

                requestUserProfile();
                updateOptionsMenu();
                loadRunData();
            });
        }

        @Subscribe
        public void onProfileNameWasChanged(ProfileNameWasChanged event) {
            // Runs on the thread that posted the event; requestUserProfile does its own thread
            // switching on the token path.
            requestUserProfile();
        }

        @Subscribe
        public void onDeviceDeletedEvent(DeviceDeletedEvent event) {
            // Blocks the posting thread until the DAO list arrives; toList yields one list, empty
            // when no V2 devices remain.
            List<UserDevice> devices = new UserDeviceDAO().listUserV2Devices().toList().toObservable().blockingFirst();
            // Only the flag changes here; unlike updateOptionsMenu, the options menu is not
            // invalidated.
            mSupportDeviceControlBar = devices.size() > 0;
        }

        @Subscribe
        public void onStatsNavigationEvent(StatsNavigationEvent event) {
            if (mNoRunsExist) {
                LOG.info("No runs exist - ignoring stats navigation.");
                return;
            }

            // Direction 1 maps to shift offset 0 and any other direction to offset 1; the ranger
            // decides what each offset means.
            int offset = event.getDirection() == 1 ? 0 : 1;
            mDateRanger.shiftIt(offset);
            LocalDate startRange = mDateRanger.getStartRange();

            // A start date after today is rejected: shiftIt(0) is applied and no date event is
            // published, so no refresh happens.
            if (startRange.isAfter(new LocalDate())) {
                LOG.warn("Can't go into the future, sorry.");
                mDateRanger.shiftIt(0); //shift back so we get the current week
            } else {
                // Goes through the debounced subject, so several quick swipes lead to a single
                // stats reload.
                publishDateSelectedEvent();
            }
        }

        @Subscribe
        public void onSwipeCancelledEvent(DashboardSwipeCancelledEvent event) {
            // Pairs with onSwipeStartedEvent: a started swipe disables pull-to-refresh and a
            // cancelled one enables it again.
            LOG.info("Swipe to refresh is being enabled.");
            binding.swipeRefreshLayout.setEnabled(true);
        }

        @Subscribe
        public void onSwipeStartedEvent(DashboardSwipeStartedEvent event) {
            LOG.info("Swipe to refresh is being disabled.");
            binding.swipeRefreshLayout.setEnabled(false);
        }

        @Subscribe
        public void onUserDeviceUpdatedEvent(UserDeviceUpdatedEvent event) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                // The menu is rebuilt only when the update changed the hardware version; other
                // device updates are ignored here.
                if (event.isHardwareVersionUpdated()) {
                    updateOptionsMenu();
                }
            });
        }
    };
    /**
     * Runs on the main thread, because loadAggregateData observes there before the switchMap. The
     * card gets the range dates first, so it shows them before any stats arrive. combineLatest
     * with a single just(range) emits once for each stats response, and the lambda ignores the
     * range and fills the same item.
     */
    private final Function<SelectedDataRange, Observable<AggregateStatsItem>> statItemCreator = new Function<SelectedDataRange, Observable<AggregateStatsItem>>() {
        @Override
        public Observable<AggregateStatsItem> apply(SelectedDataRange dataRange) throws Exception {

            LOG.info("Doing some zippin'");
            final AggregateStatsItem item = new AggregateStatsItem();
            item.startDate = dataRange.startDate;
            item.endDate = dataRange.endDate;
            item.daysInRange = dataRange.daysInRange;

            //Complete the first items.
            mAdapter.updateItemAt(0, item);

            // Tokenless users are served by the per-runner endpoint keyed by mUserProfile's id.
            // That is whichever profile requestUserProfile last stored, or the blank one made in
            // onCreate.
            String token = Session.get().getSelectedUser().getAuthToken();

            if (token != null && !token.isEmpty()) {
                return Observable.combineLatest(Observable.just(dataRange), mStatsService.loadStats(dataRange.startDate, dataRange.endDate), (range, statSummaryItems) -> {
                    LOG.info("Received stats from the server.");
                    // The body of the server response becomes the item's summary, which
                    // statItemMapper then turns into per-day bars.
                    item.statSummaryResult = statSummaryItems.body();
                    return item;
                });
            } else {
                return Observable.combineLatest(Observable.just(dataRange), mStatsService.loadRunnerStats(mUserProfile.getId(), dataRange.startDate, dataRange.endDate), (range, statSummaryItems) -> {
                    LOG.info("Received stats from the server.");
                    item.statSummaryResult = statSummaryItems.body();
                    return item;
                });
            }
        }
    };

    /**
     * Builds one bar per day string from mDateRanger.getDaysInRange(), looked up in the mileage
     * map. Days missing from the map get a 0.0 bar with empty text. When mileage is null the array
     * keeps its length but every slot stays null.
     */
    private final Function<AggregateStatsItem, Observable<AggregateStatsItem>> statItemMapper = new Function<AggregateStatsItem, Observable<AggregateStatsItem>>() {
        @SuppressLint("DefaultLocale")
        @Override
        public Observable<AggregateStatsItem> apply(AggregateStatsItem item) throws Exception {
            // The preferred unit is read at mapping time, so a unit change shows on the next
            // refresh.
            UserProfile.Unit unit = RunscribeApp.getPreferredUnit();
            StatSummaryResult summaryResult = item.statSummaryResult;
            // The days come from the ranger as it is now, not from the range stored on the item.
            List<String> days = mDateRanger.getDaysInRange();
            StatGraphView.StatSummaryItem[] datas = new StatGraphView.StatSummaryItem[days.size()];
            StatGraphView.StatSummaryItem newItem;

            if (summaryResult.mileage != null) {
                for (int i = 0; i < days.size(); i++) {
                    newItem = new StatGraphView.StatSummaryItem();
                    String day = days.get(i);

                    if (summaryResult.mileage.containsKey(day)) {
                        // The raw map value stays as the bar height, and only the label is
                        // converted to the user's unit.
                        double value = summaryResult.mileage.get(day);
                        newItem.backingValue = value;
                        newItem.label = "";

                        if (unit == UserProfile.Unit.METRIC) {
                            double kilometers = HeightWeightUtil.metersToKm(value);
                            // %.1f keeps one decimal, so 5.27 becomes "5.3"; the separator follows
                            // the default locale, for example "5,3" under a German locale.
                            newItem.displayValue = String.format("%.1f", kilometers);
                        } else {
                            double miles = HeightWeightUtil.metersToMiles(value);
                            newItem.displayValue = String.format("%.1f", miles);
                        }
                    } else {
                        newItem.backingValue = 0.0;
                        newItem.label = "";
                        newItem.displayValue = "";
                    }

                    datas[i] = newItem;
                }
            }

            item.statData = datas;
            return Observable.just(item);
        }
    };

    private void calibrateMountingPrimaryPods() {
        Intent mountingCalibrationIntent = new Intent(mActivity, MountingCalibrationActivity.class);
        mActivity.startActivity(mountingCalibrationIntent);
        mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Asks whether any uploaded file is still pending on the server, then builds the run rows with
     * or without a pending row. If the check fails the runs are still shown, just without that
     * row. onComplete reads the premature-error flag that hasPendingFiles may have set during the
     * same pass.
     */
    private void checkPendingAndShowRuns(final List<RunListResult.Run> runs) {
        hasPendingRuns()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onComplete() {
                        // Completion can arrive after detach, and the preferences and the new
                        // screen both need the activity.
                        if (mActivity != null) {
                            SharedPreferences prefs = RunscribeApp.getSessionPreferences(mActivity);
                            boolean prematureDetected = prefs.getBoolean("scribe.prefs.premature_error_detected", false);
                            boolean prematureSeen = prefs.getBoolean("scribe.prefs.premature_error_seen", false);

                            if (prematureDetected && !prematureSeen) {
                                // The seen flag is written before the configuration check, so a
                                // detected premature error is used up even when the configuration
                                // hides the warning.
                                prefs.edit().putBoolean("scribe.prefs.premature_error_seen", true).apply();

                                if (!ConfigurationManager.getInstance().showWarningOnUploadError()) {
                                    LOG.info("Skipping showing the premature error after upload. Configuration manager showWarningOnUpload is set to NO");
                                    return;
                                }

                                boolean lowBatteryWarningSeen = prefs.getBoolean("scribe.prefs.low_battery_devices_warn_seen", false);

                                //Only show the Check Battery screen if the low battery warning hasn't been shown yet.
                                if (!lowBatteryWarningSeen) {
                                    LOG.info("Premature error was detected. Going to show the Battery Check screen.");
                                    Intent checkBattery = new Intent(mActivity, CheckBatteryActivity.class);
                                    startActivity(checkBattery);
                                    mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else {
                                    LOG.info("Not going to show the Premature Error because the Low Battery warning was shown.");
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not check for pending run files.", e);
                        try {
                            processResults(runs, false);
                        } catch (ParseException e1) {
                            LOG.error("Error parsing runs.", e1);
                        }
                    }

                    @Override
                    public void onNext(Boolean hasPending) {
                        try {
                            processResults(runs, hasPending);
                        } catch (ParseException e) {
                            LOG.error("Error parsing runs.", e);
                        }
                    }
                });
    }

    /**
     * Marker row that processResults puts above all runs when an upload is still pending.
     */
    private Item createPendingRunRow() {
        return new DashboardRecyclerAdapter.PendingRunRow();
    }

    private DashboardRecyclerAdapter.RunHeader createRunHeader(RunItem item) {
        // The header text is the month and year of the first run that starts a new month group.
        return new DashboardRecyclerAdapter.RunHeader(dateFormat.format(item.startTime));
    }

    /**
     * Maps one server run to a list row. Duration is run.time divided by 60.0, so 1800 gives 30.0,
     * and pace is computed from the time and the already formatted distance. A malformed timestamp
     * throws ParseException, which the caller logs.
     */
    private RunItem createRunItem(UnitHelper unitHelper, RunListResult.Run run) throws ParseException {
        RunItem item = new RunItem();
        item.distance = unitHelper.formatMeters(run.distance);
        item.duration = run.time / 60.0;
        item.pace = HeightWeightUtil.calculatePace(run.time, item.distance);
        item.startTime = ISO8601.toCalendar(run.timestamp).getTime();
        item.steps = run.steps;
        item.location = run.location;
        item.status = run.status;
        item.calibration = run.calibration;
        return item;
    }

    /**
     * Snapshots the ranger into strings and a day count. LocalDate.toString gives ISO yyyy-MM-dd
     * text, which the stats calls receive as their start and end dates.
     */
    private SelectedDataRange getSelectedDataRange() {
        final SelectedDataRange dataRange = new SelectedDataRange();
        dataRange.startDate = mDateRanger.getStartRange().toString();
        dataRange.endDate = mDateRanger.getEndRange().toString();
        dataRange.daysInRange = mDateRanger.getTotalDaysInRange();

        return dataRange;
    }

    /**
     * Joins the non-null upload ids with commas, so ids 7, null and 9 give "7,9", and asks the
     * server for their uploads. Every returned upload updates the local file status. The result is
     * true when any upload is still "pending". Truncation errors on files from primary lithium
     * devices also set the premature-error flag in the session preferences.
     */
    private Observable<Boolean> hasPendingFiles(final List<RunFile> files) {
        // No files means nothing to check, so false is returned without a server call.
        if (files.size() == 0) {
            return Observable.just(false);
        }

        StringBuilder ids = new StringBuilder();
        boolean first = true;

        for (RunFile file : files) {
            if (file.getUploadId() != null) {
                if (!first) {
                    ids.append(",");
                }
                ids.append(file.getUploadId());
                first = false;
            }
        }

        // Every file lacked an upload id, so there is nothing to query.
        if ("".equals(ids.toString())) {
            return Observable.just(false);
        }

        return RunscribeApiManager.getApiService().getUploads(ids.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(response -> {
                    boolean pending = false;
                    if (response.body() != null) {
                        UploadResults results = response.body();

                        for (UploadResult result : results.uploads) {
                            // The flag is not returned early, because every result still needs its
                            // status saved and its error examined.
                            if ("pending".equals(result.status)) {
                                pending = true;
                            }

                            updateFile(result);

                            if (mActivity != null && result.error != null) {
                                String lcError = result.error.toLowerCase();
                                // Only these two error texts count as a file that ended too soon;
                                // other server errors are ignored here.
                                if (lcError.contains("data truncated") || lcError.contains("end of file reached")) {
                                    String deviceAddress = null;

                                    // If more than one file carries the same upload id, the last
                                    // match sets the address.
                                    for (RunFile file : files) {
                                        if (file.getUploadId() != null && file.getUploadId().equals(result.id)) {
                                            deviceAddress = file.getDeviceAddress();
                                        }
                                    }

                                    if (deviceAddress == null) {
                                        // Without a matching local file there is no device to look
                                        // up, so this result is skipped.
                                        continue;
                                    }

                                    // blockingFirst throws if the DAO emits nothing, and that
                                    // fails the whole map and reaches the caller's onError.
                                    UserDevice userDevice = new UserDeviceDAO().findUserDevice(deviceAddress).blockingFirst();
                                    // Only devices with the primary lithium battery code raise the
                                    // flag; other battery types only pass through.
                                    if (BatteryType.PRIMARY_LITHIUM.getCode() == userDevice.getBatteryType()) {
                                        LOG.warn("Detected prematurely ended file recorded by device " +
                                                "'{}' with name {}.", userDevice.getSerialNumber(),
                                                userDevice.getName());
                                        RunscribeApp.getSessionPreferences(mActivity).edit()
                                                .putBoolean("scribe.prefs.premature_error_detected", true).apply();
                                    }
                                }
                            }
                        }
                    }
                    return pending;
                });
    }

    /**
     * Starts from files whose local status is UPLOADED and checks them against the server through
     * hasPendingFiles.
     */
    private Observable<Boolean> hasPendingRuns() {
        return new RunFileDAO().findByStatus(RunFileStatus.UPLOADED)
                .observeOn(Schedulers.io())
                .flatMap(this::hasPendingFiles);
    }

    /**
     * Acts only while the empty view is visible, so repeated calls with data do not keep resetting
     * the range. Leaving the empty state goes back to week mode and publishes a date event, which
     * reloads the stats through the debounced subject.
     */
    private void hideEmptyDashboardView() {
        LOG.info("Taking away the empty dashboard stuff.");
        if (binding.emptyDashboardBg.getVisibility() == View.VISIBLE) {
            binding.emptyDashboardBg.setVisibility(View.GONE);
            mCurrentMode = Constants.TimeMode.WEEK;
            onModeChanged(true);
        }
    }

    /**
     * Month and year are both compared, so the same month in different years counts as different.
     */
    private boolean isDifferentMonth(Calendar calendarLeft, Calendar calendarRight) {
        return (calendarLeft.get(Calendar.MONTH) != calendarRight.get(Calendar.MONTH)) || (calendarLeft.get(Calendar.YEAR) != calendarRight.get(Calendar.YEAR));
    }

    /**
     * Waits for the first service from mRunscribeServiceSubject, has it update the profile,
     * passing whether a user switch happened, and then loads the runs. The spinner is hidden here
     * only on error; on success the run load's own composition hides it.
     */
    private void loadFullDashboard() {
        //Display a pending icon a swipe refreshing the page
        binding.swipeRefreshLayout.setRefreshing(true);

        mRunscribeServiceSubject.firstElement().toObservable().flatMap(service -> {
            return service.updateUserProfile(userSwitchOccurred);
        }).subscribeOn(Schedulers.io())
                .subscribe(new CustomFullObserver<UserProfile>() {
                    @Override
                    public void onNext(UserProfile userProfile) {
                        LOG.debug("Load run data");
                        loadRunData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not load user profile.", e);
                        // This callback runs on the io thread, so the spinner change is posted
                        // through mHandler.
                        mHandler.post(() -> binding.swipeRefreshLayout.setRefreshing(false));
                    }
                });
    }

    /**
     * listFunction runs on the main thread, after the observeOn. A non-empty list starts the
     * pending check and the row building, and the stats load it returns keeps the spinner up until
     * the stats are in. An empty list sets mNoRunsExist and shows the placeholder; the empty
     * observable completes at once and hides the spinner.
     */
    private void loadRunData() {
        Function<List, ObservableSource<?>> listFunction = list -> {
            if (list != null && !list.isEmpty()) {
                //Reset the date range after a user switch.
                if (userSwitchOccurred) {
                    // The flag is cleared only here, so a switch to a runner with no runs keeps it
                    // set until a later list has data.
                    userSwitchOccurred = false;
                    mCurrentMode = Constants.TimeMode.WEEK;
                    onModeChanged(true);
                }

                hideEmptyDashboardView();
                checkPendingAndShowRuns(list);
                return loadAggregateData(getSelectedDataRange())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(item -> {
                            mAdapter.updateItemAt(0, item);
                        });
            } else {
                mNoRunsExist = true;
                showEmptyDashboardView();
                return Observable.empty();
            }
        };

        // With a token the account's own runs are loaded, otherwise the runs of the runner whose
        // profile is in mUserProfile.
        String token = Session.get().getSelectedUser().getAuthToken();

        if (token != null && !token.isEmpty()) {
            mRunService.loadRunData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(listFunction)
                    .compose(hideRefreshComposition())
                    .subscribe(new CustomFullObserver<Object>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error while getting run data.", e);
                        }
                    });
        } else {
            mRunService.loadRunnerRunData(mUserProfile.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(listFunction)
                    .compose(hideRefreshComposition())
                    .subscribe(new CustomFullObserver<Object>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error while getting run data.", e);
                        }
                    });
        }
    }

    /**
     * Moves across threads at each step. The item is created on the main thread because
     * statItemCreator writes to the adapter, the bars are built on a computation thread, and the
     * result is delivered on the main thread. With a single just(range), switchMap here acts like
     * flatMap.
     */
    private Observable<AggregateStatsItem> loadAggregateData(SelectedDataRange range) {
        return Observable.just(range)
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(statItemCreator)
                .observeOn(Schedulers.computation())
                .flatMap(statItemMapper)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Rebuilds the run rows: an optional pending row first, then every non-pending run, with a
     * month header before each run whose month differs from the previous run's. Runs in March,
     * February and March give three headers. An empty or null list sets mNoRunsExist and passes an
     * empty list to the adapter.
     */
    private void processResults(List<RunListResult.Run> runData, boolean hasPending) throws ParseException {
        LOG.info("Processing run results.");

        UnitHelper unitHelper = PreferredUnitHelper.get();
        List<Item> items = new ArrayList<>();
        if (runData == null || runData.isEmpty()) {
            mNoRunsExist = true;
        } else {
            mNoRunsExist = false;
            hideEmptyDashboardView();

            RunItem runItem;
            Calendar runItemCalendar = Calendar.getInstance();
            // Starting the header calendar 100 ms after the epoch makes it differ from any recent
            // run's month, so the first run always gets a header.
            Calendar headerCalendar = Calendar.getInstance();
            //Make the header different enough from the item calendar so a header is created.
            headerCalendar.setTimeInMillis(100);

            if (hasPending) {
                items.add(createPendingRunRow());
            }

            for (int i = 0; i < runData.size(); i++) {
                RunListResult.Run run = runData.get(i);

                // Runs still pending on the server get no row of their own; the pending row above
                // stands for them.
                if (!"pending".equals(run.status)) {
                    runItem = createRunItem(unitHelper, run);
                    runItemCalendar.setTime(runItem.startTime);

                    if (isDifferentMonth(headerCalendar, runItemCalendar)) {
                        items.add(createRunHeader(runItem));
                        headerCalendar.setTime(runItem.startTime);
                    }

                    items.add(runItem);
                }
            }
        }

        mAdapter.setRuns(items);
    }

    /**
     * Feeds mDateSubject. onCreate debounces it by 500 ms and delays it by 200 ms, so three taps
     * within half a second cause one refresh about 700 ms after the last tap.
     */
    private void publishDateSelectedEvent() {
        SelectedDataRange selectedDataRange = getSelectedDataRange();
        mDateSubject.onNext(selectedDataRange);
    }

    /**
     * With a token, the server profile is fetched, stored in mUserProfile, used to set the
     * preferred unit and merged with the stored profile, and then the update event is posted and
     * the title set. Without a token the stored profile is read synchronously and used directly.
     * The 10 second timeout covers the fetch and the merged save together.
     */
    private void requestUserProfile() {
        final String userId = Session.get().getSelectedUser().getUserId();
        String token = Session.get().getSelectedUser().getAuthToken();

        if (token != null && !token.isEmpty()) {
            RunscribeApiManager.getApiService().getUserProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(response -> {
                        mUserProfile = response.body();
                        RunscribeApp.setPreferredUnit(mUserProfile.getUnit());
                        return updateUserProfile(userId, mUserProfile);
                    })
                    .timeout(10, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean success) {
                            RunscribeApp.getBus().post(new UserProfileUpdatedEvent(mUserProfile));
                            setNameForTitle();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.warn("Error occurred while gathering profile info from server for user with id {}", userId, e);
                        }
                    });
        } else {
            // Blocks the calling thread until the local profile arrives.
            UserProfile profile = new UserProfileDAO().findUserProfile(userId).blockingFirst();
            updateUserProfile(userId, profile);

            mUserProfile = profile;
            setNameForTitle();
            RunscribeApp.getBus().post(new UserProfileUpdatedEvent(mUserProfile));
        }
    }

    /**
     * Reads the selected user's stored profile synchronously and shows its name in the activity
     * title. The flag passed along is true when the selected user is the admin user.
     */
    private void setNameForTitle() {
        Session session = Session.get();
        String userSelected = session.getSelectedUser().getUserId();
        String userAdmin = session.getAdminUser().getUserId();
        UserProfile profile = mUserProfileDAO.findUserProfile(userSelected).blockingFirst();

        if (getActivity() != null) {
            ((ScribeActivity) getActivity()).setNameAndStatus(profile.getName(), userSelected.equals(userAdmin));
        }
    }

    /**
     * Shows the empty-state background with a made-up week: fixed bar values, a run count of 10,
     * isFake set, and a calibration row below. Only slots 0 to 6 are filled, so this expects the
     * weekly ranger to report at least seven days. mCurrentMode is not changed here.
     */
    private void showEmptyDashboardView() {
        LOG.info("Doing cool empty dashboard stuff.");
        binding.emptyDashboardBg.setVisibility(View.VISIBLE);

        //Show a "fake" week of stats
        mDateRanger = new WeeklyDateRanger();

        AggregateStatsItem aggregateStatsItem = new AggregateStatsItem();
        aggregateStatsItem.startDate = mDateRanger.getStartRange().toString();
        aggregateStatsItem.endDate = mDateRanger.getEndRange().toString();
        aggregateStatsItem.daysInRange = mDateRanger.getTotalDaysInRange();
        aggregateStatsItem.isFake = true;

        StatGraphView.StatSummaryItem[] datas = new StatGraphView.StatSummaryItem[aggregateStatsItem.daysInRange];
        datas[0] = new StatGraphView.StatSummaryItem();
        datas[1] = new StatGraphView.StatSummaryItem(2.5, null, "2.5");
        datas[2] = new StatGraphView.StatSummaryItem();
        datas[3] = new StatGraphView.StatSummaryItem();
        datas[4] = new StatGraphView.StatSummaryItem(3.7, null, "3.7");
        datas[5] = new StatGraphView.StatSummaryItem(4.7, null, "4.7");
        datas[6] = new StatGraphView.StatSummaryItem(2.0, null, "2.0");

        aggregateStatsItem.statSummaryResult = new StatSummaryResult();
        aggregateStatsItem.statSummaryResult.runs = 10;

        aggregateStatsItem.statData = datas;

        List<Item> items = new ArrayList<>();
        items.add(aggregateStatsItem);
        items.add(new CalibrationItem());

        mAdapter.showEmptyRuns(items);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the memory-full dialog at most until the shared seen flag is set. With one device name
     * the singular message is used; otherwise each name is added as a bullet line, so names A and
     * B give the header, then "\n• A\n• B". Both device sets are cleared, so the plain low battery
     * warning for the same devices does not follow.
     */
    private void showFullDevicesWithLowBatteryWarning() {
        LOG.info("Am being asked to show the warning about full devices with low battery.");
        SharedPreferences prefs = RunscribeApp.getSessionPreferences(mActivity);
        if (!prefs.getBoolean("scribe.prefs.low_battery_devices_warn_seen", false)) {
            Set<String> fullDevicesWithLowBattery = prefs.getStringSet("scribe.prefs.full_devices_with_low_battery", new HashSet<>());
            LOG.warn("The battery of these scribes must be recharged or replaced to be able to clear them: {}", fullDevicesWithLowBattery);

            String warningMsg;
            if (fullDevicesWithLowBattery.size() == 1) {
                warningMsg = getString(R.string.detected_full_device_with_low_battery_msg, fullDevicesWithLowBattery.iterator().next());
            } else {
                StringBuilder sb = new StringBuilder(getString(R.string.detected_full_devices_with_low_battery_msg));
                for (String name : fullDevicesWithLowBattery) {
                    sb.append(String.format("\n\u2022 %s", name));
                }
                warningMsg = sb.toString();
            }

            // The flag is set and both sets cleared before the dialog appears, so a later resume
            // will not show it again even if this dialog is dismissed at once.
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("scribe.prefs.low_battery_devices_warn_seen", true);
            edit.putStringSet("scribe.prefs.low_battery_devices", null);
            edit.putStringSet("scribe.prefs.full_devices_with_low_battery", null);
            edit.apply();

            showWarningDialog(getString(R.string.memory_full), warningMsg);
        }
    }

    /**
     * Same flow as the memory-full warning, but it clears only the low battery set, and it shares
     * the same seen flag, so once either dialog has shown, both are skipped.
     */
    private void showLowBatteryDevicesWarning() {
        LOG.info("Am being asked to show the low battery devices warning.");
        SharedPreferences prefs = RunscribeApp.getSessionPreferences(mActivity);
        if (!prefs.getBoolean("scribe.prefs.low_battery_devices_warn_seen", false)) {
            Set<String> lowBatteryDevices = prefs.getStringSet("scribe.prefs.low_battery_devices", new HashSet<>());
            LOG.warn("The battery of these scribes must be recharged or replaced: {}", lowBatteryDevices);

            String warningMsg;
            if (lowBatteryDevices.size() == 1) {
                warningMsg = getString(R.string.detected_low_battery_device_msg, lowBatteryDevices.iterator().next());
            } else {
                StringBuilder sb = new StringBuilder(getString(R.string.detected_low_battery_devices_msg));
                for (String name : lowBatteryDevices) {
                    sb.append(String.format("\n\u2022 %s", name));
                }
                warningMsg = sb.toString();
            }

            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("scribe.prefs.low_battery_devices_warn_seen", true);
            edit.putStringSet("scribe.prefs.low_battery_devices", null);
            edit.apply();

            showWarningDialog(getString(R.string.low_battery), warningMsg);
        }
    }

    /**
     * The OK button uses a shared listener, so tapping it only closes the dialog.
     */
    private void showWarningDialog(String title, String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", EmptyClickListener.instance)
                .create().show();
    }

    /**
     * Only devices with an address count. More than one opens multi-sync, exactly one opens
     * single-sync for that address, and none shows a toast.
     */
    private void syncRunscribes() {
        LOG.info(com.fendador.scribesdk.Constants.LoggingMarker.USER_ACTION, "Sync button pressed");
        new UserDeviceDAO().listUserDevices()
                .filter(device -> device.getAddress() != null)
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<List<UserDevice>>() {
                    @Override
                    public void onNext(List<UserDevice> devices) {
                        LOG.info("Received this many items from the dao: {}", devices.size());
                        if (devices.size() > 1) {
                            Intent multiSyncIntent = new Intent(mActivity, MultiSyncActivity.class);
                            mActivity.startActivity(multiSyncIntent);
                        } else if (devices.size() == 1) {
                            SingleSyncActivity.showActivity(devices.get(0).getAddress(), mActivity);
                        } else {
                            Toast.makeText(mActivity, R.string.dashboard_no_scribes_to_sync, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not load the user's scribes.", e);
                    }
                });
    }

    /**
     * Copies the server's upload status onto the local file that has the same upload id.
     */
    private void updateFile(UploadResult result) {
        new RunFileDAO().updateStatusByUploadId(result.id, result.status);
    }

    /**
     * Works out whether any V2 device exists and rebuilds the options menu only on the first
     * result or when that answer changes. It then gives the first service from
     * mRunscribeServiceSubject to DeviceControlManager and refreshes the control bar buttons.
     */
    private void updateOptionsMenu() {
        new UserDeviceDAO().listUserV2Devices().toList().toObservable().subscribe(new CustomFullObserver<List<UserDevice>>() {
            @Override
            public void onNext(List<UserDevice> items) {
                boolean support = items.size() > 0;
                if (mSupportDeviceControlBar == null || support != mSupportDeviceControlBar) {
                    mSupportDeviceControlBar = support;
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        });

        mRunscribeServiceSubject.firstElement().toObservable().subscribe(new CustomFullObserver<RunscribeService>() {
            @Override
            public void onNext(RunscribeService service) {
                DeviceControlManager.getInstance().setRunscribeService(service);
                binding.deviceControlBar.updateButtons();
            }

            @Override
            public void onError(Throwable t) {
                LOG.error("Error getting the RunscribeService to init the Device Control Manager");
            }
        });
    }

    /**
     * Keeps the stored values of preferredMount, the admin flag, the token and the editable flag
     * instead of the fetched ones, then saves the merged profile. It reads the stored profile
     * synchronously, and the save runs only when the returned observable is subscribed.
     */
    private Observable<Boolean> updateUserProfile(String userId, UserProfile updated) {
        UserProfile profile = mUserProfileDAO.findUserProfile(userId).blockingFirst();
        updated.preferredMount = profile.preferredMount;
        updated.setAdminUser(profile.isAdminUser());
        updated.setToken(profile.getToken());
        updated.setEditable(profile.getEditable());

        return mUserProfileDAO.insertOrUpdateUserProfile(userId, updated);
    }

    <T> ObservableTransformer<T, T> hideRefreshComposition() {
        // Moves delivery to the main thread before doFinally, so hideRefreshAction touches the
        // spinner on the UI thread whether the source completes, fails or is disposed.
        return source -> source.observeOn(AndroidSchedulers.mainThread()).doFinally(hideRefreshAction);
    }

    @Override
    protected void initOnClickListeners() {

    }

    @Override
    protected FragmentDashboardBinding getViewBinding() {
        return FragmentDashboardBinding.inflate(getLayoutInflater());
    }

    @Override
    public int getMenuOptionId() {
        return R.id.menu_option_dashboard;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. The runner picker opened from the title uses request
        // code 1, and a result of 1 marks a user switch for the next run load.
        if (resultCode == 1) {
            userSwitchOccurred = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mRunService = new RunListDataService(mActivity.getApplicationContext());
        mStatsService = new StatsDataService();
        mUserProfile = new UserProfile();
        mUserProfileDAO = new UserProfileDAO();

        // Quick date changes are debounced by 500 ms, then delayed by 200 ms before
        // refreshDashFunc runs on the main thread.
        mDateChangedObservable = mDateSubject.debounce(500, TimeUnit.MILLISECONDS);
        mDateChangedObservable
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(refreshDashFunc)
                .subscribe();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Whatever the menu held is cleared, so this screen shows no option items of its own.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        LOG.info("Destroyed view");
        super.onDestroyView();
    }

    /**
     * Replaces the ranger with a new weekly or monthly one for the current mode. Passing false
     * only prepares the range, which onViewCreated does before any load reads it.
     */
    public void onModeChanged(boolean publishEvent) {
        if (mCurrentMode == Constants.TimeMode.WEEK) {
            mDateRanger = new WeeklyDateRanger();
        } else {
            mDateRanger = new MonthlyDateRanger();
        }
        if (publishEvent) {
            publishDateSelectedEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; Otto rejects registering an object that is
        // already registered.
        mBus.unregister(mBusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener);
        // These three calls all run asynchronously and are not ordered against each other, so the
        // title, run list and menu can update in any order.
        requestUserProfile();
        loadFullDashboard();
        updateOptionsMenu();

        // At most one battery dialog per resume: devices with full memory and low battery come
        // first, and the plain low battery list is checked only when there are none.
        SharedPreferences prefs = RunscribeApp.getSessionPreferences(mActivity);
        Set<String> fullDevicesWithLowBattery = prefs.getStringSet("scribe.prefs.full_devices_with_low_battery", new HashSet<>());
        if (fullDevicesWithLowBattery != null && fullDevicesWithLowBattery.size() > 0) {
            showFullDevicesWithLowBatteryWarning();
        } else {
            Set<String> lowBatteryDevices = prefs.getStringSet("scribe.prefs.low_battery_devices", new HashSet<>());
            if (lowBatteryDevices != null && lowBatteryDevices.size() > 0) {
                showLowBatteryDevicesWarning();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        List<Item> dashboardItems = new ArrayList<>();
        // Seeds position 0 with an empty statistics card, so updateItemAt(0, …) always has a row
        // to replace.
        dashboardItems.add(new AggregateStatsItem());
        // The header reads the mode through this listener and reports toggles back, which rebuilds
        // the ranger and publishes a refresh.
        mAdapter = new DashboardRecyclerAdapter(dashboardItems, new DashboardHeaderViewHolder.TimeModeListener() {
            @Override
            public Constants.TimeMode getCurrentTimeMode() {
                return mCurrentMode;
            }

            @Override
            public void timeModeChanged(Constants.TimeMode mode) {
                mCurrentMode = mode;
                onModeChanged(true);
            }
        });
        mLayoutManager = new LinearLayoutManager(view.getContext());
        binding.dashboardRecyclerView.setLayoutManager(mLayoutManager);
        binding.dashboardRecyclerView.setAdapter(mAdapter);
        setToolbarMode(RunscribeFragment.ToolbarMode.NAMED_TITLE);

        // to load pull-to-refresh
        binding.swipeRefreshLayout.setOnRefreshListener(() -> {
            loadFullDashboard();
        });

        // Builds the first ranger without publishing; the load started in onResume fetches the
        // stats.
        onModeChanged(false);

        binding.deviceControlBar.mSyncButton.setOnClickListener(view1 -> syncRunscribes());
        binding.deviceControlBar.mCalibrationButton.setOnClickListener(view12 -> calibrateMountingPrimaryPods());

        if (getActivity() != null) {
            ((ScribeActivity) getActivity()).getRlNamedTitle().setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), RunnersActivity.class);
                startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            });
        }
    }

    /**
     * Plain carrier for one stats window: ISO date strings from LocalDate.toString and the day
     * count from the ranger.
     */
    private static final class SelectedDataRange {
        public String startDate;
        public String endDate;
        public int daysInRange;
    }

    /**
     * Declared after the fields that mention it, which works because those lambdas and inner
     * classes read it only when called, never while fields are being set up.
     */
    private final Subject<SelectedDataRange> mDateSubject = PublishSubject.create();

    /**
     * Gives outside callers the control bar from the current view binding.
     */
    public DeviceControlBarView getDeviceControlBar() {
        return binding.deviceControlBar;
    }

    /**
     * Null until updateOptionsMenu first computes it, then true when any V2 device exists;
     * onDeviceDeletedEvent also sets it. The null state makes the first computation always rebuild
     * the menu.
     */
    private Boolean mSupportDeviceControlBar = null;
}
