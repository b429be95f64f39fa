/*
 * Builds and shows the rows of a navigation drawer in a RecyclerView: fixed menu options, a
 * profile row, one row per user device and add-device rows. refreshMenu rebuilds the row list and
 * the device map (keyed by serial number) from scratch. It then starts two asynchronous loads
 * whose main-thread callbacks edit rows in place and call notifyDataSetChanged: one for the stored
 * user profile and one, for connected devices, for whether a firmware update exists.
 * onCreateViewHolder picks a holder class from each row's item type. Clicks on option rows are
 * posted to the app bus as events, while a shared SelectionModel tracks the highlighted position
 * and calls back into onPositionSelected.
 */
package com.fendador.runscribe.activity.view;

import io.reactivex.Observable;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.event.NavigationItemSelectedEvent;
import com.fendador.runscribe.activity.event.SignOutRequestEvent;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.ItemDrawerDividerBinding;
import com.fendador.runscribe.databinding.ItemDrawerHeaderBinding;
import com.fendador.runscribe.databinding.ItemDrawerOptionBinding;
import com.fendador.runscribe.databinding.ItemDrawerProfileBinding;
import com.fendador.runscribe.databinding.ItemDrawerSubheaderBinding;
import com.fendador.runscribe.databinding.ItemRunscribeDeviceBinding;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.model.MenuDevice;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.FirmwareService;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SelectionModel.Listener so that the model built in the field below can ask this
 * adapter to redraw rows when the selected position moves.
 */
public class NavigationRecyclerAdapter extends RecyclerView.Adapter<AbstractViewHolder> implements SelectionModel.Listener {


    private static final Logger LOG = LoggerFactory.getLogger(NavigationRecyclerAdapter.class);
    private FirmwareService mFirmwareService;
    /**
     * Rows in display order; each row's getItemType chooses its view holder, and positions in this
     * list are the positions SelectionModel tracks.
     */
    private List<RecyclerViewItem> mNavigationDrawerItems = new ArrayList<>();
    /**
     * Device rows keyed by serial number; each value is also an element of mNavigationDrawerItems,
     * so changes to its MenuDevice show up once the adapter is notified. Asynchronous firmware
     * callbacks look rows up here instead of keeping the item they started with.
     */
    private HashMap<String, RunscribeNavigationDrawerItem> mDeviceDrawerItems = new HashMap<>();

    /**
     * Passes this adapter as listener, so selection changes arrive in onPositionSelected.
     */
    private final SelectionModel mSelectionModel = new SelectionModel(this);
    /**
     * Last profile loaded from the database; it survives refreshMenu so the profile row can be
     * added at once, and updateProfileInfo compares each new load against it.
     */
    private UserProfile currentUserProfile;

    /**
     * Holder for item type 0; bindTo ignores the row, so its text only changes through setEmail.
     */
    public static class DrawerHeaderViewHolder extends AbstractViewHolder {

        private final ItemDrawerHeaderBinding binding;

        @Override
        public void bindTo(Object obj) {

        }

        public DrawerHeaderViewHolder(final ItemDrawerHeaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Sign-out is requested by posting an event on the app bus rather than handled here.
            binding.logout.setOnClickListener(view -> {
                RunscribeApp.getBus().post(new SignOutRequestEvent());
            });
        }

        public void setEmail(String email) {
            binding.email.setText(email);
        }
    }

    /**
     * Shared by the option and subheader holders; the icon and subtitle views may be null and are
     * then skipped.
     */
    public static class NavDrawerItemBinder {
        private final View itemView;
        private final ImageView rowIcon;
        private final TextView rowLabel;
        private final TextView rowLabelSubtitle;

        public NavDrawerItemBinder(View itemView, ImageView rowIcon, TextView rowLabel, TextView rowLabelSubtitle) {
            this.itemView = itemView;
            this.rowIcon = rowIcon;
            this.rowLabel = rowLabel;
            this.rowLabelSubtitle = rowLabelSubtitle;
        }

