package mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal;

/**
 * One feature of an insured item: the feature code, its value and its label.
 */
public class FeaturesModel {
    String code=null;
    String value=null;
    String text=null;

    /**
     * Values are stored as given; any of them may be null.
     */
    public FeaturesModel(String code, String value, String text) {
        this.code = code;
        this.value = value;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
