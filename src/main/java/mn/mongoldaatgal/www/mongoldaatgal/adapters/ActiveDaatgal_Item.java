/*
 * Holds one contract as strings: start and end dates, two contract numbers, valuation, fee and
 * cur_rate, plus its list of ProductModel entries. Nothing is parsed or validated, so dates and
 * amounts stay in whatever text form the caller supplied. ActivedDaatgalRecyclerAdapter reads the
 * end date, contract_no and the first entry of plist for each row.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import java.util.List;

import mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal.ProductModel;

public class ActiveDaatgal_Item {

    String begdate=null;
    String enddate=null;
    String mobile_contract_no=null;
    String contract_no=null;
    String valuation=null;
    String fee=null;
    String cur_rate=null;
    /**
     * ActivedDaatgalRecyclerAdapter calls isEmpty on this list, so it must not be null when the
     * row is bound.
     */
    List<ProductModel> plist;

    /**
     * Arguments are stored in the order given; cur_rate comes after fee and before plist, so a
     * call with swapped strings compiles but fills the wrong fields.
     */
    public ActiveDaatgal_Item( String begdate, String enddate, String mobile_contract_no, String contract_no,
                               String valuation, String fee,String cur_rate, List<ProductModel> plist) {
        this.begdate = begdate;
        this.enddate = enddate;
        this.mobile_contract_no = mobile_contract_no;
        this.contract_no = contract_no;
        this.valuation = valuation;
        this.fee = fee;
        this.cur_rate = cur_rate;
        this.plist = plist;
    }

    public void setBegdate(String begdate) {
        this.begdate = begdate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public void setMobile_contract_no(String mobile_contract_no) {
        this.mobile_contract_no = mobile_contract_no;
    }

    public void setContract_no(String contract_no) {
        this.contract_no = contract_no;
    }

    public void setValuation(String valuation) {
        this.valuation = valuation;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setPlist(List<ProductModel> plist) {
        this.plist = plist;
    }

    public String getBegdate() {
        return begdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getMobile_contract_no() {
        return mobile_contract_no;
    }

    public String getContract_no() {
        return contract_no;
    }

    public String getValuation() {
        return valuation;
    }

    public String getFee() {
        return fee;
    }

    public List<ProductModel> getPlist() {
        return plist;
    }

    public void setCur_rate(String cur_rate) {
        this.cur_rate = cur_rate;
    }

    public String getCur_rate() {
        return cur_rate;
    }
}
