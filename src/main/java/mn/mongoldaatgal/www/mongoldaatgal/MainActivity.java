package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Launcher and host of the app's fragments: a toolbar, the navigation drawer and the
 * container_body frame, in which the home screen opens first.
 */
public class MainActivity extends AppCompatActivity implements DrawerFragment.FragmentDrawerListener,
        HomeFragment.HomeFragmentListener {
    public static GlobalManager session;
    private static TakeListener takeListener;
    private static PermissionListener permissionListener;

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
        session = new GlobalManager(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);
        if (savedInstanceState == null) {
            displayView(DrawerFragment.HOME);
        }
    }

    @Override
    public void onDrawerItemSelected(String title) {
        displayView(title);
    }

    private void displayView(String title) {
        if (DrawerFragment.HOME.equals(title)) {
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.registerForListener(this);
            Globals.addFragment(this, homeFragment, false, "home");
        }
    }

    @Override
    public void onHomeItemClickedListener(String itemName) {
        Toast.makeText(this, itemName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Globals.CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Globals.call(this, Globals.lastcall);
            }
        } else if (permissionListener != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionListener.onpermissionresult(permissions[0]);
        }
    }
}
