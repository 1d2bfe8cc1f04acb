/*
 * Keeps the registered agent's session on the device and runs the agent-side calls to the backend
 * through Retrofit. Four Lazy holders cache the agent, its current code, its usecase list and its
 * consent; each holder loads from and saves to Repository, so memory and storage change together.
 * Most methods read the cached agent, pick an AgentApi for its environment and enqueue a call. In
 * the callback they update the holders, post the new value on the Rtcc event bus and report to the
 * caller. A 401 on authenticated calls, an unregister or a matching push message wipes all four
 * holders, and push events from the bus refresh or clear the code and raise notifications.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.AgentUsecaseStep;
import com.lanmezo.universal.util.Feature;
import com.lanmezo.universal.util.Lazy;

import static com.lanmezo.universal.util.Preconditions.checkNotNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements SyncFcmTokenCallback with empty methods, so the background token syncs started from
 * refresh, createCode and the token-update event can pass this instance as their callback and drop
 * the outcome.
 */
public class UniversalAgent implements SyncFcmTokenCallback {

    private static final Logger logger = Logger.get("UNIVERSAL_AGENT");

    private final Context context;
    /**
     * Both flags are read once in the constructor. The code and guest-ready push handlers ignore
     * messages unless both are on, so a changed flag only affects a newly built instance.
     */
    private final boolean isFeatureAgentEnabled;
    private final boolean isFeatureAgentNotificationsEnabled;


    /**
     * These initialisers run before the constructor body assigns repository, so init and set must
     * not be reached until construction finishes. set writes through to the repository, and wipe
     * passes null to saveAgent as well.
     */
    private Lazy<Agent> lazyAgent = new Lazy<Agent>() {
        @Override
        protected Agent init() {
            return repository.loadAgent();
        }

        @Override
        public void set(Agent value) {
            super.set(value);
            repository.saveAgent(value);
        }
    };

    /**
     * Holds at most one code: the one last created, fetched, pushed or merged by applyUpdates.
     * Each set replaces the previous code in memory and in storage.
     */
    private Lazy<Code> lazyCode = new Lazy<Code>() {
        @Override
        protected Code init() {
            return repository.loadCode();
        }

        @Override
        public void set(Code value) {
            super.set(value);
            repository.saveCode(value);
        }
    };


    /**
     * fetchUsecase replaces entries of this list in place with List.set. Whatever loadUsecases and
     * the refresh payload supply must therefore be a list that supports set.
     */
    private Lazy<List<Usecase>> lazyUsecases = new Lazy<List<Usecase>>() {
        @Override
        protected List<Usecase> init() {
            return repository.loadUsecases();
        }

        @Override
        public void set(List<Usecase> value) {
            super.set(value);
            repository.saveUsecases(value);
        }
    };

    /**
     * Consent is replaced wholesale by applyUpdates and fetchConsent. acceptConsent does not touch
     * it; it only changes the agent's requireConsent attribute.
     */
    private Lazy<Consent> lazyConsent = new Lazy<Consent>() {
        @Override
        protected Consent init() {
            return repository.loadConsent();
        }

        @Override
        public void set(Consent value) {
            super.set(value);
            repository.saveConsent(value);
        }
    };

    /**
     * Set by register through compareAndSet and cleared by register's wrapping callback on success
     * or error. It is not consulted by any other method.
     */
    private final AtomicBoolean isRegistering = new AtomicBoolean();

    private Repository repository;

    public UniversalAgent(Context context) {
        this.context = context.getApplicationContext();
        this.isFeatureAgentEnabled = Feature.AGENT.isEnabled(context);
        this.isFeatureAgentNotificationsEnabled = Feature.AGENT_NOTIFICATIONS.isEnabled(context);
        this.repository = new Repository(context, Apis.lazyMoshi());
        Rtcc.instance().bus().register(this);
    }

    private AgentApi api(Agent agent) {
        return api(agent.environment());
    }

    /**
     * Falls back to PROD when the settings hold no default environment. Unauthenticated calls and
     * register use this; calls made for an existing agent use that agent's own environment through
     * api(Agent).
     */
    private Environment defaultEnv() {
        Environment env = Universal.settings().defaultEnvironment().get();
        return env == null ? Environment.PROD : env;
    }

    private AgentApi defaultApi() {
        return api(defaultEnv());
    }

    /**
     * A null environment also maps to PROD, so an agent stored without an environment still gets a
     * usable AgentApi.
     */
    private AgentApi api(Environment env) {
        if (env == null) env = Environment.PROD;
        return Apis.get(AgentApi.class, env);
    }

    /**
     * True as soon as the agent holder is non-null. That happens either through the stored copy
     * loaded by init or after register's refresh step calls applyUpdates.
     */
    public boolean isAvailable() {
        return get() != null;
    }

    public Agent get() {
        return lazyAgent.get();
    }

    public Code code() {
        return lazyCode.get();
    }

    /**
     * @return an immutable list of {@link Usecase} or {@code null} if not fetched yet
     */
    public List<Usecase> usecases() {
        List<Usecase> usecases = lazyUsecases.get();
        if (usecases == null) return null;
        // The wrapper is a read-only view, not a copy. Callers cannot modify the cached list, but
        // a later in-place replacement by fetchUsecase shows through a view they already hold.
        return Collections.unmodifiableList(usecases);
    }

    /**
     * Linear scan that returns the first entry whose id() equals usecaseId. It returns null for a
     * null or empty id, for a list not yet fetched, and for no match.
     */
    public Usecase usecase(String usecaseId) {
        if (TextUtils.isEmpty(usecaseId)) return null;
        List<Usecase> usecases = lazyUsecases.get();
        if (usecases != null && !usecases.isEmpty()) {
            for (Usecase usecase : usecases) {
                if (TextUtils.equals(usecaseId, usecase.id())) {
                    return usecase;
                }
            }
        }
        return null;
    }


