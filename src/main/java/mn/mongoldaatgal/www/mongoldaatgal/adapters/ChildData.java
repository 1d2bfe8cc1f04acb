package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * Holds four strings, a date, a value, a contact number and a cur value, set together by the
 * constructor. Each can be read or replaced on its own. A field passed as null stays null, and the
 * getters return it as it is.
 */
public class ChildData {
    String date=null;
    String value=null;
    String contactNo=null;
    String cur=null;

    public ChildData(String date, String value, String contactNo, String cur) {
        this.date = date;
        this.value = value;
        this.contactNo = contactNo;
        this.cur=cur;
    }

    public String getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getCur() {
        return cur;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }
}
