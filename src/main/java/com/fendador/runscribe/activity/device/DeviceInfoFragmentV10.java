/*
 * Device-details screen for version 1.0 hardware: it maps the base fragment's abstract view
 * accessors onto fields of its generated view binding and paints the battery and connection status
 * for this layout. paintDeviceInfo fills the battery level, type description and usage from a
 * UserDevice, and stores the decoded battery type that getBatteryType later returns. paintStatus
 * swaps the two indicator lights and, when connected, reads the live device from the first
 * RunscribeService the service subject emits to choose a status label. Both painting methods
 * return early when the fragment has no activity.
 */
package com.fendador.runscribe.activity.device;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.BaseDeviceInfoFragment;
import com.fendador.runscribe.databinding.FragmentDeviceInfoV10Binding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.model.BatteryMode;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;

public class DeviceInfoFragmentV10 extends BaseDeviceInfoFragment<FragmentDeviceInfoV10Binding> {
  /**
   * Decoded only when the device protocol supports battery type; null until then, and otherwise
   * left at its last value.
   */
  private BatteryType mBatteryType;

  @Override
  protected FragmentDeviceInfoV10Binding getViewBinding() {
    return FragmentDeviceInfoV10Binding.inflate(getLayoutInflater());
  }

  @Override
  protected BatteryType getBatteryType() {
    return mBatteryType;
  }

  @NonNull
  @Override
  protected HardwareVersion getHardwareVersion() {
    // Fixed for this fragment; it also feeds the expected battery life lookup in paintDeviceInfo.
    return HardwareVersion.SCRIBE_HW_V1_0;
  }

  @NonNull
  @Override
  protected Button mButtonInstallFirmware() {
    return binding.firmwareAvailableContainer.btnInstallFirmware;
  }

  @NonNull
  @Override
  protected ImageView mChevron() {
    return binding.deviceInfoWarningBanner.chevron;
  }

  @NonNull
  @Override
  protected TextView mFoot() {
    return binding.foot;
  }

  @NonNull
  @Override
  protected LinearLayout getEditFootLayout() {
    return binding.editFoot;
  }

  @Override
  protected LinearLayout getEditLocationLayout() {
    return binding.editLocation;
  }

  @Override
  protected LinearLayout getEditNameLayout() {
    return binding.editName;
  }

  @Override
  protected LinearLayout getToolsLayout() {
    return binding.tools;
  }

  @NonNull
  @Override
  protected TextView mBatteryLevel() {
    return binding.batteryLevel;
  }

  @NonNull
  @Override
  protected TextView mFirmwareVersion() {
    return binding.firmwareVersion;
  }

  @NonNull
  @Override
  protected View mFirmwareAvailableContainer() {
    return binding.firmwareAvailableContainer.firmwareAvailableContainer;
  }

  @NonNull
  @Override
  protected TextView mLabelInstallFirmware() {
    return binding.firmwareAvailableContainer.labelInstallFirmware;
  }

  @NonNull
  @Override
  protected TextView mIdentifierTitle() {
    return binding.serialNoTitle;
  }

  @NonNull
  @Override
  protected TextView mIdentifierValue() {
    return binding.serialNo;
  }

  @NonNull
  @Override
  protected TextView mLastSync() {
    return binding.lastSync;
  }

  @NonNull
  @Override
  protected TextView mLocation() {
    return binding.location;
  }

  @NonNull
  @Override
  protected SwipeRefreshLayout mRootView() {
    return binding.root;
  }

  @NonNull
  @Override
  protected TextView mStorage() {
    return binding.storage;
  }

  @Nullable
  @Override
  protected ImageButton mStarButton() {
    // This layout has no star button, so null is returned, as the @Nullable contract allows.
    return null;
  }

  @NonNull
  @Override
  protected TextView mName() {
    return binding.name;
  }

  @Override
  protected String getLowBatteryWarningBannerText() {
    return getString(R.string.recharge_or_replace_battery);
  }

  @Override
  protected View mWarningBanner() {
    return binding.deviceInfoWarningBanner.warningBanner;
  }

  @Override
  protected TextView mWarningBannerText() {
    return binding.deviceInfoWarningBanner.warningBannerText;
  }

