/*
 * Syncs one device behind a progress screen. onCreate loads the device record from the database,
 * by the address extra or else the first stored device, shows its image and name, and calls
 * syncDevice. syncDevice takes the first service, connects with a timeout, starts the sync once
 * connected, and streams progress to the UI on the main thread. mSyncing guards against
 * overlapping syncs started from onCreate, the retry dialogs and bus connection events, and the
 * keep-screen-on flag is held while a sync runs. Failures show a retry dialog, or the no-Bluetooth
 * fragment when Bluetooth is off.
 */
package com.fendador.runscribe.activity.sync;

import io.reactivex.Observable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.ScribeServiceActivity;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivitySyncSingleLayoutBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.SyncProgress;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

public class SingleSyncActivity extends ScribeServiceActivity< ActivitySyncSingleLayoutBinding > {

	/**
	 * Intent extra key for the device address to sync.
	 */
	private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * How long we should wait for a connection, specified in milliseconds (10 seconds).
	 */
	private static final int SYNC_CONNECT_TIMEOUT = 10 * 1000;
	private static final Logger LOG = LoggerFactory.getLogger(SingleSyncActivity.class);
	/**
	 * Set only when the connect stream reports CONNECTED; onError uses it to tell a connect
	 * timeout apart from a failure after connecting.
	 */
	private boolean mConnected;
	/**
	 * Device address to sync.
	 */
	private String mDeviceAddress;
	/**
	 * The last connected device, kept so that cancel can stop its sync and onComplete can read its
	 * serial number.
	 */
	private ScribeDevice mRunscribeDevice;
	/**
	 * Fragment that is shown when no bluetooth is detected.
	 */
	private NoBluetoothFragment mNoBluetoothFragment;
	private NoBluetoothFragment.OnBluetoothEnabledListener mOnNoBluetoothResult = new NoBluetoothFragment.OnBluetoothEnabledListener() {
		@Override
		public void bluetoothEnabled() {
			showHideNoBluetoothFragment(false);
		}
	};
	/**
	 * True from the moment a connected device starts syncing until that sync completes or fails
	 * with a real error; each entry point checks it before starting.
	 */
	private boolean mSyncing;
	/**
	 * The bus listener.  Listening for connection events.
	 */
	private final Object mBusListener = new Object() {
		@Subscribe
		public void onRunscribeConnectionEvent(ScribeConnectionEvent connectionEvent) {
			final ScribeDevice device = connectionEvent.getDevice();
			LOG.info("Device just connected, syncing: {} {} {}",
					mSyncing, device.getAddress(), device.getState().name());
			// Lets a connection event seen on the bus restart the sync, but only while none is
			// running; events arrive only between onResume and onPause.
			if (device.getState() == DeviceState.CONNECTED && !mSyncing) {
				syncDevice(device.getAddress());
			}
		}
	};

	@Override
	protected ActivitySyncSingleLayoutBinding getViewBinding() {
		return ActivitySyncSingleLayoutBinding.inflate(getLayoutInflater());
	}

