/*
 * Shows the runner profiles in a searchable list. Tapping a row switches the active profile,
 * long-pressing a row deletes it, and menu entries open the invite screen. On resume the bound
 * service is asked to fetch runners from the server, and then the list is reloaded from the local
 * profile DAO with the admin profile placed first; the search box filters that cached list into
 * the adapter. Switching disconnects devices the new profile lacks, refreshes the config of shared
 * connected devices, and finishes the activity. onCreate must run before onCreateView, because the
 * adapter's first highlight comes from the profile loaded there.
 */
package com.fendador.runscribe.activity.runners;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.android.material.snackbar.Snackbar;
import com.fendador.runscribe.R;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.NavigationDrawerFragment;
import com.fendador.runscribe.activity.RunscribeServiceFragment;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentRunnersListBinding;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.ui.runners.InviteRunnerActivity;
import com.fendador.scribesdk.CustomFullObserver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class RunnersListFragment extends RunscribeServiceFragment<FragmentRunnersListBinding> implements NavigationDrawerFragment {
    private static final Logger LOG = LoggerFactory.getLogger(RunnersListFragment.class);
    private RunnersRecyclerAdapter runnersAdapter;
    /**
     * Loaded once in onCreate with a blocking read; only its id is used, to seed the adapter's
     * highlight.
     */
    private UserProfile mSelectedUserProfile;
    private UserProfileDAO mUserProfileDAO;
    /**
     * Last list loaded from the database, with the admin inserted at index 0. It stays null until
     * the first load, so search has no effect before then.
     */
    private List<UserProfile> runners;



    /**
     * Long-press handler: it never offers deletion for the currently selected profile or for an
     * admin profile; any other profile gets a confirmation dialog.
     */
    private final RunnersRecyclerAdapter.OnLongClickListener longClickListener = profile -> {

        final Session session = Session.get();
        if (!session.getSelectedUser().getUserId().equals(profile.getIdentifier()) && !profile.isAdminUser()) {

            String dialogMessage = getString(R.string.runners_page_delete_user_msg, profile.getName());

            new AlertDialog.Builder(getContext()).setMessage(dialogMessage)
                    .setPositiveButton(R.string.delete_title, (dialog, id) -> {
                        LOG.debug("Delete user");

                        // The server delete runs first. Only on a successful HTTP response are the
                        // local profile and its device rows removed, chained through flatMap so
                        // any failure reaches onError once.
                        RunscribeApiManager.getApiService().deleteRunner(profile.getId())
                                .flatMap(response -> {
                                    if (response.isSuccessful()) {
                                        return mUserProfileDAO.deleteUserProfile(String.valueOf(profile.getId()))
                                                .flatMap(bool -> new UserDeviceDAO().deleteUserDevicesRelatedToProfile(String.valueOf(profile.getId())));
                                    } else {
                                        // Turning an unsuccessful response into an error leaves
                                        // local data untouched while the server still holds the
                                        // runner.
                                        return io.reactivex.Observable.error(new Throwable("Couldn't delete user from the server"));
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CustomFullObserver<>() {
                                    private void updateRunnersList() {
                                        showRunnersFromDB();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LOG.error("Deleting runner error : ", e);
                                        Snackbar.make(binding.swipeRefreshLayout, R.string.runners_page_delete_user_error, 0).show();
                                    }

                                    @Override
                                    public void onNext(Boolean bool) {
                                        LOG.debug("Successfully deleted profile");
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(this::updateRunnersList);
                                            // Points the highlight back at the session's selected
                                            // user after the list reloads; parseInt throws if that
                                            // id is not numeric.
                                            runnersAdapter.setSelectedValue(Integer.parseInt(session.getSelectedUser().getUserId()));
                                        }

                                    }
                                });

                        // The dialog closes at once while the delete continues on the io scheduler
                        // and reports through the observer.
                        dialog.dismiss();

                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        LOG.debug("Cancel deleting");
                        // Cancelling also re-points the highlight at the session user before
                        // closing.
                        runnersAdapter.setSelectedValue(Integer.parseInt(session.getSelectedUser().getUserId()));
                        dialog.dismiss();
                    })
                    .show();
        } else {
            LOG.debug("Can't delete this user because it's selected or admin user");
        }
    };


    /**
     * Tap handler: nothing happens while recording is not idle. Tapping the already selected
     * profile skips the switch but still closes the page.
     */
    private final RunnersRecyclerAdapter.OnItemClickListener adapterListener = profile -> {
        if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
            DeviceControlManager.displayNotSupportedDuringRecordingAlert(getContext());
            return;
        }

        final Session session = Session.get();

        final User adminUser = session.getAdminUser();

        if (!session.getSelectedUser().getUserId().equals(profile.getIdentifier())) {
            LOG.debug("Switch to account {}", profile.getId());

            UserDeviceDAO userDeviceDAO = new UserDeviceDAO();

            // Read before setSelectedUser and compared with the same read made after it, so these
            // three steps must stay in this order. Both reads block the calling thread.
            final List<UserDevice> currentUserDevices = userDeviceDAO.listUserDevices()
                    .toList().blockingGet();

            // The admin keeps its stored User object; any other profile gets a new User built from
            // its id and token.
            if (adminUser.getUserId().equals(String.valueOf(profile.getId()))) {
                session.setSelectedUser(adminUser);
            } else {
                session.setSelectedUser(new User(String.valueOf(profile.getId()), profile.getToken()));
            }

            final List<UserDevice> newUserDevices = userDeviceDAO.listUserDevices()
                    .toList().blockingGet();

            // Devices the new profile doesn't own get disconnected, shared ones get their config updated
            List<UserDevice> shouldDisconnectDevices = new ArrayList<>();
            List<UserDevice> shouldUpdateDevices = new ArrayList<>();

            // Relies on UserDevice.equals through contains. For example, current [A, B] and new
            // [B] give disconnect [A] and update [B].
            for (UserDevice userDevice : currentUserDevices) {
                if (!newUserDevices.contains(userDevice)) {
                    shouldDisconnectDevices.add(userDevice);
                } else {
                    shouldUpdateDevices.add(userDevice);
                }
            }

            // Blocks until the service subject has emitted a bound service.
            RunscribeService service = mRunscribeServiceSubject.blockingFirst();

            if (!shouldDisconnectDevices.isEmpty()) {

                for (UserDevice disconnectedDevice : shouldDisconnectDevices) {
                    LOG.debug("Disconnect device {} while the profile switch", disconnectedDevice.getSerialNumber());

                    service.disconnect(disconnectedDevice.getAddress());
                }
            }

            if (!shouldUpdateDevices.isEmpty()) {
                for (UserDevice updatedDevice : shouldUpdateDevices) {

                    boolean isConnected = service.isConnected(updatedDevice.getAddress());
                    LOG.debug("Update device {} while the profile switch. Connected: {}", updatedDevice.getSerialNumber(), isConnected);
                    // Shared devices that are not connected are left alone.
                    if (isConnected) {
                        userDeviceDAO.copyDeviceDetailsIfExist(updatedDevice.getSerialNumber()).subscribe();
                        service.updateDeviceConfig(service.getConnectedDevice(updatedDevice.getAddress()));
                    }
                }

            }

            service.runnerProfileSwitched(profile);

            Intent intent = new Intent();
            if (getActivity() != null) {
                // Result code 1 with an empty intent is set only when a switch actually happened.
                getActivity().setResult(1, intent);
            }
        }
        closePage();

    };

    @Override
    protected FragmentRunnersListBinding getViewBinding() {
        return FragmentRunnersListBinding.inflate(getLayoutInflater());
    }

    @Override
    public int getMenuOptionId() {
        return R.menu.add_runner_menu;
    }

    @Override
    protected void initOnClickListeners() {
    }

    private void closePage() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    /**
     * Blocking lookup of the admin's profile. It is called from showRunnersFromDB's onNext on the
     * main thread.
     */
    private UserProfile getAdminUser() {
        final Session session = Session.get();
        final User admin = session.getAdminUser();
        return mUserProfileDAO.findUserProfile(admin.getUserId()).blockingFirst();
    }

    /**
     * Shows the spinner and waits for the first bound service, then asks it for runners. The
     * emitted list is ignored; the database is reloaded instead, and that reload clears the
     * spinner.
     */
    private void requestRunnersProfile() {
        binding.swipeRefreshLayout.setRefreshing(true);

        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(RunscribeService::getRunners)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Getting runners from cloud error : ", e);
                        binding.swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<UserProfile> runners) {
                        showRunnersFromDB();
                    }
                });
    }

    /**
     * Each emission replaces the cached list and the adapter contents. An error only stops the
     * spinner, so the previous rows stay visible.
     */
    private void showRunnersFromDB() {
        mUserProfileDAO.getRunners()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {


                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Getting runners from db error : ", e);
                        binding.swipeRefreshLayout.setRefreshing(false);

                    }

                    @Override
                    public void onNext(List<UserProfile> runnersList) {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        // The DAO's list is kept by reference and is also the list handed to the
                        // adapter, so the add below changes both.
                        RunnersListFragment.this.runners = runnersList;
                        // The admin profile always heads the list
                        RunnersListFragment.this.runners.add(0, getAdminUser());

                        runnersAdapter.setRunners(RunnersListFragment.this.runners);

                        runnersAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserProfileDAO = new UserProfileDAO();
        final Session session = Session.get();
        String userId = session.getSelectedUser().getUserId();
        // Blocking read on the main thread. It must find a profile, because onCreateView
        // dereferences the result.
        mSelectedUserProfile = mUserProfileDAO.findUserProfile(userId).blockingFirst();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears existing entries first, so only the entries inflated here are shown.
        menu.clear();
        inflater.inflate(R.menu.add_runners_menu, menu);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        binding.rvRunners.setLayoutManager(new LinearLayoutManager(getContext()));
        runnersAdapter = new RunnersRecyclerAdapter(adapterListener, longClickListener);
        runnersAdapter.setSelectedValue(mSelectedUserProfile.getId());
        binding.rvRunners.setAdapter(runnersAdapter);


        return view;
    }

    @Override
    protected CharSequence buildTitle() {
        return getString(R.string.runners_fragment_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.existing_user:
                LOG.debug("Add Existing User");
                // The boolean is the only difference between the two menu entries: false here and
                // true for a new user.
                InviteRunnerActivity.start(getActivity(), false);
                break;


            case R.id.new_user:
                LOG.debug("Add new User");
                InviteRunnerActivity.start(getActivity(), true);
                break;


            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches from the server each time the page resumes, for example after returning from
        // the invite screen.
        requestRunnersProfile();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the stored rows immediately, before onResume's server request completes.
        showRunnersFromDB();

        binding.swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing the query keeps the refreshed full list from being hidden behind an old
            // filter.
            binding.searchView.setQuery("", false);
            binding.searchView.clearFocus();
            requestRunnersProfile();
        });

        binding.searchView.setQueryHint("Search");

        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Case-insensitive substring match; an empty query matches every name and restores
                // the full list.
                newText = newText.toLowerCase();
                List<UserProfile> filteredList = new ArrayList<>();

                if (runners != null) {
                    for (UserProfile item : runners) {
                        if (item.getName().toLowerCase().contains(newText)) {
                            filteredList.add(item);
                        }

                    }
                    // setFilter gives the adapter a copy, so filtering never changes the cached
                    // runners list.
                    runnersAdapter.setFilter(filteredList);

                    return true;
                }

                // Reached only before the first database load has filled runners.
                return false;
            }
        });


    }

}
