/*
 * Runs a mounting calibration on one device and shows its progress on a graph view.
 * startCalibration asks the device for a first calibration, and on success installs a motion
 * listener. That listener's first sample starts the graph and a 50 ms main-thread timer, and every
 * sample shifts angles into two fixed-length pitch and roll windows. Each tick turns the windows
 * into levels: steady level-zero ticks raise progress, an updated calibration is requested at 80,
 * and the run completes at 100 if that update succeeded. A bus listener aborts a running
 * calibration when the stored device disconnects.
 */
package com.fendador.runscribe.activity.calibration;

import io.reactivex.Observable;

import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.PerformCalibrationResponse;
import com.fendador.scribesdk.command.PollingMPUResponse;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.mpu.MPUMode;
import com.fendador.scribesdk.model.mpu.MotionData;
import com.fendador.scribesdk.model.mpu.MotionDataChangeListener;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

public class CalibrateMountingController {
	private static final Logger LOG = LoggerFactory.getLogger(CalibrateMountingController.class);

	private boolean isForSacralPlacement;
	private CalibrateMountingControllerListener listener;
	private ScribeDevice device;
	private int progress;
	private boolean streamingMPUStarted;
	private Disposable timerSubscription;
	private Disposable finalCalibrationUpdateSubscription;
	/**
	 * Sliding windows of recent angles, kept smoothNumber long by resetArrays; the motion listener
	 * and the timer both lock on the list objects themselves before touching them.
	 */
	private final ArrayList<Double> pitch = new ArrayList<Double>();
	private final ArrayList<Double> roll = new ArrayList<Double>();
	/**
	 * Divides the averaged angle before banding in getLevel; with 1.5, an average within 3 degrees
	 * either way gives level 0 (3 / 1.5 = 2, which is not above 2).
	 */
	private double sensitivity;
	private int smoothNumber;
	private MountingCalibrationGraphView graph;
	/**
	 * Set only when the update calibration requested at progress 80 succeeds, and read when
	 * progress reaches 100 to decide whether to complete.
	 */
	private Boolean updatedCalibration = false;
	private boolean busRegistered;
	
