package com.dalvelia.arc.handler.config.kos;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.net.AEExtension;

/**
 * The KOS registration's view of a network AE: its KOS spool folder, on the AE's spool.
 */
public class KosAEExtension extends AEExtension implements IKosInfoSource {

	/**
	 * Whose KOS a registered KOS is merged with: Proxy queries the rule's own destination, Router
	 * the destination of the rule that routed the study here.
	 */
	public enum MergingRule {
		Proxy,
		Router
	}

	/**
	 * What the registration does when PIX has no XDS id for the patient: retry the task later,
	 * fail it, or end it without registering.
	 */
	public enum PixFailureBehaviour {
		Retry,
		Fail,
		Ignore
	}

	private final SpoolAEExtension spool;

	public KosAEExtension(SpoolAEExtension spool) {
		this.spool = spool;
	}

	public SpoolAEExtension getSpool() {
		return spool;
	}

	@Override
	public File getKOSCreationDirectoryPath(boolean mkdirs) throws IOException {
		return spool.assureAbsolutePath(mkdirs, "kos");
	}
}
