/*
 * A Mapper whose input and output share one type, built from a source.
 */
package com.draritia.garrinix;

public final class ValueWrapper<T> extends Mapper<T, T> {

	public ValueWrapper(Source2<T> source) {
		super(source);
	}

}
