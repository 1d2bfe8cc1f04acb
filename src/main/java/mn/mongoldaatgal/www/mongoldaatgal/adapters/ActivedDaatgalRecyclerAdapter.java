/*
 * Shows contracts as cards, each with a fixed icon, an end-date line, the first product's name and
 * the contract number. Rows are bound from dlist, which is the caller's own list, so removeData
 * changes the caller's data too. RecyclerTouchListener turns taps and long presses on a row into
 * calls on a ClickListener with that row's position.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;
import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.FeaturesModel;

public class ActivedDaatgalRecyclerAdapter extends RecyclerView.Adapter<ActivedDaatgalRecyclerAdapter.ViewHolder> {
    /**
     * Replaced by the constructor argument; the list is held, not copied.
     */
    public List<ActiveDaatgal_Item> dlist=new ArrayList<>();



    public ActivedDaatgalRecyclerAdapter(List<ActiveDaatgal_Item> list) {
        this.dlist = list;


    }


    @Override

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activeddaatgal_item, parent, false);

        return new ViewHolder(view);

    }

    @Override

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ActiveDaatgal_Item item=dlist.get(position);
        holder.itemView.setTag(item);
        holder.img.setImageResource(R.drawable.ic_validinsicon);
        // A contract without products, or whose first product has no items, shows no features.
        List<FeaturesModel> fm=item.getPlist().isEmpty() || item.getPlist().get(0).getItems().isEmpty() ? new ArrayList<FeaturesModel>() : item.getPlist().get(0).getItems().get(0).getFeatures();
        // Every feature is scanned, and when several carry code 000000006 the last one wins; with
        // none, the date line stands alone. A matching value of 12 appends a second line reading
        // "ТХД: 12".
        String main_val="";
        for(int i=0;i<fm.size();i++){
            String code=fm.get(i).getCode();
            String value=fm.get(i).getValue();
            String str=fm.get(i).getText();
            if(code.equals("000000006")){
                main_val="\nТХД: "+value;
            }

        }

        holder.txtdate.setText("Хүчинтэй хугацаа: "+ Globals.getDate(item.getEnddate())+main_val);
            // An empty product list leaves the name blank instead of failing.
            String pname=item.getPlist().isEmpty() ? "" : item.getPlist().get(0).getName();
            holder.txtname.setText(pname);
            holder.txtcontractno.setText("Гэрээний дугаар: "+ item.getContract_no());



    }

    @Override

    public int getItemCount() {

        return dlist.size();

    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtname;
        private final TextView txtdate;
        private final TextView txtcontractno;
        private final ImageView img;


        public ViewHolder(View v) {

            super(v);
            img=v.findViewById(R.id.imgg);
            txtname = v.findViewById(R.id.txtname);
            txtdate = v.findViewById(R.id.txttime);
            txtcontractno = v.findViewById(R.id.txtcontractno);


        }

    }
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;



        public RecyclerTouchListener(Context context, final RecyclerView recyclerView,ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event of a tap, and that is what fires onClick in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses come from the detector's own callback, so they reach the
                    // listener even though onInterceptTouchEvent only handles taps.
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
            // Because of short-circuiting, the detector only sees events that land on a row while
            // a listener is set.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never takes over the gesture, so scrolling and the row's own views
            // still receive the touch.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Removes the item from the shared list and animates the row out; an out-of-range position
     * throws from the list.
     */
    public void removeData(int position) {

        dlist.remove(position);

        notifyItemRemoved(position);

    }
    /**
     * Only notifies; the caller must already have inserted the item into the same list at that
     * position.
     */
    public void addItem(int position){
        notifyItemInserted(position);
    }

}
