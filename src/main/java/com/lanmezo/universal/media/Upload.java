/*
 * Shapes the JSON body of the picture upload. Request wraps one Data object under the key
 * uploadPicture. Data converts a Metadata and a Base64 image into the server's field names and
 * formats. Elapsed call time becomes HH:MM:SS, capture time becomes yyyy-MM-dd HH:mm:ss in the
 * device's default time zone, origin becomes a lowercase word, and zero coordinates become null.
 */
package com.lanmezo.universal.media;

import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class Upload {

    public static class Request {

        @Json(name = "uploadPicture") final Data data;

        public Request(Metadata metadata, String base64) {
            this.data = new Data(metadata, base64);
        }

        @Override
        public String toString() {
            // Data.toString leaves out the image content, so the BODY-level log in UploaderClient
            // does not print the whole image.
            return "Request{" +
                    "data=" + data +
                    '}';
        }

        public static class Data {

            private static final String BASE64_ANDROID = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAAACVBMVEWkxjn///+qykWo8KzNAAAAM0lEQVQYlWNgBAIGRkY4BWEzMDEAAbIomA9XwQAHuARQAFgvQgUSSYkAke4AMZH9glcAAER6AHsbcXoqAAAAAElFTkSuQmCC";
            private static final String ELAPSED_TIME_FORMAT = "%02d:%02d:%02d";
            /**
             * Static and shared by every Data built; it formats in the device's default time zone.
             */
            private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            @Json(name = "usecase") final int usecaseId;
            @Json(name = "content") final String content;
            @Json(name = "call_duration") final String timecode;
            @Json(name = "reference") final String reference;
            @Json(name = "case_id") final String caseReportId;
            @Json(name = "origin") final String origin;
            /**
             * Boxed so a coordinate can be null rather than 0.
             */
            @Json(name = "latitude") final Double lat;
            @Json(name = "longitude") final Double lng;
            @Json(name = "timestamp") final String timestamp;

            public Data(Metadata metadata, String base64) {
                super();
                Date date = new Date(metadata.timestamp);
                this.usecaseId = metadata.usecaseId;
                this.content = base64;
                this.timecode = elapsedTime(metadata.timecode);
                this.reference = metadata.reference;
                this.caseReportId = metadata.caseReportId;
                this.origin = parseOrigin(metadata.origin);
                // Exactly 0.0 is taken to mean no position, so it is sent as null.
                this.lat = metadata.lat != 0 ? metadata.lat : null;
                this.lng = metadata.lng != 0 ? metadata.lng : null;
                this.timestamp = DATE_FORMAT.format(date);
            }

            /**
             * Splits milliseconds into hours, remaining minutes and remaining seconds. Example:
             * 3725000 ms gives 1 h, 2 min and 5 s, which is "01:02:05". Hours above 99 just print
             * more digits.
             */
            static String elapsedTime(long timecode) {
                long hours = TimeUnit.MILLISECONDS.toHours(timecode);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(timecode - TimeUnit.HOURS.toMillis(hours));
                long seconds = TimeUnit.MILLISECONDS.toSeconds(timecode - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
                return String.format(Locale.US, ELAPSED_TIME_FORMAT, hours, minutes ,seconds);
            }

            /**
             * Null is treated as UNKNOWN, and UNKNOWN falls to the default branch, so both are
             * sent as an empty string.
             */
            static String parseOrigin(Metadata.Origin origin) {
                if (origin == null) {
                    origin = Metadata.Origin.UNKNOWN;
                }
                switch (origin) {
                    case CAMERA:
                        return "camera";
                    case PHOTO:
                        return "photo";
                    case VIDEO:
                        return "video";
                    case PICTURE:
                        return "picture";
                    case URL:
                        return "url";
                    default:
                        return "";
                }
            }

            @Override
            public String toString() {
                return "Data{" +
                        "usecaseId=" + usecaseId +
                        ", origin='" + origin + '\'' +
                        ", caseReportId='" + caseReportId + '\'' +
                        ", reference='" + reference + '\'' +
                        ", lat=" + lat +
                        ", lng=" + lng +
                        ", timestamp='" + timestamp + '\'' +
                        ", timecode='" + timecode + '\'' +
                        '}';
            }
        }

    }


}
