/*
 * Part of the pod stand-in (see PodStandIn): Robolectric's BluetoothGatt shadow, extended so that a
 * GATT connected to a stand-in pod talks to that pod: discovery, the services found, characteristic
 * reads and writes, the notification descriptor, disconnect and close, and the hidden refresh of the
 * GATT cache. A GATT without a pod behaves as Robolectric's own.
 */
package stubs.pod;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowPodGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private volatile PodStandIn pod;

    void attach(PodStandIn pod) {
        this.pod = pod;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        PodStandIn p = pod;
        return p == null ? super.discoverServices() : p.discover(gatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        PodStandIn p = pod;
        return p == null ? super.getServices() : p.services(gatt);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        PodStandIn p = pod;
        if (p == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : p.services(gatt)) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        PodStandIn p = pod;
        return p == null ? super.setCharacteristicNotification(characteristic, enable) : !p.services(gatt).isEmpty();
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        PodStandIn p = pod;
        return p == null ? super.readCharacteristic(characteristic) : p.read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        PodStandIn p = pod;
        return p == null ? super.writeCharacteristic(characteristic) : p.write(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        PodStandIn p = pod;
        return p == null ? super.writeDescriptor(descriptor) : p.writeDescriptor(gatt, descriptor);
    }

    @Implementation
    @Override
    protected void disconnect() {
        PodStandIn p = pod;
        if (p == null) {
            super.disconnect();
        } else {
            p.disconnect(gatt);
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        PodStandIn p = pod;
        if (p != null) {
            p.close(gatt);
        }
    }

    /** Hidden API that the SDK calls by reflection to drop the GATT cache. */
    @Implementation
    protected boolean refresh() {
        return true;
    }
}
