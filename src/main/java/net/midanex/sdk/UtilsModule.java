package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

/**
 * Tunes the native engine.
 */
public class UtilsModule {
    private static final Logger log = Logger.get(Logger.Internal.ENGINE);

    private final Native nativeInterface;

    /**
     * Package-private, so only the SDK creates the module with its Native.
     */
    UtilsModule(Native nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    /**
     * Sets how long the engine waits without media from the remote party before it ends the call
     * as {@link Call.EndReason#DEAD_PARTY}.
     *
     * @param deadPartyTimeout the timeout in seconds
     * @return <code>true</code> if the engine accepted the value
     */
    public boolean setDeadPartyTimeout(int deadPartyTimeout) {
        // The value is forwarded without checking; the engine alone decides whether zero or a
        // negative timeout is accepted, reported by the return value.
        log.d("setDeadPartyTimeout(%d)", deadPartyTimeout);
        return nativeInterface.setDeadPartyTimeout(deadPartyTimeout);
    }

    public interface Native {
        boolean setDeadPartyTimeout(int deadPartyTimeout);
        /**
         * Default implementation that forwards to the JNI layer. Tests can supply their own Native
         * instead.
         */
        Native JNI = new Native() {
            @Override public boolean setDeadPartyTimeout(int deadPartyTimeout) {
                return Jni.nSetDeadPartyTimeout(deadPartyTimeout);
            }
        };
    }
}
