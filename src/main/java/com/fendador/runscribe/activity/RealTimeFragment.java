/*
 * Shows live running metrics from a user's primary left, right and sacral sensors, and lets the
 * user reorder the listed metrics. On resume it loads the primary devices, reuses or opens their
 * connections through the service, and subscribes to each device's metric stream. Those callbacks
 * fill per-side sample lists, and a one-second timer, started by the first left or right sample,
 * redraws the foot-strike, pronation and velocity views and the adapter from those lists. The
 * lists, stride-pace buffers and step counters are shared between device callbacks and the
 * UI-thread timer. Pausing or entering edit mode stops device transfers and the timer; saving
 * restarts both and stores the metric order.
 */
package com.fendador.runscribe.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.view.RealTimeAdapter;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentRealTimeBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.PollingMPUResponse;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.mpu.MPUMode;
import com.fendador.scribesdk.model.mpu.MetricsData;
import com.fendador.scribesdk.model.mpu.SacralMetricData;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

public class RealTimeFragment extends RunscribeServiceFragment<FragmentRealTimeBinding> implements NavigationDrawerFragment {

    private static final Logger LOG = LoggerFactory.getLogger(RealTimeFragment.class);

    @Override
    public int getMenuOptionId() {
        return R.id.menu_option_real_time;
    }

    @Override
    protected CharSequence buildTitle() {
        return getText(R.string.menu_option_real_time);
    }

    /**
     * Left empty; the only user actions are the edit/save menu items and the drag-to-reorder
     * gesture.
     */
    @Override
    protected void initOnClickListeners() {}

    /**
     * Connected device handles. They are set when streaming starts, either from an already open
     * connection or from a CONNECTED bus event, and are read again by stopStreaming and by the
     * polling error handlers.
     */
    private ScribeDevice leftPrimaryScribeDevice, rightPrimaryScribeDevice, sacralPrimaryScribeDevice;
    /**
     * Stored records of the primary devices, filled in onResume from the DAO. Their addresses and
     * serial numbers are used to match connections and bus events to a side.
     */
    private UserDevice leftPrimaryUserDevice, rightPrimaryUserDevice, sacralPrimaryUserDevice;
    /**
     * Regression coefficients read from configuration in onCreate. getPronationLevel uses them to
     * predict the expected excursion or velocity from the current stride pace.
     */
    private double pronationExcursionRegressionLineSlope, pronationExcursionRegressionLineIntercept, pronationExcursionRegressionLineStandardDeviationProxy, pronationVelocityRegressionLineSlope, pronationVelocityRegressionLineIntercept, pronationVelocityRegressionLineStandardDeviationProxy;
    /**
     * Non-null only while the one-second refresh is running; the streaming callbacks and
     * startRealTimeTimer test it to avoid starting a second timer.
     */
    private Disposable realTimeTimer;
    private int primaryLeftDeviceColor, primaryRightDeviceColor;
    /**
     * Raw stride-pace values appended on every left or right message and drained every third timer
     * tick. Each list object is also the lock that guards that side's metric list.
     */
    private ArrayList<Double> stridePaceLeft = new ArrayList<>(), stridePaceRight = new ArrayList<>();
    /**
     * Per-side pace averages recomputed by the timer; before the first recompute they are 0, so
     * the predicted pronation value is just the regression intercept.
     */
    private double stridePaceLeftAvg, stridePaceRightAvg;
    /**
     * Read from preferences in onViewCreated. 0 selects a running blend of all steps; a positive
     * value N keeps a sliding window of the last N steps.
     */
    private int averagingStepsMode;
    /**
     * Count of distinct steps blended so far per source; passed to blend as the weight for the new
     * sample in running-blend mode.
     */
    private int processLeftSampleTimes, processRightSampleTimes, processSacralSampleTimes;
    /**
     * Last step index seen per source, so repeated messages for the same step are not counted
     * twice; reset to 0 in onViewCreated.
     */
    private int lastLeftStepNumber, lastRightStepNumber, lastSacralStepNumber;
    private RealTimeAdapter realTimeAdapter;
    private int stridePaceTimerCounter;
    /**
     * Drives which menu is inflated, whether the adapter is editable and whether long-press drag
     * is allowed.
     */
    private boolean isEditable = false;
    /**
     * Display order of metric names shown by the adapter. It is loaded in onCreate, reordered by
     * dragging, adjusted for the sacral metric in onResume and written to preferences on save.
     */
    private List<String> metricsList;


    /**
     * Samples per source. In blend mode each holds at most one merged sample; in window mode up to
     * averagingStepsMode raw samples. They are cleared when a device disconnects or fails to start
     * polling, which makes the getters fall back to an empty data object.
     */
    private List<MetricsData> listOfRightMetricData = new ArrayList<>();
    private List<MetricsData> listOfLeftMetricData = new ArrayList<>();
    private List<SacralMetricData> listOfSacralMetricData = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment contribute the edit/save menu item.
        setHasOptionsMenu(true);

