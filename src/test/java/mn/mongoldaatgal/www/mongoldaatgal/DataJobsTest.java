/*
 * Drives the insurance app end to end under Robolectric, with one test for each user journey:
 * products and their order form, the driver-liability calculator, the customer's contracts and
 * claims, claim-status lookup, incident photos and position, online driver and travel insurance up
 * to the bank's deep link, the car list with its service book, and the branches. Each test starts
 * the app, often logs in through the UserSteps helpers, then walks screens by clicking and typing.
 * It checks both the visible text and what HostApplication.insurer has recorded. Sizes read from
 * the insurer before an action and compared after it keep each check tied to what that action
 * added. The private helpers at the end wrap recurring steps such as filling a driver form,
 * granting permissions, taking a photo, picking a date and paying.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import static mn.mongoldaatgal.www.mongoldaatgal.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mn.mongoldaatgal.www.mongoldaatgal.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs each test on the JVM against a simulated Android framework, so shadowOf and the
 * shadow classes reach its fakes for toasts, permissions, popups, started activities and network
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * Four-digit year, then two-digit month and day, separated by dots: the form in which the app
     * shows contract ends, claim receipt dates and service dates.
     */
    private static final DateTimeFormatter DOTS = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    /** The products: fetched as JSON, cached in SQLite and listed per tab; a tap orders one. */
    @Test
    public void productsAreCachedShownInTheirTabsAndOrdered() {
        // customer() supplies the phone this test logs in with; the order form's phone field and
        // the stored order are both compared with it.
        String phone = customer();
        MainActivity main = login(start(), phone);
        drawer(main, "Даатгалын бүтээгдэхүүн");
        // Merely opening the products screen must already have filled the local cache: three menu
        // rows, one for each tab, and six products.
        SQLiteDatabase db = new DbHelper(main).getReadableDatabase();
        assertEquals(3, count(db, "menu"));
        assertEquals(6, count(db, "products"));
        ViewPager pager = main.findViewById(R.id.viewpager);
        List<String> names = new ArrayList<>();
        // Walks the three tabs in order and prefixes each title with its tab index, so the single
        // assertion below checks both which tab a product lands in and its place inside that tab.
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab);
            RecyclerView list = currentTab(pager).findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                names.add(tab + ":" + text(row(list, i), R.id.txttitle));
            }
        }
        assertEquals(List.of("0:Эрүүл мэндийн даатгал", "0:Гадаадад зорчигчийн гэнэтийн ослын даатгал",
                "1:Автомашины даатгал", "1:Жолоочийн хариуцлагын албан журмын даатгал",
                "2:Орон сууцны даатгал", "2:Барилга байгууламжийн даатгал"), names);

        // Back on the first tab, tapping its first product opens the order form with the logged-in
        // phone already filled in.
        pager.setCurrentItem(0);
        tapRow(currentTab(pager).findViewById(R.id.recycler_view), 0);
        FragmentDaatgalOrder order = next(FragmentDaatgalOrder.class);
        assertEquals(phone, text(screen(order), R.id.etphone));
        // Order count before sending; sending without a chosen product must show the toast and
        // leave this count unchanged.
        int before = HostApplication.insurer.orders().size();
        click(screen(order), R.id.btnsend);
        assertTrue(ShadowToast.showedToast("Бүтээгдхүүнээ сонгоно уу!"));
        assertEquals(before, HostApplication.insurer.orders().size());
        ((Spinner) order.findViewById(R.id.spproducts)).setSelection(2);
        ((SeekBar) order.findViewById(R.id.skrate)).setProgress(4);
        // With the spinner at position 2 and the seek bar at progress 4 (both set just above), the
        // label shows a 12,000,000 ₮ valuation; the stored order keeps the same value as the plain
        // digits 12000000.
        assertEquals("Үнэлгээ: 12,000,000 ₮", text(screen(order), R.id.txtseekvalue));
        type(screen(order), R.id.etname, "Бат");
        type(screen(order), R.id.etemail, "bat@example.mn");
        click(screen(order), R.id.btnsend);
        assertEquals("Таны захиалгыг хүлээн авлаа. Манай ажилтан тантай удахгүй холбогдоно.", message());
        // The new order is appended after the earlier ones, so it sits at index before.
        List<Map<String, Object>> orders = HostApplication.insurer.orders();
        assertEquals(before + 1, orders.size());
        Map<String, Object> o = orders.get(before);
        // Spinner position 2 corresponds to product number 10101; the incident test below relies
        // on the same mapping.
        assertEquals("10101", o.get("product_no"));
        assertEquals("12000000", o.get("valuation"));
        assertEquals(phone, o.get("phone"));
        assertEquals("Бат", o.get("name"));
        assertEquals("bat@example.mn", o.get("email"));
    }

    /** The driver-liability calculator: main driver, vehicle by plate, extra drivers, premium. */
    @Test
    public void driverCalculatorTakesDriversAndVehicleAndShowsThePremium() {
        MainActivity main = login(start(), DEMO_PHONE);
        drawer(main, "Тооцоолуур");
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 2 of the calculator pager is the driver-liability calculator used in this test.
        pager.setCurrentItem(2);
        View calc = currentTab(pager);
        // Main driver Дорж Болд with register digits 90010112 and six years of experience; letter
        // index 1 gives Б, so the register shows as УБ90010112 in the summary.
        fillDriver(calc, "Дорж", "Болд", 1, "90010112", "6");
        click(calc, R.id.btnnext);
        assertTrue(calc.findViewById(R.id.avtostep2).isShown());
        type(calc, R.id.etulsiindugar, "1234");
        // The plate-letter picker is confirmed with its Болсон button; the button then reads УБА,
        // and the vehicle found for 1234 with those letters is shown as Toyota Prius, white.
        click(calc, R.id.btnpicker);
        clickText(screen(dialog()), "Болсон");
        assertEquals("УБА", text(calc, R.id.btnpicker));
        assertEquals("Үйлдвэрлэгч: Toyota\nЗагвар: Prius\nӨнгө: Цагаан", text(calc, R.id.txtvehicledata));
        click(calc, R.id.btnnext);
        ((CheckBox) calc.findViewById(R.id.cblimit)).setChecked(true);
        // With cblimit ticked, two extra drivers are added and the second is deleted from its row,
        // so only Сараа with four years of experience remains.
        addDriver(calc, "Дорж", "Сараа", 0, "85050505", "4");
        addDriver(calc, "Бат", "Тулга", 1, "70070707", "1");
        RecyclerView drivers = calc.findViewById(R.id.recyclerview);
        assertEquals(2, drivers.getAdapter().getItemCount());
        click(row(drivers, 1), R.id.btndelete);
        assertEquals(1, drivers.getAdapter().getItemCount());
        click(calc, R.id.btnnext);
        // The summary step lists the main driver with the register letters joined to the digits,
        // and each extra driver numbered with indented lines.
        assertEquals("Овог: Дорж\nНэр: Болд\nРегистр: УБ90010112", text(calc, R.id.txtvndsenjolooch));
        assertEquals("1. Овог: Дорж\n     Нэр: Сараа\n", text(calc, R.id.txttuslahjolooch));
        click(calc, R.id.btnnext);
        // A car's 100,000 x 1.1 (the least experienced driver left: 4 years) x 1.3 (3 claims of the main driver).
        assertTrue(message(), message().startsWith("Жилийн хураамж: 143,000 ₮\n\n"));
    }

    /** A driver added after the summary was first shown without extra drivers is shown there. */
    @Test
    public void driverCalculatorSummaryShowsADriverAddedAfterGoingBack() {
        MainActivity main = login(start(), DEMO_PHONE);
        drawer(main, "Тооцоолуур");
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        View calc = currentTab(pager);
        fillDriver(calc, "Дорж", "Болд", 1, "90010112", "6");
        // Four presses of next, with plate digits typed and cblimit left unticked, reach the
        // fourth step, which here shows the summary without extra drivers.
        click(calc, R.id.btnnext);
        type(calc, R.id.etulsiindugar, "1234");
        click(calc, R.id.btnnext);
        click(calc, R.id.btnnext);
        click(calc, R.id.btnnext);
        assertTrue(calc.findViewById(R.id.avtostepcl4).isShown());
        // One step back returns to the extra-driver step, where cblimit is now ticked and a driver
        // is added.
        click(calc, R.id.btnprev);
        ((CheckBox) calc.findViewById(R.id.cblimit)).setChecked(true);
        addDriver(calc, "Дорж", "Сараа", 0, "85050505", "4");
        click(calc, R.id.btnnext);
        // The extra-driver text must be visible and filled now, even though the summary was first
        // built with no extra drivers.
        assertTrue(calc.findViewById(R.id.txttuslahjolooch).isShown());
        assertEquals("1. Овог: Дорж\n     Нэр: Сараа\n", text(calc, R.id.txttuslahjolooch));
    }

    /** My corner: my valid contracts, a contract's details, and my claims grouped by product. */
    @Test
    public void myContractsWithTheirDetailsAndMyClaims() {
        MainActivity main = login(start(), DEMO_PHONE);
        drawer(main, "Миний булан");
        RecyclerView corner = main.findViewById(R.id.recyclerview);
        // Row 3 of my corner opens my contracts; row 4, used further down, opens my claims.
        tapRow(corner, 3);
        MyInsuranceActivity mine = next(MyInsuranceActivity.class);
        RecyclerView contracts = mine.findViewById(R.id.activeRecycler);
        assertEquals(2, contracts.getAdapter().getItemCount());
        // The assertions expect the car contract to begin 40 days before today and to end one year
        // after its start less one day, i.e. the day before the same date next year.
        LocalDate begin = LocalDate.now().minusDays(40);
        View car = row(contracts, 0);
        assertEquals("Автомашины даатгал", text(car, R.id.txtname));
        // The validity line joins the end date in dot form and, after a line break, the plate
        // 1234УБА.
        assertEquals("Хүчинтэй хугацаа: " + begin.plusYears(1).minusDays(1).format(DOTS) + "\nТХД: 1234УБА", text(car, R.id.txttime));
        assertEquals("Гэрээний дугаар: 20101-000101", text(car, R.id.txtcontractno));
        assertEquals("Эрүүл мэндийн даатгал", text(row(contracts, 1), R.id.txtname));
        tapRow(contracts, 0);
        View info = screen(dialog());
        assertEquals("Автомашины даатгал", text(info, R.id.txttitle));
        // The start date is shown as LocalDate.toString gives it, in ISO form with dashes rather
        // than dots, and follows two spaces after its colon; the expected text copies that spacing
        // exactly.
        assertEquals("1. Улсын дугаар : 1234УБА\n\n2. Эхлэх огноо :  " + begin + "\n\n3. Даатгалын үнэлгээ : 25,000,000₮\n\n4. Өнгө : Цагаан\n\n",
                text(info, R.id.txtinfo));

        tapRow(corner, 4);
        MyClaimsActivity claims = next(MyClaimsActivity.class);
        RecyclerView groups = claims.findViewById(R.id.historyRecycler);
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("Автомашины даатгал", text(row(groups, 0), R.id.txtname));
        // Claims are grouped per product, showing their count and their sum printed as a double:
        // the two car claims together come to 1550000.0.
        assertEquals("2 удаа 1550000.0₮", text(row(groups, 0), R.id.txttime));
        assertEquals("Эрүүл мэндийн даатгал", text(row(groups, 1), R.id.txtname));
        assertEquals("1 удаа 80000.0₮", text(row(groups, 1), R.id.txttime));
    }

    /** A refresh of my contracts that fails (the session has run out) leaves no rows it no longer holds. */
    @Test
    public void failedRefreshOfMyContractsLeavesNoRows() {
        MainActivity main = login(start(), DEMO_PHONE);
        drawer(main, "Миний булан");
        tapRow(main.findViewById(R.id.recyclerview), 3);
        MyInsuranceActivity mine = next(MyInsuranceActivity.class);
        RecyclerView contracts = mine.findViewById(R.id.activeRecycler);
        // getChildCount counts the rows laid out in the RecyclerView, so it reflects what is on
        // screen rather than only the adapter's size.
        assertEquals(2, contracts.getChildCount());
        // Once the sessions expire the refresh fails, and the list must then show no rows instead
        // of keeping the two it showed before.
        HostApplication.insurer.expireSessions();
        mine.onRefresh();
        settle();
        assertEquals(0, contracts.getChildCount());
    }

    /** A claim's status by its number: days left and date received, resolved, overdue, unknown. */
    @Test
    public void claimStatusByNumber() {
        MainActivity main = start();
        // Claim status is reached from the start screen without logging in.
        click(screen(main), R.id.cardnohontolbor);
        NtolborActivity claims = next(NtolborActivity.class);
        click(screen(claims), R.id.btnnumbersearch);
        FragmentNohonTolbor status = next(FragmentNohonTolbor.class);
        EditText number = status.findViewById(R.id.txtnumber);
        // Setting six digits and then appending two more yields 240101-01, so the field inserts
        // the dash itself once input goes past the sixth digit.
        number.setText("240101");
        number.append("01");
        assertEquals("240101-01", number.getText().toString());
        click(screen(status), R.id.btnsearch);
        View result = screen(dialog());
        // For claim 240101-01 the dialog shows 11 days left and a receipt date three days before
        // today.
        assertEquals("11", text(result, R.id.txtfinishday));
        assertEquals(LocalDate.now().minusDays(3).format(DOTS), text(result, R.id.txtgivedate));
        // Each of these numbers gives a message instead of the dialog: resolved, overdue and not
        // found; the number is passed as the assertion text so a failure names the case.
        String[][] others = {{"240101-02", "Шийдвэрлэгдсэн байна."}, {"240102-01", "Хугацаа хэтэрсэн байна."}, {"999999-99", "Мэдээлэл олдсонгүй."}};
        for (String[] c : others) {
            number.setText(c[0]);
            click(screen(status), R.id.btnsearch);
            assertEquals(c[0], c[1], message());
        }
    }

    /**
     * Reporting an incident: a photo of a side and a free one through the in-app camera, uploaded
     * with the product concerned and a description.
     */
    @Test
    @Config(shadows = JpegCamera.class)
    public void incidentPhotosAreUploadedWithTheProductAndDescription() {
        String phone = customer();
        MainActivity main = login(start(), phone);
        click(screen(main), R.id.cardnohontolbor);
        NtolborActivity claims = next(NtolborActivity.class);
        click(screen(claims), R.id.btnclaim);
        FragmentDTohioldol incident = next(FragmentDTohioldol.class);
        // The incident screen first asks for fine location on its own, and the helper grants that
        // request.
        allowPermissions(incident, Manifest.permission.ACCESS_FINE_LOCATION);
        RecyclerView photos = incident.findViewById(R.id.imgsRecycler);
        // The photo list starts with five fixed slots.
        assertEquals(5, photos.getAdapter().getItemCount());
        // Tapping slot 0 asks for camera and storage permission together; once they are granted,
        // the first photo is taken into that slot.
        tapRow(photos, 0);
        allowPermissions(incident, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takePhoto(incident);
        // btntake takes a free photo, which adds a sixth slot instead of filling an existing one.
        click(screen(incident), R.id.btntake);
        takePhoto(incident);
        assertEquals(6, photos.getAdapter().getItemCount());

        ((Spinner) incident.findViewById(R.id.spproducts)).setSelection(2);
        // Occurrence and photo counts before sending; the new occurrence and its two photos are
        // then read from these indexes.
        int cases = HostApplication.insurer.occurrences().size(), uploaded = HostApplication.insurer.photos().size();
        click(screen(incident), R.id.btnsend);
        // Sending first asks for a description in a dialog, and the positive button confirms it.
        type(screen(dialog()), R.id.edit1, "Уулзвар дээр мөргөлдсөн.");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Таны мэдээллийг хүлээн авлаа. Бид тантай удахгүй холбогдоно.", message());
        List<Map<String, Object>> sent = HostApplication.insurer.photos();
        assertEquals(uploaded + 2, sent.size());
        // Each uploaded photo has exactly the byte length of the JPEG the JpegCamera shadow
        // produces.
        for (Map<String, Object> p : sent.subList(uploaded, uploaded + 2)) {
            assertEquals(JpegCamera.JPEG.length, p.get("size"));
        }
        Map<String, Object> c = HostApplication.insurer.occurrences().get(cases);
        assertEquals(phone, c.get("phone"));
        assertEquals("10101", c.get("product_no"));
        assertEquals("Уулзвар дээр мөргөлдсөн.", c.get("cif_description"));
        // The occurrence lists both photos, the side photo and the free one.
        assertEquals(2, ((List<?>) c.get("photos")).size());
        // After a successful send the list is back to its initial five slots.
        assertEquals(5, photos.getAdapter().getItemCount());
    }

    /** With empty slots before and between them, tapping the second photo opens that photo. */
    @Test
    @Config(shadows = JpegCamera.class)
    public void tappedPhotoOpensPastTheEmptySlots() {
        click(screen(start()), R.id.cardnohontolbor);
        click(screen(next(NtolborActivity.class)), R.id.btnclaim);
        FragmentDTohioldol incident = next(FragmentDTohioldol.class);
        allowPermissions(incident, Manifest.permission.ACCESS_FINE_LOCATION);
        RecyclerView photos = incident.findViewById(R.id.imgsRecycler);
        // Photos go into slots 1 and 3, leaving slots 0 and 2 empty in between.
        tapRow(photos, 1);
        allowPermissions(incident, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takePhoto(incident);
        tapRow(photos, 3);
        takePhoto(incident);

        // Tapping slot 3 again opens the viewer at the second of two photos: empty slots are not
        // counted, so it reads 2 of 2 rather than using the slot position.
        tapRow(photos, 3);
        assertEquals("2 of 2", text(next(DetailActivity.class), R.id.lbl_count));
    }

    /**
     * Sending my position: without a location fix nothing is sent (the app checks the location
     * settings again); once the fused location provider reports a fix, the position goes out.
     * Google Play services' provider doesn't run under Robolectric (its client never connects), so
     * the test reports the fix through the app's LocationListener, as the provider would.
     */
    @Test
    public void myPositionIsSentOnceThereIsAFix() {
        String phone = customer();
        MainActivity main = login(start(), phone);
        click(screen(main), R.id.cardnohontolbor);
        NtolborActivity claims = next(NtolborActivity.class);
        click(screen(claims), R.id.btnclaim);
        FragmentDTohioldol incident = next(FragmentDTohioldol.class);
        allowPermissions(incident, Manifest.permission.ACCESS_FINE_LOCATION);
        // Position count before pressing send; pressing it without a fix must leave the count
        // unchanged.
        int sent = HostApplication.insurer.positions().size();
        click(screen(incident), R.id.btnpossent);
        assertEquals(sent, HostApplication.insurer.positions().size());
        // A location under the provider name fused; its latitude and longitude are stored as
        // strings with these same digits.
        Location fix = new Location("fused");
        fix.setLatitude(47.9185);
        fix.setLongitude(106.9176);
        incident.onLocationChanged(fix);
        click(screen(incident), R.id.btnpossent);
        assertEquals("Таны байршлыг хүлээн авлаа. Бид тантай удахгүй холбогдоно.", message());
        // The new position is appended at index sent.
        Map<String, Object> p = HostApplication.insurer.positions().get(sent);
        assertEquals(phone, p.get("phone"));
        assertEquals("47.9185", p.get("latitude"));
        assertEquals("106.9176", p.get("longitude"));
    }

    /** Online driver insurance: the steps, the premium, the invoice and the chosen bank's app. */
    @Test
    public void onlineDriverInsuranceUpToTheInvoiceAndTheBankApp() {
        MainActivity main = login(start(), DEMO_PHONE);
        // The online card opens a list dialog in which entry 0 is driver insurance; the travel
        // test picks entry 1.
        click(screen(main), R.id.cardonline);
        chooseItem(0);
        OnlineDriverActivity1 steps = next(OnlineDriverActivity1.class);
        fillDriver(screen(steps), "Дорж", "Болд", 1, "90010112", "6");
        click(screen(steps), R.id.btnnext);
        type(screen(steps), R.id.etulsiindugar, "5678");
        click(screen(steps), R.id.btnnext);
        // The plate-letter wheels come up right after next here, not through a button; the three
        // wheel positions select the letters that lead to a Hyundai Porter.
        pickLetters(21, 1, 5);
        assertEquals("Үйлдвэрлэгч: Hyundai\nЗагвар: Porter\nӨнгө: Хөх", text(screen(steps), R.id.txtvehicledata));
        click(screen(steps), R.id.btnnext);
        click(screen(steps), R.id.btnnext);
        OnlineDriverActivity last = next(OnlineDriverActivity.class);
        assertEquals("Овог: Дорж\nНэр: Болд\nРегистр: УБ90010112", text(screen(last), R.id.txtvndsenjolooch));
        // The premium uses the truck base; the comment below traces the factors to 292,500.
        click(screen(last), R.id.btncalculate);
        // A truck's 150,000 x 1.5 (any driver) x 1.3 (3 claims of the main driver).
        assertTrue(message(), message().startsWith("Жилийн хурамж: 292,500 ₮\n\n"));
        // Paying through Xac bank opens that bank's scheme with the invoice id passed as the
        // qPay_QRcode parameter.
        String link = payThrough(last, "Xac bank");
        Map<String, Object> invoice = lastInvoice();
        // The invoice kind is dcli, and its amount equals the premium shown, 292,500.
        assertEquals("dcli", invoice.get("kind"));
        assertEquals(292500L, ((Number) invoice.get("amount")).longValue());
        assertEquals("xacbank://q?qPay_QRcode=" + invoice.get("invoice_id"), link);
    }

    /** Plate digits edited after the vehicle was found: next looks the new plate up, not on with the old vehicle. */
    @Test
    public void onlineDriverLooksAnEditedPlateUpAgain() {
        MainActivity main = login(start(), DEMO_PHONE);
        click(screen(main), R.id.cardonline);
        chooseItem(0);
        OnlineDriverActivity1 steps = next(OnlineDriverActivity1.class);
        fillDriver(screen(steps), "Дорж", "Болд", 1, "90010112", "6");
        click(screen(steps), R.id.btnnext);
        type(screen(steps), R.id.etulsiindugar, "5678");
        click(screen(steps), R.id.btnnext);
        pickLetters(21, 1, 5);
        // Changing the digits after the vehicle was found makes next look up 1234 with the picked
        // letters, which finds no vehicle, instead of carrying on with the Porter.
        type(screen(steps), R.id.etulsiindugar, "1234");
        click(screen(steps), R.id.btnnext);
        assertEquals("Тээврийн хэрэгсэл олдсонгүй. Улсын дугаараа шалгана уу.", message());
    }

    /** Online travel insurance: country, dates, travellers, the fee, the invoice and the bank's app. */
    @Test
    public void travelInsuranceUpToTheInvoiceAndTheBankApp() {
        MainActivity main = login(start(), DEMO_PHONE);
        click(screen(main), R.id.cardonline);
        chooseItem(1);
        OnlineTravelActivity1 trip = next(OnlineTravelActivity1.class);
        AutoCompleteTextView country = trip.findViewById(R.id.countryfilter);
        // The country field filters as text is typed; waitFor holds the test until the adapter has
        // exactly one suggestion for Хят.
        country.requestFocus();
        country.setText("Хят");
        waitFor(() -> country.getAdapter().getCount() == 1);
        country.showDropDown();
        settle();
        // The suggestions open in a ListPopupWindow; clicking its first row puts Хятад into the
        // field.
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        settle();
        assertEquals("Хятад", country.getText().toString());
        // The trip starts 10 days from today and ends 6 days after that; both ends count, so it
        // lasts 7 days.
        LocalDate from = LocalDate.now().plusDays(10), to = from.plusDays(6);
        pickDate(trip, R.id.txtfrom, from);
        pickDate(trip, R.id.txtto, to);
        // btnadd opens the traveller dialog; spinner positions 21 and 1 give the register letters,
        // as in fillDriver.
        click(screen(trip), R.id.btnadd);
        View traveller = screen(dialog());
        type(traveller, R.id.etfname, "Дорж");
        type(traveller, R.id.etname, "Болд");
        ((Spinner) traveller.findViewById(R.id.spfirst)).setSelection(21);
        ((Spinner) traveller.findViewById(R.id.spsecond)).setSelection(1);
        type(traveller, R.id.etregister, "90010112");
        click(traveller, R.id.btnsend);
        // Next carries the chosen country over to the order screen, together with the dates and
        // travellers.
        click(screen(trip), R.id.btnnext);
        FragmentOrderTravel order = next(FragmentOrderTravel.class);
        assertEquals("Хятад", text(screen(order), R.id.countryfilter));
        type(screen(order), R.id.etzorilgo, "Аялал");
        click(screen(order), R.id.btncalculate);
        // Zone 1: 1.00 USD a day for 7 days.
        assertEquals("7.00 USD", text(screen(dialog()), R.id.ettotal));
        assertEquals("Даатгалын нийт хураамж 7.00 USD", text(screen(order), R.id.txttotal));
        View row = row(order.findViewById(R.id.recyclerview), 0);
        assertEquals("Дорж Болд", text(row, R.id.txtnames));
        assertEquals("Хоног: 7", text(row, R.id.txthonog));
        assertEquals("Төлөх: 7.00", text(row, R.id.txttoloh));
        // The end date appears in ISO form from LocalDate.toString, not in the dot form.
        assertEquals("Дуусах: " + to, text(row, R.id.txtduusah));
        String link = payThrough(order, "Khan bank");
        Map<String, Object> invoice = lastInvoice();
        assertEquals("iti", invoice.get("kind"));
        // The invoice holds a whole-number amount, 23800, and not the 7.00 USD fee shown on
        // screen.
        assertEquals(23800L, ((Number) invoice.get("amount")).longValue());
        assertEquals("khanbank://q?qPay_QRcode=" + invoice.get("invoice_id"), link);
    }

    /** My cars (auto guide): none yet, two added through the add dialog, one deleted. */
    @Test
    public void myCarsAreListedAddedAndDeleted() {
        String phone = customer();
        MainActivity main = login(start(), phone);
        View cars = openCars(main);
        // lblmsg is the message the screen shows while the list has no cars.
        assertTrue(cars.findViewById(R.id.lblmsg).isShown());
        addCar(cars, "Toyota Prius", "1234УБА", "2015", "JTDKB20U093456789");
        addCar(cars, "Hyundai Porter", "5678УБЕ", "2012", "KMFZBX7HP8U123456");
        RecyclerView list = cars.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Марк: Toyota Prius", text(first, R.id.txtmark));
        assertEquals("Улсын дугаар: 1234УБА", text(first, R.id.txtvehiclenumber));
        assertEquals("Үйлдвэрлэсэн он: 2015", text(first, R.id.txtmanyfactor));
        assertEquals("Арлын дугаар: JTDKB20U093456789", text(first, R.id.txtvin));
        // Deleting asks for confirmation with the car's plate in the question; the positive answer
        // removes the row.
        click(first, R.id.btndelete);
        assertEquals("1234УБА - дугаартай машиныг устгах уу?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Марк: Hyundai Porter", text(row(list, 0), R.id.txtmark));
        // The insurer still holds the remaining car, identified by its VIN.
        List<Map<String, Object>> held = HostApplication.insurer.vehicles(phone);
        assertEquals(1, held.size());
        assertEquals("KMFZBX7HP8U123456", held.get(0).get("vin_number"));
    }

    /** A car delete that fails (the session has run out) leaves no rows the list no longer holds. */
    @Test
    public void failedCarDeleteLeavesNoRows() {
        View cars = openCars(login(start(), customer()));
        addCar(cars, "Toyota Prius", "1234УБА", "2015", "JTDKB20U093456789");
        RecyclerView list = cars.findViewById(R.id.recyclerview);
        // With the sessions expired the delete fails, and the list must then show no rows instead
        // of the car it no longer holds.
        HostApplication.insurer.expireSessions();
        click(row(list, 0), R.id.btndelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getChildCount());
    }

    /**
     * A car's service book: a record added through the three-step form shows in the list, its
     * details open from the row; deleting by date removes every record of that date, as on the server.
     */
    @Test
    public void aCarsServiceBookIsAddedViewedAndDeleted() {
        String phone = customer();
        MainActivity main = login(start(), phone);
        View cars = openCars(main);
        addCar(cars, "Toyota Prius", "1234УБА", "2015", "JTDKB20U093456789");
        // Tapping a car's row opens its service book in the same container, titled Үйлчилгээ;
        // lblmsg marks the book as empty.
        click(row(cars.findViewById(R.id.recyclerview), 0), R.id.parentView);
        View book = main.findViewById(R.id.container_body);
        assertEquals("Үйлчилгээ", main.getTitle().toString());
        assertTrue(book.findViewById(R.id.lblmsg).isShown());
        addService(main, book, "120000", "Mobil 5W-30", "4");
        RecyclerView records = book.findViewById(R.id.recycler);
        assertEquals(1, records.getAdapter().getItemCount());
        // The record is dated today and keeps the kilometer reading entered in the form.
        assertEquals("Үйлчилгээ хийсэн огноо: " + LocalDate.now().format(DOTS), text(row(records, 0), R.id.txtognoo));
        assertEquals("Тухайн үеийн км-н заалт: 120000", text(row(records, 0), R.id.txtkmzaalt));
        click(row(records, 0), R.id.parentView);
        View info = screen(dialog());
        assertEquals("Mobil 5W-30", text(info, R.id.type_tosshuur));
        assertEquals("4", text(info, R.id.count_tosshuur));
        // The detail dialog reflects the oil type, the liters and the ticked cbhodolguur box from
        // the form, while cdbusad stays unticked.
        assertTrue(((CheckBox) info.findViewById(R.id.cbhodolguur)).isChecked());
        assertTrue(!((CheckBox) info.findViewById(R.id.cdbusad)).isChecked());
        dialog().dismiss();

        // A second record on the same day; deleting the first row removes both, because deletion
        // goes by date, so the server and the list both end up empty.
        addService(main, book, "120400", "Castrol 5W-40", "5");
        assertEquals(2, records.getAdapter().getItemCount());
        click(row(records, 0), R.id.btndelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HostApplication.insurer.serviceRecords(phone).size());
        assertEquals(0, records.getAdapter().getItemCount());
    }

    /** Turned while a car's service book is open, the screen shows that car's records again. */
    @Test
    public void aCarsServiceBookShowsItsRecordsAgainAfterTurning() {
        // Logs in through the login screen, then builds a fresh MainActivity from the intent that
        // login started, so the test holds an ActivityController it can rotate.
        drawer(start(), "Нэвтрэх");
        logIn(next(FragmentLogin.class), customer());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, started()).setup();
        settle();
        MainActivity main = screen.get();
        View cars = openCars(main);
        addCar(cars, "Toyota Prius", "1234УБА", "2015", "JTDKB20U093456789");
        click(row(cars.findViewById(R.id.recyclerview), 0), R.id.parentView);
        addService(main, main.findViewById(R.id.container_body), "120000", "Mobil 5W-30", "4");
        // Adding the land qualifier changes the orientation, and configurationChange applies it;
        // the fragment is then read from screen.get() again instead of from the earlier activity.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange().visible();
        settle();
        Fragment book = body(screen.get());
        // The container must still hold the service book after turning, not fall back to another
        // screen.
        assertTrue(book instanceof FragmentHelpServices);
        RecyclerView records = book.getView().findViewById(R.id.recycler);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals("Тухайн үеийн км-н заалт: 120000", text(row(records, 0), R.id.txtkmzaalt));
    }

    /**
     * The branches: the map tab stores them in SQLite (the map itself needs Google Play services),
     * the list tab groups them by kind with hours and address, online and from the cache offline.
     */
    @Test
    public void branchesAreStoredForTheMapAndListedAlsoOffline() {
        MainActivity main = start();
        drawer(main, "Салбарууд");
        SQLiteDatabase db = new DbHelper(main).getReadableDatabase();
        // Three branches are stored; the first keeps its title as HTML, a bold name and a line
        // break before the district, and its coordinates as written.
        try (Cursor c = db.rawQuery("SELECT title, latit, longit FROM branches ORDER BY id", null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("<b>Төв салбар</b><br>Сүхбаатар дүүрэг|47.9185|106.9176", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        assertBranchList(main);
        // Both Wi-Fi and mobile are marked disconnected, so the second visit must build the list
        // from the cached branches alone.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        drawer(main, "Салбарууд");
        assertBranchList(main);
    }

    /** Fills a driver form: surname, name, the register number's letters (У + index) and digits, experience. */
    private static void fillDriver(View form, String surname, String name, int letter, String digits, String exp) {
        // Spinner position 21 gives the register's first letter У, and the letter argument is the
        // second letter's position; for example, 1 gives Б and so УБ.
        type(form, R.id.etfname, surname);
        type(form, R.id.etname, name);
        ((Spinner) form.findViewById(R.id.spfirst)).setSelection(21);
        ((Spinner) form.findViewById(R.id.spsecond)).setSelection(letter);
        type(form, R.id.etregister, digits);
        type(form, R.id.etturshlaga, exp);
    }

    /**
     * Opens the extra-driver dialog with the add button, fills it like the main driver form and
     * sends it.
     */
    private static void addDriver(View steps, String surname, String name, int letter, String digits, String exp) {
        click(steps, R.id.fabadddriver);
        View d = screen(dialog());
        fillDriver(d, surname, name, letter, digits, exp);
        click(d, R.id.btnsend);
    }

    /** Opens Help, then its auto guide (my cars); returns the screen. */
    private static View openCars(MainActivity main) {
        // Row 0 of the help list is the auto guide; the title check confirms it opened before the
        // container is returned.
        drawer(main, "Танд тусалъя");
        tapRow(main.findViewById(R.id.recycler), 0);
        assertEquals("Авто хөтөч", main.getTitle().toString());
        return main.findViewById(R.id.container_body);
    }

    /**
     * Adds a car through the add dialog; the engine model is the same fixed text every time, and
     * btn2 saves the car.
     */
    private static void addCar(View cars, String mark, String plate, String year, String vin) {
        click(cars, R.id.fabadd);
        View d = screen(dialog());
        type(d, R.id.etmark, mark);
        type(d, R.id.etulsiindugar, plate);
        type(d, R.id.etvildveron, year);
        type(d, R.id.etarliindugar, vin);
        type(d, R.id.ethodolguurzagwar, "1NZ-FXE");
        click(d, R.id.btn2);
    }

    /** Adds a service record of today through the service form the book's add button opens. */
    private static void addService(MainActivity main, View book, String km, String oil, String liters) {
        // The form has three steps: kilometers and mechanic, then the oil with the cbhodolguur box
        // ticked, then a note; the third next saves.
        click(book, R.id.fabadd);
        ServiceAddActivity add = next(ServiceAddActivity.class);
        View form = screen(add);
        // The form starts prefilled with the car's mark and plate, joined by a space.
        assertEquals("Toyota Prius 1234УБА", text(form, R.id.etmark));
        type(form, R.id.etkmzaalt, km);
        type(form, R.id.etmehanic, "Ганаа");
        click(form, R.id.btnnext);
        type(form, R.id.type_tosshuur, oil);
        type(form, R.id.count_tosshuur, liters);
        ((CheckBox) form.findViewById(R.id.cbhodolguur)).setChecked(true);
        click(form, R.id.btnnext);
        type(form, R.id.etzowolgoo, "Дараагийн тос 10000 км-т");
        click(form, R.id.btnnext);
        // Saving closes the form and starts MainActivity, whose intent the turning test uses to
        // build its own activity.
        assertTrue(add.isFinishing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The branch list tab: three kinds; the first kind opened shows its branches' hours and addresses. */
    private static void assertBranchList(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        RecyclerView list = currentTab(pager).findViewById(R.id.myRecyclerView);
        // The collapsed list holds one row for each of the three kinds, each title with its branch
        // count in brackets.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("УБ хотын салбар (2)", text(row(list, 0), R.id.parentTitle));
        assertEquals("Орон нутгийн салбарууд (1)", text(row(list, 2), R.id.parentTitle));
        // Opening the first kind adds its two branches under it, so 3 rows become 5 and row 1 is
        // that kind's first branch.
        row(list, 0).performClick();
        settle();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Төв салбар", text(row(list, 1), R.id.title));
        assertEquals("Даваа-Баасан 09:00-18:00 \nСүхбаатар дүүрэг, 1-р хороо, Бага тойруу 7", text(row(list, 1), R.id.desc));
    }

    /** Chooses an entry of the last list dialog. */
    private static void chooseItem(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, which, which);
        settle();
    }

    /** Turns the wheels of the plate-letter picker to these letters of Globals.chars and confirms. */
    private static void pickLetters(int... letters) {
        // Collects the dialog's NumberPickers in layout order and sets wheel i to letters[i];
        // passing more letters than there are wheels fails with an index error.
        View picker = screen(dialog());
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker, NumberPicker.class, wheels);
        for (int i = 0; i < letters.length; i++) {
            wheels.get(i).setValue(letters[i]);
        }
        clickText(picker, "Болсон");
    }

    /**
     * Depth-first walk that adds the root itself when it matches, then each child's subtree in
     * child order, so matches come out in layout order.
     */
    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Sets a date through the date dialog a field opens. */
    private static void pickDate(Activity a, int field, LocalDate date) {
        click(screen(a), field);
        DatePickerDialog d = (DatePickerDialog) dialog();
        // DatePicker months count from 0, hence getMonthValue() - 1.
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Asks for the invoice (confirming the data), picks the bank in the bank dialog and pays;
     * returns the deep link the app opened. Golomt bank is not offered.
     */
    private static String payThrough(Activity a, String bank) {
        // btnpayment first asks to confirm the data; the positive answer leads to the bank dialog.
        click(screen(a), R.id.btnpayment);
        answer(DialogInterface.BUTTON_POSITIVE);
        View banks = screen(dialog());
        Spinner spinner = banks.findViewById(R.id.spbanks);
        List<String> names = new ArrayList<>();
        // Reads each bank's name from the view its adapter builds for that position, since the
        // spinner's items are views rather than plain strings.
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(text(spinner.getAdapter().getView(i, null, spinner), R.id.textView));
        }
        // Exactly nine banks must be offered, none of them Golomt bank.
        assertTrue(names.toString(), !names.contains("Golomt bank") && names.size() == 9);
        spinner.setSelection(names.indexOf(bank));
        settle();
        click(banks, R.id.btnpay);
        // The bank's app is opened through a VIEW intent whose data is the deep link returned to
        // the caller.
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        return open.getDataString();
    }

    private static Map<String, Object> lastInvoice() {
        // The newest invoice is the last one the insurer holds; with no invoices the lookup would
        // throw.
        List<Map<String, Object>> all = HostApplication.insurer.invoices();
        return all.get(all.size() - 1);
    }

    /** The user allows what the app asked for last in the system's permission dialog. */
    private static void allowPermissions(Activity activity, String... expected) {
        // Only the latest request is checked; its permissions must match the expected ones exactly
        // and in the same order.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(expected), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
        // Delivers the answer the way the framework routes permission results, so the app's
        // permission callback runs with the request code it used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** Takes the photo in the camera screen the app opened and hands its result back. */
    private static void takePhoto(Activity from) {
        // The app must have started the camera for a result; its intent is reused to build the
        // CameraActivity, so the camera sees the same extras.
        ShadowActivity.IntentForResult shot = shadowOf(from).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shot.intent).setup().get();
        click(screen(camera), R.id.btncapture);
        assertTrue(camera.isFinishing());
        // The camera's result code and intent are handed back to the asking activity under the
        // original intent, as its onActivityResult would receive them.
        shadowOf(from).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        settle();
    }

    private static View currentTab(ViewPager pager) {
        settle();
        // instantiateItem gives the fragment for the current page, and finishUpdate lets the
        // adapter complete the pending work so the fragment's view can be returned.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return f.getView();
    }

    private static int count(SQLiteDatabase db, String table) {
        // The table name goes into the SQL as is, so only the fixed names these tests pass belong
        // here.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
