/*
 * Shows a list of product models in a RecyclerView, each row with a title, a description, an image
 * loaded by Glide and a button whose visibility depends on the product name. The adapter keeps the
 * list it was given and grows it through update, which then redraws every row. A nested touch
 * listener is attached to the RecyclerView separately. It turns taps and long presses on rows into
 * ClickListener callbacks carrying the row's position, using the view under the touch point rather
 * than any adapter state.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.MyViewHolder> {

    private AppCompatActivity mContext;
    /**
     * Held by reference, not copied, so update also adds to the list the caller passed in.
     */
    private List<IncurenceProductModel> images;
    /**
     * Looks up the four row views once per inflated product_item layout so each bind reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView txtname,txtdescrip;
        public AppCompatButton btnmore;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            txtname = (TextView) view.findViewById(R.id.txttitle);
            txtdescrip = (TextView) view.findViewById(R.id.txtdescrip);
            btnmore = (AppCompatButton) view.findViewById(R.id.btnmore);
        }
    }


    public ProductsAdapter(AppCompatActivity mContext, List<IncurenceProductModel> images) {
        this.mContext = mContext;
        this.images = images;
    }
    /**
     * Appends rather than replaces, so passing the same items twice shows them twice;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void update(List<IncurenceProductModel> imas){
        this.images.addAll(imas);
        Log.e("sizzzzzzzzzzzz",images.size()+"   "+imas.size());
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_item, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Binds one product row and loads its image with a tenth-size thumbnail first, a placeholder
     * while loading, and disk caching of both source and resized images.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final IncurenceProductModel model = images.get(position);
        holder.txtname.setText(model.getName());
        // Marking the title selected is what a TextView with marquee ellipsizing needs before it
        // scrolls a long name.
        holder.txtname.setSelected(true);
        holder.txtdescrip.setText(model.getDescription());
        // Exact string equality decides the button, so any other name or spelling hides it. Both
        // branches set visibility because a recycled holder keeps the previous row's state.
        // getName must not return null here.
        if(model.getName().equals("Жолоочийн хариуцлагын албан журмын даатгал")
                || model.getName().equals("Гадаадад зорчигчийн гэнэтийн ослын даатгал")){
            holder.btnmore.setVisibility(View.VISIBLE);
        }else{
            holder.btnmore.setVisibility(View.GONE);
        }
        holder.btnmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // loading product image using Glide library
        Glide.with(mContext).load(model.getImage()).thumbnail(0.1f).fitCenter().placeholder(R.drawable.loadicon).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Works on any RecyclerView it is added to, independent of the adapter's data.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener){
            this.clickListener = clickListener;
            // onSingleTapUp returning true makes gestureDetector.onTouchEvent report true on the
            // up event of a tap, which is the click signal used below; long presses arrive through
            // the detector's own timer callback.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e){
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e){
                    // Finds the row under the press point; a press between rows gives null and no
                    // callback.
                    android.view.View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && clickListener != null){
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent){
            android.view.View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // Short-circuit order means the detector only sees events over a row while a listener
            // is set; the click fires on the finger-up of a tap.
            if(child!=null && clickListener!= null && gestureDetector.onTouchEvent(motionEvent)){
                clickListener.onClick(child, recyclerView.getChildPosition(child));
            }
            // Returning false never takes over the gesture, so rows and their child views still
            // receive their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

    /**
     * Receives the row view and its position for taps and long presses from RecyclerTouchListener.
     */
    public interface ClickListener{
        void onClick(View view,int position);
        void onLongClick(View view, int position);
    }
}