    public Consent consent() {
        return lazyConsent.get();
    }


    /**
     * Reads the cached agent at call time. With no agent, the Bearer is built with a null token,
     * so callers check get() before any authenticated request.
     */
    private Headers.Authorization.Bearer authToken() {
        Agent agent = get();
        String token = agent != null ? agent.token() : null;
        return Headers.Authorization.Bearer.with(token);
    }

    /**
     * Shared by the authenticated callbacks. It returns true when the response must not be
     * applied, and in the 401 case it also clears all cached state.
     */
    private boolean detectAgentInvalidated(Agent agent, Call<?> call, Response<?> response) {
        Agent current = get();
        // Identity comparison. If register, invalidate or an agent-unregistered message replaced
        // or cleared the cached agent while this call was in flight, the response belongs to a
        // stale agent. It is reported as an error without touching state.
        if (agent != current) {
            return true;
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            // Only 401 wipes the agent. Other error codes return false, so each caller still
            // checks isSuccessful itself.
            if (code == 401) {
                invalidate(agent);
                return true;
            }
        }
        return false;
    }

    /**
     * Invalidates this instance. After that, it won't be available until registered again.
     */
    public void invalidate() {
        // Wipes the current agent and also invalidates FCM state. An UnregistrationEvent is posted
        // only if an agent was cached.
        wipe(get(), true);
    }

    private void invalidate(Agent agent) {
        wipe(agent, true);
    }

    /**
     * Clears all four holders before anything else, so subscribers reacting to the events already
     * see an empty session. register passes unregistered=false to swap agents without resetting
     * FCM.
     */
    private void wipe(Agent agent, boolean unregistered) {
        lazyAgent.set(null);
        lazyCode.set(null);
        lazyUsecases.set(null);
        lazyConsent.set(null);
        // Media state is reset on every wipe, whether the reason is logout, a 401 or a
        // re-registration.
        Universal.media().invalidate();
        if (unregistered) {
            Universal.fcm().invalidate();
        }
        if (agent != null) {
            // The event carries the agent that was removed, not the new one. When nothing was
            // cached, no event is posted.
            Rtcc.instance().bus().post(new UnregistrationEvent(agent));
        }
    }

    /**
     * Logs method, URL, status code and message at debug level. The failure variant below logs the
     * throwable at error level.
     */
    private static void traceOnResponse(Call<?> call, Response<?> response) {
        Request request = call.request();
        logger.d(request.method() + " " + request.url() + " [" + response.code() + " " + response.message() + "]");
    }

    private static void traceOnFailure(Call<?> call, Throwable throwable) {
        Request request = call.request();
        logger.e(request.method() + " " + request.url() + " [" + throwable.getMessage() + "]", throwable);
    }

