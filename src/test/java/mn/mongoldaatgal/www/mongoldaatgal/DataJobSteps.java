package mn.mongoldaatgal.www.mongoldaatgal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A user's steps in the app for DataJobsTest: start it, log in through the login screen, open a
 * drawer screen, tap a list row, and wait until the app's background tasks (real HTTP to the
 * insurer stand-in) have finished and their results are on the screen.
 */
final class DataJobSteps {
    /** The demo customer of insurer-data.json; its contracts and claims are in the data file. */
    static final String DEMO_PHONE = "99110011";

    /** AsyncTasks run one at a time, as on a device; the count tells when all have finished. */
    private static final ExecutorService TASKS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "app-async-task");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger running = new AtomicInteger();
    private static int nextPhone = 87000000;

    private DataJobSteps() {
    }

    /** Starts the app from its launcher, as on a new process, and closes the first-run intro. */
    static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            running.incrementAndGet();
            TASKS.execute(() -> {
                try {
                    r.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // A static set once per process; Robolectric gives each test its own external storage.
        Globals.path = Environment.getExternalStorageDirectory() + "/MD_Camera/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        if (main.findViewById(R.id.intro).getVisibility() == View.VISIBLE) {
            main.onBackPressed();
        }
        return main;
    }

    /** A new activated customer of the stand-in, so a test's cars, orders and cases are its own. */
    static synchronized String newCustomer() {
        String phone = String.valueOf(nextPhone++);
        while (HostApplication.insurer.customer(phone) != null) {
            phone = String.valueOf(nextPhone++);
        }
        HostApplication.insurer.addCustomer(phone, "5678", true);
        return phone;
    }

    /** Logs in through the drawer's login entry and returns the main screen the login opens. */
    static MainActivity login(MainActivity main, String phone) {
        String pass = (String) HostApplication.insurer.customer(phone).get("pass");
        openDrawer(main, "Нэвтрэх");
        FragmentLogin login = Robolectric.buildActivity(FragmentLogin.class, nextStarted(main)).setup().get();
        ((TextView) login.findViewById(R.id.txtPhoneNo)).setText(phone);
        ((TextView) login.findViewById(R.id.txtPass)).setText(pass);
        login.findViewById(R.id.btnlogin).performClick();
        settle();
        assertTrue("login finished", login.isFinishing());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        settle();
        return next;
    }

    /** Taps a drawer entry by its label. */
    static void openDrawer(MainActivity main, String label) {
        ListView list = main.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        fail("no drawer entry " + label);
    }

    /** The next activity the app started, from this activity or from the application context. */
    static Intent nextStarted(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue("an activity was started", i != null);
        return i;
    }

    /** Opens the activity the app started last from this one. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent i = nextStarted(from);
        assertTrue(i.getComponent().getClassName(), i.getComponent().getClassName().equals(type.getName()));
        T a = Robolectric.buildActivity(type, i).setup().get();
        settle();
        return a;
    }

    /**
     * Taps a row of a list whose rows react to touches (the app's RecyclerTouchListeners), a
     * second after any earlier tap, so that two taps are not taken for a double tap.
     */
    static void tapRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        View row = list.getLayoutManager().findViewByPosition(position);
        assertTrue("row " + position + " shown", row != null);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The row view at a position of a list. */
    static View row(RecyclerView list, int position) {
        settle();
        View row = list.getLayoutManager().findViewByPosition(position);
        assertTrue("row " + position + " shown", row != null);
        return row;
    }

    /** The last dialog shown. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the last dialog shown (AlertDialog). */
    static String message() {
        TextView m = dialog().findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Presses a button of the last AlertDialog (DialogInterface.BUTTON_POSITIVE, ...). */
    static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Clicks the view showing this text under root (a dialog's button, say). */
    static void clickText(View root, String label) {
        View v = find(root, label);
        assertTrue("no view shows " + label, v != null);
        v.performClick();
        settle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content of a dialog or activity window. */
    static View screen(Dialog d) {
        return d.getWindow().getDecorView();
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (at most 20 s), for work outside AsyncTasks. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /**
     * Runs the main looper and waits (bounded) until no background task is left and the main
     * looper is idle, so every request has been answered and its result shown.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app's background tasks did not finish");
    }
}