	public CalibrateMountingController(MountingCalibrationGraphView graph, ScribeDevice device, CalibrateMountingControllerListener listener) {
		this.device = device;
		this.graph = graph;
	    this.sensitivity = 1.5;
		this.smoothNumber = 3;
		this.listener = listener;
		LOG.info("Sensitivity: {}, smooth: {}", sensitivity, smoothNumber);
		
		graph.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				graphPressed();
			}
		});

		// Paired with reset(), which unregisters; busRegistered keeps unregister from running
		// twice.
		RunscribeApp.getBus().register(mBusListener);
		busRegistered = true;
	}

	private final Object mBusListener = new Object() {
		@Subscribe
		public void onRunScribeConnectedEvent(ScribeConnectionEvent event) {
			String connectedDeviceAddress = event.getDevice().getAddress();
			String storedDeviceAddress = CalibrateMountingController.this.device != null ? CalibrateMountingController.this.device.getAddress() : null;
			if (connectedDeviceAddress == null || storedDeviceAddress == null) {
				LOG.error("Got connected event but one of addresses is null: connectedDeviceAddress: {}, storedDeviceAddress: {}",
						connectedDeviceAddress, storedDeviceAddress);
				return;
			}
			// Only a DISCONNECTED state for the same address as the stored device matters;
			// connection events and other devices are ignored.
			if (connectedDeviceAddress.equals(storedDeviceAddress) && event.getDevice().getState() == DeviceState.DISCONNECTED) {
				// Stop the update timer and show an error if calibration is running
				if (graph.getState() == MountingCalibrationGraphView.CalibrationGraphState.RUNNING) {
					stopTimer();
					graph.completeWithError(true);
				}
			}
		}
	};
	
	private boolean checkIfWeCanStartCalibration() {
		if (device.getState() == DeviceState.CONNECTED) {
			return true;
		} else {
			if (listener != null) {
				listener.notifyDeviceDisconnected(device);
			}
			return false;
		}
	}
	
	private void completeCalibration() {
		LOG.info("{} - Complete calibration", device.getLogTag());
		stopCalibration();
		graph.completeWithError(false);

		if (listener!=null) {
			listener.didCompleteCalibration();
		}
	}

	/**
	 * Averages over the full list size, so null entries count as zero, then scales by sensitivity
	 * and bands the magnitude: above 4 gives 3, above 3 gives 2, above 2 gives 1, else 0, with the
	 * sign restored. Example: window [4.5, 4.5, 4.5] and sensitivity 1.5 give 3.0, which is not
	 * above 3, so level 1. An empty list yields NaN, which fails every comparison and ends as 0.
	 */
	private int getLevel(ArrayList<Double> array, double sensitivity) {
		double sum = 0.0;
		for (Double p : array) {
			if (p == null) {
				continue;
			}
			sum += p;
		}
	    double average = sum / (double)(array.size()) / sensitivity;  
	    boolean negative = false;
	    if (average == 0) {
	        average = 0;
	    } else {
	        if (average < 0) {
	            negative = true;
	        }
	        average = Math.abs(average);
	        if (average > 4) {
	            average = 3;
	        } else if (average > 3) {
	            average = 2;
	        } else if (average > 2) {
	            average = 1;
	        } else {
	            average = 0;
	        }
	        if (negative) {
	            average = average * (-1);
	        }
	    }
	    average = Math.ceil(average);
	    return (int)average;
	}

	private void graphPressed() {
		LOG.info(Constants.LoggingMarker.USER_ACTION, "{} mounting graph pressed when state is {}", device != null ? device.getName() : null, graph.getState());
		// A running calibration restarts without checking the connection, while retrying from
		// ERROR first requires a connected device; any other state does nothing here.
		switch (graph.getState()) {
			case NOT_RUNNING:
				if (listener!=null) {
					listener.didTouchCircleWhenCalibrationIsNotRunning();
				}
				break;
			case RUNNING:
				LOG.info("{} - Going to restart mounting calibration while running", device.getLogTag());
				stopCalibration();

				// Reset and start again
				prepareForCalibration();
				startCalibration();
				break;
			case ERROR:
				LOG.info("{} - Going to retry mounting calibration", device.getLogTag());
				if (checkIfWeCanStartCalibration()) {
					prepareForCalibration();
					startCalibration();
				}
				break;
		}
	}

	private void notifyBadCalibration() {
		if (listener != null) {
			listener.notifyBadCalibration(device);
		}
	}

	/**
	 * Responses whose status is not COMPLETE are skipped, so the callback fires only for a
	 * finished calibration: a result of 128 counts as success, any other result or a stream error
	 * as failure.
	 */
	private void performMountingCalibration(final boolean update, final CalibrationCallback callback) {
		device.performCalibration(update)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new CustomFullObserver<PerformCalibrationResponse>() {
					@Override
					public void onNext(PerformCalibrationResponse response) {
						if (response.getCalibrationStatus() != PerformCalibrationResponse.CalibrationStatus.COMPLETE) {
							return;
						}
						if (response.getCalibrationResult() == 128) {
							LOG.info("{} - Perform mounting Calibration completed (update: {})", device.getLogTag(), update ? "YES" : "NO");
							callback.onResult(true);
						} else {
							LOG.error("{} - Mounting Calibration failed. Result {}", device.getLogTag(), response.getCalibrationResult());
							callback.onResult(false);
						}
					}

					@Override
					public void onError(Throwable e) {
						LOG.error("{} - Failed to calibrate mounting. Error: {}", device.getLogTag(), e);
						callback.onResult(false);
					}
				});
	}

	/**
	 * Pre-filling with smoothNumber zeros lets the motion listener add at the front and drop the
	 * last entry while keeping the length fixed; the zeros also pull the first averages toward
	 * level 0.
	 */
	private void resetArrays() {
		pitch.clear();
		roll.clear();
		for (int i=0;i<smoothNumber;++i) {
			pitch.add(0d);
			roll.add(0d);
		}
	}

	/**
	 * Only errors are handled here; the samples themselves arrive through the listener installed
	 * in subscribeAndStartPollingMPUData.
	 */
	private void startPollingMPUData() {
		device.pollMPUData(MPUMode.ACCEL)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new CustomFullObserver<PollingMPUResponse>() {
					@Override
					public void onError(Throwable e) {
						LOG.error("{} - Error occurred when starting stream of MPU data. Error: {}", device.getLogTag(), e);
						graph.completeWithError(true);
						stopTimer();
					}
				});
	}

	private void startUpdateTimer() {
		// Disposes any previous timer first so at most one interval drives progress.
		stopTimer();

		timerSubscription = Observable.interval(50L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(Long timer) {
						LOG.info("{} - Progress - {}%", device.getLogTag(), progress);
						int rollLevel;
						int pitchLevel;
						synchronized (roll) {
							rollLevel = getLevel(roll, sensitivity);
							synchronized (pitch) {
								pitchLevel = getLevel(pitch, sensitivity);
								// Progress counts consecutive ticks with both levels at 0, and any
								// tilt resets it; at 50 ms per tick, 80 ticks means 4 seconds of
								// steady readings.
								if (rollLevel == 0 && pitchLevel == 0) {
									progress++;
								} else {
									progress = 0;
								}

								if (progress == 80) {
									LOG.info("{} - Mounting Calibration - 80%", device.getLogTag());
									// At exactly 80, streaming is stopped and an update
									// calibration requested, with a 4000 ms timeout; the timer
									// keeps ticking meanwhile, so progress can reach 100 before
									// the response arrives.
									finalCalibrationUpdateSubscription = device.stopFileTransfer()
											.flatMap(response -> device.performCalibration(true))
											.timeout(4000L, TimeUnit.MILLISECONDS)
											.observeOn(AndroidSchedulers.mainThread())
											.subscribe(response -> {
														if (response.getCalibrationStatus() != PerformCalibrationResponse.CalibrationStatus.COMPLETE) {
															return;
														}
														boolean newCalibration = response.getCalibrationResult() == 128;
														if (newCalibration) {
															LOG.info("{} - Perform mounting Calibration completed (update: YES)", device.getLogTag());
														} else {
															LOG.error("{} - Mounting Calibration failed. Result {}", device.getLogTag(), response.getCalibrationResult());
														}
														if (newCalibration == false) {
															LOG.info("{} - Mounting Calibration - Reset progress to 0%", device.getLogTag());
															stopCalibration();
															graph.completeWithError(true);
															// stopCalibration has already stopped the timer, so
															// this only pins progress at 100.
															progress = 100;

															if (listener != null) {
																listener.notifyBadCalibration(device);
															}
														} else {
															synchronized (updatedCalibration) {
																updatedCalibration = true;
															}
															// If the timer already hit 100 while the update was
															// pending, it stopped without completing, so
															// completion happens here; otherwise polling is
															// restarted, since the stopFileTransfer above halted
															// it.
															if (progress == 100) {
																LOG.info("{} - Update calibration successfully when 100% already. Complete calibration", device.getLogTag());

																completeCalibration();
															} else {
																LOG.info("{} - Update calibration successfully. Wait for another 20% just for sure", device.getLogTag());
																subscribeAndStartPollingMPUData();
															}
														}
													},
													throwable -> {
														LOG.error("Error completing mounting calibration", throwable);
														stopCalibration();
														graph.completeWithError(true);
														progress = 100;
														if (listener != null) {
															listener.notifyBadCalibration(device);
														}
													});
									graph.set(rollLevel, pitchLevel, progress);
								} else if (progress == 100) {
									// At 100 with no successful update yet, streaming and the
									// timer stop and the graph freezes; the pending update
									// response then completes or fails the run.
									synchronized (updatedCalibration) {
										LOG.info("{} - Mounting Calibration - 100%, calibration has been updated - {}", device.getLogTag(), updatedCalibration);
										if (updatedCalibration) {
											completeCalibration();
										} else {
											stopCalibration();
											graph.set(rollLevel, pitchLevel, progress);
										}
									}
								} else {
									graph.set(rollLevel, pitchLevel, progress);
								}
							}
						}
					}
				});
	}

	private void stopPollingMPUDataWithCallback(final CalibrationCallback callback) {
		// No observeOn here, so the callback runs on whatever thread the device emits on.
		device.stopFileTransfer()
				.subscribe(new CustomFullObserver<StopFileTransferResponse>() {
					@Override
					public void onNext(StopFileTransferResponse response) {
						LOG.info("{} - Stopped streaming MPU data", device.getLogTag());
						callback.onResult(true);
					}

					@Override
					public void onError(Throwable e) {
						LOG.error("{} - Error occurred when stopping streaming MPU data from scribe. Error: {}", device.getLogTag(), e);
						callback.onResult(false);
					}
				});
	}

	private void stopTimer() {
		// Does nothing when there is no timer or it is already disposed, so it can be called
		// before every start and stop.
		if (timerSubscription != null && !timerSubscription.isDisposed()) {
			timerSubscription.dispose();
			timerSubscription = null;
		}
	}

	public ScribeDevice getDevice() {
		return device;
	}

	public MountingCalibrationGraphView.CalibrationGraphState getGraphState() {
		return graph.getState();
	}

	/**
	 * Must run before startCalibration: it zeroes progress, refills the windows and clears the
	 * streaming flag so the next first sample restarts the graph and timer.
	 */
	public void prepareForCalibration() {
		LOG.info("{} - Prepare for calibration", device != null ? device.getLogTag() : null);
		this.progress = 0;
		resetArrays();
		streamingMPUStarted = false;
		stopTimer();
		graph.reset();
		graph.showStart();
	}

	/**
	 * Drops the listener so later results notify no one, and detaches from the bus.
	 */
	public void reset() {
		LOG.debug("CalibrateMountingController reset");
		listener = null;
		if (busRegistered) {
			RunscribeApp.getBus().unregister(mBusListener);
			busRegistered = false;
		}
	}

	public void setForSacralPlacement(boolean forSacralPlacement) {
		this.isForSacralPlacement = forSacralPlacement;
	}

	private void subscribeAndStartPollingMPUData() {
		device.setMotionDataChangeListener(new MotionDataChangeListener() {
			@Override
			public void onMotionDataChanged(final MotionData data) {
				// The graph and timer start on the first sample, so progress timing begins only
				// once data is flowing.
				if (streamingMPUStarted == false) {
					streamingMPUStarted = true;
					graph.start();
					startUpdateTimer();
				}
				synchronized (pitch) {
					// For sacral placement the windows hold pitch and roll as reported; otherwise
					// the axes are swapped, pitch taking roll degrees and roll taking pitch
					// degrees.
					if (isForSacralPlacement) {
						pitch.add(0, data.getPitchDegrees());
					} else {
						pitch.add(0, data.getRollDegrees());
					}
					pitch.remove(pitch.size() - 1);
				}
				synchronized (roll) {
					if (isForSacralPlacement) {
						roll.add(0, data.getRollDegrees());
					} else {
						roll.add(0, data.getPitchDegrees());
					}
					roll.remove(roll.size() - 1);
				}
			}
		});
		startPollingMPUData();
	}

	/**
	 * Clears the update flag and cancels any pending 80% update request so a stale response cannot
	 * complete or fail the new run, then requests a non-update calibration.
	 */
	public void startCalibration() {
		LOG.info("{} - Start mounting calibration", device.getLogTag());

		synchronized (updatedCalibration) {
			updatedCalibration = false;
		}

		if (finalCalibrationUpdateSubscription != null && !finalCalibrationUpdateSubscription.isDisposed()) {
			finalCalibrationUpdateSubscription.dispose();
			finalCalibrationUpdateSubscription = null;
		}

		performMountingCalibration(false, success -> {
			if (success) {
				subscribeAndStartPollingMPUData();
			} else {
				graph.completeWithError(true);
				notifyBadCalibration();
			}
		});
	}

	public void stopCalibration() {
		LOG.info("{} - Stop calibration. Streaming MPU started: {}", device != null ? device.getLogTag() : null, streamingMPUStarted);
		if (streamingMPUStarted) {
			// The flag is cleared only after the device acknowledges the stop; if stopping fails
			// it stays true.
			stopPollingMPUDataWithCallback(success -> streamingMPUStarted = false);
		}
		stopTimer();
	}

	private interface CalibrationCallback {
		void onResult(boolean success);
	}

	/**
	 * Callbacks for the hosting screen; every call site checks for null, since reset() clears the
	 * listener.
	 */
	public interface CalibrateMountingControllerListener {
		void didCompleteCalibration();
		void didTouchCircleWhenCalibrationIsNotRunning();
		void notifyBadCalibration(ScribeDevice device);
		void notifyDeviceDisconnected(ScribeDevice device);
	}

}
