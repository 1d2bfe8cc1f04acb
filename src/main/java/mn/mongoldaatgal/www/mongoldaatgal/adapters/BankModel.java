package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * A bank app offered for paying an invoice: its name and the qPay deep link that opens it.
 */
public class BankModel {
    String name=null;
    String link=null;

    /**
     * Both values are stored unchecked. getLink returns the deep link exactly as it was passed in.
     */
    public BankModel(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
