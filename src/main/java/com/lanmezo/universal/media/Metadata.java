/*
 * Builds, stores and reads back the description of one saved picture: use case id, capture time,
 * call time code, session reference, case report id, origin, coordinates, a resolved path name,
 * storage target and image format. create() builds one from live call and session state. It first
 * bumps a per-call picture counter kept in the call's extras, then fills the save name template by
 * swapping ${name} placeholders for values read from the call, session and origin. The JSON form,
 * made through the shared Moshi helper, is written next to the image and parsed back before
 * upload. The storage and extension getters fall back to defaults when the parsed value is null.
 */
package com.lanmezo.universal.media;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.ReplacementUtils;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;

public class Metadata {

    /**
     * Matches placeholders such as ${case_id}, with only lowercase letters and underscores between
     * the braces, captured as group 1; ${Date} or ${case-id} are left as written.
     */
    private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{([a-z_]+)\\}");

    @Json(name = "usecaseId") final int usecaseId;
    @Json(name = "timestamp") final long timestamp;
    /**
     * The call's active duration in milliseconds when the picture was taken; Upload turns it into
     * HH:MM:SS.
     */
    @Json(name = "timecode") final long timecode;
    @Json(name = "reference") final String reference;
    @Json(name = "caseReportId") final String caseReportId;
    @Json(name = "origin") final Origin origin;
    /**
     * Upload.Data treats exactly 0 as no coordinate and sends null.
     */
    @Json(name = "lat") final double lat;
    @Json(name = "lng") final double lng;
    @Json(name = "pathName") final String pathName;
    /**
     * Can be null after fromJson when the stored JSON lacks the key, which is why storage() and
     * extension() substitute defaults.
     */
    @Json(name = "storage") private final Storage storage;
    @Json(name = "extension") private final Extension extension;

    private Metadata(int usecaseId, long timestamp, long timecode, String reference, String caseReportId,
                     Origin origin, double lat, double lng, String pathName,
                     Storage storage, Extension extension) {
        this.usecaseId = usecaseId;
        this.timestamp = timestamp;
        this.timecode = timecode;
        this.reference = reference;
        this.caseReportId = caseReportId;
        this.origin = origin;
        this.lat = lat;
        this.lng = lng;
        this.pathName = pathName;
        this.storage = storage;
        this.extension = extension;
    }

    /**
     * ParseMediaTask treats a null result as unreadable metadata and deletes the media pair.
     */
    static Metadata fromJson(String string) {
        return Moshi.fromJson(Metadata.class, string);
    }

    String toJson() {
        return Moshi.toJson(Metadata.class, this);
    }

    /**
     * Every call counts one more saved picture, even when save.name is empty and no path is built.
     * Example: with a count of 2 in the extras, the count becomes 3, and a name of ${number}
     * resolves to "3". The timestamp is wall-clock milliseconds; the timecode is the call's active
     * duration at this moment.
     */
    public static Metadata create(Call call, Session session,
                                  String caseReportId, Origin origin,
                                  Usecase usecase, Usecase.SavePicture save,
                                  double lat, double lng) {
        // increasePictureCount(call) before parsePathName so that ${number} includes this picture
        increasePictureCount(call);
        return new Metadata(usecase.idInt(),
                System.currentTimeMillis(),
                call.activeDuration(),
                session.reference(),
                caseReportId,
                origin,
                lat,
                lng,
                parsePathName(save, call, session, origin),
                parseStorage(save),
                parseExtension(save));
    }

    /**
     * Returns null for a null or empty template. Otherwise each ${name} match is replaced by the
     * factory's value, so "${case_id}_${number}" with case id C12 and count 3 gives "C12_3".
     */
    private static String parsePathName(Usecase.SavePicture save, final Call call, final Session session, final Origin origin) {
        if (TextUtils.isEmpty(save.name)) {
            return null;
        }
        return ReplacementUtils.replace(save.name, REPLACEMENT_PATTERN, createReplacementFactory(call, session, origin));
    }

    /**
     * The count lives in the call's extras Bundle, so it restarts with each call. The first
     * picture of a call stores 0 + 1 = 1.
     */
    private static void increasePictureCount(Call call) {
        call.parameters().extras().putInt("saved_picture_count", getPictureCount(call) + 1);
    }

    private static int getPictureCount(Call call) {
        return call.parameters().extras().getInt("saved_picture_count", 0);
    }

