/*
 * Constraint controller fed by the tracker from Trackers. A work spec takes part when its
 * constraints report isRequired, and it counts as constrained while the tracked Boolean is false.
 */
package com.draritia.garrinix;

import android.content.Context;

public class InvertedBooleanFetcher extends ConstraintController<Boolean> {
    public InvertedBooleanFetcher(Context context, TaskExecutor config) {
        super(Trackers.getInstance(context, config).getTracker());
    }

    @Override
    public boolean hasConstraint(WorkSpec id) {
        return id.constraints.isRequired();
    }

    @Override
    public boolean isConstrained(Boolean data) {
        return !data;
    }
}
