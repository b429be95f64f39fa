/*
 * Fetches stat summaries from the REST API, either for one runner or overall, for a start and end
 * date. Both public methods parse endDate with the "YYYY-MM-dd" pattern, add one day and send the
 * result in ISO form, while startDate is sent as given. The Observables subscribe on the io
 * scheduler and have no observeOn, so results arrive on an io thread.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.StatSummaryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.joda.time.DurationFieldType;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StatsDataService {
  private static final Logger LOG = LoggerFactory.getLogger(StatsDataService.class);

  /**
   * The API service is fetched once, when the instance is built.
   */
  private final RunscribeApiService mApiService = RunscribeApiManager.getApiService();

  private final DateTimeFormatter mDateTimeParser = DateTimeFormat.forPattern("YYYY-MM-dd");

  private Observable<Response<StatSummaryResult>> loadRunnerStatsFromServer(
      int runnerId,
      String startDate,
      String endDate) {
    return mApiService.getRunnerStats(runnerId, startDate, endDate);
  }

  private Observable<Response<StatSummaryResult>> loadStatsFromServer(
      String startDate,
      String endDate) {
    return mApiService.getStats(startDate, endDate);
  }

  /**
   * endDate must match the parser's pattern; it is shifted by 1 through withFieldAdded before sending, while
   * startDate is passed as given.
   */
  public Observable<Response<StatSummaryResult>> loadRunnerStats(int runnerId, String startDate, String endDate) {
    // parseLocalDate throws IllegalArgumentException for text that does not match the pattern, at
    // call time before any Observable exists. Adding a day moves the last day of a month into the
    // next month, and LocalDate.toString produces yyyy-MM-dd.
    return loadRunnerStatsFromServer(runnerId, startDate, mDateTimeParser.parseLocalDate(endDate).withFieldAdded(DurationFieldType.days(), 1).toString())
        .subscribeOn(Schedulers.io());
  }

  public Observable<Response<StatSummaryResult>> loadStats(String startDate, String endDate) {
    // Shifts the end date the same way as loadRunnerStats, but without a runner id.
    return loadStatsFromServer(startDate, mDateTimeParser.parseLocalDate(endDate).withFieldAdded(DurationFieldType.days(), 1).toString())
        .subscribeOn(Schedulers.io());
  }

}
