/*
 * Shows a fixed "about" screen made of four header rows. Tapping a row opens or closes the
 * collapsible section that shares its number. onCreateView inflates the layout, looks up the rows
 * and sections, and gives each row its own click listener. The host activity's title is set both
 * when the fragment is created and each time it resumes.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import net.cachapa.expandablelayout.ExpandableLayout;

public class FragmentAbout extends Fragment {

    /**
     * Rows pair with sections by number, so line2 toggles only expandableLayout2. Each pair must
     * keep the same index for the toggle to open the right section.
     */
    LinearLayout line1, line2, line3, line4;
    private ExpandableLayout expandableLayout1;
    private ExpandableLayout expandableLayout2;
    private ExpandableLayout expandableLayout3;
    private ExpandableLayout expandableLayout4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is already attached to its activity by onCreate, so getActivity() here
        // returns the host whose title bar is changed.
        getActivity().setTitle("Бидний тухай");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume. This shows it each time the fragment comes back
        // into view, even if another screen changed the activity title meanwhile.
        getActivity().setTitle("Бидний тухай");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is not attached to the container here (false). The fragment manager
        // adds the returned view itself, so attaching it here too would add it twice.
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        line1 = (LinearLayout) v.findViewById(R.id.line1);
        line2 = (LinearLayout) v.findViewById(R.id.line2);
        line3 = (LinearLayout) v.findViewById(R.id.line3);
        line4 = (LinearLayout) v.findViewById(R.id.line4);

        // Every id must exist in fragment_about. A missing one gives null, and the listener setup
        // below then throws a NullPointerException.
        expandableLayout1 = v.findViewById(R.id.expandable_layout_1);
        expandableLayout2 = v.findViewById(R.id.expandable_layout_2);
        expandableLayout3 = v.findViewById(R.id.expandable_layout_3);
        expandableLayout4 = v.findViewById(R.id.expandable_layout_4);

        // Only the first section gets an update listener. It just logs the state at each animation
        // step and does not change how the section behaves.
        expandableLayout1.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                Log.d("ExpandableLayout1", "State: " + state);
            }

        });

        line1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The section's current state picks the action, so each tap flips it: an open
                // section closes, and a closed one opens.
                if (expandableLayout1.isExpanded()) {
                    expandableLayout1.collapse();
                } else {
                    expandableLayout1.expand();
                }
            }
        });
        line2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (expandableLayout2.isExpanded()) {
                    expandableLayout2.collapse();
                } else {
                    expandableLayout2.expand();
                }
            }
        });
        line3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (expandableLayout3.isExpanded()) {
                    expandableLayout3.collapse();
                } else {
                    expandableLayout3.expand();
                }
            }
        });
        line4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (expandableLayout4.isExpanded()) {
                    expandableLayout4.collapse();
                } else {
                    expandableLayout4.expand();
                }
            }
        });
        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
