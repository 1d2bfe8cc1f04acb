/*
 * Shows the branches as two tabs over a ViewPager, backed by fragment instances created once with
 * this fragment. The pager gets each instance by index, and the TabLayout takes its labels from
 * getPageTitle. The view reuses the products layout, so that layout must contain the viewpager and
 * tabs ids.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mn.mongoldaatgal.www.mongoldaatgal.tabs.BranchesList;
import mn.mongoldaatgal.www.mongoldaatgal.tabs.BranchesMap;

/**
 * The branches in two tabs: on a map and as a list.
 */
public class FragmentBranches extends Fragment {
    /**
     * tabs and titles are parallel arrays: getCount uses tabs.length while getPageTitle indexes
     * titles, so both need the same length and order.
     */
    private final Fragment[] tabs = {new BranchesMap(), new BranchesList()};
    private final String[] titles = {"Газрын зураг", "Жагсаалт"};

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back after another screen has changed it.
        getActivity().setTitle("Салбарууд");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the tab fragments inside this fragment; this behaviour
        // lets only the visible tab reach the resumed state.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
