/*
 * Hosts the app's screens and routes each choice made in the drawer, the home list, help and
 * products. Choices that need a session check session.isLoggedIn and otherwise call
 * session.checkLogin with a tag for the intended target. On a fresh start it opens home and runs
 * three RParams requests; on recreation these are skipped. Static listener slots let other classes
 * receive permission results. A local broadcast receiver shows pushed messages while the activity
 * is resumed.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import mn.mongoldaatgal.www.mongoldaatgal.ParamsRequest.RParams;

/**
 * Launcher and host of the app's fragments: a toolbar, the navigation drawer and the
 * container_body frame, in which the home screen opens first. On the first run an intro slider
 * covers it, ending in login and register.
 */
public class MainActivity extends AppCompatActivity implements DrawerFragment.FragmentDrawerListener,
        HomeFragment.HomeFragmentListener, FragmentHelp.HelpListener, FragmentProducts.ProdListener,
        MyPagerAdapter.SkipAdapterListener {
    /**
     * Static and replaced in each onCreate, so it always refers to the latest activity's manager.
     */
    public static GlobalManager session;
    private static TakeListener takeListener;
    /**
     * One slot only: a later registerListener replaces the earlier listener.
     */
    private static PermissionListener permissionListener;
    /**
     * The order matters: index 0 leads to the driver flow and index 1 to the travel flow in
     * onHomeItemClickedListener.
     */
    private static final String[] ONLINE = {"Жолоочийн хариуцлагын даатгал", "Гадаадад зорчигчдын даатгал"};
    /**
     * Letters of a register number and a plate, in the order of the Mongolian alphabet.
     */
    private static final String LETTERS = "АБВГДЕЁЖЗИЙКЛМНОӨПРСТУҮФХЦЧШЩЪЬЫЭЮЯ";
    private ViewPager intro;

    /**
     * Registered in onResume and unregistered in onPause, so pushed messages appear only while
     * this activity is in the foreground.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Globals.showMessage(MainActivity.this, intent.getStringExtra("message"));
        }
    };

    public static void registerForListener(TakeListener listener) {
        takeListener = listener;
    }

    public static void registerListener(PermissionListener listener) {
        permissionListener = listener;
    }

    public interface TakeListener {
        void ontaked(String fileName);
    }

    public interface PermissionListener {
        void onpermissionresult(String what);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        session = new GlobalManager(this);
        // Globals.chars is shared and static; the isEmpty check fills it only once, so recreating
        // the activity does not duplicate the letters.
        if (Globals.chars.isEmpty()) {
            for (char c : LETTERS.toCharArray()) {
                Globals.chars.add(String.valueOf(c));
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer fragment is declared in activity_main, so it can be found right after
        // setContentView. setUp gives it the DrawerLayout it needs before any item is clicked.
        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);
        // Limited to a fresh start so that a rotation neither stacks a second home screen nor
        // repeats the three requests.
        if (savedInstanceState == null) {
            displayView(DrawerFragment.HOME);
            new RParams("address", "", this).execute();
            new RParams("country", "", this).execute();
            new RParams("product", "", this).execute();
        }
        intro = findViewById(R.id.intro);
        // An empty info value means the intro was never closed; closeIntro stores a non-empty
        // value, so the intro appears only until it is first dismissed.
        if (session.getInfo().equals("")) {
            MyPagerAdapter pagerAdapter = new MyPagerAdapter(new int[]{R.layout.intro1, R.layout.intro2, R.layout.intro3, R.layout.intro4}, this);
            pagerAdapter.registerForListener(this);
            intro.setAdapter(pagerAdapter);
            intro.setVisibility(View.VISIBLE);
        }
        // A message passed in the launching intent is shown the same way as a pushed one.
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            Globals.showMessage(this, message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While the intro is visible, back dismisses it and marks it seen rather than leaving the
        // activity.
        if (intro.getVisibility() == View.VISIBLE) {
            closeIntro();
        } else {
            super.onBackPressed();
        }
    }

    private void closeIntro() {
        session.setInfo("intro");
        intro.setVisibility(View.GONE);
    }

    @Override
    public void onskip(String tag) {
        // The intro is marked seen before either path. The login path keeps this activity alive,
        // while the register path finishes it.
        closeIntro();
        if (tag.equals("login")) {
            startActivity(new Intent(this, FragmentLogin.class).putExtra("lasttag", ""));
        } else {
            startActivity(new Intent(this, FragmentRegister.class).putExtra("isfirst", "yes"));
            finish();
        }
    }

    @Override
    public void onDrawerItemSelected(String title) {
        displayView(title);
    }

    private void displayView(String title) {
        // indexOf returns -1 for a title that is not in the list, which matches no case, so
        // nothing happens. The case numbers follow the order of DrawerFragment.titles.
        switch (Arrays.asList(DrawerFragment.titles).indexOf(title)) {
            case 0:
                HomeFragment homeFragment = new HomeFragment();
                homeFragment.registerForListener(this);
                Globals.addFragment(this, homeFragment, false, "home");
                break;
            case 1:
                FragmentProducts products = new FragmentProducts();
                products.registerForListener(this);
                Globals.addFragment(this, products, true, "products");
                break;
            case 2:
                Globals.addFragment(this, new FragmentCalculate(), true, "calculate");
                break;
            case 3:
                if (session.isLoggedIn()) {
                    Globals.addFragment(this, new FragmentMiniiBulan(), true, "miniibulan");
                } else {
                    session.checkLogin("");
                }
                break;
            case 4:
                FragmentHelp help = new FragmentHelp();
                help.registerForListener(this);
                Globals.addFragment(this, help, true, "help");
                break;
            case 5:
                Globals.addFragment(this, new FragmentBranches(), true, "branches");
                break;
            case 6:
                Globals.addFragment(this, new FragmentAbout(), true, "about");
                break;
            case 7:
                Globals.addFragment(this, new FragmentUserRegister(), true, "userregister");
                break;
            case 8:
                // The last row logs out when a session exists and otherwise asks for login,
                // matching the label DrawerFragment gives it.
                if (session.isLoggedIn()) {
                    Globals.LogoutClear(this);
                } else {
                    session.checkLogin("");
                }
                break;
        }
    }

    @Override
    public void onHomeItemClickedListener(String itemName) {
        // This item opens its own activity; every other home item offers the two online choices.
        if (itemName.equals("НӨХӨН ТӨЛБӨР")) {
            startActivity(new Intent(this, NtolborActivity.class));
            return;
        }
        new AlertDialog.Builder(this).setTitle(itemName).setItems(ONLINE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tag is used only when no session exists, passed to checkLogin to name the
                // intended flow.
                String tag = which == 0 ? "onlinedriver" : "onlinetravel";
                if (session.isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, which == 0 ? OnlineDriverActivity1.class : OnlineTravelActivity1.class));
                } else {
                    session.checkLogin(tag);
                }
            }
        }).show();
    }

    @Override
    public void onhelpitemclick(String helpitem) {
        if (helpitem.equals("Авто хөтөч")) {
            if (session.isLoggedIn()) {
                Globals.addFragment(this, new FragmentHelpAwtohotoch(), true, "helpcars");
            } else {
                session.checkLogin("");
            }
        } else {
            Globals.addFragment(this, new FragmentHelpMonitor(), true, "helpmonitor");
        }
    }

    @Override
    public void onprodlistener(String productName) {
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, FragmentDaatgalOrder.class));
        } else {
            session.checkLogin("insuranceorder");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the static callbackManager only when FragmentMiniiBulan has set
        // one.
        if (FragmentMiniiBulan.callbackManager != null) {
            FragmentMiniiBulan.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the CALL request retries the call with Globals.lastcall. Other request codes
        // reach permissionListener only when the first permission is granted; denials are dropped
        // for them.
        if (requestCode == Globals.CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Globals.call(this, Globals.lastcall);
            } else {
                Toast.makeText(getApplicationContext(), "Permission denied call", Toast.LENGTH_LONG).show();
            }
        } else if (permissionListener != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first permission's name is passed on, so a listener must not rely on
            // multi-permission requests.
            permissionListener.onpermissionresult(permissions[0]);
        }
    }
}
