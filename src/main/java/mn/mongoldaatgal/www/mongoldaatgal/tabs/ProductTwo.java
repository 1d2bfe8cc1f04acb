/*
 * Shows the products of a second menu category, read from the local SQLite database, as a
 * staggered grid of one or two columns, and forwards taps to a registered listener. onCreate sets
 * up the DbHelper and chooses the column count from the screen width in dp. onCreateView runs
 * refreshlist, which fills the shared products list through fetchData, before building the
 * ProductsAdapter on that list. Tapping an item sends that product's name to the OrderListener, so
 * one must be registered before any tap.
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

public class ProductTwo extends Fragment {

    /**
     * Shared by fetchData and the adapter; a tap position is an index into it.
     */
    private ArrayList<IncurenceProductModel> products = new ArrayList<>();
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    private RecyclerView recyclerView;
    private ProductsAdapter mAdapter;
    /**
     * Keeps its default of 1 if the width lookup in onCreate throws.
     */
    private int columnnums = 1;
    /**
     * Set only through registerForListener; a tap while it is null throws.
     */
    private OrderListener listener;

    public void registerForListener(OrderListener listener){
        this.listener = listener;
    }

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
            // Screen width in dp. For example, 1080 px at 2.625 becomes 1080 / 2.625 = 411, so one
            // column.
            int widthDp = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth() / metrics.density);
            // For example, 2048 px at density 2 gives 1024 dp, above 700, so two columns.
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
        // Must come before the adapter is created so the grid starts with the loaded products.
        refreshlist();
        mAdapter = new ProductsAdapter((AppCompatActivity) getActivity(), products);
        // The span count is the one computed in onCreate.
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
                // Sends the name of the product at the tapped position.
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
     * Just reloads products through fetchData.
     */
    public void refreshlist() {

        fetchData();


    }

    public void fetchData() {
        // Emptied first so reloading doesn't duplicate entries.
        products.clear();
        dataBase = mHelper.getWritableDatabase();
        Cursor cursor = null;
        // This lookup runs before the try, so only exceptions from the loop below are caught here.
        Cursor newcursor = dataBase.rawQuery("SELECT id FROM menu where title = 'Автотээврийн хэрэгслийн даатгал'", null);
        try {
            // Uses only the first menu row; with no match the list ends up empty.
            if (newcursor.moveToFirst()) {
                int menuid = newcursor.getInt(newcursor.getColumnIndex("id"));
                // Selects every product row under the found menu id.
                cursor = dataBase.rawQuery("SELECT * FROM products where menuid = '" + menuid + "'", null);
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String image = cursor.getString(cursor.getColumnIndex("image"));
                        String desc = cursor.getString(cursor.getColumnIndex("desc"));
                        int menu = cursor.getInt(cursor.getColumnIndex("menuid"));
                        String lang = cursor.getString(cursor.getColumnIndex("lang"));
                        // The image gets ConfigUrls.fileurl prepended, e.g. "b.png" becomes
                        // fileurl + "b.png".
                        products.add(new IncurenceProductModel(menuid, name, ConfigUrls.fileurl+image, desc, menu, lang));

                    } while (cursor.moveToNext());
                }

            }
        }catch (SQLiteException ex){
            ex.printStackTrace();
        }
        // Placed after the catch, so the cursors and database are closed even when the loop throws
        // an SQLiteException; cursor stays null when no menu row matched.
        if (cursor != null)
            cursor.close();
        if (newcursor != null)
            newcursor.close();
        dataBase.close();
    }


}