        LOG.info("Real-Time page did load");

        // The regression values are read once here, so configuration changes only take effect when
        // the fragment is created again.
        final ConfigurationManager configuration = ConfigurationManager.getInstance();
        pronationExcursionRegressionLineIntercept = configuration.getPronationExursionRegressionLineIntercept();
        pronationExcursionRegressionLineSlope = configuration.getPronationExursionRegressionLineSlope();
        pronationExcursionRegressionLineStandardDeviationProxy =
                configuration.getPronationExursionRegressionLineStandardDeviationProxy();
        pronationVelocityRegressionLineIntercept = configuration.getPronationVelocityRegressionLineIntercept();
        pronationVelocityRegressionLineSlope = configuration.getPronationVelocityRegressionLineSlope();
        pronationVelocityRegressionLineStandardDeviationProxy =
                configuration.getPronationVelocityRegressionLineStandardDeviationProxy();

        // Must run before onViewCreated, which hands metricsList to the adapter.
        getRealTimeMetricsList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first means only one of the two menus is shown after invalidateOptionsMenu
        // re-runs this method.
        menu.clear();
        if (!isEditable)
            inflater.inflate(R.menu.edit_menu, menu);
        else
            inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            editButtonClicked();
        } else if (item.getItemId() == R.id.save) {
            saveButtonClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops device transfers and the refresh timer while the user drags rows, so redraws do not
     * interfere with reordering.
     */
    private void editButtonClicked() {
        isEditable = true;
        realTimeAdapter.setEditable(isEditable);
        stopStreaming();
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Leaves edit mode, restarts streaming and the timer, then persists the current order so the
     * next load of getRealTimeMetricsList returns it.
     */
    private void saveButtonClicked() {
        isEditable = false;
        realTimeAdapter.setEditable(isEditable);
        startStreaming();
        startRealTimeTimer();
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        saveRealTimeMetricsList(metricsList);

    }

    /**
     * Stores the list as a JSON array string under the same key that getRealTimeMetricsList reads.
     */
    private void saveRealTimeMetricsList(List<String> metricsList) {
        final SharedPreferences prefs = getSessionPreferences(getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("scribe.prefs.real_time_metrics_list", new Gson().toJson(metricsList));
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Bus events are only handled while resumed; this pairs with the register call in
        // onResume.
        mBus.unregister(mBusListener);

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopStreaming();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the device query, so a CONNECTED event that arrives while the query
        // runs still starts streaming, as long as the matching device record is already set.
        mBus.register(mBusListener);

        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Pace buffers and the tick counter start fresh on each resume, so the first average after
        // resuming uses only new samples.
        stridePaceTimerCounter = 0;
        stridePaceLeft = new ArrayList<Double>();
        stridePaceRight = new ArrayList<Double>();

        // Draws the current (possibly empty) data right away, before any device sends a sample;
        // realTimeAdapter already exists because onViewCreated runs before onResume.
        refreshUI();

        new UserDeviceDAO().userPrimaryDevices().observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<List<UserDevice>>() {
            @Override
            public void onNext(List<UserDevice> userDevices) {
                // A sacral device is placed by mount location, and any other device by mount foot.
                // A device whose foot is neither left nor right is ignored, and a later device of
                // the same kind replaces an earlier one.
                for (UserDevice userDevice : userDevices) {
                    if (userDevice.getMountLocation() == Placement.SACRAL.getCode()) {
                        sacralPrimaryUserDevice = userDevice;
                    } else {
                        if (userDevice.getMountFoot() == Foot.LEFT.getCode()) {
                            leftPrimaryUserDevice = userDevice;
                        } else if (userDevice.getMountFoot() == Foot.RIGHT.getCode()) {
                            rightPrimaryUserDevice = userDevice;
                        }
                    }
                }

                // The vertical-oscillation row is shown only when a sacral device exists. Adding
                // or removing it changes metricsList itself, so the change is persisted at the
                // next save.
                if (sacralPrimaryUserDevice != null) {
                    if (!metricsList.contains(getString(R.string.vertical_osc))) {
                        metricsList.add(getString(R.string.vertical_osc));
                        realTimeAdapter.setMetrics(metricsList);
                        realTimeAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (metricsList.contains(getString(R.string.vertical_osc))) {
                        metricsList.remove(getString(R.string.vertical_osc));
                        realTimeAdapter.setMetrics(metricsList);
                        realTimeAdapter.notifyDataSetChanged();
                    }
                }

                // Titles are tinted with each side's LED color, or gray when that side has no
                // primary device.
                primaryLeftDeviceColor = getColor(leftPrimaryUserDevice);
                primaryRightDeviceColor = getColor(rightPrimaryUserDevice);
                binding.leftTitle.setTextColor(primaryLeftDeviceColor);
                binding.rightTitle.setTextColor(primaryRightDeviceColor);
                // Streaming can only start once the device records are known, which is why it runs
                // inside this callback.
                startStreaming();
            }

            @Override
            public void onError(Throwable e) {
                LOG.error("Error fetching primary pods. Error: ", e);
            }
        });
    }

    /**
     * Turns the current per-side data into images and labels, then hands all three data objects to
     * the adapter for the metric rows. It runs once on resume and then on every timer tick.
     */
    private void refreshUI() {
        final MetricsData leftMetrics = getLeftMetricsData();
        final MetricsData rightMetrics = getRightMetricsData();

        double leftFootStrike = leftMetrics.getFootStrikeType();
        showFootStrike(leftFootStrike, binding.leftFootstrike, binding.leftFootstrikeLabel);

        double rightFootStrike = rightMetrics.getFootStrikeType();
        showFootStrike(rightFootStrike, binding.rightFootstrike, binding.rightFootstrikeLabel);
        binding.tvLeftFootStrike.setText(String.valueOf(leftMetrics.getFootStrikeType()));
        binding.tvRightFootStrike.setText(String.valueOf(rightMetrics.getFootStrikeType()));

        double leftPronationExcursion = leftMetrics.getPronationExcursion();
        showPronation(leftPronationExcursion, binding.leftPronationImg, binding.leftPronationLabel, true);

        double rightPronationExcursion = rightMetrics.getPronationExcursion();
        showPronation(rightPronationExcursion, binding.rightPronationImg, binding.rightPronationLabel, false);

        showVelocity(leftMetrics.getPronationVelocity(), binding.leftVelocityLabel, true);
        showVelocity(rightMetrics.getPronationVelocity(), binding.rightVelocityLabel, false);


        realTimeAdapter.setMetricsData(getLeftMetricsData(), getRightMetricsData(), getSacralData());
    }

    /**
     * Maps LED codes 1 to 4 to app colors. A null device or any other code keeps medium gray, so a
     * device with code 5 shows gray.
     */
    private int getColor(UserDevice userDevice) {
        int color = getResources().getColor(R.color.medGray);

        if (userDevice == null)
            return color;

        switch (userDevice.getLedColor()) {
            case 1:
                color = getResources().getColor(R.color.led_green_app);
                break;
            case 2:
                color = getResources().getColor(R.color.led_yellow_app);
                break;
            case 3:
                color = getResources().getColor(R.color.led_blue_app);
                break;
            case 4:
                color = getResources().getColor(R.color.led_purple_app);
                break;
        }
        return color;
    }

    /**
     * Thresholds on the foot-strike value: exactly 0 shows the midfoot label with the first image,
     * below 6 (including negatives) heel, 6 up to 12 midfoot with the second image, 12 and above
     * forefoot. For example, 7 gives the midfoot label with footstrike_2.
     */
    private void showFootStrike(double footStrikeAngle, ImageView ivFoot, TextView tvText) {

        if (footStrikeAngle == 0) {
            tvText.setText(R.string.footstrike_mid);
            tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
            ivFoot.setImageResource(R.drawable.footstrike_1);
        } else if (footStrikeAngle < 6) {
            tvText.setText(R.string.footstrike_heel);
            tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
            ivFoot.setImageResource(R.drawable.footstrike_4);
        } else if (footStrikeAngle < 12) {
            tvText.setText(R.string.footstrike_mid);
            tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);

            ivFoot.setImageResource(R.drawable.footstrike_2);
        } else {
            tvText.setText(R.string.footsrike_fore);
            tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
            ivFoot.setImageResource(R.drawable.footstrike_3);
        }
    }

    private enum PronationLevel {HIGH, LOW, AVG}

    /**
     * Classifies a measurement against a band around the pace-based prediction, with the band
     * half-width set to half the standard-deviation proxy. Both the prediction and the measurement
     * are compared as absolute values. Example: intercept 2, slope 1, pace 3 gives a prediction of
     * 5; proxy 4 gives a half-width of 2; a measurement of -8 becomes 8, which is above 7, so
     * HIGH.
     */
    private PronationLevel getPronationLevel(double metorResultAngle, double regressionIntecept, double regressionSlope, double stdevProxy, double stridePaceAvg) {
        double predicted_avg = Math.abs(regressionIntecept + (regressionSlope * stridePaceAvg));
        metorResultAngle = Math.abs(metorResultAngle);

        double stdevMultiplier = 0.5;
        stdevProxy = stdevProxy * stdevMultiplier;

        // If the pace average is NaN, the prediction is NaN and both comparisons are false, so the
        // result falls through to AVG.
        if (metorResultAngle > (predicted_avg + stdevProxy)) {
            return PronationLevel.HIGH;
        }

        if (metorResultAngle < (predicted_avg - stdevProxy)) {
            return PronationLevel.LOW;
        }

        return PronationLevel.AVG;
    }


    /**
     * Uses the excursion regression and the pace average of the same side, and picks the left or
     * right image set to mirror the foot.
     */
    private void showPronation(double pronationExcursionAngle, ImageView ivFoot, TextView tvText, boolean isLeft) {
        final PronationLevel leftPronationLevel = getPronationLevel(
                pronationExcursionAngle, pronationExcursionRegressionLineIntercept,
                pronationExcursionRegressionLineSlope, pronationExcursionRegressionLineStandardDeviationProxy,
                isLeft ? stridePaceLeftAvg : stridePaceRightAvg);

        switch (leftPronationLevel) {
            case AVG:
                tvText.setText(R.string.pronation_avg);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                if (isLeft)
                    ivFoot.setImageResource(R.drawable.pronation_left_3);
                else
                    ivFoot.setImageResource(R.drawable.pronation_right_3);
                break;
            case LOW:
                tvText.setText(R.string.pronation_low);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                if (isLeft)
                    ivFoot.setImageResource(R.drawable.pronation_left_2);
                else
                    ivFoot.setImageResource(R.drawable.pronation_right_2);
                break;
            case HIGH:
                tvText.setText(R.string.pronation_high);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                if (isLeft)
                    ivFoot.setImageResource(R.drawable.pronation_left_4);
                else
                    ivFoot.setImageResource(R.drawable.pronation_right_4);
                break;
        }
    }

    /**
     * Same classification as showPronation but with the velocity regression coefficients, and it
     * updates only the label, with no image.
     */
    private void showVelocity(double pronationVelocity, TextView tvText, boolean isLeft) {
        final PronationLevel pronationLevel = getPronationLevel(
                pronationVelocity, pronationVelocityRegressionLineIntercept,
                pronationVelocityRegressionLineSlope, pronationVelocityRegressionLineStandardDeviationProxy,
                isLeft ? stridePaceLeftAvg : stridePaceRightAvg);

        switch (pronationLevel) {
            case AVG:
                tvText.setText(R.string.pronation_avg);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                break;
            case LOW:
                tvText.setText(R.string.pronation_low);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                break;
            case HIGH:
                tvText.setText(R.string.pronation_high);
                tvText.setTypeface(tvText.getTypeface(), Typeface.BOLD);
                break;
        }
    }

    /**
     * With no saved value, the default eight metrics are listed in this order. Otherwise the saved
     * JSON array is parsed back into a list.
     */
    private void getRealTimeMetricsList() {
        Gson mapper = new Gson();
        SharedPreferences pref = getSessionPreferences(getContext());
        String json = pref.getString("scribe.prefs.real_time_metrics_list", null);
        if (json == null || json.isEmpty()) {
            metricsList = new ArrayList<>();

            metricsList.add(getString(R.string.impact_gs));
            metricsList.add(getString(R.string.braking_gs));
            metricsList.add(getString(R.string.stride_rate));
            metricsList.add(getString(R.string.stride_length));
            metricsList.add(getString(R.string.contact_time));
            metricsList.add(getString(R.string.flight_ratio));
            metricsList.add(getString(R.string.power));
            metricsList.add(getString(R.string.pronation));

        } else {
            metricsList = mapper.fromJson(json, List.class);
        }
    }


    /**
     * The callback runs for each service emitted by the subject. Each device already connected
     * starts streaming now; a device that is not yet connected is only told to connect, and its
     * streaming starts later when handleConnectionEvent sees the CONNECTED event.
     */
    @SuppressLint("CheckResult")
    private void startStreaming() {
        mRunscribeServiceSubject.subscribe(runscribeService -> {
            if (sacralPrimaryUserDevice != null) {
                if (runscribeService.isConnected(sacralPrimaryUserDevice.getAddress())) {
                    sacralPrimaryScribeDevice = runscribeService.getConnectedDevice(sacralPrimaryUserDevice.getAddress());
                    startStreamingFromSacralDevice(sacralPrimaryScribeDevice);
                } else {
                    runscribeService.connect(sacralPrimaryUserDevice.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
                        @Override
                        public void onError(Throwable t) {
                            LOG.error("Error connecting to sacral primary device");
                        }
                    });
                }
            }
            if (leftPrimaryUserDevice != null) {
                if (runscribeService.isConnected(leftPrimaryUserDevice.getAddress())) {
                    leftPrimaryScribeDevice = runscribeService.getConnectedDevice(leftPrimaryUserDevice.getAddress());
                    startStreamingFromDevice(leftPrimaryScribeDevice, Foot.LEFT);
                } else {
                    runscribeService.connect(leftPrimaryUserDevice.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
                        @Override
                        public void onError(Throwable t) {
                            LOG.error("Error connecting to left primary device");
                        }
                    });
                }

            }

            if (rightPrimaryUserDevice != null) {
                if (runscribeService.isConnected(rightPrimaryUserDevice.getAddress())) {
                    rightPrimaryScribeDevice = runscribeService.getConnectedDevice(rightPrimaryUserDevice.getAddress());
                    startStreamingFromDevice(rightPrimaryScribeDevice, Foot.RIGHT);
                } else {
                    runscribeService.connect(rightPrimaryUserDevice.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
                        @Override
                        public void onError(Throwable t) {
                            LOG.error("Error connecting to right primary device");
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the per-sample handler for one foot and then asks the device to poll in real-time
     * mode. The handler runs on the device's callback thread, so the shared lists are updated
     * under that side's pace-list lock.
     */
    private void startStreamingFromDevice(ScribeDevice primaryDevice, Foot primaryFoot) {
        if (primaryFoot == Foot.LEFT) {
            primaryDevice.subscribeToMetricsData(metricsData -> {
                // The first sample triggers the refresh timer. Because
                // startedStreamingRealTimeMetrics posts to the UI thread, several samples can get
                // here before the field is set; startRealTimeTimer's own null check then keeps it
                // to one timer.
                if (realTimeTimer == null)
                    startedStreamingRealTimeMetrics();

                synchronized (stridePaceLeft) {
                    // Only a new foot index counts as a new step; repeated messages for the same
                    // step still add their pace below.
                    if (lastLeftStepNumber != metricsData.getFootIndex()) {
                        lastLeftStepNumber = metricsData.getFootIndex();

                        if (averagingStepsMode == 0) {
                            processLeftSampleTimes++;
                            // Running-blend mode: the existing single sample is merged with the
                            // new one, using the step count as the weight, and it replaces the
                            // list contents.
                            MetricsData sample = getLeftMetricsData().blend(metricsData, processLeftSampleTimes);

                            listOfLeftMetricData.clear();
                            listOfLeftMetricData.add(sample);

                        } else {
                            // Window mode: with N equal to 3 and three samples held, the oldest is
                            // dropped before the new one is added, so the list never grows past N.
                            if (listOfLeftMetricData.size() == averagingStepsMode)
                                listOfLeftMetricData.remove(0);

                            metricsData.setValid(true);

                            listOfLeftMetricData.add(metricsData);
                        }
                    }
                    stridePaceLeft.add(metricsData.getStridePace());
                }
            });
        } else if (primaryFoot == Foot.RIGHT) {
            primaryDevice.subscribeToMetricsData(metricsData -> {
                if (realTimeTimer == null)
                    startedStreamingRealTimeMetrics();

                synchronized (stridePaceRight) {
                    if (lastRightStepNumber != metricsData.getFootIndex()) {
                        lastRightStepNumber = metricsData.getFootIndex();

                        if (averagingStepsMode == 0) {
                            processRightSampleTimes++;

                            MetricsData sample = getRightMetricsData().blend(metricsData, processRightSampleTimes);

                            listOfRightMetricData.clear();
                            listOfRightMetricData.add(sample);

                        } else {
                            if (listOfRightMetricData.size() == averagingStepsMode)
                                listOfRightMetricData.remove(0);

                            metricsData.setValid(true);

                            listOfRightMetricData.add(metricsData);

                        }
                    }

                    stridePaceRight.add(metricsData.getStridePace());
                }
            });
        }
        // Streaming starts only after this poll request. On failure, the sample list of the side
        // whose device has the same serial number is cleared, so the screen stops showing old
        // values from that device.
        primaryDevice.pollMPUData(MPUMode.REAL_TIME_METRICS).subscribe(new CustomFullObserver<PollingMPUResponse>() {
            @Override
            public void onNext(PollingMPUResponse response) {
                LOG.info("Streaming started from {} device with serial number {}", primaryFoot, primaryDevice.getSerialNumber());
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    LOG.error("Error occurred when starting streaming metrics from %@ primary scribe. Error: {}", primaryFoot == Foot.LEFT ? "Left" : "Right", e);
                    if (leftPrimaryScribeDevice != null && leftPrimaryScribeDevice.getSerialNumber().equals(primaryDevice.getSerialNumber()))
                        listOfLeftMetricData.clear();
                    else if (rightPrimaryScribeDevice != null && rightPrimaryScribeDevice.getSerialNumber().equals(primaryDevice.getSerialNumber()))
                        listOfRightMetricData.clear();
                }
            }
        });
    }


    /**
     * One sample is returned as is, several are averaged, and none yields an empty data object.
     * The lock matches the one the left callback holds while changing the list.
     */
    private MetricsData getLeftMetricsData() {
        synchronized (stridePaceLeft) {
            final List<MetricsData> dataList = listOfLeftMetricData;
            if (dataList.size() == 1) {
                return dataList.get(0);
            } else if (dataList.size() > 1) {
                return calcAvgMetricsData(dataList);
            } else {
                return new MetricsData();
            }
        }
    }

    /**
     * Same selection as the foot getters, but with no lock around the sacral list.
     */
    private SacralMetricData getSacralData() {
        final List<SacralMetricData> dataList = listOfSacralMetricData;
        if (dataList.size() == 1) {
            return dataList.get(0);
        } else if (dataList.size() > 1) {
            return calcAvgSacralData(dataList);
        } else {
            return new SacralMetricData();
        }
    }


    private MetricsData getRightMetricsData() {
        synchronized (stridePaceRight) {
            final List<MetricsData> dataList = listOfRightMetricData;
            if (dataList.size() == 1) {
                return dataList.get(0);
            } else if (dataList.size() > 1) {
                return calcAvgMetricsData(dataList);
            } else {
                return new MetricsData();
            }
        }
    }

    /**
     * Arithmetic mean of vertical oscillation over the window. It is called only with two or more
     * entries, so the division never has a zero divisor.
     */
    private SacralMetricData calcAvgSacralData(List<SacralMetricData> dataList) {
        SacralMetricData data = new SacralMetricData();

        double vertical_osc = 0;

        for (SacralMetricData inputData : dataList) {
            vertical_osc += inputData.getVerticalOsc();
        }
        data.setVerticalOsc(vertical_osc / dataList.size());

        return data;
    }

    /**
     * Builds one averaged sample from a window. The foot index ends up as that of the last entry.
     * Int accumulators are cut toward zero when divided, so power values 10, 11 and 11 average to
     * 32 / 3 = 10, and foot strike, contact time and power are then narrowed to byte or short.
     */
    private MetricsData calcAvgMetricsData(List<MetricsData> dataList) {
        MetricsData data = new MetricsData();
        data.setValid(true);

        int footStrikeAngle = 0;
        double impactGs = 0;
        double brakingGs = 0;
        double stridePace = 0;
        double strideLength = 0;
        double flightRatio = 0;
        double pronationExcursion = 0;
        int strideRate = 0;
        int contactTime = 0;
        int power = 0;
        int pronationVelocity = 0;


        for (MetricsData inputData : dataList) {
            data.setFootIndex(inputData.getFootIndex());

            footStrikeAngle += inputData.getFootStrikeType();
            impactGs += inputData.getImpactGs();
            brakingGs += inputData.getBrakingGs();
            strideRate += inputData.getStrideRate();
            strideLength += inputData.getStrideLength();
            stridePace += inputData.getStridePace();
            contactTime += inputData.getContactTime();
            flightRatio += inputData.getFlightRatio();
            power += inputData.getPower();
            pronationExcursion += inputData.getPronationExcursion();
            pronationVelocity += inputData.getPronationVelocity();

        }
        data.setFootStrikeType((byte) (footStrikeAngle / dataList.size()));
        data.setImpactGs(impactGs / dataList.size());
        data.setBrakingGs(brakingGs / dataList.size());
        data.setStrideRate(strideRate / dataList.size());
        data.setStrideLength(strideLength / dataList.size());
        data.setStridePace(stridePace / dataList.size());
        data.setContactTime((short) (contactTime / dataList.size()));
        data.setFlightRatio(flightRatio / dataList.size());
        data.setPower((short) (power / dataList.size()));
        data.setPronationExcursion(pronationExcursion / dataList.size());
        data.setPronationVelocity(pronationVelocity / dataList.size());

        return data;
    }

    /**
     * Sacral counterpart of startStreamingFromDevice, keyed on step index. It does not start the
     * refresh timer, and the parameter hides the field of the same name.
     */
    private void startStreamingFromSacralDevice(ScribeDevice sacralPrimaryScribeDevice) {
        sacralPrimaryScribeDevice.subscribeToSacralMetricsData(sacralMetricsData -> {
            // Only a change in step index is treated as a new step, just as with the foot devices.
            if (lastSacralStepNumber != sacralMetricsData.getStepIndex()) {
                lastSacralStepNumber = sacralMetricsData.getStepIndex();

                if (averagingStepsMode == 0) {
                    processSacralSampleTimes++;

                    SacralMetricData sample = getSacralData().blend(sacralMetricsData, processSacralSampleTimes);
                    listOfSacralMetricData.clear();
                    listOfSacralMetricData.add(sample);

                } else {
                    if (listOfSacralMetricData.size() == averagingStepsMode)
                        listOfSacralMetricData.remove(0);

                    listOfSacralMetricData.add(sacralMetricsData);
                }
            }
        });
        // Polls in sacral-metrics mode. On failure, the sacral samples are cleared only when the
        // failing device matches the stored sacral device.
        sacralPrimaryScribeDevice.pollMPUData(MPUMode.SACRAL_METRICS).subscribe(new CustomFullObserver<PollingMPUResponse>() {
            @Override
            public void onNext(PollingMPUResponse response) {
                LOG.info("Streaming started from sacral device with serial number {}", sacralPrimaryScribeDevice.getSerialNumber());
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    LOG.error("Error occurred when starting streaming metrics from sacral primary scribe. Error: ", e);
                    // The explicit outer reference reaches the field, because the parameter has
                    // the same name.
                    if (RealTimeFragment.this.sacralPrimaryScribeDevice != null && RealTimeFragment.this.sacralPrimaryScribeDevice.getSerialNumber().equals(sacralPrimaryScribeDevice.getSerialNumber()))
                        listOfSacralMetricData.clear();
                }
            }
        });
    }

    /**
     * Called from a device callback thread; the timer is created on the UI thread, and nothing
     * happens if the fragment is detached.
     */
    public void startedStreamingRealTimeMetrics() {
        LOG.info("Started streaming real-time metrics");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> startRealTimeTimer());
        }
    }

    /**
     * Ticks every second on the main thread. Every third tick it turns the collected pace values
     * into per-side averages and empties the buffers, and it redraws on every tick.
     */
    private void startRealTimeTimer() {
        if (realTimeTimer != null) {
            LOG.warn("Prevent starting real-time timer again");
            return;
        }
        LOG.info("Start real-time timer");
        realTimeTimer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                    // stride pace averages are recomputed every third tick
                    if (++stridePaceTimerCounter >= 3) {
                        stridePaceTimerCounter = 0;
                        double stridePaceSum = 0;

                        // 26.8224 = 1609.344 m per mile / 60 s per minute
                        synchronized (stridePaceLeft) {
                            for (Double left : stridePaceLeft)
                                stridePaceSum += left;
                            // Example: pace values 4 and 4.9408 have a mean of 4.4704, and 26.8224
                            // / 4.4704 = 6.0. With no values since the last drain, 0 / 0 makes the
                            // average NaN.
                            stridePaceLeftAvg = 26.8224 / (stridePaceSum / stridePaceLeft.size());
                            stridePaceLeft.clear();
                        }

                        stridePaceSum = 0;
                        synchronized (stridePaceRight) {
                            for (Double right : stridePaceRight)
                                stridePaceSum += right;
                            stridePaceRightAvg = 26.8224 / (stridePaceSum / stridePaceRight.size());
                            stridePaceRight.clear();
                        }
                    }

                    refreshUI(); // runs on every one-second tick

                });
    }


    /**
     * Sets up the list and its adapter, resets the step and sample counters, and reads the
     * averaging mode. This must finish before onResume calls refreshUI and starts streaming.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        binding.leftTitle.setTypeface(binding.leftTitle.getTypeface(), Typeface.BOLD);
        binding.rightTitle.setTypeface(binding.rightTitle.getTypeface(), Typeface.BOLD);

        binding.rvRealTime.setLayoutManager(new LinearLayoutManager(getContext()));
        realTimeAdapter = new RealTimeAdapter();

        realTimeAdapter.setMetrics(metricsList);
        binding.rvRealTime.setAdapter(realTimeAdapter);

        lastLeftStepNumber = 0;
        lastRightStepNumber = 0;
        lastSacralStepNumber = 0;
        processRightSampleTimes = 0;
        processLeftSampleTimes = 0;
        processSacralSampleTimes = 0;

        // Defaults to 0, the running-blend mode, when the user has never chosen a step count.
        averagingStepsMode = getSessionPreferences(getContext()).getInt("scribe.prefs.real_time_steps_value", 0);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(binding.rvRealTime);
    }


    /**
     * Allows only vertical dragging and no swipe. Dragging is possible only in edit mode, through
     * isLongPressDragEnabled.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean isLongPressDragEnabled() {
            return isEditable;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // The move is called for each row the dragged item passes, so swapping neighbors one
            // at a time moves the item to its final place in metricsList, the list later saved.
            Collections.swap(metricsList, fromPosition, toPosition);
            rv.getAdapter().notifyItemMoved(fromPosition, toPosition);

            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    };

    /**
     * Uses only the first service emission, so it runs once per call. For each side whose device
     * handle is set and still connected, it asks the device to stop its transfer; after that it
     * stops the timer without waiting for those requests.
     */
    @SuppressLint("CheckResult")
    private void stopStreaming() {
        mRunscribeServiceSubject.firstElement().toObservable().subscribe(runscribeService -> {
            if (sacralPrimaryScribeDevice != null && runscribeService.isConnected(sacralPrimaryUserDevice.getAddress())) {
                sacralPrimaryScribeDevice.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Failure to stop streaming on sacral primary device.", t);
                    }
                });
            }

            if (leftPrimaryScribeDevice != null && runscribeService.isConnected(leftPrimaryUserDevice.getAddress())) {
                leftPrimaryScribeDevice.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Failure to stop streaming on left primary device.", t);
                    }
                });
            }

            if (rightPrimaryScribeDevice != null && runscribeService.isConnected(rightPrimaryUserDevice.getAddress())) {
                rightPrimaryScribeDevice.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Failure to stop streaming on right primary device.", t);
                    }
                });
            }
        });

        stopRealTimeTimer();
    }

    /**
     * Disposing ends the interval, and clearing the field lets the next first sample or save start
     * a new timer.
     */
    private void stopRealTimeTimer() {
        if (realTimeTimer != null && !realTimeTimer.isDisposed()) {
            LOG.info("Stop real-time timer");
            realTimeTimer.dispose();
            realTimeTimer = null;
        }
    }

    /**
     * Bus listener, registered only between onResume and onPause; events are handled on the UI
     * thread and ignored when the fragment has no activity.
     */
    private final Object mBusListener = new Object() {

        @Subscribe
        public void onRunScribeConnectedEvent(final ScribeConnectionEvent event) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    handleConnectionEvent(event);
                });
            }
        }

        // Matches the event's device to a side by serial number, checking sacral, left and right
        // in that order. A connection sets the handle and starts streaming; a disconnection clears
        // that side's samples so the getters return empty data.
        private void handleConnectionEvent(ScribeConnectionEvent event) {
            if (event.getDevice().getState() == DeviceState.CONNECTED) {
                final ScribeDevice connectedDevice = event.getDevice();
                if (sacralPrimaryUserDevice != null && sacralPrimaryUserDevice.getSerialNumber().equals(connectedDevice.getSerialNumber())) {
                    LOG.info("S primary scribe connected. Start streaming.");
                    sacralPrimaryScribeDevice = connectedDevice;
                    startStreamingFromSacralDevice(connectedDevice);
                } else if (leftPrimaryUserDevice != null && leftPrimaryUserDevice.getSerialNumber().equals(connectedDevice.getSerialNumber())) {
                    LOG.info("L primary scribe connected. Start streaming.");
                    leftPrimaryScribeDevice = connectedDevice;
                    startStreamingFromDevice(connectedDevice, Foot.LEFT);
                } else if (rightPrimaryUserDevice != null && rightPrimaryUserDevice.getSerialNumber().equals(connectedDevice.getSerialNumber())) {
                    LOG.info("R primary scribe connected. Start streaming.");
                    rightPrimaryScribeDevice = connectedDevice;
                    startStreamingFromDevice(connectedDevice, Foot.RIGHT);
                }
            } else if (event.getDevice().getState() == DeviceState.DISCONNECTED) {
                final ScribeDevice disconnectedDevice = event.getDevice();
                if (sacralPrimaryUserDevice != null && sacralPrimaryUserDevice.getSerialNumber().equals(disconnectedDevice.getSerialNumber())) {
                    LOG.info("S primary scribe disconnected");
                    listOfSacralMetricData.clear();
                } else if (leftPrimaryUserDevice != null && leftPrimaryUserDevice.getSerialNumber().equals(disconnectedDevice.getSerialNumber())) {
                    LOG.info("L primary scribe disconnected");
                    listOfLeftMetricData.clear();
                } else if (rightPrimaryUserDevice != null && rightPrimaryUserDevice.getSerialNumber().equals(disconnectedDevice.getSerialNumber())) {
                    LOG.info("R primary scribe disconnected");
                    listOfRightMetricData.clear();
                }
            }
        }
    };

    @Override
    protected FragmentRealTimeBinding getViewBinding() {
        return FragmentRealTimeBinding.inflate(getLayoutInflater());
    }

    /**
     * Private preferences file shared by the metric order and the averaging-steps setting.
     */
    public static SharedPreferences getSessionPreferences(Context context) {
        return context.getSharedPreferences("scribe.shared_prefs.session", Context.MODE_PRIVATE);
    }
}
