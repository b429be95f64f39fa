package com.fendador.runscribe.rest;

import a5.k_2;

import b8.a0_2;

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

import d7.g0_2;

import e8.a_2;
import e8.b_2;
import e8.c_2;
import e8.e_2;
import e8.f_2;
import e8.l_2;
import e8.o_2;
import e8.p_2;
import e8.q_2;
import e8.s_2;
import e8.t_2;

/**
 * Paths containing /runners or /firmware are sent with the admin user's token; all others use the
 * selected user's token.
 */
public interface RunscribeApiService {

    /**
     * Form keys are the server's snake_case names, so renaming Java parameters changes nothing on
     * the wire, but changing a key string does.
     */
    @e_2
    @o_2("v2/account")
    k_2<a0_2<CreateAccountResponse>> createNewAccount(@c_2("email") String email,
                                                      @c_2("password") String password,
                                                      @c_2("first_name") String firstName,
                                                      @c_2("last_name") String lastName,
                                                      @c_2("accepted_license") String acceptedLicense);

    @f_2("v2/account")
    k_2<a0_2<Account>> getAccount();

    @o_2("v3/runners")
    k_2<a0_2<UserProfile>> createNewRunner(@a_2 CreateRunnerBody createRunnerBody);

    @f_2("v2/account/stats")
    k_2<a0_2<StatSummaryResult>> getStats(@t_2("from") String from,
                                          @t_2("to") String to);

    /**
     * The parameter is named username but is sent under the "email" key.
     */
    @e_2
    @o_2("v2/authenticate")
    k_2<a0_2<AuthResult>> authenticate(@c_2("email") String username,
                                       @c_2("password") String password);

    @f_2("v3/firmware")
    k_2<a0_2<LatestFirmwaresResult>> checkLatestFirmwares();

    /**
     * The caller supplies the whole relative path. Which token is attached depends on whether that
     * path contains "/firmware", not on this method.
     */
    @f_2("{path}")
    k_2<a0_2<g0_2>> downloadFirmware(@s_2(value = "path", encoded = false) String path);

    @f_2("v2/configuration")
    k_2<a0_2<ConfigurationResult>> getConfiguration();

    @f_2("v2/eula")
    k_2<a0_2<EndUserLicenseAgreement>> getEULA();

    @f_2("v3/runners/terms")
    k_2<a0_2<ClientDataAgreement>> getCDA();

    @f_2("v2/runs")
    k_2<a0_2<RunListResult>> listRuns(@t_2("limit") Integer limit,
                                      @t_2("from") String from);

    @f_2("v2/profile")
    k_2<a0_2<UserProfile>> getUserProfile();

    @p_2("v2/profile")
    k_2<a0_2<UserProfile>> updateUserProfile(@a_2 UserProfile userProfile);

    @f_2("v2/scribes")
    k_2<a0_2<ScribesResponse>> getScribes();

    @o_2("v2/scribes")
    k_2<a0_2<ScribeConfigResponse>> addScribeConfig(@a_2 ServerDevice serverDevice);

    @p_2("v2/scribes/{remoteId}")
    k_2<a0_2<ScribeConfigResponse>> updateScribeConfig(@s_2("remoteId") int remoteId, @a_2 ServerDevice serverDevice);

    @b_2("v2/scribes/{remoteId}")
    k_2<a0_2<ApiResult>> deleteScribe(@s_2("remoteId") int remoteId);

    /**
     * Run metadata travels as separate parts alongside the file body. crc32 is a long because a
     * CRC-32 value reaches 4294967295, above Integer.MAX_VALUE.
     */
    @l_2
    @o_2("v2/upload")
    k_2<a0_2<UploadResult>> uploadRunFile(@q_2("timestamp") String timestamp,
                                          @q_2("size") int fileSize,
                                          @q_2("scribe_voltage") int scribeVoltage,
                                          @q_2("crc32") long crc32,
                                          @q_2("client_time") String clientTime,
                                          @q_2("delta") int delta,
                                          @q_2("client_type") String clientType,
                                          @q_2("client_version") String clientVersion,
                                          @q_2 d7.a0_2.c_2 contentBody);

    @f_2("v2/uploads")
    k_2<a0_2<UploadResults>> getUploads(@t_2("ids") String ids);

    /**
     * Under v3/runners, so this call carries the admin token.
     */
    @b_2("v3/runners/{id}")
    k_2<a0_2<ApiResult>> deleteRunner(@s_2("id") int id);

    @o_2("v3/runners/invite")
    k_2<a0_2<InvitedRunner>> inviteRunner(@a_2 InvitedRunner runner);

    /**
     * Same from/to query keys as getStats, scoped to one runner id; the admin token applies.
     */
    @f_2("v3/runners/{id}/stats")
    k_2<a0_2<StatSummaryResult>> getRunnerStats(@s_2("id") int id,
                                                @t_2("from") String from,
                                                @t_2("to") String to);

    @f_2("v3/runners")
    k_2<a0_2<RunnersResponse>> getRunnersProfiles();

    /**
     * Runner-scoped version of listRuns with the same limit and from keys; the admin token
     * applies.
     */
    @f_2("v3/runners/{id}/runs")
    k_2<a0_2<RunListResult>> runnerListRuns(@s_2("id") int id,
                                            @t_2("limit") Integer limit,
                                            @t_2("from") String from);
}