    /**
     * Values are read when each placeholder is replaced, not when the factory is built, so
     * ${number} sees the already-increased count and ${date} and ${time} see the current clock.
     * Names not listed below produce null.
     */
    private static ReplacementUtils.Replacement createReplacementFactory(final Call call, final Session session, final Origin origin) {
        return new ReplacementUtils.Replacement() {
            @Override
            public String replace(Matcher matcher) {
                // use matcher.group(1) to retrieve the placeholder name
                String matched = matcher.group(1);
                switch (matched) {
                    case "number":
                        return String.valueOf(getPictureCount(call));
                    case "reference":
                        return session.reference();
                    case "date":
                        // Locale.US keeps the digits ASCII whatever the device language is.
                        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    case "time":
                        // The quoted h is a literal letter, so 14:05:09 becomes "14h05:09".
                        return new SimpleDateFormat("HH'h'mm:ss", Locale.US).format(new Date());
                    case "time_code": {
                        long activeDuration = call.activeDuration();
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(activeDuration);
                        // Whole seconds padded to six digits: 125000 ms gives 125 s and "000125".
                        // Longer values are not cut.
                        return String.format(Locale.ROOT, "%06d", seconds);
                    }
                    case "timestamp":
                        // Unix time in seconds, not milliseconds.
                        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        return String.valueOf(now);
                    case "agent_login":
                        // agent_login only available on HOST
                        if (session.config().role() == Session.Role.HOST) {
                            final Agent agent = Universal.agent().get();
                            // Also null on a host when Universal.agent() holds no agent.
                            return agent != null ? agent.login() : null;
                        }
                        return null;
                    case "usecase_name":
                        // Taken from the session's use case, not from the usecase passed to
                        // create.
                        return session.usecase.name();
                    case "case_id":
                        return session.caseReportId();
                    case "type":
                        // Shared inputs (URL, PHOTO, PICTURE) map to "share", and captured ones
                        // (CAMERA, VIDEO, UNKNOWN) map to "video".
                        switch (origin) {
                            case URL:
                            case PHOTO:
                            case PICTURE:
                                return "share";
                            case CAMERA:
                            case VIDEO:
                            case UNKNOWN:
                                return "video";
                        }
                        return null;
                }
                return null;
            }
        };
    }

    private static Storage parseStorage(Usecase.SavePicture save) {
        // Only LOCAL and CLOUD have a match; any other media value gets Storage.DEFAULT, which is
        // LOCAL.
        switch (save.media()) {
            case LOCAL:
                return Storage.LOCAL;
            case CLOUD:
                return Storage.CLOUD;
            default:
                return Storage.DEFAULT;
        }
    }

    private static Extension parseExtension(Usecase.SavePicture save) {
        Usecase.SavePicture.Type type = save.type();
        // A missing type and any type other than JPG or PNG both give Extension.DEFAULT, which is
        // PNG.
        if (type == null) {
            return Extension.DEFAULT;
        }
        switch (type) {
            case JPG:
                return Extension.JPG;
            case PNG:
                return Extension.PNG;
            default:
                return Extension.DEFAULT;
        }
    }

    public int usecaseId() {
        return usecaseId;
    }

    public long timestamp() {
        return timestamp;
    }

    public long timecode() {
        return timecode;
    }

    public String reference() {
        return reference;
    }

    public String caseReportId() {
        return caseReportId;
    }

    public Origin origin() {
        return origin;
    }

    public double latitude() {
        return lat;
    }

    public double longitude() {
        return lng;
    }

    public String pathName() {
        return pathName;
    }

    public Storage storage() {
        return storage == null ? Storage.DEFAULT : storage;
    }

    public Extension extension() {
        return extension == null ? Extension.DEFAULT : extension;
    }

    public enum Origin {
        /**
         * Each JSON name equals its constant name, so renaming a constant does not change stored
         * files.
         */
        @Json(name = "UNKNOWN") UNKNOWN,
        @Json(name = "CAMERA") CAMERA,
        @Json(name = "PHOTO") PHOTO,
        @Json(name = "VIDEO") VIDEO,
        @Json(name = "PICTURE") PICTURE,
        @Json(name = "URL") URL;
    }

    public enum Storage {
        @Json(name = "CLOUD") CLOUD,
        @Json(name = "LOCAL") LOCAL,;

        /**
         * Used both when create() meets an unmatched media value and by storage() for null.
         */
        static Storage DEFAULT = LOCAL;
    }

    public enum Extension {
        @Json(name = "PNG") PNG,
        @Json(name = "JPG") JPG,;

        /**
         * Used both by parseExtension and by extension() for null.
         */
        static Extension DEFAULT = PNG;
    }

}
