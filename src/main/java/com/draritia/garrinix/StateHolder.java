/*
 * Supplies provider state and options; create returns the default holder, whose state is built
 * once per instance while options come from ProviderOptions.getDefault on every call.
 */
package com.draritia.garrinix;

public abstract class StateHolder {

	public abstract ProviderState getState();

	public abstract ProviderOptions getOptions();

	public static StateHolder create() {
		return new DefaultStateHolder();
	}

	public static final class DefaultStateHolder extends StateHolder {

		@Override
		public ProviderState getState() {
			return state;
		}

		@Override
		public ProviderOptions getOptions() {
			return ProviderOptions.getDefault();
		}

		public final ProviderState state = ProviderState.createDefault();
	}
}
