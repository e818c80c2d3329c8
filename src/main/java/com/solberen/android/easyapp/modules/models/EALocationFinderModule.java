package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Location Finder module's data: a tree of categories, each holding groups of locations. The
 * top-level traits are the categories; their nested traits are the groups, and the groups' nested
 * traits are the locations.
 */
public class EALocationFinderModule extends EAWidget {

    /**
     * Only the top level's class is chosen here; groups and locations are built further down from
     * the nested traits.
     */
    @Override
    public void updateData() {
        buildChildren(EALocationFinderCategory.class);
    }
}
