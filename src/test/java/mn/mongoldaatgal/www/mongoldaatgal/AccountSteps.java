package mn.mongoldaatgal.www.mongoldaatgal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a user does in the tests of the account jobs: start the app, pick a drawer entry, type,
 * press, tap a list row, and wait for the app's background calls to the insurer stand-in.
 */
final class AccountSteps {
    /**
     * The app's AsyncTasks started and not yet finished. They run one at a time as on a device;
     * Facebook's own tasks on AsyncTask's pool (one waits for Google services forever) are left out.
     */
    private static final AtomicInteger TASKS = new AtomicInteger();

    private AccountSteps() {
    }

    /** Starts the app from its launcher activity, waits for its start-up calls and closes the intro. */
    static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        if (main.findViewById(R.id.intro).getVisibility() == View.VISIBLE) {
            main.onBackPressed();
        }
        return main;
    }

    /** Logs in from the drawer's "Нэвтрэх" and returns the main screen the login opens. */
    static MainActivity logIn(String phone, String pass) {
        drawer(start(), "Нэвтрэх");
        FragmentLogin login = next(FragmentLogin.class);
        type(login, R.id.txtPhoneNo, phone);
        type(login, R.id.txtPass, pass);
        press(login, R.id.btnlogin);
        return next(MainActivity.class);
    }

    /** Picks an entry of the navigation drawer by its label. */
    static void drawer(MainActivity main, String label) {
        ListView list = main.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        fail("no drawer entry " + label);
    }

    /** The activity the app started last, created and shown as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static void type(Object where, int id, String text) {
        EditText field = view(where, id);
        field.setText(text);
    }

    static void press(Object where, int id) {
        View button = view(where, id);
        button.performClick();
        settle();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(Object where, int id) {
        View v = where instanceof Activity ? ((Activity) where).findViewById(id)
                : where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((View) where).findViewById(id);
        assertNotNull("no view " + id, v);
        return (V) v;
    }

    /** Picks the entry of a spinner (address picker, register letters) whose text is label. */
    static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (label.equals(item instanceof AddressModel ? ((AddressModel) item).getName() : item)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        fail("no entry " + label);
    }

    /** The names a spinner of AddressModel rows lists. */
    static List<String> entries(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(((AddressModel) spinner.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert shown last. */
    static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Taps the row of a list whose text is label, with a finger (down, up). */
    static void tapRow(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.txttitle);
            if (title != null && label.contentEquals(title.getText())) {
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                settle();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    /** The message of the dialog shown last. */
    static String message() {
        TextView text = dialog().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Lets the app's AsyncTasks (real threads doing HTTP to the stand-in on 127.0.0.1) finish and
     * runs what they post to the main thread, until none is left.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = TASKS.get() > 0 ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                fail("the app's background calls did not finish: " + HostApplication.insurer.calls());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
