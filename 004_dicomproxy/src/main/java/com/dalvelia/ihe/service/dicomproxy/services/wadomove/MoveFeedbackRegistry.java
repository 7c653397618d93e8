/*
 * Keeps a bounded history of MoveFeedback objects, found by id and ordered by creation, with the
 * limit taken from the device's WadoMoveExtension. Ids come from allocatedFeedbackId and are
 * handed to createFeedback, which evicts the oldest entry as the history grows.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.net.Device;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveFeedbackRegistry {
    protected static final Logger Log = LoggerFactory.getLogger(MoveFeedbackRegistry.class);

    protected int                 currentID = 0;
    protected final int           maxFeedbackHistory;
    protected Map<String, MoveFeedback> lookup = new HashMap<String, MoveFeedback>();
    protected List<MoveFeedback>  order    = new LinkedList<MoveFeedback>();


    /**
     * The device must carry a WadoMoveExtension; its history limit stays fixed for the registry's
     * life.
     */
    public MoveFeedbackRegistry(Device device) {
        WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
        this.maxFeedbackHistory = wmDE.getMaxFeedbackHistory();
    }


    /**
     * The id is the current time in milliseconds, an underscore and the counter padded to four
     * digits, e.g. the fifth call ends in "_0004"; past 9999 the counter simply grows longer.
     */
    public synchronized String allocatedFeedbackId() {
        return new StringBuilder()
                    .append(System.currentTimeMillis())
                    .append("_")
                    .append(String.format("%04d", currentID++))
                    .toString();
    }

    public synchronized MoveFeedback createFeedback(String fbId) {
        MoveFeedback fb;
        
        synchronized (order) {
            // At most one entry is evicted per call and only once the list exceeds the limit, so
            // with a limit of 100 the history settles at 101 entries.
            if (order.size() > maxFeedbackHistory) {
                MoveFeedback oldest = order.remove(0);
                MoveFeedback removed = lookup.remove(oldest.id);
                if (removed == null)
                    Log.warn(new StringBuilder("Feedback object was not in the lookup map: ").append(oldest.id).toString());
                // A set thread means the evicted feedback may still be processing; it is only
                // logged, not stopped.
                if (oldest.t != null)
                    Log.warn(new StringBuilder("Thread was still running for feedback object: ").append(oldest.id).toString());
            }
            
            fb = new MoveFeedback(fbId);
            order.add(fb);
            lookup.put(fb.id, fb);

        }
        return fb;
    }

    public synchronized MoveFeedback getFeedback(String fbId) {
        return lookup.get(fbId);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<MoveFeedback> getFeedbacks() {
        return order;
    }

}
