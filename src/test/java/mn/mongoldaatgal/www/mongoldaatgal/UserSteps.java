package mn.mongoldaatgal.www.mongoldaatgal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a user does on the screens: start the app, pick a drawer entry, tap, type, log in through
 * the login screen, and wait for the background tasks (HTTP to the insurer stand-in) to finish.
 */
final class UserSteps {
    static final String PASS = "1234";
    private static final AtomicInteger CUSTOMERS = new AtomicInteger();

    /**
     * The app's AsyncTasks run one after another (as AsyncTask.execute does) on this thread, which
     * counts the ones not yet done; libraries' own background work (Facebook's, which waits for a
     * Play services binding that never comes here) is not waited for.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "app-asynctask");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();

    private UserSteps() {
    }

    /**
     * Starts the launcher activity, lets its start-up requests (parameter lists) finish and, on a
     * first run, skips the intro with the back key.
     */
    static MainActivity start() {
        MainActivity activity = launch();
        if (activity.findViewById(R.id.intro).isShown()) {
            activity.onBackPressed();
        }
        return activity;
    }

    /** Starts the launcher activity as it first shows. */
    static MainActivity launch() {
        return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Opens the activity an intent started, as the system would, and waits for its requests. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            PENDING.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The next screen the app started, opened (the system's permission prompts are passed over). */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                fail("no activity started, expected " + type.getSimpleName());
            }
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return open(type, intent);
    }

    /** Taps the drawer entry with this title and returns the fragment shown in container_body. */
    static Fragment drawer(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.drawerList);
        int position = Arrays.asList(DrawerFragment.titles).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        return body(activity);
    }

    static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static void click(View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        settle();
    }

    static void type(EditText field, String text) {
        field.setText(text);
    }

    /** A finger tap on a list row, for lists that read taps through an item touch listener. */
    static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A second or so between taps, so that two taps are not read as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A new customer of the insurer, registered and activated, with the password PASS; returns the phone. */
    static String customer() {
        String phone = String.format("8800%04d", CUSTOMERS.incrementAndGet());
        HostApplication.insurer.addCustomer(phone, PASS, true);
        return phone;
    }

    /** Fills the login screen with the customer's phone and password and presses login. */
    static void logIn(FragmentLogin login, String phone) {
        type(login.findViewById(R.id.txtPhoneNo), phone);
        type(login.findViewById(R.id.txtPass), PASS);
        click(login.findViewById(R.id.btnlogin));
        assertTrue(MainActivity.session.isLoggedIn());
    }

    /**
     * Logs a new customer in through the drawer's login entry and the login screen; returns the
     * main screen the login opens.
     */
    static MainActivity login(MainActivity activity) {
        drawer(activity, "Нэвтрэх");
        logIn(next(FragmentLogin.class), customer());
        return next(MainActivity.class);
    }

    /** Runs the main looper until every AsyncTask (and what it posts back) is done. */
    static void settle() {
        waitFor(() -> PENDING.get() == 0);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
