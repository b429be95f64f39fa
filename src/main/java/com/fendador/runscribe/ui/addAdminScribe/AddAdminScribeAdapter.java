/*
 * Shows admin devices as a list of icons, each drawn from the device's LED colour and parsed
 * hardware version, and passes a tapped device to the registered listener. For every bound row it
 * also asks the local device store whether the device already exists and, on the main thread,
 * shows a badge tinted in the device colour when it does. The context is captured when a holder is
 * created and is then used by bind. Calling setAdminDevices replaces the list and redraws every
 * row.
 */
package com.fendador.runscribe.ui.addAdminScribe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.AddAdminPodsItemBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.HardwareVersion;

import java.util.List;

public class AddAdminScribeAdapter extends RecyclerView.Adapter<AddAdminScribeAdapter.ViewHolder> {
    /**
     * Null until setAdminDevices is called; getItemCount reports zero rows until then.
     */
    private List<UserDevice> adminDevices;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(UserDevice item);
    }

    public AddAdminScribeAdapter.OnItemClickListener listener;

    @NonNull
    @Override
    public AddAdminScribeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AddAdminPodsItemBinding binding =
                AddAdminPodsItemBinding.inflate(
                        LayoutInflater.from(parent.getContext()),
                        parent,
                        false
                );
        // Kept so bind can build drawables and colours, and always set before any holder of this
        // adapter binds.
        context = parent.getContext();
        return new AddAdminScribeAdapter.ViewHolder(binding);

    }

    @Override
    public void onBindViewHolder(@NonNull AddAdminScribeAdapter.ViewHolder holder, int position) {
        holder.bind(adminDevices.get(position));
    }

    @Override
    public int getItemCount() {
        return adminDevices == null ? 0 : adminDevices.size();
    }

    public void setAdminDevices(List<UserDevice> adminDevices) {
        this.adminDevices = adminDevices;
        // The whole list is swapped, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final AddAdminPodsItemBinding binding;
        /**
         * Records which device the row currently shows, so a late existence result for a recycled
         * row can be recognised and dropped.
         */
        private UserDevice boundDevice;

        public void bind(UserDevice device) {
            boundDevice = device;
            // Hidden at the start of each bind so a recycled row does not keep the previous
            // device's badge while the new lookup is pending.
            binding.copiedIcon.setVisibility(View.GONE);
            // The icon depends on the parsed hardware version, so rows without one are left cleared.
            if (device != null && device.getHardwareVersion() != null) {
                // A third of the physical screen width in pixels, so a 1080 px wide screen gives a
                // minimum of 360 px.
                binding.rlView.setMinimumWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 3);

                binding.ivDeviceIcon.setImageDrawable(LedColorUtils.getRunscribeDrawable(context, device.getLedColor(), HardwareVersion.fromVersionString(device.getHardwareVersion())));

                binding.ivDeviceIcon.setOnClickListener(v -> {
                    listener.onItemClick(device);
                });

                // A fresh DAO is used per bind, and its answer is delivered on the main thread
                // because it touches views.
                new UserDeviceDAO().isUserDeviceExists(device.getSerialNumber())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CustomFullObserver<>() {

                            @Override
                            public void onNext(Boolean isUserDeviceExists) {
                                // Reference comparison: if the holder was rebound to another
                                // device before this answer arrived, the result belongs to a stale
                                // row.
                                if (boundDevice != device) {
                                    return;
                                }
                                if(isUserDeviceExists){
                                    // mutate gives this view its own drawable state, so the tint
                                    // does not spread to other badges sharing the same background,
                                    // and SRC_IN keeps the shape while replacing its colour.
                                    binding.copiedIcon.getBackground().mutate().setColorFilter(LedColorUtils.getColorHex(context, device.getLedColor(), false), PorterDuff.Mode.SRC_IN);
                                    binding.copiedIcon.setVisibility(View.VISIBLE);
                                } else {
                                    binding.copiedIcon.setVisibility(View.GONE);
                                }
                            }
                        });
            } else {
                // Clears both image and click handler so a recycled row cannot show or act on the
                // previous device.
                binding.ivDeviceIcon.setImageDrawable(null);
                binding.ivDeviceIcon.setOnClickListener(null);
            }
        }

        private ViewHolder(AddAdminPodsItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
