/*
 * Builds a JSON-ready picture of the current call and session. capture reads the context and
 * current call from the Rtcc singleton, and each nested Info class's static of method turns one
 * part into plain fields: camera, microphone, player and screen share from the call, and OS and
 * app from the context. The @Json names fix the keys that toJson emits through the Moshi helper. A
 * null call or session is handled piece by piece: ids fall back to 0, the role and share action to
 * null, and the call-based sections to null.
 */
package com.lanmezo.universal.internal.model;

import static android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
import static android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;

import android.content.Context;
import android.webkit.WebView;

import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.internal.usecase.Configuration.Product;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.UvcCameraProducer;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.view.ScreenshareProducerView;
import net.midanex.sdk.util.Utils;

public class SessionSnapshot {

    /**
     * The local participant's id in a conference call, otherwise 0.
     */
    @Json(name = "id")      final int           id;
    @Json(name = "role")    final String        role;
    @Json(name = "usecase") final int           usecaseId;
    @Json(name = "product") final int           productId;
    @Json(name = "camera")  final CameraInfo    camera;
    @Json(name = "micro")   final MicInfo       micro;
    @Json(name = "player")  final PlayerInfo    player;
    @Json(name = "share")   final ShareInfo     share;
    @Json(name = "os")      final OsInfo        os;
    @Json(name = "app")     final AppInfo       app;
    @Json(name = "ar")      final ArCoreState   ar;

    private SessionSnapshot(
        final int           id, final String role,  final int       usecaseId,  final int product,
        final CameraInfo    camera,
        final MicInfo       micro,
        final PlayerInfo    player,
        final ShareInfo     share,
        final OsInfo        os,
        final AppInfo       app,
        final ArCoreState   ar
    )
    {
        this.id         = id;
        this.role       = role;
        this.usecaseId  = usecaseId;
        this.productId  = product;
        this.camera     = camera;
        this.micro      = micro;
        this.player     = player;
        this.share      = share;
        this.os         = os;
        this.app        = app;
        this.ar         = ar;
    }

    /**
     * Every section is read at the time of this call, so the snapshot does not follow later
     * changes to the call or session.
     */
    public static SessionSnapshot capture(final Session session)
    {
        final Rtcc      rtcc  = Rtcc.instance();
        final Context   ctx   = rtcc.context();
        final Call      call  = rtcc.call().get();

        return new SessionSnapshot(
            participantId(call),
            roleName(session),
            usecaseIdOf(session),
            productIdOf(session),
            CameraInfo  .of(call),
            MicInfo     .of(call),
            PlayerInfo  .of(call),
            ShareInfo   .of(session, call),
            OsInfo      .of(ctx),
            AppInfo     .of(ctx),
            ArCoreState .get()
        );
    }

    /**
     * Gives 0 when there is no session or its usecase has no product; session.usecase itself is
     * read without a check.
     */
    private static int productIdOf(final Session session)
    {
        if (null == session)            return 0;
        
        final Product p = session.usecase.product;
        
        return (null == p) ? 0 : p.id;
    }

    private static int usecaseIdOf(final Session session)
    {
        if (null == session)            return 0;
        
        return session.usecase.idInt();
    }

    /**
     * Only conference calls have a "myself" participant; a one-to-one call or no call gives 0.
     */
    private static int participantId(final Call call)
    {
        final Participant p =
            (null != call && call.isConference()) ? call.conference().myself()
                :                        null
        ;

        return (null != p) ? p.id() : 0;
    }

    /**
     * A null session gives null. A missing role or any role other than HOST and ATTENDEE is
     * reported as "guest".
     */
    private static String roleName(final Session session)
    {
        if (null == session) return null;

        final Session.Role r = session.config.role();

        if (null == r) return "guest";

        switch (r) {
            case HOST:      return "host";
            case ATTENDEE:  return "attendee";
            default:        return "guest";
        }
    }
    
    public String toJson()
    {
        return Moshi.toJson(SessionSnapshot.class, this);
    }
    
    static class AppInfo {

        @Json(name = "name")        final String        name;
        @Json(name = "id")          final String        packageName;
        @Json(name = "version")     final VersionInfo   version;
        
        AppInfo(final String name, final String packageName, final VersionInfo version)
        {
            this.name           = name;
            this.packageName    = packageName;
            this.version        = version;
        }
        
