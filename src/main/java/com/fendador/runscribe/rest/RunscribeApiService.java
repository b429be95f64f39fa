/*
 * Declares the REST endpoints as Retrofit methods, each returning an RxJava2 Observable of the
 * full Response so callers can check status codes and error bodies, not just parsed bodies. Paths
 * are relative to the base URL chosen by RunscribeServiceGenerator; account, profile, runs, pods
 * and uploads sit under v2, runners and firmware under v3. No method sets an auth header itself:
 * the generator's interceptor adds X-Auth-Token, using the admin token for any URL containing
 * "/runners" or "/firmware" and the selected user's token otherwise.
 */
package com.fendador.runscribe.rest;

import io.reactivex.Observable;

import retrofit2.Response;

import com.fendador.runscribe.model.CreateRunnerBody;
import com.fendador.runscribe.model.InvitedRunner;
import com.fendador.runscribe.rest.model.Account;
import com.fendador.runscribe.rest.model.ApiResult;
import com.fendador.runscribe.rest.model.AuthResult;
import com.fendador.runscribe.rest.model.ClientDataAgreement;
import com.fendador.runscribe.rest.model.ConfigurationResult;
import com.fendador.runscribe.rest.model.CreateAccountResponse;
import com.fendador.runscribe.rest.model.EndUserLicenseAgreement;
import com.fendador.runscribe.rest.model.LatestFirmwaresResult;
import com.fendador.runscribe.rest.model.RunListResult;
import com.fendador.runscribe.rest.model.RunnersResponse;
import com.fendador.runscribe.rest.model.ScribeConfigResponse;
import com.fendador.runscribe.rest.model.ScribesResponse;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.rest.model.StatSummaryResult;
import com.fendador.runscribe.rest.model.UploadResult;
import com.fendador.runscribe.rest.model.UploadResults;
import com.fendador.runscribe.rest.model.UserProfile;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RunscribeApiService {

    /**
     * Sent as form fields; the license acceptance goes as a string field.
     */
    @FormUrlEncoded
    @POST("v2/account")
    Observable<Response<CreateAccountResponse>> createNewAccount(@Field("email") String email,
                                                      @Field("password") String password,
                                                      @Field("first_name") String firstName,
                                                      @Field("last_name") String lastName,
                                                      @Field("accepted_license") String acceptedLicense);

    @GET("v2/account")
    Observable<Response<Account>> getAccount();

    @POST("v3/runners")
    Observable<Response<UserProfile>> createNewRunner(@Body CreateRunnerBody createRunnerBody);

    @GET("v2/account/stats")
    Observable<Response<StatSummaryResult>> getStats(@Query("from") String from,
                                          @Query("to") String to);

    /**
     * Credentials travel as form fields; the interceptor still attaches the selected user's token
     * if one exists.
     */
    @FormUrlEncoded
    @POST("v2/authenticate")
    Observable<Response<AuthResult>> authenticate(@Field("email") String username,
                                       @Field("password") String password);

    @GET("v3/firmware")
    Observable<Response<LatestFirmwaresResult>> checkLatestFirmwares();

    /**
     * encoded=true keeps slashes in the given path unescaped, so a multi-segment relative path
     * works; which token is sent depends on whether that path contains "/firmware".
     */
    @GET("{path}")
    Observable<Response<ResponseBody>> downloadFirmware(@Path(value = "path", encoded = true) String path);

    @GET("v2/configuration")
    Observable<Response<ConfigurationResult>> getConfiguration();

    @GET("v2/eula")
    Observable<Response<EndUserLicenseAgreement>> getEULA();

    @GET("v3/runners/terms")
    Observable<Response<ClientDataAgreement>> getCDA();

    /**
     * Retrofit leaves out null query values, so limit or from may be passed as null to omit them.
     */
    @GET("v2/runs")
    Observable<Response<RunListResult>> listRuns(@Query("limit") Integer limit,
                                      @Query("from") String from);

    @GET("v2/profile")
    Observable<Response<UserProfile>> getUserProfile();

    @PUT("v2/profile")
    Observable<Response<UserProfile>> updateUserProfile(@Body UserProfile userProfile);

    @GET("v2/scribes")
    Observable<Response<ScribesResponse>> getScribes();

    @POST("v2/scribes")
    Observable<Response<ScribeConfigResponse>> addScribeConfig(@Body ServerDevice serverDevice);

    /**
     * remoteId is the server-side pod id, the same value UserDevice keeps in remoteId.
     */
    @PUT("v2/scribes/{remoteId}")
    Observable<Response<ScribeConfigResponse>> updateScribeConfig(@Path("remoteId") int remoteId, @Body ServerDevice serverDevice);

    @DELETE("v2/scribes/{remoteId}")
    Observable<Response<ApiResult>> deleteScribe(@Path("remoteId") int remoteId);

    @Multipart
    @POST("v2/upload")
    Observable<Response<UploadResult>> uploadRunFile(@Part("timestamp") String timestamp,
                                          @Part("size") int fileSize,
                                          @Part("scribe_voltage") int scribeVoltage,
                                          @Part("crc32") long crc32,
                                          @Part("client_time") String clientTime,
                                          @Part("delta") int delta,
                                          @Part("client_type") String clientType,
                                          @Part("client_version") String clientVersion,
                                          @Part okhttp3.MultipartBody.Part contentBody);

    /**
     * The ids filter goes as one query string.
     */
    @GET("v2/uploads")
    Observable<Response<UploadResults>> getUploads(@Query("ids") String ids);

    /**
     * Like every v3/runners path, this call carries the admin token.
     */
    @DELETE("v3/runners/{id}")
    Observable<Response<ApiResult>> deleteRunner(@Path("id") int id);

    @POST("v3/runners/invite")
    Observable<Response<InvitedRunner>> inviteRunner(@Body InvitedRunner runner);

    /**
     * Same stats shape as getStats, but for the given runner and with the admin token.
     */
    @GET("v3/runners/{id}/stats")
    Observable<Response<StatSummaryResult>> getRunnerStats(@Path("id") int id,
                                                @Query("from") String from,
                                                @Query("to") String to);

    @GET("v3/runners")
    Observable<Response<RunnersResponse>> getRunnersProfiles();

    /**
     * Paged like listRuns, with optional limit and from, scoped to one runner.
     */
    @GET("v3/runners/{id}/runs")
    Observable<Response<RunListResult>> runnerListRuns(@Path("id") int id,
                                            @Query("limit") Integer limit,
                                            @Query("from") String from);
}