        private void renderTitles(NavigationDrawerItem item) {
            rowLabel.setText(item.getTitleRes());
            // The colour is reset to white on every bind because a recycled view may still carry
            // the gray that bind sets for add-device rows.
            rowLabel.setTextColor(Color.WHITE);
            if (rowLabelSubtitle != null) {
                if (item.hasSubtitle()) {
                    // A subtitle resource id above zero wins over a plain subtitle string; with no
                    // subtitle the view is GONE, so the row collapses to one line.
                    if (item.getSubtitleRes() > 0)
                        rowLabelSubtitle.setText(item.getSubtitleRes());
                    else rowLabelSubtitle.setText(item.getSubtitle());
                    rowLabelSubtitle.setVisibility(View.VISIBLE);
                } else rowLabelSubtitle.setVisibility(View.GONE);
            }
        }

        public void bind(NavigationDrawerItem item) {
            renderTitles(item);
            // An icon resource of -1 means no icon, so the image view is left untouched.
            if (item.getIconRes() != -1 && rowIcon != null)
                rowIcon.setImageResource(item.getIconRes());
            int targetVisibility = item.isVisible() ? View.VISIBLE : View.GONE;
            // Visibility is written only when it differs from the current value.
            if (itemView.getVisibility() != targetVisibility)
                itemView.setVisibility(targetVisibility);

            // Each of the four add-device rows gets the weirdGray label colour, overriding the
            // white set in renderTitles.
            if (item.getId() == R.id.menu_option_add_left_device) {
                rowLabel.setTextColor(itemView.getResources().getColor(R.color.weirdGray));
            }
            if (item.getId() == R.id.menu_option_add_right_device) {
                rowLabel.setTextColor(itemView.getResources().getColor(R.color.weirdGray));
            }
            if (item.getId() == R.id.menu_option_add_device) {
                rowLabel.setTextColor(itemView.getResources().getColor(R.color.weirdGray));
            }
            if (item.getId() == R.id.menu_option_add_sacral_device) {
                rowLabel.setTextColor(itemView.getResources().getColor(R.color.weirdGray));
            }
        }

    }

    /**
     * Holder for item type 3; it has only a label, so the binder gets null icon and subtitle
     * views.
     */
    public static class SubheaderViewHolder extends AbstractViewHolder {

        private final NavDrawerItemBinder mItemBinder;

        public SubheaderViewHolder(ItemDrawerSubheaderBinding binding) {
            super(binding.getRoot());
            mItemBinder = new NavDrawerItemBinder(binding.getRoot(), null, binding.rowLabel, null);
        }

        @Override
        public void bindTo(Object obj) {
            // Casts without checking, so the row at this position must be a NavigationDrawerItem.
            mItemBinder.bind((NavigationDrawerItem) obj);
        }
    }

    /**
     * Holder for item type 4; nothing is bound.
     */
    public static class DividerViewHolder extends AbstractViewHolder {

        public DividerViewHolder(ItemDrawerDividerBinding binding) {
            super(binding.getRoot());
        }

        @Override
        public void bindTo(Object obj) {

        }
    }

    /**
     * Default holder for option rows; it keeps the bound item so that a click can report which
     * option was chosen.
     */
    public static class NavigationDrawerItemViewHolder extends SelectableViewHolder {

        private final NavDrawerItemBinder mItemBinder;
        private NavigationDrawerItem mNavItem;

        public NavigationDrawerItemViewHolder(ItemDrawerOptionBinding binding, SelectionModel selectionModel) {
            super(binding.getRoot(), selectionModel);
            mItemBinder = new NavDrawerItemBinder(binding.getRoot(), binding.rowIcon, binding.rowLabel, binding.rowLabelSubtitle);
        }

        @Override
        protected boolean allowReclicks() {
            // True only while bound to the generic add-device row; SelectableViewHolder decides
            // what the flag does.
            return mNavItem != null && mNavItem.getId() == R.id.menu_option_add_device;
        }

        @Override
        public void bindTo(Object obj) {
            // Kept for onClick and allowReclicks.
            mNavItem = (NavigationDrawerItem) obj;
            mItemBinder.bind(mNavItem);
        }

        @Override
        public void onClick(View v) {
            // A click before the first bind posts nothing; the event goes out before the base
            // class handles the selection.
            if (mNavItem != null)
                RunscribeApp.getBus().post(new NavigationItemSelectedEvent(mNavItem));
            super.onClick(v);
        }
    }

