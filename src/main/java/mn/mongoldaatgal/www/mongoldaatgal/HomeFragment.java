/*
 * Shows the home screen of cards and a call button. The two insurance cards pass a fixed item name
 * to a HomeFragmentListener, which the host must register through registerForListener before any
 * click. The loyalty card shows a short notice through Globals.showMessage, and the call button
 * dials through Globals.call. The activity title is set on create and again on every resume.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {
    static {
        // Runs once when the class loads, so vector drawables referenced from resources render
        // through AppCompat on older Android versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private HomeFragmentListener listener;
    CardView cardonline, cardnohontolbor, cardloyalty; //CardView-ийн онооно
    AppCompatButton btncall;

    /**
     * Must be called before any card is tapped; each call replaces the previous reference.
     */
    public void registerForListener(HomeFragmentListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, which holds once the fragment is attached.
        getActivity().setTitle("Монгол даатгал");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so the title is restored whenever this fragment returns to
        // the foreground.
        getActivity().setTitle("Монгол даатгал");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        //Fragment-ийн CardView-нүүд
        cardonline = rootView.findViewById(R.id.cardonline);
        cardnohontolbor = rootView.findViewById(R.id.cardnohontolbor);
        cardloyalty = rootView.findViewById(R.id.cardloyalty);
        btncall = rootView.findViewById(R.id.btncall);


        /*
        Click CardView
         */
        cardonline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no registered listener throws IllegalArgumentException, and nothing
                // here catches it.
                if (listener != null) {
                    listener.onHomeItemClickedListener("ОНЛАЙН ДААТГАЛ");
                } else {
                    throw new IllegalArgumentException("Please home fragment click Listener");
                }
            }
        });

        cardnohontolbor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeItemClickedListener("НӨХӨН ТӨЛБӨР");
                } else {
                    throw new IllegalArgumentException("Please home fragment click Listener");
                }
            }
        });

        cardloyalty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.showMessage((AppCompatActivity) getActivity(), "Ухаалаг хэрэглээг урамшуулна тун удахгүй.");
            }
        });
        btncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tel: prefix makes the string a valid call URI. Without CALL_PHONE
                // permission, the tap only starts the permission request.
                Globals.call((AppCompatActivity) getActivity(), "tel:5550100");
            }
        });
        return rootView;
    }

    //HomeFragmentListener руу дуудагдаад байна
    public interface HomeFragmentListener {
        /**
         * Receives the label of the tapped card, which is one of the two fixed names passed by the
         * card click handlers.
         */
        void onHomeItemClickedListener(String itemName);

    }
}
