/*
 * Persists the agent, code, usecase list and consent as Moshi JSON strings in a private
 * SharedPreferences file. Each value has a load and save pair. save serializes the value and
 * writes it, or removes the key when given null, and returns its argument; load returns null for a
 * missing or empty entry. When stored JSON fails to parse, load moves the raw string to the same
 * key with an underscore prefix, removes the original key, logs the exception and returns null, so
 * later loads do not retry it. Moshi is obtained with Lazy.get() only inside load and save, never
 * in the constructor.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.Lazy;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.List;

class Repository {

    private static final String SHARED_PREFERENCES_NAME = "universal_agent_2";

    private static final String KEY_AGENT = "identity";
    private static final String KEY_CODE = "code";
    private static final String KEY_USECASES = "usecases";
    private static final String KEY_CONSENT = "consent";

    private final SharedPreferences sp;
    private final Lazy<Moshi> moshi;

    Repository(Context context, Lazy<Moshi> moshi) {
        // Uses the application context, so the preferences handle does not depend on the lifetime
        // of the context that was passed in.
        sp = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.moshi = moshi;
    }

    Agent loadAgent() {
        String identity = sp.getString(KEY_AGENT, null);
        // TextUtils.isEmpty treats both a missing key and an empty string as nothing stored.
        if (TextUtils.isEmpty(identity)) {
            return null;
        }
        try {
            return moshi.get().adapter(Agent.class).fromJson(identity);
        } catch (Exception e) {
            // For example, unreadable JSON under "identity" is moved to "_identity", which
            // overwrites any earlier bad value there. apply() writes asynchronously, so the move
            // may not be on disk yet when null is returned.
            sp.edit().putString("_" + KEY_AGENT, identity).remove(KEY_AGENT).apply();
            Universal.logger().e(e);
            return null;
        }
    }

    Agent saveAgent(Agent agent) {
        if (agent == null) {
            sp.edit().remove(KEY_AGENT).apply();
            return null;
        }
        // The Agent is stored under the key "identity", the same key loadAgent reads.
        final String identity = moshi.get().adapter(Agent.class).toJson(agent);
        sp.edit().putString(KEY_AGENT, identity).apply();
        return agent;
    }

    Code loadCode() {
        String identity = sp.getString(KEY_CODE, null);
        if (TextUtils.isEmpty(identity)) {
            return null;
        }
        try {
            final Code value = moshi.get().adapter(Code.class).fromJson(identity);
            return value != null? value : null;
        } catch (Exception e) {
            sp.edit().putString("_" + KEY_CODE, identity).remove(KEY_CODE).apply();
            Universal.logger().e(e);
            return null;
        }
    }

    Code saveCode(Code code) {
        if (code == null) {
            sp.edit().remove(KEY_CODE).apply();
            return null;
        }

        final String identity = moshi.get().adapter(Code.class).toJson(code);
        sp.edit().putString(KEY_CODE, identity).apply();
        return code;
    }

    List<Usecase> loadUsecases() {
        String identity = sp.getString(KEY_USECASES, null);
        if (TextUtils.isEmpty(identity)) {
            return null;
        }
        try {
            // The type is built at runtime because a List class literal cannot carry the Usecase
            // element type that Moshi needs to parse each element.
            final ParameterizedType usecasesType = Types.newParameterizedType(List.class, Usecase.class);
            final List<Usecase> value = moshi.get().<List<Usecase>>adapter(usecasesType).fromJson(identity);
            return value != null? value : null;
        } catch (Exception e) {
            Universal.logger().e(e);
            // The exception is logged before the raw value is moved to "_usecases"; the stored
            // state afterwards is the same as in the other load methods.
            sp.edit().putString("_" + KEY_USECASES, identity).remove(KEY_USECASES).apply();
            return null;
        }
    }

    List<Usecase> saveUsecases(List<Usecase> usecases) {
        if (usecases == null) {
            sp.edit().remove(KEY_USECASES).apply();
            return null;
        }
        final ParameterizedType usecasesType = Types.newParameterizedType(List.class, Usecase.class);
        // Uses the same List<Usecase> type as loadUsecases, so a saved list can be read back.
        final String identity = moshi.get().adapter(usecasesType).toJson(usecases);
        sp.edit().putString(KEY_USECASES, identity).apply();
        return usecases;
    }

    Consent loadConsent() {
        String consent = sp.getString(KEY_CONSENT, null);
        if (TextUtils.isEmpty(consent)) {
            return null;
        }
        try {
            final Consent value = moshi.get().adapter(Consent.class).fromJson(consent);
            return value != null? value : null;
        } catch (Exception e) {
            // Moves unreadable consent JSON to "_consent" in the same way as the other loads.
            sp.edit().putString("_" + KEY_CONSENT, consent).remove(KEY_CONSENT).apply();
            Universal.logger().e(e);
            return null;
        }
    }

    Consent saveConsent(Consent consent) {
        if (consent == null) {
            sp.edit().remove(KEY_CONSENT).apply();
            return null;
        }
        final String identity = moshi.get().adapter(Consent.class).toJson(consent);
        sp.edit().putString(KEY_CONSENT, identity).apply();
        return consent;
    }
}