        public static AppInfo of(final Context ctx)
        {
            final String        name        = Utils.appName(ctx);
            final String        packageName = ctx.getPackageName();
            final VersionInfo   version     = VersionInfo.of(ctx);

            return new AppInfo(name, packageName, version);
        }

        static class VersionInfo {
            @Json(name = "name")    final String    name;
            @Json(name = "code")    final int       code;

            VersionInfo(final String name, final int code)
            {
                this.name    = name;
                this.code    = code;
            }

            public static VersionInfo of(final Context ctx)
            {
                final String name   = Utils.appVersionName(ctx);
                final int    code   = Utils.appVersionCode(ctx);

                return new VersionInfo(name, code);
            }
        }
    }

    static class OsInfo {

        @Json(name = "name")        final String        name;
        @Json(name = "type")        final String        type;
        @Json(name = "version")     final ReleaseInfo   version;

        OsInfo(final String name, final String type, final ReleaseInfo version)
        {
            this.name       = name;
            this.type       = type;
            this.version    = version;
        }

        public static OsInfo of(final Context ctx)
        {
            // Masks the size bits of screenLayout, so LARGE or any larger size counts as a tablet
            // and smaller sizes count as a phone.
            final boolean isTabletLayout =
                (SCREENLAYOUT_SIZE_LARGE <= (SCREENLAYOUT_SIZE_MASK &   ctx.getResources().getConfiguration().screenLayout))
            ;

            final String name       = "android";
            final String type       = isTabletLayout ? "tablet" : "phone";
            final ReleaseInfo
                         version    = ReleaseInfo.current();

            return new OsInfo(name, type, version);
        }

        static class ReleaseInfo {
            @Json(name = "name")    final String    name;
            @Json(name = "code")    final int       code;

            ReleaseInfo(final String name, final int code)
            {
                this.name   = name;
                this.code   = code;
            }

            public static ReleaseInfo current()
            {
                // The release name and the API level come from the running system.
                final String name   = android.os.Build.VERSION.RELEASE;
                final int    code   = android.os.Build.VERSION.SDK_INT;

                return new ReleaseInfo(name, code);
            }
        }
    }

    static class ShareInfo {
        @Json(name = "started") final boolean   started;
        @Json(name = "type")    final String    type;
        @Json(name = "url")     final String    url;
        @Json(name = "action")  final String    action;

        ShareInfo(final boolean started, final String type, final String url, final String action)
        {
            this.started    = started;
            this.type       = type;
            this.url        = url;
            this.action     = action;
        }

        /**
         * A null session gives a null action; sourceOf reads its parameters without a null check.
         */
        public static ShareInfo of(final Session session, final Call call)
        {
            // Without a call, there is no share section at all, rather than one with false values.
            if (null == call) return null;

            final ScreenshareModule         screenshare = call.screenshare();
            final boolean                   started     = screenshare.isSending();
            final ScreenshareProducer       producer    = screenshare.producer();
            // A WebView producer gives type "url" and its current page URL. A
            // ScreenshareProducerView gives "picture photo" with no URL. Any other producer, or
            // none, gives null for both.
            final String                    type        = contentType   (producer);
            final String                    url         = pageUrl       (producer);
            final String                    action      = (null == session) ? null : sourceOf(session);

            return new ShareInfo(started, type, url, action);
        }

        /**
         * The flags are tested in a fixed order and the first true one wins; for example, the
         * prompt and the picture gallery both shown gives "popup".
         */
        private static String sourceOf(final Session session) {
            if      (session.parameters.isSharePromptDisplayed)         return "popup";
            else if (session.parameters.isSharePictureGalleryDisplayed) return "picture";
            else if (session.parameters.isShareVideoGalleryDisplayed)   return "video";
            else if (session.parameters.isShareViewFinderDisplayed)     return "photo";
            else                                                        return null;
        }

        private static String pageUrl(final ScreenshareProducer producer)
        {
            return (producer instanceof WebView) ? ((WebView) producer).getUrl() : null;
        }

        private static String contentType(final ScreenshareProducer producer)
        {
            return
                (producer instanceof WebView)                   ? "url"             :
                (producer instanceof ScreenshareProducerView)   ? "picture photo"   :
                                                                  null
            ;
        }
    }

    static class PlayerInfo {
        @Json(name = "started") final boolean   started;
        @Json(name = "paused")  final boolean   paused;
        @Json(name = "seek")    final long      seek;

        PlayerInfo(final boolean started, final boolean paused, final long seek)
        {
            this.started    = started;
            this.paused     = paused;
            this.seek       = seek;
        }

