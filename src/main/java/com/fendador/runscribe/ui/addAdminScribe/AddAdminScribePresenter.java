/*
 * Lists admin devices from the local store, keeps only those that fit insole or non-insole mode by
 * hardware version, and hands the list to the view. Copying a device sets it up for the session's
 * selected user with a placement chosen from the flags, sends its configuration to the server,
 * stores the server id returned, and saves it locally. After a copy or a selection, an existence
 * lookup by serial number decides whether the view marks the device copied or updates the select
 * button. Results are observed on the main thread before the view is touched.
 */
package com.fendador.runscribe.ui.addAdminScribe;

import android.content.Context;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ScribeConfigResponse;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.service.DeviceConfigurationService;
import com.fendador.runscribe.ui.base.baseActivity.BaseActivityPresenter;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class AddAdminScribePresenter extends BaseActivityPresenter<AddAdminScribeContract.View> implements AddAdminScribeContract.Presenter {
    private static final Logger LOG = LoggerFactory.getLogger(AddAdminScribePresenter.class);
    /**
     * Shared by listing and the existence lookups; the copy path saves through its own new
     * instance.
     */
    private UserDeviceDAO userDeviceDAO;

    public AddAdminScribePresenter(AddAdminScribeContract.View view) {
        super(view);
        userDeviceDAO = new UserDeviceDAO();
    }

    @Override
    public void requestAdminScribes(boolean isInsole) {
        // Filtered devices are gathered into a single list, so the view gets one call, with an
        // empty list when none pass.
        userDeviceDAO.listAdminDevices()
                .filter(userDevice -> {
                    // Both rules below read the version, so devices without one are never shown.
                    if (userDevice.getHardwareVersion() == null) {
                        return false;
                    }

                    // Insole mode keeps only devices at version 3.0 or later.
                    if (isInsole && HardwareVersion.fromVersionString(userDevice.getHardwareVersion()).isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
                        return true;
                    }

                    // Outside insole mode every version except 1.0 passes; in insole mode a device
                    // below 3.0 falls through to false.
                    if (!isInsole && !userDevice.getHardwareVersion().equals(HardwareVersion.SCRIBE_HW_V1_0.getVersion())) {
                        return true;
                    }
                    return false;
                })
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {
                    @Override
                    public void onNext(List<UserDevice> userDevices) {
                        view.showAdminDevices(userDevices);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Only logged; the view is not told, so it keeps whatever list it had.
                        LOG.error("Cannot get admin scribes from DB");
                    }
                });
    }

    @Override
    public void selectedButtonClicked(UserDevice ud, boolean isLR, boolean isSacrum, Context context) {
        // The copy is assigned to whichever user the session currently has selected.
        String userPofileId = Session.get().getSelectedUser().getUserId();
        LOG.debug("Copy admin device {} to user {}", ud.getSerialNumber(), userPofileId);
        // Reset until the server replies; it stays 0 if the reply has no body.
        ud.setRemoteId(0);
        ud.setUserProfileId(userPofileId);
        // Sacral placement sets only the location and leaves the mount foot as it was, while both
        // laces branches set foot and location.
        if (isSacrum) {
            Foot foot = Foot.UNKNOWN;
            Placement placement = Placement.SACRAL;
            ud.setName(UserDevice.generateDeviceName(foot, placement));
            ud.setMountLocation(placement.getCode());
        } else if (isLR) {
            Foot foot = Foot.LEFT;
            Placement placement = Placement.LACES;
            ud.setName(UserDevice.generateDeviceName(foot, placement));
            ud.setMountFoot(foot.getCode());
            ud.setMountLocation(placement.getCode());
        } else {
            Foot foot = Foot.RIGHT;
            Placement placement = Placement.LACES;
            ud.setName(UserDevice.generateDeviceName(foot, placement));
            ud.setMountFoot(foot.getCode());
            ud.setMountLocation(placement.getCode());
        }
        // A copied device is never marked primary.
        ud.setPrimaryPod(false);
        ServerDevice s = DeviceConfigurationService.createScribeConfig(ud, context);
        // The request runs on the io scheduler, and flatMap chains the local save after the reply
        // so the saved record carries the server id.
        RunscribeApiManager.getApiService().addScribeConfig(s).subscribeOn(Schedulers.io())
                .flatMap( sr -> {
                    ScribeConfigResponse scr = sr.body();
                    // An empty body still leads to a local save, only without a remote id.
                    if (scr != null) {
                        ud.setRemoteId(scr.id);
                    }
                    return new UserDeviceDAO().insertOrUpdateUserDevice(ud);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {
                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Fail to copy admin pod to runner account: ", t);
                    }

                    @Override
                    public void onNext(UserDevice ud) {
                        LOG.debug("Device {} was successfully copied", ud.getSerialNumber());
                        // Re-checks the store instead of trusting the save, so the view reflects
                        // what is actually stored.
                        updateSelectedDeviceAfterCopy(ud);
                    }
                });
    }

    private void updateSelectedDeviceAfterCopy(UserDevice ud) {
        userDeviceDAO
                .isUserDeviceExists(ud.getSerialNumber())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {

                    @Override
                    public void onNext(Boolean isUserDeviceExists) {
                        // When found, the view is told the copy succeeded; otherwise the select
                        // button is set with false.
                        if(isUserDeviceExists){
                            view.deviceCopied(ud);
                        } else {
                            view.updateSelectButton(false);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Error checking if user have specific device {} : ",ud.getSerialNumber(), t);
                    }
                });
    }

    @Override
    public void showSelectedDeviceInfo(UserDevice ud) {
        // Details appear at once, while the select button waits for the lookup below.
        view.showDeviceInfo(ud);
        userDeviceDAO
                .isUserDeviceExists(ud.getSerialNumber())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {

                    @Override
                    public void onNext(Boolean isUserDeviceExists) {
                        view.updateSelectButton(isUserDeviceExists);
                    }

                    @Override
                    public void onError(Throwable t) {
                        LOG.error("Error checking if user have specific device {} : ",ud.getSerialNumber(), t);
                    }
                });
        // Runs right after subscribing, so it does not wait for the existence result.
        view.repaintStatus(ud);
    }
}
