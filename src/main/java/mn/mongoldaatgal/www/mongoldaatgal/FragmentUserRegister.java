/*
 * Inflates the user registration layout and sets the host activity's title in onCreate and again
 * in onResume, so the title comes back whenever the fragment returns to the foreground.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

public class FragmentUserRegister extends Fragment {
    EditText etrnumber,etlname,etname,etphone,etemail,ettoot,etgudamj;
    Button btnsave,btnphonechange,btnpasschange;
    Spinner sphoroo,spdvvreg,sphoroolol;
    public FragmentUserRegister() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Хэрэглэгчийн бүртгэл");

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Хэрэглэгчийн бүртгэл");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_register, container, false);
    }

}