        /**
         * Reports real player state only while video is being sent from a player view. Any other
         * case, including the camera, gives started false, paused false and position 0, not null.
         */
        public static PlayerInfo of(final Call call)
        {
            if (null == call) return null;

            final VideoModule       video    = call.video();
            final VideoProducer     producer = video.producer();

            return
                (video.isSending() && (producer instanceof MyVideoProducerPlayerView)) ?
                    new PlayerInfo(
                        ((MyVideoProducerPlayerView) producer).isStarted(),
                        ((MyVideoProducerPlayerView) producer).isPaused(),
                        ((MyVideoProducerPlayerView) producer).getCurrentPosition()
                    ) :
                    new PlayerInfo(false, false, 0)
            ;
        }
    }

    static class MicInfo {
        @Json(name = "started") final boolean   started;

        MicInfo(final boolean started)
        {
            this.started = started;
        }

        /**
         * Started is the opposite of the recorder's mute flag: a muted recorder is reported as not
         * started.
         */
        public static MicInfo of(final Call call)
        {
            return
                (null == call) ? null :
                new MicInfo(!call.audio().isRecorderMuted())
            ;
        }
    }

    static class CameraInfo {

        @Json(name = "started") final boolean       started;
        @Json(name = "paused")  final boolean       paused;
        @Json(name = "torch")   final TorchInfo     torch;
        @Json(name = "source")  final String        source;
        @Json(name = "zoom")    final int           zoom;
        @Json(name = "usb")     final boolean       usb;

        CameraInfo(
            final boolean           started,
            final boolean           paused,
            final TorchInfo         torch,
            final String            source,
            final int               zoom,
            final boolean           usb
        )
        {
            this.started    = started;
            this.paused     = paused;
            this.torch      = torch;
            this.source     = source;
            this.zoom       = zoom;
            this.usb        = usb;
        }

        /**
         * Uses one of three branches. A sending camera view gives its own state with usb false. A
         * sending UVC producer gives usb true, no source and an empty torch. Anything else reports
         * the source configured in the call parameters with zoom 0.
         */
        public static CameraInfo of(final Call call)
        {
            if (null == call) return null;

            final VideoModule                       video    = call.     video();
            final VideoProducer                     producer = video.    producer();

            if (video.isSending()) {
                if (producer instanceof MyVideoProducerCameraView) {

                    final MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) producer;

                    return new CameraInfo(
                        cameraView.isStarted(),
                        cameraView.isPaused(),
                        TorchInfo.of(cameraView),
                        sourceName(cameraView.getSource()),
                        toPercent(cameraView.getZoom()),
                        false
                    );
                } else if (producer instanceof UvcCameraProducer) {

                    final UvcCameraProducer uvc = (UvcCameraProducer) producer;

                    return new CameraInfo(
                        uvc.isStarted(),
                        uvc.isPaused(),
                        TorchInfo.of(null),
                        null,
                        toPercent(uvc.getZoom()),
                        true
                    );
                }
            }

            return new CameraInfo(
                false,
                false,
                TorchInfo.of(null),
                sourceName(call.parameters().cameraSource()),
                0,
                false
            );
        }

        /**
         * Scales the zoom by 100, rounds it and clamps it to 0..100; for example, 0.456 gives 46,
         * 1.5 gives 100 and -0.2 gives 0.
         */
        private static int toPercent(final float zoom)
        {
            return
                Math.max(
                    Math.min(Math.round(zoom * 100), 100),
                    0
                )
            ;
        }

        private static String sourceName(final VideoModule.CameraSource source)
        {
            // A null source gives null; any source that is not front is reported as "rear".
            return (null == source) ? null : source.isFront() ? "front" : "rear";
        }

        static class TorchInfo {
            @Json(name = "started")     final boolean   started;
            @Json(name = "available")   final boolean   available;

            TorchInfo(final boolean started, final boolean available)
            {
                this.started    = started;
                this.available  = available;
            }

            /**
             * A null view gives a torch that is neither on nor available; the UVC and idle cases
             * pass null on purpose.
             */
            public static TorchInfo of(final MyVideoProducerCameraView cameraView)
            {
                return
                    (null == cameraView) ?
                        new TorchInfo(false, false)
                    :
                        new TorchInfo(cameraView.isFlashEnabled(), cameraView.isFlashAvailable())
                ;
            }
        }
    }
}
