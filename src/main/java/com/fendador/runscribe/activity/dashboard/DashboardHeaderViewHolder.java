/*
 * Renders the dashboard's stats header (bubble graph, run count, distance total and week/month
 * toggle) from an AggregateStatsItem handed to bindTo. A DashboardNavTouchListener on the item
 * view reports drags to the nested NavListener. That listener slides the main view with the
 * finger, animates it back on release and posts swipe events on the app bus. bindTo needs a
 * non-null TimeModeListener, because it reads the current mode without a check. Once one fake item
 * has been drawn, every later fake item is ignored.
 */
package com.fendador.runscribe.activity.dashboard;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;

import com.fendador.runscribe.Constants;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.event.DashboardSwipeCancelledEvent;
import com.fendador.runscribe.activity.event.DashboardSwipeStartedEvent;
import com.fendador.runscribe.activity.event.StatsNavigationEvent;
import com.fendador.runscribe.activity.view.AbstractViewHolder;
import com.fendador.runscribe.databinding.ItemDashboardStatsBinding;
import com.fendador.runscribe.model.AggregateStatsItem;
import com.fendador.runscribe.rest.model.StatSummaryResult;
import com.fendador.runscribe.ui.PreferredUnitHelper;
import com.fendador.runscribe.ui.UnitHelper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DashboardHeaderViewHolder extends AbstractViewHolder {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardHeaderViewHolder.class);
    private final ItemDashboardStatsBinding binding;
    private final DateTimeFormatter mWeeklyFormatter;
    private final DateTimeFormatter mMonthlyFormatter;
    private final DateTimeFormatter mDateTimeParser;
    /**
     * Set after the first fake item is drawn; bindTo then returns early for any further fake item,
     * so the placeholder is drawn once per holder.
     */
    private boolean mFakeRendered;
    private UnitHelper mUnitHelper;
    /**
     * Its length of 7 also serves as the test for a weekly range when choosing graph labels.
     */
    private final static String[] daysOfWeek = {"M", "T", "W", "T", "F", "S", "S"};

    private DashboardHeaderViewHolder.TimeModeListener mTimeModeListener;

    private final DashboardNavTouchListener.NavListener mNavListener = new DashboardNavTouchListener.NavListener() {

        public ObjectAnimator mAnimator;

        // Direction 1 means backward and any other value forward, matching
        // DashboardNavTouchListener; the raw value goes into the StatsNavigationEvent.
        private void doSwipe(int direction) {
            String dirString = direction == 1
                    ? "backward" : "forward";
            LOG.info("Swipe direction = {}", dirString);
            RunscribeApp.getBus().post(new StatsNavigationEvent(direction));
        }

        @Override
        public void onHorizontalDrag(float delta) {
            // The view moves half as far as the finger, e.g. a 60 px drag shifts it 30 px, before
            // the ±100 bounds are applied.
            delta /= 2;
            delta = DashboardRecyclerAdapter.clamp(delta, -100, 100);
            // setX places the view absolutely, so this assumes the resting position is 0, which is
            // where onSwipeComplete animates it back to.
            binding.main.setX(delta);
        }

        @Override
        public void onStartSwipe() {
            LOG.info("Posting dashboard swipe started.");
            RunscribeApp.getBus().post(new DashboardSwipeStartedEvent());
        }

        @Override
        public void onSwipeComplete(Integer direction) {
            // Runs on every release, completed or not, animating from wherever the drag left the
            // view back to 0 over 250 ms; the anticipate interpolator pulls it slightly the other
            // way first.
            mAnimator = ObjectAnimator.ofFloat(binding.main, "x", binding.main.getX(), 0f);
            mAnimator.setDuration(250);
            mAnimator.setInterpolator(new AnticipateInterpolator());
            mAnimator.start();

            // Null when the gesture was not judged horizontal or did not pass the swipe threshold.
            if (direction != null) {
                // Fire event.
                doSwipe(direction);
            }
            // Posted after every release, even when navigation fires, so it always pairs with the
            // started event from onStartSwipe.
            RunscribeApp.getBus().post(new DashboardSwipeCancelledEvent());
        }
    };

    /**
     * Supplies the mode that bindTo shows as checked and is told when the user taps a period
     * button.
     */
    public interface TimeModeListener{
        void timeModeChanged(Constants.TimeMode timeMode);
        Constants.TimeMode getCurrentTimeMode();
    }

    public DashboardHeaderViewHolder(ItemDashboardStatsBinding root, DashboardHeaderViewHolder.TimeModeListener timeModeListener) {
        super(root.getRoot());
        this.binding = root;
        // The scaled slop is the distance a finger must move before the touch listener decides
        // between a horizontal and a vertical gesture.
        int touchSlop =
                ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();
        itemView.setOnTouchListener(new DashboardNavTouchListener(mNavListener, touchSlop));
        mDateTimeParser = DateTimeFormat.forPattern("YYYY-MM-dd");
        mWeeklyFormatter = DateTimeFormat.forPattern("MMM d");
        mMonthlyFormatter = DateTimeFormat.forPattern("MMMM YYYY");
        this.mTimeModeListener = timeModeListener;
    }

    /**
     * A fixed 70 for a 7-day range; otherwise one fortieth of the view width, e.g. 1080 px gives
     * 27, and 0 if the view has not been laid out yet.
     */
    private int getBubbleSize(int days){
        int bubbleSize = binding.main.getWidth() / 40;
        if(days == 7){
            bubbleSize = 70;
        }
        return bubbleSize;
    }

    /**
     * Called on each bind, replacing earlier listeners; a tap updates the checked buttons at once,
     * then notifies the listener if one was given.
     */
    private void initOnClickListeners(){
        binding.btnWeek.setOnClickListener(view -> {
            LOG.debug("Week button clicked");
            Constants.TimeMode timeMode = Constants.TimeMode.WEEK;
            updatePeriodButton(timeMode);
            if (mTimeModeListener != null) {
                mTimeModeListener.timeModeChanged(timeMode);
            }
        });
        binding.btnMonth.setOnClickListener(view -> {
            LOG.debug("Month button clicked");
            Constants.TimeMode timeMode = Constants.TimeMode.MONTH;
            updatePeriodButton(timeMode);
            if (mTimeModeListener != null) {
                mTimeModeListener.timeModeChanged(timeMode);
            }
        });
    }

    /**
     * Change the visibility of the stats at the top of the header--for
     * instance when we are seeing fake data and such.
     */
    private void setHeaderVisibility(boolean makeInvisible) {
        if (makeInvisible) {
            binding.runAggregate.setVisibility(View.GONE);
            binding.milesAggregateContainer.setVisibility(View.GONE);
            binding.space.setVisibility(View.VISIBLE);
        } else {
            binding.runAggregate.setVisibility(View.VISIBLE);
            binding.milesAggregateContainer.setVisibility(View.VISIBLE);
            binding.space.setVisibility(View.GONE);
        }
    }

    private void setPeriodSwitcherVisibility(boolean makeInvisible) {
        if (makeInvisible) {
            binding.periodSwitcher.setVisibility(View.GONE);
        } else {
            binding.periodSwitcher.setVisibility(View.VISIBLE);
        }
    }

    /**
     * More than 7 days chooses the monthly wording; without a summary the run count reads "?".
     */
    private void updateHeader(AggregateStatsItem item) {
        final DateTime start = mDateTimeParser.parseDateTime(item.startDate);
        final DateTime end = mDateTimeParser.parseDateTime(item.endDate);
        String runCount;
        if (item.statSummaryResult != null) {
            runCount = Integer.toString(item.statSummaryResult.runs);
        } else {
            runCount = "?";
        }
        if (item.daysInRange > 7) {
            updateHeaderMonthlyFormat(start, end, runCount);
        } else {
            updateHeaderWeeklyFormat(start, end, runCount);
        }
    }

    private void updateHeaderMonthlyFormat(DateTime start, DateTime end,
                                           String runCount) {
        String dateRange = String.format(", %s",
                mMonthlyFormatter.print(start));
        // Check to see if we are _this_ month or _last_ month.
        int difference = Months.monthsBetween(new DateTime().plusDays(1),
                start.plusDays(1)).getMonths();
        if (difference == 0) {
            dateRange = " This Month";
        } else if (difference == -1) {
            dateRange = " Last Month";
        }
        String summary = String.format("%s Runs%s", runCount,
                dateRange);
        binding.runAggregate.setText(summary);
    }

    private void updateHeaderWeeklyFormat(DateTime start, DateTime end, String runCount) {
        String dateRange = String.format(", %s - %s",
                mWeeklyFormatter.print(start),
                mWeeklyFormatter.print(end));
        // Check to see if we are _this_ week or _last_ week.
        int difference = Days.daysBetween(new DateTime(), start).getDays();
        if (difference <= 0 && difference > -7) {
            dateRange = " This Week";
        } else if (difference <= -7 && difference > -14) {
            dateRange = " Last Week";
        }

        String summary = String.format("%s Runs%s", runCount,
                dateRange);
        binding.runAggregate.setText(summary);
    }

    /**
     * Any mode other than WEEK checks the month button.
     */
    private void updatePeriodButton(Constants.TimeMode timeMode){
        if(timeMode == Constants.TimeMode.WEEK){
            binding.btnWeek.setChecked(true);
            binding.btnMonth.setChecked(false);
        }else{
            binding.btnWeek.setChecked(false);
            binding.btnMonth.setChecked(true);
        }
    }

    @Override
    public void bindTo(Object data) {
        // Sizes the graph to 30% of the full display height, e.g. 2000 px gives 600 px, and does
        // this on every bind.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = binding.statGraph.getLayoutParams();
        params.height = (int)(height * 0.3);
        binding.statGraph.setLayoutParams(params);

        mUnitHelper = PreferredUnitHelper.get();
        // Refreshed on each bind so a changed unit preference shows without recreating the holder.
        binding.distanceUnit.setText(mUnitHelper.abbreviatedDistanceUnitResId());
        updatePeriodButton(mTimeModeListener.getCurrentTimeMode());

        AggregateStatsItem item = (AggregateStatsItem) data;
        // With either date missing, only the distance is zeroed; the graph and run text keep
        // whatever they showed before.
        if (item.startDate == null || item.endDate == null) {
            binding.milesAggregate.setText("0.0");
        } else {
            if (item.isFake && mFakeRendered) {
                return;
            }

            // Labels are set only for 7-day ranges; other lengths keep the labels already on the
            // graph.
            if(item.daysInRange == daysOfWeek.length){
                binding.statGraph.setLabels(daysOfWeek);
            }
            binding.statGraph.changeBalls(item.daysInRange, getBubbleSize(item.daysInRange));

            updateHeader(item);
            // Fake data is tested first, so it wins even if a summary is present; a summary with
            // null statData only logs, after the run text was already updated.
            if (item.isFake) {
                // Set fake visibility
                mFakeRendered = true;
                LOG.info("Rendering fake stuffs...");
                setHeaderVisibility(true);
                binding.statGraph.setData(item.statData);
                setPeriodSwitcherVisibility(true);
            } else if (item.statSummaryResult == null) {
                binding.milesAggregate.setText("0.0");
                setHeaderVisibility(false);
                setPeriodSwitcherVisibility(false);
            } else if (item.statData != null) {
                // Converts meters to the preferred unit, then rounds to one decimal, e.g. 12.345
                // shows as "12.3" in the default locale's format.
                double milesUnformatted =
                        mUnitHelper.formatMeters(item.statSummaryResult.distance);
                String miles = String.format("%.1f", milesUnformatted);
                binding.milesAggregate.setText(miles);

                binding.statGraph.setData(item.statData);
                setHeaderVisibility(false);
                setPeriodSwitcherVisibility(false);
            } else {
                LOG.warn("Avoiding null pointer, stat data is null.");
            }
        }

        // Reached on every bind except the early fake return, which leaves the earlier listeners
        // attached.
        initOnClickListeners();
    }

    /**
     * An inner class that loads the click sound into a one-stream pool when constructed and maps
     * the raw resource id to the pool's sound id.
     */
    public class SoundPoolPlayer
    {
        private SoundPool mShortPlayer= null;
        private HashMap mSounds = new HashMap();


        public SoundPoolPlayer(Context pContext)
        {
            // setup Soundpool
            mShortPlayer= createSoundPool();

            mSounds.put(R.raw.click_sound, mShortPlayer.load(pContext, R.raw.click_sound , 1));
        }

        /**
         * SoundPool.Builder needs API 21 or later.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private SoundPool createSoundPool(){
            return new SoundPool.Builder()
                    .setMaxStreams(1).build();
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private SoundPool createSoundPoolLegacy(){
            return new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        }

        public void playShortResource(int piResource, float volume) {
            // Only the click sound is loaded, so any other id has no entry and unboxing the null
            // result throws a NullPointerException.
            int iSoundId = (int) mSounds.get(piResource);
            // Same volume on both channels, priority 0, no looping and normal playback rate.
            mShortPlayer.play(iSoundId, volume, volume, 0, 0, 1);
        }

        /**
         * After release the pool field is null, so the player cannot play again.
         */
        public void release(){
            mShortPlayer.release();
            mShortPlayer=null;
        }
    }
}
