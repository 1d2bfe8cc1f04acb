/*
 * Defines the contract for an AR implementation: checking and reporting AR-Core availability, and
 * naming or launching its activity. META_DATA_KEY names the manifest meta-data entry that holds
 * the implementing class name. NOOP is the fallback: it reports AR-Core as unsupported, returns a
 * null activity class and starts nothing, and each method except getArCoreState logs a warning.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;

import net.midanex.sdk.util.Logger;

public interface ArBridge {

    String META_DATA_KEY = "com.lanmezo.universal.ar.ArBridge";

    void checkArCoreAvailability();

    boolean isArCoreUnsupported();

    Class<? extends Activity> getActivityClass();

    void startActivity(Activity activity);

    ArCoreState getArCoreState();

    ArBridge NOOP = new ArBridge() {

        private final Logger logger = Logger.get("ArBridgeNoop");

        @Override
        public void checkArCoreAvailability() {
            logger.w("checkArCoreAvailability()");
        }

        @Override
        public boolean isArCoreUnsupported() {
            logger.w("isArCoreUnsupported()");
            // Basically, when not implemented, we state AR-Core is unsupported.
            // Thus, disabling AR-Core modifications-in-multimedia-session.
            return true;
        }

        @Override
        public Class<? extends Activity> getActivityClass() {
            logger.w("getActivityClass()");
            // Callers must expect null here, since this fallback has no activity to launch.
            return null;
        }

        @Override
        public void startActivity(Activity activity) {
            logger.w("startActivity()");
        }

        @Override
        public ArCoreState getArCoreState() {
            // Unlike the other NOOP methods, this one logs nothing.
            return ArCoreState.UNSUPPORTED;
        }
    };
}
