package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import java.io.Serializable;

/**
 * An incident photo, one row of the image table. An empty id marks a slot with no photo yet,
 * whose name is then the slot suffix (_S, _N, _R, _L, _B).
 */
public class TakeList implements Serializable {
    String id=null;
    String name=null;
    String checksum=null;
    String date=null;
    String location=null;

    /**
     * Because the class implements Serializable, any field added must be Serializable too, or
     * serializing a TakeList throws.
     */
    public TakeList(String id, String name, String checksum, String date, String location) {
        this.id = id;
        this.name = name;
        this.checksum = checksum;
        this.date = date;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }
}
