package com.dalvelia.arc.handler;

import java.util.List;

/**
 * What the archive handlers are given about the rule they work for.
 */
public interface IArcHandlerInfoSource {

	/** The names of the handlers the rule runs. */
	List<String> getArcHandlers();

	/** This source in the role of the given info source interface, or null. */
	<T> T getInfoSource(Class<T> clazz);

	String getCommonName();
}
