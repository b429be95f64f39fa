/*
 * Shows a titled list of options in a dialog with a cancel button. The caller builds it with a
 * title, the options and the selected value, then registers a listener through setListener.
 * Picking a row dismisses the dialog and then reports the row's position to that listener.
 * OptionsDialogAdapter draws the list, and this dialog wraps its click callback so the dismiss
 * happens before the position is passed on.
 */
package com.fendador.runscribe.ui.optionsDialog;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fendador.runscribe.databinding.RealTimeDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

import java.util.List;

public class OptionsDialog extends BaseDialogFragment<RealTimeDialogBinding> {

    /**
     * This is not a constructor argument, so it stays unset until setListener is called, and a
     * dialog the system recreated has none.
     */
    private OptionsDialogAdapter.OnItemClickListener listener;
    private final String title;
    private final List<OptionModel> options;
    /**
     * Handed to the adapter as its selected value. The adapter compares it with each option's
     * getValue(), not with a list position.
     */
    private int selectedOption;

    /**
     * The form the system uses to recreate the dialog after a rotation. Its options and listener
     * are gone then, so it closes at once.
     */
    public OptionsDialog() {
        this(null, null, 0);
    }

    public OptionsDialog(String title, List<OptionModel> options, int selectedOption) {
        this.title = title;
        this.options = options;
        this.selectedOption = selectedOption;
    }

    private void setData() {
        OptionsDialogAdapter optionsDialogAdapter = new OptionsDialogAdapter(options, new OptionsDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dismiss();
                if (listener!=null){
                    listener.onItemClick(position);
                }
            }
        },selectedOption);
        binding.optionsRecyclerView.setAdapter(optionsDialogAdapter);
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancelBtn.setOnClickListener(v -> dismiss());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (options == null) {
            dismiss();
            return;
        }

        binding.tvDialogTitle.setText(title);

        binding.optionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        setData();
    }

    @Override
    protected RealTimeDialogBinding getViewBinding() {
        return RealTimeDialogBinding.inflate(getLayoutInflater());
    }

    public void setListener(OptionsDialogAdapter.OnItemClickListener listener){
        this.listener = listener;
    }
}
