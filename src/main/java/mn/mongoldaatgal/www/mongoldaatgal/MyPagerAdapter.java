/*
 * Supplies a ViewPager's pages from an array of layout resource IDs, one page per entry, inflating
 * each page when the pager asks for it and removing it when the pager discards it. The page at
 * position 3 also wires two buttons that report "login" or "register" through a
 * SkipAdapterListener. registerForListener must therefore be called before the user can tap them
 * on that page.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;

public class MyPagerAdapter extends PagerAdapter {
    private int[] layouts;
    private Context context;
    private LayoutInflater inflater;
    private SkipAdapterListener listener;

    public void registerForListener(SkipAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the position-3 page's buttons; tag is "login" or "register".
     */
    public interface SkipAdapterListener {
        void onskip(String  tag);
    }

    public MyPagerAdapter(int[] layouts, Context context) {
        this.layouts = layouts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated with attachToRoot false, so it enters the container only once,
        // through the addView call below.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layouts[position], container, false);

        // The layout at index 3 must contain btnlogin and btnregister, or setting their listeners
        // fails on a null button.
        if (position==3){
            Button btnlogin=view.findViewById(R.id.btnlogin);
            Button btnregister=view.findViewById(R.id.btnregister);
            btnlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before registerForListener throws instead of being ignored.
                    if (listener==null){
                        throw new IllegalArgumentException(
                                "Please online daatgal click Listener");
                    }
                    listener.onskip("login");
                }
            });
            btnregister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener==null){
                        throw new IllegalArgumentException(
                                "Please online daatgal click Listener");
                    }
                    listener.onskip("register");
                }
            });
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View p = (View) object;
        container.removeView(p);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return view == o;
    }

}
