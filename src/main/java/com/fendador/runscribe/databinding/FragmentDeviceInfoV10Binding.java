/*
 * Binds the device info screen layout to typed fields: battery, firmware, sync, serial number,
 * storage and status text views, rows for editing name, location and foot, a scroll view, a
 * swipe-refresh layout, and three included layouts wrapped in their own bindings. Both inflate
 * overloads inflate the layout and pass its root to bind. bind finds twenty-three children in a
 * fixed order and binds each included layout as soon as its view is found. It throws a
 * NullPointerException naming the first absent id. The root is a LinearLayout, and the
 * swipe-refresh layout is a child found under the id root.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentDeviceInfoV10Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView batteryDescription;

  @NonNull
  public final TextView batteryLevel;

  @NonNull
  public final TextView batteryUsed;

  @NonNull
  public final TextView batteryUsedLabel;

  /**
   * This is a nested binding for an included layout, built by ChunkRunscribeDeviceBinding.bind
   * from the view with id chunk_runscribe_device.
   */
  @NonNull
  public final ChunkRunscribeDeviceBinding chunkRunscribeDevice;

  /**
   * This is a nested binding built by DeviceInfoWarningBannerBinding.bind from the view with id
   * device_info_warning_banner.
   */
  @NonNull
  public final DeviceInfoWarningBannerBinding deviceInfoWarningBanner;

  @NonNull
  public final LinearLayout editFoot;

  @NonNull
  public final LinearLayout editLocation;

  @NonNull
  public final LinearLayout editName;

  /**
   * This is a nested binding built from the view with id firmware_available_container. That view
   * must itself be a LinearLayout, because FirmwareAvailableContainerBinding.bind casts the view
   * it receives.
   */
  @NonNull
  public final FirmwareAvailableContainerBinding firmwareAvailableContainer;

  @NonNull
  public final TextView firmwareVersion;

  @NonNull
  public final TextView foot;

  @NonNull
  public final TextView lastSync;

  @NonNull
  public final TextView lastSyncLabel;

  @NonNull
  public final TextView location;

  @NonNull
  public final TextView name;

  /**
   * This is not the root: it is a SwipeRefreshLayout child found under the id root, so getRoot()
   * and this field return different views.
   */
  @NonNull
  public final SwipeRefreshLayout root;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView serialNo;

  @NonNull
  public final TextView serialNoTitle;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView storage;

  @NonNull
  public final LinearLayout tools;

  /**
   * Only bind calls this private constructor, and only after all twenty-three lookups and the
   * three nested binds have succeeded.
   */
  private FragmentDeviceInfoV10Binding(@NonNull final LinearLayout rootView,
      @NonNull final TextView batteryDescription, @NonNull final TextView batteryLevel,
      @NonNull final TextView batteryUsed, @NonNull final TextView batteryUsedLabel,
      @NonNull final ChunkRunscribeDeviceBinding chunkRunscribeDevice,
      @NonNull final DeviceInfoWarningBannerBinding deviceInfoWarningBanner,
      @NonNull final LinearLayout editFoot, @NonNull final LinearLayout editLocation,
      @NonNull final LinearLayout editName,
      @NonNull final FirmwareAvailableContainerBinding firmwareAvailableContainer,
      @NonNull final TextView firmwareVersion, @NonNull final TextView foot,
      @NonNull final TextView lastSync, @NonNull final TextView lastSyncLabel,
      @NonNull final TextView location, @NonNull final TextView name,
      @NonNull final SwipeRefreshLayout root, @NonNull final ScrollView scrollView,
      @NonNull final TextView serialNo, @NonNull final TextView serialNoTitle,
      @NonNull final TextView status, @NonNull final TextView storage,
      @NonNull final LinearLayout tools) {
    this.rootView = rootView;
    this.batteryDescription = batteryDescription;
    this.batteryLevel = batteryLevel;
    this.batteryUsed = batteryUsed;
    this.batteryUsedLabel = batteryUsedLabel;
    this.chunkRunscribeDevice = chunkRunscribeDevice;
    this.deviceInfoWarningBanner = deviceInfoWarningBanner;
    this.editFoot = editFoot;
    this.editLocation = editLocation;
    this.editName = editName;
    this.firmwareAvailableContainer = firmwareAvailableContainer;
    this.firmwareVersion = firmwareVersion;
    this.foot = foot;
    this.lastSync = lastSync;
    this.lastSyncLabel = lastSyncLabel;
    this.location = location;
    this.name = name;
    this.root = root;
    this.scrollView = scrollView;
    this.serialNo = serialNo;
    this.serialNoTitle = serialNoTitle;
    this.status = status;
    this.storage = storage;
    this.tools = tools;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceInfoV10Binding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceInfoV10Binding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent only shapes the root's layout params; nothing is attached until the addView
    // below, and only when attachToParent is true.
    final View root = inflater.inflate(R.layout.fragment_device_info_v10, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceInfoV10Binding bind(@NonNull final View rootView) {
    // A missing view leaves the block with its id set, for the error message below.
    int id;
    missingId: {
      id = R.id.battery_description;
      // The order of these lookups decides which id is reported. For example, with both
      // battery_level and tools absent, the exception names battery_level, because the block is
      // left there before tools is reached.
      final TextView batteryDescription = ViewBindings.findChildViewById(rootView, id);
      if (batteryDescription == null) {
        break missingId;
      }

      id = R.id.battery_level;
      final TextView batteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevel == null) {
        break missingId;
      }

      id = R.id.battery_used;
      final TextView batteryUsed = ViewBindings.findChildViewById(rootView, id);
      if (batteryUsed == null) {
        break missingId;
      }

      id = R.id.battery_used_label;
      final TextView batteryUsedLabel = ViewBindings.findChildViewById(rootView, id);
      if (batteryUsedLabel == null) {
        break missingId;
      }

      id = R.id.chunk_runscribe_device;
      // Included layouts are found as plain Views; their contents are checked by the nested bind
      // on the next step.
      final View chunkRunscribeDevice = ViewBindings.findChildViewById(rootView, id);
      if (chunkRunscribeDevice == null) {
        break missingId;
      }
      // The nested bind runs right after its view is found. Anything it throws passes out
      // unchanged and stops the method before later lookups such as device_info_warning_banner.
      final ChunkRunscribeDeviceBinding binding_chunkRunscribeDevice = ChunkRunscribeDeviceBinding.bind(chunkRunscribeDevice);

      id = R.id.device_info_warning_banner;
      final View deviceInfoWarningBanner = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoWarningBanner == null) {
        break missingId;
      }
      final DeviceInfoWarningBannerBinding binding_deviceInfoWarningBanner = DeviceInfoWarningBannerBinding.bind(deviceInfoWarningBanner);

      id = R.id.edit_foot;
      final LinearLayout editFoot = ViewBindings.findChildViewById(rootView, id);
      if (editFoot == null) {
        break missingId;
      }

      id = R.id.edit_location;
      final LinearLayout editLocation = ViewBindings.findChildViewById(rootView, id);
      if (editLocation == null) {
        break missingId;
      }

      id = R.id.edit_name;
      final LinearLayout editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.firmware_available_container;
      final View firmwareAvailableContainer = ViewBindings.findChildViewById(rootView, id);
      if (firmwareAvailableContainer == null) {
        break missingId;
      }
      // FirmwareAvailableContainerBinding.bind looks up btn_install_firmware and
      // label_install_firmware inside this view. If either is absent, its own exception names that
      // inner id rather than firmware_available_container, for example "Missing required view with
      // ID: com.fendador.runscribe:id/label_install_firmware".
      final FirmwareAvailableContainerBinding binding_firmwareAvailableContainer = FirmwareAvailableContainerBinding.bind(firmwareAvailableContainer);

      id = R.id.firmware_version;
      final TextView firmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (firmwareVersion == null) {
        break missingId;
      }

      id = R.id.foot;
      final TextView foot = ViewBindings.findChildViewById(rootView, id);
      if (foot == null) {
        break missingId;
      }

      id = R.id.last_sync;
      final TextView lastSync = ViewBindings.findChildViewById(rootView, id);
      if (lastSync == null) {
        break missingId;
      }

      id = R.id.last_sync_label;
      final TextView lastSyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncLabel == null) {
        break missingId;
      }

      id = R.id.location;
      final TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.name;
      final TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.root;
      // Like every other view here, this one is searched for below the LinearLayout root, so the
      // id root must sit on a child and not on the root itself.
      final SwipeRefreshLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.scrollView;
      final ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.serial_no;
      final TextView serialNo = ViewBindings.findChildViewById(rootView, id);
      if (serialNo == null) {
        break missingId;
      }

      id = R.id.serial_no_title;
      final TextView serialNoTitle = ViewBindings.findChildViewById(rootView, id);
      if (serialNoTitle == null) {
        break missingId;
      }

      id = R.id.status;
      final TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.storage;
      final TextView storage = ViewBindings.findChildViewById(rootView, id);
      if (storage == null) {
        break missingId;
      }

      id = R.id.tools;
      final LinearLayout tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only at this last step. A root of another type throws
      // ClassCastException only once all twenty-three children have been found.
      return new FragmentDeviceInfoV10Binding((LinearLayout) rootView, batteryDescription,
          batteryLevel, batteryUsed, batteryUsedLabel, binding_chunkRunscribeDevice,
          binding_deviceInfoWarningBanner, editFoot, editLocation, editName,
          binding_firmwareAvailableContainer, firmwareVersion, foot, lastSync, lastSyncLabel,
          location, name, root, scrollView, serialNo, serialNoTitle, status, storage, tools);
    }
    // For example, a layout without serial_no yields "Missing required view with ID:
    // com.fendador.runscribe:id/serial_no".
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