    /**
     * The firmware service is used only by updateDevices, for asynchronous update checks.
     */
    public NavigationRecyclerAdapter(FirmwareService mFirmwareService) {
        this.mFirmwareService = mFirmwareService;
    }

    /**
     * Appends the row to the end of the list and registers the same object under the device's
     * serial number.
     */
    private RunscribeNavigationDrawerItem addDeviceToNavDrawer(UserDevice device, RunscribeService runscribeService) {
        RunscribeNavigationDrawerItem item = new RunscribeNavigationDrawerItem(createMenuDevice(device, runscribeService));
        mDeviceDrawerItems.put(device.getSerialNumber(), item);
        mNavigationDrawerItems.add(item);
        return item;
    }

    private MenuDevice createMenuDevice(UserDevice device, RunscribeService runscribeService) {
        MenuDevice menuDevice = new MenuDevice(device);
        // The state is a snapshot read from the service now; it changes only when the row's
        // MenuDevice is rebuilt.
        menuDevice.setState(getDeviceState(menuDevice.getAddress(), runscribeService));
        // Starts false; updateDevices, refreshItem or a later firmware callback set the real
        // value.
        menuDevice.setFirmwareUpdateAvailable(false);
        return menuDevice;
    }

    /**
     * The lookup is done at call time, and the result is wrapped with Observable.just so it can be
     * chained with the firmware service's observable.
     */
    private Observable<FirmwareInfo> getDeviceFirmwareInfo(final UserDevice device, final RunscribeService runscribeService) {
        final Logger logger = NavigationRecyclerAdapter.LOG;
        logger.info("Getting the firmware version info for device {}", device.getSerialNumber());

        // check the actual service to make sure we are using a connected device to read
        // the firmware version
        logger.info("RunScribe service is ready. Checking to see if device is connected to read firmware directly from device.");
        final ScribeDevice connectedDeviceRef
                = runscribeService.getConnectedDevice(device.getAddress() != null ? device.getAddress() : "");

        // A connected device reports its own firmware and hardware versions; otherwise the values
        // stored on the UserDevice are used, with the hardware version parsed from its string.
        if (connectedDeviceRef != null) {
            logger.info("Firmware version from device is {}", connectedDeviceRef.getFirmwareVersion());
            return Observable.just(new FirmwareInfo(connectedDeviceRef.getFirmwareVersion(), null, connectedDeviceRef.getHardwareVersion()));
        } else {
            final HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(device.getHardwareVersion());
            logger.info("Device does not appear to be connected. Using cached device. Firmware version from cached device is {}, hardware v{}", device.getFirmwareVersion(), hardwareVersion.getVersion());
            return Observable.just(new FirmwareInfo(device.getFirmwareVersion(), null, hardwareVersion));
        }
    }

    /**
     * A null address counts as DISCONNECTED without asking the service.
     */
    private DeviceState getDeviceState(String address, RunscribeService runscribeService) {
        if (address != null && runscribeService.isConnected(address)) {
            return DeviceState.CONNECTED;
        }
        return DeviceState.DISCONNECTED;
    }

    /**
     * Rebuilds the MenuDevice from fresh data but carries over the earlier firmware-update flag,
     * which createMenuDevice would otherwise reset to false, so the row keeps that flag until a
     * new check answers.
     */
    private void refreshItem(RunscribeNavigationDrawerItem navigationDrawerItem, UserDevice device, RunscribeService runscribeService) {
        MenuDevice menuDevice = createMenuDevice(device, runscribeService);
        menuDevice.setFirmwareUpdateAvailable(navigationDrawerItem.getDevice().isFirmwareUpdateAvailable());
        navigationDrawerItem.setMenuDevice(menuDevice);
    }

