/*
 * Hands out one cached Logger per tag and filters Android log output by a per-logger minimum
 * level. The static get methods look up or create a Logger in a shared map under a lock. Each new
 * instance copies the current global level. setGlobalLevel stores that level for future loggers
 * and pushes it to every cached one through setLevel, which recomputes the five cached enabled
 * flags and notifies that logger's listeners. The level-named methods check one flag before
 * formatting and writing to android.util.Log, while the trace methods write at verbose priority
 * without any check.
 */
package net.midanex.sdk.util;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

public class Logger {
    /**
     * Keyed by tag for string tags and by an underscore-prefixed name for Internal tags; guarded
     * by synchronizing on the map itself.
     */
    private static final Map<String, Logger> loggers = new HashMap<>();
    /**
     * Volatile so a level stored by setGlobalLevel is seen by the field initializers of loggers
     * built on other threads.
     */
    private static volatile @Level int defaultLevel = Level.WARN;
    /**
     * Starts at the global level in force when this instance is created; later global changes
     * arrive through setLevel.
     */
    private @Level int lvl = defaultLevel;
    /**
     * These initializers run after lvl is assigned, in declaration order, so isLoggable already
     * sees the starting level; setLevel keeps them in step afterwards.
     */
    private boolean verbose = isLoggable(Level.VERBOSE);
    private boolean debug = isLoggable(Level.DEBUG);
    private boolean info = isLoggable(Level.INFO);
    private boolean warn = isLoggable(Level.WARN);
    private boolean error = isLoggable(Level.ERROR);
    private final String tag;
    /**
     * Created lazily on the first addListener, so it stays null for loggers that nobody observes.
     */
    private ArrayList<Listener> listeners;
    private final Locale locale = Locale.US;

    public static Logger get(Internal tag) {
        final String t = tag.name();
        // The underscore prefix keeps Internal loggers apart from string-tag loggers:
        // Internal.CALL is stored under "_CALL" with tag "CALL", while get("CALL") gets a separate
        // instance under "CALL" that writes with the same tag.
        final String key = "_" + t;
        return get(key, t);
    }

    public static Logger get(String tag) {
        return get(tag, tag);
    }

    private static Logger get(final String key, final String tag) {
        // Lookup and insert happen under one lock, so two threads asking for the same key get the
        // same instance.
        synchronized (loggers) {
            final Logger existing = loggers.get(key);
            if(existing != null) {
                return existing;
            }
            final Logger l = new Logger(tag);
            loggers.put(key, l);
            return l;
        }
    }

    public static void verbose() {
        Logger.setGlobalLevel(Level.VERBOSE);
    }

    public static void debug() {
        Logger.setGlobalLevel(Level.DEBUG);
    }

    public static void info() {
        Logger.setGlobalLevel(Level.INFO);
    }

    public static void warn() {
        Logger.setGlobalLevel(Level.WARN);
    }

    public static void error() {
        Logger.setGlobalLevel(Level.ERROR);
    }

    public static void setGlobalLevel(@Logger.Level final int globalLevel) {
        Log.i("Logger", "Setting global Logger level to " + globalLevel);
        // Stored before the loop so loggers created while or after it runs start at the new level.
        Logger.defaultLevel = globalLevel;
        synchronized (loggers) {
            for (Map.Entry<String, Logger> loggerEntry : loggers.entrySet()) {
                final Logger logger = loggerEntry.getValue();
                // Loggers already at this level return early in setLevel, and their listeners are
                // not told.
                logger.setLevel(globalLevel);
            }
        }
    }

    public static int getGlobalLevel() {
        return Logger.defaultLevel;
    }

    private Logger(String tag) {
        this.tag = tag;
    }

