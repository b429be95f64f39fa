package com.fendador.runscribe.btle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;

import com.fendador.runscribe.ObservableHashMap;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.exceptions.StartRecordingInactiveDeviceException;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.event.DetectedRecordingDeviceEvent;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.AnnotateFileCommand;
import com.fendador.scribesdk.command.AnnotateFileResponse;
import com.fendador.scribesdk.command.DisplayLed2xCommand;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.command.ReadTimeResponse;
import com.fendador.scribesdk.command.ScribeCommand;
import com.fendador.scribesdk.command.ScribeCommunicationObject;
import com.fendador.scribesdk.command.SetModeCommand;
import com.fendador.scribesdk.command.SetModeResponse;
import com.fendador.scribesdk.command.SleepModeCommand;
import com.fendador.scribesdk.command.SleepModeResponse;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.event.ConnectionTimeoutEvent;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

/**
 * This class manages interactions between the mobile device and pods.
 */
public class DeviceControlManager {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceControlManager.class);
	/**
	 * Seconds a lit pod stays tracked in mDevicesWithEnabledLeds before lightUpLed's timer removes
	 * its entry.
	 */
	public static final int DISPLAY_LED_DURATION = 10;
	/**
	 * Upper bound on retry rounds scheduled by startRetryConnectionTimer; mRetryConnectCounter
	 * counts them and startRecording, pauseRecording and stopRecording reset it to 0.
	 */
	private static final int RETRY_CONNECT_MAX_ATTEMPTS = 3;
	/**
	 * Compared with StatusResponse.getLastMotion(), which the log lines treat as minutes; a
	 * strictly greater value (11 or more) marks a pod as inactive or sleeping, while exactly 10
	 * still passes.
	 */
	private static final int MINUTES_SINCE_LAST_MOTION_WAKEUP_THRESHOLD = 10;
	private static DeviceControlManager instance = null;

	/**
	 * Single listener replaced by setListener; every call to it in this class is guarded by a null
	 * check, so running without a listener only drops notifications.
	 */
	private DeviceControlManagerListener mListener;
	/**
	 * Assigned once through setRunscribeService. reconnectNonProcessedDevices is the only method
	 * here that tolerates it being null, so the other device operations need it set first.
	 */
	private RunscribeService mRunscribeService;
	/**
	 * The app's view of the session, starting at IDLE. processDevice compares each pod's reported
	 * mode with this value to choose between stop, pause, resume, start or nothing.
	 */
	private RecordingState mRecordingState = RecordingState.IDLE;
	/**
	 * True after a connect attempt completes without emitting a device, meaning the pod is
	 * awaited. onScribeConnectionFailed starts a retry round only while this is true.
	 */
	private boolean mWaitConnectionEvent;
	/**
	 * Bluetooth addresses of pods not yet reconciled with mRecordingState. onScribeConnected sends
	 * a connecting pod in this set to processDevice, and reconnectNonProcessedDevices retries each
	 * entry. Adds and removes go through synchronized helpers.
	 */
	private final Set<String> mNonProcessedDevices = new HashSet<>();
	/**
	 * Maps a serial number to the timer that clears its entry after DISPLAY_LED_DURATION seconds.
	 * While any entry exists, swapLedsState(Context) dims all pods instead of lighting them.
	 */
	private final ObservableHashMap<String, Disposable> mDevicesWithEnabledLeds = new ObservableHashMap<>();
	/**
	 * Non-null exactly while the 30-second stop timeout is pending; reconnect and
	 * connection-failure paths also read it as a flag to skip retries after a stop.
	 */
	private Runnable mStopRecordingTimeOutRunnable;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
	 * delayed retries run on that thread.
	 */
	private final Handler mRetryConnectHandler = new Handler();
	private final Handler mStopRecordingTimeOutHandler = new Handler();
	private boolean mRetryConnectActive;
	private int mRetryConnectCounter;
	/**
	 * Lap number for the next marker: it starts at 1, rises by one per lap press that succeeds on
	 * at least one pod, and returns to 1 on stop or when no recording pods remain.
	 */
	public int mLapCounter = 1;
	/**
	 * These five fields hold the press time of each action as whole seconds since the scribe
	 * epoch, and are sent to the pod as the event timestamp. Each is set when the user acts, not
	 * when the pod answers, so pods reached later still get the original moment.
	 */
	private int mLastPressPauseScribeEpoch;
	private int mLastPressResumeScribeEpoch;
	private int mLastPressLapScribeEpoch;
	private int mLastPressStartScribeEpoch;
	private int mLastPressStopScribeEpoch;
	/**
	 * At most one pending command per serial; a later command overwrites an earlier one, and a
	 * null value means nothing is pending.
	 */
	private final Map<String, QueuedCommand> mCommandQueue = new HashMap<>();

	public enum RecordingState {
		IDLE,
		RECORDING,
		PAUSED
	}

	/**
	 * onSuccess must be implemented; onFailure defaults to doing nothing, so callers that only
	 * care about success override one method.
	 */
	public static abstract class CompletionCallback {
		public abstract void onSuccess();
		public void onFailure(Throwable t) {}
	}

	public interface DeviceControlManagerListener {
		void numberOfRecordingDevicesChanged();
		void onTravelModeStateChanged();
		void onRecordingStateChanged();
		void notifyDidNotFindActiveDevicesToStartRecording();
		void foundDeviceInRecordingState();
		void notifyDidFailToStopRecording();
		void notifyDidFindSleepingDevicesWhenEnablingTravelMode(List<UserDevice> sleepingDevices);
		void didReadRecordingTime(long recordingTimeMillis);
	}

	/**
	 * Pairs a queued command with its callback. onScribeConnected dispatches on the command's
	 * class, running only AnnotateFileCommand and DisplayLed2xCommand; any other type is cleared
	 * from the queue without being sent.
	 */
	private class QueuedCommand {
		ScribeCommand command;
		CompletionCallback callback;
	}

	/**
	 * Lazy creation: the first call runs the constructor, which blocks on a database query for the
	 * user's devices.
	 */
	public static DeviceControlManager getInstance() {
		if (instance == null) {
			instance = new DeviceControlManager();
		}
		return instance;
	}

	private DeviceControlManager() {
		// Add all pods to the command queue
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		// Blocks until the device list is read, then seeds each serial with a null entry so the
		// queue starts with nothing pending.
		List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();

		for (UserDevice device : list) {
			mCommandQueue.put(device.getSerialNumber(), null);
		}

		// mBusListener is an instance-field initializer, so it is already assigned before this
		// constructor body runs and registration sees a non-null subscriber.
		RunscribeApp.getBus().register(mBusListener);
		// Reads the persisted set only so the log records which pods were recording at startup.
		Set<String> devices = getListOfRecordingDevices();
		LOG.debug("DeviceControlManager init. Found recording devices: {}", devices);
	}

	@Override
	protected void finalize() throws Throwable {
		// Balances the register call in the constructor when the object is finalized.
		RunscribeApp.getBus().unregister(mBusListener);
	}

	/**
	 * Queue a command for execution when a device connects.
	 */
	private void addCommandToQueue(ScribeCommand command, CompletionCallback callback, String serialNumber) {
		LOG.info("Adding {} cmd to control manager queue", command.getClass());

		QueuedCommand queuedCommand = new QueuedCommand();
		queuedCommand.command = command;
		queuedCommand.callback = callback;

		// Replaces any earlier pending command for this serial; onScribeConnected later takes the
		// entry out and runs it once the pod connects.
		mCommandQueue.put(serialNumber, queuedCommand);
	}

	private synchronized void addNonProcessedDevice(String btAddress) {
		LOG.info("Adding scribe with BT address {} to non-processed devices list", btAddress);
		// Being a set, adding an address that is already present changes nothing.
		mNonProcessedDevices.add(btAddress);
	}

	private void annotateFile(final ScribeDevice device, final QueuedCommand queuedCommand) {
		LOG.info("Let's check the operation mode and annotate file", device.getSerialNumber());
		// Status is read again because the pod may have stopped recording while the command waited
		// in the queue; the annotation is sent only if the mode is RECORDING.
		device.readStatus().subscribe(new CustomFullObserver<StatusResponse>() {
			@Override
			public void onNext(StatusResponse value) {
				LOG.info("Operation mode on Scribe {} is {}", device.getSerialNumber(), value.getMode());
				if (value.getMode() == StatusMode.RECORDING) {
					// The cast holds because onScribeConnected calls this method only when the
					// queued command is an AnnotateFileCommand.
					AnnotateFileCommand annotateFileCommand = (AnnotateFileCommand) queuedCommand.command;
					LOG.info("Scribe {} is currently recording, let's annotate file with lap event ({})",device.getSerialNumber(), annotateFileCommand.getAnnotationData2());
					device.annotateFile(annotateFileCommand.getAnnotationType(), annotateFileCommand.getFitEvent(), annotateFileCommand.getFitEventType(), annotateFileCommand.getEventGroup(), annotateFileCommand.getAnnotationData1(), annotateFileCommand.getAnnotationData2()).
						subscribe(new CustomFullObserver<AnnotateFileResponse>() {
							@Override
							public void onNext(AnnotateFileResponse res) {
								// Only a result of 1 counts as success and reaches the callback;
								// any other result, and every error, is only logged and onFailure
								// is not called.
								if (res.getResult() == 1) {
									LOG.info("Successfully annotated file on scribe {}", device.getSerialNumber());
									if (queuedCommand.callback != null) {
										queuedCommand.callback.onSuccess();
									}
								} else {
									LOG.error("Failed to annotate file with lap event on scribe {}. Result: {}", device.getSerialNumber(), res.getResult());
								}
							}

							@Override
							public void onError(Throwable e) {
								LOG.error("Error annotating file with lap event on scribe {}.", device.getSerialNumber(), e);
							}
						});
				} else {
					LOG.error("Scribe {} isn't currently recording. No sense to annotate file with Lap event", device.getSerialNumber());
				}
			}

			@Override
			public void onError(Throwable e) {
				LOG.error("Error reading status of scribe {}.", device.getSerialNumber(), e);
			}
		});
	}

	private void checkIfStillRecordingStateRequired() {
		// Both lists are read by blocking on the service and the database.
		List<ScribeDevice> listDevices = mRunscribeService.listConnectedDevices().toList().toObservable().blockingFirst();

		UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
		List<UserDevice> listUserDevices = userDeviceDAO.listUserV2Devices().toList().toObservable().blockingFirst();

		// State returns to IDLE only when nothing is connected and the user device list is also
		// empty, since the sizes must match. For example, 0 connected pods and 2 registered pods
		// leaves the state unchanged.
		if (listDevices.size() == 0) {
			if ((mRecordingState != RecordingState.IDLE) && (listUserDevices.size() == listDevices.size())) {
				mRecordingState = RecordingState.IDLE;
				if (mListener != null) {
					mListener.onRecordingStateChanged();
				}
			}
		}
	}

	private void clearListOfRecordingDevices() {
		LOG.debug("Clear recording devices from long-term memory");
		SharedPreferences pref = RunscribeApp.getSessionPreferences(RunscribeApp.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		// Removing the key makes getListOfRecordingDevices return its empty default on the next
		// read.
		editor.remove("scribe.prefs.recording_devices").apply();
		if (mListener != null) {
			mListener.numberOfRecordingDevicesChanged();
		}
	}

	/**
	 * Show a dialog information
	 * @param context
	 */
	public static void displayNoAdminPodsAlert(Context context) {
		// Create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Uses a null button listener, so pressing OK only dismisses the dialog.
		builder.setTitle(R.string.no_master_pods_title)
				.setMessage(R.string.no_master_pods_desc)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Show a dialog information
	 * @param context
	 */
	public static void displayNoInternetConnectionToDeleteAlert(Context context) {
		// Create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.no_internet_connection)
				.setMessage(R.string.no_internet_connection_delete_msg)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// The empty listener leaves dismissal to the dialog's default button handling.
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	/**
	 * Show a dialog information
	 * @param context
	 */
	public static void displayNotSupportedDuringRecordingAlert(Context context) {
		// Create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error)
			.setMessage(R.string.not_supported_during_recording_alert_msg)
			.setPositiveButton(R.string.ok, null).show();
	}

	private void enableTravelMode(final ScribeDevice device, final CompletionCallback callback) {
		// On a response the callback reports success at once; the device refresh runs in parallel
		// and its failure is only logged, without affecting the callback.
		device.setSleepMode(SleepModeCommand.SleepMode.TRAVEL_SLEEP).subscribe(new CustomFullObserver<SleepModeResponse>() {
			@Override
			public void onNext(SleepModeResponse res) {
				LOG.info("Successfully enabled travel mode on scribe {}", device.getSerialNumber());
				mRunscribeService.refreshDevice(device).subscribe(new CustomFullObserver<UserDevice>() {
					@Override
					public void onError(Throwable e) {
						LOG.error("Error occurred while refreshing device info");
					}
				});
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(Throwable e) {
				// Errors reach onFailure, which swapTravelMode relies on to count this pod as
				// finished.
				LOG.error("Error enabling travel mode on scribe {}.", device.getSerialNumber(), e);
				if (callback != null) {
					callback.onFailure(e);
				}
			}
		});
	}

	private void forgetRecordingDevice(String serialNumber) {
		LOG.debug("Delete recording device from long-term memory: {}", serialNumber);

		SharedPreferences pref = RunscribeApp.getSessionPreferences(RunscribeApp.getAppContext());
		// A copy is taken because Android forbids changing the set returned by getStringSet, and
		// writing back the same instance may not be persisted.
		Set<String> recordingDevices = new HashSet<>(pref.getStringSet("scribe.prefs.recording_devices", new HashSet<String>()));

		recordingDevices.remove(serialNumber);
		pref.edit().putStringSet("scribe.prefs.recording_devices", recordingDevices).apply();

		if (mListener != null) {
			// Notified even when the serial was absent and nothing changed.
			mListener.numberOfRecordingDevicesChanged();
		}
	}

	public ObservableHashMap<String, Disposable> getDevicesWithEnabledLeds() {
		return mDevicesWithEnabledLeds;
	}

	/**
	 * Adopts the state of a pod found recording or paused. The first such pod while the app is
	 * IDLE sets the app state, re-stamps the start time and sends every other user pod to
	 * processDevice; later pods are only added to the persisted set.
	 */
	private void foundDeviceInRecordingState(final ScribeDevice scribeDevice) {
		if (scribeDevice == null) {
			return;
		}

		synchronized (this) {
			// A pod already waiting in the non-processed set is left for processDevice, so it is
			// not handled by both paths.
			if (mNonProcessedDevices.contains((scribeDevice.getAddress()))) {
				return;
			}

			if (mRecordingState == RecordingState.IDLE) {
				LOG.info("Set recording state because we have found a device {} that is in {} state", scribeDevice.getSerialNumber(), scribeDevice.getStatusMode() == StatusMode.RECORDING ? "recording" : "paused");
				// A RECORDING pod gives RecordingState.RECORDING; any other mode reaching here
				// (PAUSED, given the callers' checks) gives PAUSED.
				mRecordingState = (scribeDevice.getStatusMode() == StatusMode.RECORDING) ? RecordingState.RECORDING : RecordingState.PAUSED;

				LOG.info("Found device {} that is in recording/paused state, add it to recording devices set", scribeDevice.getSerialNumber());
				saveRecordingDevice(scribeDevice.getSerialNumber());

				if (mListener != null) {
					mListener.foundDeviceInRecordingState();
				}

				long currentTimeMillis = System.currentTimeMillis();
				// Seconds since the scribe epoch. For example, currentTimeMillis 1,700,000,000,500
				// gives 1,700,000,000 seconds; subtracting a getEpochSeconds of 1,000,000,000
				// stores 700,000,000. The cast to int keeps the low 32 bits.
				mLastPressStartScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());

				if (mRecordingState == RecordingState.RECORDING) {
					// Re-sends the record command with the fresh start time so the pod's session
					// lines up with the app.
					startRecordingOnDevice(scribeDevice).subscribe(new CustomFullObserver<ScribeDevice>() {
						@Override
						public void onError(Throwable e) {
							LOG.error("Error starting recording on device {}. Error: {}", scribeDevice.getSerialNumber(), e.getLocalizedMessage());
						}
					});
				} else {
					// A paused pod gets only a pause stamp and a time read; no command is sent,
					// because it already matches the PAUSED state.
					mLastPressPauseScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());
					LOG.info("Detected device is in paused mode. No needs to send any commands");
					readRecordingTimeFromDevice(scribeDevice);
				}

				UserDeviceDAO userDeviceDao = new UserDeviceDAO();
				Observable<List<UserDevice>> single = userDeviceDao.listUserV2Devices().toList().toObservable();
				// The database list must arrive within 2 seconds or onError fires and no other pod
				// is reconciled here.
				single.timeout(2, TimeUnit.SECONDS).subscribe(new CustomFullObserver<List<UserDevice>>() {
					@Override
					public void onNext(List<UserDevice> list) {
						for (UserDevice device : list) {
							// Each other pod is marked non-processed first. If connected,
							// processDevice runs now and removes the mark; if not, the mark makes
							// onScribeConnected reconcile the pod when it connects.
							if (!device.getSerialNumber().equals(scribeDevice.getSerialNumber())) {
								addNonProcessedDevice(device.getAddress());

								if (mRunscribeService.isConnected(device.getAddress())) {
									ScribeDevice connectedDevice = mRunscribeService.getConnectedDevice(device.getAddress());
									processDevice(connectedDevice);

								} else {
									LOG.info("Cannot process device {}. Ready: NO", device.getSerialNumber());
								}
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						LOG.error("Error fetching v2 and v3 devices from the database");
					}
				});
			} else {
				LOG.info("Detected device in {} mode but ignore updating state because it is already set to {}",
						(scribeDevice.getStatusMode() == StatusMode.RECORDING) ? "recording" : "paused",
						(mRecordingState == RecordingState.RECORDING) ? "recording" : "paused");
				// Add the device to the list of recording devices (if it isn't already in the list)
				saveRecordingDevice(scribeDevice.getSerialNumber());
			}
		}
	}

	public RecordingState getRecordingState() {
		return mRecordingState;
	}

	/**
	 * Get a list of serial numbers of all registered devices that are recording.
	 * @return
	 */
	public Set<String> getListOfRecordingDevices() {
		SharedPreferences pref = RunscribeApp.getSessionPreferences(RunscribeApp.getAppContext());
		// Returns the stored set, or a new empty set when the key has never been written or was
		// cleared.
		return pref.getStringSet("scribe.prefs.recording_devices", new HashSet<String>());
	}

	/**
	 * Obtain the instance of the scribe service
	 */
	public RunscribeService getRunscribeService() {
		return mRunscribeService;
	}

	/**
	 * Start recording on a device.
	 * @param scribeDevice
	 * @return
	 */
	private Observable<ScribeDevice> startRecordingOnDevice(final ScribeDevice scribeDevice) {
		// Equivalent to the two-argument form with autoPause false.
		return startRecordingOnDevice(scribeDevice, false);
	}

	/**
	 * Start recording on a device, optionally pausing it directly after
	 * @param scribeDevice
	 * @return
	 */
	private Observable<ScribeDevice> startRecordingOnDevice(final ScribeDevice scribeDevice, final boolean autoPause) {
		LOG.info("Scribe {} is ready to start recording.", scribeDevice.getSerialNumber());

		// Sends RECORD on with the start press time. Only after the pod answers is its serial
		// saved, so a pod that fails is never counted as recording.
		return scribeDevice.setMode(SetModeCommand.Mode.RECORD, true, mLastPressStartScribeEpoch).flatMap(res -> {
			LOG.info("Started recording on scribe {}", scribeDevice.getSerialNumber());
			saveRecordingDevice(scribeDevice.getSerialNumber());

			// Start-then-pause is used by processDevice when the app is PAUSED and the pod is
			// idle: it opens the session and then pauses it, reading the recording time after the
			// pause.
			if (autoPause) {
				LOG.info("This is Start->Pause event, let's pause recording on scribe {}", scribeDevice.getSerialNumber());
				return pauseRecordingOnDevice(scribeDevice, true);
			}

			readRecordingTimeFromDevice(scribeDevice);
			return Observable.just(scribeDevice);
		});
	}

	/**
	 * Stop recording on device.
	 * @param scribeDevice
	 * @return
	 */
	private Observable<ScribeDevice> stopRecordingOnDevice(final ScribeDevice scribeDevice) {
		LOG.info("Scribe {} is ready to stop recording.", scribeDevice.getSerialNumber());

		// Sends RECORD off with the stop press time; on the answer the serial leaves the persisted
		// set.
		return scribeDevice.setMode(SetModeCommand.Mode.RECORD, false, mLastPressStopScribeEpoch).flatMap(new Function<SetModeResponse, ObservableSource<ScribeDevice>>() {
			@Override
			public ObservableSource<ScribeDevice> apply(SetModeResponse res) throws Exception {
				forgetRecordingDevice(scribeDevice.getSerialNumber());

				LOG.info("Stopped recording on scribe {}", scribeDevice.getSerialNumber());
				// Any single confirmed stop cancels the shared 30-second timeout started by
				// stopRecording.
				resetRecordingStopTimer();
				return Observable.just(scribeDevice);
			}
		});
	}

	/**
	 * Pause recording on device.
	 * @param scribeDevice
	 * @return
	 */
	private Observable<ScribeDevice> pauseRecordingOnDevice(ScribeDevice scribeDevice, boolean readTimeAfte) {
		LOG.info("Scribe {} is ready to pause recording", scribeDevice.getSerialNumber());

		// Sends PAUSE on with the pause press time; readTimeAfte decides whether the listener then
		// gets the recording time.
		return scribeDevice.setMode(SetModeCommand.Mode.PAUSE, true, mLastPressPauseScribeEpoch).flatMap(res -> {
			LOG.info("Paused recording on scribe {}", scribeDevice.getSerialNumber());
			if (readTimeAfte) {
				readRecordingTimeFromDevice(scribeDevice);
			}
			return Observable.just(scribeDevice);
		});
	}

	/**
	 * Brings one connected pod into line with mRecordingState by reading its status and sending
	 * the matching command. Success notifies onRecordingStateChanged; failure puts the pod back
	 * into the non-processed set.
	 */
	private void processDevice(final ScribeDevice scribeDevice) {
		LOG.info("Process device {}. Read status to find out current state", scribeDevice.getSerialNumber());
		// Removed first so the flow starts clean; the onError below adds the address back if
		// anything fails.
		removeNonProcessedDevice(scribeDevice.getAddress());

		// observeOn moves the decision to the Android main thread, so mRecordingState and the
		// preferences are read there.
		Observable<ScribeDevice> observable = scribeDevice.readStatus().observeOn(AndroidSchedulers.mainThread()).flatMap(statusResponse -> {
			LOG.info("Operation mode on scribe {} is {}. The recording state in the app is {}", scribeDevice.getSerialNumber(), statusResponse.getMode(), mRecordingState);

			// Pod RECORDING: app IDLE stops it, app PAUSED pauses it, app RECORDING restarts it
			// only if its serial is missing from the persisted set. Pod PAUSED: app IDLE stops,
			// app RECORDING resumes, app PAUSED only reads time. TRAVEL is left alone.
			switch (statusResponse.getMode()) {
				case RECORDING:
				if (mRecordingState == RecordingState.IDLE) {
					return stopRecordingOnDevice(scribeDevice);
				}

				if (mRecordingState == RecordingState.PAUSED) {
					saveRecordingDevice(scribeDevice.getSerialNumber());
					return pauseRecordingOnDevice(scribeDevice, true);
				}

				if (!getListOfRecordingDevices().contains(scribeDevice.getSerialNumber())) {
					LOG.info("Scribe {} is recording, restart recording anyway", scribeDevice.getSerialNumber());
					return startRecordingOnDevice(scribeDevice);
				}

				LOG.info("Scribe {} is recording and it is in recording devices list, no sense to restart recording", scribeDevice.getSerialNumber());
				return Observable.just(scribeDevice);

				case PAUSED:
				if (mRecordingState == RecordingState.IDLE) {
					return stopRecordingOnDevice(scribeDevice);
				} else if (mRecordingState == RecordingState.RECORDING) {
					saveRecordingDevice(scribeDevice.getSerialNumber());
					return resumeRecordingOnDevice(scribeDevice);
				}

				LOG.info("Recording is paused on scribe {} as expected", scribeDevice.getSerialNumber());
				saveRecordingDevice(scribeDevice.getSerialNumber());
				readRecordingTimeFromDevice(scribeDevice);
				return Observable.just(scribeDevice);

				case TRAVEL:
				LOG.info("Scribe {} is in Travel mode, not going to process it", scribeDevice.getSerialNumber());
				return Observable.just(scribeDevice);

				// Covers every other pod mode. With the app PAUSED or RECORDING, a pod whose last
				// motion is 11 or more is skipped; one at 10 or less is started, and paused at
				// once when the app is PAUSED. With the app IDLE nothing is sent.
				default:
				if (mRecordingState == RecordingState.PAUSED) {
					LOG.info("It took {} minutes since the last motion wake up of scribe {}", statusResponse.getLastMotion(), scribeDevice.getSerialNumber());
					if (statusResponse.getLastMotion() > MINUTES_SINCE_LAST_MOTION_WAKEUP_THRESHOLD) {
						LOG.info("Ignore start->pause recording on scribe {}", scribeDevice.getSerialNumber());
						return Observable.just(scribeDevice);
					}
					return startRecordingOnDevice(scribeDevice, true);
				} else if (mRecordingState == RecordingState.RECORDING) {
					LOG.info("It took {} minutes since the last motion wake up of scribe {}", statusResponse.getLastMotion(), scribeDevice.getSerialNumber());
					if (statusResponse.getLastMotion() > MINUTES_SINCE_LAST_MOTION_WAKEUP_THRESHOLD) {
						LOG.info("Ignore start recording on scribe {}", scribeDevice.getSerialNumber());

						// Check if there are any recording devices left, otherwise report no active devices
						if ((getListOfRecordingDevices().size() == 0) && (mNonProcessedDevices.size() == 0)) {
							LOG.info("No more active scribes to start recording, inform user");
							reportNoActiveDevices();
						}

						// The error ends this pod's flow; onError below adds it back to the
						// non-processed set but does not log this expected case.
						return Observable.error(new StartRecordingInactiveDeviceException(scribeDevice.getSerialNumber(), statusResponse.getLastMotion()));
					}
					return startRecordingOnDevice(scribeDevice);
				}
				return Observable.just(scribeDevice);
			}
		});

		observable.subscribe(new CustomFullObserver<ScribeDevice>() {
			@Override
			public void onNext(ScribeDevice value) {
				// Fires once per pod that finished its branch, including branches that sent
				// nothing.
				if (mListener != null) {
					mListener.onRecordingStateChanged();
				}
			}

			@Override
			public void onError(Throwable e) {
				addNonProcessedDevice(scribeDevice.getAddress());
				if (!(e instanceof StartRecordingInactiveDeviceException)) {
					LOG.error("Error reading status of scribe {}.", scribeDevice.getSerialNumber(), e);
				}
			}
		});
	}

	/**
	 * Runs for a connected pod that is neither recording nor paused. If the pod was in the
	 * persisted set it is dropped, and when none remain the app returns to IDLE with the lap
	 * counter reset.
	 */
	private void processDeviceThatIsNotRecording(ScribeDevice scribeDevice) {
		Set<String> recordingDeviceNumbers = getListOfRecordingDevices();
		if (recordingDeviceNumbers.contains(scribeDevice.getSerialNumber())) {
			LOG.warn("Did find device {} in the list of recording devices. Remove it", scribeDevice.getSerialNumber());
			forgetRecordingDevice(scribeDevice.getSerialNumber());

			// Updates the set read above so the size check counts only the remaining serials. For
			// example, with {A, B}, A reporting idle leaves 1 and the state stays; B reporting
			// idle later leaves 0 and the state resets.
			recordingDeviceNumbers.remove(scribeDevice.getSerialNumber());
			if (recordingDeviceNumbers.size() == 0) {
				if (mRecordingState != RecordingState.IDLE) {
					LOG.info("No more recording devices. Reset state");
					mRecordingState = RecordingState.IDLE;
					mLapCounter = 1;
					// Cancels any pending stop timeout, since no pod is left to stop.
					resetRecordingStopTimer();
					if (mListener != null) {
						mListener.onRecordingStateChanged();
					}
				}
			}
		}
	}

	/**
	 * Reads the recording time from the device and reports it to the listener.
	 * @param scribeDevice
	 */
	private void readRecordingTimeFromDevice(final ScribeDevice scribeDevice) {
		LOG.info("Read recording time on device {}", scribeDevice.getSerialNumber());
		// The result is delivered on the main thread; errors are only logged and the listener
		// hears nothing.
		Observable<ReadTimeResponse> observable = scribeDevice.readTime().observeOn(AndroidSchedulers.mainThread());
		observable.subscribe(new CustomFullObserver<ReadTimeResponse>() {
			@Override
			public void onNext(ReadTimeResponse res) {
				if (mListener != null) {
					mListener.didReadRecordingTime(res.getRecordingTime());
				}
			}

			@Override
			public void onError(Throwable e) {
				LOG.error("Error reading recording time on device {}", scribeDevice.getSerialNumber());
			}
		});
	}

	private void reconnectNonProcessedDevices() {
		// Each non-processed address gets a new connect attempt. A successful connection reaches
		// processDevice through the bus connection event, since the observer here handles only
		// errors.
		if ((mNonProcessedDevices.size() > 0) && (mRunscribeService != null)) {
			for (final String address : mNonProcessedDevices) {
				LOG.info("Reconnect to scribe with address {}", address);

				mRunscribeService.connect(address).subscribe(new CustomFullObserver<ScribeDevice>() {
					@Override
					public void onError(Throwable e) {
						LOG.error("Error connecting to a Scribe with address {}. Retry didn't help", address, e);
						// While a stop timeout is pending, failures do not start retry rounds.
						if (mStopRecordingTimeOutRunnable != null) {
							LOG.info("Not going to retry connection to non-processed devices because recording is stopped");
							return;
						}
						startRetryConnectionTimer();
					}
				});
			}
		} else {
			LOG.warn("All devices are processed, no need to reconnect to any. RunScribe Service is ok: {}", mRunscribeService != null ? "true" : "false");
		}
	}

	private synchronized void removeNonProcessedDevice(String btAddress) {
		LOG.info("Removing scribe with BT address {} from non-processed devices list", btAddress);
		mNonProcessedDevices.remove(btAddress);
	}

	/**
	 * Report to the app that no active devices were found to start recording.
	 */
	private void reportNoActiveDevices() {
		LOG.info("Report no active device");
		// Sets the state to IDLE but leaves the persisted set of recording serials as it is.
		mRecordingState = RecordingState.IDLE;
		if (mListener != null) {
			mListener.notifyDidNotFindActiveDevicesToStartRecording();
		}
	}

	/**
	 * Cancels the timer waiting for devices to stop recording, if it is running.
	 */
	private void resetRecordingStopTimer() {
		// Safe to call repeatedly: it does nothing when no timeout is pending, and clearing the
		// field marks the timer as stopped for the retry checks.
		if(mStopRecordingTimeOutRunnable != null) {
			LOG.info("resetRecordingStopTimer");
			mStopRecordingTimeOutHandler.removeCallbacks(mStopRecordingTimeOutRunnable);
			mStopRecordingTimeOutRunnable = null;
		}
	}

	/**
	 * Resume recording on device.
	 * @param scribeDevice
	 * @return
	 */
	private Observable<ScribeDevice> resumeRecordingOnDevice(final ScribeDevice scribeDevice) {
		LOG.info("Scribe {} is ready to resume recording.", scribeDevice.getSerialNumber());

		// Sends PAUSE off with the resume press time. The listener is notified here, and
		// processDevice's subscriber notifies again for the same emission.
		return scribeDevice.setMode(SetModeCommand.Mode.PAUSE, false, mLastPressResumeScribeEpoch).flatMap(new Function<SetModeResponse, ObservableSource<ScribeDevice>>() {
			@Override
			public ObservableSource<ScribeDevice> apply(SetModeResponse res) throws Exception {
				LOG.info("Resumed recording on scribe {}.", scribeDevice.getSerialNumber());
				if (mListener != null) {
					mListener.onRecordingStateChanged();
				}
				readRecordingTimeFromDevice(scribeDevice);
				return Observable.just(scribeDevice);
			}
		});
	}

	private void saveRecordingDevice(String serialNumber) {
		LOG.debug("Remember recording device in long-term memory: {}", serialNumber);
		SharedPreferences pref = RunscribeApp.getSessionPreferences(RunscribeApp.getAppContext());
		// Copied for the same reason as in forgetRecordingDevice; adding a serial that is already
		// present leaves the set unchanged.
		Set<String> recordingDevices = new HashSet<>(pref.getStringSet("scribe.prefs.recording_devices", new HashSet<String>()));

		recordingDevices.add(serialNumber);
		pref.edit().putStringSet("scribe.prefs.recording_devices", recordingDevices).apply();

		if (mListener != null) {
			mListener.numberOfRecordingDevicesChanged();
		}
	}

	/**
	 * Starts the timer for waiting for devices to stop recording. Reports the problem to the
	 * listener if the timer is not reset within the timeout.
	 */
	private void startRecordingStopTimer() {
		LOG.info("startRecordingStopTimer");
		// Cancels any earlier timeout first, so only one is ever pending.
		resetRecordingStopTimer();

		mStopRecordingTimeOutRunnable = new Runnable() {
			@Override
			public void run() {
				LOG.info("Timeout stopping recording - reporting the problem");
				if (mListener != null) {
					mListener.notifyDidFailToStopRecording();
				}
			}
		};

		// After 30000 ms (30 seconds) the listener only hears notifyDidFailToStopRecording; it may
		// then call continueWaitingForStoppingRecording or stopWaitingForStoppingRecording.
		mStopRecordingTimeOutHandler.postDelayed(mStopRecordingTimeOutRunnable, 30000);
	}

	/**
	 * Schedules at most one retry round at a time, each 5 seconds after the call, up to
	 * RETRY_CONNECT_MAX_ATTEMPTS rounds. With the counter at 0, three calls schedule attempts 1, 2
	 * and 3; a fourth call only logs and may report no active pods.
	 */
	private synchronized void startRetryConnectionTimer() {
		if (mRetryConnectActive) {
			LOG.warn("startRetryConnectionTimer is currently active");
		} else {
			Set<String> recordingDevices = getListOfRecordingDevices();
			if (mRetryConnectCounter < RETRY_CONNECT_MAX_ATTEMPTS) {
				// Check if user is supposed to be recording but pods are not recording, then report the problem
				if ((mRecordingState == RecordingState.RECORDING) && (recordingDevices.size() == 0)) {
					mRetryConnectCounter = RETRY_CONNECT_MAX_ATTEMPTS;
					reportNoActiveDevices();
					return;
				}
				LOG.info("Start retry connect timer. Attempt {}", ++mRetryConnectCounter);
				mRetryConnectActive = true;
				mRetryConnectHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The flag is cleared before reconnecting, so a failure in this round can
						// schedule the next one.
						mRetryConnectActive = false;
						reconnectNonProcessedDevices();
					}
				}, 5 * 1000);
			} else {
				LOG.warn("No more attempts to reconnect to non-processed scribes");
				if (mRetryConnectCounter >= RETRY_CONNECT_MAX_ATTEMPTS) {
					// Check if user is supposed to be recording but pods are not recording, then report the problem
					if ((mRecordingState == RecordingState.RECORDING) && (recordingDevices.size() == 0)) {
						reportNoActiveDevices();
					}
				}
			}
		}
	}

	/**
	 * Adds a lap marker to the data for devices
	 */
	public void annotateFileWithLapEventWithSuccessBlock(final CompletionCallback callback) {
		if (!UIUtils.isBluetoothEnabled()) {
			LOG.error("Unable to annotate file with lap event on scribes because Bluetooth is off");
			return;
		}
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		final List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();

		final Set<String> recordingDeviceSerialNumbers = getListOfRecordingDevices();
		// Returns early only when both the device list and the recording set are empty; a pod must
		// appear in both to be annotated.
		if ((list.size() == 0) && (recordingDeviceSerialNumbers.size() == 0)) {
			LOG.error("Unable to annotate file with lap event on scribes because no scribes found");
			return;
		}

		// Guards the callback so the lap counter rises and the caller hears success only on the
		// first pod to confirm, however many succeed.
		final Boolean[] succeeded = {Boolean.FALSE};
		final CompletionCallback onceCallback = new CompletionCallback() {
			@Override
			public void onSuccess() {
				synchronized(succeeded[0]) {
					if (!succeeded[0]) {
						succeeded[0] = true;
						mLapCounter = mLapCounter + 1;

						callback.onSuccess();
					}
				}
			}
		};

		// Captured before any connection, so pods answering late still mark the lap that was
		// current at the press.
		final int lapNumber = mLapCounter;
		long currentTimeMillis = System.currentTimeMillis();
		// Used only by the queued command below; a pod reached now gets a timestamp taken when its
		// status arrives.
		mLastPressLapScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());

		for (final UserDevice device : list) {
			if (!recordingDeviceSerialNumbers.contains(device.getSerialNumber())) {
				LOG.info("Ignore scribe {} because it is absent among recording devices", device.getSerialNumber());
				continue;
			}
			if (device.getAddress() == null) {
				LOG.warn("No BT address for scribe {} to annotate file with lap event", device.getSerialNumber());
				continue;
			}

			// Set when connect emits a device; a connect that completes without emitting means the
			// pod is not reachable now, and onComplete queues the command instead.
			final boolean[] connected = new boolean[1];
			connected[0] = false;
			LOG.info("Connecting to a scribe {} to annotate file with lap event", device.getSerialNumber());
			mRunscribeService.connect(device.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
				@Override
				public void onNext(final ScribeDevice scribeDevice) {
					connected[0] = true;
					LOG.info("Connected to scribe {}, let's check the operation mode and annotate file", device.getSerialNumber());

					scribeDevice.readStatus().subscribe(new CustomFullObserver<StatusResponse>() {
						@Override
						public void onNext(StatusResponse value) {
							LOG.info("Operation mode on Scribe {} is {}", scribeDevice.getSerialNumber(), value.getMode());
							if (value.getMode() == StatusMode.RECORDING) {
								int epochSeconds = (int)((System.currentTimeMillis() / 1000) - ScribeCommunicationObject.getEpochSeconds());
								LOG.info("Scribe {} is currently recording, let's annotate file with lap event ({})",scribeDevice.getSerialNumber(), lapNumber);

								// The arguments match the queued AnnotateFileCommand built in
								// onComplete, apart from the timestamp.
								scribeDevice.annotateFile(2, AnnotateFileCommand.FitEvent.LAP, AnnotateFileCommand.FitEventType.MARKER_TYPE_3, 1, epochSeconds, lapNumber).
										subscribe(new CustomFullObserver<AnnotateFileResponse>() {
											@Override
											public void onNext(AnnotateFileResponse res) {
												if (res.getResult() == 1) {
													LOG.info("Successfully annotated file on scribe {}", scribeDevice.getSerialNumber());
													onceCallback.onSuccess();
												} else {
													LOG.error("Failed to annotate file with lap event on scribe {}. Result: {}", scribeDevice.getSerialNumber(), res.getResult());
												}
											}

											@Override
											public void onError(Throwable e) {
												LOG.error("Error annotating file with lap event on scribe {}.", scribeDevice.getSerialNumber(), e);
											}
										});
							} else {
								LOG.error("Scribe {} isn't currently recording. No sense to annotate file with Lap event", scribeDevice.getSerialNumber());
							}
						}

						@Override
						public void onError(Throwable e) {
							LOG.error("Error reading status of scribe {}.", device.getSerialNumber(), e);
						}
					});
				}

				@Override
				public void onComplete() {
					if (!connected[0]) {
						// Clearing the wait flag means a later connection timeout for this pod
						// will not start retry rounds; the queued command waits for the pod's next
						// connection.
						mWaitConnectionEvent = false;
						AnnotateFileCommand command = new AnnotateFileCommand(2,
								AnnotateFileCommand.FitEvent.LAP, AnnotateFileCommand.FitEventType.MARKER_TYPE_3,
								1, mLastPressLapScribeEpoch, lapNumber);
						addCommandToQueue(command, onceCallback, device.getSerialNumber());
					}
				}

				@Override
				public void onError(Throwable e) {
					LOG.error("Error connecting to a scribe {} to annotate file with lap event.", device.getSerialNumber(), e);
				}
			});
		}
	}

	/**
	 * Starts recording on a device after checking the status of the device.
	 * @param scribeDevice
	 * @return
	 */
	public Observable<ScribeDevice> checkStatusAndStartRecordingOnDevice(final ScribeDevice scribeDevice) {
		LOG.info("Read status on scribe {} to check minutes since last motion wake up", scribeDevice.getSerialNumber());
		return scribeDevice.readStatus().flatMap(statusResponse -> {
			LOG.info("Scribe {} is in operation mode {}", scribeDevice.getSerialNumber(), statusResponse.getMode());

			if (statusResponse.getMode() == StatusMode.RECORDING) {
				LOG.info("Scribe {} is currently recording, restart recording", scribeDevice.getSerialNumber());
				return startRecordingOnDevice(scribeDevice);
			} else if (statusResponse.getMode() == StatusMode.PAUSED) {
					LOG.info("Scribe {} is currently paused, need to resume recording", scribeDevice.getSerialNumber());
					saveRecordingDevice(scribeDevice.getSerialNumber());
					return resumeRecordingOnDevice(scribeDevice);
			} else {
						LOG.info("It took {} minutes since the last motion wake up of scribe {}", statusResponse.getLastMotion(), scribeDevice.getSerialNumber());

				if (statusResponse.getLastMotion() > MINUTES_SINCE_LAST_MOTION_WAKEUP_THRESHOLD) {
					LOG.info("Ignore start recording on scribe {}", scribeDevice.getSerialNumber());
					return Observable.error(new StartRecordingInactiveDeviceException(scribeDevice.getSerialNumber(), statusResponse.getLastMotion()));
				}
				return startRecordingOnDevice(scribeDevice);
			}
		});
	}

	/**
	 * Called when the user chooses to not cancel waiting for non-processed devices to stop recording.
	 */
	public void continueWaitingForStoppingRecording() {
		// Restarts the 30-second timeout first, so reconnect failures in this call skip retry
		// rounds while it is pending.
		LOG.info("Timeout stopping recording - continue waiting");
		startRecordingStopTimer();
		reconnectNonProcessedDevices();
	}

	/**
	 * Dims led on the pod.
	 * @param scribeDevice
	 */
	public Observable<DisplayLedResponse> dimLed(final ScribeDevice scribeDevice) {
		LOG.debug("Dim led on pod {}", scribeDevice.getSerialNumber());
		// Only after the pod answers is the pending timer disposed and the entry removed, which
		// stops the timer from firing for a pod already dimmed.
		return scribeDevice.cancelLedAnimation().doOnNext(displayLedResponse -> {
			Disposable disposable = mDevicesWithEnabledLeds.get(scribeDevice.getSerialNumber());
			if (disposable != null && !disposable.isDisposed()) {
				disposable.dispose();
			}
			mDevicesWithEnabledLeds.remove(scribeDevice.getSerialNumber());
		});
	}

	/**
	 * Enables Travel mode on sleeping devices.
	 */
	public void enableTravelModeOnSleepingDevices(List<UserDevice> sleepingDevices) {
		// Guards the listener so onTravelModeStateChanged fires only once, on the first pod that
		// succeeds.
		final Boolean[] succeeded = {Boolean.FALSE};
		CompletionCallback completion = new CompletionCallback() {
			@Override
			public void onSuccess() {
				synchronized(succeeded[0]) {
					if (!succeeded[0]) {
						succeeded[0] = true;
						if (mListener != null) {
							mListener.onTravelModeStateChanged();
						}
					}
				}
			}
		};

		LOG.info("Attempt to enable Travel mode on sleeping devices");
		for (UserDevice device : sleepingDevices) {
			// Only pods the service reports as connected, with a live ScribeDevice instance, are
			// switched; others are logged and skipped.
			if (!mRunscribeService.isConnected(device.getAddress())) {
				LOG.error("Scribe {} is not connected to enable travel mode", device.getSerialNumber());
				continue;
			}

			ScribeDevice connectedDevice = mRunscribeService.getConnectedDevice(device.getAddress());
			if (connectedDevice == null) {
				LOG.error("No instance of scribe {} to enable travel mode", device.getSerialNumber());
				continue;
			}

			enableTravelMode(connectedDevice, completion);
		}
	}

	public boolean isTravelModeEnabled() {
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		// Blocks on the full device list from listUserDevices, not the V2 list used elsewhere; a
		// single connected pod with travel mode enabled is enough to return true.
		List<UserDevice> devices = userDeviceDao.listUserDevices().toList().blockingGet();
		for (UserDevice device : devices) {
			if (device.isTravelModeEnabled() && mRunscribeService.isConnected(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enables the LED with specified configuration on a given ScribeDevice.
	 * @param scribeDevice
	 * @param displayLed2xCommand
	 */
	public Observable<DisplayLedResponse> lightUpLed(final ScribeDevice scribeDevice, final DisplayLed2xCommand displayLed2xCommand) {
		LOG.debug("Light up led on pod {}", scribeDevice.getSerialNumber());
		return scribeDevice.displayLed(displayLed2xCommand.getPattern(), displayLed2xCommand.getCycles(),
			displayLed2xCommand.getRed(), displayLed2xCommand.getGreen(), displayLed2xCommand.getBlue()).doOnNext(displayLedResponse -> {
			// Observable.timer runs on RxJava's computation scheduler by default, so the entry is
			// removed off the main thread after DISPLAY_LED_DURATION seconds.
			Disposable disposable = Observable.timer(DISPLAY_LED_DURATION, TimeUnit.SECONDS).subscribe(l -> mDevicesWithEnabledLeds.remove(scribeDevice.getSerialNumber()));
			// Registering the pod here makes the next swapLedsState(Context) call dim instead of
			// light.
			mDevicesWithEnabledLeds.put(scribeDevice.getSerialNumber(), disposable);
		});
	}

	/**
	 * Pause or resume recording on all recording devices.
	 */
	public void pauseRecording() {
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();

		Set<String> recordingDeviceSerialNumbers = getListOfRecordingDevices();
		if ((list.size() == 0) && (recordingDeviceSerialNumbers.size() == 0)) {
			LOG.error("Unable to pause/resume recording because no scribes found");
			return;
		}

		// Each toggle starts a fresh retry budget and clears any earlier wait for connections.
		mWaitConnectionEvent = false;
		mRetryConnectCounter = 0;

		long currentTimeMillis = System.currentTimeMillis();

		// RECORDING becomes PAUSED with a pause stamp, PAUSED becomes RECORDING with a resume
		// stamp, and IDLE only logs and leaves the state unchanged.
		switch (mRecordingState) {
			case RECORDING:
				mRecordingState = RecordingState.PAUSED;
				mLastPressPauseScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());
				break;
			case PAUSED:
				mRecordingState = RecordingState.RECORDING;
				mLastPressResumeScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());
				break;
			default:
				LOG.error("ERROR: We are trying to pause recording when current recording state is {}", mRecordingState);
				break;
		}

		for (final UserDevice device : list) {
			if (!recordingDeviceSerialNumbers.contains(device.getSerialNumber())) {
				LOG.info("Ignore scribe {} because it is absent among recording devices", device.getSerialNumber());
				continue;
			}

			if (device.getAddress() == null) {
				LOG.error("No BT address for scribe {} to pause/resume recording", device.getSerialNumber());
				continue;
			}

			final boolean[] connected = new boolean[1];
			connected[0] = false;
			LOG.info("Connecting to a scribe {} to pause/resume recording", device.getSerialNumber());
			Observable<ScribeDevice> single = mRunscribeService.connect(device.getAddress());
			// doOnNext marks the connection; doOnComplete without a device marks the pod awaited
			// and non-processed; doOnError marks it non-processed and schedules a retry round.
			single.doOnNext(scribeDevice -> connected[0] = true).
					doOnComplete(() -> {
						if (!connected[0]) {
							mWaitConnectionEvent = true;
							addNonProcessedDevice(device.getAddress());
						}
					}).
					doOnError(e -> {
						LOG.error("Error connecting to scribe {} to pause/resume recording", device.getSerialNumber());
						addNonProcessedDevice(device.getAddress());
						startRetryConnectionTimer();
					}).
					flatMap(new Function<ScribeDevice, ObservableSource<ScribeDevice>>() {
						@Override
						public ObservableSource<ScribeDevice> apply(ScribeDevice scribeDevice) throws Exception {
							// Check the current recording state of the app
							if (mRecordingState == RecordingState.RECORDING) {
								LOG.info("The scribe {} is ready. Can resume recording", scribeDevice.getSerialNumber());
								return resumeRecordingOnDevice(scribeDevice);
							} else {
								LOG.info("The scribe {} is ready. Can pause recording", scribeDevice.getSerialNumber());
								return pauseRecordingOnDevice(scribeDevice, false);
							}
						}
					}).subscribe(new CustomFullObserver<ScribeDevice>() {
						@Override
						public void onError(Throwable e) {
							LOG.error("Error occurred while pausing/resuming recording.", e);
							// Any failure, whether connecting or sending the command, leaves the
							// pod for processDevice to reconcile on its next connection.
							addNonProcessedDevice(device.getAddress());
						}
					});
		}
	}

	public void setListener(DeviceControlManagerListener listener) {
		mListener = listener;
	}

	public void setRecordingState(RecordingState state) {
		// Sets the state without notifying the listener.
		mRecordingState = state;
	}

	public void setRunscribeService(RunscribeService service) {
		// This should only be set once, don't allow it to be reset.
		if (mRunscribeService == null) {
			this.mRunscribeService = service;
		}
	}

	/**
	 * Start recording on all devices.
	 */
	public void startRecording() {
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		final List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();
		// Number of pods expected to attempt a start. Pods below protocol 2.6 or without an
		// address are subtracted, so with 3 pods and 1 unsupported, 2 failures trigger the report.
		final int[] remaining = {list.size()};
		if(remaining[0] == 0) {
			LOG.error("Unable to start recording because no scribes found");
			return;
		}

		mWaitConnectionEvent = false;
		mRetryConnectCounter = 0;

		mRecordingState = RecordingState.RECORDING;

		final Set<String> failedDevices = new HashSet<>();
		// The persisted set is emptied so only pods that confirm this start are counted;
		// startRecordingOnDevice and the resume path add them back.
		clearListOfRecordingDevices();

		long currentTimeMillis = System.currentTimeMillis();
		// Every pod started in this call shares this timestamp, including pods reconciled later
		// through processDevice.
		mLastPressStartScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());

		for (final UserDevice device : list) {
			if (!device.getProtocol().isAtLeast("2.6")) {
				LOG.error("Scribe {} doesn't support recording", device.getSerialNumber());
				remaining[0]--;
				continue;
			}

			if (device.getAddress() == null) {
				LOG.warn("No BT address for scribe {} to start recording", device.getSerialNumber());
				remaining[0]--;
				continue;
			}

			final boolean[] connected = new boolean[1];
			connected[0] = false;
			LOG.info("Connecting to a scribe {} to check status and starting recording", device.getSerialNumber());
			mRunscribeService.connect(device.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
				@Override
				public void onNext(final ScribeDevice scribeDevice) {
					connected[0] = true;
					LOG.info("We have connected {} scribe, let's check status and start recording", scribeDevice.getSerialNumber());

					Observable<ScribeDevice> observable = checkStatusAndStartRecordingOnDevice(scribeDevice);
					observable.subscribe(new CustomFullObserver<ScribeDevice>() {
						@Override
						public void onNext(ScribeDevice value) {
							if (mListener != null) {
								mListener.onRecordingStateChanged();
							}
						}

						@Override
						public void onError(Throwable e) {
							synchronized(failedDevices) {
								LOG.error("Error starting recording on scribe {}", scribeDevice.getSerialNumber(), e);
								failedDevices.add(scribeDevice.getSerialNumber());
								// Inactive pods are not marked non-processed, so they are not
								// retried; other failures are left for reconnection.
								if (!(e instanceof StartRecordingInactiveDeviceException)) {
									addNonProcessedDevice(scribeDevice.getAddress());
								}

								// Only start failures after a connection are counted; connection
								// errors go to onError below and do not add to failedDevices.
								if (failedDevices.size() == remaining[0]) {
									LOG.error("Didn't start recording on any devices. Notifying...");
									// The non-processed set is emptied so no pod is retried once
									// the user has been told none could start.
									mNonProcessedDevices.clear();
									reportNoActiveDevices();
								}
							}
						}
					});
				}

				@Override
				public void onComplete() {
					// A connect that completes without a device makes the pod awaited; its later
					// connection event sends it to processDevice.
					if (!connected[0]) {
						mWaitConnectionEvent = true;
						addNonProcessedDevice(device.getAddress());
					}
				}

				@Override
				public void onError(Throwable e) {
					synchronized (failedDevices) {
						LOG.error("Error connecting to scribe {} to start recording.", device.getSerialNumber(), e);
						// If the service reports the pod connected despite the error, no retry is
						// scheduled.
						if (!mRunscribeService.isConnected(device.getAddress())) {
							addNonProcessedDevice(device.getAddress());
							startRetryConnectionTimer();
						} else {
							LOG.warn("Device already connected, probably started recording already");
						}
					}
				}
			});
		}
	}

	/**
	 * Stop recording on all devices.
	 */
	public void stopRecording() {
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();
		Set<String> recordingDeviceSerialNumbers = getListOfRecordingDevices();

		if ((list.size() == 0) && (recordingDeviceSerialNumbers.size() == 0)) {
			LOG.error("Unable to stop recording because no scribes found");
			return;
		}

		mWaitConnectionEvent = false;
		mRetryConnectCounter = 0;
		mRecordingState = RecordingState.IDLE;
		mLapCounter = 1;

		long currentTimeMillis = System.currentTimeMillis();
		mLastPressStopScribeEpoch = (int)((currentTimeMillis / 1000) - ScribeCommunicationObject.getEpochSeconds());

		startRecordingStopTimer();

		for (final UserDevice device : list) {
			if (!recordingDeviceSerialNumbers.contains(device.getSerialNumber())) {
				LOG.info("Ignore scribe {} because it is absent among recording devices", device.getSerialNumber());
				continue;
			}

			if (device.getAddress() == null) {
				LOG.warn("No BT address for scribe {} to stop recording", device.getSerialNumber());
				continue;
			}

			final boolean[] connected = new boolean[1];
			connected[0] = false;
			// A pod that is not connected yet is marked now, so processDevice stops it when it
			// connects, since the app is IDLE by then.
			if (!mRunscribeService.isConnected(device.getAddress())) {
				addNonProcessedDevice(device.getAddress());
			}
			LOG.info("Connecting to a scribe {} to stop recording", device.getSerialNumber());
			Observable<ScribeDevice> single = mRunscribeService.connect(device.getAddress());
			single.doOnNext(scribeDevice -> connected[0] = true).
					doOnComplete(() -> {
						if (!connected[0]) {
							mWaitConnectionEvent = true;
							addNonProcessedDevice(device.getAddress());
						}
					}).
					doOnError(e -> {
						LOG.error("Error connecting to scribe {} to stop recording", device.getSerialNumber());
						// Unlike start and pause, a connection error here does not schedule a
						// retry round; the pod waits for its next connection.
						addNonProcessedDevice(device.getAddress());
					}).
					flatMap(new Function<ScribeDevice, ObservableSource<ScribeDevice>>() {
						@Override
						public ObservableSource<ScribeDevice> apply(ScribeDevice scribeDevice) throws Exception {
							LOG.info("The scribe {} is ready. Can stop recording", scribeDevice.getSerialNumber());
							return stopRecordingOnDevice(scribeDevice);
						}
					}).subscribe(new CustomFullObserver<ScribeDevice>() {
						@Override
						public void onNext(ScribeDevice value) {
							if (mListener != null) {
								mListener.onRecordingStateChanged();
							}
						}

						@Override
						public void onError(Throwable e) {
							LOG.error("Error occurred while stopping recording.", e);
							addNonProcessedDevice(device.getAddress());
						}
					});
		}
	}

	/**
	 * Called when the user chooses to cancel waiting for non-processed devices to stop recording.
	 */
	public void stopWaitingForStoppingRecording() {
		LOG.info("Timeout stopping recording - stop waiting");
		// Cancels the timeout; clearing the runnable also allows later connection failures to
		// start retry rounds again.
		resetRecordingStopTimer();
	}

	/**
	 * Toggles LEDs on every user pod. The choice is made per pod from whether any entry is in
	 * mDevicesWithEnabledLeds at loop time, and pods that are not connected get the command
	 * queued.
	 */
	public void swapLedsState(Context applicationContext) {
		if (!UIUtils.isBluetoothEnabled()) {
			LOG.error("Unable to enable/disable LEDs on scribes because Bluetooth is off");
			return;
		}
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();

		if (list.size() == 0) {
			LOG.error("Unable to enable/disable LEDs on scribes because no scribes found");
			return;
		}

		final Boolean[] succeeded = {Boolean.FALSE};
		// Records only the first success and reports to no listener.
		final CompletionCallback completion = new CompletionCallback() {
			@Override
			public void onSuccess() {
				synchronized(succeeded[0]) {
					if (!succeeded[0]) {
						succeeded[0] = true;
					}
				}
			}
		};

		for (final UserDevice device : list) {
			if (device.getAddress() == null) {
				LOG.warn("No BT address for scribe {} to enable/disable LEDs", device.getSerialNumber());
				continue;
			}

			final boolean[] connected = new boolean[1];
			connected[0] = false;
			final DisplayLed2xCommand displayLedCommand;
			if (mDevicesWithEnabledLeds.getMap().size() > 0) {
				// A pattern of 0 sends swapLedsState(device, command) to the dim branch.
				displayLedCommand = new DisplayLed2xCommand(0x0, 0, 0, 0, 0);
			} else {
				int ledHex = LedColorUtils.getColorHex(applicationContext, device.getLedColor(), true);
				// Pattern 13 is the value the private swapLedsState treats as lighting up; the
				// color comes from the pod's configured LED color.
				displayLedCommand = new DisplayLed2xCommand(13, 5, Color.red(ledHex), Color.green(ledHex), Color.blue(ledHex));
			}

			LOG.info("Connecting to a scribe {} to enable/disable LEDs", device.getSerialNumber());
			mRunscribeService.connect(device.getAddress()).subscribe(new CustomFullObserver<ScribeDevice>() {
				@Override
				public void onNext(final ScribeDevice scribeDevice) {
					connected[0] = true;

					QueuedCommand command = new QueuedCommand();
					command.command = displayLedCommand;
					command.callback = completion;

					swapLedsState(scribeDevice, command);
				}

				@Override
				public void onComplete() {
					if (!connected[0]) {
						mWaitConnectionEvent = false;
						// Queued under the serial; onScribeConnected runs it when the pod
						// connects.
						addCommandToQueue(displayLedCommand, completion, device.getSerialNumber());
					}
				}

				@Override
				public void onError(Throwable e) {
					LOG.error("Error connecting to a scribe {} to enable/disable LEDs.", device.getSerialNumber(), e);
				}
			});
		}
	}

	/**
	 * Handle enable/disable of Travel Mode.
	 */
	public void swapTravelMode() {
		if (!UIUtils.isBluetoothEnabled()) {
			LOG.error("Unable enable/disable travel mode on scribes because Bluetooth is off");
			return;
		}

		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		List<UserDevice> list = userDeviceDao.listUserV2Devices().toList().toObservable().blockingFirst();

		final int deviceCount = list.size();
		if (deviceCount == 0) {
			LOG.error("Unable enable/disable travel mode on scribes because no scribes found");
			return;
		}

		final boolean travelModeEnabled = isTravelModeEnabled();
		final List<UserDevice> sleepingDevices = new ArrayList<UserDevice>();
		// Counts pods finished in the enable direction; when it reaches deviceCount the collected
		// sleeping pods are reported. For example, with 3 pods, one not connected, one at 15
		// minutes of last motion and one enabled, the third count reports one sleeping pod.
		final Integer[] processedCount = {0};
		final Boolean[] succeeded = {Boolean.FALSE};

		CompletionCallback completion = new CompletionCallback() {
			@Override
			public void onSuccess() {
				synchronized (succeeded[0]) {
					if (!succeeded[0]) {
						succeeded[0] = true;
						if (mListener != null) {
							mListener.onTravelModeStateChanged();
						}
					}
				}
				synchronized (processedCount) {
					processedCount[0]++;
					if (!travelModeEnabled && processedCount[0] == deviceCount) {
						LOG.info("Finish enabling travel mode on all available scribes. There are {} sleeping scribes", sleepingDevices.size());
						if ((sleepingDevices.size() > 0) && (mListener != null)) {
							mListener.notifyDidFindSleepingDevicesWhenEnablingTravelMode(sleepingDevices);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				synchronized (processedCount) {
					processedCount[0]++;
					if (!travelModeEnabled && processedCount[0] == deviceCount) {
						LOG.info("Finish enabling travel mode on all available scribes. There are {} sleeping scribes", sleepingDevices.size());
						if ((sleepingDevices.size() > 0) && (mListener != null)) {
							mListener.notifyDidFindSleepingDevicesWhenEnablingTravelMode(sleepingDevices);
						}
					}
				}
			}
		};

		for (final UserDevice device : list) {
			if (!device.getProtocol().isAtLeast("2.6")) {
				LOG.error("Scribe {} doesn't support enabling/disabling travel mode", device.getSerialNumber());
				// onFailure with null still counts the pod as finished, so the final report is not
				// held back by pods that cannot be switched.
				completion.onFailure(null);
				continue;
			}

			if (device.getAddress() == null) {
				LOG.error("No BT address of scribe {} to enable/disable travel mode", device.getSerialNumber());
				completion.onFailure(null);
				continue;
			}

			if (!mRunscribeService.isConnected(device.getAddress())) {
				LOG.error("Scribe {} is not connected to enable/disable travel mode", device.getSerialNumber());
				completion.onFailure(null);
				continue;
			}

			ScribeDevice connectedDevice = mRunscribeService.getConnectedDevice(device.getAddress());
			if (connectedDevice == null) {
				LOG.error("No instance of scribe {} to enable/disable travel mode", device.getSerialNumber());
				completion.onFailure(null);
				continue;
			}

			// The direction is fixed once before the loop from isTravelModeEnabled, so all pods
			// move the same way.
			if (travelModeEnabled) {
				// Disable Travel mode
				if (!device.isTravelModeEnabled()) {
					LOG.info("Ignore disabling travel mode on scribe {} because it is already disabled", device.getSerialNumber());
					// Skipped pods do not touch the counter; the count matters only when enabling.
					continue;
				}

				LOG.info("Disabling travel mode on scribe {}", connectedDevice.getSerialNumber());
				connectedDevice.setSleepMode(SleepModeCommand.SleepMode.WAKE_UP).subscribe(new CustomFullObserver<SleepModeResponse>() {
					@Override
					public void onNext(SleepModeResponse res) {
						LOG.info("Successfully disabled travel mode on scribe {}", connectedDevice.getSerialNumber());
						mRunscribeService.refreshDevice(connectedDevice).subscribe(new CustomFullObserver<UserDevice>() {
							@Override
							public void onError(Throwable e) {
								LOG.error("Error occurred while refreshing device info");
							}
						});
						completion.onSuccess();
					}

					@Override
					public void onError(Throwable e) {
						LOG.error("Error disabling travel mode on scribe {}.", connectedDevice.getSerialNumber(), e);
					}
				});
			} else {
				// Enable Travel mode if device is not sleeping
				LOG.info("Check if device {} is not sleeping before enabling travel mode", connectedDevice.getSerialNumber());
				connectedDevice.readStatus().subscribe(new CustomFullObserver<StatusResponse>() {
					@Override
					public void onNext(StatusResponse statusResponse) {
						LOG.info("It took {} minutes since the last motion of scribe {}", statusResponse.getLastMotion(), connectedDevice.getSerialNumber());

						if (statusResponse.getLastMotion() > MINUTES_SINCE_LAST_MOTION_WAKEUP_THRESHOLD) {
							LOG.info("Ignore enabling travel mode on scribe {}", connectedDevice.getSerialNumber());
							// The pod is added to the list before onFailure counts it, so the list
							// is complete when the last count triggers the report.
							sleepingDevices.add(device);
							completion.onFailure(null);
						} else {
							enableTravelMode(connectedDevice, completion);
						}
					}

					@Override
					public void onError(Throwable e) {
						LOG.error("Error reading status of scribe {}.", connectedDevice.getSerialNumber(), e);
						completion.onFailure(e);
					}
				});
			}
		}
	}

	/**
	 * Otto subscriber for device events; Otto calls these methods on the thread that posts each
	 * event.
	 */
	private final Object mBusListener = new Object() {
		@Subscribe
		public void onDetectedRecordingDeviceEvent(DetectedRecordingDeviceEvent event) {
			ScribeDevice device = event.getDevice();
			// foundDeviceInRecordingState returns early on a null device.
			foundDeviceInRecordingState(device);
		}

		@Subscribe
		public void onScribeConnectionEventEvent(ScribeConnectionEvent event) {
			// New device connect
			if (event.getDevice().getState() == DeviceState.CONNECTED) {
				onScribeConnected(event.getDevice());
			}
		}

		@Subscribe
		public void onUserDeviceUpdatedEvent(UserDeviceUpdatedEvent event) {
			ScribeDevice device = event.getScribeDevice();
			if (device.getState() == DeviceState.CONNECTED) {
				StatusMode mode = event.getScribeDevice().getStatusMode();
				// Only pods outside RECORDING and PAUSED are sent to
				// processDeviceThatIsNotRecording; recording pods are handled by the detection
				// event.
				if ((mode != StatusMode.RECORDING) && (mode != StatusMode.PAUSED)) {
					processDeviceThatIsNotRecording(device);
				}
			}
		}

		@Subscribe
		public void onConnectionTimeoutEvent(ConnectionTimeoutEvent event) {
			onScribeConnectionFailed(event.getDeviceAddress());
		}
	};

	/**
	 * When a Scribe connects, check if there are any commands requested for it queued up, and run those.
	 * Also, check to set the state of the app.
	 * @param scribeDevice
	 */
	private void onScribeConnected(ScribeDevice scribeDevice) {
		synchronized (this) {
			if (mNonProcessedDevices.contains(scribeDevice.getAddress())) {
				LOG.info("Found connected scribe with BT address {} among non-processed devices list", scribeDevice.getAddress());
				// Dropping the queued command avoids sending it to a pod whose state is about to
				// be rewritten.
				mCommandQueue.put(scribeDevice.getSerialNumber(), null);
				processDevice(scribeDevice);
				return;
			}

			QueuedCommand command = mCommandQueue.get(scribeDevice.getSerialNumber());
			if (command != null) {
				LOG.info("Scribe {} is connected. Going to execute the command {} from queue", scribeDevice.getSerialNumber(), command.command.getClass());
				// Cleared before running, so a command is sent at most once per queueing.
				mCommandQueue.put(scribeDevice.getSerialNumber(), null);

				if (command.command instanceof AnnotateFileCommand) {
					annotateFile(scribeDevice, command);
				} else if (command.command instanceof DisplayLed2xCommand) {
					swapLedsState(scribeDevice, command);
				}
			}

			StatusMode mode = scribeDevice.getStatusMode();
			if ((mode == StatusMode.RECORDING) || (mode == StatusMode.PAUSED)) {
				LOG.debug("Device {} has connected and it is in recording or paused state.", scribeDevice.getSerialNumber());
				foundDeviceInRecordingState(scribeDevice);
			} else {
				processDeviceThatIsNotRecording(scribeDevice);
			}
		}
	}

	/**
	 * If in the middle of processing multiple devices, we were waiting on a device to respond so we could continue,
	 * and the connection timed out, we need to remove it from the command queue and start the retry timer.
	 */
	private void onScribeConnectionFailed(String deviceAddress) {
		// Need to get the device via the address
		UserDeviceDAO userDeviceDao = new UserDeviceDAO();
		// Blocks until the database returns the device for this address.
		UserDevice device = userDeviceDao.findUserDevice(deviceAddress).blockingFirst();

		LOG.warn("Failed to connect to the scribe {}. Cleaning up command queue", device.getSerialNumber());
		mCommandQueue.put(device.getSerialNumber(), null);

		if (mWaitConnectionEvent) {
			if(mStopRecordingTimeOutRunnable != null) {
				LOG.info("Not going to retry connection to non-processed devices because recording is stopped");
				return;
			}
			startRetryConnectionTimer();
		}
	}

	/**
	 * Changes Led color on a given Scribe device.
	 * @param scribeDevice
	 * @param command
	 */
	private void swapLedsState(final ScribeDevice scribeDevice, final QueuedCommand command) {
		final DisplayLed2xCommand ledCommand = (DisplayLed2xCommand) command.command;

		// if ready, go ahead and run the command
		if (ledCommand.getPattern() == 13) {
			LOG.info("The scribe {} is ready. Going to enable LEDs", scribeDevice.getSerialNumber());
			lightUpLed(scribeDevice, ledCommand).subscribe(new CustomFullObserver<DisplayLedResponse>() {
				@Override
				public void onNext(DisplayLedResponse res) {
					LOG.info("Successfully enabled LEDs on scribe {}", scribeDevice.getSerialNumber());
					command.callback.onSuccess();
				}

				@Override
				public void onError(Throwable e) {
					LOG.error("Error enabling LEDs on scribe {}.", scribeDevice.getSerialNumber(), e);
				}
			});
		} else {
			LOG.info("The scribe {} is ready. Going to disable LEDs", scribeDevice.getSerialNumber());
			dimLed(scribeDevice).subscribe(new CustomFullObserver<DisplayLedResponse>() {
				@Override
				public void onNext(DisplayLedResponse res) {
					LOG.info("Successfully disabled LEDs on scribe {}", scribeDevice.getSerialNumber());
					command.callback.onSuccess();
				}

				@Override
				public void onError(Throwable e) {
					LOG.error("Error enabling LEDs on scribe {}.", scribeDevice.getSerialNumber(), e);
				}
			});
		}
	}
}
