/*
 * Shows a scrolling help list of dashboard warning lights, each row an icon and short title that
 * opens to reveal a longer explanation. onCreate fills manlist with fixed entries, and
 * onCreateView hands that same list to a nested adapter driving a vertical RecyclerView. The
 * adapter records the open row's position in selectedItem; a tap collapses the row at that
 * position, if it is on screen, before opening the tapped one, so normally one row is open at a
 * time.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.adapters.ManualModel;

import net.cachapa.expandablelayout.ExpandableLayout;

public class FragmentHelpMonitor extends Fragment {

    RecyclerView recyclerView;
    /**
     * This exact list object is passed to the adapter, which stores the reference rather than a
     * copy, so both read the same entries.
     */
    public List<ManualModel> manlist = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same title is set again in onResume, so it is restored whenever the fragment comes
        // back to the foreground.
        getActivity().setTitle("Хянах самбарын гэрлийн товч тайлбар");

        // Clearing first keeps the list at exactly these seventeen entries even if onCreate runs
        // again on this instance.
        manlist.clear();
        // Arguments are title, long description, drawable id and a fourth string; the adapter
        // reads only the first three. Rows appear in the order added here, so the drawable ids are
        // not sequential on screen.
        manlist.add(new ManualModel("Хөдөлгүүрийн электон системийн хяналтын гэрэл. ","(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) Харин хөдөлгүүр ажиллаж байх үед Э.У.Системд өөрчлөлт гарвал уг гэрэл анивчих буюу асна.", R.drawable.re9, "1"));
        manlist.add(new ManualModel("Дизель түлшний усыг ялгаруулдаг системд усны хэмжээг заасан гэрэл.","Усны түвшин зөвшөөрөгдсөн хэмжээнээс давсан тохиолдолд асна. Уг гэрлийг удаан асааж хөдөлгүүрийг ажиллуулах нь түлшний насос шатаж хөдөлгүүрийг эвдэх аюултай. Нэн түрүүнд түлшний шүүр солиж цэвэрлэх шаардлагатай.",R.drawable.re8, "1"));
        manlist.add(new ManualModel("Гар тормоз, тормозны шингэнийн хяналтын гэрэл.","Гар тормоз буулгасан үед асч байвал шингэнийн хэмжээг шалгах. Шингэн MINIMIUM хэмжээнд хүрсэн тохиолдолд дугуйн накаладка нимгэрсэн байж болзошгүй.", R.drawable.re7, "1"));
        manlist.add(new ManualModel("Нэмэлт удирдлагаар асна.","(Автомат хурдны хайрцагны рычакны ойролцоо байрлана) Уг гарал асаалттай үед хөдөлгөөн хийвэл хүч нэмэгдүүлж, бинеин зарцуулалт ихсэнэ.", R.drawable.re6, "1"));
        manlist.add(new ManualModel("Ослын хийн дэр.","(Түлхүүр ON байрлалад асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) SRS(airbag) эсвэл аяулгүйн бүсэнд алдаа гарсан тохиолдолд асна. Мэргэжлийн засварын газарт хандана уу.",R.drawable.re5, "1"));
        manlist.add(new ManualModel("Хөдөлгүүрийн тосны хяналтын гэрэл"," Хадалгүүр бүрэн асаалттай үед тосны даралтад өөрчлөлт орсон үед асна. Тосны түвшинг шалгах хэрэгтэй. Хэвийн бол мэргэжлийн засварын газарт яаралтай хандана уу.", R.drawable.re4, "1"));
        manlist.add(new ManualModel("Түлхүүр ON байрлалд асах","(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) Дугуйны хийн даралт өөрчлөгдсөн эсвэл ижил бус размерийн дугуй тавьсан тохиолдолд асна.", R.drawable.re3, "1"));
        manlist.add(new ManualModel("Нэмэлт удирдлагаар асна","(Автомат хурдны хайрцагны рычакны ойролцоо байрлана) Цастай, хальтрах замд ашиглана. Араа солигдолт удааширна.", R.drawable.re2, "1"));
        manlist.add(new ManualModel("Дизель түлшээр явдаг автомашины хөдөлгүүрийн халаалтын хяналтын гэрэл.","Хөрсөн дизель автомашиныг анхлан асаахдаа түлхүүрийг ON байрлалд байлгаж хэсэг хугацааны дараа унтрах үед хөдөлгүүрийг асаана. Хөдөлгүүр бүрэн халсаны дараа гэрэл анивчих буюу асч байвал мэргэжлийн засварын газарт хандана уу.", R.drawable.re1, "1"));
        manlist.add(new ManualModel("Нэмэлт удирдлагаар асна","Гэрлийг унтрааж явбал D байрлалад 4-р араанд орж шатахуун зарцуулалт бага горимд байна. Уруу эсвэл өгсүүр замд гэрлийг асааж явбал тохиромжтой. Уруу замд хөдөлгүүрээр тормослоно. Өгсүүр замд араа солигдолт удааширна. Гэрэл унтраалттай горимд анивчиж байвал яаралтай засварын газарт хандана уу.", R.drawable.re10, "1"));
        manlist.add(new ManualModel("Автомат хурдна хайрцагны температурыг хянах гэрэл","(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) Автомат хурдны хайрцагны шингэний температур хэт өссөн үед асна Арааг P байрлалд тавьж хөдөлгүүрийг хөргөх шаардлагатай. Мэргэжлийн засварын газарт хандана уу.", R.drawable.re11, "1"));
        manlist.add(new ManualModel("VSC-эргэлтийн үед машин шарвахаас хамгаалсан систем","(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) 15км/ц- аас дээш хурдтай явах үед автоматаар идэвхжиж ажиллана. ABS, эсвэл хөдөлгүүрийн удирдлагын системд алдаа гарсан тохиолдолд байнга асна. Мэргэжлийн засварын газарт хандана уу.", R.drawable.re12, "1"));
        manlist.add(new ManualModel("(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой)","Шавар хальтиргаатай замд дугуйг хий эргэхээс хамгаалсан систем. Уг системд алдаа гарсан үед байнга асна. Мэргэжлийн засварын газарт хандана уу.", R.drawable.re13, "1"));
        manlist.add(new ManualModel("Жолооны хүрдний ойролцоо байдаг нэмэлт удирдлагаар асна.","Шулуун болон хурдны замд автомашины хурдыг тогтвортой хадгалж явах систем. Үүнийг идэвхжүүлсэн үед хаазны пидаль дээр гишгэх шаардлагагүй бөгөөд тухайн хурдаа автоматаар хадгалж явна. Тормоз гишгэж хурдыг сааруулж болно. CANCEL товчийг дарж идэвхгүй болгоно. Энэ үед гэрэл унтарна.", R.drawable.re14, "1"));
        manlist.add(new ManualModel("Тормозлолтын үед дугуй хальтрахаас хамгаалсан систем.","(Түлхүүр ON байрлалд асах бөгөөд хөдөлгүүр ассаны дараа унтрах ёстой) ABS системд өөрчлөлт гарсан тохиолдолд байнга асна. Мэргэжлийн засварын газарт хандана уу.", R.drawable.re15, "1"));
        manlist.add(new ManualModel("Энгийн явж байгаа үед уг гэрэл асч байвал хөдөлгүүр хэмнэлттэй горимд байгааг илтгэнэ","Хөдөлгүүрийн өндөр эргэлтэнд унтарна.", R.drawable.re16, "1"));
        manlist.add(new ManualModel("Түлхүүр ON байрлалд асаад хэсэг хугацааны дараа унтарна","Цэнэглэх ситем (динамын ремень, гал хамгаалагчаа шалгана уу) алдаатай байвал байнга асна. Мэргэжлийн засварын газарт хандана уу.", R.drawable.re17, "1"));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view to its container
        // itself.
        View rootView = inflater.inflate(R.layout.helpmanual,container,false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the RecyclerView so its holders can find other rows' holders and
        // scroll the list.
        recyclerView.setAdapter(new SimpleAdapter(recyclerView,manlist));
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle("Хянах самбарын гэрлийн товч тайлбар");
    }

    /**
     * Static nested class with no link to the fragment; its data and RecyclerView come only
     * through the constructor.
     */
    private static class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.ViewHolder> {
        private RecyclerView recyclerView;
        /**
         * Sentinel for selectedItem meaning no row is open; findViewHolderForAdapterPosition
         * returns no holder for it.
         */
        private static final int UNSELECTED = -1;
        /**
         * The initial empty list is replaced by the constructor argument.
         */
        public List<ManualModel> manlist = new ArrayList<>();
        /**
         * Adapter position of the currently expanded row, or UNSELECTED.
         */
        private int selectedItem = UNSELECTED;
        public SimpleAdapter(RecyclerView rv,  List<ManualModel> manlist) {
            recyclerView = rv;
            this.manlist = manlist;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.manual_item, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binding is delegated to the holder, which also caches the position for click
            // handling.
            holder.bind(position);
        }


        @Override
        public int getItemCount() {
            return manlist.size();
        }

        /**
         * Inner (non-static) so it can read the adapter's manlist, recyclerView and selectedItem
         * directly.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private LinearLayout expandButton;
            /**
             * Position as of the last bind, compared with selectedItem in onClick.
             */
            private int position;
            private ImageView img;
            private ExpandableLayout expandableLayout;
            private TextView desc,shortdesc;


            public ViewHolder(View itemView) {
                super(itemView);
                expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandable_layout);
                // The overshoot interpolator makes expand and collapse animations pass their end
                // size briefly before settling.
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);
                expandButton = (LinearLayout) itemView.findViewById(R.id.expand_button);
                img = (ImageView) itemView.findViewById(R.id.img);
                shortdesc = (TextView) itemView.findViewById(R.id.shortdesc);
                desc = (TextView) itemView.findViewById(R.id.desc);
                expandButton.setOnClickListener(this);
            }

            /**
             * Holders are recycled, so bind resets the button and layout; otherwise a row that was
             * open would carry its expanded look onto whatever entry is bound next.
             */
            public void bind(int position) {
                this.position = position;
                ManualModel man = manlist.get(position);
                shortdesc.setText(man.getTitle());
                desc.setText(man.getDesc());
                img.setImageResource(man.getImg());
                expandButton.setSelected(false);
                // false skips the animation so a freshly bound row appears collapsed immediately.
                expandableLayout.collapse(false);


            }

            @Override
            public void onClick(View view) {
                // Returns null when selectedItem is UNSELECTED or that row is not currently laid
                // out; such a row is collapsed later by bind when it is rebound.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedItem);
                if (holder != null) {
                    ((ViewHolder) holder).expandButton.setSelected(false);
                    ((ViewHolder) holder).expandableLayout.collapse();
                }

                // Tapping the open row just closes it: with selectedItem 3 and row 3 tapped, the
                // lookup above collapses row 3 and selectedItem becomes -1. Tapping row 5 instead
                // collapses 3, expands 5 and stores 5.
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;
                } else {
                    expandButton.setSelected(true);
                    expandableLayout.expand();
                    selectedItem = position;
                }
            }

            /**
             * Called by the expandable layout as its expansion changes, including during the
             * animation.
             */
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                Log.d("ExpandableLayout", "State: " + state);
                // Only non-collapsed states scroll, so closing a row never moves the list.
                if (state != ExpandableLayout.State.COLLAPSED) {
                    // Uses the current adapter position rather than the cached one, keeping the
                    // expanding row in view.
                    recyclerView.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }
}