	private void cancelTransferAndFinish() {
		// Still null before any connection, so cancelling early only clears the screen flag and
		// closes.
		if (mRunscribeDevice != null) {
			mRunscribeDevice.cancelSync();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		finish();
	}

	public static void showActivity(String scribeAddress, Activity activity) {
		// A missing address or activity launches nothing, instead of opening the screen, which
		// would then fall back to the first stored device.
		if (scribeAddress == null || activity == null) {
			return;
		}

		Intent intent = new Intent(activity, SingleSyncActivity.class);
		intent.putExtra(DEVICE_ADDRESS, scribeAddress);
		activity.startActivity(intent);
	}

	private void showConnectionError() {
		// Skipped once finishing, since a dialog would attach to a closing activity.
		if (!isFinishing()) {
			// Bluetooth being off is handled by the no-Bluetooth fragment instead of a dialog. The
			// dialog's buttons either retry the same address or close the screen.
			if (!UIUtils.isBluetoothEnabled()) {
				showHideNoBluetoothFragment(true);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.single_sync_connect_error_title)
						.setMessage(R.string.single_sync_connect_error)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								syncDevice(mDeviceAddress);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						})
						.show();
			}
		}
	}

	private void showGeneralError() {
		// Same choice as showConnectionError but with the general error text; reached for every
		// failure except a timeout before connecting.
		if (!isFinishing()) {
			if (!UIUtils.isBluetoothEnabled()) {
				showHideNoBluetoothFragment(true);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.single_sync_error_title)
						.setMessage(R.string.single_sync_error)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								syncDevice(mDeviceAddress);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						})
						.show();
			}
		}
	}

	private void showHideNoBluetoothFragment(boolean show) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// Visibility changes only when it differs from the request, so repeated calls change
		// nothing; the transaction is still committed when empty.
		if (mNoBluetoothFragment.isHidden() && show) {
			transaction.show(mNoBluetoothFragment);
			LOG.info("Showing no bluetooth fragment");
		} else if (!mNoBluetoothFragment.isHidden() && !show) {
			transaction.hide(mNoBluetoothFragment);
			LOG.info("Hiding no bluetooth fragment");
		}

		transaction.commit();
	}

	private void syncDevice(String deviceAddress) {
		// This early exit stops a second caller from adding a parallel connect. The check inside
		// the chain covers two connects that were both started before either one reached
		// CONNECTED.
		if (mSyncing) {
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mConnected = false;
		LOG.info("Syncing a single device.");
		// firstElement takes a single service from the subject, so each call connects once rather
		// than again for every service emitted.
		mRunscribeServiceSubject.firstElement()
				.toObservable()
				.flatMap(scribeService -> scribeService.connect(deviceAddress, SYNC_CONNECT_TIMEOUT)
						.filter(device -> device.getState() == DeviceState.CONNECTED)
						.flatMap(device -> {
							LOG.info("Device connected.  Starting sync.");

							mConnected = true;
							mRunscribeDevice = device;

							// Reported as an error so that this stream ends without touching the
							// running sync's state.
							if (mSyncing) {
								return Observable.error(new AlreadySyncingException("We are already syncing."));
							}
							mSyncing = true;

							return scribeService.sync(device);
						}))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new CustomFullObserver<SyncProgress>() {

					@Override
					public void onError(Throwable e) {
						// Returns before resetting mSyncing or clearing the screen flag, since
						// both belong to the sync already in progress.
						if (e instanceof AlreadySyncingException) {
							//return without flipping mSyncing variable
							LOG.warn("Attempted to sync the device twice, ignoring this one.");
							return;
						}

						LOG.error("Sync failed.", e);
						mSyncing = false;

						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						// For example, a TimeoutException before CONNECTED gives the connect-error
						// dialog. The same exception after connecting, or any other error, gives
						// the general one.
						if (e instanceof TimeoutException && !mConnected) {
							showConnectionError();
						} else {
							showGeneralError();
						}
					}

					@Override
					public void onComplete() {
						LOG.info("Sync onCompleted() mSyncing: {}", mSyncing);

						// A connect stream that ends without ever reaching CONNECTED completes
						// here with mSyncing still false, so no completion UI is shown.
						if (!mSyncing) {
							//No sync in progress, nothing to finish.
							return;
						}

						mSyncing = false;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						binding.status.setText(getString(R.string.single_sync_complete));
						// Set to 100 directly, because progress events update the bar only in the
						// PROGRESS state.
						binding.progress.setProgress(100);
						binding.cancel.setVisibility(View.GONE);
						binding.finishedButton.setVisibility(View.VISIBLE);

						// The key is per serial number; a serial "abc" gives
						// "scribe.prefs.last_sync_time_abc". mRunscribeDevice is set here, because
						// mSyncing only becomes true after it is assigned.
						final String timeKey = String.format("scribe.prefs.last_sync_time_%s", mRunscribeDevice.getSerialNumber());
						RunscribeApp.getGlobalPreferences(SingleSyncActivity.this)
						            .edit()
						            .putLong(timeKey, System.currentTimeMillis())
						            .apply();
					}

					@Override
					public void onNext(SyncProgress syncProgress) {
						LOG.info("Sync {}% - state: {}, totalBytesTransferred: {} / {}, currentFileBytesTransferred: {}",
								syncProgress.getPercent(), syncProgress.getState(),
								syncProgress.getTotalBytesTransferred(), syncProgress.getTotalBytesToTransfer()
						);
						updateSyncProgress(syncProgress);
					}
				});
	}

	private void updateSyncProgress(SyncProgress syncProgress) {
		// Only the PROGRESS state changes the screen; other states are logged by onNext and
		// otherwise ignored.
		switch (syncProgress.getState()) {
			case PROGRESS:
				binding.status.setText(
						getString(R.string.firmware_status_percentage, syncProgress.getPercent()));
				binding.progress.setProgress(syncProgress.getPercent());
				binding.cancel.setVisibility(View.VISIBLE);
				binding.finishedButton.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void initOnClickListeners() {
		// Cancel, Finished and Back all end in cancelTransferAndFinish, which stops any sync on
		// the device before closing.
		binding.cancel.setOnClickListener(view -> {
			LOG.info(Constants.LoggingMarker.USER_ACTION, "Cancel sync button pressed.");
			cancelTransferAndFinish();
		});

		binding.finishedButton.setOnClickListener(view -> {
			LOG.info(Constants.LoggingMarker.USER_ACTION, "Finish sync button pressed");
			cancelTransferAndFinish();
		});
	}

	@Override
	public void onBackPressed() {
		LOG.info(Constants.LoggingMarker.USER_ACTION, "Back button pressed. Stopping the sync.");
		cancelTransferAndFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSyncing = false;

		// The fragment is expected in the layout under this id. Its listener hides it again once
		// Bluetooth reports enabled.
		mNoBluetoothFragment = (NoBluetoothFragment) getSupportFragmentManager().findFragmentById(R.id.no_bluetooth);
		mNoBluetoothFragment.setOnBluetoothEnabledListener(mOnNoBluetoothResult);

		// Bound on the application context, with this activity as the connection callback.
		getApplicationContext().bindService(new Intent(this, RunscribeService.class), this, Context.BIND_AUTO_CREATE);

		binding.status.setText(getString(R.string.firmware_status_percentage, 0));

		// With Bluetooth off, no device is loaded and no sync starts here; the no-Bluetooth
		// fragment is shown instead.
		if (!UIUtils.isBluetoothEnabled()) {
			showHideNoBluetoothFragment(true);
		} else {
			Observable< UserDevice > deviceSingle;
			if (getIntent() != null && getIntent().getStringExtra(DEVICE_ADDRESS) != null) {
				String deviceAddress = getIntent().getStringExtra(DEVICE_ADDRESS);
				deviceSingle = new UserDeviceDAO().findUserDevice(deviceAddress);
			} else {
				//Try to sync the first device if one is available
				LOG.warn("Device address for SingleSyncActivity is not specified. Sync first device from the database.");
				// Without an address extra the first stored device is used; an empty table gives
				// no onNext, so nothing syncs.
				deviceSingle = new UserDeviceDAO().listUserDevices().firstElement().toObservable();
			}

			deviceSingle.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new CustomFullObserver< UserDevice >() {
						@Override
						public void onError(Throwable e) {
							LOG.error("Error getting device from the database. Sync will not happen");
						}

						@Override
						public void onNext(UserDevice device) {
							final HardwareVersion deviceVersion = HardwareVersion.fromVersionString(device.getHardwareVersion());
							// An unparsable version gets the v1.5 image; v1.5 and later get a
							// drawable built from the stored LED color; anything older gets the
							// v1.0 image.
							if (deviceVersion == null) {
								binding.scribe.setImageResource(R.drawable.runscribe_1_5_blue);
							} else if (deviceVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
								binding.scribe.setImageDrawable(LedColorUtils.getRunscribeDrawable(SingleSyncActivity.this, device.getLedColor(), deviceVersion));
							} else {
								binding.scribe.setImageResource(R.drawable.runscribe_1_0_blue);
							}

							binding.subTitle.setText(getString(R.string.single_sync_subtitle, device.getName()));

							//Don't start a new sync if we are already syncing
							if (!mSyncing) {
								mDeviceAddress = device.getAddress();
								syncDevice(mDeviceAddress);
							}
						}
					});
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// These session flags are reset to false each time this screen is created.
		SharedPreferences.Editor prefs = RunscribeApp.getSessionPreferences(this).edit();
		prefs.putBoolean("scribe.prefs.premature_error_detected", false);
		prefs.putBoolean("scribe.prefs.premature_error_seen", false);
		prefs.putBoolean("scribe.prefs.low_battery_devices_warn_seen", false);
		prefs.apply();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bus registration follows onResume and onPause, so connection events that arrive while
		// paused cannot start a sync.
		mBus.unregister(mBusListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBus.register(mBusListener);
	}

	/**
	 * Marker type that onError tests for, to tell a duplicate start apart from a real failure.
	 */
	private class AlreadySyncingException extends Throwable {
		public AlreadySyncingException(String s) {
			super(s);
		}
	}
}
