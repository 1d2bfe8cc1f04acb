package com.lanmezo.universal.guest;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Headers.Authorization;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.usecase.Configuration;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class describes all the guest specific operations.
 */
public class UniversalGuest {

    private final Context context;

    public UniversalGuest(Context context) {
        // The application context is kept so that an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        // Registers on the Rtcc bus for the lifetime of the SDK; nothing here unregisters it.
        Rtcc.instance().bus().register(this);
    }

    private GuestApi api(Session session) {
        return Apis.get(GuestApi.class, session.environment());
    }

    private GuestApi api(Config config) {
        return Apis.get(GuestApi.class, config.environment());
    }

    /**
     * This method is used to fetch a {@link Session} that in return is required by most
     * of the methods in this class.
     *
     * @param config configuration to use to create a session
     * @param callback the state callback to use
     * @return the call that will perform the request
     */
    public Call<String> fetchReference(final Config config, final FetchReferenceCallback callback) {

        GuestApi api = api(config);
        // The language code of the user's locale, e.g. "fr", is sent so the reference is resolved
        // in that language.
        Call<String> call = api.fetchReference(Utils.getUserLocale(context).getLanguage(), config.hash());

        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (!response.isSuccessful()) {
                    callback.onFetchReferenceFailure();
                    return;
                }

                try {

                    // The request URL is passed along with the body; any parse error, including a
                    // null body, falls into the catch below and becomes a failure.
                    Configuration usecase = Configuration.parse(call.request().url().toString(), response.body());
                    Session session = new Session(config, usecase);
                    callback.onFetchReferenceSuccess(session);

                } catch (Exception ignored) {
                    callback.onFetchReferenceFailure();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Universal.logger().e(t);
                callback.onFetchReferenceFailure();
            }
        });

        return call;
    }

    /**
     * This method is used to fetch an invitation and get connected to the MPR platform.
     *
     * @param session the current session in which to request the user's mpi
     *
     * @param callback used to dispatch the state callback
     */
    public void fetchInvitation(final Session session, final InvitationCallback callback) {

        Integer invitationId = session.config.invitation();
        Authorization.TokenReference reference = Authorization.TokenReference.with(session.config.hash());

        // A missing invitation id is sent as 0 rather than skipping the call.
        api(session).fetchInvitation(reference, invitationId != null ? invitationId : 0).enqueue(new Callback<Invitation>() {
            @Override
            public void onResponse(Call<Invitation> call, Response<Invitation> response) {
                if (response.isSuccessful()) {
                    Invitation invitation = response.body();
                    // An invitation without a usable mpi is rejected even if it is not expired,
                    // since callers need the mpi to join.
                    if (invitation == null || invitation.isExpired() || TextUtils.isEmpty(invitation.mpi())) {
                        callback.onInvitationFailure();
                    } else {
                        callback.onInvitationSuccess(invitation);
                    }
                } else {
                    callback.onInvitationFailure();
                }
            }

            @Override
            public void onFailure(Call<Invitation> call, Throwable t) {
                Universal.logger().e(t);
                callback.onInvitationFailure();
            }
        });
    }

    /**
     * This method is used to notify the backend one of the user with the configuration is ready
     * to be hit by the partner.
     *
     * @param session session to provide to the backend
     *
     * @param callback used to callback the state
     */
    public void notifyAgent(final Session session, final NotifyAgentCallback callback) {

        // The session hash is used as the bearer token in the hash header.
        api(session).calls(Authorization.Bearer.with(session.config.hash()), JsonApi.wrap(Calls.ready(session))).enqueue(new Callback<JsonApi.Wrapper<Calls>>() {


            @Override
            public void onResponse(Call<JsonApi.Wrapper<Calls>> call, Response<JsonApi.Wrapper<Calls>> response) {

                if (!response.isSuccessful()) {
                    callback.onNotifyAgentError();
                    return;
                }

                Calls result = JsonApi.Wrapper.unwrap(response.body());
                Calls.Action nextAction = result != null ? result.nextAction() : null;

                // A successful response without a next action is reported as an error, so success
                // always carries a non-null action.
                if (nextAction == null) {
                    callback.onNotifyAgentError();
                    return;
                }

                callback.onNotifyAgentSuccess(nextAction);
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Calls>> call, Throwable t) {
                Universal.logger().e(t);
                callback.onNotifyAgentError();
            }
        });
    }

    /**
     * This method is used to fetch an ACD agent session
     *
     * @param session usecase session
     * @param partner partner url, or identifier when not a valid url
     * @param callback request callback
     */
    public void requestAgent(Session session, String partner, final RequestAgentCallback callback) {

        Usecase usecase = session.usecase;

        // The cast assumes the current Rtcc user is external; another user type throws a
        // ClassCastException. With no user the suffix becomes "".
        User.External externalUser = (User.External) Rtcc.instance().user();
        String externalId = externalUser != null ? externalUser.suffix() : "";

        // With no user the uid is just "_acd_external_".
        String uid = "_acd_external_" + externalId;

        Configuration.Product product = usecase.product;
        // A missing product is sent as product 0.
        int productId = product != null ? product.id : 0;
        int usecaseId = usecase.idInt();

        AgentHttpAcd.Request body = new AgentHttpAcd.Request(context, partner, uid, usecaseId,
                productId, session.reference(), session.caseReportId());


        Authorization.TokenReference reference = Authorization.TokenReference.with(session.config.hash());
        // HttpUrl.parse returns null for anything that is not an absolute http or https URL, which
        // selects the fixed-path endpoint instead.
        HttpUrl partnerUrl = HttpUrl.parse(partner);
        GuestApi api = api(session);
        Call<AgentHttpAcd.Result> call = partnerUrl != null ? api.requestAgent(reference, partnerUrl, body) : api.requestAgent(reference, body);

        call.enqueue(new Callback<AgentHttpAcd.Result>() {


            @Override
            public void onResponse(Call<AgentHttpAcd.Result> call, Response<AgentHttpAcd.Result> response) {
                // A 410 is handled like success when it has a body, so its status reaches the
                // caller rather than a bare error.
                if (response.isSuccessful() || response.code() == 410) {
                    AgentHttpAcd.Result result = response.body();
                    if (result != null) {
                        // result.data() may itself be null, so the success callback can receive
                        // null.
                        callback.onRequestAgentSuccess(result.data());
                        return;
                    }
                }
                callback.onRequestAgentError();
            }

            @Override
            public void onFailure(Call<AgentHttpAcd.Result> call, Throwable t) {
                Universal.logger().e(t);
                callback.onRequestAgentError();
            }
        });

    }

    /**
     * This method is used to cancel an ACD request
     *
     * @param session the current session
     * @param acdRequest ACD request where to cancel the request
     * @param callback callback to get notified of results
     */
    public void cancelAgent(Session session, final HttpAcdRequest acdRequest, final CancelAgentCallback callback) {

        Authorization.TokenReference reference = Authorization.TokenReference.with(session.config.hash());
        String requestId = acdRequest.id();
        AgentHttpAcd.Cancel body = new AgentHttpAcd.Cancel(requestId);

        String partner = acdRequest.partner();
        // A null partner goes straight to the fixed-path cancel by request id.
        HttpUrl partnerUrl = partner != null ? HttpUrl.parse(partner) : null;
        GuestApi api = api(session);
        Call<Void> call = partnerUrl != null ? api.cancelAgent(reference, partnerUrl, body) : api.cancelAgent(reference, requestId, body);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onCancelAgentSuccess();
                } else {
                    callback.onCancelAgentError();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Universal.logger().e(t);
                callback.onCancelAgentError();
            }
        });
    }

    public interface FetchReferenceCallback {
        void onFetchReferenceSuccess(Session session);
        void onFetchReferenceFailure();
    }

    public interface InvitationCallback {
        void onInvitationSuccess(Invitation invitation);
        void onInvitationFailure();
    }

    public interface NotifyAgentCallback {
        void onNotifyAgentSuccess(Calls.Action nextAction);
        void onNotifyAgentError();
    }

    public interface RequestAgentCallback {
        void onRequestAgentSuccess(AgentHttpAcd.Result.Data data);
        void onRequestAgentError();
    }

    public interface CancelAgentCallback {
        void onCancelAgentSuccess();
        void onCancelAgentError();
    }
}
