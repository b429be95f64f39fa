/*
 * Feeds a RecyclerView dashboard list from one untyped item list that mixes an aggregate stats
 * header, date group headers, run rows, a calibration notice and a pending-runs row.
 * getItemViewType maps each item's class to a view type, onCreateViewHolder inflates the matching
 * binding and holder, and onBindViewHolder passes the item to that holder's bindTo. Callers change
 * the list only through setRuns, showEmptyRuns, addOrReplace and updateItemAt, and each of these
 * sends its own change notification. Run rows post a selection event on the app bus when tapped
 * and tint their background while pressed.
 */
package com.fendador.runscribe.activity.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.activity.event.RunItemSelectedEvent;
import com.fendador.runscribe.activity.view.AbstractViewHolder;
import com.fendador.runscribe.databinding.ItemDashboardStatsBinding;
import com.fendador.runscribe.databinding.ItemNoRunsCalibrationBinding;
import com.fendador.runscribe.databinding.ItemPendingRunsBinding;
import com.fendador.runscribe.databinding.ItemRunBinding;
import com.fendador.runscribe.databinding.ItemRunHeaderBinding;
import com.fendador.runscribe.model.AggregateStatsItem;
import com.fendador.runscribe.model.CalibrationItem;
import com.fendador.runscribe.model.Item;
import com.fendador.runscribe.model.RunItem;
import com.fendador.runscribe.ui.PreferredUnitHelper;
import com.fendador.runscribe.ui.UnitHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DashboardRecyclerAdapter extends RecyclerView.Adapter<AbstractViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each
     * value must stay distinct, and any code not matched there falls through to a run row.
     */
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_RUN = 1;
    private static final int ITEM_TYPE_GROUP_HEADER = 2;
    private static final int ITEM_TYPE_CALIBRATION_INFO = 3;
    private static final int ITEM_TYPE_PENDING_RUNS = 4;

    /**
     * Raw list shared by every mutator; setRuns expects position 0 to hold the AggregateStatsItem,
     * because it takes that entry out and puts it back first.
     */
    private List mItems = new ArrayList();

    private DashboardHeaderViewHolder.TimeModeListener mTimeModeListener;

    /**
     * Marker item with no fields; its presence in the list is enough to produce the pending-runs
     * row, whose holder binds nothing.
     */
    public static class PendingRunRow implements Item {
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen here; the listener is handed to every stats header holder created.
     */
    public DashboardRecyclerAdapter(List items, DashboardHeaderViewHolder.TimeModeListener timeModeListener) {
        mItems.addAll(items);
        mTimeModeListener = timeModeListener;
    }

    /**
     * Group header item; any list entry that is not one of the other known item classes is treated
     * as a group header and cast to this type when bound.
     */
    public static class RunHeader implements Item {
        public String date;

        public RunHeader(String date) {
            this.date = date;
        }

        @Override
        public String toString() {
            return "RunHeader{" +
                    "date='" + date + '\'' +
                    '}';
        }
    }

    /**
     * Replaces in place when the index already exists, otherwise appends at the end however far
     * past the end the index is: with 3 items, index 2 replaces the third and index 7 appends as
     * the fourth.
     */
    public void addOrReplace(int animateIndex, Item item) {
        if (animateIndex < mItems.size()) {
            updateItemAt(animateIndex, item);
        } else {
            mItems.add(item);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the instanceof checks decides the type; the final branch catches everything
        // else, RunHeader included, as a group header.
        Object item = mItems.get(position);
        if (item instanceof AggregateStatsItem) {
            return ITEM_TYPE_HEADER;
        } else if (item instanceof RunItem) {
            return ITEM_TYPE_RUN;
        } else if (item instanceof CalibrationItem) {
            return ITEM_TYPE_CALIBRATION_INFO;
        } else if (item instanceof PendingRunRow) {
            return ITEM_TYPE_PENDING_RUNS;
        } else {
            return ITEM_TYPE_GROUP_HEADER;
        }
    }

    /**
     * Limits x to the inclusive range lo to hi: clamp(75, 0, 59) gives 59 and clamp(-3, 0, 59)
     * gives 0; if lo exceeds hi the result is always lo.
     */
    public static int clamp(int x, int lo, int hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    public static float clamp(float x, float lo, float hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    /**
     * Keeps the current first entry as the stats header and replaces every other entry with the
     * given items; the list must be non-empty and start with an AggregateStatsItem, or the remove
     * or the cast fails.
     */
    public void setRuns(List<Item> items) {
        AggregateStatsItem header = (AggregateStatsItem) mItems.remove(0);
        mItems.clear();
        mItems.add(header);
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list, header included, so the caller supplies every row the empty state
     * needs.
     */
    public void showEmptyRuns(List<Item> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removing and then inserting at the same index leaves later positions unchanged, so a single
     * change notification is enough; pos must already be a valid index.
     */
    public void updateItemAt(int pos, Item item) {
        mItems.remove(pos);
        mItems.add(pos, item);
        notifyItemChanged(pos);
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        holder.bindTo(mItems.get(position));
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM_TYPE_HEADER: {
                ItemDashboardStatsBinding binding = ItemDashboardStatsBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                return new DashboardHeaderViewHolder(binding, mTimeModeListener);
            }
            case ITEM_TYPE_GROUP_HEADER: {
                ItemRunHeaderBinding binding = ItemRunHeaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                return new RunHeaderViewHolder(binding);
            }
            case ITEM_TYPE_CALIBRATION_INFO: {
                ItemNoRunsCalibrationBinding binding = ItemNoRunsCalibrationBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                return new CalibrationViewHolder(binding);
            }
            case ITEM_TYPE_PENDING_RUNS: {
                ItemPendingRunsBinding binding = ItemPendingRunsBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                return new PendingRunsViewHolder(binding);
            }
            // Run items and any unrecognised type code both get a run row.
            case ITEM_TYPE_RUN:
            default: {
                ItemRunBinding binding = ItemRunBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                return new RunViewHolder(binding);
            }
        }
    }

    /**
     * Shows the date string of a RunHeader item.
     */
    public static class RunHeaderViewHolder extends AbstractViewHolder {
        private ItemRunHeaderBinding binding;
        private RunHeader mHeader;

        public RunHeaderViewHolder(ItemRunHeaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bindTo(Object dataModel) {
            mHeader = (RunHeader) dataModel;
            binding.label.setText(mHeader.date);
        }
    }

    /**
     * Static calibration notice; the layout needs no data, so bindTo leaves the view untouched.
     */
    public static class CalibrationViewHolder extends AbstractViewHolder {
        public CalibrationViewHolder(ItemNoRunsCalibrationBinding binding) {
            super(binding.getRoot());
        }

        @Override
        public void bindTo(Object dataModel) {
        }
    }

    /**
     * Static pending-runs row bound to the PendingRunRow marker; nothing in the view depends on
     * the item.
     */
    public static class PendingRunsViewHolder extends AbstractViewHolder {
        public PendingRunsViewHolder(ItemPendingRunsBinding binding) {
            super(binding.getRoot());
        }

        @Override
        public void bindTo(Object dataModel) {
        }
    }

    public static class RunViewHolder extends AbstractViewHolder {
        private ItemRunBinding binding;

        private RunItem mRun;
        private UnitHelper mUnitHelper;
        private Handler mHandler = new Handler();
        /**
         * Colours read from resources on each bind and applied by the touch listener: the pressed
         * shade on ACTION_DOWN, the default on release or cancel.
         */
        private int mDefaultBgColor;
        private int mOnTouchColor;

        /**
         * Static formatters shared by every run row: abbreviated month with two-digit day, and
         * 12-hour clock time with an AM/PM marker such as '6:05 PM'.
         */
        private static SimpleDateFormat runStartDateFormatter = new SimpleDateFormat("MMM dd", Locale.getDefault());
        private static SimpleDateFormat timestampFormatter = new SimpleDateFormat("h:mm a");

        public RunViewHolder(ItemRunBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Appends the value and then the units, both in the condensed light font, and shrinks only
         * the units to 60% size; the span starts at the buffer length after the value, so pieces
         * added earlier keep their own spans.
         */
        private void addTime(SpannableStringBuilder characterSequence, int value, String units) {
            Context c  = itemView.getContext();
            CharSequence valueText = UIUtils.textWithFont(c, Integer.toString(value), "fonts/OpenSans-CondLight.ttf");
            CharSequence unitsText = UIUtils.textWithFont(c, units, "fonts/OpenSans-CondLight.ttf");
            characterSequence.append(valueText);
            int unitsStart = characterSequence.length();
            characterSequence.append(unitsText);
            int baseDuration = units.length();
            characterSequence.setSpan(new RelativeSizeSpan(0.60f), unitsStart, unitsStart + baseDuration, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Turns fractional minutes into m:ss, taking the fraction times 60 as seconds, truncated
         * and held to 0–59: 7.5 gives '7:30' and 4.999 gives '4:59'.
         */
        private String formatMinutesSeconds(double fractMin) {
            int min = (int) Math.floor(fractMin);
            int sec = clamp((int) ((fractMin % 1) * 60), 0, 59);
            return String.format("%d:%02d", min, sec);
        }

        /**
         * Splits whole minutes into hours and minutes, with hours capped at 120: 135 gives '2h
         * 15m' with smaller units, 45 gives only '45m', and 8000 gives '120h 20m'.
         */
        private SpannableStringBuilder formatTime(int totalMinutes) {
            int hours = clamp(totalMinutes / 60, 0, 120);
            int minutes = clamp(totalMinutes % 60, 0, 59);
            SpannableStringBuilder characterSequence = new SpannableStringBuilder();
            if (hours > 0) {
                addTime(characterSequence, hours, "h ");
            }
            addTime(characterSequence, minutes, "m");
            return characterSequence;
        }

        @SuppressLint("ClickableViewAccessibility")
        private void initOnClickListeners() {
            // Posts the run bound at tap time, so a recycled holder reports whichever run it shows
            // now.
            binding.main.setOnClickListener(view -> {
                RunscribeApp.getBus().post(new RunItemSelectedEvent(mRun) );
            });
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // ACTION_UP; other actions such as ACTION_MOVE leave the colour as it is.
            binding.main.setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        itemView.setBackgroundColor(mOnTouchColor);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        itemView.setBackgroundColor(mDefaultBgColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        itemView.setBackgroundColor(mDefaultBgColor);
                        break;
                }
                return false;
            });
        }

        @Override
        public void bindTo(Object dataModel) {
            // The unit helper is fetched on every bind, so a changed unit preference shows up as
            // rows rebind.
            mUnitHelper = PreferredUnitHelper.get();
            mRun = (RunItem) dataModel;
            Context context = itemView.getContext();
            mDefaultBgColor = context.getResources().getColor(R.color.newFangledGray);
            mOnTouchColor = context.getResources().getColor(R.color.superLightGray);

            binding.date.setText(runStartDateFormatter.format(mRun.startTime));
            binding.time.setText(timestampFormatter.format(mRun.startTime));
            binding.paceSteps.setText(formatMinutesSeconds(mRun.pace));
            // The int cast truncates duration to whole minutes before formatting; distance shows
            // one decimal place.
            binding.duration.setText(formatTime((int) mRun.duration));
            binding.distance.setText(String.format("%.1f", mRun.distance));

            binding.unitDistance.setText(mUnitHelper.abbreviatedDistanceUnitResId());

            // Only the literal calibration state 'required' colours distance and unit orange; any
            // other value, null included, uses the regular colour.
            if ("required".equals(mRun.calibration)) {
                binding.distance.setTextColor(context.getResources().getColor(R.color.uncalibratedOrange));
                binding.unitDistance.setTextColor(context.getResources().getColor(R.color.uncalibratedOrange));
            } else {
                binding.distance.setTextColor(context.getResources().getColor(R.color.gween));
                binding.unitDistance.setTextColor(context.getResources().getColor(R.color.gween));
            }

            // Listeners are set again on every bind; each setter replaces the previous listener,
            // so only one of each stays attached.
            initOnClickListeners();
        }
    }
}
