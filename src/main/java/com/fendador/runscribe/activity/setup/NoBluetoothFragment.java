/*
 * Shown while Bluetooth is off; waits for it to be switched on and then routes the wizard. There
 * are three ways forward: onResume finds it already on, the system enable dialog returns
 * RESULT_OK, or a state-change broadcast arrives while the receiver is registered. moveForward
 * goes straight to the device search when the profile has a known preferred mount and at least one
 * stored device, and to mount selection otherwise. The receiver is registered in onResume only
 * while Bluetooth is off and removed in onPause, with mReceiverRegistered tracking which applies.
 */
package com.fendador.runscribe.activity.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentNoBluetoothBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.scribesdk.model.Placement;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoBluetoothFragment extends SpellFragment<FragmentNoBluetoothBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(NoBluetoothFragment.class);
    /**
     * Request code sent with the enable dialog and matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 21;
    /**
     * Same action string as BluetoothAdapter.ACTION_STATE_CHANGED, sent when the adapter turns on
     * or off.
     */
    private static final String BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

    private boolean mReceiverRegistered;
    /**
     * Ignores the intent's contents and re-runs checkMoveForward on any state broadcast. Turning
     * off, or an intermediate state, therefore changes nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkMoveForward();
        }
    };

    /**
     * Returns true and schedules moveForward 750 ms later when Bluetooth is on, and false
     * otherwise. Only onResume uses the result, to decide whether to register the receiver.
     */
    private boolean checkMoveForward() {
        boolean result;

        if (UIUtils.isBluetoothEnabled()) {
            result = true;
            
            LOG.info("Bluetooth check says it's enabled. Moving forward.");
            // new Handler() binds to the calling thread's Looper, which is the main thread when
            // called from onResume or from a broadcast to the receiver.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveForward();
                }
            }, 750L);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns without navigating when there is no wizard, which can happen when the delayed call
     * fires after the fragment has lost it. Otherwise it reads the profile and the full device
     * list synchronously with blockingFirst.
     */
    private void moveForward() {
        AbstractWizardActivity wizard = getWizard();

        if (wizard == null) {
            LOG.error("Attempt to move forward when wizard is null");
            return;
        }

        String userId = Session.get().getSelectedUser().getUserId();
        UserProfile profile = new UserProfileDAO().findUserProfile(userId).blockingFirst();

        List<UserDevice> devices = new UserDeviceDAO().listUserDevices().toList().toObservable().blockingFirst();

        // Example: a HEEL preferred mount with one stored device writes "HEEL" to the spell book
        // and opens the search screen. An UNKNOWN mount, or no devices at all, opens
        // MountSelectFragment.
        if (profile.preferredMount != Placement.UNKNOWN && !devices.isEmpty()) {
            LOG.info("Moving to Search For RunScribe screen");
            // Stores the mount name the same way MountSelectFragment does, since that screen is
            // skipped on this path.
            getSpellBook().put("SETUP_MOUNT_KEY", profile.preferredMount.name());
            wizard.useSpell(new SearchForRunscribeFragment());
        } else {
            LOG.info("Need to select preferred location. Moving to Mount Select screen");
            wizard.useSpell(new MountSelectFragment());
        }
    }

    @Override
    protected FragmentNoBluetoothBinding getViewBinding() {
        return FragmentNoBluetoothBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
        binding.btnEnableBle.setOnClickListener(v -> {
            LOG.info("Enable Bluetooth clicked");
            // Opens the standard system dialog asking the user to turn Bluetooth on. Its answer
            // comes back to onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        });
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Declining the dialog, or any other request code, leaves the user on this screen.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            LOG.info("Bluetooth has been enabled. Moving forward");
            moveForward();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag prevents unregistering a receiver that is not registered, which would throw
        // IllegalArgumentException.
        if (mReceiverRegistered) {
            mActivity.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers only while Bluetooth is still off, using the application context just as
        // onPause does, so the same receiver is removed there.
        if (!checkMoveForward()) {
            IntentFilter filter = new IntentFilter(BLUETOOTH_STATE_CHANGED);
            mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }
}
