package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * An insurance product card: image is the full image URL, menuid the category it belongs to.
 */
public class IncurenceProductModel {
    int id;
    String name=null;
    String image=null;
    String description=null;
    int menuid;
    String lang=null;

    /**
     * Only name, image and description have getters. id, menuid and lang are stored but never read
     * through this class.
     */
    public IncurenceProductModel(int id, String name, String image, String description, int menuid, String lang) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.description = description;
        this.menuid = menuid;
        this.lang = lang;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
