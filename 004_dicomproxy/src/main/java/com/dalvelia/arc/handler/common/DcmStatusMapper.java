package com.dalvelia.arc.handler.common;

import org.dcm4che3.net.Status;

/**
 * Maps a DIMSE status to the status of a spool task.
 */
public class DcmStatusMapper {

	/**
	 * Success and pending give Success, the warning statuses (0001, 0107, 0116, Bxxx) Warning,
	 * everything else Failed.
	 */
	public static SpoolStatus toSpoolStatus(int status) {
		if (status == Status.Success || Status.isPending(status))
			return SpoolStatus.Success;
		if (status == 0x0001 || status == 0x0107 || status == 0x0116 || (status & 0xF000) == 0xB000)
			return SpoolStatus.Warning;
		return SpoolStatus.Failed;
	}
}