    /**
     * Needs no registered agent and sends no bearer token; it always uses the default environment.
     * Both a non-2xx status and an empty wrapper count as errors, and the lead the caller sent is
     * echoed back in the Error.
     */
    public void sendLead(final Lead lead, final SendLeadCallback cb) {
        checkNotNull(lead, "[lead] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        defaultApi().createProspect(JsonApi.wrap(lead)).enqueue(new Callback<JsonApi.Wrapper<Lead>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Lead>> call, Response<JsonApi.Wrapper<Lead>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onSendLeadError(new SendLeadCallback.Error(holder, lead));
                    return;
                }
                Lead value = JsonApi.Wrapper.unwrap(response.body());
                if (value == null) {
                    cb.onSendLeadError(new SendLeadCallback.Error(holder, lead));
                    return;
                }
                cb.onSendLeadSuccess(new SendLeadCallback.Success(holder, value));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Lead>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onSendLeadError(new SendLeadCallback.Error(ApiCallback.Holder.hold(call, t), lead));
            }
        });
    }

    /**
     * Same pattern as sendLead. On success the server's token is posted on the bus only after the
     * caller's callback has run.
     */
    public void requestTemporaryToken(final TemporaryToken temporaryToken, final RequestTemporaryTokenCallback cb) {
        checkNotNull(temporaryToken, "[temporaryToken] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        defaultApi().createTemporaryToken(JsonApi.wrap(temporaryToken)).enqueue(new Callback<JsonApi.Wrapper<TemporaryToken>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<TemporaryToken>> call, Response<JsonApi.Wrapper<TemporaryToken>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                TemporaryToken value = JsonApi.Wrapper.unwrap(response.body());
                if (value == null) {
                    cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                cb.onRequestTemporaryTokenSuccess(new RequestTemporaryTokenCallback.Success(holder, value));
                Rtcc.instance().bus().post(value);
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<TemporaryToken>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRequestTemporaryTokenError(new RequestTemporaryTokenCallback.Error(ApiCallback.Holder.hold(call, t), temporaryToken));
            }
        });
    }

    /**
     * A TemporaryToken instance can be resent once. When isResent is already true, the error is
     * reported straight away with no network call and no holder.
     */
    public void resendTemporaryToken(final TemporaryToken temporaryToken, final ResendTemporaryTokenCallback cb) {
        checkNotNull(temporaryToken, "[temporaryToken] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        if (temporaryToken.isResent) {
            cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(temporaryToken));
            return;
        }
        defaultApi().resendTemporaryToken(temporaryToken.id(), JsonApi.wrap(TemporaryToken.resend(temporaryToken))).enqueue(new Callback<JsonApi.Wrapper<TemporaryToken>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<TemporaryToken>> call, Response<JsonApi.Wrapper<TemporaryToken>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                TemporaryToken value = JsonApi.Wrapper.unwrap(response.body());
                // The server must echo the same id. For example, a resend of id "t1" answered with
                // id "t2" is an error, and isResent stays false, so a retry is still allowed.
                if ((value == null) || !temporaryToken.id().equals(value.id)) {
                    cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(holder, temporaryToken));
                    return;
                }
                // The flag is set on the caller's instance, and that instance is reported and
                // posted, not the server's copy.
                temporaryToken.isResent = true;
                cb.onResendTemporaryTokenSuccess(new ResendTemporaryTokenCallback.Success(holder, temporaryToken));
                Rtcc.instance().bus().post(temporaryToken);
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<TemporaryToken>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onResendTemporaryTokenError(new ResendTemporaryTokenCallback.Error(ApiCallback.Holder.hold(call, t), temporaryToken));
            }
        });
    }


    /**
     * Two-step chain. createAuthorizationToken returns the registration, then refresh loads the
     * identity with the new token. The agent is only cached after both steps succeed, so get()
     * keeps returning any previous agent until then.
     */
    public void register(final Registration registration, final RegisterCallback _cb) {

        checkNotNull(registration, "[registration] must not be null");
        checkNotNull(_cb, "[callback] must not be null");

        // The environment is captured once. Both requests and the created Agent therefore use the
        // same environment even if the default setting changes between the two calls.
        final Environment env = defaultEnv();
        final AgentApi api = api(env);

        // Carries the Agent built in the first callback to the second callback, which then stores
        // it through applyUpdates.
        final AtomicReference<Agent> agentReference = new AtomicReference<>();

        // Wraps the caller's callback so that every outcome clears isRegistering before
        // forwarding. On success, RegistrationEvent is posted after the caller has been told.
        final RegisterCallback cb = new RegisterCallback() {
            @Override
            public void onRegisterSuccess(Success holder) {
                isRegistering.set(false);
                _cb.onRegisterSuccess(holder);
                Rtcc.instance().bus().post(new RegistrationEvent(holder.agent));
            }

            @Override
            public void onRegisterError(Error error) {
                isRegistering.set(false);
                _cb.onRegisterError(error);
            }
        };

        // Only one registration may hold the flag. A call made while another is in flight is
        // rejected with an error whose holder is built from three nulls.
        if (!isRegistering.compareAndSet(false, true)) {
            logger.e("Registration already pending...");
            cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(null, null, null)));
            return;
        }


        // Second step, run after registrationCallback has set agentReference. A non-2xx status or
        // a body IdentityExtractor cannot parse ends the registration with an error and leaves the
        // previous agent cached.
        final Callback<JsonApi.Wrapper<Identity>> refreshCallback = new Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Identity>> call, Response<JsonApi.Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                if (!response.isSuccessful()) {
                    cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, response, null)));
                    return;
                }

                IdentityExtractor extracted = IdentityExtractor.extract(response.body());
                if (extracted == null) {
                    cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, response, null)));
                    return;
                }
                // Clears the previous agent's data and posts its UnregistrationEvent, but does not
                // invalidate FCM. This must run before applyUpdates; in the reverse order the wipe
                // would erase the new agent.
                wipe(get(), false);
                Agent agent = agentReference.get();
                // Stores the new agent, its consent, usecases and code in the holders. From this
                // point get() returns the new agent.
                applyUpdates(extracted, agent);
                cb.onRegisterSuccess(new RegisterCallback.Success(ApiCallback.Holder.hold(call, response), agent));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, null, t)));
            }
        };

        // First step. It turns the server's Registration into an Agent without caching it yet.
        final Callback<JsonApi.Wrapper<Registration>> registrationCallback = new Callback<JsonApi.Wrapper<Registration>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Registration>> call, Response<JsonApi.Wrapper<Registration>> response) {
                traceOnResponse(call, response);
                if (!response.isSuccessful()) {
                    cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, response, null)));
                    return;
                }

                Registration value = JsonApi.Wrapper.unwrap(response.body());
                if (value == null) {
                    cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, response, null)));
                    return;
                }
                // The refresh is authorised with the new agent's own token. authToken() is not
                // used here because it would read the old cached agent.
                Agent agent = Agent.create(value, env);
                agentReference.set(agent);

                Headers.Authorization.Bearer bearer = Headers.Authorization.Bearer.with(agent.token());
                api.refresh(bearer).enqueue(refreshCallback);
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Registration>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRegisterError(new RegisterCallback.Error(ApiCallback.Holder.hold(call, null, t)));
            }
        };

        // Starts the chain; the rest of register runs in registrationCallback and refreshCallback.
        api.createAuthorizationToken(JsonApi.wrap(registration)).enqueue(registrationCallback);
    }

    /**
     * With no cached agent it reports an error straight away. Otherwise the server token is
     * deleted using the agent's own token, without the Bearer header wrapper.
     */
    public void unregister(final UnregisterCallback cb) {
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onUnregisterError(new UnregisterCallback.Error());
            return;
        }
        api(agent).deleteAuthorizationToken(agent.token()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                next(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                traceOnFailure(call, t);
                next(call, null, t);
            }

            // Runs for a response of any status and for a transport failure alike. The agent is
            // always invalidated locally and the caller always gets onUnregisterSuccess; the
            // holder carries whichever of response or throwable exists.
            private void next(Call<Void> call, Response<Void> response, Throwable t) {
                invalidate(agent);
                cb.onUnregisterSuccess(new UnregisterCallback.Success(ApiCallback.Holder.hold(call, response, t)));
            }
        });
    }


    /**
     * Asks the server to send a test notification to this agent. The push that follows is handled
     * by onFcmTest.
     */
    public void requestNotificationTest(final RequestNotificationTestCallback cb) {
        checkNotNull(cb, "[callback] must not be null");

        final Agent agent = get();
        if (agent == null) {
            cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error());
            return;
        }


        api(agent).createNotificationTest(authToken()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                // The stale-agent and 401 check comes first, so a 401 wipes the session and still
                // reaches the caller as an error.
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(holder));
                    return;
                }
                if (response.isSuccessful()) {
                    cb.onRequestNotificationTestSuccess(new RequestNotificationTestCallback.Success(holder));
                } else {
                    cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(holder));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRequestNotificationTestError(new RequestNotificationTestCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });

    }


    /**
     * There is no separate list endpoint. This runs a full refresh and then reads the usecases
     * that applyUpdates stored. A successful refresh whose payload had no usecases still ends as
     * an error.
     */
    public void fetchUsecases(final FetchUsecasesCallback cb) {
        checkNotNull(cb, "[callback] must not be null");
        if (get() == null) {
            cb.onFetchUsecasesError(new FetchUsecasesCallback.Error());
            return;
        }
        refresh(new RefreshCallback() {
            @Override
            public void onRefreshSuccess(Success holder) {
                ApiCallback.Holder api = ApiCallback.Holder.hold(holder);
                List<Usecase> usecases = usecases();
                if (usecases == null) {
                    cb.onFetchUsecasesError(new FetchUsecasesCallback.Error(api));
                } else {
                    cb.onFetchUsecasesSuccess(new FetchUsecasesCallback.Success(api, usecases));
                }
            }

            @Override
            public void onRefreshError(Error holder) {
                cb.onFetchUsecasesError(new FetchUsecasesCallback.Error(ApiCallback.Holder.hold(holder)));
            }
        });
    }

    /**
     * Reloads the whole identity for the cached agent, which replaces agent, consent, usecases and
     * code in one go.
     */
    public void refresh(final RefreshCallback cb) {
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onRefreshError(new RefreshCallback.Error());
            return;
        }
        api(agent).refresh(authToken()).enqueue(new Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Identity>> call, Response<JsonApi.Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                // A stale or 401 response is rejected before applyUpdates, so a payload for an old
                // agent never overwrites the current state.
                if (detectAgentInvalidated(agent, call, response)) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }
                if (!response.isSuccessful()) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }

                IdentityExtractor extracted = IdentityExtractor.extract(response.body());
                if (extracted == null) {
                    cb.onRefreshError(new RefreshCallback.Error(holder));
                    return;
                }
                // Mutates the agent captured at call time and stores it again. The Success then
                // reads the freshly stored usecases, consent and code through the public getters.
                applyUpdates(extracted, agent);
                RefreshCallback.Success success = new RefreshCallback.Success(
                        holder,
                        agent,
                        usecases(),
                        consent(),
                        code()
                );
                cb.onRefreshSuccess(success);
                // Runs after the caller's callback. When the cached FCM token differs from the
                // current one, a sync starts whose result goes to this class's empty callbacks.
                if (shouldSyncFcmToken()) {
                    syncFcmToken(UniversalAgent.this);
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onRefreshError(new RefreshCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }


    /**
     * Shared by register and refresh. It updates the agent, then each of the other holders,
     * posting one bus event per stored value.
     */
    private void applyUpdates(IdentityExtractor extracted, Agent agent) {

        // The identity attributes are applied first, then the included resources, both onto the
        // same Agent instance before it is stored.
        agent.update(extracted.identity);
        agent.update(extracted.included);

        // agent
        lazyAgent.set(agent);
        Rtcc.instance().bus().post(agent);

        // consent
        Consent consent = extracted.consent;
        // A null consent is stored too, which clears the cached consent; an event is posted only
        // for a non-null consent.
        lazyConsent.set(consent);
        if (consent != null) Rtcc.instance().bus().post(consent);

        // usecases
        List<Usecase> usecases = extracted.usecases;
        // The Usecases event is posted even when the extracted list is null, so subscribers must
        // handle a null list inside it.
        lazyUsecases.set(usecases);
        Rtcc.instance().bus().post(new Usecases(usecases));


        // code
        Code code = lazyCode.get();
        // Merges the server code with the cached one. If code X is cached and the server returns a
        // code corresponding to X, the new one first takes X's state through applyState. An
        // unrelated code is stored without that state, and a null code clears the holder.
        Code c = extracted.code;
        if (c != null && c.correspondsTo(code)) {
            c.applyState(code);
        }
        code = c;
        lazyCode.set(code);
        if (code != null) Rtcc.instance().bus().post(code);
    }


    /**
     * False with no agent. Otherwise it compares the token stored on the agent with the one
     * Universal.fcm() currently holds.
     */
    public boolean shouldSyncFcmToken() {
        Agent agent = get();
        return agent != null && shouldSyncFcmToken(agent.fcmToken(), Universal.fcm().token());
    }

    /**
     * Syncs only when the new token is non-empty and different. For example, current "a" and new
     * "b" give true, new "" gives false, and "a" with "a" gives false; a null current token with a
     * non-empty new one gives true.
     */
    private static boolean shouldSyncFcmToken(String currentToken, String newToken) {
        return !android.text.TextUtils.isEmpty(newToken) && !TextUtils.equals(currentToken, newToken);
    }

    @Override
    public void onSyncFcmTokenSuccess(Success success) {
        // dummy impl
    }

    @Override
    public void onSyncFcmTokenError(SyncFcmTokenCallback.Error error) {
        // dummy impl
    }

    /**
     * Reads the token from FirebaseInstanceId rather than from Universal.fcm(), sends it in an
     * Identity update, then stores the token the server echoed back onto the agent. With no cached
     * agent the callback gets an error with no holder.
     */
    public void syncFcmToken(SyncFcmTokenCallback callback) {

        checkNotNull(callback, "[callback] must not be null");
        Agent agent = get();

        if (agent == null) {
            callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error());
            return;
        }

        final Agent a = agent;

        FirebaseInstanceId
                .getInstance()
                .getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Sync the firebase token with the agent API
                        String newToken = instanceIdResult.getToken();
                        String currentToken = a.fcmToken();

                        Identity identity = new Identity.Builder(context)
                                .fcmToken(newToken)
                                .build();
                        updateIdentity(identity, new UpdateIdentityCallback() {
                            @Override
                            public void onUpdateIdentitySuccess(Success success) {
                                logger.i("FCM Token update success");
                                ApiCallback.Holder holder = ApiCallback.Holder.hold(success);

                                IdentityExtractor extracted = IdentityExtractor.extract(success.body());
                                if (extracted == null) {
                                    callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(holder));
                                    return;
                                }

                                // The agent stores the token from the server's reply, while
                                // Success reports the token that was sent. The next
                                // shouldSyncFcmToken compares against the stored value.
                                a.fcmToken(extracted.identity.attributes.fcmToken);
                                lazyAgent.set(a);
                                Rtcc.instance().bus().post(a);

                                callback.onSyncFcmTokenSuccess(new SyncFcmTokenCallback.Success(holder, newToken));

                            }

                            @Override
                            public void onUpdateIdentityError(Error error) {
                                logger.e("FCM Token update failure");
                                callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(ApiCallback.Holder.hold(error)));
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure to get the instance id is reported with a holder that has no
                        // call or response, only the exception.
                        callback.onSyncFcmTokenError(new SyncFcmTokenCallback.Error(ApiCallback.Holder.hold(null, null, e)));
                    }
                });

    }

    /**
     * Shared by syncFcmToken and acceptConsent. It passes the raw response body on, and each
     * caller runs IdentityExtractor on it itself.
     */
    private void updateIdentity(Identity identity, final UpdateIdentityCallback cb) {
        checkNotNull(identity, "[identity] must not be null");
        checkNotNull(cb, "[callback] must not be null");

        final Agent agent = get();
        if (agent == null) {
            cb.onUpdateIdentityError(new UpdateIdentityCallback.Error());
            return;
        }

        api(agent).updateIdentity(
                authToken(),
                JsonApi.wrap(identity)
        ).enqueue(new Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Identity>> call, Response<JsonApi.Wrapper<Identity>> response) {

                traceOnResponse(call, response);
                // The check short-circuits: detectAgentInvalidated runs first so a 401 wipes the
                // session, and isSuccessful is only read when the agent is still current.
                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onUpdateIdentityError(new UpdateIdentityCallback.Error(ApiCallback.Holder.hold(call, response)));
                    return;
                }

                cb.onUpdateIdentitySuccess(new UpdateIdentityCallback.Success(ApiCallback.Holder.hold(call, response), response.body()));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onUpdateIdentityError(new UpdateIdentityCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }

    /**
     * The consent endpoint returns an Identity payload, and only its consent part is used. A null
     * consent clears the cache, posts nothing and still reaches the caller as a success.
     */
    public void fetchConsent(final FetchConsentCallback cb) {
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onFetchConsentError(new FetchConsentCallback.Error());
            return;
        }
        api(agent).getConsent(authToken()).enqueue(new Callback<JsonApi.Wrapper<Identity>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Identity>> call, Response<JsonApi.Wrapper<Identity>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);

                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onFetchConsentError(new FetchConsentCallback.Error(holder));
                    return;
                }

                IdentityExtractor extracted = IdentityExtractor.extract(response.body());
                if (extracted == null) {
                    cb.onFetchConsentError(new FetchConsentCallback.Error(holder));
                    return;
                }
                Consent consent = extracted.consent;
                lazyConsent.set(consent);
                if (consent != null) {
                    Rtcc.instance().bus().post(consent);
                }
                cb.onFetchConsentSuccess(new FetchConsentCallback.Success(holder, consent));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Identity>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchConsentError(new FetchConsentCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }

    /**
     * Sends the acceptance as an identity update. On success it copies only the server's
     * requireConsent attribute onto the agent; the cached Consent is left as it was.
     */
    public void acceptConsent(final Consent consent, final AcceptConsentCallback cb) {
        checkNotNull(consent, "[consent] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onAcceptConsentError(new AcceptConsentCallback.Error());
            return;
        }
        updateIdentity(Identity.acceptConsent(consent), new UpdateIdentityCallback() {
            @Override
            public void onUpdateIdentitySuccess(Success success) {
                ApiCallback.Holder holder = ApiCallback.Holder.hold(success);
                IdentityExtractor extracted = IdentityExtractor.extract(success.body());
                if (extracted == null) {
                    cb.onAcceptConsentError(new AcceptConsentCallback.Error(holder));
                    return;
                }

                // Uses the agent captured before the request. updateIdentity has already rejected
                // the response if that agent was replaced while the request was in flight.
                agent.requireConsent(extracted.identity.attributes.requireConsent);
                lazyAgent.set(agent);
                Rtcc.instance().bus().post(agent);

                cb.onAcceptConsentSuccess(new AcceptConsentCallback.Success(holder, consent));
            }

            @Override
            public void onUpdateIdentityError(Error error) {
                cb.onAcceptConsentError(new AcceptConsentCallback.Error(ApiCallback.Holder.hold(error)));
            }
        });
    }

    /**
     * Loads one usecase and returns it to the caller whether or not it is in the cached list.
     */
    public void fetchUsecase(final String id, final FetchUsecaseCallback cb) {
        checkNotNull(id, "[id] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onFetchUsecaseError(new FetchUsecaseCallback.Error());
            return;
        }
        api(agent).getUsecase(authToken(), id).enqueue(new Callback<JsonApi.Wrapper<Usecase>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Usecase>> call, Response<JsonApi.Wrapper<Usecase>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(holder));
                    return;
                }
                Usecase usecase = JsonApi.Wrapper.unwrap(response.body());
                if (usecase == null) {
                    cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(holder));
                    return;
                }
                // Every entry with a matching id is replaced, with one event per replacement. For
                // example, cached ids [1, 2, 1] and fetched id 1 replace positions 0 and 2 and
                // post twice. The holder is set again only when something changed, so the
                // repository saves the list.
                boolean updated = false;
                List<Usecase> usecases = lazyUsecases.get();
                if (usecases != null && !usecases.isEmpty()) {
                    for (int i = 0; i < usecases.size(); i++) {
                        Usecase u = usecases.get(i);
                        if ((u != null) && TextUtils.equals(usecase.id, u.id)) {
                            usecases.set(i, usecase);
                            // The event carries the fetched instance that replaced the old one.
                            Rtcc.instance().bus().post(usecase);
                            updated = true;
                        }
                    }
                }
                if (updated) lazyUsecases.set(usecases);
                cb.onFetchUsecaseSuccess(new FetchUsecaseCallback.Success(holder, usecase));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Usecase>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchUsecaseError(new FetchUsecaseCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }

    /**
     * The usecase must be non-null because its hash is always read. Without a cached agent the
     * Config carries only the hash, with no environment or hap.
     */
    public Config config(Usecase usecase) {
        Agent agent = get();
        Config config = new Config()
                .hash(usecase.hash());
        if (agent != null) {
            config
                    .environment(agent.environment())
                    .hap(agent.hap());
        }
        return config;
    }


    /**
     * The method is synchronized, but the lock covers only the checks and the enqueue; the
     * response handling runs later, outside it. Creating a code is only allowed for usecases whose
     * call distribution is CODE.
     */
    public synchronized void createCode(final CreateCode create, final CreateCodeCallback cb) {
        checkNotNull(cb, "[callback] must not be null");
        checkNotNull(create, "[create] must not be null");

        final Agent agent = get();
        if (agent == null) {
            logger.e("createCode() expected a valid agent instance");
            cb.onCreateCodeError(new CreateCodeCallback.Error(create));
            return;
        }

        Usecase.CallDistribution callDistribution = create.usecase().callDistribution();
        if (callDistribution != Usecase.CallDistribution.CODE) {
            logger.e("createCode() expected usecase callDistribution [%s], but found [%s]", Usecase.CallDistribution.CODE, callDistribution);
            cb.onCreateCodeError(new CreateCodeCallback.Error(create));
            return;
        }

        final Pincode pincode;
        // Each media type builds a different Pincode: SMS needs recipient and country code, EMAIL
        // a recipient, URL only usecase and reference. Any other value throws
        // IllegalStateException, and a null media makes the switch throw NullPointerException.
        switch (create.media) {
            case SMS:
                pincode = Pincode.sms(create.usecase, create.reference, create.recipient, create.countryCode);
                break;
            case EMAIL:
                pincode = Pincode.email(create.usecase, create.reference, create.recipient);
                break;
            case URL:
                pincode = Pincode.url(create.usecase, create.reference);
                break;
            default:
                throw new IllegalStateException();
        }
        api(agent).createPincode(authToken(), JsonApi.wrap(pincode)).enqueue(new Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);

                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onCreateCodeError(new CreateCodeCallback.Error(holder, create));
                    return;
                }

                Pincode pincode = JsonApi.Wrapper.unwrap(response.body());
                if (pincode == null) {
                    cb.onCreateCodeError(new CreateCodeCallback.Error(holder, create));
                    return;
                }
                // force the usecase relationship into the created pincode
                pincode.relationships = new Pincode.Relationships(create.usecase);
                // The new code replaces whatever code was cached without merging any state, unlike
                // applyUpdates and fetchCode. It is then posted and reported.
                Code code = new Code(
                        pincode
                );
                lazyCode.set(code);
                Rtcc.instance().bus().post(code);
                cb.onCreateCodeSuccess(new CreateCodeCallback.Success(holder, code));
                // Same FCM token check as refresh, run after the caller has been told about the
                // new code.
                if (shouldSyncFcmToken()) {
                    syncFcmToken(UniversalAgent.this);
                }
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onCreateCodeError(new CreateCodeCallback.Error(ApiCallback.Holder.hold(call, t), create));
            }
        });
    }

    /**
     * The caller always receives the fetched code. It is cached only if it corresponds to the
     * current code, and then it first inherits that code's state, so an unrelated code leaves the
     * cache unchanged.
     */
    public void fetchCode(final String publicId, final FetchCodeCallback cb) {
        checkNotNull(publicId, "[id] must not be null");
        checkNotNull(cb, "[callback] must not be null");

        final Agent agent = get();
        if (agent == null) {
            cb.onFetchCodeError(new FetchCodeCallback.Error());
            return;
        }

        api(agent).getPincode(authToken(), publicId).enqueue(new Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);

                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onFetchCodeError(new FetchCodeCallback.Error(holder));
                    return;
                }

                Pincode pincode = JsonApi.Wrapper.unwrap(response.body());

                if (pincode == null) {
                    cb.onFetchCodeError(new FetchCodeCallback.Error(holder));
                    return;
                }

                Code code = new Code(
                        pincode
                );

                Code current = code();
                if (code.correspondsTo(current)) {
                    code.applyState(current);
                    lazyCode.set(code);
                    Rtcc.instance().bus().post(code);
                }
                cb.onFetchCodeSuccess(new FetchCodeCallback.Success(holder, code));

            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onFetchCodeError(new FetchCodeCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }

    public void resendCode(final Code code, final ResendCodeCallback cb) {

        checkNotNull(code, "[code] must not be null");
        checkNotNull(cb, "[callback] must not be null");

        final Agent agent = get();
        if (agent == null) {
            cb.onResendCodeError(new ResendCodeCallback.Error(code));
            return;
        }

        // The code's value serves both as the path id and as the resend payload source.
        api(agent).resendPincode(authToken(), code.value, JsonApi.wrap(Pincode.resend(code.value))).enqueue(new Callback<JsonApi.Wrapper<Pincode>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Pincode>> call, Response<JsonApi.Wrapper<Pincode>> response) {

                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);

                if (detectAgentInvalidated(agent, call, response)
                        || !response.isSuccessful()) {
                    cb.onResendCodeError(new ResendCodeCallback.Error(holder, code));
                    return;
                }

                Pincode pincode = JsonApi.Wrapper.unwrap(response.body());
                if (pincode == null) {
                    cb.onResendCodeError(new ResendCodeCallback.Error(holder, code));
                    return;
                }
                // The reply pincode is only checked for presence; the resent flag is set on the
                // caller's own instance.
                code.resent = true;

                // Identity check. The code is stored and posted again only if it is still the
                // cached instance; a copy or an older code is only reported to the caller.
                if (code() == code) {
                    lazyCode.set(code);
                    Rtcc.instance().bus().post(code);
                }

                cb.onResendCodeSuccess(new ResendCodeCallback.Success(holder, code));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Pincode>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onResendCodeError(new ResendCodeCallback.Error(ApiCallback.Holder.hold(call, t), code));
            }
        });
    }

    /**
     * Always reports success, including after a transport failure or an error status. The code is
     * marked deleted in every case.
     */
    public void deleteCode(final Code code, final DeleteCodeCallback cb) {

        checkNotNull(code, "[code] must not be null");
        checkNotNull(cb, "[callback] must not be null");

        final Agent agent = get();
        if (agent == null) {
            cb.onDeleteCodeError(new DeleteCodeCallback.Error(code));
            return;
        }

        api(agent).deletePincode(authToken(), code.value).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                traceOnResponse(call, response);
                // The result is ignored, but a 401 still wipes the session before next runs.
                detectAgentInvalidated(agent, call, response);
                next(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logger.e(t);
                next(call, null, t);
            }

            // First, if code is the cached instance, it is stored again so the deleted flag is
            // saved. Then, if it corresponds to whatever is now cached, the holder is cleared and
            // the deleted code is posted. Otherwise the cache and the bus are left alone.
            private void next(Call<Void> call, Response<Void> response, Throwable t) {

                code.deleted = true;

                if (code() == code) {
                    lazyCode.set(code);
                }

                Code current = code();
                if (code.correspondsTo(current)) {
                    lazyCode.set(null);
                    Rtcc.instance().bus().post(code);
                }

                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response, t);
                cb.onDeleteCodeSuccess(new DeleteCodeCallback.Success(holder, code));
            }
        });
    }


    /**
     * Needs a cached agent, a current user and a non-empty case report id; if any is missing, the
     * error carries no holder. The product id is sent as text, or as null when the usecase has no
     * product.
     */
    public void createRecording(Session session, final CreateRecordingCallback cb) {
        checkNotNull(session, "[session] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        final User user = Rtcc.instance().user();
        final String recordingSessionId = session.caseReportId();
        final String usecaseId = session.usecase.id();
        final String productId = session.usecase.product != null ? String.valueOf(session.usecase.product.id) : null;
        if ((agent == null) || (user == null) || TextUtils.isEmpty(recordingSessionId)) {
            cb.onCreateRecordingError(new CreateRecordingCallback.Error());
            return;
        }

        api(agent).createRecording(authToken(), JsonApi.wrap(Recording.create(session, recordingSessionId, usecaseId, productId))).enqueue(new Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call, Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                // Only isSuccessful is checked here, so a 401 on recording calls does not wipe the
                // session.
                if (!response.isSuccessful()) {
                    cb.onCreateRecordingError(new CreateRecordingCallback.Error(holder));
                    return;
                }
                Recording recording = JsonApi.Wrapper.unwrap(response.body());
                if (recording == null) {
                    cb.onCreateRecordingError(new CreateRecordingCallback.Error(holder));
                    return;
                }
                cb.onCreateRecordingSuccess(new CreateRecordingCallback.Success(holder, recording));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onCreateRecordingError(new CreateRecordingCallback.Error(ApiCallback.Holder.hold(call, t)));
            }
        });
    }

    /**
     * The request body comes from Recording.started. The response body is not read, and Success
     * carries the same Recording instance that was passed in.
     */
    public void startRecording(Recording recording, final StartRecordingCallback cb) {
        checkNotNull(recording, "[recording] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onStartRecordingError(new StartRecordingCallback.Error(recording));
            return;
        }
        api(agent).updateRecording(authToken(), recording.id(), JsonApi.wrap(Recording.started(recording))).enqueue(new Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call, Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onStartRecordingError(new StartRecordingCallback.Error(holder, recording));
                    return;
                }
                cb.onStartRecordingSuccess(new StartRecordingCallback.Success(holder, recording));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onStartRecordingError(new StartRecordingCallback.Error(ApiCallback.Holder.hold(call, t), recording));
            }
        });
    }

    /**
     * Same as startRecording, but the body comes from Recording.completed.
     */
    public void stopRecording(Recording recording, final StopRecordingCallback cb) {
        checkNotNull(recording, "[recording] must not be null");
        checkNotNull(cb, "[callback] must not be null");
        final Agent agent = get();
        if (agent == null) {
            cb.onStopRecordingError(new StopRecordingCallback.Error(recording));
            return;
        }
        api(agent).updateRecording(authToken(), recording.id(), JsonApi.wrap(Recording.completed(recording))).enqueue(new Callback<JsonApi.Wrapper<Recording>>() {
            @Override
            public void onResponse(Call<JsonApi.Wrapper<Recording>> call, Response<JsonApi.Wrapper<Recording>> response) {
                traceOnResponse(call, response);
                ApiCallback.Holder holder = ApiCallback.Holder.hold(call, response);
                if (!response.isSuccessful()) {
                    cb.onStopRecordingError(new StopRecordingCallback.Error(holder, recording));
                    return;
                }

                cb.onStopRecordingSuccess(new StopRecordingCallback.Success(holder, recording));
            }

            @Override
            public void onFailure(Call<JsonApi.Wrapper<Recording>> call, Throwable t) {
                traceOnFailure(call, t);
                cb.onStopRecordingError(new StopRecordingCallback.Error(ApiCallback.Holder.hold(call, t), recording));
            }
        });
    }


    /**
     * Push: a code was created. The code is fetched and then cached unconditionally, so it
     * replaces even a cached code it does not correspond to, which fetchCode on its own would not
     * do.
     */
    @Event
    public void onCodeCreated(com.lanmezo.universal.fcm.messages.Code.Created message) {
        Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || (agent == null)) {
            return;
        }
        fetchCode(message.id(), new FetchCodeCallback() {
            @Override
            public void onFetchCodeSuccess(Success holder) {
                Code code = holder.code();
                lazyCode.set(code);
                Rtcc.instance().bus().post(code);
            }

            @Override
            public void onFetchCodeError(Error holder) {
                // nothing to do here, ignore, in particular don't invalidate the instance
            }
        });
    }

    /**
     * Push: a code was resent. The freshly fetched instance is flagged resent before caching,
     * because the server copy does not carry that local flag.
     */
    @Event
    public void onCodeResent(com.lanmezo.universal.fcm.messages.Code.Resent message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || (agent == null)) {
            return;
        }
        fetchCode(message.id(), new FetchCodeCallback() {
            @Override
            public void onFetchCodeSuccess(Success holder) {
                Code code = holder.code();
                code.resent = true;
                lazyCode.set(code);
                Rtcc.instance().bus().post(code);
            }

            @Override
            public void onFetchCodeError(Error holder) {
                // nothing to do here, ignore, in particular don't invalidate the instance
            }
        });
    }

    /**
     * Push: a code was destroyed. This is handled locally without a request, and only when the
     * message id equals the cached code's value.
     */
    @Event
    public void onCodeDestroyed(com.lanmezo.universal.fcm.messages.Code.Destroyed message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled || (agent == null)) {
            return;
        }
        Code code = code();
        if (code == null) {
            logger.e("Unknown [%s], no [code] available", "pincode-destroyed");
            return;
        }
        if (!TextUtils.equals(code.value, message.id())) {
            logger.e("Invalid [%s], expecting pincode [%s] but got [%s]", "pincode-destroyed", code.value(), message.id());
            return;
        }
        // Subscribers receive the removed code with deleted set, while code() already returns
        // null.
        code.deleted = true;
        lazyCode.set(null);
        Rtcc.instance().bus().post(code);
    }

    /**
     * Push: a guest is ready. Each check below returns early and only logs, so a notification
     * appears only for the live, undeleted cached code of the same usecase.
     */
    @Event
    public void onGuestReady(GuestReady message) {
        final Agent agent = get();
        if (!isFeatureAgentEnabled || !isFeatureAgentNotificationsEnabled) {
            return;
        }
        if (agent == null) return;

        // check pincode
        Code code = code();
        if (code == null) {
            logger.e("Unknown [guest-ready], no [code] available");
            return;
        }
        if (code.isDeleted()) {
            logger.e("Invalid [guest-ready], [code] is deleted");
            return;
        }
        // The pincode must equal the cached code's value. After that, the usecase id from the
        // message is converted with String.valueOf, so 42 matches a code whose usecaseId() is
        // "42".
        if (!message.pincode().equals(code.value())) {
            logger.e("Invalid [guest-ready], expecting pincode [%s] but got [%s]", code.value(), message.pincode());
            return;
        }

        // check usecase
        if (!String.valueOf(message.usecaseId()).equals(code.usecaseId())) {
            logger.e("Invalid [guest-ready], expecting usecaseId [%s] but got [%d]", code.usecaseId(), message.usecaseId());
            return;
        }

        // update case report id if possible
        String old = code.caseReportId();
        // The case report id is replaced only by a non-empty, different value. For example, old
        // null and new "r1" update and save the code, while a new "" keeps the old id.
        String id = message.caseReportId();
        if (!TextUtils.equals(old, id) && !TextUtils.isEmpty(id)) {
            logger.i("Updating case report id [%s] -> [%s]", old, id);
            code.caseReportId = id;
            lazyCode.set(code);
        }


        // send case report
        CaseReportSender.sendGuestReady(agent, message);


        // if a call is already in progress, there is obviously something wrong
        // but we can avoid playing alerts, show dialogs etc.
        if (Rtcc.instance().call().get() != null) {
            logger.e("GuestReady received but a call is in progress, ignoring... ");
            return;
        }

        // Reached only when no call is active. The guest-ready case report has already been sent
        // even when a call is in progress.
        UniversalNotification.GUEST_READY.show(context, message);

    }


    public void onGuestReadyAccepted(GuestReady message) {
        logger.d("onGuestReadyAccepted() called with: message = [%s]", message);

        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        // send case report
        final Agent agent = get();
        if (agent == null) return;

        CaseReportSender.sendGuestReadyConnected(agent, message);

        // start/connect
        AgentUsecaseStep step = AgentUsecaseStep.with(message);
        if (step == null) return;
        Universal.start(Scenario.with(step));
    }


    /**
     * The notification is cancelled first; the declined case report is sent only while an agent is
     * cached.
     */
    public void onGuestReadyDenied(GuestReady message) {
        logger.d("onGuestReadyDenied() called with: message = [%s]", message);
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        // send case report
        final Agent agent = get();
        if (agent == null) return;

        CaseReportSender.sendGuestReadyDeclined(agent, message);
    }


    /**
     * Ignored with no agent or when the message does not relate to the cached agent. Otherwise the
     * session is invalidated, including FCM state.
     */
    @Event
    public void onAgentUnregistered(AgentUnregistered message) {
        Agent agent = get();
        if (agent == null) {
            return;
        }
        if (!message.relatesTo(agent)) {
            logger.e("Invalid [%s]", "agent-unregistered");
            return;
        }
        invalidate(agent);
    }

    /**
     * Shows the ping notification whenever an agent is cached; unlike the code and guest-ready
     * handlers, it does not check the feature flags.
     */
    @Event
    public void onFcmTest(Test test) {
        if (get() == null) return;
        UniversalNotification.PING.show(context, test);
    }

    /**
     * Starts a sync only when the token held by Universal.fcm() is non-empty and differs from the
     * agent's stored token.
     */
    @Event
    public void onFcmTokenUpdateEvent(FcmTokenUpdateEvent event) {
        if (shouldSyncFcmToken()) {
            syncFcmToken(this);
        }
    }

}
