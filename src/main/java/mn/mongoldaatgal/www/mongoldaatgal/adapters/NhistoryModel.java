package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import java.util.List;

/**
 * A group of claims (one insurance) with its claim payments.
 */
public class NhistoryModel {
    String id=null;
    String name=null;
    List<ChildData> l;

    /**
     * l is kept as passed, not copied, and getL returns that same list.
     */
    public NhistoryModel(String id, String name, List<ChildData> l) {
        this.id = id;
        this.name = name;
        this.l = l;
    }

    public String getName() {
        return name;
    }

    public List<ChildData> getL() {
        return l;
    }
}
