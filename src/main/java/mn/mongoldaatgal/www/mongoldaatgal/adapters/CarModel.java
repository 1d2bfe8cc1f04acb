/*
 * Holds one vehicle record as six string fields, each null until set by the constructor or a
 * setter. CarAdapter shows mark, country_number, made_date and arliin_dugaar; id and
 * hodolguur_zagwar are carried along but not displayed there. No value is parsed or checked, so a
 * year or number stays exactly as given.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

public class CarModel {

    String id=null;
    String mark=null;
    String country_number=null;
    String made_date=null;
    String arliin_dugaar=null;
    String hodolguur_zagwar=null;
    /**
     * Arguments are stored in declaration order, so two swapped strings compile but fill the wrong
     * fields.
     */
    public CarModel(String id, String mark, String country_number, String made_date, String arliin_dugaar,String hodolguur_zagwar) {
        this.id = id;
        this.mark = mark;
        this.country_number = country_number;
        this.made_date = made_date;
        this.arliin_dugaar = arliin_dugaar;
        this.hodolguur_zagwar = hodolguur_zagwar;
    }

    public String getId() {
        return id;
    }

    public String getMark() {
        return mark;
    }

    public String getCountry_number() {
        return country_number;
    }

    public String getMade_date() {
        return made_date;
    }

    public String getArliin_dugaar() {
        return arliin_dugaar;
    }

    public String getHodolguur_zagwar() {
        return hodolguur_zagwar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setCountry_number(String country_number) {
        this.country_number = country_number;
    }

    public void setMade_date(String made_date) {
        this.made_date = made_date;
    }

    public void setArliin_dugaar(String arliin_dugaar) {
        this.arliin_dugaar = arliin_dugaar;
    }

    public void setHodolguur_zagwar(String hodolguur_zagwar) {
        this.hodolguur_zagwar = hodolguur_zagwar;
    }
}
