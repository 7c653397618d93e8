/*
 * Steps through C-FIND responses and skips those that carry no dataset.
 */
package com.dalvelia.ihe.service.dicomproxy.utils;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;

public class FindUtils {

	// Advances to the next response carrying a dataset; throws on a failed C-FIND status
	public static boolean next(DimseRSP findRsp, Attributes keys) throws java.lang.Exception {
		boolean hasMore = findRsp.next();

		while (hasMore) {
			Attributes styCmd = findRsp.getCommand();
			if (styCmd != null) {
				// A missing Status yields -1, which is neither pending nor success, so it also
				// throws.
				int status = styCmd.getInt(Tag.Status, -1);

				if (!Status.isPending(status) && (status != Status.Success)) {
					throw new DcmCFindException(status, styCmd.getInt(Tag.MessageIDBeingRespondedTo, -1), keys);
				}
			}

			if (findRsp.getDataset() != null) {
				return true;
			}

			hasMore = findRsp.next();
		}

		// This is false only once the responses are exhausted, for example after a final Success
		// that has no dataset.
		return hasMore;
	}
}
