/*
 * Binds runner profiles to list rows, marks admin rows in the name text, and highlights the row
 * whose profile id equals selectedValue. Taps and long presses go to listeners supplied by the
 * caller; a tap also moves the highlight to the tapped profile and redraws every row. The caller
 * sets the list and the selection, while setFilter swaps in a copy of a filtered list.
 */
package com.fendador.runscribe.activity.runners;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.RunnersItemBinding;
import com.fendador.runscribe.rest.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class RunnersRecyclerAdapter extends RecyclerView.Adapter<RunnersRecyclerAdapter.RunnerViewHolder> {
    /**
     * Profile id of the highlighted row; it stays 0 until set.
     */
    private int selectedValue;
    private List<UserProfile> runners;
    /**
     * Captured in onCreateViewHolder and used by bind for strings and colors, so bind relies on a
     * holder having been created first.
     */
    private Context context;


    public interface OnItemClickListener {
        void onItemClick(UserProfile runner);
    }

    public interface OnLongClickListener {
        void onLongClick(UserProfile runner);
    }


    public OnItemClickListener listener;
    public OnLongClickListener longClickListener;

    @Override
    public int getItemCount() {
        return runners == null ? 0 : runners.size();
    }


    public RunnersRecyclerAdapter(OnItemClickListener listener, OnLongClickListener longClickListener) {
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    public void setSelectedValue(int value) {
        this.selectedValue = value;
    }

    /**
     * Stores the reference without notifying; the caller must call notifyDataSetChanged itself.
     */
    public void  setRunners(List<UserProfile> runners) {
        this.runners = runners;
    }

    public void setFilter(List<UserProfile> filteredList) {
        // Copying keeps later changes to the caller's list from altering the rows.
        this.runners = new ArrayList<>();
        this.runners.addAll(filteredList);
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(RunnersRecyclerAdapter.RunnerViewHolder runnerViewHolder, int position) {
        runnerViewHolder.bind(runners.get(position));
    }

    @Override
    public RunnerViewHolder onCreateViewHolder(ViewGroup parent, int viewId) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RunnersItemBinding itemBinding = RunnersItemBinding.inflate(inflater, parent, false);
        context = parent.getContext();
        return new RunnerViewHolder(itemBinding);

    }

     class RunnerViewHolder extends RecyclerView.ViewHolder {
        private final RunnersItemBinding binding;



        private void onItemClicked(UserProfile runner, View view) {
            listener.onItemClick(runner);
            // The listener runs before the highlight moves, so it still sees the previous
            // selectedValue.
            selectedValue = runner.getId();
            notifyDataSetChanged();
        }

        private boolean onItemLongClicked(UserProfile runner, View view) {
            longClickListener.onLongClick(runner);
            // Redraws every row; the selection itself is left unchanged here.
            notifyDataSetChanged();
            return true;
        }

        public void bind(UserProfile runner) {


            if (runner.isAdminUser()) {
               binding.tvName.setText(context.getString(R.string.runners_fragment_user_and_master_status, runner.getName()));
            } else {
                binding.tvName.setText(runner.getName());
            }

            binding.tvEmail.setText(runner.getEmail());

            // Listeners are set again on every bind because a recycled holder may now show a
            // different profile.
            binding.rlItem.setOnClickListener(view -> onItemClicked(runner, view));
            binding.rlItem.setOnLongClickListener(view -> onItemLongClicked(runner, view));

            // Compares ids as ints, e.g. selectedValue 7 highlights only the profile with id 7.
            boolean isSelected = runner.getId() == selectedValue;

            if (isSelected) {
                binding.rlItem.setBackgroundColor(context.getResources().getColor(R.color.darkGray));
            } else {
                binding.rlItem.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        private RunnerViewHolder(RunnersItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }


}
