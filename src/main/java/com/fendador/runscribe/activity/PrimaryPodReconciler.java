package com.fendador.runscribe.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Decides which other pod becomes primary after this device's placement or foot changes. It always
 * emits the device that was edited.
 */
class PrimaryPodReconciler implements Function<List<UserDevice>, ObservableSource<UserDevice>> {
    final ConfigUpdatePrimaryStep step;
    final UserDevice primaryDevice;

    PrimaryPodReconciler(ConfigUpdatePrimaryStep configUpdatePrimaryStep, UserDevice userDevice) {
        this.step = configUpdatePrimaryStep;
        this.primaryDevice = userDevice;
    }

    @Override
    public ObservableSource<UserDevice> apply(List<UserDevice> devices) throws Exception {
        // With fewer than two devices there is no other pod to mark.
        if (devices.size() < 2) return Observable.just(primaryDevice);

        // Did Laces or Heel status change?
        boolean placementDirectionChange = false;
        // UNKNOWN means no placement was given, so no placement change is counted.
        if (step.placement != Placement.UNKNOWN) {
            if (step.placements[0] != step.placement) placementDirectionChange = true;
        }

        // Did Foot status change?
        boolean footDirectionChange = false;
        if (step.foot != Foot.UNKNOWN) {
            if (step.foots[0] != step.foot) footDirectionChange = true;
        }

        // A placement change takes precedence over a foot change. Failure to find a device to mark
        // is logged, and the edited device is still emitted.
        if (placementDirectionChange) {
            // Find and mark primary the device effected by the change
            return BaseDeviceInfoFragment.markPrimaryAfterLocationChange(step.fragment, step.placements[0], step.placement, step.foots[0], devices)
                    .onErrorResumeNext(e -> {
                        // Log the reason and keep the current device
                        BaseDeviceInfoFragment.logger().error(((Throwable) e).getMessage());
                        return Observable.just(primaryDevice);
                    })
                    .flatMap(device -> Observable.just(primaryDevice));

        } else if (footDirectionChange) {
            // Find the first other non-sacral device that is not on the new foot
            UserDevice deviceToMark = null;
            for (UserDevice device : devices) {
                if (device.getSerialNumber().equals(primaryDevice.getSerialNumber())) continue;
                if (device.getMountLocation() == Placement.SACRAL.getCode()) continue;
                // originalFoot is non-null here, because a foot change requires a non-UNKNOWN
                // foot.
                if (device.getMountFoot() == step.originalFoot.getCode()) continue;

                deviceToMark = device;
                break;
            }

            // Mark the selected device as primary
            if (deviceToMark != null && !deviceToMark.isPrimaryPod()) {
                BaseDeviceInfoFragment.logger().info(Constants.LoggingMarker.userMarker, "Mark opposite {} pod {} as primary", deviceToMark.footString(), deviceToMark.getSerialNumber());
                deviceToMark.setPrimaryPod(true);
                return step.dao.insertOrUpdateUserDevice(deviceToMark).flatMap(new KeepDeviceFunction(this));
            }
        }

        // Either placement or foot changes didn't occur, keep the current device primary status
        return Observable.just(primaryDevice);
    }
}
