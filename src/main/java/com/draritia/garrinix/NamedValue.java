/*
 * An immutable name and value pair that can be cloned and serialized; the name is required, while
 * the value may be null.
 */
package com.draritia.garrinix;

import java.io.Serializable;

/**
 * Simple representation of a named value.
 *
 */
public class NamedValue implements NameValue, Cloneable, Serializable {

    private static final long serialVersionUID = -5427236326487562174L;

    public final static ti0[] EMPTY_ARRAY = new ti0[] {};

    // FIELDS
    public final String name;

	public final String value;

    /**
     * Constructor taking a name and a value. The value may be null.
     * 
     * @param name The name.
     * @param value The value.
     */
    public NamedValue(final String name, final String value) {
        super();
	    // The name goes through Checks.notNull; the value is stored as given, null included.
	    this.name = Checks.notNull(name, "Name");
        this.value = value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone refers to the same two final strings.
        return super.clone();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

	@Override
	public String toString() {
		return ToStringHelper.INSTANCE.format(null, this).toString();
	}

}
