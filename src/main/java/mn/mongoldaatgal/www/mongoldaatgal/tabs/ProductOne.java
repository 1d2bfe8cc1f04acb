/*
 * Lists products stored in the local SQLite database under one menu row, chosen by a fixed title,
 * in a staggered grid, and reports taps to a registered listener. onCreate opens the DbHelper and
 * picks one or two columns from the screen width. onCreateView fills products through fetchData
 * before building the adapter, so the adapter has the loaded rows from the start. A tap passes the
 * product's name to OrderListener.onorder, so registerForListener has to be called before the user
 * can tap, or the click throws IllegalArgumentException.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class ProductOne extends Fragment {

    private RecyclerView recyclerView;
    private ProductsAdapter mAdapter;
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    /**
     * Stays 1 when the width check in onCreate fails; it is read once in onCreateView as the
     * grid's span count.
     */
    private int columnnums =1;
    ArrayList<IncurenceProductModel> products = new ArrayList<>();

    //for listener when click any item in list
    private OrderListener listener;

    /**
     * Receives the name of the tapped product.
     */
    public interface OrderListener {
        void onorder(String title);
    }
    public void registerForListener(OrderListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelper=new DbHelper(getActivity());


        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // getWidth returns pixels; dividing by the density gives the dp width, e.g. 1440 px
            // at density 3.5 gives about 411, which means
            // one column.
            int widthDp = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth() / displayMetrics.density);
            // Wider screens get two columns; for example, 1920 px at density 2.0 gives 960 dp, and
            // so 2 columns.
            if (widthDp > 700) {
                columnnums =2;
            } else {
                columnnums =1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.productone, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Must run before the adapter is created, because fetchData clears and refills products,
        // the list the adapter is given.
        fetchData();

        mAdapter = new ProductsAdapter((AppCompatActivity)getActivity(), products);

        //staggered view for long or scale row
        StaggeredGridLayoutManager staggeredGridLayoutManager =new StaggeredGridLayoutManager(columnnums, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);


        recyclerView.addOnItemTouchListener(new ProductsAdapter.RecyclerTouchListener(getActivity(),recyclerView, new ProductsAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                if(listener!=null) {
                    listener.onorder(products.get(position).getName());
                }
                else{
                    // Tapping with no listener registered throws, rather than ignoring the tap.
                    throw new IllegalArgumentException("Please help fragment click Listener");
                }

            }

            @Override
            public void onLongClick(View view, int position) {

            }

        }));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Finds the first menu row with the fixed title, then adds every product row with that menu id
     * to products, prefixing each image with ConfigUrls.fileurl. If no menu row matches, products
     * stays empty. The database is opened here and closed at the end of each call.
     */
    public void fetchData(){
        products.clear();

        dataBase = mHelper.getWritableDatabase();
        Cursor cur =null;
        // Only the first matching row is used, through the moveToFirst below.
        Cursor myselectedcursor = dataBase.rawQuery("SELECT id FROM menu where title = 'Эрүүл мэнд, гэнэтийн ослын даатгал'", null);
        try {
            if(myselectedcursor.moveToFirst()) {
                int menuid = myselectedcursor.getInt(myselectedcursor.getColumnIndex("id"));
                // menuid is an int read from the database, so the concatenated query text holds
                // only an integer.
                cur = dataBase.rawQuery("SELECT * FROM products where menuid = '" + menuid + "'", null);

                if(cur.moveToFirst()){
                    do
                    {

                        int aid=cur.getInt(myselectedcursor.getColumnIndex("id"));
                        String name=cur.getString(cur.getColumnIndex("name"));
                        String image=cur.getString(cur.getColumnIndex("image"));
                        String desc=cur.getString(cur.getColumnIndex("desc"));
                        int omenuid=cur.getInt(cur.getColumnIndex("menuid"));
                        String lang=cur.getString(cur.getColumnIndex("lang"));

                        Log.e("ffffffffffff",name + "  "+ aid);

                        products.add(new IncurenceProductModel(aid, name, ConfigUrls.fileurl + image,desc,omenuid,lang));

                    } while(cur.moveToNext());
                }

            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The cursors and the database are closed after the try, so they are also closed when an
        // SQLiteException has been caught.
        if(cur!=null){
            cur.close();
        }
        if(myselectedcursor!=null){
            myselectedcursor.close();
        }
        dataBase.close();
    }

}
