package com.dalvelia.ihe.service.monitor;

import org.json.JSONObject;

/**
 * A value the monitor publishes periodically, e.g. the number of open associations.
 */
public interface ITelemetrySource {

	double getValue();

	JSONObject getExtendedInfo();
}
