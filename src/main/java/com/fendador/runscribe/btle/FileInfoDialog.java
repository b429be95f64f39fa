/*
 * Asks the user for a file index and returns it to the fragment that opened the dialog. The index
 * field starts at 0. On submit, the text is parsed as an integer and delivered by calling the
 * target fragment's onActivityResult directly, with the SUCCESS code and the index under
 * EXTRA_FILE_INDEX. A target fragment must be set before the dialog is shown.
 */
package com.fendador.runscribe.btle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fendador.runscribe.databinding.BtUtilFileInfoBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class FileInfoDialog extends BaseDialogFragment<BtUtilFileInfoBinding> {
    public static final String EXTRA_FILE_INDEX = "extra_file_index";
    public static final int SUCCESS = 1;

    public static FileInfoDialog newInstance() {
        FileInfoDialog dialog = new FileInfoDialog();
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.fileIndex.setText("0");
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel.setOnClickListener(view -> {
            dismiss();
        });
        binding.submit.setOnClickListener(view -> {
            Intent data = new Intent();
            try {
                data.putExtra(EXTRA_FILE_INDEX, Integer.parseInt(binding.fileIndex.getText().toString()));
                getTargetFragment().onActivityResult(getTargetRequestCode(), SUCCESS, data);
                dismiss();

            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "Invalid mDateSeconds or time.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected BtUtilFileInfoBinding getViewBinding() {
        return BtUtilFileInfoBinding.inflate(getLayoutInflater());
    }
}
