/*
 * A debug screen for one device, chosen by the address passed in the arguments. Once the service
 * binds, it looks up the ScribeDevice, shows its name, address and status, and wires buttons that
 * send commands and print each response with its raw bytes into the result view. Writing the
 * configuration and reading file info go through dialogs that report back to onActivityResult
 * under this fragment's request codes. Between onResume and onPause it listens on the Otto bus for
 * connection events for its own address; these replace the device object and refresh the status
 * and the connect/disconnect menu item.
 */
package com.fendador.runscribe.btle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.databinding.BluetoothDeviceCommandBinding;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.command.FileInfoResponse;
import com.fendador.scribesdk.command.FileListResponse;
import com.fendador.scribesdk.command.ReadConfigurationResponse;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;

import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DeviceFragment extends RunscribeServiceFragment<BluetoothDeviceCommandBinding> {

    /**
     * Argument key for the device address. The address selects the device from the service and
     * filters bus events.
     */
    public static final String ARG_DEVICE_ADDRESS = "ARG_DEVICE_ADDRESS";
    /**
     * Request code given to the configuration dialog; onActivityResult matches it together with
     * ConfigurationDialogFragment.SUCCESS.
     */
    public static final int WRITE_CONFIG = 1;
    /**
     * Request code given to the file info dialog; onActivityResult matches it together with
     * FileInfoDialog.SUCCESS.
     */
    private static final int FILE_INFO_DIALOG = 2;

    private static final Logger LOG = LoggerFactory.getLogger(DeviceFragment.class);

    /**
     * App-wide Otto bus, fetched in onCreate and registered only while the fragment is resumed.
     */
    private Bus mBus;

    // UI

    private MenuItem mPairButton;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which is why updateButtonState
     * null-checks them.
     */
    private MenuItem mConnectButton;

    // MISC.

    private String mDeviceAddress;
    /**
     * Set in serviceConnected and replaced by each connection event for this address; the command
     * buttons all act on whichever instance is current.
     */
    private ScribeDevice mRunscribeDevice;
    /**
     * Maps each LED button's view id to the value passed to displayLed; filled in onCreate.
     */
    private SparseIntArray mLedColors;

    private final Object mBusListener = new Object() {

        @Subscribe
        public void onRunScribeConnectedEvent(ScribeConnectionEvent event) {
            // Events for other addresses, and events that arrive after the fragment is detached
            // (no activity), are dropped. The rest are moved to the UI thread because they may
            // arrive on another thread.
            if (event.getDevice().getAddress().equals(mDeviceAddress) && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Commands issued later use the device instance carried by the latest
                        // event.
                        mRunscribeDevice = event.getDevice();
                        if (event.getDevice().getState() == DeviceState.DISCONNECTED) {
                            mConnectButton.setTitle("Connect");
                        } else {
                            mConnectButton.setTitle("Disconnect");
                        }
                        updateButtonState();
                        updateStatus();
                    }
                });
            }
        }

    };

    /**
     * Both items are enabled only while the service is bound. The connect title follows the
     * service's isConnected answer and is left unchanged while unbound.
     */
    private void updateButtonState() {
        boolean bound = isServiceBound();

        if (mPairButton != null) {
            mPairButton.setEnabled(bound);
        }

        if (mConnectButton != null) {
            mConnectButton.setEnabled(bound);
            if (isServiceBound()) {
                if (getService().isConnected(mDeviceAddress)) {
                    mConnectButton.setTitle("Disconnect");
                } else {
                    mConnectButton.setTitle("Connect");
                }
            }
        }
    }

    private void updatePairStatus() {
    }

    /**
     * Only CONNECTED counts as connected; every other state shows red "Not Connected".
     */
    private void updateStatus() {
        if(mRunscribeDevice.getState() == DeviceState.CONNECTED) {
            binding.status.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            binding.status.setText("Connected");
        } else {
            binding.status.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            binding.status.setText("Not Connected");
        }
    }

    @Override
    protected void initOnClickListeners() {

        // Enters DFU on the io scheduler, with an observer that overrides none of its callbacks.
        binding.enterDfu.setOnClickListener(v -> mRunscribeDevice.enterDfu().subscribeOn(Schedulers.io()).subscribe(new CustomFullObserver<Boolean>() {}));

        // One listener serves all four LED buttons and looks up the clicked view's id. An id with
        // no entry falls back to 0, the same value as the off button.
        View.OnClickListener ledButtonListener = v -> mRunscribeDevice.displayLed(mLedColors.get(v.getId(), 0)).subscribe(new CustomFullObserver<DisplayLedResponse>(){

            @Override
            public void onNext(DisplayLedResponse s) {
                LOG.debug("Received DisplayLedResponse!");
            }

            @Override
            public void onComplete() {
                LOG.debug("DISPLAY_LED command onCompleted.");
            }

            @Override
            public void onError(Throwable e) {
                LOG.warn("Failed to send DISPLAY_LED command to device.", e);
            }
        });

        binding.ledRed.setOnClickListener(ledButtonListener);
        binding.ledGreen.setOnClickListener(ledButtonListener);
        binding.ledBlue.setOnClickListener(ledButtonListener);
        binding.ledOff.setOnClickListener(ledButtonListener);

        // Subscribes on a new thread but observes on the main thread so the result view can be
        // written. doOnError puts the error message in the view before the observer logs it.
        binding.manufacturerButton.setOnClickListener(v -> {
            Observable<String> single = mRunscribeDevice.readManufacturerName();
            single = single.subscribeOn(Schedulers.newThread());
            single = single.observeOn(AndroidSchedulers.mainThread());
            single = single.doOnError(throwable -> binding.result.setText(throwable.getMessage()));
            single.subscribe(new CustomFullObserver<String>() {

                @Override
                public void onNext(String s) {
                    binding.result.setText(s);
                }

                @Override
                public void onError(Throwable e) {
                    LOG.error("Error getting manufacturer name", e);
                }
            });
        });

        // No schedulers are set, so these callbacks run on whatever thread readStatus emits on.
        binding.statusButton.setOnClickListener(v -> mRunscribeDevice.readStatus().subscribe(new CustomFullObserver<StatusResponse>(){

            @Override
            public void onNext(StatusResponse statusResponse) {
                LOG.debug(": " + statusResponse);
                binding.result.setText(statusResponse.toString() + "\n\nbytes: "
                        + Arrays.toString(statusResponse.getData()));
            }

            @Override
            public void onComplete() {
                LOG.debug("Completed");
            }

            @Override
            public void onError(Throwable e) {
                LOG.debug("Error", e);
            }
        }));

        binding.readConfig.setOnClickListener(v -> mRunscribeDevice.readConfiguration().subscribe(new CustomFullObserver<ReadConfigurationResponse>(){
            @Override
            public void onNext(ReadConfigurationResponse readConfigurationResponse) {
                LOG.debug(": " + readConfigurationResponse);
                binding.result.setText(readConfigurationResponse.toString() + "\n\nbytes: "
                        + Arrays.toString(readConfigurationResponse.getData()));
            }

            @Override
            public void onComplete() {
                LOG.debug("Completed");

            }

            @Override
            public void onError(Throwable e) {
                LOG.debug("Error", e);

            }
        }));
        binding.writeConfig.setOnClickListener(v -> showWriteConfigDialog());


        // toList gathers every response from readFileList(2) into one list, so onNext runs once:
        // the count first, then each response's text and bytes.
        binding.fileList.setOnClickListener(v -> mRunscribeDevice.readFileList(2).toList().toObservable().subscribe(new CustomFullObserver<List<FileListResponse>>(){
            @Override
            public void onNext(List<FileListResponse> fileListResponse) {
                StringBuilder resultBuilder = new StringBuilder();

                resultBuilder.append("Total files: ").append(fileListResponse.size());
                for (FileListResponse response : fileListResponse) {
                    resultBuilder.append("\n").append(response.toString());
                    resultBuilder.append("\nbytes: ");
                    resultBuilder.append(Arrays.toString(response.getData()));
                }
                binding.result.setText(resultBuilder.toString());
            }

            @Override
            public void onComplete() {
                LOG.debug("Completed");

            }

            @Override
            public void onError(Throwable e) {
                // Errors are shown in the result view as well as ending the stream.
                binding.result.setText("Error :-( " + e.getMessage());
            }

        }));

        binding.fileInfo.setOnClickListener(v -> {
            showFileInfoDialog();
        });
    }

    /**
     * Both dialogs call this directly on their target fragment, so the request code tells which
     * dialog answered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WRITE_CONFIG && resultCode == ConfigurationDialogFragment.SUCCESS) {
            // This is the Configuration the dialog built from its form.
            Configuration configuration = data.getParcelableExtra(ConfigurationDialogFragment.EXTRA_CONFIG_PARSABLE);

            mRunscribeDevice.writeConfiguration(configuration).subscribe(new CustomFullObserver<WriteConfigurationResponse>(){

                @Override
                public void onNext(WriteConfigurationResponse writeConfigurationResponse) {
                    LOG.debug(": " + writeConfigurationResponse);
                    binding.result.setText(writeConfigurationResponse.toString() + "\n\nbytes: "
                            + Arrays.toString(writeConfigurationResponse.getData()));
                }

                @Override
                public void onComplete() {
                    LOG.debug("Completed");
                }

                @Override
                public void onError(Throwable e) {
                    LOG.debug("Error", e);
                }

            });

        }

        // The file info dialog returns the chosen index under "extra_file_index".
        if (requestCode == FILE_INFO_DIALOG && resultCode == FileInfoDialog.SUCCESS) {
            // Falls back to index 0 when the extra is absent.
            final int fileIndex = data.getIntExtra("extra_file_index", 0);
            // Re-reads the file list first and asks for file info only if some entry has the
            // chosen index. Otherwise apply throws and the stream ends in onError, which logs it:
            // with entries 0, 1 and 2 and a choice of 5, "Invalid index" is logged and nothing is
            // shown.
            mRunscribeDevice.readFileList(2).toList().toObservable().flatMap(new Function<List<FileListResponse>, ObservableSource<FileInfoResponse>>() {

                @Override
                public ObservableSource<FileInfoResponse> apply(List<FileListResponse> fileListResponses) throws Exception {
                    for (FileListResponse response : fileListResponses) {
                        if (response.getFileListIndex() == fileIndex) {
                            return mRunscribeDevice.getFileInfo(fileIndex, 16, 2);
                        }
                    }
                    throw new RuntimeException("Invalid index");
                }
            }).subscribe(new CustomFullObserver<FileInfoResponse>(){

                @Override
                public void onNext(FileInfoResponse fileInfoResponse) {
                    // The thread name is logged because no scheduler is set on this chain.
                    LOG.debug(Thread.currentThread().getName() + ": " + fileInfoResponse.toString());
                    binding.result.setText(fileInfoResponse.toString() + "\n\nbytes: "
                            + Arrays.toString(fileInfoResponse.getData()));
                }

                @Override
                public void onComplete() {
                    LOG.debug("Completed");
                }

                @Override
                public void onError(Throwable e) {
                    LOG.debug("Error", e);
                }

            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        mBus = RunscribeApp.getBus();

        // Keyed by the LED button view ids and read by the shared click listener.
        mLedColors = new SparseIntArray();
        mLedColors.put(R.id.led_red, 1);
        mLedColors.put(R.id.led_green, 2);
        mLedColors.put(R.id.led_blue, 4);
        mLedColors.put(R.id.led_off, 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before inflating, so only this fragment's items
        // appear.
        menu.clear();
        inflater.inflate(R.menu.bluetooth_connect_menu, menu);

        mPairButton = menu.findItem(R.id.bt_pair_button);
        mConnectButton = menu.findItem(R.id.bt_connect_button);

        // Syncs the new items with the current service binding and connection state.
        updatePairStatus();
        updateButtonState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledClick = false;

        // Only the connect item is handled here; anything else returns false so other handlers can
        // take it.
        switch (item.getItemId()) {
            case R.id.bt_connect_button:
                // Whether to connect or disconnect is decided by asking the service, not by
                // reading the item's title. The connect observer only logs errors; the title
                // changes when a connection event for this address arrives on the bus.
                if (getService().isConnected(mDeviceAddress)) {
                    mRunscribeDevice.disconnect();
                } else {
                    getService().connect(mDeviceAddress).subscribe(new CustomFullObserver<ScribeDevice>(){
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error connecting to device", e);
                        }
                    });
                }
                handledClick = true;
                break;

            default:
                break;
        }

        return handledClick;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the register call in onResume, so no bus events reach this fragment while it is
        // paused.
        mBus.unregister(mBusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored here and read later by serviceConnected, the bus listener and the menu handlers.
        mDeviceAddress = getArguments().getString(ARG_DEVICE_ADDRESS);
        // Makes the result view scroll, since byte dumps can be long.
        binding.result.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void serviceConnected() {
        // Looks up the device for this address; the UI block below checks the result for null
        // before using it.
        mRunscribeDevice = getService().getConnectedDevice(mDeviceAddress);

        // The activity check skips the UI update if the fragment is already detached.
        if (getActivity() != null) {
            // need to run on ui thread in case called off ui thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunscribeDevice != null) {
                        binding.name.setText(mRunscribeDevice.getName());
                        binding.address.setText(mRunscribeDevice.getAddress());
                        // Shows the raw state name, which updateStatus then immediately replaces
                        // with its coloured Connected/Not Connected text.
                        binding.status.setText(mRunscribeDevice.getState().toString());
                        updateStatus();
                    }
                    // Runs even when no device was found, so the menu still reflects the bound
                    // service.
                    updateButtonState();
                }
            });
        }
    }

    @Override
    protected void serviceDisconnected() {
        // Refreshes the menu items so they reflect the binding being lost.
        updateButtonState();
    }

    void showFileInfoDialog() {

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Both dialogs use the tag "dialog", so opening one replaces whichever is showing.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Pressing back pops this transaction, which removes the new dialog and restores any
        // dialog it replaced.
        ft.addToBackStack(null);

        // Create and show the dialog.

        FileInfoDialog newFragment = FileInfoDialog.newInstance();
        // The result arrives in onActivityResult under FILE_INFO_DIALOG.
        newFragment.setTargetFragment(this, FILE_INFO_DIALOG);
        newFragment.show(ft, "dialog");
    }

    void showWriteConfigDialog() {

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Same tag as the file info dialog, so the two never show together.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.

        ConfigurationDialogFragment newFragment = ConfigurationDialogFragment.newInstance();
        // The result arrives in onActivityResult under WRITE_CONFIG.
        newFragment.setTargetFragment(this, WRITE_CONFIG);
        newFragment.show(ft, "dialog");
    }

    @Override
    protected BluetoothDeviceCommandBinding getViewBinding() {
        // Inflated without a parent view.
        return BluetoothDeviceCommandBinding.inflate(getLayoutInflater());
    }


}
