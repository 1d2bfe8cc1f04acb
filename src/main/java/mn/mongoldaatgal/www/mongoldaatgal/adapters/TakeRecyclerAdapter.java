/*
 * Shows a grid or list of photo slots, each backed by a TakeList item, whose image file is looked
 * up by name in an MD_Camera folder on external storage. A slot with a non-empty id is treated as
 * taken: its photo is decoded and shown cropped. An empty slot shows a padded placeholder icon.
 * The first five positions always carry fixed side labels, and later positions use the item's
 * name. The list can be replaced, shrunk or signalled as grown, and a nested touch listener turns
 * row taps and long presses into ClickListener callbacks.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.camera.ImageUtility;

public class TakeRecyclerAdapter extends RecyclerView.Adapter<TakeRecyclerAdapter.ViewHolder> {
    Context context;
    /**
     * The constructor replaces this with the caller's list by reference, so updateData and
     * removeData change that same list.
     */
    public List<TakeList> imgsList=new ArrayList<>();
    public TakeRecyclerAdapter(List<TakeList> imgsList, Context context) {
        this.imgsList = imgsList;
        this.context = context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.take_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TakeList ri = imgsList.get(position);
        // Tagging the row with its TakeList lets click handlers read the item straight from the
        // view.
        holder.itemView.setTag(ri);
        // The path is the external storage root, then the MD_Camera folder, then the item's name,
        // so name "x.jpg" resolves to MD_Camera/x.jpg under that root.
        File imgFile = new File(Environment.getExternalStorageDirectory() + File.separator + "MD_Camera/" + ri.getName());
        // A non-empty id marks a slot that has a photo; getId must not return null.
        if(!ri.getId().equals("")){
            // The first five positions have fixed side labels. Filled rows past 4 show their own
            // name as the label.
            if(position==0){
                holder.lbl.setText("Урд");
            }
            if(position==1){
                holder.lbl.setText("Ард");
            }
            if(position==2){
                holder.lbl.setText("Баруун");
            }
            if(position==3){
                holder.lbl.setText("Зүүн");
            }
            if(position==4){
                holder.lbl.setText("Хажуу");
            }
            if(position>4){
                holder.lbl.setText(ri.getName());
            }
            // Clears the 50-pixel padding a recycled holder may still carry from an empty slot.
            holder.img.setPadding(0,0,0,0);
            if (imgFile.exists()) {
                holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.img.bringToFront();
                // Passes 300 by 300 as the target size to ImageUtility, then shows the result
                // cropped to fill the view.
                final Bitmap bitmap=ImageUtility.decodeSampledBitmapFromPath(Uri.fromFile(imgFile).getPath(),300,300);
                holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.img.setImageBitmap(bitmap);
                holder.img.bringToFront();
            } else {
                // When the file is missing, the label is set but the image view keeps whatever it
                // last showed.
                Log.e("rowdataaaaaaaaaa alga",ri.getName());
            }
        }else{
            // Empty slots use the same labels as filled ones: the name past index 4, and fixed
            // texts for 0 to 4.
            if(position>4){
                holder.lbl.setText(ri.getName());
            }else{
                if(position==0){
                    holder.lbl.setText("Урд");
                }
                if(position==1){
                    holder.lbl.setText("Ард");
                }
                if(position==2){
                    holder.lbl.setText("Баруун");
                }
                if(position==3){
                    holder.lbl.setText("Зүүн");
                }
                if(position==4){
                    holder.lbl.setText("Хажуу");
                }
            }
            // Placeholder icon fitted inside 50 pixels of padding so it looks smaller than a
            // photo.
            holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.img.setPadding(50,50,50,50);
            holder.img.setImageResource(R.drawable.ic_asset_image);
        }
    }
    /**
     * Empties and refills the same list object, so anyone else holding it sees the change.
     */
    public void updateData(List<TakeList> viewModels) {
        imgsList.clear();
        imgsList.addAll(viewModels);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return imgsList.size();
    }
    /**
     * position must be inside the list, or remove throws; notifyItemRemoved animates only that row
     * away.
     */
    public void removeData(int position) {
        imgsList.remove(position);
        notifyItemRemoved(position);
    }
    /**
     * Only signals the insert; the caller must already have put the item into imgsList at this
     * position.
     */
    public void addItem(int position) {
        notifyItemInserted(position);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;
        private final ImageView img;
        public ViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.imgg);
            lbl = (TextView) itemView.findViewById(R.id.lbltext);
        }
    }
    /**
     * Same gesture handling as in ProductsAdapter: taps are reported on finger-up, long presses by
     * the detector's timer.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener){
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e){
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e){
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && clickListener != null){
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        /**
         * The detector only sees events over a row while a listener is set; returning false leaves
         * the touch to the rows.
         */
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent){
            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if(child!=null && clickListener!= null && gestureDetector.onTouchEvent(motionEvent)){
                clickListener.onClick(child, recyclerView.getChildPosition(child));
            }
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
     * Receives the tapped or long-pressed row view with its position.
     */
    public interface ClickListener{
        void onClick(View view,int position);
        void onLongClick(View view, int position);
    }
}
