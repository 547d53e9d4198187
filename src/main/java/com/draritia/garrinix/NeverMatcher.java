/*
 * A filter that rejects every input, with a factory that always hands back the one shared NEVER
 * instance; getFactory casts the shared factory to the caller's type, and create ignores both its
 * arguments.
 */
package com.draritia.garrinix;

public class NeverMatcher<R> implements Filter<R> {

	public static final NeverMatcher<?> NEVER = new NeverMatcher<>();
	public static final FilterFactory<?> NEVER_FACTORY = new NeverMatcherFactory<>();

	public NeverMatcher() {
	}

	@SuppressWarnings("unchecked")
	public static <R> FilterFactory<R> getFactory() {
		return (FilterFactory<R>) NEVER_FACTORY;
	}

	@Override
	public boolean matches(Object to, Filter.FilterContext filterContext) {
		return false;
	}

	public static class NeverMatcherFactory<R> implements FilterFactory<R> {

		@Override
		public Filter<R> create(RequestInfo requestInfo, boolean nextMatchAll) {
			return (Filter<R>) NEVER;
		}
	}
}
