package com.fendador.runscribe.service;

import a5.k_2;

import b8.a0_2;

import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.StatSummaryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import u7.i_2;

import y7.a_2;
import y7.b_2;

/**
 * Fetches stat summaries for all runners or for one, over a date range.
 */
public class StatsDataService {
  private static final Logger LOG = LoggerFactory.getLogger(StatsDataService.class);

  private final RunscribeApiService mApiService = RunscribeApiManager.getApiService();

  private final b_2 mDateTimeParser = a_2.b("YYYY-MM-dd");

  private k_2<a0_2<StatSummaryResult>> loadRunnerStatsFromServer(
      int runnerId,
      String startDate,
      String endDate) {
    return mApiService.getRunnerStats(runnerId, startDate, endDate);
  }

  private k_2<a0_2<StatSummaryResult>> loadStatsFromServer(
      String startDate,
      String endDate) {
    return mApiService.getStats(startDate, endDate);
  }

  /**
   * endDate must match the parser's pattern; it is shifted by 1 through r before sending, while
   * startDate is passed as given.
   */
  public k_2<a0_2<StatSummaryResult>> loadRunnerStats(int runnerId, String startDate, String endDate) {
    return loadRunnerStatsFromServer(runnerId, startDate, mDateTimeParser.d(endDate).r(i_2.b(), 1).toString())
        .n0(v5.a_2.c());
  }

  /**
   * Same end-date handling as loadRunnerStats, without a runner id.
   */
  public k_2<a0_2<StatSummaryResult>> loadStats(String startDate, String endDate) {
    return loadStatsFromServer(startDate, mDateTimeParser.d(endDate).r(i_2.b(), 1).toString())
        .n0(v5.a_2.c());
  }

}
