/*
 * Part of the pod stand-in (see PodStandIn): Robolectric's BluetoothManager shadow, extended so that
 * the GATT connection state of a stand-in pod's device (getConnectionState, getConnectedDevices) is
 * that of its link.
 */
package stubs.pod;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

@Implements(BluetoothManager.class)
public class ShadowPodManager extends ShadowBluetoothManager {

    @Implementation
    @Override
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
        if (profile == BluetoothProfile.GATT && states != null) {
            for (PodStandIn pod : PodStandIn.pods()) {
                for (int state : states) {
                    if (pod.gattState() == state) {
                        devices.add(pod.device());
                    }
                }
            }
        }
        return devices;
    }
}
