// Stand-in for bignerdranch expandablerecyclerview 1.x, com.bignerdranch.expandablerecyclerview.Model.ParentObject (UI library, not served by Maven Central).
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/**
 * A parent row of an ExpandableRecyclerAdapter, holding the objects of its child rows.
 */
public interface ParentObject {
    List<Object> getChildObjectList();

    void setChildObjectList(List<Object> childObjectList);
}
