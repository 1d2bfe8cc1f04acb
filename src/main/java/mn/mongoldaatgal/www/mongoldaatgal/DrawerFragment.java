/*
 * Builds the navigation drawer from the static titles and refreshes it on each resume from the
 * session. When logged in, the header shows the stored phone and the last row gets a different
 * label; otherwise a fixed text is shown. A click always reports titles[position], never the shown
 * label, so the host still receives the original last title after it has been relabelled. The
 * drawer then closes. setUp must run before any click, because the click handler uses
 * mDrawerLayout.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * Navigation drawer of MainActivity: the signed-in user's phone and the list of screens, each
 * opened in container_body by the host.
 */
public class DrawerFragment extends Fragment {
    public static final String HOME = "Монгол даатгал";
    /**
     * MainActivity.displayView switches on the index of each title in this array, so reordering or
     * renaming entries changes which screen opens.
     */
    static final String[] titles = {HOME, "Даатгалын бүтээгдэхүүн", "Тооцоолуур", "Миний булан", "Танд тусалъя",
            "Салбарууд", "Бидний тухай", "Хэрэглэгчийн бүртгэл", "Нэвтрэх"};

    /**
     * Static, and replaced every time a DrawerFragment is created; MainActivity keeps its own
     * separate session.
     */
    public static GlobalManager session;
    public static String uname;
    public static String password;

    private DrawerLayout mDrawerLayout;
    private FragmentDrawerListener drawerListener;
    private TextView txtuser;
    private ListView drawerList;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(String title);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onResume reads it.
        session = new GlobalManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        txtuser = layout.findViewById(R.id.txtuser);
        drawerList = layout.findViewById(R.id.drawerList);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (drawerListener != null) {
                    // The adapter labels are a clone of titles, so positions line up one to one.
                    drawerListener.onDrawerItemSelected(titles[position]);
                }
                // mDrawerLayout is assigned only in setUp; a click before setUp would throw
                // NullPointerException.
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cloned so that relabelling the last row leaves the shared titles array untouched for
        // displayView.
        String[] labels = titles.clone();
        if (session.isLoggedIn()) {
            HashMap<String, String> user = session.getUserDetails();
            txtuser.setText(user.get(GlobalManager.KEY_PHONE));
            labels[labels.length - 1] = "Гарах";
        } else {
            txtuser.setText("Нэвтрээгүй");
        }
        // A new adapter on each resume makes the last label follow a login or logout done on
        // another screen.
        drawerList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
    }

    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        // The toggle links the toolbar icon to the drawer; syncState makes the icon match the
        // drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.open, R.string.close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }
}
