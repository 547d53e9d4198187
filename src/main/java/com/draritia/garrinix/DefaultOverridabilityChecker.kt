/*
 * Judges overridability in both directions, and only for pairs of HierarchyNode descriptors with
 * equal names. The result depends on whether each side is a special kind per HierarchyNodeKinds.
 */
package com.draritia.garrinix

class DefaultOverridabilityChecker : OverridabilityChecker {
    override val directions: Direction
        get() = Direction.BOTH

    override fun checkOverridability(superDescriptor: Descriptor, subDescriptor: Descriptor, context: Context): Result {
        if (subDescriptor is HierarchyNode && superDescriptor is HierarchyNode) {
            if (subDescriptor.name != superDescriptor.name) {
                return Result.UNKNOWN
            }
            if (HierarchyNodeKinds.isSpecialKind(subDescriptor) && HierarchyNodeKinds.isSpecialKind(superDescriptor)) {
                return Result.OVERRIDABLE
            }
            // Exactly one special side gives INCOMPATIBLE; neither side special leaves UNKNOWN, as
            // do inputs that are not HierarchyNode.
            return if (HierarchyNodeKinds.isSpecialKind(subDescriptor) || HierarchyNodeKinds.isSpecialKind(superDescriptor)) {
                Result.INCOMPATIBLE
            } else Result.UNKNOWN
        }
        return Result.UNKNOWN
    }
}
