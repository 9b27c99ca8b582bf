/*
 * Holds the Action a listener chose and the parameter that goes with it, both fixed at
 * construction; neither argument is checked, so either may be null.
 */
package com.esri.android.map.event;

/**
 * The answer of a listener to a failure while a map loads: what to do next,
 * with its parameter (e.g. new credentials).
 */
public class MapLoadAction<T> {

	public enum Action {
		CONTINUE_OPEN_WITH_THE_PARAMETER, CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, CANCEL_OPEN
	}

	private final Action action;

	private final T parameter;

	public MapLoadAction(Action action, T parameter) {
		this.action = action;
		this.parameter = parameter;
	}

	public Action getAction() {
		return action;
	}

	public T getParameter() {
		return parameter;
	}
}
