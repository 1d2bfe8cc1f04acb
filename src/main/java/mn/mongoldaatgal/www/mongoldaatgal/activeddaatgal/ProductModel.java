package mn.mongoldaatgal.www.mongoldaatgal.activeddaatgal;

import java.util.List;

/**
 * A product of an insurance contract with its insured items.
 */
public class ProductModel {
    String id=null;
    String name=null;
    List<ItemModel> items;

    /**
     * items is kept as passed, not copied, so later changes to that list show through getItems.
     */
    public ProductModel(String id, String name, List<ItemModel> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<ItemModel> getItems() {
        return items;
    }
}
