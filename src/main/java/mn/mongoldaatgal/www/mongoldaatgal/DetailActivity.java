/*
 * Shows captured photos full screen in a ViewPager and lets the user delete them. The intent
 * supplies a serializable list "images" and a start "position". Each page loads its file from the
 * MD_Camera folder on external storage, or falls back to a logo. Delete asks for confirmation,
 * then removes the image table row, the file and the list entry, and closes the screen once no
 * image is left. The activity's images list is the same object the adapter holds, so indexes taken
 * from the pager address both.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.TakeList;
import mn.mongoldaatgal.www.mongoldaatgal.camera.ImageUtility;

import uk.co.senab.photoview.PhotoView;

public class DetailActivity extends AppCompatActivity {

    /**
     * Lets the anonymous listeners reach the activity to build the dialog and to finish it.
     */
    private AppCompatActivity myact;
    private DbHelper mHelper;
    private SQLiteDatabase dataBase;
    private int selectedPosition = 0;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPager;
    private FloatingActionButton fabdelete;
    private TextView lblCount;
    private ArrayList<TakeList> images;

    /**
     * Only entry 0 is read. It is instantiated by reflection, so the class needs a public
     * no-argument constructor.
     */
    private static final ArrayList<TransformerItem> TRANSFORM_CLASSES = new ArrayList<>();

    static {

        TRANSFORM_CLASSES.add(new TransformerItem(CubeOutTransformer.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_image_slider);
        mHelper = new DbHelper(this);
        myact = this;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        lblCount = (TextView) findViewById(R.id.lbl_count);
        fabdelete = (FloatingActionButton) findViewById(R.id.fabdelete);
        fabdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(myact);
                builder1.setMessage("Та устгахдаа итгэлтэй байна уу?");
                builder1.setCancelable(false);

                builder1.setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // images and the adapter's list are one object, so the current
                                // page index selects the entry shown on screen.
                                int row = viewPager.getCurrentItem();
                                TakeList t = images.get(row);
                                File files = new File(Environment.getExternalStorageDirectory() + File.separator + "MD_Camera/" + t.getName());
                                // If the file is gone, nothing is deleted: the row and the list
                                // entry both stay.
                                if (files.exists()) {
                                    deleterow(images.get(row).getId());
                                    files.delete();
                                    // The entry is removed before updateData, which copies its
                                    // argument before clearing because that argument is the
                                    // adapter's own list.
                                    images.remove(row);
                                    myViewPagerAdapter.updateData(images);
                                    // With no entries left the pager would be empty, so the screen
                                    // closes.
                                    if (images.size() == 0) {
                                        myact.finish();
                                    }
                                }
                            }
                        });

                builder1.setNegativeButton(
                        "Үгүй",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert11 = builder1.create();

                alert11.show();
            }
        });
        final ImageButton imgLeft = (ImageButton) findViewById(R.id.left_nav);
        final ImageButton imgRight = (ImageButton) findViewById(R.id.right_nav);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = viewPager.getCurrentItem();
                if (i > 0) {
                    viewPager.setCurrentItem(i - 1);
                } else if (i == 0) {
                    viewPager.setCurrentItem(i);
                }
            }
        });

        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = viewPager.getCurrentItem();
                // ViewPager clamps the index, so pressing right on the last page keeps it in
                // place.
                viewPager.setCurrentItem(i + 1);
            }
        });

        // Both extras are required: getExtras is dereferenced directly. A missing "position" reads
        // as 0.
        images = (ArrayList<TakeList>) getIntent().getExtras().getSerializable("images");
        selectedPosition = getIntent().getExtras().getInt("position");

        // The adapter keeps this same list and drops any entries whose id is empty.
        myViewPagerAdapter = new MyViewPagerAdapter(images);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.arrowScroll(View.FOCUS_LEFT);
        viewPager.arrowScroll(View.FOCUS_RIGHT);
        try {
            // false keeps the normal drawing order. Any reflection failure becomes a
            // RuntimeException, and the activity fails to start.
            viewPager.setPageTransformer(false, TRANSFORM_CLASSES.get(0).clazz.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setCurrentItem(selectedPosition);
    }

    private void deleterow(String id) {
        dataBase = mHelper.getWritableDatabase();

        // The id is passed as a bound argument. delete returns the number of rows removed, which
        // is 0 when no row has that id.
        int v = dataBase.delete(DbHelper.TABLE_IMAGE,
                DbHelper.KEY_ID + " = ?", new String[]{id});
        if(v != -1){
            Log.e("row deleted", id);
        }else {
            Log.e("row deleted no", id);
        }

        // The database is opened and closed on each call, not kept open between deletes.
        dataBase.close();
    }

    private void setCurrentItem(int position) {
        // Jumps without animation. The label is set from selectedPosition, which is the same value
        // in the only caller.
        viewPager.setCurrentItem(position, false);
        displayMetaInfo(selectedPosition);
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };


    private void displayMetaInfo(int position) {

        // For example, position 2 with 5 images shows "3 of 5".
        lblCount.setText((position + 1) + " of " + images.size());
    }

    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            layoutInflater =
                    (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.image_fullscreen_preview, container, false);

            final PhotoView imageViewPreview = (PhotoView) view.findViewById(R.id.image_preview);
            imageViewPreview.setZoomable(false);

            // tlist shares its indexes with the pager. An entry whose file is missing gets the
            // logo drawable instead.
            TakeList t = tlist.get(position);
            File files = new File(Environment.getExternalStorageDirectory() + File.separator + "MD_Camera/" + t.getName());
            Log.e("ooooooooooooooooo",t.getName());
            if(files.exists()){
                Uri img = Uri.fromFile(files);
                // Passes 900 by 900 as the requested size for the decoded bitmap.
                Bitmap mpic = ImageUtility.decodeSampledBitmapFromPath(img.getPath(), 900, 900);
                Log.e("rowdataaaaaaaaaa bn",t.getName());
                imageViewPreview.setImageBitmap(mpic);
                imageViewPreview.bringToFront();
            }else{
                Log.e("rowdataaaaaaaaaa alga",t.getName());
                imageViewPreview.setImageResource(R.drawable.logomenu);
            }

            imageViewPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.getCurrentItem();
                }
            });

            // The view must be added to the container and returned, because isViewFromObject
            // matches the pager's key object against that same view.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return tlist.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {

            return view == ((View) obj);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Reporting every page as gone makes notifyDataSetChanged rebuild all pages, not keep
         * views left at shifted indexes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public void updateData(List<TakeList> newitems) {
            // copy first: newitems may be the same list as tlist
            List<TakeList> items = new ArrayList<>(newitems);
            tlist.clear();
            tlist.addAll(items);
            // Drops entries whose id is the empty string. Each id must be non-null, because equals
            // is called on it.
            for (int i = 0; i < tlist.size(); i++) {
                String name = tlist.get(i).getId();
                if (name.equals("")) {
                    tlist.remove(i);
                }
            }
            // getItemPosition returns POSITION_NONE, so pages already built are recreated with
            // the current content.
            notifyDataSetChanged();
        }

        private LayoutInflater layoutInflater;
        private ArrayList<TakeList> tlist;

        /**
         * Stores the caller's list itself, so the empty-id removals below also change the
         * activity's images.
         */
        public MyViewPagerAdapter(ArrayList<TakeList> list) {
            tlist = list;
            for (int i = 0; i < tlist.size(); i++) {
                String name = tlist.get(i).getId();
                if (name.equals("")) {
                    tlist.remove(i);
                }
            }
        }
    }

    /**
     * Pairs a page transformer class with its simple name, which toString returns.
     */
    private static final class TransformerItem {

        final Class<? extends ViewPager.PageTransformer> clazz;
        final String title;

        public TransformerItem(Class<? extends ViewPager.PageTransformer> clazz) {
            this.clazz = clazz;
            title = clazz.getSimpleName();
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
