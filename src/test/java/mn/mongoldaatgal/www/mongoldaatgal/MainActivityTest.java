/*
 * Builds the main activity under Robolectric and checks its first screen: the home fragment sits
 * in container_body, the title is the app name, and the three cards and the call button are
 * visible.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsHomeCardsInContainerBody() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, such as fragment transactions,
        // before anything is checked.
        ShadowLooper.idleMainLooper();

        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(home instanceof HomeFragment);
        assertEquals("Монгол даатгал", activity.getTitle().toString());
        View body = activity.findViewById(R.id.container_body);
        for (int id : new int[]{R.id.cardonline, R.id.cardnohontolbor, R.id.cardloyalty, R.id.btncall}) {
            // isShown is true only when the view and every ancestor are visible and attached, so a
            // hidden parent fails the check too.
            assertTrue(body.findViewById(id).isShown());
        }
    }
}
