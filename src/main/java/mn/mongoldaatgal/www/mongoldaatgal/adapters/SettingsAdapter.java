/*
 * Shows FragmentMiniiBulan.ConfigItem entries as icon and label rows. It also supplies the row
 * layout and holder that HelpAdapter reuses through createRow. Tap handling lives outside the
 * rows: the nested RecyclerTouchListener and ClickListener add nothing to ProductsAdapter's types
 * and only expose them under this adapter's name.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.FragmentMiniiBulan;
import mn.mongoldaatgal.www.mongoldaatgal.R;

/**
 * The "my corner" menu: one icon and label row per item. Taps are caught by RecyclerTouchListener
 * on the list, not by the rows.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private ArrayList<FragmentMiniiBulan.ConfigItem> items;
    private AppCompatActivity act;

    public SettingsAdapter(ArrayList<FragmentMiniiBulan.ConfigItem> items, AppCompatActivity act) {
        this.items = items;
        this.act = act;
    }

    /**
     * Holder of the icon and label row; HelpAdapter uses the same row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public ViewHolder(View view) {
            super(view);
            // settings_item must contain views with the ids imgicon and txttitle; if one is
            // missing, its field stays null and binding then throws.
            icon = (ImageView) view.findViewById(R.id.imgicon);
            name = (TextView) view.findViewById(R.id.txttitle);
        }
    }

    /**
     * Package-private so that HelpAdapter in the same package builds identical rows. attachToRoot
     * is false because RecyclerView adds the view itself, while passing the parent still applies
     * the layout's params.
     */
    static ViewHolder createRow(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FragmentMiniiBulan.ConfigItem item = items.get(position);
        // getIcon is used as a drawable resource id.
        holder.icon.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        // The list passed in is read directly, so changes the caller makes to it appear only after
        // the adapter is notified.
        return items.size();
    }

    /**
     * The same row tap and long press detection as ProductsAdapter's.
     */
    public static class RecyclerTouchListener extends ProductsAdapter.RecyclerTouchListener {
        public RecyclerTouchListener(Context context, RecyclerView recyclerView, ClickListener clickListener) {
            super(context, recyclerView, clickListener);
        }
    }

    public interface ClickListener extends ProductsAdapter.ClickListener {
    }
}
