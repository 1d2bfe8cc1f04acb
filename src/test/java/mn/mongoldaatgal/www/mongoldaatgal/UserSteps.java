package mn.mongoldaatgal.www.mongoldaatgal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user does on the screens: start the app, pick a drawer entry, log in through the login
 * screen, type, tap, answer dialogs, follow the screens the app starts, and wait until the app's
 * background tasks (real HTTP to the insurer stand-in) have finished and their results are shown.
 */
final class UserSteps {
    /** The demo customer of insurer-data.json; its contracts and claims are in the data file. */
    static final String DEMO_PHONE = "99110011";

    /**
     * The app's AsyncTasks run one after another (as AsyncTask.execute does) on this thread, which
     * counts the ones not yet done; libraries' own background work (Facebook's, which waits for a
     * Play services binding that never comes here) is not waited for.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "app-asynctask");
        // A daemon thread, so a task that never ends does not keep the test JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static int nextPhone = 88000000;

    private UserSteps() {
    }

    /** Starts the launcher activity and, on a first run, skips the intro with the back key. */
    static MainActivity start() {
        MainActivity main = launch();
        if (main.findViewById(R.id.intro).isShown()) {
            main.onBackPressed();
        }
        return main;
    }

    /** Starts the launcher activity as it first shows, as in a new process, once its start-up requests are done. */
    static MainActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted on the submitting thread before queuing, so settle() cannot see zero while a
            // task waits to run.
            PENDING.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        // A static set once per process; Robolectric gives each test its own external storage.
        Globals.path = Environment.getExternalStorageDirectory() + "/MD_Camera/";
        return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails when the app started a different screen than the test expects, before one is built
        // with the wrong class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The next intent the app started (the system's permission prompts are passed over). */
    static Intent started() {
        settle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A null means the app started nothing.
            assertNotNull("no activity started", intent);
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The next screen the app started, opened as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        return open(type, started());
    }

