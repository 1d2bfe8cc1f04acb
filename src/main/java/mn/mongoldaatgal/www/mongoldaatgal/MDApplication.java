package mn.mongoldaatgal.www.mongoldaatgal;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

/**
 * The static block enables vector drawables from resources for the whole process before any
 * activity starts.
 */
public class MDApplication extends Application {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Application ачаалж байх үед FirebaseApp init хийж байна.
    @Override
    public void onCreate() {
        super.onCreate();
        // The Facebook SDK is initialized before AppEventsLogger.activateApp, which uses it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseApp.initializeApp(getApplicationContext());
        AppEventsLogger.activateApp(getApplicationContext());

        Rtcc.init(this);
        Universal.init(this);
        Universal.register(this);
    }

    /**
     * The handler only logs. Statuses not listed in the switch are ignored.
     */
    @Event
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        switch (event.status()) {
            case ACTIVE:
                Log.e("SSSSSSSS", "IDLEeee");
                // The scenario is running.
                break;
            case ENDED:
                Log.e("SSSSSSSS", "Ended");
                // The scenario has ended. A new scenario is needed to restart the process.
                break;
        }

    }

    /**
     * Customize OnStepState event callback.
     *
     * @param event Step state event
     */
    @Event
    public void onStepStateEvent(Step.StateEvent event) {

        switch (event.state()) {
            case IDLE:
                Log.e("SSSSSSSS", "IDLE");
                break;
            case ACTIVE:
                Log.e("SSSSSSSS", "active");
                // The step is running. Until the step is completed, it is impossible to perform another step.
                break;
            case SUCCESS:
                Log.e("SSSSSSSS", "success");
                // The step has been executed. It is now possible to start the next step.
                break;
            case FAILURE:
                Log.e("SSSSSSSS", "failure");
                // The step has failed. The whole scenario is now invalidated. You will need to start based on step 1 once more.
                break;
        }
    }

}
