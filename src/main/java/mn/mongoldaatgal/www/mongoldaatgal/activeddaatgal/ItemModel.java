/*
 * Holds one item as type, valuation, fee and name strings plus a list of FeaturesModel entries,
 * with a getter and setter for each. Values are stored as given, with no parsing or checks.
 */
package mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal;

import java.util.List;

public class ItemModel {
    String type=null;
    String valuation=null;
    String fee=null;
    String name=null;

    /**
     * Kept by reference, so changes made through getFeatures are seen by every holder of this
     * object.
     */
    List<FeaturesModel> features;

    public ItemModel(String type, String valuation, String fee, String name, List<FeaturesModel> features) {
        this.type = type;
        this.valuation = valuation;
        this.fee = fee;
        this.name = name;
        this.features = features;
    }

    public String getType() {
        return type;
    }

    public String getValuation() {
        return valuation;
    }

    public String getFee() {
        return fee;
    }

    public String getName() {
        return name;
    }

    public List<FeaturesModel> getFeatures() {
        return features;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValuation(String valuation) {
        this.valuation = valuation;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFeatures(List<FeaturesModel> features) {
        this.features = features;
    }
}