  /**
   * Usage arrives in ten-minute units. Null yields an empty string, and zero or below yields the
   * under-ten-minutes text. Example: 13 gives 130 minutes, so hours = floor(130/60.0) = 2 and mins
   * = 130 % 60 = 10, formatted through hours_min.
   */
  private String getBatteryUseString(final Integer batteryUseTime) {
    if (batteryUseTime == null) {
      return "";
    }

    if (batteryUseTime <= 0) {
      return getString(R.string.less_than_10_min);
    }

    final int mins = batteryUseTime * 10 % 60;

    return getString(R.string.hours_min,
            (int) Math.round(Math.floor(batteryUseTime * 10 / 60.0f)),
            mins);
  }

  @Override
  protected void paintDeviceInfo(final UserDevice userDevice) {
    if (mActivity == null) {
      // fragment isn't attached
      return;
    }

    // Base painting runs first; the fields below are specific to this binding.
    super.paintDeviceInfo(userDevice);

    // Only a binary OK or low state is shown, in green or red, not a percentage.
    if (userDevice.isBatteryChargeOk()) {
      binding.batteryLevel.setText(getString(R.string.ok));
      binding.batteryLevel.setTextColor(ContextCompat.getColor(mActivity, R.color.green));
    } else {
      binding.batteryLevel.setText(getString(R.string.low));
      binding.batteryLevel.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
    }

    if (userDevice.getProtocol().supportsBatteryType()) {
      mBatteryType = BatteryType.fromCode(userDevice.getBatteryType());

      binding.batteryDescription.setVisibility(View.VISIBLE);

      // Expected life in hours is looked up per battery type and this fragment's hardware version,
      // then inserted into the description string.
      final int hours = ConfigurationManager.getInstance().getExpectedBatteryLifeTime(mBatteryType, getHardwareVersion());

      if (BatteryType.PRIMARY_LITHIUM == mBatteryType) {
        // Primary lithium text is passed through Html.fromHtml so markup in that string resource
        // is rendered; the rechargeable text is set as plain text.
        binding.batteryDescription.setText(Html.fromHtml(getString(R.string.battery_info, hours)));
      } else if (BatteryType.LI_ION == mBatteryType) {
        binding.batteryDescription.setText(getString(R.string.battery_info_rechargable, hours));
      } else {
        // Any other decoded type hides the description.
        binding.batteryDescription.setVisibility(View.GONE);
      }
    } else {
      binding.batteryDescription.setVisibility(View.GONE);
    }

    if (userDevice.getProtocol().supportsBatteryUsage()) {
      binding.batteryUsed.setVisibility(View.VISIBLE);
      binding.batteryUsedLabel.setVisibility(View.VISIBLE);

      // The value and its label are shown together and hidden together.
      binding.batteryUsed.setText(getBatteryUseString(userDevice.getBatteryUsageTime()));
    } else {
      // device doesn't track battery usage, don't show this field
      binding.batteryUsed.setVisibility(View.GONE);
      binding.batteryUsedLabel.setVisibility(View.GONE);
    }
  }

  @Override
  protected void paintStatus(boolean connected) {
    if (mActivity == null) {
      // fragment isn't attached
      return;
    }

    // The name is refreshed on every status change, connected or not.
    binding.name.setText(mDeviceName);

    if (connected) {
      // Two stacked indicator images are switched by alpha: the coloured one is visible when
      // connected and the grey one when not.
      binding.chunkRunscribeDevice.indicatorLight.setAlpha(1.0f);
      binding.chunkRunscribeDevice.indicatorLightGrey.setAlpha(0.0f);

      // Takes only the first service the subject emits, so the label is set once per call,
      // possibly after this method has returned.
      mRunscribeServiceSubject.firstElement()
              .toObservable()
              .subscribe((RunscribeService service) -> {
                // Looks up the connected device by this fragment's address and reads its modes
                // directly.
                final ScribeDevice d = service.getConnectedDevice(mDeviceAddress);

                // Charging takes precedence over the recording, paused or travel status.
                if (d.getBatteryMode() == BatteryMode.CHARGE) {
                  binding.status.setText(R.string.charging);
                } else {
                  // tell whether the pod is recording, paused or in travel mode
                  switch (d.getStatusMode()) {
                    case RECORDING:
                      binding.status.setText(R.string.recording);
                      break;
                    case PAUSED:
                      binding.status.setText(R.string.paused);
                      break;
                    case TRAVEL:
                      binding.status.setText(R.string.travel_mode);
                      break;
                    default:
                      binding.status.setText(R.string.connected);
                      break;
                  }
                }
              });
    } else {
      binding.chunkRunscribeDevice.indicatorLight.setAlpha(0.0f);
      binding.chunkRunscribeDevice.indicatorLightGrey.setAlpha(1.0f);
      binding.status.setText(R.string.disconnected);
    }
  }
}
