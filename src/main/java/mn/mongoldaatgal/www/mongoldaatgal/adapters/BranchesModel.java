package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * A branch shown as a map marker; latitude and longitude are kept as the numeric strings received.
 */
public class BranchesModel {
    int id;
    String title=null;
    String latit=null;
    String longit=null;

    /**
     * latit and longit are not parsed here. A caller that needs coordinates must parse them and
     * handle text that is not a number.
     */
    public BranchesModel(int id, String title, String latit, String longit) {
        this.id = id;
        this.title = title;
        this.latit = latit;
        this.longit = longit;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLatit() {
        return latit;
    }

    public String getLongit() {
        return longit;
    }
}
