/*
 * A tree node that carries type info, metadata, start and end times and entry items, with children
 * and copies typed as HierarchyNode.
 */
package com.draritia.garrinix;

import java.util.Collection;
import java.util.List;

public interface HierarchyNode extends TreeNode, FlaggedDescriptor {
    TypeInfo getTypeInfo();
    ExtendedCardDelegate getMetadata();

    TimeStamp getStartTime();
    TimeStamp getEndTime();

    List<EntryItem> getEntries();

    HierarchyNode copyNode();
    HierarchyNode withParam(ParamValue descriptor);

    @Override
    Collection<? extends HierarchyNode> getChildren();
}
