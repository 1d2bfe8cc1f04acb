package mn.mongoldaatgal.www.mongoldaatgal;

import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.click;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.drawer;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.settle;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.start;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.type;
import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.AddressModel;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.CalculateTravel;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.CalculateVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The offline calculators of the calculator screen: the travel premium from the tariff table by
 * the country's zone, the duration and the age, and the vehicle premium from the valuation and the
 * plan's rate.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /** Types part of a country name and picks the one suggestion, as from the drop-down. */
    private static void pickCountry(AutoCompleteTextView field, String typed) {
        field.setText(typed);
        waitFor(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        settle();
        // The suggestion tapped in the keyboard's strip: a tap on the drop-down's row 0.
        field.onCommitCompletion(new CompletionInfo(0, 0, field.getAdapter().getItem(0).toString()));
        settle();
    }

    /**
     * Types into the field with its suggestions filtered as on a device: on the filter's own thread,
     * whose result waits for the main thread (Robolectric's Filter filters and shows at once).
     */
    private static void typeAsOnADevice(AutoCompleteTextView field, String text) {
        field.setText(text, false);
        Shadow.directlyOn(((Filterable) field.getAdapter()).getFilter(), Filter.class, "filter",
                ClassParameter.from(CharSequence.class, field.getText()), ClassParameter.from(Filter.FilterListener.class, field));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Filter".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The view of the calculator tab of this type. */
    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment tab : UserSteps.body(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return tab.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String message(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return text(dialog, android.R.id.message);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void travelPremiumByZoneDaysAndAge() {
        // The countries come from the parameter list the start loads.
        MainActivity main = start();
        drawer(main, "Тооцоолуур");
        View travel = tab(main, CalculateTravel.class);
        AutoCompleteTextView country = travel.findViewById(R.id.countryfilter);
        Spinner days = travel.findViewById(R.id.sptime);
        EditText age = travel.findViewById(R.id.etage);

        // A country of zone 2, up to 7 days, age 30: the first tariff row's amounts for 7 days.
        pickCountry(country, "Герм");
        assertEquals("Герман", country.getText().toString());
        assertFalse(country.isEnabled());
        days.setSelection(1);
        type(age, "30");
        click(travel.findViewById(R.id.btncalculate));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("$7", text(result, R.id.txt3));
        assertEquals("$8", text(result, R.id.txt5));
        assertEquals("$19", text(result, R.id.txt10));
        click(result.findViewById(R.id.btnclose));

        // Over 70: refused with the reinsurer's condition instead of a result.
        type(age, "71");
        click(travel.findViewById(R.id.btncalculate));
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Даатгуулагч 70 болон түүнээс дээш настай"));

        // A blocked country is not taken: its text is cleared and the calculation still waits for a country.
        click(travel.findViewById(R.id.imgedit));
        pickCountry(country, "Сир");
        assertEquals("Энэ улсруу аялахад даатгал хийх боломжгүй байна.", message(ShadowDialog.getLatestDialog()));
        assertEquals("", country.getText().toString());
        assertTrue(country.isEnabled());
    }

    /**
     * A letter typed before the suggestions of a match are shown, so that nothing matches: the
     * match's suggestions are shown and stay.
     */
    @Test
    public void countrySuggestionsStayWhenTypingOnMatchesNothing() {
        MainActivity main = start();
        drawer(main, "Тооцоолуур");
        AutoCompleteTextView country = tab(main, CalculateTravel.class).findViewById(R.id.countryfilter);
        typeAsOnADevice(country, "Герм");
        typeAsOnADevice(country, "Гермы");
        settle();
        assertEquals(1, country.getAdapter().getCount());
        assertEquals("Герман", ((AddressModel) country.getAdapter().getItem(0)).getName());
    }

    /** A valuation above the int range, which the field takes, is calculated too. */
    @Test
    public void vehiclePremiumForAValuationAboveTheIntRange() {
        MainActivity main = start();
        drawer(main, "Тооцоолуур");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        View vehicle = tab(main, CalculateVehicle.class);
        type(vehicle.findViewById(R.id.etvnelgee), "3000000000");
        click(vehicle.findViewById(R.id.btncalculate));
        assertEquals("24,000,000₮", text(ShadowDialog.getLatestDialog(), R.id.txtfull));
    }

    @Test
    public void vehiclePremiumIsValuationTimesPlanRate() {
        MainActivity main = start();
        drawer(main, "Тооцоолуур");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        View vehicle = tab(main, CalculateVehicle.class);
        EditText valuation = vehicle.findViewById(R.id.etvnelgee);
        Spinner plan = vehicle.findViewById(R.id.sptype);

        // No valuation: nothing is calculated.
        click(vehicle.findViewById(R.id.btncalculate));
        assertNull(ShadowDialog.getLatestDialog());

        type(valuation, "10000000");
        assertEquals("10,000,000", valuation.getText().toString());
        // Уран жолоо: 0.8% with full cover, none with a 10% deductible.
        click(vehicle.findViewById(R.id.btncalculate));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("80,000₮", text(result, R.id.txtfull));
        assertEquals("-", text(result, R.id.txtten));
        assertTrue(text(result, R.id.txthamgaalalt).contains("Хөдөлгөөний үеийн осол"));
        click(result.findViewById(R.id.btnclose));

        // Ган жолоо: 1.2% with the deductible only.
        plan.setSelection(1);
        click(vehicle.findViewById(R.id.btncalculate));
        result = ShadowDialog.getLatestDialog();
        assertEquals("-", text(result, R.id.txtfull));
        assertEquals("120,000₮", text(result, R.id.txtten));
    }
}
