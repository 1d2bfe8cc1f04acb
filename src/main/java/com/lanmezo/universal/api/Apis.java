/*
 * Builds and shares the HTTP stack used to reach the API. That stack is one OkHttp client with
 * request-id, timeout, user-agent and logging interceptors, one Moshi instance with the fallback
 * and polymorphic adapters, and one Retrofit template. Service lookups copy the template with a
 * per-environment base URL. Each shared piece is held in a Lazy whose init supplies it. Service
 * proxies are cached per environment and per interface class until invalidate clears them, except
 * when settings force a base URL.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Language;
import com.lanmezo.universal.agent.Location;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Product;
import com.lanmezo.universal.agent.Provider;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.util.Lazy;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class Apis {

    private static final Lazy<ScalarsConverterFactory> SCALAR_CONVERTER_FACTORY = new Lazy<ScalarsConverterFactory>() {
        @Override
        protected ScalarsConverterFactory init() {
            return ScalarsConverterFactory.create();
        }
    };

    private static final Lazy<MoshiConverterFactory> MOSHI_CONVERTER_FACTORY = new Lazy<MoshiConverterFactory>() {
        @Override
        protected MoshiConverterFactory init() {
            return MoshiConverterFactory.create(MOSHI.get());
        }
    };

    private static final Lazy<HttpLoggingInterceptor> LOGGING_INTERCEPTOR = new Lazy<HttpLoggingInterceptor>() {
        @Override
        protected HttpLoggingInterceptor init() {
            // Level NONE makes the interceptor log nothing; loggingInterceptor() hands out this
            // same instance, so callers can change its level.
            return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        }
    };

    private static final Lazy<OkHttpClient> OK_HTTP_CLIENT = new Lazy<OkHttpClient>() {
        @Override
        protected OkHttpClient init() {
            return newOkHttpClient();
        }
    };

    private static final Lazy<Moshi> MOSHI = new Lazy<Moshi>() {
        @Override
        protected Moshi init() {
            // Moshi consults added factories in the order added and before its built-in adapters,
            // so these fallbacks take precedence over default enum and class handling. Qualified
            // enum uses go to FallbackEnumField, while FallbackEnum only takes unqualified ones.
            // Included resources are chosen by their "type" string, and an unlisted type decodes
            // to JsonApi.Included.UNKNOWN instead of failing.
            return new Moshi.Builder()
                    // transient(s)
                    .add(Transient.ADAPTER_FACTORY)
                    // fallback(s)
                    .add(FallbackOnNull.ADAPTER_FACTORY)
                    .add(FallbackEnumField.ADAPTER_FACTORY)
                    .add(FallbackEnum.ADAPTER_FACTORY)
                    // date
                    .add(Date.class, new Rfc3339DateJsonAdapter().nullSafe())
                    // multiparty
                    .add(new Usecase.MultipleFormatsMultipartyAdapter())
                    // included
                    .add(PolymorphicJsonAdapterFactory.of(JsonApi.Included.class, "type")
                            .withSubtype(Usecase.class, "usecases")
                            .withSubtype(Consent.class, "agent-consents")
                            .withSubtype(Provider.class, "providers")
                            .withSubtype(Product.class, "products")
                            .withSubtype(Language.class, "languages")
                            .withSubtype(Location.class, "locations")
                            .withSubtype(Pincode.class, "pincodes")
                            .withDefaultValue(JsonApi.Included.UNKNOWN)
                    )
                    .build();
        }
    };

    private static final Lazy<Retrofit> RETROFIT = new Lazy<Retrofit>() {
        @Override
        protected Retrofit init() {
            return newRetrofit();
        }
    };

    private static final Map<Environment, Map<Class<?>, Object>> cache = new HashMap<>();


    public static HttpLoggingInterceptor loggingInterceptor() {
        return LOGGING_INTERCEPTOR.get();
    }

    public static OkHttpClient okHttpClient() {
        return OK_HTTP_CLIENT.get();
    }

    public static Lazy<Moshi> lazyMoshi() {
        return MOSHI;
    }

    public static Moshi moshi() {
        return MOSHI.get();
    }

    private static OkHttpClient newOkHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order added, so the logging interceptor sees
        // each request after the three before it have changed it. The builder goes through Plugins
        // first, and these interceptors are added to what that returns.
        return Plugins.okHttpClient(builder).addInterceptor(new RequestIdInterceptor())
                                            .addInterceptor(new TimeoutInterceptor())
                                            .addInterceptor(new UserAgentInterceptor())
                                            .addInterceptor(LOGGING_INTERCEPTOR.get())
                                            .build();
    }

    private static Retrofit newRetrofit() {
        // The PROD base URL read here is only a default, because get() replaces it for each
        // service. The scalars converter is registered first, so String and primitive bodies are
        // handled before Moshi is asked.
        return new Retrofit.Builder()
                .baseUrl(Environment.PROD.baseUrl())
                .addConverterFactory(SCALAR_CONVERTER_FACTORY.get())
                .addConverterFactory(MOSHI_CONVERTER_FACTORY.get())
                .client(OK_HTTP_CLIENT.get())
                .build();
    }

    /**
     * Drops every cached service and rebuilds the client and the Retrofit template, so later get()
     * calls create services on fresh instances. Moshi and the converter factories are kept as they
     * are.
     */
    public static void invalidate() {
        cache.clear();
        OK_HTTP_CLIENT.set(newOkHttpClient());
        RETROFIT.set(newRetrofit());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> clazz, final Environment environment) {
        // A non-empty forced base URL from settings wins over the environment and is never cached.
        // Each call then builds a new Retrofit and a new proxy.
        final String force = Universal.settings().apiBaseUrl().get();
        if (!TextUtils.isEmpty(force)) {
            return RETROFIT.get().newBuilder()
                                 .baseUrl(force)
                                 .build()
                                 .create(clazz);
        }
        // The cache has two levels: environment, then service interface. Example: get(Foo.class,
        // PPR) twice returns the same proxy, while get(Foo.class, QUALIF) builds a separate one. A
        // proxy keeps the base URL it was built with, so an overrideBaseUrl set later reaches it
        // only after invalidate().
        Map<Class<?>, Object> retrofitMap = cache.get(environment);
        if (retrofitMap == null) {
            retrofitMap = new HashMap<>();
            cache.put(environment, retrofitMap);
        }
        Object retrofit = retrofitMap.get(clazz);
        if (retrofit == null) {
            retrofit = RETROFIT.get().newBuilder()
                                     .baseUrl(environment.baseUrl())
                                     .build()
                                     .create(clazz);
            retrofitMap.put(clazz, retrofit);
        }
        // The unchecked cast holds because each entry is stored under the class it was created
        // from.
        return (T) retrofit;
    }

    private Apis() {
        // prevent instantiation
    }

}
