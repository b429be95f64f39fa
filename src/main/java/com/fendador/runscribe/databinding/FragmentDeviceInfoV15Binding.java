/*
 * Binds the device-info screen layout to typed view references. inflate builds the tree from
 * R.layout.fragment_device_info_v15 and hands it to bind, which looks up each required child by
 * id, wraps two included sections in their own binding classes, and passes everything to the
 * private constructor. Every public field is final and set once, so a binding reflects the tree it
 * was built from and never searches it again. If any required id is absent, bind throws a
 * NullPointerException naming that id instead of returning a partial object.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.DeviceControlBarButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * That makes the null checks in bind the only gate for the non-null promise on each field.
 */
public final class FragmentDeviceInfoV15Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView batteryLevel;

  @NonNull
  public final DeviceControlBarButton btnBluetooth;

  @NonNull
  public final DeviceControlBarButton btnCharge;

  @NonNull
  public final DeviceControlBarButton btnTravelMode;

  @NonNull
  public final ImageView device;

  @NonNull
  public final LinearLayout editFoot;

  @NonNull
  public final LinearLayout editLed;

  @NonNull
  public final LinearLayout editLocation;

  @NonNull
  public final LinearLayout editName;

  @NonNull
  public final LinearLayout editScaleFactor;

  /**
   * Holds a binding for the included section rather than its raw view, so its children are reached
   * through that object's fields.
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
  public final TextView led;

  @NonNull
  public final DeviceControlBarButton ledButton;

  @NonNull
  public final TextView location;

  @NonNull
  public final TextView name;

  /**
   * Child view whose id is R.id.root. It is not the object getRoot returns, which is the outer
   * LinearLayout held in rootView.
   */
  @NonNull
  public final SwipeRefreshLayout root;

  @NonNull
  public final TextView scaleFactor;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView serialNo;

  @NonNull
  public final TextView serialNoTitle;

  @NonNull
  public final ImageButton star;

  @NonNull
  public final TextView storage;

  @NonNull
  public final LinearLayout tools;

  /**
   * Like firmwareAvailableContainer, this is a nested binding built from the view found at
   * R.id.warning_banner.
   */
  @NonNull
  public final DeviceInfoWarningBannerBinding warningBanner;

  /**
   * Receives views that bind has already checked for null and only stores them; it does no lookup
   * or validation itself.
   */
  private FragmentDeviceInfoV15Binding(@NonNull LinearLayout rootView,
      @NonNull TextView batteryLevel, @NonNull DeviceControlBarButton btnBluetooth,
      @NonNull DeviceControlBarButton btnCharge, @NonNull DeviceControlBarButton btnTravelMode,
      @NonNull ImageView device, @NonNull LinearLayout editFoot, @NonNull LinearLayout editLed,
      @NonNull LinearLayout editLocation, @NonNull LinearLayout editName,
      @NonNull LinearLayout editScaleFactor,
      @NonNull FirmwareAvailableContainerBinding firmwareAvailableContainer,
      @NonNull TextView firmwareVersion, @NonNull TextView foot, @NonNull TextView lastSync,
      @NonNull TextView lastSyncLabel, @NonNull TextView led,
      @NonNull DeviceControlBarButton ledButton, @NonNull TextView location,
      @NonNull TextView name, @NonNull SwipeRefreshLayout root, @NonNull TextView scaleFactor,
      @NonNull ScrollView scrollView, @NonNull TextView serialNo, @NonNull TextView serialNoTitle,
      @NonNull ImageButton star, @NonNull TextView storage, @NonNull LinearLayout tools,
      @NonNull DeviceInfoWarningBannerBinding warningBanner) {
    this.rootView = rootView;
    this.batteryLevel = batteryLevel;
    this.btnBluetooth = btnBluetooth;
    this.btnCharge = btnCharge;
    this.btnTravelMode = btnTravelMode;
    this.device = device;
    this.editFoot = editFoot;
    this.editLed = editLed;
    this.editLocation = editLocation;
    this.editName = editName;
    this.editScaleFactor = editScaleFactor;
    this.firmwareAvailableContainer = firmwareAvailableContainer;
    this.firmwareVersion = firmwareVersion;
    this.foot = foot;
    this.lastSync = lastSync;
    this.lastSyncLabel = lastSyncLabel;
    this.led = led;
    this.ledButton = ledButton;
    this.location = location;
    this.name = name;
    this.root = root;
    this.scaleFactor = scaleFactor;
    this.scrollView = scrollView;
    this.serialNo = serialNo;
    this.serialNoTitle = serialNoTitle;
    this.star = star;
    this.storage = storage;
    this.tools = tools;
    this.warningBanner = warningBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view bind received, not the root field; after inflate this is the top view of
    // fragment_device_info_v15.
    return rootView;
  }

  @NonNull
  public static FragmentDeviceInfoV15Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceInfoV15Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent while
    // returning the layout's own top view, which bind needs. With true it would return the parent
    // instead.
    View root = inflater.inflate(R.layout.fragment_device_info_v15, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflated views go through the same lookups as views supplied from outside, so a layout
    // missing an id fails here too.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds every required id. rootView itself must be a
   * LinearLayout, or the cast at construction throws ClassCastException.
   */
  @NonNull
  public static FragmentDeviceInfoV15Binding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Each step assigns id before searching, so after a break id names the view that failed. Ids
    // are checked in a fixed order, so when several are missing only the first in that order is
    // reported. For example, if both star and tools are absent, the message names star.
    missingId: {
      id = R.id.battery_level;
      // ViewBindings.findChildViewById searches rootView's children for the id and gives null when
      // nothing matches.
      TextView batteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevel == null) {
        break missingId;
      }

      id = R.id.btn_bluetooth;
      DeviceControlBarButton btnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_charge;
      DeviceControlBarButton btnCharge = ViewBindings.findChildViewById(rootView, id);
      if (btnCharge == null) {
        break missingId;
      }

      id = R.id.btn_travel_mode;
      DeviceControlBarButton btnTravelMode = ViewBindings.findChildViewById(rootView, id);
      if (btnTravelMode == null) {
        break missingId;
      }

      id = R.id.device;
      ImageView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.edit_foot;
      LinearLayout editFoot = ViewBindings.findChildViewById(rootView, id);
      if (editFoot == null) {
        break missingId;
      }

      id = R.id.edit_led;
      LinearLayout editLed = ViewBindings.findChildViewById(rootView, id);
      if (editLed == null) {
        break missingId;
      }

      id = R.id.edit_location;
      LinearLayout editLocation = ViewBindings.findChildViewById(rootView, id);
      if (editLocation == null) {
        break missingId;
      }

      id = R.id.edit_name;
      LinearLayout editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.edit_scale_factor;
      LinearLayout editScaleFactor = ViewBindings.findChildViewById(rootView, id);
      if (editScaleFactor == null) {
        break missingId;
      }

      id = R.id.firmware_available_container;
      // Fetched as a plain View because it is only needed to build the nested binding on the next
      // line.
      View firmwareAvailableContainer = ViewBindings.findChildViewById(rootView, id);
      if (firmwareAvailableContainer == null) {
        break missingId;
      }
      // The found view goes to FirmwareAvailableContainerBinding.bind, and only its result is
      // kept. That call runs before any of the later lookups here.
      FirmwareAvailableContainerBinding binding_firmwareAvailableContainer = FirmwareAvailableContainerBinding.bind(firmwareAvailableContainer);

      id = R.id.firmware_version;
      TextView firmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (firmwareVersion == null) {
        break missingId;
      }

      id = R.id.foot;
      TextView foot = ViewBindings.findChildViewById(rootView, id);
      if (foot == null) {
        break missingId;
      }

      id = R.id.last_sync;
      TextView lastSync = ViewBindings.findChildViewById(rootView, id);
      if (lastSync == null) {
        break missingId;
      }

      id = R.id.last_sync_label;
      TextView lastSyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncLabel == null) {
        break missingId;
      }

      id = R.id.led;
      TextView led = ViewBindings.findChildViewById(rootView, id);
      if (led == null) {
        break missingId;
      }

      id = R.id.led_button;
      DeviceControlBarButton ledButton = ViewBindings.findChildViewById(rootView, id);
      if (ledButton == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.root;
      SwipeRefreshLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.scale_factor;
      TextView scaleFactor = ViewBindings.findChildViewById(rootView, id);
      if (scaleFactor == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.serial_no;
      TextView serialNo = ViewBindings.findChildViewById(rootView, id);
      if (serialNo == null) {
        break missingId;
      }

      id = R.id.serial_no_title;
      TextView serialNoTitle = ViewBindings.findChildViewById(rootView, id);
      if (serialNoTitle == null) {
        break missingId;
      }

      id = R.id.star;
      ImageButton star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      id = R.id.storage;
      TextView storage = ViewBindings.findChildViewById(rootView, id);
      if (storage == null) {
        break missingId;
      }

      id = R.id.tools;
      LinearLayout tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      id = R.id.warning_banner;
      View warningBanner = ViewBindings.findChildViewById(rootView, id);
      if (warningBanner == null) {
        break missingId;
      }
      // Last step before construction; control reaches it only after every lookup above has
      // succeeded.
      DeviceInfoWarningBannerBinding binding_warningBanner = DeviceInfoWarningBannerBinding.bind(warningBanner);

      // Reached only when every lookup found its view, so every argument is non-null. The cast
      // assumes the layout's top element is a LinearLayout.
      return new FragmentDeviceInfoV15Binding((LinearLayout) rootView, batteryLevel, btnBluetooth,
          btnCharge, btnTravelMode, device, editFoot, editLed, editLocation, editName,
          editScaleFactor, binding_firmwareAvailableContainer, firmwareVersion, foot, lastSync,
          lastSyncLabel, led, ledButton, location, name, root, scaleFactor, scrollView, serialNo,
          serialNoTitle, star, storage, tools, binding_warningBanner);
    }
    // Runs only after a break, because the block otherwise returns. getResourceName turns the int
    // id into its package:type/entry name; a missing star, for example, gives a name ending in
    // id/star.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that name, so the thrown text identifies exactly
    // which view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
