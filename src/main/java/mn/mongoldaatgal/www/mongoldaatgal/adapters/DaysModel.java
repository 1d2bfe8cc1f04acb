package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * A trip duration choice: id is the number of days, name the text shown.
 */
public class DaysModel {
    String id=null;
    String name=null;

    /**
     * id holds the day count as text, so parse it before doing any arithmetic with it.
     */
    public DaysModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
