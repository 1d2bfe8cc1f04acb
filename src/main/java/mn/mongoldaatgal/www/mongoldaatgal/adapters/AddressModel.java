package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * One row of a parameter list from getparam (addresses, countries, products): name is the
 * value, zipcode and level are its two extras, key is the server's key. The spinners treat a
 * zipcode of "label" as the prompt row and "more" as the "other" row.
 */
public class AddressModel {
    String id=null;
    String name=null;
    String zipcode=null;
    String level=null;
    String key=null;

    /**
     * Every value is stored as given, with no check, so any getter may return null. Callers
     * compare zipcode against "label" and "more" to find the special rows.
     */
    public AddressModel(String id, String name, String zipcode, String level, String key) {
        this.id = id;
        this.name = name;
        this.zipcode = zipcode;
        this.level = level;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getLevel() {
        return level;
    }

    public String getKey() {
        return key;
    }
}
