/*
 * Runs the screen where an admin pod is picked from a horizontal, snapping carousel for the left
 * foot, the right foot or the sacral position. onCreate reads the position from the launch intent,
 * asks the presenter for admin devices and starts Bluetooth connections to the eligible ones.
 * Results arrive through the overridden view methods (showAdminDevices, showDeviceInfo,
 * repaintStatus, deviceCopied). selectedUserDevice is the shared state: the carousel's middle-item
 * callback sets it, and the bus listener, the select button and status painting all read it.
 * onResume registers the bus listener; onPause unregisters it, drops the LED subscription and
 * disconnects pods that no user owns.
 */
package com.fendador.runscribe.ui.addAdminScribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import com.squareup.otto.Subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.AcvitityAddAdminScribeBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.ui.base.baseActivity.BaseActivity;
import com.fendador.runscribe.util.DateUtils;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLed2xCommand;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.BatteryMode;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.protocol.Protocol;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAdminScribeActivity extends BaseActivity<AddAdminScribeContract.Presenter, AcvitityAddAdminScribeBinding> implements AddAdminScribeContract.View {
    private static final Logger LOG = LoggerFactory.getLogger(AddAdminScribeActivity.class);

    /**
     * Intent extra keys, written by start and read back in onCreate.
     */
    public static final String IS_LEFT_FOOT = "is_left_foot";
    public static final String IS_SACRAL = "is_sacral";

    /**
     * Carousel contents, assigned by showAdminDevices. The middle-item callback indexes into this
     * list and disconnectAdminScribes iterates it, so both rely on it having been assigned first.
     */
    private List<UserDevice> addAdminDevices;
    /**
     * Current selection, null until showAdminDevices runs. repaintStatus and the connection
     * listener replace it with a freshly loaded copy for the same address, so it can be a newer
     * object than the one in addAdminDevices.
     */
    private UserDevice selectedUserDevice;
    private AddAdminScribeAdapter addAdminScribeAdapter;
    private boolean isLeftFoot;
    private boolean isSacral;
    /**
     * Held so that checkLighting and onPause can dispose the previous LED subscription. Without
     * this, a subscription bound to an earlier serial number would keep toggling the LED button.
     */
    private Disposable devicesWithEnableLedDisposable;

    /**
     * Receives an adapter position and uses it directly as an index into addAdminDevices, so the
     * position must lie within that list. The new selection is handed to the presenter, which
     * decides what to show for it.
     */
    private MiddleItemFinder.MiddleItemCallback callback = position -> {
        UserDevice device = addAdminDevices.get(position);

        selectedUserDevice = device;

        presenter.showSelectedDeviceInfo(device);
    };

    /**
     * Otto listener that is registered in onResume and unregistered in onPause, so connection
     * events repaint the screen only while it is in the foreground. It compares addresses against
     * selectedUserDevice, which must already be set. Events for any other pod are ignored.
     */
    private final Object mBusListener = new Object() {
        @Subscribe
        public void onRunScribeConnectedEvent(ScribeConnectionEvent event) {
            // Only repaint when the connected device is the currently selected one
            if (event.getDevice().getAddress().equals(selectedUserDevice.getAddress())) {
                // Reloads the stored admin record for the address rather than reusing the old
                // object. The result is moved to the main thread because paintStatus changes
                // views.
                new UserDeviceDAO().findAdminDevice(selectedUserDevice.getAddress())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CustomFullObserver<UserDevice>() {
                            @Override
                            public void onNext(UserDevice userDevice) {
                                selectedUserDevice = userDevice;

                                paintStatus(selectedUserDevice);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                LOG.error("Can't find the admin device {} to repaint", selectedUserDevice);
                            }
                        });
            }
        }
    };

    /**
     * Tapping a carousel item toggles that pod's LED; it does not change the selection, which only
     * the middle-item callback does.
     */
    private AddAdminScribeAdapter.OnItemClickListener onItemClickListener = device -> {
        LOG.debug("Selected device with sn {}", device.getSerialNumber());

        ledButtonPressed(device);
    };

    /**
     * Binds the LED button to the shared count of lit pods. On each emission the button is
     * selected only when the count is above zero and this serial number is in the enabled map. For
     * example, a count of 2 with this serial absent leaves the button unselected.
     */
    private void checkLighting(String serialNumber) {
        // Only one subscription may be live, so any earlier one is disposed before it is replaced.
        if (devicesWithEnableLedDisposable != null && !devicesWithEnableLedDisposable.isDisposed())
            devicesWithEnableLedDisposable.dispose();

        devicesWithEnableLedDisposable = DeviceControlManager.getInstance().getDevicesWithEnabledLeds().getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (integer > 0 && DeviceControlManager.getInstance().getDevicesWithEnabledLeds().get(serialNumber) != null)
                        binding.ledButton.setSelected(true);
                    else binding.ledButton.setSelected(false);
                });
    }

    /**
     * Connects to every stored admin device that passes the filter below. Each survivor waits for
     * the first emitted service and is connected with a 20_000L argument, which the other connect
     * calls here leave out. Errors are only logged.
     */
    private void connectAdminRunscribes() {
        LOG.info("Connect all admin RunScribes.");

        // Exits without error when Bluetooth is off, so no connections are attempted and none are
        // retried here.
        if (!UIUtils.isBluetoothEnabled()) {
            LOG.warn("Not Connecting because bluetooth is disabled.");
            return;
        }

        new UserDeviceDAO().listAdminDevices()
                .filter(device -> {
                    // In sacral mode, hardware older than v3.0 is skipped. For foot positions,
                    // older hardware goes on to the checks below.
                    if (isSacral && HardwareVersion.fromVersionString(device.getHardwareVersion()).isOlderThan(HardwareVersion.SCRIBE_HW_V3_0)) {
                        return false;
                    } else if (device.getAddress() == null) {
                        // A device with no stored Bluetooth address cannot be connected, so it is
                        // skipped with a warning.
                        LOG.warn("Ignore connecting to device {} because BT address is unknown", device.getSerialNumber());
                        return false;
                    } else {
                        HardwareVersion hw = HardwareVersion.fromVersionString(device.getHardwareVersion());

                        // Ignore HW v1 device
                        if (hw == HardwareVersion.SCRIBE_HW_V1_0) {
                            // v1 hardware is skipped whatever the position.
                            return false;
                        }

                        Protocol protocol = device.getProtocol();

                        // A per-hardware minimum protocol is enforced only when the hardware is
                        // recognised and the protocol version string is exactly "1.0". Any other
                        // combination falls through to the warning and is connected.
                        if (hw != null && protocol.getVersion().equals("1.0")) {
                            String minProtocol = ConfigurationManager.getInstance().getMinProtocolVersion(hw);

                            return device.getProtocol().isAtLeast(minProtocol);
                        }

                        LOG.warn("Connect to device {} with unknown HW or Protocol version", device.getSerialNumber());

                        // Connect to all other devices
                        return true;
                    }
                })
                .flatMap(device -> mRunscribeServiceSubject.firstElement().toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(service -> service.connect(device.getAddress(), 20_000L)))
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onError(Throwable throwable) {
                        LOG.warn("Error connecting to device.", throwable);
                    }
                });
    }

    /**
     * Disconnect admin RunScribe only if they are not assigned to any user
     */
    @SuppressLint("CheckResult")
    private void disconnectAdminScribes() {
        // Blocks the calling thread until the service subject has a value. Because onPause calls
        // this, the main thread waits if no service has been emitted yet.
        RunscribeService service = mRunscribeServiceSubject.blockingFirst();

        // Each listed pod is disconnected only if no user device with its serial number exists, so
        // pods already assigned to a user stay connected after the screen pauses.
        for (UserDevice device : addAdminDevices) {
            new UserDeviceDAO().isUserDeviceExists(device.getSerialNumber())
                    .subscribe(new CustomFullObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean exist) {
                            if (!exist) {
                                LOG.debug("Disconnected admin device with sn {}", device.getSerialNumber());

                                service.disconnect(device.getAddress());
                            }
                        }
                    });
        }
    }

    /**
     * Connects (or reuses the connection), then toggles the LED. A serial number found in the
     * enabled map means the pod is lit, so it is dimmed; otherwise it is lit in its own configured
     * colour. Both paths log success or failure.
     */
    private void ledButtonPressed(UserDevice device) {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Led button pressed");

        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(service -> service
                        .connect(device.getAddress())
                        .flatMap(scribeDevice -> {
                            DeviceControlManager controlManager = DeviceControlManager.getInstance();
                            // If this device is already lighted on
                            if (controlManager.getDevicesWithEnabledLeds().get(device.getSerialNumber()) != null) {
                                return controlManager.dimLed(scribeDevice);
                            } else {
                                // The pod's LED colour is resolved to a packed ARGB int and split
                                // into channels. For example, 0xFFFF8000 becomes red 255, green
                                // 128 and blue 0 for the command.
                                int color = LedColorUtils.getColorHex(this, device.getLedColor(), true);

                                DisplayLed2xCommand displayLed2xCommand = new DisplayLed2xCommand(
                                        13,
                                        5,
                                        Color.red(color),
                                        Color.green(color),
                                        Color.blue(color)
                                );

                                return controlManager.lightUpLed(scribeDevice, displayLed2xCommand);
                            }
                        }))
                .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                    @Override
                    public void onNext(DisplayLedResponse response) {
                        LOG.debug("Successfully swap LED state on pod {}", device.getSerialNumber());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LOG.debug("Error swapping LED state on pod {}: {}", device.getSerialNumber(), throwable);
                    }
                });
    }

    /**
     * Launches this screen with the position flags read back in onCreate.
     */
    public static void start(Activity activity, boolean isLeftFoot, boolean isSacral) {
        Intent intent = new Intent(activity, AddAdminScribeActivity.class);
        intent.putExtra(IS_LEFT_FOOT, isLeftFoot);
        intent.putExtra(IS_SACRAL, isSacral);

        activity.startActivity(intent);
        // Slide-up entry, paired with the slide-down exit in finish.
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    @Override
    @SuppressLint("CheckResult")
    public void deviceCopied(UserDevice device) {
        // Blocks for the service, reconnects the copied device and pushes its configuration.
        // updateSelectButton(true) then refreshes the carousel and hides the select button,
        // whatever the connection outcome.
        RunscribeService service = mRunscribeServiceSubject.blockingFirst();

        service.connect(device.getAddress())
                .subscribe(scribeDevice -> service.updateDeviceConfig(scribeDevice));

        updateSelectButton(true);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected AcvitityAddAdminScribeBinding getViewBinding() {
        return AcvitityAddAdminScribeBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
        binding.tvBack.setOnClickListener(v -> finish());
        binding.btnSelect.setOnClickListener(v -> {
            LOG.debug("Selected button was clicked");

            // Hands the presenter the current selection together with both position flags; the
            // application context is passed rather than the activity.
            presenter.selectedButtonClicked(selectedUserDevice, isLeftFoot, isSacral, getApplicationContext());
        });
    }

    @Override
    protected AddAdminScribeContract.Presenter initPresenter() {
        return new AddAdminScribePresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags default to false, which selects the right-foot texts below.
        isLeftFoot = getIntent().getBooleanExtra(IS_LEFT_FOOT, false);
        isSacral = getIntent().getBooleanExtra(IS_SACRAL, false);

        // The sacral flag takes precedence; isLeftFoot is consulted only when isSacral is false.
        if (isSacral) {
            LOG.debug("Add sacral pod");

            binding.tvTitle.setText(R.string.add_admin_pods_page_sacral_pod_title);
            binding.tvDescription.setText(R.string.add_admin_pods_page_sacral_pod_desc);
        } else {
            if (isLeftFoot) {
                LOG.debug("Add pod for left foot");

                binding.tvTitle.setText(R.string.add_admin_pods_page_left_pod_title);
                binding.tvDescription.setText(R.string.add_admin_pods_page_left_pod_desc);
            } else {
                LOG.debug("Add pod for right foot");

                binding.tvTitle.setText(R.string.add_admin_pods_page_right_pod_title);
                binding.tvDescription.setText(R.string.add_admin_pods_page_right_pod_desc);
            }
        }

        addAdminScribeAdapter = new AddAdminScribeAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        binding.rvPods.setLayoutManager(linearLayoutManager);
        // Snapping lets the scroll come to rest with one item centred, which the middle-item
        // finder relies on.
        new LinearSnapHelper().attachToRecyclerView(binding.rvPods);
        binding.rvPods.setAdapter(addAdminScribeAdapter);
        addAdminScribeAdapter.setOnClickListener(onItemClickListener);

        // The finder is given the layout manager, the selection callback and the idle scroll
        // state.
        binding.rvPods.addOnScrollListener(new MiddleItemFinder(this, linearLayoutManager, callback, RecyclerView.SCROLL_STATE_IDLE));

        // Gives every item side padding of one twelfth of the screen width, and adds a
        // quarter-width margin before the first item and after the last so that the end items can
        // reach the centre. For example, a 1080 px screen gives 90 px padding and 270 px outer
        // margins. With a single item, only the left margin is applied.
        binding.rvPods.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // getAdapterPosition returns -1 while a view has no adapter position; -1 matches
                // neither end, so such a view gets padding only.
                int itemPosition = parent.getChildViewHolder(view).getAdapterPosition();

                // Uses the whole screen width from system metrics, not the RecyclerView's own
                // width.
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;

                int padding = width / 12;

                view.setPadding(padding, 0, padding, 0);

                if (itemPosition == 0 || itemPosition == state.getItemCount() - 1) {
                    if (itemPosition == 0) outRect.left = (width / 4);
                    else outRect.right = (width / 4);
                }
            }
        });

        // The device list request and the connection attempts start together; connection events
        // that arrive before the list is shown find selectedUserDevice still null.
        presenter.requestAdminScribes(isSacral);
        connectAdminRunscribes();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBus.unregister(mBusListener);

        if (devicesWithEnableLedDisposable != null && !devicesWithEnableLedDisposable.isDisposed())
            devicesWithEnableLedDisposable.dispose();

        // Runs after the bus listener is removed, so these disconnections do not repaint the
        // screen.
        disconnectAdminScribes();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mBus.register(mBusListener);
    }

    /**
     * Paints the status buttons from the live connection. When connected, the charge button
     * follows the battery mode and the travel-mode button's icon and colour follow the status
     * mode. When disconnected, every button is cleared.
     */
    protected void paintStatus(UserDevice userDevice) {
        RunscribeService service = mRunscribeServiceSubject.blockingFirst();

        if (service.isConnected(userDevice.getAddress())) {
            binding.btnBluetooth.setSelectColor(LedColorUtils.getColorHex(this, 3, false));
            binding.btnBluetooth.setSelected(true);

            ScribeDevice connectedDevice = service.getConnectedDevice(userDevice.getAddress());

            // Only the LED colour is set here; whether the LED button is selected is left to
            // checkLighting.
            binding.ledButton.setSelectColor(LedColorUtils.getColorHex(this, userDevice.getLedColor(), false));

            if (connectedDevice.getBatteryMode() == BatteryMode.CHARGE) {
                binding.btnCharge.setSelectColor(LedColorUtils.getColorHex(this, 2, false));
                binding.btnCharge.setSelected(true);
            } else binding.btnCharge.setSelected(false);

            switch (connectedDevice.getStatusMode()) {

                case RECORDING:
                    binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_rec_svg));
                    binding.btnTravelMode.setSelectColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
                    binding.btnTravelMode.setSelected(true);
                    break;
                case PAUSED:
                    binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_pause_svg));
                    binding.btnTravelMode.setSelectColor(LedColorUtils.getColorHex(this, 2, false));
                    binding.btnTravelMode.setSelected(true);
                    break;
                case TRAVEL:
                    binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
                    binding.btnTravelMode.setSelectColor(LedColorUtils.getColorHex(this, 3, false));
                    binding.btnTravelMode.setSelected(true);
                    break;
                // Any other status mode resets only the icon and keeps the previous selected state
                // of the button.
                default:
                    binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
                    break;
            }
        } else {
            binding.btnBluetooth.setSelected(false);
            binding.btnCharge.setSelected(false);
            binding.ledButton.setSelected(false);
            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
            binding.btnTravelMode.setSelected(false);
        }
    }

    /**
     * Connects, refreshes the admin record from the pod, stores the result as the selection,
     * rebinds the LED check to its serial number and repaints, in that order, so that paintStatus
     * sees the new record.
     */
    @Override
    public void repaintStatus(UserDevice device) {
        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(service -> service.connect(device.getAddress())
                        .flatMap(scribeDevice -> service.refreshAdminDevice(scribeDevice)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(UserDevice userDevice) {
                        selectedUserDevice = userDevice;
                        checkLighting(userDevice.getSerialNumber());
                        paintStatus(userDevice);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LOG.error("Fail to repaint status for device with serial number {} : ", device.getSerialNumber(), throwable);
                    }
                });
    }

    /**
     * The first device becomes the selection, so the list must not be empty. The presenter is
     * asked for its info straight away, since no scroll callback has fired yet.
     */
    @Override
    public void showAdminDevices(List<UserDevice> addAdminDevices) {
        this.addAdminDevices = addAdminDevices;
        this.selectedUserDevice = addAdminDevices.get(0);

        addAdminScribeAdapter.setAdminDevices(this.addAdminDevices);

        presenter.showSelectedDeviceInfo(selectedUserDevice);
    }

    @Override
    public void showDeviceInfo(UserDevice device) {
        runOnUiThread(() -> {
            // The sync time is stored per serial number. A missing key yields 0, which is the
            // epoch date; an empty relative string is replaced with the sync-now text.
            String key = String.format("scribe.prefs.last_sync_time_%s", device.getSerialNumber());
            long lastSyncTime = RunscribeApp.getGlobalPreferences(this).getLong(key, 0L);
            String syncTimeString = DateUtils.relativeTime(new Date(lastSyncTime));
            // Storage used is treated as a percentage. For example, 37 used gives 63 free, then
            // 0.63, which the default locale's percent format shows as "63%".
            int storageFree = 100 - device.getStorageUsed();

            String storageFreeString = getString(R.string.free, NumberFormat.getPercentInstance().format(storageFree / 100f));

            binding.tvLastSync.setText(syncTimeString.equals("") ? getString(R.string.sync_now) : syncTimeString);
            binding.tvStorage.setText(storageFreeString);
            binding.tvFirmwareVersion.setText(device.getFirmwareVersion());
            binding.tvSerialNo.setText(device.getSerialNumber());
            binding.tvBatteryLevel.setText(String.format(Locale.getDefault(), "%d%%", device.getBatteryLevel()));
        });
    }

    /**
     * Despite the parameter name, true refreshes the carousel and hides the select button, while
     * false shows it. Both run on the UI thread, so callers may call from any thread.
     */
    @Override
    public void updateSelectButton(boolean visible) {
        runOnUiThread(() -> {
            if (visible) {
                addAdminScribeAdapter.notifyDataSetChanged();
                binding.btnSelect.setVisibility(View.GONE);
            } else {
                binding.btnSelect.setVisibility(View.VISIBLE);
            }
        });
    }
}