    /**
     * For each device this creates or refreshes its row, sets the DMP calibration flag and settles
     * the firmware-update flag, either at once or through an asynchronous check. Only refreshMenu
     * calls this, right after clearing mDeviceDrawerItems, so the refresh branch is taken only
     * when the same serial number appears twice in the list.
     */
    private void updateDevices(List<UserDevice> devices, RunscribeService runscribeService) {
        if (devices == null) {
            // A null list is treated as empty, so only the final notifyDataSetChanged runs.
            devices = Collections.emptyList();
        }
        for (final UserDevice device : devices) {
            LOG.info("Adding device to left menu - {}", device.getSerialNumber());
            RunscribeNavigationDrawerItem runscribeNavigationDrawerItem = mDeviceDrawerItems.get(device.getSerialNumber());
            if (runscribeNavigationDrawerItem == null) {
                //add device to menu
                runscribeNavigationDrawerItem = addDeviceToNavDrawer(device, runscribeService);
            } else {
                refreshItem(runscribeNavigationDrawerItem, device, runscribeService);
            }

            // Calibration is flagged only when the setting enables the alert and the service
            // reports that the device needs it; a device without an address never gets the flag.
            boolean dmpCalibrationPopupSettings = ConfigurationManager.getInstance().showDMPCalibrationAlert();
            boolean dmpCalibrationDevice = device.getAddress() != null ? runscribeService.isDMPCalibrationRequiredForDevice(device.getAddress()) : false;
            runscribeNavigationDrawerItem.getDevice().setNeedDMPCalibration(dmpCalibrationPopupSettings && dmpCalibrationDevice);

            if (device.getAddress() != null && runscribeService.isConnected(device.getAddress())) {
                // Without a stored hardware version no check is made, and continue skips the
                // asynchronous step; the notify after the loop still runs.
                if (device.getHardwareVersion() == null) {
                    //we dont know if the firmware should be updated
                    runscribeNavigationDrawerItem.getDevice().setFirmwareUpdateAvailable(false);
                    continue;
                }
                final HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(device.getHardwareVersion());
                // The chain reads the firmware info, asks the firmware service with the address,
                // that info and the hardware version, then delivers the Boolean on the main
                // thread.
                getDeviceFirmwareInfo(device, runscribeService)
                        .flatMap(firmwareInfo -> mFirmwareService.isFirmwareUpdateAvailable(device.getAddress(), firmwareInfo, hardwareVersion))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CustomFullObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean isFirmwareUpdateAvailable) {
                                // Looks the row up again by serial number because refreshMenu may
                                // have cleared and rebuilt the map before this answer arrives; if
                                // the serial is gone, the result is dropped.
                                RunscribeNavigationDrawerItem runscribeNavigationDrawerItem = mDeviceDrawerItems.get(device.getSerialNumber());
                                if (runscribeNavigationDrawerItem != null) {
                                    runscribeNavigationDrawerItem.getDevice().setFirmwareUpdateAvailable(isFirmwareUpdateAvailable);
                                    // A full refresh is issued because the row's position is not
                                    // tracked here.
                                    NavigationRecyclerAdapter.this.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are only logged; the flag keeps the value it had when the
                                // check started.
                                LOG.error("Error reading cached v{} firmware info when updating the nav drawer", hardwareVersion != null ? hardwareVersion.getVersion() : "(unknown)");
                            }

                        });
            } else {
                //we dont know if the firmware should be updated
                runscribeNavigationDrawerItem.getDevice().setFirmwareUpdateAvailable(false);
            }
        }

        // One notify covers all synchronous changes; each asynchronous result notifies again when
        // it arrives.
        this.notifyDataSetChanged();
    }

    /**
     * Loads the selected user's profile asynchronously and puts it into the profile row at index
     * 1, adding that row if it is absent. Nothing is written when the loaded profile matches the
     * cached one.
     */
    private void updateProfileInfo() {

        UserProfileDAO userProfileDAO = new UserProfileDAO();
        userProfileDAO.findUserProfile(Session.get().getSelectedUser().getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserProfile>() {

                    private boolean userProfileDiff(UserProfile userProfile, UserProfile currentUserProfile) {
                        // Compares email (a runner without login has none), name, height, weight
                        // and stride rate threshold. The name of the new profile must be non-null.
                        return !(java.util.Objects.equals(userProfile.getEmail(), currentUserProfile.getEmail())
                                && userProfile.getName().equals(currentUserProfile.getName())
                                && userProfile.getHeightCm() == currentUserProfile.getHeightCm()
                                && userProfile.getWeightKg() == currentUserProfile.getWeightKg()
                                && userProfile.getStrideRateThreshhold() == currentUserProfile.getStrideRateThreshhold());

                    }

                    @Override
                    public void onNext(UserProfile userProfile) {
                        // A first load counts as a change, so the row is created or updated and
                        // the adapter notified even though the cache was just filled.
                        boolean userProfileDiff = true;

                        if (currentUserProfile == null) {
                            currentUserProfile = userProfile;
                        } else {
                            userProfileDiff = userProfileDiff(userProfile, currentUserProfile);
                        }

                        if (userProfileDiff) {
                            currentUserProfile = userProfile;
                            // Dashboard is always at index 0, so index 1 holds the profile row
                            // whenever refreshMenu added one. refreshMenu adds at least three rows
                            // before calling this method, so index 1 is in bounds. Without a
                            // profile row, a new one is inserted at index 1.
                            if (mNavigationDrawerItems.get(1) instanceof ProfileNavigationDrawerItem) {
                                // Updates the existing row in place; the holder shows the change
                                // after notifyDataSetChanged.
                                ProfileNavigationDrawerItem profileNavigationDrawerItem = (ProfileNavigationDrawerItem) mNavigationDrawerItems.get(1);
                                profileNavigationDrawerItem.setUserProfile(userProfile);
                                profileNavigationDrawerItem.setEmail(userProfile.getEmail());
                            } else {
                                ProfileNavigationDrawerItem profileNavDrawerItem = new ProfileNavigationDrawerItem(R.id.menu_option_profile,
                                        R.string.menu_option_profile,
                                        R.drawable.ic_profile,
                                        userProfile);
                                // Inserting shifts every later row, including device rows, down by
                                // one position.
                                mNavigationDrawerItems.add(1, profileNavDrawerItem);
                            }
                            NavigationRecyclerAdapter.this.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the drawer keeps whatever profile row it already had.
                        LOG.error("Error reading user profile from the database. Skip updating navigation drawer");

                    }
                });

    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, RunscribeNavigationDrawerItem> getDeviceDrawerItems() {
        return mDeviceDrawerItems;
    }

    @Override
    public int getItemCount() {
        return mNavigationDrawerItems.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The row's own type code picks the holder in onCreateViewHolder;
        // ProfileNavigationDrawerItem reports 6.
        return mNavigationDrawerItems.get(position).getItemType();
    }

    /**
     * Returns the live list; a caller that changes it must notify the adapter.
     */
    public List<RecyclerViewItem> getNavigationDrawerItems() {
        return mNavigationDrawerItems;
    }

    @Override
    public void onPositionSelected(int oldPosition, int newPosition) {
        // A negative old position means nothing was selected before, so only the new row is
        // redrawn.
        if (oldPosition >= 0) notifyItemChanged(oldPosition);
        notifyItemChanged(newPosition);
    }

    /**
     * Rebuilds every row in this order: Dashboard, the profile row when a profile is cached, Real
     * time when signed in, the dev utility row for signed-in admins, Settings and a divider.
     * Signed-in users then get one row per device, left, right and optional sacral pod rows unless
     * the selected user is the admin user, and finally the add-device row.
     */
    public void refreshMenu(List<UserDevice> devices, RunscribeService runscribeService) {

        mNavigationDrawerItems.clear();
        // After clearing, any pending firmware callback applies to whichever row now holds the
        // same serial, or to none.
        mDeviceDrawerItems.clear();

        mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_dashboard,
                R.string.menu_option_dashboard,
                R.drawable.ic_dashboard));

        if (currentUserProfile != null) {
            ProfileNavigationDrawerItem profileNavDrawerItem = new ProfileNavigationDrawerItem(R.id.menu_option_profile,
                    R.string.menu_option_profile,
                    R.drawable.ic_profile,
                    currentUserProfile);
            profileNavDrawerItem.setEmail(currentUserProfile.getEmail());
            mNavigationDrawerItems.add(profileNavDrawerItem);
        }

        User user = Session.get().getSelectedUser();
        // Signed in means the auth token is non-null and non-empty.
        boolean signedIn = user.getAuthToken() != null && !user.getAuthToken().isEmpty();

        if (signedIn) {
            mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_real_time,
                    R.string.menu_option_real_time,
                    R.drawable.ic_line_chart));
        }

        // The dev utility row also needs admin permission from RunscribeService.
        if (signedIn && RunscribeService.userHasAdminPermission()) {
            mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_dev_util,
                    R.string.menu_option_dev_util,
                    R.drawable.ic_bluetooth_connected_white_36dp)
                    .withSubtitle(R.string.menu_option_dev_util_subtitle));
        }

        mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_settings,
                R.string.menu_option_settings,
                R.drawable.ic_gear));

        mNavigationDrawerItems.add(NavigationDrawerItem.dividerItem());

        // Started before the signed-in check, so the profile row is filled in for signed-out users
        // too; it runs asynchronously and may insert at index 1 after this method returns.
        updateProfileInfo();

        // Signed-out users see no device or add-device rows.
        if (!signedIn) {
            notifyDataSetChanged();
            return;
        }

        updateDevices(devices, runscribeService);

        User adminUser = Session.get().getAdminUser();
        // The pod selection rows appear only when the selected user's id differs from the admin
        // user's id.
        if (!user.getUserId().equals(adminUser.getUserId())) {
            mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_add_left_device,
                    R.string.select_left_pod,
                    R.drawable.ic_runscribe_add));

            mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_add_right_device,
                    R.string.select_right_pod,
                    R.drawable.ic_runscribe_add));

            if (RunscribeService.userHasSacralPermission()) {
                mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_add_sacral_device,
                        R.string.select_sacral_pod,
                        R.drawable.ic_runscribe_add));
            }
        }


        // Added for every signed-in user, after all device rows.
        mNavigationDrawerItems.add(new NavigationDrawerItem(R.id.menu_option_add_device,
                R.string.add_device_label,
                R.drawable.ic_runscribe_add));

        this.notifyDataSetChanged();
    }

    public void setSelectedByMenuOptionId(int id) {

        // Selects the first row whose id matches; with no match the selection is left unchanged.
        for (int i = 0; i < mNavigationDrawerItems.size(); i++) {
            RecyclerViewItem itemAtI = mNavigationDrawerItems.get(i);
            if (itemAtI instanceof NavigationDrawerItem) {
                if (((NavigationDrawerItem) itemAtI).getId() == id) {
                    setSelectedPosition(i);
                    break;
                }
            }
        }
    }

    public void setSelectedPosition(int position) {
        mSelectionModel.setSelectedPosition(position);
    }


    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        // Each holder casts the row itself; the divider and header holders ignore it.
        holder.bindTo(mNavigationDrawerItems.get(position));
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        AbstractViewHolder viewHolder;

        // Codes match each row's getItemType: 2 gives RunscribeDeviceViewHolder, 4 divider, 3
        // subheader, 0 header, 6 ProfileViewHolder, and any other code the plain option holder.
        switch (viewType) {
            case 2:
                ItemRunscribeDeviceBinding runscribeDeviceBinding = ItemRunscribeDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new RunscribeDeviceViewHolder(runscribeDeviceBinding, mSelectionModel);
                break;
            case 4:
                ItemDrawerDividerBinding itemDrawerDividerBinding = ItemDrawerDividerBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new DividerViewHolder(itemDrawerDividerBinding);
                break;
            case 3:
                ItemDrawerSubheaderBinding itemDrawerSubheaderBinding = ItemDrawerSubheaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new SubheaderViewHolder(itemDrawerSubheaderBinding);
                break;
            case 0:
                ItemDrawerHeaderBinding itemDrawerHeaderBinding = ItemDrawerHeaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new DrawerHeaderViewHolder(itemDrawerHeaderBinding);
                break;
            case 6:
                ItemDrawerProfileBinding itemDrawerProfileBinding = ItemDrawerProfileBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new ProfileViewHolder(itemDrawerProfileBinding, mSelectionModel);
                break;
            default:
                ItemDrawerOptionBinding itemDrawerOptionBinding = ItemDrawerOptionBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                viewHolder = new NavigationDrawerItemViewHolder(itemDrawerOptionBinding, mSelectionModel);
                break;
        }

        return viewHolder;
    }


}
