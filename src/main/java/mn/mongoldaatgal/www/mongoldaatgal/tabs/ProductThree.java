/*
 * Shows the products of one menu category, read from the local SQLite database, as a staggered
 * grid of one or two columns, and reports taps to a registered listener. onCreate builds the
 * DbHelper and picks the column count from the screen width in dp. onCreateView calls refreshlist,
 * which fills the shared products list through fetchData, and then hands that list to a
 * ProductsAdapter. A tap looks up the product at the tapped position and passes its name to the
 * OrderListener, so registerForListener must be called before the user taps.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.ConfigUrls;
import mn.mongoldaatgal.www.mongoldaatgal.DbHelper;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.IncurenceProductModel;
import mn.mongoldaatgal.www.mongoldaatgal.adapters.ProductsAdapter;

public class ProductThree extends Fragment {

    /**
     * Filled by fetchData and passed to the adapter, so tap positions index into this list.
     */
    private ArrayList<IncurenceProductModel> products = new ArrayList<>();
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    private RecyclerView recyclerView;
    private ProductsAdapter mAdapter;
    /**
     * Stays 1 if the width lookup in onCreate throws.
     */
    private int columnnums = 1;
    /**
     * Null until registerForListener is called; a tap while it is null throws.
     */
    private OrderListener listener;

    /**
     * Keeps one listener; a later call replaces the earlier one.
     */
    public void registerForListener(OrderListener listener){
        this.listener = listener;
    }

    /**
     * Receives the name of the tapped product.
     */
    public interface OrderListener {
        void onorder(String productname);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new DbHelper(getActivity());
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The screen width in dp, e.g. 1440 px at density 3 gives 480, so one column.
            int widthDp = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth() / metrics.density);
            // For example, 2560 px at density 2 gives 1280 dp, so two columns; exactly 700 dp
            // still gives one.
            if (widthDp > 700) {
                columnnums = 2;
            } else {
                columnnums = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container1, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.productone, container1, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // Runs before the adapter is built, so the adapter is created with the already filled
        // list.
        refreshlist();
        mAdapter = new ProductsAdapter((AppCompatActivity) getActivity(), products);
        // Uses the span count chosen in onCreate.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(columnnums, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new ProductsAdapter.RecyclerTouchListener(getActivity(), recyclerView, new ProductsAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                //is the listener null?
                if( listener == null ){
                    //tell the developer what went wrong
                    throw new IllegalArgumentException("Please help fragment click Listener");
                }
                // The position from the touch listener selects the product whose name is sent.
                listener.onorder(products.get(position).getName());
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        return v;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Only refills products through fetchData.
     */
    public void refreshlist() {

        fetchData();


    }

    public void fetchData() {

        // Cleared first so repeated calls don't append duplicate rows.
        products.clear();
        try {
            dataBase = mHelper.getWritableDatabase();
            Cursor cursor = null;
            // Only the first matching menu row's id is used; if no row matches, the list stays
            // empty.
            Cursor newcursor = dataBase.rawQuery("SELECT id FROM menu where title = 'Хөрөнгийн даатгал'", null);
            if (newcursor.moveToFirst()) {
                int menuid = newcursor.getInt(newcursor.getColumnIndex("id"));
                // Fetches every product row filed under that menu id.
                cursor = dataBase.rawQuery("SELECT * FROM products where menuid = '" + menuid + "'", null);
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String image = cursor.getString(cursor.getColumnIndex("image"));
                        String desc = cursor.getString(cursor.getColumnIndex("desc"));
                        int menu = cursor.getInt(cursor.getColumnIndex("menuid"));
                        String lang = cursor.getString(cursor.getColumnIndex("lang"));
                        // The image becomes ConfigUrls.fileurl followed by the stored name, e.g.
                        // "a.png" turns into fileurl + "a.png". The first argument is the
                        // looked-up menu id and the fifth is the row's own menuid column.
                        products.add(new IncurenceProductModel(menuid, name, ConfigUrls.fileurl+image, desc, menu, lang));

                    } while (cursor.moveToNext());
                }

            }
            // cursor is still null when no menu row matched, hence the check.
            if (cursor != null)
                cursor.close();
            if (newcursor != null)
                newcursor.close();
            dataBase.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }


}
