/*
 * Estimates a vehicle insurance payment from a value the user types and an insurance type chosen
 * in a spinner, then shows the result in a dialog. The constructor fills two JSON maps of display
 * text keyed by type, and onCreateView binds the views, attaches a watcher that regroups the typed
 * digits with commas, and wires the button. On click, the commas are stripped, the spinner label
 * is mapped to a code in paymentTable and to keys in both text maps, and the percentage-based
 * amounts go to showResult.
 */
package mn.mongoldaatgal.www.mongoldaatgal.tabs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import mn.mongoldaatgal.www.mongoldaatgal.Globals;
import mn.mongoldaatgal.www.mongoldaatgal.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculateVehicle extends Fragment {
    /**
     * Input for the value to insure; its text holds comma grouping added by the watcher, so
     * readers must strip commas before parsing.
     */
    EditText etvnelgee;
    AppCompatButton btncalculate;
    /**
     * The selected item's text, not its position, decides the insurance type in the click handler.
     */
    AppCompatSpinner sptype;

    /**
     * Maps codes "1" to "5" to a nested JSON string holding a percentage rate under either 'full'
     * or 'ten'; the other key is an empty string, which the click handler turns into "-".
     */
    String paymentTable="{\n" +
            "\"1\":\"{'full': 0.8, 'ten': ''}\",\n" +
            "\"2\":\"{'full': '', 'ten': 1.2}\",\n" +
            "\"3\":\"{'full': 2, 'ten': ''}\",\n" +
            "\"4\":\"{'full': '', 'ten': 3}\",\n" +
            "\"5\":\"{'full': 3.8, 'ten': ''}\"\n" +
            "}";

    /**
     * Description text per insurance type, keyed by the same names the click handler looks up.
     */
    JSONObject jobj;
    /**
     * Additional text per insurance type, using the same keys as jobj.
     */
    JSONObject jobjadd;
    /**
     * Both maps are built once per fragment instance, so every click reads the same text without
     * rebuilding it.
     */
    public CalculateVehicle(){
        try {
            jobj=new JSONObject();

            jobjadd=new JSONObject();
            jobj.put("uranjoloo","√ Байгалийн хүчний үйлчлэл \n√ Хөдөлгөөний үеийн осол");

            jobj.put("ganjoloo","√ Байгалийн хүчний үйлчлэл \n" +
                    "√ Хөдөлгөөний үеийн осол \n" +
                    "√ Хөдөлгөөний бус үеийн осол \n" +
                    "√ Сантехникийн эрсдэл");

            jobj.put("mongonjoloo","√ Байгалийн хүчний үйлчлэл \n" +
                    "√ Хөдөлгөөний үеийн осол \n" +
                    "√ Хөдөлгөөний бус үеийн осол \n" +
                    "√ Сантехникийн эрсдэл");

            jobj.put("altanjoloo","√ Байгалийн хүчний үйлчлэл \n" +
                    "√ Хөдөлгөөний үеийн осол \n" +
                    "√ Хөдөлгөөний бус үеийн осол \n" +
                    "√ Сантехникийн эрсдэл\n" +
                    "√ Гал, дэлбэрэлт\n" +
                    "√ Хулгай, дээрэм\n" +
                    "√ Жолоочийн гэнэтийн осол");

            jobj.put("superjoloo","√ Байгалийн хүчний үйлчлэл \n" +
                    "√ Хөдөлгөөний үеийн осол \n" +
                    "√ Хөдөлгөөний бус үеийн осол \n" +
                    "√ Сантехникийн эрсдэл\n" +
                    "√ Гал, дэлбэрэлт\n" +
                    "√ Хулгай, дээрэм\n" +
                    "√ Жолоочийн гэнэтийн осол");

            jobjadd.put("uranjoloo","√ 24 цагийн ослын дуудлага \n√ Даатгал, нөхөн төлбөрийн зөвлөгөө");
            jobjadd.put("ganjoloo","√ 24 цагийн ослын дуудлага \n√ Даатгал, нөхөн төлбөрийн зөвлөгөө");
            jobjadd.put("mongonjoloo","√ 24 цагийн ослын дуудлага \n√ Даатгал, нөхөн төлбөрийн зөвлөгөө \n√ Хохирлын үнэлгээний зардал");
            jobjadd.put("altanjoloo","√ 24 цагийн ослын дуудлага \n√ Даатгал, нөхөн төлбөрийн зөвлөгөө \n√ Хохирлын үнэлгээний зардал \n√ Ослын газраас тээвэрлэх зардал");
            jobjadd.put("superjoloo","√ 24 цагийн ослын дуудлага \n√ Даатгал, нөхөн төлбөрийн зөвлөгөө \n√ Хохирлын үнэлгээний зардал \n√ Ослын газраас тээвэрлэх зардал");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views found below belong to this inflated layout, and the click handler reads them
        // later through the fields.
        View viewRoot=inflater.inflate(R.layout.calculate_vehicle,container,false);

        etvnelgee=viewRoot.findViewById(R.id.etvnelgee);
        btncalculate=viewRoot.findViewById(R.id.btncalculate);
        sptype=viewRoot.findViewById(R.id.sptype);

        // Passing the field lets the watcher detach and reattach itself on that same view while it
        // rewrites the text.
        etvnelgee.addTextChangedListener(onTextChangedListener(etvnelgee));
        btncalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // kindCode is the key into paymentTable for the selected insurance type
                String kind,kindCode=null;
                String desc="",add="";
                String amount;

                amount=etvnelgee.getText().toString();
                // Removes the grouping commas the watcher inserted, so "5,000,000" becomes
                // "5000000" and can be parsed as a long.
                amount=amount.replaceAll(",","");

                // With no value entered, no calculation or dialog happens.
                if(!amount.isEmpty()){
                    // Each label below matches case-insensitively and sets the paymentTable code
                    // plus the text from both maps; for example "Ган жолоо" selects code "2" and
                    // the "ganjoloo" entries.
                    kind=sptype.getSelectedItem().toString();

                    if(kind.equalsIgnoreCase("Уран жолоо")){
                        kindCode="1";
                        try {
                            desc =jobj.getString("uranjoloo").toString();
                            add =jobjadd.getString("uranjoloo").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(kind.equalsIgnoreCase("Ган жолоо")){
                        kindCode="2";
                        try {
                            desc =jobj.getString("ganjoloo").toString();
                            add =jobjadd.getString("ganjoloo").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(kind.equalsIgnoreCase("Мөнгөн жолоо")){
                        kindCode="3";
                        try {
                            desc =jobj.getString("mongonjoloo").toString();
                            add =jobjadd.getString("mongonjoloo").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(kind.equalsIgnoreCase("Алтан жолоо")){
                        kindCode="4";
                        try {
                            desc =jobj.getString("altanjoloo").toString();
                            add =jobjadd.getString("altanjoloo").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(kind.equalsIgnoreCase("Супер жолоо")){
                        kindCode="5";
                        try {
                            desc =jobj.getString("superjoloo").toString();
                            add =jobjadd.getString("superjoloo").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    try {
                        // Each inner entry is itself a JSON string in single quotes, which
                        // org.json's lenient parser accepts when it is parsed again below.
                        JSONObject objpayment = new JSONObject(paymentTable);
                        String selectedPayment = objpayment.getString(kindCode);

                        // An empty rate entry shows a message in place of the dialog.
                        if (selectedPayment.length() != 0) {
                            JSONObject selectedPaymentObj = new JSONObject(selectedPayment);
                            String fullPayment;
                            String tenPayment;
                            if (!selectedPaymentObj.getString("full").equals("")) {
                                // Rate is a percentage of the entered value: amount 10,000,000
                                // with full 0.8 gives 10,000,000 * 0.8 / 100 = 80000.0.
                                // Long.parseLong accepts every value the field's long-based
                                // formatter produces.
                                fullPayment = String.valueOf((Long.parseLong(amount) * Double.parseDouble(selectedPaymentObj.getString("full"))) / 100);
                            } else {
                                fullPayment = "-";
                            }
                            // Worked case for code "2": full is empty so fullPayment becomes "-",
                            // and an amount of 5,000,000 with ten 1.2 gives 5000000 * 1.2 / 100 =
                            // 60000.0.
                            if (!selectedPaymentObj.getString("ten").equals("")) {
                                tenPayment = String.valueOf((Long.parseLong(amount) * Double.parseDouble(selectedPaymentObj.getString("ten"))) / 100);
                            } else {
                                tenPayment = "-";
                            }

                            // Amounts are passed as raw decimal strings such as "60000.0";
                            // formatting into currency happens in showResult.
                            showResult(fullPayment, tenPayment, desc, add);
                        } else {
                            Globals.showMessage((AppCompatActivity) getActivity(), "Таны оруулсан мэдээлэлд тохирох даатгалын тооцоолол олдсонгүй. Та мэдээллийн ажилтантай холбогдно уу. Баярлалаа");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    // An empty input only touches the field's focus state and shows nothing.
                    etvnelgee.setFocusable(true);
                }

            }
        });

        return viewRoot;
    }

    /**
     * Rebuilds the field's text with comma grouping after each edit, so typing "1234567" shows
     * "1,234,567".
     */
    private TextWatcher onTextChangedListener(final EditText editText) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below would call afterTextChanged again, so the watcher detaches first
                // to avoid recursion and reattaches at the end.
                editText.removeTextChangedListener(this);
                try {
                    String originalString = s.toString();
                    Long longval;
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    // Text that does not parse, such as an empty field after deleting everything,
                    // throws NumberFormatException and leaves the text as it is.
                    longval = Long.parseLong(originalString);
                    // Locale.US fixes the grouping separator as a comma, which matches the commas
                    // both this watcher and the click handler strip.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("#,###,###,###");
                    String formattedString = formatter.format(longval);
                    //setting text after format to EditText
                    editText.setText(formattedString);
                    // Replacing the text resets the cursor, so it is moved to the end to let
                    // typing continue at the right.
                    editText.setSelection(editText.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // Reattaching here runs after both the success and the failure path, so the field
                // never stays without its watcher.
                editText.addTextChangedListener(this);
            }
        };
    }

    /**
     * Builds and shows a modal dialog each call; each argument is either a decimal string or "-"
     * meaning the rate does not apply.
     */
    public void showResult(String tablefull,String tableten,String description,String add){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.calculate_result_vehicle);
        dialog.setCancelable(true);

        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
        TextView txtdanshalt=dialog.findViewById(R.id.txtfull);
        TextView txttendan=dialog.findViewById(R.id.txtten);
        TextView tvdescription=dialog.findViewById(R.id.txthamgaalalt);
        TextView tvmoredescription=dialog.findViewById(R.id.txtnemeltvilchilgee);

        // Formats to whole numbers with grouping, rounding any fraction; 80000.0 becomes "80,000"
        // before the currency sign is appended.
        DecimalFormat df=new DecimalFormat("#,###,###");
        // A "-" value is shown as it is, without formatting or a currency sign.
        if(!tablefull.equals("-")) {
            tablefull=df.format(Double.parseDouble(tablefull))+"₮";
            txtdanshalt.setText(tablefull);

        }
        if(!tableten.equals("-")) {
            tableten = df.format(Double.parseDouble(tableten))+"₮";
        }

        txtdanshalt.setText(tablefull);
        txttendan.setText(tableten);
        tvdescription.setText(description);
        tvmoredescription.setText(add);

        // The dialog is also cancelable, so the button is one of two ways to close it.
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
}
