/*
 * Holds one branch's details as plain fields that the constructor fills and the getters read back.
 * Nothing is checked, so any string field may be null.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * A branch address in the branch list; type "1", "2" or "3" picks the group it is listed under.
 */
public class BrancheListModel {
    int id;
    String title=null;
    String type=null;
    String image=null;
    String timeshedule=null;
    String phone=null;
    String address=null;

    /**
     * Arguments are stored as given, in the same order as the fields, with no copying or trimming.
     */
    public BrancheListModel(int id, String title, String type, String image, String timeshedule, String phone, String address) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.image = image;
        this.timeshedule = timeshedule;
        this.phone = phone;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getTimeshedule() {
        return timeshedule;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }
}
