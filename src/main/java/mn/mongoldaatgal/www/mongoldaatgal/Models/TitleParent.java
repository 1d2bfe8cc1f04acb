package mn.mongoldaatgal.www.mongoldaatgal.Models;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

/**
 * A group header of the branch list: its title, the branch type it gathers ("1", "2" or "3"),
 * the branches under it and their count.
 */
public class TitleParent implements ParentObject {
    /**
     * Null until setChildObjectList is called.
     */
    private List<Object> mChildrenList;
    private String title;
    private String type;
    /**
     * Zero until setCount is called; it is not derived from the child list, so the two can differ.
     */
    private int count;

    public TitleParent(String title, String type) {
        this.title = title;
        this.type = type;
    }

    @Override
    public List<Object> getChildObjectList() {
        return mChildrenList;
    }

    @Override
    public void setChildObjectList(List<Object> list) {
        mChildrenList = list;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
