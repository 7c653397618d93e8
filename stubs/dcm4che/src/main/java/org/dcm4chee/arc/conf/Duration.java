// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4chee.arc.conf;

/** A time span given as an ISO-8601 duration such as PT60S, PT1H, P1D or PT0.5S. */
public class Duration {

	private final String text;
	private final java.time.Duration duration;

	private Duration(String text, java.time.Duration duration) {
		this.text = text;
		this.duration = duration;
	}

	public static Duration valueOf(String s) {
		return new Duration(s, java.time.Duration.parse(s));
	}

	public long getSeconds() {
		return duration.getSeconds();
	}

	public int getNano() {
		return duration.getNano();
	}

	@Override
	public String toString() {
		return text;
	}
}
