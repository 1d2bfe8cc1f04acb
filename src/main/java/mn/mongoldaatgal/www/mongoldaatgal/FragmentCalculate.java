/*
 * Hosts three insurance calculator tabs in a swipeable pager, with a tab strip above it. The three
 * tab fragments are created together with this fragment. onViewCreated hands them to a pager
 * adapter, which works because the layout from onCreateView exists by then. The tab strip then
 * takes its labels from the adapter's page titles. The adapter keeps fragments and titles in two
 * parallel lists, indexed by page position.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.tabs.CalculateDriver;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.CalculateTravel;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.CalculateVehicle;

public class FragmentCalculate extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * The pages are built once, when this fragment object is made. The adapter later returns these
     * same instances rather than creating new ones.
     */
    private CalculateVehicle vehicle = new CalculateVehicle();
    private CalculateTravel travel = new CalculateTravel();
    private CalculateDriver driver = new CalculateDriver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Тооцоолуур");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calcualte, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.viewpager);
        // The adapter is attached before the tab strip is linked, because setupWithViewPager
        // builds one tab for each page the adapter reports.
        setupViewPager(viewPager);

        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Тооцоолуур");
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment, so
        // their lifecycle follows this fragment rather than the activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of these calls fixes the page order: travel is page 0, vehicle is page 1 and
        // driver is page 2. Tab labels follow the same order.
        adapter.addFragment(travel, "Гадаадад зорчигчдын даатгал");
        adapter.addFragment(vehicle, "Автотээврийн хэрэгслийн даатгал");
        adapter.addFragment(driver, "Жолоочийн хариуцлагын даатгал");

        viewPager.setAdapter(adapter);
        // Logs the page count, which is 3 after the three additions above.
        Log.e("adapter count", "" + adapter.getCount());

    }

    /**
     * Every addFragment call appends to both lists, so index i in each list belongs to the same
     * page. A position outside 0 to count-1 makes getItem or getPageTitle throw
     * IndexOutOfBoundsException.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
