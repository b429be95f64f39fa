/*
 * Data holder for one aggregated stats row over a date range, used as a list Item.
 */
package com.fendador.runscribe.model;

import com.fendador.runscribe.activity.dashboard.StatGraphView;
import com.fendador.runscribe.rest.model.StatSummaryResult;

import java.util.Arrays;
import java.util.UUID;

public class AggregateStatsItem
    implements Item {

  /**
   * Each instance gets a fresh random UUID string, so two items with the same data still differ by
   * id.
   */
  public String                     _id = UUID.randomUUID().toString();
  public String                     startDate;
  public String                     endDate;
  public int                        daysInRange;
  public StatSummaryResult          statSummaryResult;
  public StatGraphView.StatSummaryItem[] statData;
  /**
   * Not included in toString, so log lines cannot tell fake items apart.
   */
  public boolean isFake;

  @Override
  public String toString() {
    return "AggregateStatsItem{" +
           "_id='" + _id + '\'' +
           ", startDate='" + startDate + '\'' +
           ", endDate='" + endDate + '\'' +
           ", daysInRange=" + daysInRange +
           ", statSummaryResult=" + statSummaryResult +
           ", statData=" + Arrays.toString(statData) +
           '}';
  }
}
