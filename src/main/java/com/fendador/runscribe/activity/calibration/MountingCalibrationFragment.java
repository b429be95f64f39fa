/*
 * Runs mounting calibration for a left and a right pod, plus a sacral pod when one is configured.
 * When the service subject first emits in onViewCreated, the code reads the device addresses from
 * the spell book, labels the foot views and builds one CalibrateMountingController per pod. All
 * controllers share one listener. Touching a circle starts every idle pod, but only if the foot
 * pods are connected. Completion swaps Cancel for Complete, and a failed calibration opens a
 * dialog naming the pod. onPause stops calibrations and onDestroyView resets the controllers.
 */
package com.fendador.runscribe.activity.calibration;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentMountingCalibrationBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountingCalibrationFragment extends SpellFragment<FragmentMountingCalibrationBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(MountingCalibrationFragment.class);

    /**
     * The controllers stay null until the service callback in onViewCreated assigns them. The
     * sacral one stays null when no sacral address is stored.
     */
    private CalibrateMountingController mLeftCalibrateMountingController;
    private CalibrateMountingController mRightCalibrateMountingController;
    private CalibrateMountingController mSacralCalibrateMountingController;

    @Override
    protected void initOnClickListeners() {
        // Complete is hidden until didCompleteCalibration reveals it. Complete and Cancel both
        // just close the host activity.
        binding.btnComplete.setOnClickListener(view -> {
            LOG.info("Complete button pressed");
            // getActivity() is null once the fragment is detached, so the finish call is guarded.
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        binding.tvCancel.setOnClickListener(view -> {
            LOG.info("Cancel button pressed");
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mLeftCalibrateMountingController.stopCalibration();
        mRightCalibrateMountingController.stopCalibration();
        // The sacral pod is stopped only if its controller was created and its graph is currently
        // RUNNING.
        if (mSacralCalibrateMountingController != null
                && mSacralCalibrateMountingController.getGraphState() == MountingCalibrationGraphView.CalibrationGraphState.RUNNING) {
            mSacralCalibrateMountingController.stopCalibration();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controllers are made once the service is bound, which may not have happened yet.
        if (mLeftCalibrateMountingController != null) {
            // Right is reset under the left null check because the same callback assigns both
            // controllers together.
            mLeftCalibrateMountingController.reset();
            mRightCalibrateMountingController.reset();
        }
        if (mSacralCalibrateMountingController != null) {
            mSacralCalibrateMountingController.reset();
        }
    }

    /**
     * One listener receives events from the left, right and sacral controllers, so each method
     * reads controller state rather than knowing which pod raised the event.
     */
    private CalibrateMountingController.CalibrateMountingControllerListener listener = new CalibrateMountingController.CalibrateMountingControllerListener() {
        @Override
        public void didCompleteCalibration() {
            boolean isLeftOk = mLeftCalibrateMountingController.getGraphState() == MountingCalibrationGraphView.CalibrationGraphState.SUCCESS;
            // isRightOk is true when there is no right controller or when its graph is SUCCESS.
            // For example, left SUCCESS with right RUNNING gives false, and the buttons stay as
            // they are. The sacral state plays no part here.
            boolean isRightOk = mRightCalibrateMountingController != null &&
                    mRightCalibrateMountingController.getGraphState() != MountingCalibrationGraphView.CalibrationGraphState.SUCCESS ?
                    false :
                    true;
            if (isLeftOk && isRightOk) {
                // Once both foot graphs succeed, Cancel is replaced by Complete.
                binding.tvCancel.setVisibility(View.GONE);
                binding.btnComplete.setVisibility(View.VISIBLE);
            }
        }

        @SuppressLint("CheckResult")
        @Override
        public void didTouchCircleWhenCalibrationIsNotRunning() {
            LOG.info("Did touch mounting calibration circle. Going to start calibration from scratch");
            // firstElement takes a single service emission per touch. The returned Disposable is
            // not kept, which the CheckResult suppression allows.
            mRunscribeServiceSubject.firstElement().subscribe(runscribeService -> {
                // check if all pods are connected
                boolean allDevicesAreConnected = mLeftCalibrateMountingController.getDevice() != null
                        && runscribeService.isConnected(mLeftCalibrateMountingController.getDevice().getAddress());
                if(mRightCalibrateMountingController != null){
                    allDevicesAreConnected = mRightCalibrateMountingController.getDevice() != null
                            && runscribeService.isConnected(mRightCalibrateMountingController.getDevice().getAddress()) && allDevicesAreConnected;
                }
                if (allDevicesAreConnected) {
                    LOG.info("All pods connected. We can start mounting calibration...");
                    // Only graphs in NOT_RUNNING are started, so a pod that is already running or
                    // finished is left untouched while the others start.
                    if (mLeftCalibrateMountingController.getGraphState() == MountingCalibrationGraphView.CalibrationGraphState.NOT_RUNNING) {
                        mLeftCalibrateMountingController.startCalibration();
                    } else {
                        LOG.info("Attempt to start calibration for left pod when it is not possible");
                    }
                    if(mRightCalibrateMountingController != null){
                        if (mRightCalibrateMountingController.getGraphState() == MountingCalibrationGraphView.CalibrationGraphState.NOT_RUNNING) {
                            mRightCalibrateMountingController.startCalibration();
                        } else {
                            LOG.info("Attempt to start calibration for right pod when it is not possible");
                        }
                    }
                    if(mSacralCalibrateMountingController != null){
                        if (mSacralCalibrateMountingController.getGraphState() == MountingCalibrationGraphView.CalibrationGraphState.NOT_RUNNING) {
                            mSacralCalibrateMountingController.startCalibration();
                        } else {
                            LOG.info("Attempt to start calibration for sacral pod when it is not possible");
                        }
                    }
                } else {
                    // If either foot pod is disconnected, no pod starts at all.
                    UIUtils.showDeviceDisconnectedAlert(getContext());
                }
            });
        }

        @Override
        public void notifyBadCalibration(ScribeDevice sdevice) {
            // The stored UserDevice is looked up by address to learn the placement and foot. The
            // result is delivered on the main thread because it builds a dialog.
            new UserDeviceDAO().findUserDevice(sdevice.getAddress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice device) {
                            // If no stored device is found, no dialog is shown.
                            if (device != null) {
                                Placement mPlacement = Placement.fromCode(device.getMountLocation());
                                Foot mFoot = Foot.fromCode(device.getMountFoot());
                                String title = getString(R.string.calibration_failed);
                                // A sacral placement decides the wording first. Otherwise a LEFT
                                // foot gives the left string, and any other foot value gives the
                                // right one.
                                String pod = mPlacement == Placement.SACRAL ?
                                        getString(R.string.sacral_lowcase) :
                                        mFoot == Foot.LEFT ? getString(R.string.left_lowcase) : getString(R.string.right_lowcase);
                                String message = getString(R.string.calibration_failed_msg, pod);

                                ImageView image = new ImageView(getContext());
                                int drawableId;
                                // HEEL, LACES and SACRAL each map to their own drawable. Any other
                                // placement falls to 0.
                                switch (mPlacement) {
                                    case HEEL:
                                        drawableId = R.drawable.ic_mount_heel;
                                        break;
                                    case LACES:
                                        drawableId = R.drawable.ic_mount_laces;
                                        break;
                                    case SACRAL:
                                        drawableId = R.drawable.ic_mount_hip;
                                        break;
                                    default:
                                        drawableId = 0;
                                        break;
                                }
                                image.setImageResource(drawableId);
                                // The OK button has an empty handler, so it only dismisses the
                                // dialog.
                                new AlertDialog.Builder(getContext())
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setView(image)
                                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                        })
                                        .show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A lookup failure is only logged, and the user sees nothing.
                            LOG.error("Cannot get device with address {} from database", sdevice.getAddress());
                        }
                    });
        }

        @Override
        public void notifyDeviceDisconnected(ScribeDevice device) {
            // A disconnected pod only produces a log line and the shared disconnect alert.
            // Calibration state is not changed here.
            LOG.warn("Attempt to start/retry maunting calibration when pod {} is disconnected", device.getLogTag());
            UIUtils.showDeviceDisconnectedAlert(getContext());
        }
    };

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment takes part in the options menu but keeps its items hidden.
        setHasOptionsMenu(true);
        setMenuVisibility(false);
        // The cast assumes the host activity is an AppCompatActivity.
        AppCompatActivity appCompatActivity = (AppCompatActivity) mActivity;
        if (appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        binding.title.setText(R.string.calibrate_mounting_title);
        binding.description.setText(R.string.calibrate_mounting_dual_desc);
        // All controller setup happens inside this callback, which runs on the service subject's
        // first emission, possibly after the view is shown.
        mRunscribeServiceSubject.firstElement()
                .subscribe(runscribeService -> {
                    String leftAddress = getSpellBook().get("LEFT_DEVICE_ADDRESS_KEY");
                    String rightAddress = getSpellBook().get("RIGHT_DEVICE_ADDRESS_KEY");

                    // A null result here still yields a controller below. The label then falls
                    // back to just the upper-cased side word, for example "LEFT" instead of "LEFT
                    // " plus the device name.
                    ScribeDevice leftDevice = runscribeService.getConnectedDevice(leftAddress);
                    if (leftDevice != null) {
                        String leftDeviceName = String.format("%s %s", getString(R.string.left).toUpperCase(), leftDevice.getName());
                        binding.leftTextView.setText(leftDeviceName);
                    } else {
                        binding.leftTextView.setText(getString(R.string.left).toUpperCase());
                    }
                    ScribeDevice rightDevice = runscribeService.getConnectedDevice(rightAddress);
                    if (rightDevice != null) {
                        String rightDeviceName = String.format("%s %s", getString(R.string.right).toUpperCase(), rightDevice.getName());
                        binding.rightTextView.setText(rightDeviceName);
                    } else {
                        binding.rightTextView.setText(getString(R.string.right).toUpperCase());
                    }

                    // The sacral controller exists only when a sacral address is stored. Its graph
                    // view is built in code and is not added to the layout here.
                    String sacralAddress = getSpellBook().get("SACRAL_DEVICE_ADDRESS_KEY");
                    if (sacralAddress != null) {
                        ScribeDevice currentDevice = runscribeService.getConnectedDevice(sacralAddress);
                        // currentDevice can be null if that address is not currently connected.
                        mSacralCalibrateMountingController = new CalibrateMountingController(new MountingCalibrationGraphView(getContext()), currentDevice, listener);
                        // setForSacralPlacement is called before prepareForCalibration, as for the
                        // foot controllers, so preparation sees the sacral setting.
                        mSacralCalibrateMountingController.setForSacralPlacement(true);
                        mSacralCalibrateMountingController.prepareForCalibration();
                    }

                    // The foot controllers are built even when a device is null. This means the
                    // null checks in didTouchCircleWhenCalibrationIsNotRunning, not the
                    // constructor, decide whether calibration can start.
                    mLeftCalibrateMountingController = new CalibrateMountingController(binding.leftDeviceCalibrationGraph, leftDevice, listener);
                    mRightCalibrateMountingController = new CalibrateMountingController(binding.rightDeviceCalibrationGraph, rightDevice, listener);
                    mLeftCalibrateMountingController.prepareForCalibration();
                    mRightCalibrateMountingController.prepareForCalibration();
                });
    }

    @Override
    protected FragmentMountingCalibrationBinding getViewBinding() {
        // The binding is inflated without a parent, and SpellFragment is handed the result.
        return FragmentMountingCalibrationBinding.inflate(getLayoutInflater());
    }
}
