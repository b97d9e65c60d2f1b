/*
 * Declares the Retrofit calls the app makes to its server: registering this device, syncing agent
 * info, fetching a heartbeat and reporting an uninstall. Each method only builds a Call, which the
 * caller must execute or enqueue.
 */
package com.welvito.androidfilter.api.service;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import com.welvito.androidfilter.api.model.useragent.AutoRegisterBody;
import com.welvito.androidfilter.api.model.useragent.HeartbeatResponse;
import com.welvito.androidfilter.api.model.useragent.RegisterBody;
import com.welvito.androidfilter.api.model.useragent.RegisterResponse;
import com.welvito.androidfilter.api.model.useragent.SyncBody;
import com.welvito.androidfilter.api.model.useragent.SyncResponse;

public interface UserAgentService {
    @POST("v1/user_agents/register")
    Call<RegisterResponse> registerUserAgent(@Body RegisterBody body);
    /**
     * Posts to the same register endpoint as registerUserAgent and differs only in the request
     * body type.
     */
    @POST("v1/user_agents/register")
    Call<RegisterResponse> autoRegisterUserAgent(@Body AutoRegisterBody body);
    /**
     * The {client_id} segment is filled from clientID, which the server uses to pick the agent.
     */
    @POST("/v1/user_agents/{client_id}/sync")
    Call<SyncResponse> syncAgentInfo(@Body SyncBody body, @Path("client_id") String clientID);
    @GET("/v1/user_agents/{client_id}/heartbeat")
    Call<HeartbeatResponse> syncHeartbeat(@Path("client_id") String clientID);
    /**
     * Call<Void> means any response body is not converted; only the outcome of the request is
     * available.
     */
    @POST("/v1/user_agents/{client_id}/uninstall")
    Call<Void> uninstall(@Path("client_id") String clientID);
}
