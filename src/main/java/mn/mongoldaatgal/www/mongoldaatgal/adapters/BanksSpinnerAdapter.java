/*
 * Feeds a spinner, drawing each bank entry as a logo and a name and choosing the logo by matching
 * fixed substrings in the entry's name. An entry named exactly "check" is shown as a prompt with a
 * finger icon instead of its name. getItem returns null and getItemId returns 0, so callers must
 * look up the chosen entry in banklist by position.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mn.mongoldaatgal.www.mongoldaatgal.R;

public class BanksSpinnerAdapter  extends BaseAdapter {
   Context context;
    ArrayList<BankModel> banklist;
    LayoutInflater inflter;

    public BanksSpinnerAdapter(Context applicationContext, ArrayList<BankModel> list) {
        this.context = applicationContext;
        this.banklist = list;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return banklist.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        view = inflter.inflate(R.layout.banksp_item, null);
        BankModel bm=banklist.get(i);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        // The checks are independent, so a name that contains two of these substrings gets the
        // later one's logo, and a name that matches none keeps the layout's default image.
        // Matching is case-sensitive.
        if(bm.getName().contains("Khan bank")){
            icon.setImageResource(R.drawable.khanbank);
        }
        if(bm.getName().contains("State bank")){
            icon.setImageResource(R.drawable.toriinbank);
        }
        if(bm.getName().contains("Xac bank")){
            icon.setImageResource(R.drawable.xacbank);
        }

        if(bm.getName().contains("Trade and Development bank")){
            icon.setImageResource(R.drawable.tdbbank);
        }
        if(bm.getName().contains("Most money")){
            icon.setImageResource(R.drawable.mostmoney);
        }
        if(bm.getName().contains("Ulaanbaatar city bank")){
            icon.setImageResource(R.drawable.ubbank);
        }
        if(bm.getName().contains("National investment bank")){
            icon.setImageResource(R.drawable.nibank);
        }
        if(bm.getName().contains("Chinggis khaan bank")){
            icon.setImageResource(R.drawable.chingiskhaanbank);
        }
        if(bm.getName().equals("check")){
            names.setText("Сонго");
            icon.setImageResource(R.drawable.ic_finger);
        }else{
            names.setText(bm.getName());
        }


        return view;
    }
}
