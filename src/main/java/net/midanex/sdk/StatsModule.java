package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

/**
 * Gives access to the statistics collected by the native engine.
 */
public class StatsModule {
    private static final Logger log = Logger.get(Logger.Internal.ENGINE);

    private final Rtcc rtcc;
    /**
     * All engine access goes through this interface, so a test Native can replace the JNI.
     */
    private final Native nativeInterface;

    StatsModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    /**
     * @return The top-level RTCC instance.
     */
    public Rtcc rtcc() { return rtcc; }

    /**
     * @return The name of the real-time platform the engine is connected to, as reported by the
     * engine.
     */
    public String realTimePlatformName() {
        // Asked from the engine on every call; nothing is cached here.
        final String name = nativeInterface.realTimePlatformName();
        log.d("realTimePlatformName() = %s", name);
        return name;
    }

    public interface Native {
        String realTimePlatformName();
        /**
         * Default implementation that forwards to the JNI layer. Tests can supply their own Native
         * instead.
         */
        Native JNI = new Native() {
            @Override public String realTimePlatformName() {
                return Jni.nGetRealtimePlatformName();
            }
        };
    }
}
