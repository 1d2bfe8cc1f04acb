/*
 * Binds a list of DrawerModel items to the icon and label rows built by SettingsAdapter.createRow,
 * so it reuses SettingsAdapter.ViewHolder and the settings_item layout rather than defining its
 * own.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.DrawerModel;

/**
 * The help menu: the same icon and label rows as SettingsAdapter, over DrawerModel items.
 */
public class HelpAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<DrawerModel> data;

    public HelpAdapter(Context context, ArrayList<DrawerModel> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return SettingsAdapter.createRow(parent);
    }

    @Override
    public void onBindViewHolder(SettingsAdapter.ViewHolder holder, int position) {
        DrawerModel item = data.get(position);
        // getImage is treated as a drawable resource id.
        holder.icon.setImageResource(item.getImage());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        // The caller's list is read directly, so after the caller changes it the adapter has to be
        // notified.
        return data.size();
    }
}
