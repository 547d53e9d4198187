/*
 * Combines the member scopes of several types into one and, for two or more types, wraps the
 * result so that lookups keep only the most specific member of each overridable group. The wrapper
 * takes each lookup's results from its superclass and then filters them.
 */
package com.draritia.garrinix

import java.util.ArrayList

class ChainedMemberScope private constructor(
        private val debugName: String,
        private val scope: MemberScope
) : AbstractMemberScope() {

    override val workerScope: MemberScope
        get() = scope

    override fun getContributedFunctions(name: Name, location: LookupLocation): Collection<HierarchyNode> {
        val result = super.getContributedFunctions(name, location)
        return OverridingUtil.selectMostSpecificInEachOverridableGroup(result) { this }
    }

    override fun getContributedProperties(name: Name, location: LookupLocation): Collection<PropertyDescriptor> {
        val result = super.getContributedProperties(name, location)
        return OverridingUtil.selectMostSpecificInEachOverridableGroup(result) { this }
    }

    override fun getContributedDescriptors(kindFilter: DescriptorKindFilter, nameFilter: (Name) -> Boolean): Collection<DeclarationDescriptor> {
        val allDescriptors = super.getContributedDescriptors(kindFilter, nameFilter)
        // Members of the Descriptor type go through the overriding filter; all other descriptors
        // are concatenated back unchanged.
        val (functions, other) = allDescriptors.partitionIsInstance<DeclarationDescriptor, Descriptor>()

        return CollectionUtils2.concat(
                OverridingUtil.selectMostSpecificInEachOverridableGroup(functions) { this },
                other)
    }

    companion object {

        @JvmStatic
        fun create(message: String, types: Collection<DataType>): MemberScope {
            val scopeList = ScopeList.of(ArrayList<MemberScope>(types.size).apply {
                for (type in types) {
                    add(type.memberScope)
                }
            })
            val resultScope = ScopeFactory.create(message, scopeList)

            // With zero or one type, the combined scope is returned as is and the filtering
            // wrapper is skipped.
            return if (scopeList.size <= 1)
                resultScope
            else ChainedMemberScope(message, resultScope)
        }
    }
}
