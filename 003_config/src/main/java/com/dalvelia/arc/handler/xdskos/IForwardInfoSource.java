/*
 * Supplies the list of destination AE titles used for forwarding.
 */
package com.dalvelia.arc.handler.xdskos;

import java.util.List;

public interface IForwardInfoSource {

	List<String> getDestinationAETitles();
}
