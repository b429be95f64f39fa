package com.fendador.runscribe.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.CallSuper;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.event.SignOutRequestEvent;
import com.fendador.runscribe.activity.setup.ConnectionException;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.ShortcutsManager;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.viewbinding.ViewBinding;

import com.squareup.otto.Subscribe;

import io.reactivex.functions.Action;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.subjects.BehaviorSubject;

/**
 * A subclass of {@link ScribeActivity} which also provides device connecting logic. Activities which need to connect
 * and communicate with sensors should extend this class.
 */
public abstract class ScribeServiceActivity<VB extends ViewBinding> extends ScribeActivity<VB> implements
    ServiceConnection {

  private static final Logger LOG = LoggerFactory.getLogger(ScribeServiceActivity.class);
  protected BehaviorSubject<RunscribeService> mRunscribeServiceSubject;
  private Dialog mCurrentDialog;
  /**
   * Reset at the start of each connect() and set by the dialog's cancel listener. It is checked
   * only after a connection succeeds.
   */
  private boolean mIsConnectionCanceled = false;
  private DialogInterface.OnCancelListener mConnectingDialogCancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      LOG.info("Connection canceled by user.");
      mIsConnectionCanceled = true;
    }
  };

  /**
   * Provides a single asynchronous wrapper around device connecting.
   *
   * @param deviceAddress - the address of the device to connect to
   * @return an Observable which will emit the {@link ScribeDevice} if the connection was successful
   */
  protected Observable<ScribeDevice> connect(final String deviceAddress) {
    // Clears a cancel left over from an earlier attempt, so it cannot abort this one.
    mIsConnectionCanceled = false;
    // if BT not currently enabled in device, return error
    if (!UIUtils.isBluetoothEnabled()) {
      // This error is returned before the chain below, so it is not wrapped or logged there.
      return Observable
          .error(new ConnectionException("Bluetooth is disabled.", deviceAddress));
    }
    // Waits for the first service pushed by onServiceConnected. The whole chain is subscribed on
    // the io scheduler.
    return mRunscribeServiceSubject.firstElement().observeOn(Schedulers.io())
        .toObservable()
        .flatMap(service -> {
            // An already connected device is returned without showing the connecting dialog.
            if (service.isConnected(deviceAddress)) { // if already connected, return the device immediately
              return Observable.just(service.getConnectedDevice(deviceAddress));
            } else { // if not connected, then attempt to connect
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showConnecting(deviceAddress);
                }
              });

              LOG.info("Device not connected, connecting");
              // If the link is already connecting or connected but not reported as connected, wait
              // 3000 ms before calling connect again. An interrupt only ends the wait early.
              if (service.getConnectionState(deviceAddress) == BluetoothProfile.STATE_CONNECTING
                  || service.getConnectionState(deviceAddress) == BluetoothProfile.STATE_CONNECTED) {
                try {
                  Thread.sleep(3000); // give the sensor some time before connecting again
                } catch (InterruptedException e) {
                  // continue on
                }
              }
              return service.connect(deviceAddress)
                  // connect successful is defined by the state of the device being CONNECTED
                  .filter(device -> device.getState() == DeviceState.CONNECTED)
                  .doFinally(new Action() { // in all cases (connect success, fail, cancel, etc) hide the dialog
                    @Override
                    public void run() {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          hideConnecting(deviceAddress);
                        }
                      });
                    }
                  });
            }
        })
        .onErrorResumeNext(error -> {
            // Any earlier failure is logged, the dialog is hidden and the error is rethrown as a
            // ConnectionException carrying the address.
            LOG.error("Failed to connect", error);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hideConnecting(deviceAddress);
              }
            });
            return Observable.error(new ConnectionException(deviceAddress, "Could not connect to device. "
                + deviceAddress, error));
        })
        .flatMap(device -> {
            // A user cancel does not stop the connect in progress. It is applied here, turning a
            // completed connection into an error.
            if (mIsConnectionCanceled) {
              LOG.info("Connection canceled.");
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  hideConnecting(deviceAddress);
                }
              });
              return Observable.error(new Throwable("Device connect cancelled"));
            } else {
              LOG.info("Connection successful.");
              return Observable.just(device);
            }
        })
        .subscribeOn(Schedulers.io())
        ;
  }

  @Override
  @CallSuper
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The subject exists before binding, so onServiceConnected always has somewhere to push the
    // service.
    mRunscribeServiceSubject = BehaviorSubject.create();
    Intent intent = new Intent(this, RunscribeService.class);
    // Bound through the application context with BIND_AUTO_CREATE, so the service is created if it
    // is not running.
    getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  @Override
  @CallSuper
  protected void onDestroy() {
    super.onDestroy();
    getApplicationContext().unbindService(this);
    // A dialog still showing at destroy is dismissed so its window is not leaked.
    if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
      mCurrentDialog.dismiss();
    }
  }

  // ***************************************************************************
  // EVENT BUS LISTENERS
  // ***************************************************************************

  private final Object mBusListener = new Object() {

    /**
     * Handles a request to sign out.
     *
     * @param event - the sign out request event
     */
    @Subscribe
    public void onSignOutRequested(SignOutRequestEvent event) {
      // signOut runs first; it clears the session and finishes this activity before devices are
      // disconnected.
      signOut(event.isRestart());
      mRunscribeServiceSubject.getValue().disconnectAllDevices();
      ShortcutsManager.updateShortcutItems(ScribeServiceActivity.this, false);
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // The listener is registered only while resumed, so only the foreground activity handles
    // sign-out requests.
    mBus.unregister(mBusListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mBus.register(mBusListener);

  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    RunscribeService runscribeService = ((RunscribeService.LocalBinder) service).getService();
    // Emitting the service lets any waiting connect() calls proceed.
    mRunscribeServiceSubject.onNext(runscribeService);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    mRunscribeServiceSubject.onComplete();
  }

  // ***************************************************************************
  // Connecting UI
  // ***************************************************************************

  /**
   * Shows a dialog letting the user know that we are connecting to the given device.
   *
   * @param deviceId - the address of the device which is being connected to
   */
  protected void showConnecting(final String deviceId) {
    // Only one dialog is kept; a previous one is dismissed before it is replaced.
    if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
      mCurrentDialog.dismiss();
    }

    ProgressDialog pd = new ProgressDialog(this);
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.setMessage(getString(R.string.connecting));
    pd.setOnCancelListener(mConnectingDialogCancelListener);

    mCurrentDialog = pd;
    mCurrentDialog.show();
  }

  /**
   * Hides a progress dialog which informs the user that the app is currently only waiting for a connection to be
   * established.
   *
   * @param deviceId - the address of the sensor that was being connected to.
   */
  protected void hideConnecting(String deviceId) {
    // A showing dialog is dismissed. One that is not showing only receives the cancel listener
    // that sets mIsConnectionCanceled.
    if (mCurrentDialog != null) {
      if (mCurrentDialog.isShowing()) {
        mCurrentDialog.dismiss();
      } else {
        mCurrentDialog.setOnCancelListener(mConnectingDialogCancelListener);
      }
    }
  }
}