    public void addListener(Listener l) {
        if(this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(l);
    }

    public void removeListener(Listener l) {
        if(this.listeners != null) {
            this.listeners.remove(l);
        }
    }

    public void setLevel(@Level int level) {
        // Skipping an unchanged level avoids recomputing flags and firing listeners when nothing
        // changed.
        if(this.lvl == level) {
            return;
        }
        this.lvl = level;
        this.verbose = isLoggable(Level.VERBOSE);
        this.debug = isLoggable(Level.DEBUG);
        this.info = isLoggable(Level.INFO);
        this.warn = isLoggable(Level.WARN);
        this.error = isLoggable(Level.ERROR);
        // Listeners hear of the change only after all five flags are updated, so they can already
        // query v(), d() and the other flag getters.
        if(this.listeners != null) {
            for (Listener l : this.listeners) {
                l.onLoggerLevelChanged(this, level);
            }
        }
    }

    private boolean isLoggable(@Level int level) {
        // A message passes when its level is at or above the threshold: with lvl WARN (5), warn
        // and error are on and info (4) is off.
        return this.lvl <= level;
    }

    public @Logger.Level int getLevel() {
        return this.lvl;
    }

    /**
     * Callers can check this before building costly arguments, since the flag test is a plain
     * field read.
     */
    public boolean v() {
        return this.verbose;
    }

    public void v(String message) {
        if(this.verbose) {
            Log.v(this.tag, message);
        }
    }

    public void v(String message, Object... args) {
        if(this.verbose) {
            try {
                Log.v(this.tag, String.format(this.locale, message, args));
            } catch (IllegalFormatException fe) {
                // A bad format string or an argument mismatch is reported at error priority, with
                // the raw pattern and the argument list, instead of throwing to the caller.
                Log.e(this.tag, message + " -> " + Arrays.toString(args), fe);
            }
        }
    }

    public void v(String message, Throwable t) {
        if(this.verbose) {
            Log.v(this.tag, message, t);
        }
    }

    public boolean d() {
        return this.debug;
    }

    public void d(String message) {
        if(this.debug) {
            Log.d(this.tag, message);
        }
    }

    public void d(String message, Throwable t) {
        if(this.debug) {
            Log.d(this.tag, message, t);
        }
    }

    public void d(String message, Object... args) {
        if(this.debug) {
            try {
                Log.d(this.tag, String.format(this.locale, message, args));
            } catch (IllegalFormatException fe) {
                Log.e(this.tag, message + " -> " + Arrays.toString(args), fe);
            }
        }
    }

    public boolean i() {
        return this.info;
    }

    public void i(String message) {
        if(this.info) {
            Log.i(this.tag, message);
        }
    }

    public void i(String message, Throwable t) {
        if(this.info) {
            Log.i(this.tag, message, t);
        }
    }

    public void i(String message, Object... args) {
        if(this.info) {
            try {
                Log.i(this.tag, String.format(this.locale, message, args));
            } catch (IllegalFormatException fe) {
                Log.e(this.tag, message + " -> " + Arrays.toString(args), fe);
            }
        }
    }

    public boolean w() {
        return this.warn;
    }

    public void w(String message) {
        if(this.warn) {
            Log.w(this.tag, message);
        }
    }

    public void w(String message, Throwable t) {
        if(this.warn) {
            Log.w(this.tag, message, t);
        }
    }

    public void w(String message, Object... args) {
        if(this.warn) {
            try {
                Log.w(this.tag, String.format(this.locale, message, args));
            } catch (IllegalFormatException fe) {
                Log.e(this.tag, message + " -> " + Arrays.toString(args), fe);
            }
        }
    }

    public boolean e() {
        return this.error;
    }

    public void e(String message) {
        if(this.error) {
            Log.e(this.tag, message);
        }
    }

    public void e(Throwable t) {
        if(this.error) {
            // The whole message is the string Utils.printStackTrace returns for t, written at
            // error priority.
            Log.e(this.tag, Utils.printStackTrace(t));
        }
    }

    public void e(String message, Throwable t) {
        if(this.error) {
            Log.e(this.tag, message, t);
        }
    }

    public void e(String message, Object... args) {
        if(this.error) {
            try {
                Log.e(this.tag, String.format(this.locale, message, args));
            } catch (IllegalFormatException fe) {
                Log.e(this.tag, message + " -> " + Arrays.toString(args), fe);
            }
        }
    }

    /* DANGER - LOGGING LEVEL IGNORED!!! */

    public void trace(String message) {
        Log.v(this.tag, message);
    }

    public void trace(String message, Throwable throwable) {
        Log.v(this.tag, message, throwable);
    }

    public void trace(String message, Object... args) {
        try {
            Log.v(this.tag, String.format(this.locale, message, args));
        } catch (IllegalFormatException fe) {
            // Unlike the level-checked variants, the format fallback here stays at verbose
            // priority.
            Log.v(this.tag, message + " -> " + Arrays.toString(args), fe);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Level {
        /**
         * Values equal android.util.Log's priority constants; SOURCE retention makes this
         * annotation a compile-time marker only, so any int is accepted at run time.
         */
        int VERBOSE = 2;
        int DEBUG = 3;
        int INFO = 4;
        int WARN = 5;
        int ERROR = 6;
    }

    public interface Listener {
        /**
         * Called from setLevel on the thread that changed the level, once per actual change.
         */
        void onLoggerLevelChanged(Logger logger, @Level int level);
    }

    /**
     * Names become tags through name(), and get(Internal) files them under a prefixed key.
     */
    public enum Internal {
        ENGINE,
        EVENT_BUS,
        DATA_CHANNEL,
        CALL,
        ROSTER,
        PRESENCE,
        PARTICIPANT,
        MEETING_POINT,
        VIDEO_CONSUMER,
        VIDEO_PRODUCER,
        SCREENSHARE_CONSUMER,
        SCREENSHARE_PRODUCER,
        CAMERA,
        NATIVE,
        CACHE,
        VIDEO,
        SCREEN_SHARE,
        SINK,
        RECORDING,
        CONFERENCE,
        AUDIO,
        FRAME_FETCHER,
        USER,
        ACD,
        TEST
    }
}
