/*
 * Shows the devices passed in through the launching intent as a checkable list, and when the
 * complete button is pressed it deletes the checked ones from the server and saves the rest
 * locally. onCreate reads the list into scribes, starts an empty selectedScribes and builds the
 * adapter. Row taps and direct checkbox taps both keep selectedScribes in step with the check
 * marks and relabel the button through updatePrimaryButton. The click handler drops each selected
 * device from scribes after starting its delete, saves whatever remains through the
 * RunscribeService taken from mRunscribeServiceSubject, asks it to connect all devices and
 * finishes.
 */
package com.fendador.runscribe.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import retrofit2.Response;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.FragmentDetectedServerDevicesBinding;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.ApiResult;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectedServerDevicesActivity extends ScribeServiceActivity<FragmentDetectedServerDevicesBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(DetectedServerDevicesActivity.class);
    /**
     * Bundle key under which create stores the device list and onCreate reads it back.
     */
    private static final String SCRIBES_KEY = "scribes_key";

    /**
     * Devices shown in the list; the complete handler shrinks it down to the ones that are kept
     * and saved.
     */
    private ArrayList<ServerDevice> scribes;
    /**
     * Devices currently checked; a non-empty list switches the button to remove mode and marks
     * those devices for deletion on the server.
     */
    private ArrayList<ServerDevice> selectedScribes;
    private ServerDeviceAdapter adapter;

    public static Intent create(ArrayList<ServerDevice> scribes, Context context) {
        Intent intent = new Intent(context, DetectedServerDevicesActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SCRIBES_KEY, scribes);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void initOnClickListeners() {
        binding.completeButton.setOnClickListener(v -> {
            final ProgressDialog progressDialog = new ProgressDialog(DetectedServerDevicesActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, so a tap outside cannot dismiss the spinner while the handler runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

            if(selectedScribes.size() > 0) {
                final RunscribeApiService runscribeApiService = RunscribeApiManager.getApiService();
                for(final ServerDevice selectedDevice : selectedScribes) {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "User wants to remove the server scribe {} with ID {}", selectedDevice.serial, selectedDevice.id);
                    // Each delete is subscribed on an io scheduler thread and its success or
                    // failure is only logged; the loop does not wait for the response before
                    // moving on.
                    runscribeApiService.deleteScribe(selectedDevice.id)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new CustomFullObserver<Response<ApiResult>>() {
                                @Override
                                public void onNext(Response<ApiResult> apiResultApiResponse) {
                                    LOG.info("Removed server scribe {} with ID {}", selectedDevice.serial, selectedDevice.id);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("Error removing server scribe {} with ID {}", selectedDevice.serial, selectedDevice.id);
                                }
                            });
                    // Removing here makes the save loop below skip every selected device. Example:
                    // with A, B and C listed and B checked, a delete is requested for B and only A
                    // and C are saved.
                    scribes.remove(selectedDevice);
                }
            }

            // blockingFirst holds the calling thread until the subject has emitted a service
            // instance.
            final RunscribeService rs = mRunscribeServiceSubject.blockingFirst();
            for(final ServerDevice device : scribes) {
                // One save per remaining device; the outcome of each is only logged.
                rs.saveUserDeviceFromServer(device).subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        LOG.info("Saved server scribe {} with ID {}", device.serial, device.id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error saving server scribe {} with ID {}", device.serial, device.id);
                    }
                });
            }

            rs.connectAllRunscribes();

            progressDialog.dismiss();
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the bundle written by create; this list is both the adapter's backing data and
        // the set the complete handler works on.
        scribes = getIntent().getExtras().getParcelableArrayList(SCRIBES_KEY);
        selectedScribes = new ArrayList<>();
        displayListView();
    }

    /**
     * The label names the action the complete handler will take: remove the checked devices when
     * any are selected, otherwise save all of them.
     */
    private void updatePrimaryButton() {
        if(selectedScribes.size() > 0) {
            binding.completeButton.setText(R.string.remove_selected_button);
        } else {
            binding.completeButton.setText(R.string.save_all_button);
        }
    }

    private void displayListView() {

        adapter = new ServerDeviceAdapter(
            DetectedServerDevicesActivity.this,
            R.layout.item_checkbox_title,
            scribes
        );

        ListView listView = findViewById(R.id.devices_list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServerDevice scribe = (ServerDevice) parent.getItemAtPosition(position);
                CheckBox cb = view.findViewById(R.id.checkBox);
                // A row tap flips the row's checkbox itself and then mirrors the new state into
                // selectedScribes, so the list and the check marks agree.
                cb.setChecked(!cb.isChecked());
                if(cb.isChecked()) {
                    selectedScribes.add(scribe);
                } else {
                    selectedScribes.remove(scribe);
                }
                updatePrimaryButton();
            }
        });

    }

    /**
     * Renders each device as a title and a checkbox; the check state is taken from selectedScribes
     * on every bind rather than kept in the row.
     */
    private class ServerDeviceAdapter extends ArrayAdapter<ServerDevice> {

        /**
         * Copy of the list made at construction; getView looks devices up by position in this
         * copy.
         */
        private ArrayList<ServerDevice> allDevices = new ArrayList<>();

        public ServerDeviceAdapter(Context context, int textViewResourceId, ArrayList<ServerDevice> deviceList) {
            super(context, textViewResourceId, deviceList);
            allDevices.addAll(deviceList);
        }

        private class ViewHolder {
            TextView title;
            CheckBox checkBox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A row is inflated only when no recycled view is supplied; the holder caches both
            // child views in the row's tag so later binds skip findViewById.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_checkbox_title, null);

                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);

                // Attached once per inflated row; it finds its device through the checkbox tag,
                // which getView resets on every bind, so a recycled row acts on the device it
                // currently shows.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        ServerDevice scribe = (ServerDevice) cb.getTag();
                        if(cb.isChecked()) {
                            selectedScribes.add(scribe);
                        } else {
                            selectedScribes.remove(scribe);
                        }
                        updatePrimaryButton();
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            ServerDevice device = allDevices.get(position);

            // Fallback suffix used when the serial is null or empty.
            String serialLastFour = "XXXX";
            if(device.serial != null && !device.serial.equals("")) {
                // Keeps the last four characters, e.g. serial abc1234f gives 234f, shown
                // upper-cased as 234F.
                serialLastFour = device.serial.substring(device.serial.length()-4);
            }

            String title;
            // Without a name the title is RunScribe-234F; with the name Left it becomes Left
            // (RunScribe-234F).
            if(device.name == null || device.name.equals("")) {
                title = String.format(Locale.getDefault(), "RunScribe-%s", serialLastFour.toUpperCase());
            } else {
                title = String.format(Locale.getDefault(), "%s (RunScribe-%s)", device.name, serialLastFour.toUpperCase());
            }

            holder.title.setText(title);
            holder.checkBox.setTag(device);
            // Restores the mark from selectedScribes so a recycled row does not carry over the
            // previous device's state; setChecked does not fire the click listener, so this leaves
            // the selection unchanged.
            holder.checkBox.setChecked(selectedScribes.contains(device));
            return convertView;
        }
    }

    @Override
    protected FragmentDetectedServerDevicesBinding getViewBinding() {
        return FragmentDetectedServerDevicesBinding.inflate(getLayoutInflater());
    }

    @Override
    protected Toolbar mToolbar() {
        // This and the accessors below hand over views from the toolbar layout included in this
        // screen's binding.
        return binding.toolbar.toolbar;
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
    }

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected TextView tvName() {
        return binding.toolbar.tvName;
    }

    @Override
    protected TextView tvStatus() {
        return binding.toolbar.tvStatus;
    }

    @Override
    protected Spinner mSpinner() {
        return binding.toolbar.toolbarSpinner;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected LinearLayout llProfileSwitcher() {
        return binding.toolbar.llProfileSwitcher;
    }

}