    /**
     * Taps the drawer entry with this label (or the one in its place: "Нэвтрэх" shows "Гарах" once
     * logged in) and returns the fragment shown in container_body.
     */
    static Fragment drawer(MainActivity main, String label) {
        ListView list = main.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getCount(); i++) {
            // DrawerFragment.titles must have an entry for every row of the list, or this index
            // runs past its end.
            if (label.equals(list.getItemAtPosition(i)) || label.equals(DrawerFragment.titles[i])) {
                // getChildAt(i) is row i only while the list is not scrolled and its first child
                // is position 0.
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return body(main);
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static Fragment body(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** A new activated customer of the stand-in, so a test's cars, orders and cases are its own; returns the phone. */
    static synchronized String customer() {
        String phone;
        do {
            phone = String.valueOf(nextPhone++);
        } while (HostApplication.insurer.customer(phone) != null);
        HostApplication.insurer.addCustomer(phone, "1234", true);
        return phone;
    }

    /** Logs in through the drawer's login entry; returns the main screen the login opens. */
    static MainActivity login(MainActivity main, String phone) {
        drawer(main, "Нэвтрэх");
        logIn(next(FragmentLogin.class), phone);
        // A successful login starts a new MainActivity, which is opened here.
        return next(MainActivity.class);
    }

    /** Fills the login screen with the customer's phone and password (from the stand-in) and presses login. */
    static void logIn(FragmentLogin login, String phone) {
        type(login, R.id.txtPhoneNo, phone);
        type(login, R.id.txtPass, (String) HostApplication.insurer.customer(phone).get("pass"));
        click(login, R.id.btnlogin);
        assertTrue(MainActivity.session.isLoggedIn());
    }

    /**
     * The Facebook login the app started from caller: Facebook's login screen opens for the
     * caller's result, its login dialog gets the page's answer from Facebook's stand-in (the user
     * with this e-mail logs in and accepts, or with null cancels), and the screen's result goes
     * back to the caller as Android hands it.
     */
    static void facebook(Activity caller, String email) {
        Intent asked = started();
        ActivityController<FacebookActivity> screen = Robolectric.buildActivity(FacebookActivity.class, asked);
        // Set before setup(), so the screen has its caller from creation on.
        shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
        FacebookActivity login = screen.setup().get();
        settle();
        // Reads the dialog's private webView field; renaming that field breaks this step.
        WebView page = ReflectionHelpers.getField(dialog(), "webView");
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, email == null
                ? HostApplication.facebook.decline(url) : HostApplication.facebook.signIn(url, email));
        settle();
        assertTrue(login.isFinishing());
        // The login screen's result is handed back by hand, with the same intent as the request.
        shadowOf(caller).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        settle();
    }

    /** The view with this id in an activity, a dialog or under a view. */
    @SuppressWarnings("unchecked")
    static <V extends View> V view(Object where, int id) {
        // Anything that is not a View must be an Activity or a Dialog; other types fail with
        // ClassCastException.
        View v = (where instanceof View ? (View) where : screen(where)).findViewById(id);
        assertNotNull("no view " + id, v);
        return (V) v;
    }

    /** The content of an activity's or a dialog's window. */
    static View screen(Object where) {
        return (where instanceof Activity ? ((Activity) where).getWindow() : ((Dialog) where).getWindow()).getDecorView();
    }

    static String text(Object where, int id) {
        return ((TextView) view(where, id)).getText().toString();
    }

    static void type(TextView field, String text) {
        field.setText(text);
    }

    static void type(Object where, int id, String text) {
        type((TextView) view(where, id), text);
    }

    static void click(View view) {
        // A hidden view fails here, since a user could not tap it.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        settle();
    }

    static void click(Object where, int id) {
        click(view(where, id));
    }

    /** Clicks the view showing this text under root (a dialog's button, say). */
    static void clickText(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view shows " + label, v);
        click(v);
    }

    private static View find(View v, String label) {
        // Depth first, in child order; the first view whose text matches wins.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the entry of a spinner (address picker, register letters) whose text is label. */
    static void select(Spinner spinner, String label) {
        // The index in entries() is the adapter position that setSelection takes.
        int i = entries(spinner).indexOf(label);
        assertTrue("no entry " + label, i >= 0);
        spinner.setSelection(i);
        settle();
    }

    /** The texts a spinner lists (AddressModel rows by their names). */
    static List<String> entries(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            names.add(item instanceof AddressModel ? ((AddressModel) item).getName() : String.valueOf(item));
        }
        return names;
    }

    /** The row view at a position of a list. */
    static View row(RecyclerView list, int position) {
        settle();
        // findViewByPosition is null for a row not laid out, hence settle() after any scroll.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " shown", row);
        return row;
    }

    /**
     * A finger tap on a list row, for lists that read taps through an item touch listener, a
     * second after any earlier tap, so that two taps are not taken for a double tap.
     */
    static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // One second of looper time is well past the 300 ms double-tap timeout of
        // ViewConfiguration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(list, position);
        // getX/getY are relative to the list, which is the space dispatchTouchEvent expects.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share down time t; 20 ms apart is well under the long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps the row whose title (txttitle) is label. */
    static void tapRow(RecyclerView list, String label) {
        // Only laid-out children are searched; a row off screen is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txttitle);
            if (title != null && label.contentEquals(title.getText())) {
                tapRow(list, list.getChildAdapterPosition(list.getChildAt(i)));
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

    /** The message of the dialog shown last (AlertDialog). */
    static String message() {
        TextView text = dialog().findViewById(android.R.id.message);
        // Null when the dialog has no message view, such as a list dialog.
        return text == null ? null : text.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert shown last. */
    static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Runs the main looper until the condition holds (at most 30 s), then until the app is settled. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            pause(end);
        }
        settle();
    }

    /**
     * Runs the main looper until no AsyncTask of the app is left and the looper is idle twice in a
     * row, so every request has been answered and its result shown.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 30_000;
        // Two quiet rounds in a row: a handled result may post more work or start another task,
        // which a single check would miss.
        for (int quiet = 0; quiet < 2; ) {
            pause(end);
            quiet = PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    private static void pause(long end) {
        // Runs only what is due at the current looper time; delayed messages wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        if (System.currentTimeMillis() > end) {
            // The call list shows which request was left unanswered.
            fail("timed out; the stand-in's calls: " + HostApplication.insurer.calls());
        }
        try {
            // Gives the task thread time to run between looper rounds.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
