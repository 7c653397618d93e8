// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayDeque;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/** Queues the responses to one request, so a caller can read them with next(). */
public class FutureDimseRSP extends DimseRSPHandler implements DimseRSP {

	private final ArrayDeque<Attributes[]> queue = new ArrayDeque<>();
	private Attributes[] current;
	private boolean finished;
	private boolean closed;

	public FutureDimseRSP(int msgId) {
		super(msgId);
	}

	@Override
	public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
		queue.add(new Attributes[] { cmd, data });
		notifyAll();
	}

	@Override
	synchronized void onClose(Association as) {
		closed = true;
		notifyAll();
	}

	@Override
	public synchronized boolean next() throws IOException, InterruptedException {
		if (finished)
			return false;
		while (queue.isEmpty()) {
			if (closed)
				throw new IOException("Association closed before the final response to message " + getMessageID());
			wait();
		}
		current = queue.poll();
		finished = !Status.isPending(current[0].getInt(Tag.Status, -1));
		return true;
	}

	@Override
	public synchronized Attributes getCommand() {
		return current != null ? current[0] : null;
	}

	@Override
	public synchronized Attributes getDataset() {
		return current != null ? current[1] : null;
	}
}
