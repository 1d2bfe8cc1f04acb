/*
 * Holds one order entry: purpose, country, a JSONObject with the person's details, and four text
 * amounts plus an end value, all kept as strings. Every field starts as null and is set through
 * the constructor or a setter. TravelOrderRecyclerAdapter reads these fields to fill one row,
 * treating null as not yet known.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import java.io.Serializable;

import org.json.JSONObject;

public class TravelOrderModel implements Serializable {
    String purpose=null;
    String country=null;
    /**
     * The adapter reads the keys last_name and name from this object for the row title.
     */
    JSONObject jobject=null;
    String huraamj=null;
    /**
     * huraamj, huwi, toloh and to_new are shown as a labelled blank line by the adapter while
     * null.
     */
    String huwi=null;
    String toloh=null;
    /**
     * A null honog makes the adapter hide its line entirely instead of showing a blank.
     */
    String honog=null;
    String to_new=null;
    /**
     * Takes all eight values in the order listed; any of them may be null.
     */
    public TravelOrderModel(String purpose,String country, JSONObject jobject,String huraamj,String huwi,String toloh,String honog,String to_new) {
        this.purpose = purpose;
        this.country = country;
        this.jobject = jobject;
        this.huraamj = huraamj;
        this.huwi = huwi;
        this.toloh = toloh;
        this.honog = honog;
        this.to_new = to_new;
    }
    public String getPurpose() {
        return purpose;
    }

    public String getCountry() {
        return country;
    }

    public JSONObject getJobject() {
        return jobject;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setJobject(JSONObject jobject) {
        this.jobject = jobject;
    }

    public String getHuraamj() {
        return huraamj;
    }

    public String getHuwi() {
        return huwi;
    }

    public String getToloh() {
        return toloh;
    }

    public String getHonog() {
        return honog;
    }

    public void setHuraamj(String huraamj) {
        this.huraamj = huraamj;
    }

    public void setHuwi(String huwi) {
        this.huwi = huwi;
    }

    public void setToloh(String toloh) {
        this.toloh = toloh;
    }

    public void setHonog(String honog) {
        this.honog = honog;
    }

    public String getTo_new() {
        return to_new;
    }

    public void setTo_new(String to_new) {
        this.to_new = to_new;
    }
}
