package mn.mongoldaatgal.www.mongoldaatgal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): plays the host's part. Robolectric creates the Application from the
 * manifest; this launches the launcher activity and prints what the screen shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // setup() takes the activity through create, start, resume and visible; idling the main
        // looper then runs whatever was posted meanwhile, so the printout shows the settled
        // screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());
        ViewPager intro = activity.findViewById(R.id.intro);
        // The intro pager is printed only while it is visible; otherwise only the home body is
        // printed.
        if (intro.getVisibility() == View.VISIBLE) {
            System.out.println("Intro (first run), page 1:");
            print(intro.getChildAt(0));
        }
        System.out.println("Home:");
        print(activity.findViewById(R.id.container_body));
    }

    /**
     * Walks the tree depth-first and prints every non-empty TextView, buttons included. An
     * invisible view hides its whole subtree, even children marked visible.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
