/*
 * Shows a list of help topics in a RecyclerView and reports which topic the user taps. Topic names
 * and icons come from two parallel arrays, which populateList zips into DrawerModel rows for
 * HelpAdapter. RecyclerTouchListener detects taps through a GestureDetector and passes the tapped
 * row's position back, and that position picks a name sent to the registered HelpListener.
 * registerForListener must be called before the first tap.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.HelpAdapter;

public class FragmentHelp extends Fragment {

    private RecyclerView recyclerView;
    public HelpAdapter helpAdapter;
    /**
     * These arrays are read by the same index, so images must have at least as many entries as
     * names.
     */
    private String[] names = {"Авто хөтөч","Хянах самбарын гэрлийн товч тайлбар"
    };
    private int[] images = {R.drawable.ic_car, R.drawable.carinfo};

    private HelpListener listener;

    /**
     * The host registers itself here; a tap with no listener registered throws
     * IllegalArgumentException.
     */
    public void registerForListener(HelpListener listener) {
        this.listener = listener;
    }

    public interface HelpListener {
        public void onhelpitemclick(String helpitem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle("Танд тусалъя");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again here so it is restored when the user returns to this fragment.
        getActivity().setTitle("Танд тусалъя");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        helpAdapter = new HelpAdapter(getActivity(), populateList());
        recyclerView.setAdapter(helpAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The row position indexes names directly, which works because populateList builds
                // the rows in the order of names.
                if (listener != null)
                    listener.onhelpitemclick(names[position]);
                else
                    throw new IllegalArgumentException("Please help fragment click Listener");
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Builds one row per name, taking the icon at the same index.
     */
    private ArrayList<DrawerModel> populateList() {
        ArrayList<DrawerModel> data = new ArrayList<>();

        for (int i = 0; i < names.length; i++) {
            DrawerModel dm = new DrawerModel();
            dm.setName(names[i]);
            dm.setImage(images[i]);
            data.add(dm);
        }

        return data;
    }

    public static interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the list into click and long-click callbacks carrying the adapter
     * position of the row under the finger.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on
            // a tap's release, which is how onInterceptTouchEvent recognises a click.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // Long presses reach the callback from the detector itself rather than through
                // onInterceptTouchEvent's return value.
                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Touches that fall between rows (no child under the point) are ignored.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false lets the RecyclerView and its rows keep handling every touch, so
            // scrolling still works and this listener only observes.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
