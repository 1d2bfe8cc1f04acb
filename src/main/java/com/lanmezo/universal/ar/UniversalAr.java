/*
 * Delegates each ArBridge call to an implementation found at run time. On first use it reads a
 * class name from the app's manifest meta-data under META_DATA_KEY, builds it through a
 * constructor taking a Context, and caches it in a static field shared by all instances. A missing
 * key, a failed lookup or an object that is not an ArBridge falls back to NOOP. It also posts
 * picture uploads for the session's case report through ArApi and reports each outcome to the
 * callback.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UniversalAr implements ArBridge {

    /**
     * Static and volatile so the double-checked load in bridge() publishes one shared instance;
     * the first caller's context decides the lookup.
     */
    private static volatile ArBridge bridge;

    private static final Logger logger = Logger.get("UniversalAr");

    private final Context context;

    public UniversalAr(Context context) {
        this.context = context;
    }

    @Override
    public void checkArCoreAvailability() {
        bridge().checkArCoreAvailability();
    }

    @Override
    public boolean isArCoreUnsupported() {
        return bridge().isArCoreUnsupported();
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return bridge().getActivityClass();
    }

    @Override
    public void startActivity(Activity activity) {
        bridge().startActivity(activity);
    }

    @Override
    public ArCoreState getArCoreState() {
        return bridge().getArCoreState();
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building a bridge; NOOP is cached too, so the lookup never reruns.
     */
    private ArBridge bridge() {
        if (bridge == null) {
            synchronized (ArBridge.class) {
                if (bridge == null) {
                    bridge = findBridge(context);
                }
            }
        }
        return bridge;
    }

    private static ArBridge findBridge(Context context) {
        logger.d("Searching meta-data for [%s]", ArBridge.META_DATA_KEY);

        final Context applicationContext = context.getApplicationContext();
        try {
            final ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the resulting exception is
            // caught below and NOOP is returned.
            final String className = ai.metaData.getString(ArBridge.META_DATA_KEY);
            if (!TextUtils.isEmpty(className)) {
                // Needs a public constructor with exactly one Context parameter; a missing class
                // or constructor throws and falls back to NOOP.
                final Object bridgeObj = Class.forName(className).getConstructor(Context.class).newInstance(applicationContext);
                if (bridgeObj instanceof ArBridge) {
                    final ArBridge arBridge = (ArBridge) bridgeObj;
                    logger.d("Found: %s", arBridge);
                    return arBridge;
                }
            } else {
                logger.d("[%s] is not defined.", ArBridge.META_DATA_KEY);
            }
        } catch (Exception e) {
            logger.w("%s creation error", ArBridge.META_DATA_KEY, e.getMessage());
        }

        return ArBridge.NOOP;
    }

    public void upload(Session session, ArPictureUpload upload, ArPictureUploadCallback callback) {
        if (session.caseReportId() == null) {
            // No-CaseReport means no-API-request (handled as Error).
            callback.onUploadPictureError(new ArPictureUploadCallback.Error());
            return;
        }

        // enqueue returns at once, and Retrofit runs the callback later, on Android's main thread
        // by default.
        Apis.get(ArApi.class, session.environment())
                .upload(Headers.Authorization.Bearer.with(session.config().hash()), JsonApi.wrap(upload))
                .enqueue(new Callback<JsonApi.Wrapper<ArPictureUpload>>() {
                    @Override
                    public void onResponse(Call<JsonApi.Wrapper<ArPictureUpload>> call, Response<JsonApi.Wrapper<ArPictureUpload>> response) {
                        // A non-2xx status, a missing body or a body that unwraps to null all
                        // become the same empty Error.
                        if (!response.isSuccessful()) {
                            callback.onUploadPictureError(new ArPictureUploadCallback.Error());
                            return;
                        }

                        final JsonApi.Wrapper<ArPictureUpload> wrapper = response.body();
                        final ArPictureUpload upload = wrapper != null ? wrapper.unwrap() : null;
                        if (upload == null) {
                            callback.onUploadPictureError(new ArPictureUploadCallback.Error());
                            return;
                        }
                        callback.onUploadPictureSuccess(new ArPictureUploadCallback.Success(ApiCallback.Holder.hold(call, response), upload));
                    }

                    @Override
                    public void onFailure(Call<JsonApi.Wrapper<ArPictureUpload>> call, Throwable t) {
                        // Network and conversion failures arrive here; the throwable is logged,
                        // and only an empty Error reaches the callback.
                        logger.e(t);
                        callback.onUploadPictureError(new ArPictureUploadCallback.Error());
                    }
                });
    }
}
