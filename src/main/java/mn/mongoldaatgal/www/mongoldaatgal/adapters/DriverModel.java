package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import java.io.Serializable;

/**
 * Carries one driver's details as thirteen strings, set together by the constructor and read or
 * replaced one by one. It implements Serializable and declares no serialVersionUID, so Java
 * computes one from the class shape. Adding, removing or retyping a field changes that value, and
 * copies serialized earlier can then no longer be read back.
 */
public class DriverModel implements Serializable {
    String fname = null;
    String lname = null;
    String Exp = null;
    String PNumAmends = null;
    String Phone = null;
    String Dln = null;
    String rn = null;
    String Email = null;
    String PGroup = null;
    String Address = null;
    String Familyname = null;
    String Zipcode = null;
    String Mdln = null;

    /**
     * All thirteen parameters are Strings, so swapping two arguments still compiles and silently
     * stores values in the wrong fields. Callers must follow this exact order: fname, lname, exp,
     * PNumAmends, phone, dln, rn, email, PGroup, address, familyname, zipcode, mdln.
     */
    public DriverModel(String fname, String lname, String exp, String PNumAmends, String phone, String dln, String rn,
                       String email, String PGroup, String address, String familyname, String zipcode, String mdln) {
        this.fname = fname;
        this.lname = lname;
        this.Exp = exp;
        this.Exp = exp;
        this.PNumAmends = PNumAmends;
        this.Phone = phone;
        this.Dln = dln;
        this.rn = rn;
        this.Email = email;
        this.PGroup = PGroup;
        this.Address = address;
        this.Familyname = familyname;
        this.Zipcode = zipcode;
        this.Mdln = mdln;
    }

    public String getExp() {
        return Exp;
    }

    public String getPNumAmends() {
        return PNumAmends;
    }

    public String getPhone() {
        return Phone;
    }

    public String getDln() {
        return Dln;
    }

    public String getRn() {
        return rn;
    }

    public String getEmail() {
        return Email;
    }

    public String getPGroup() {
        return PGroup;
    }

    public String getAddress() {
        return Address;
    }

    public String getFamilyname() {
        return Familyname;
    }

    public String getZipcode() {
        return Zipcode;
    }

    public String getMdln() {
        return Mdln;
    }

    public void setExp(String exp) {
        Exp = exp;
    }

    public void setPNumAmends(String PNumAmends) {
        this.PNumAmends = PNumAmends;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setDln(String dln) {
        Dln = dln;
    }

    public void setRn(String rn) {
        this.rn = rn;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setPGroup(String PGroup) {
        this.PGroup = PGroup;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setFamilyname(String familyname) {
        Familyname = familyname;
    }

    public void setZipcode(String zipcode) {
        Zipcode = zipcode;
    }

    public void setMdln(String mdln) {
        Mdln = mdln;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }
}
