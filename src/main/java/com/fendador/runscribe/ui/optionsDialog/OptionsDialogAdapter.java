/*
 * Binds each option's name into a clickable row and colours the row whose value equals the
 * selected value differently from the rest. A row click first tells the listener the row's
 * position. It then stores that option's value as the new selection and redraws every row, so the
 * highlight moves to the clicked row.
 */
package com.fendador.runscribe.ui.optionsDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ItemRealTimeDialogBinding;

import java.util.List;

public class OptionsDialogAdapter extends RecyclerView.Adapter<OptionsDialogAdapter.ViewHolder> {

    private List<OptionModel> options;
    private OnItemClickListener listener;
    private int selectedValue;
    /**
     * Taken from the parent in onCreateViewHolder, which runs before any holder is bound, so bind
     * can read colours from it.
     */
    private Context context;

    public OptionsDialogAdapter(List<OptionModel> options,  OnItemClickListener listener, int selectedValue) {
        this.options = options;
        this.listener = listener;
        this.selectedValue = selectedValue;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(options.get(position),position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemRealTimeDialogBinding binding = ItemRealTimeDialogBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        context = parent.getContext();
        return new ViewHolder(binding);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private final ItemRealTimeDialogBinding binding;

        public ViewHolder(ItemRealTimeDialogBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(OptionModel option, Integer position) {
            binding.tvOption.setText(option.getName());

            binding.llItem.setOnClickListener(v -> {
                // This call comes before the selection changes. In OptionsDialog the callback
                // dismisses the dialog, so the re-highlight below runs on a list that is already
                // closing.
                listener.onItemClick(position);
                selectedValue = option.getValue();
                notifyDataSetChanged();
            });

            // Example: with selectedValue 3, only the option whose getValue() is 3 is drawn in
            // led_white_app, and every other row is drawn in lightGray.
            boolean isSelected = option.getValue() == selectedValue;

            if (isSelected){
                binding.tvOption.setTextColor(context.getResources().getColor(R.color.led_white_app));
            }else{
                binding.tvOption.setTextColor(context.getResources().getColor(R.color.lightGray));
            }
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
