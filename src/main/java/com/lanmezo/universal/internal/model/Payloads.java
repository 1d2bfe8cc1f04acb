/*
 * Builds and parses the JSON payloads exchanged with the remote side. ClientInfo gathers details
 * of the local client from the session, the screen configuration and the Rtcc singleton's current
 * user, and serialises them with the Moshi helper. GpsFix parses a pipe-separated location string
 * into coordinates, a time and an accuracy. MessagePayload converts between chat messages and a
 * two-key JSON object.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public final class Payloads {
    
    public static final class ClientInfo {

        /**
         * These two keys are constants sent with every ClientInfo, whatever the session.
         */
        @Json(name = "isMobile")    private final boolean               isMobile = true;
        @Json(name = "clientMode")  private final String                clientMode = "mobileApp";
        @Json(name = "usecase")     private final String                usecaseId;
        @Json(name = "product")     private final Integer               product;
        @Json(name = "os")          private final String                os;
        @Json(name = "displayname") private final String                displayName;
        @Json(name = "ip")          private final String                ip;
        @Json(name = "sixDigits")   private final String                pincode;
        @Json(name = "caseAttendee")private final String                caseReportId;
        
        public ClientInfo(final Context context, final Session s)
        {
            final Usecase u = s.usecase;

            this.usecaseId  = u.id();
            // Null when the usecase has no product, so the product key then carries no id.
            this.product    = u.product != null ? Integer.valueOf(u.product.id) : null;

            final int w = context.getResources().getConfiguration().smallestScreenWidthDp;

            // A smallest screen width of at least 600dp is reported as "apad" and anything
            // narrower as "aphone"; for example, 599 gives "aphone".
            this.os = (w >= 600) ? "apad" : "aphone";
            
            final User usr = Rtcc.instance().user();

            // With no current user, both the display name and the ip are null, while the
            // session-derived fields below are still filled in.
            this.displayName    = (usr != null) ? usr.displayName() : null;
            this.ip             = (usr != null) ? usr.ip() :          null;
            this.pincode        = s.config.pin();
            this.caseReportId   = s.caseReportId();
        }
        
        public String toJson()
        {
            return Moshi.toJson(ClientInfo.class, this);
        }
    }
    
    public static final class GpsFix {
        
        public final double  latitude;
        public final double  longitude;
        public final long    timeMillis;
        public final int     accuracy;
        
        public GpsFix(final double latitude, final double longitude, final long timeMillis, final int accuracy)
        {
            this.latitude   = latitude;
            this.longitude  = longitude;
            this.timeMillis = timeMillis;
            this.accuracy   = accuracy;
        }
        
        /**
         * Expects "lat:lon|time|accuracy", where only "lat:lon" is required. For example,
         * "1.5:2.5" gives the current time and accuracy -1. "1.5:2.5|x|12" prints the parse
         * failure, keeps the current time and gives accuracy 12. Null or empty input gives null.
         */
        public static GpsFix parse(final String s)
        {
            if (TextUtils.isEmpty(s))           return null;
            
            final String[] tokens = s.split("\\|");
            
            if (tokens.length <= 0)             return null;

            final String[] coordinates = tokens[0].split(":");
            
            // Fewer than two coordinate parts gives null; any parts after the second are ignored.
            if (coordinates.length < 2)         return null;

            double  latitude;
            double  longitude;
            
            try {
                latitude = Double.parseDouble(coordinates[0]);
                longitude = Double.parseDouble(coordinates[1]);
            } catch (final Exception e) {
                return null;
            }
            
            // The time defaults to the moment of parsing, so a fix without a usable timestamp
            // counts as fresh.
            long    timeMillis = System.currentTimeMillis();
            
            if (tokens.length > 1) {
                try {
                    timeMillis = dateFormat.parse(tokens[1]).getTime();
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
            }
            
            int accuracy = -1;
            
            if (tokens.length > 2) {
                try {
                    accuracy = Integer.parseInt(tokens[2]);
                } catch (final NumberFormatException e) {
                    // accuracy stays -1
                }
            }
            
            return new GpsFix(latitude, longitude, timeMillis, accuracy);
        }
        
        /**
         * Timestamps must match this pattern with a numeric zone offset; US locale keeps digit and
         * name parsing independent of the device language.
         */
        public final static SimpleDateFormat    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    };
    
    public static final class MessagePayload {
        
        /**
         * The JSON keys are "msg" and "from", so both directions of conversion go through this
         * class to stay matched.
         */
        @Json(name = "msg")     private final String    content;
        @Json(name = "from")    private final String    uid;
        
        public MessagePayload(final String content, final String uid)
        {
            this.content    = content;
            this.uid        = uid;
        }
        
        /**
         * Returns null for null JSON or when the Moshi helper yields no object; otherwise content
         * and uid are copied into a new incoming message.
         */
        public static Message.Incoming parseIncoming(final String json)
        {
            if (null == json) return null;
            
            final MessagePayload p = Moshi.fromJson(MessagePayload.class, json);
            
            if (null == p) return null;
            
            return Message.incoming().content(p.content).uid(p.uid).build();
        }
        
        public static String toJson(final Message.Outgoing m)
        {
            return Moshi.toJson(MessagePayload.class, new MessagePayload(m.getContent(), m.getUid()));
        }
    }
}
