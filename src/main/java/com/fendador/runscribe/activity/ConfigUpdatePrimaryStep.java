/*
 * Third primary-pod step of updateDeviceConfiguration. On hardware 3.0+ it gathers the user's
 * 3.0-or-newer devices into one list and passes it, with the edited device, to
 * PrimaryPodReconciler; on older hardware the edited device passes through unchanged.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;

import io.reactivex.functions.Function;

class ConfigUpdatePrimaryStep implements Function<UserDevice, ObservableSource<UserDevice>> {

    final BaseDeviceInfoFragment fragment;
    final UserDeviceDAO dao;
    final Placement placement;
    final Placement[] placements;
    final Foot foot;
    final Foot[] foots;
    final Foot originalFoot;

    /**
     * placement and foot are the new values with UNKNOWN substituted. placements and foots hold
     * the pre-edit values filled earlier in the chain, and originalFoot is the raw foot argument,
     * which is null for a location edit.
     */
    ConfigUpdatePrimaryStep(BaseDeviceInfoFragment fragment,
                                   UserDeviceDAO userDeviceDAO,
                                   Placement placement,
                                   Placement[] oldPlacement,
                                   Foot foot,
                                   Foot[] oldFoot,
                                   Foot originalFoo) {
        this.fragment = fragment;
        this.dao = userDeviceDAO;
        this.placement = placement;
        this.placements = oldPlacement;
        this.foot = foot;
        this.foots = oldFoot;
        this.originalFoot = originalFoo;
    }

    /**
     * Reads the version through the fragment's static bridge, because the field is private.
     */
    @Override
    public ObservableSource<UserDevice> apply(UserDevice userDevice) throws Exception {
        if (BaseDeviceInfoFragment.getHardwareVersionOf(fragment).isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
            return dao
                    .listUserV3OrNewerDevices()
                    .toList()
                    .toObservable()
                    .flatMap(new PrimaryPodReconciler(this, userDevice));
        } else {
            return Observable.just(userDevice);
        }
    }
}
