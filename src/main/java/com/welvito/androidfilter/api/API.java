/*
 * Wraps the agent service's REST API in static methods that share one Retrofit client with a
 * lenient Gson converter. Registration runs from requestClientID through _requestClientID, which
 * picks site registration or auto-registration. It then passes through switchRegisterCallback,
 * which stores local domains and resolvers, and processRegisterResponse, which turns the result
 * into a failure reason or null for RegisterCallback. updateAgentInfo syncs device and user
 * details and saves the server's site ID, GDPR flag, local settings and user ID in Preferences.
 * All calls are asynchronous via enqueue.
 */
package com.welvito.androidfilter.api;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.api.model.User;
import com.welvito.androidfilter.api.model.useragent.AutoRegisterBody;
import com.welvito.androidfilter.api.model.useragent.HeartbeatResponse;
import com.welvito.androidfilter.api.model.useragent.RegisterBody;
import com.welvito.androidfilter.api.model.useragent.RegisterErrorResponse;
import com.welvito.androidfilter.api.model.useragent.RegisterResponse;
import com.welvito.androidfilter.api.model.useragent.SyncBody;
import com.welvito.androidfilter.api.model.useragent.SyncResponse;
import com.welvito.androidfilter.api.service.UserAgentService;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class API {

    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://api.agent-service.example")
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
            .build();

    /**
     * Generated from UserAgentService's annotations, which define the endpoints and paths.
     */
    public static UserAgentService userAgentService = retrofit.create(UserAgentService.class);

    /**
     * For each request exactly one method runs: registerResponse on success, registerFailed with a
     * readable reason, or registerRequestFailed when the request itself fails.
     */
    public interface RegisterCallback {
        void registerResponse(RegisterResponse response);
        void registerFailed(String reason);
        void registerRequestFailed(Throwable t);
    }

    private static void _requestClientID(final Context context, String siteId, final Callback<RegisterResponse> callback) {

        // A null site ID selects auto-registration; in both cases the body carries an empty parent
        // client ID.
        if (siteId == null) {
            requestClientIDWithAutoRegister(context, callback);
        } else {
            Call<RegisterResponse> call = userAgentService.registerUserAgent(
                buildRegisterBody(context, siteId, "")
            );
            call.enqueue(switchRegisterCallback(context, callback));
        }
    }

    public static void requestClientID(final Context context, final String siteId, final RegisterCallback callback) {

        _requestClientID(context, siteId, new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                // siteId == null tells processRegisterResponse that auto-registration was used,
                // which enables its 400-specific messages.
                String failureReason = processRegisterResponse(context, response, siteId == null);

                if(failureReason == null) {
                    callback.registerResponse(response.body());
                }
                else {
                    callback.registerFailed(failureReason);
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                callback.registerRequestFailed(t);
            }
        });
    }

    private static void requestClientIDWithAutoRegister(Context context, Callback<RegisterResponse> callback) {
        final Call<RegisterResponse> autoRegisterCall = userAgentService.autoRegisterUserAgent(
            buildAutoRegisterBody(context, "")
        );
        autoRegisterCall.enqueue(switchRegisterCallback(context, callback));
    }

    private static AutoRegisterBody buildAutoRegisterBody(Context context, String clientId) {
        return new AutoRegisterBody(createUserAgentInfo(context, clientId));
    }

    private static RegisterBody buildRegisterBody(Context context, String siteId, String clientId) {
        return new RegisterBody(createUserAgentInfo(context, clientId), siteId);
    }


    /**
     * Saves local domains and resolvers from any HTTP-successful response with a body before
     * forwarding, even when the body's success flag is false; failures pass through unchanged.
     */
    private static Callback<RegisterResponse> switchRegisterCallback(Context context, Callback<RegisterResponse> callback) {
        return new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                if(response.isSuccessful() && response.body() != null) {
                    RegisterResponse registerResponse = response.body();
                    Preferences.setLocalDomains(context, registerResponse.getLocalDomains());
                    Preferences.setLocalResolvers(context, registerResponse.getLocalResolvers());
                }

                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        };
    }

    /**
     * Positional arguments for the registration payload; the device UUID comes from Util, and the
     * OS release and codename come from Build.VERSION.
     */
    private static RegisterBody.UserAgentInfo createUserAgentInfo(Context context, String parentClientID) {
        return new RegisterBody.UserAgentInfo(
            "android",
            "1.21.1",
            Util.getDeviceUUID(context).toString(),
            parentClientID,
            Build.VERSION.RELEASE,
            Build.VERSION.CODENAME,
            "x86_64",
            false,
            "android"
        );
    }

    /**
     * Returns null on success and a reason string otherwise. On an auto-registration 400 with a
     * non-empty error body, a message containing "expired" maps to the expired text, and anything
     * else, including an unparsable body, maps to not-authorized. Other failures use the raw error
     * body text: an empty one becomes, for example, "Unknown reason (Status 500)", and a missing
     * or unreadable body leaves "Unknown reason".
     */
    private static String processRegisterResponse(Context context, Response<RegisterResponse> response, boolean autoregisterTried) {
        if(response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
            return null;
        }
        else if(autoregisterTried && response.code() == 400) {
            // contentLength() is -1 when the length is unknown, which also enters this branch;
            // only a known length of 0 falls through.
            if (response.errorBody() != null && response.errorBody().contentLength() != 0) {
                RegisterErrorResponse errorResponse = tryConvertResponseBody(
                        RegisterErrorResponse.class, response.errorBody());
                if (errorResponse != null && errorResponse.getMessage() != null &&
                        errorResponse.getMessage().contains("expired")) {
                    return context.getString(R.string.autoregister_error_expired);
                }
                else {
                    return context.getString(R.string.autoregister_not_authorized);
                }
            }
        }

        LogFactory.writeMessage(context, "[API]", "ClientID request failed: " + response.errorBody());

        String reason = "Unknown reason";
        if(response.errorBody() != null) {
            try {
                reason = response.errorBody().string();
                if(TextUtils.isEmpty(reason)) {
                    reason = "Unknown reason (Status " + response.code() + ")";
                }
            }
            catch (Exception ex) {
                // This means that string() failed...
            }
        }

        return reason;
    }

    /**
     * Uses the client's converter for the type, here Gson, with no annotations; conversion
     * failures surface as IOException.
     */
    public static <T> T convertResponseBody(Class<T> clazz, ResponseBody result) throws IOException {
        return retrofit.<T>responseBodyConverter(clazz, new Annotation[0]).convert(result);
    }


    /**
     * Returns null when conversion throws IOException; unchecked exceptions are not caught.
     */
    public static <T> T tryConvertResponseBody(Class<T> clazz, ResponseBody result) {
        try {
            return convertResponseBody(clazz, result);
        }
        catch (IOException ex) {
            // do nothing, it has already failed.
        }

        return null;
    }

    /**
     * Fire-and-forget: both the response and any failure are ignored.
     */
    public static void uninstallUserAgent(Context context) {
        userAgentService.uninstall(Preferences.getClientID(context)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Needs both GET_ACCOUNTS and READ_CONTACTS granted. It takes the first account of type
     * com.google and uses its name, lowercased with Locale.ROOT, as both display name and email.
     * Returns null when a permission is missing or no such account exists.
     */
    private static User maybeGetCurrentUser(Context context) {
        int accountsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        int contactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (accountsPermission == PackageManager.PERMISSION_GRANTED &&
                contactsPermission == PackageManager.PERMISSION_GRANTED) {

            AccountManager accountManager = AccountManager.get(context);
            Account[] googleAccounts = accountManager.getAccountsByType("com.google");

            if (googleAccounts.length > 0) {
                return new User(
                        googleAccounts[0].name.toLowerCase(Locale.ROOT),
                        googleAccounts[0].name.toLowerCase(Locale.ROOT)
                );
            }
        }

        return null;
    }

    public static void updateAgentInfo(final Context context) {
        updateAgentInfo(context, null);
    }

    public interface SyncCallback {
        void syncResponse(SyncResponse response);
    }

    /**
     * Skips the request when no client ID is stored, and with the GDPR flag set it sends no
     * account data and an empty hostname. Network failures and unsuccessful responses are dropped
     * silently.
     */
    public static void updateAgentInfo(final Context context, final SyncCallback callback) {
        LogFactory.writeMessage(context, "API", "Updating user agent info");

        if(!Preferences.isClientIDSet(context)) {
            LogFactory.writeMessage(context, "API", "Can't update, client ID not set.");
            // No point in updating.
            return;
        }

        // Captured before the request so the response handler can tell whether the server changed
        // the flag.
        final boolean wasGdpr = Preferences.getGdprFlag(context);
        User currentUser = wasGdpr ? null : maybeGetCurrentUser(context);
        String hostname = wasGdpr ? "" : Preferences.getHostname(context);

        SyncBody syncBody;

        // The account email fills the last two fields; without a user, all three stay null.
        if(currentUser != null) {
            syncBody = new SyncBody(
                    new SyncBody.UserAgentInfo(
                            "1.21.1",
                            hostname,
                            currentUser.getDisplayname(),
                            currentUser.getEmail(),
                            currentUser.getEmail()
                    )
            );
        }
        else {
            syncBody = new SyncBody(
                    new SyncBody.UserAgentInfo(
                            "1.21.1",
                            hostname,
                            null,
                            null,
                            null
                    )
            );
        }

        Call<SyncResponse> syncCall = userAgentService.syncAgentInfo(syncBody, Preferences.getClientID(context));
        syncCall.enqueue(new Callback<SyncResponse>() {
            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                if(response != null && response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
                    SyncResponse syncResponse = response.body();

                    // Stored values are replaced only when the body reports success.
                    Preferences.setSiteID(context, syncResponse.getSiteID());
                    Preferences.setGdprFlag(context, syncResponse.getGdpr());
                    Preferences.setLocalDomains(context, syncResponse.getLocalDomains());
                    Preferences.setLocalResolvers(context, syncResponse.getLocalResolvers());
                    Preferences.setUserId(context, syncResponse.getUserId());

                    // If what we thought was the Gdpr Flag status changed because of the
                    // sync request, we (re-)do the sync request with new info.
                    if(wasGdpr != syncResponse.getGdpr()) {
                        // Example: the stored flag is false and the server returns true, so the
                        // repeat sends no user and an empty hostname. The same callback is passed
                        // on, so it runs for this response and again for each successful repeat.
                        API.updateAgentInfo(context, callback);
                    }

                    if (callback != null) {
                        callback.syncResponse(syncResponse);
                    }
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
            }
        });
    }

    public interface SyncHeartbeatCallback {
        void onSuccess(HeartbeatResponse response);
        void onFailure(Throwable t);
    }

    /**
     * The request uses the client ID stored in Preferences. An unsuccessful status or a missing
     * body is reported as an IOException carrying the status code, and a transport failure passes
     * its Throwable through.
     */
    public static void syncHeartbeat(final Context context, final String clientId, final SyncHeartbeatCallback callback) {
        Call<HeartbeatResponse> syncHeartbeatCall = userAgentService.syncHeartbeat(Preferences.getClientID(context));
        syncHeartbeatCall.enqueue(new Callback<HeartbeatResponse>() {
            @Override
            public void onResponse(Call<HeartbeatResponse> call, Response<HeartbeatResponse> response) {
                if (response.isSuccessful() && response.body() != null)
                    callback.onSuccess(response.body());
                else
                    callback.onFailure(new IOException("Heartbeat failed (Status " + response.code() + ")"));
            }

            @Override
            public void onFailure(Call<HeartbeatResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
}
