/*
 * Sends one SOAP 1.1 "Call" request carrying a function name, a language code and a JSON string to
 * the endpoint in ConfigUrls, and returns the response body. When MainActivity holds a session,
 * its stored session id goes out as a cookie header. Any Set-Cookie value in the response headers
 * is copied into the static notloginsession field.
 */
package mn.mongoldaatgal.www.mongoldaatgal.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.ConfigUrls;
import mn.mongoldaatgal.www.mongoldaatgal.MainActivity;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapService {

    public static String setsession;
    /**
     * Starts empty; soapRequest overwrites it with the trimmed header value whenever a response
     * carries Set-Cookie.
     */
    public static String notloginsession = "";

    /**
     * Returns the response body as a SoapObject, or null when any step fails. A response that is
     * not a SoapObject also gives null, because the cast throws and the exception is caught.
     */
    public static SoapObject soapRequest(String fun, String lang, String jsondata) {
        SoapObject request = null;
        SoapObject resultsRequestSOAP = null;
        try {
            request = new SoapObject("http://tempuri.org/", "Call");

            PropertyInfo func_prop = new PropertyInfo();
            PropertyInfo lang_prop = new PropertyInfo();
            PropertyInfo json_prop = new PropertyInfo();
            func_prop.setName("func");
            func_prop.setValue(fun);
            func_prop.setType(String.class);
            lang_prop.setName("lang");
            lang_prop.setValue(lang);
            lang_prop.setType(String.class);
            json_prop.setName("json");
            json_prop.setValue(jsondata);
            json_prop.setType(String.class);

            request.addProperty(func_prop);
            request.addProperty(lang_prop);
            request.addProperty(json_prop);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets ksoap2's .NET compatibility flag so the request is serialized the way a .NET
            // service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(ConfigUrls.URL);
            List headerList = new ArrayList();
            // Without a session no cookie is sent and the header list goes out empty.
            if (MainActivity.session != null) {
                HashMap<String, String> hashSession = MainActivity.session.getUserDetails();
                String session = hashSession.get("sessionid");
                headerList.add(new HeaderProperty("cookie", session));
            }
            // call sends the given headers and returns the response headers; they replace the list
            // so the loop below reads what the server sent.
            headerList = androidHttpTransport.call("http://tempuri.org/Call", envelope, headerList);
            for (Object s : headerList) {
                HeaderProperty headerProperty = (HeaderProperty) s;
                String headerName = headerProperty.getKey();
                Log.e("COOKIEValue________", "" + headerName);
                // The key match is a case-sensitive substring check, and if several headers match,
                // the last one wins.
                if (headerName!=null && headerProperty.getKey().contains("Set-Cookie")) {
                    notloginsession = headerProperty.getValue().trim();
                }
            }
            resultsRequestSOAP = (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultsRequestSOAP;
    }
}
