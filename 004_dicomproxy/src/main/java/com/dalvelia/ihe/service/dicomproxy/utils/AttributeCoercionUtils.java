/*
 * Applies configured XSLT attribute coercions to DICOM datasets. The entry methods look up a
 * coercion for the remote AE, the SOP class, the role and the DIMSE, and return the input
 * unchanged when none matches. Otherwise the dataset is streamed through the coercion's template,
 * and the template's output is merged into a new Attributes object.
 */
package com.dalvelia.ihe.service.dicomproxy.utils;

import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyDeviceExtension;

import java.io.IOException;
import java.util.Arrays;

import org.dcm4che3.conf.api.AttributeCoercion;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.SAXTransformer;
import org.dcm4che3.io.SAXWriter;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.TransferCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeCoercionUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AttributeCoercionUtils.class);

    public static Attributes coerceDataset(
            ProxyAEExtension proxyAEE, Association as, TransferCapability.Role role, Dimse dimse, Attributes attrs, Attributes cmd)
    throws IOException
    {
        // The SOP Class UID is read from whichever command field this DIMSE type uses.
        return coerceAttributes(proxyAEE, as.getRemoteAET(), cmd.getString(dimse.tagOfSOPClassUID()), role, dimse, attrs, as);
    }

    public static Attributes coerceAttributes(
            ProxyAEExtension proxyAEE, String aet, String cuid, TransferCapability.Role role, Dimse dimse, Attributes attrs, Object source)
    throws IOException
    {
        AttributeCoercion ac = proxyAEE.getAttributeCoercion(aet, cuid, role, dimse);
        // When no coercion matches, the same attrs object comes back rather than a new one.
        return ac != null ? coerceAttributes(source, proxyAEE, attrs, ac) : attrs;
    }

    public static Attributes coerceAttributes(Object source, ProxyAEExtension proxyAEE, Attributes attrs, AttributeCoercion ac)
    throws IOException
    {
        // The template reads tmp, and the result is built on tmp, so callers always get a new
        // object when a coercion applies.
        Attributes tmp = new Attributes(attrs);
        LOG.debug("{}: Apply attribute coercion {} (dimse={}, role={}{}{})",
				source, ac.getURI(), ac.getDIMSE(), ac.getRole(),
				ac.getAETitles().length == 0 ? "" : (", aet=" + Arrays.toString(ac.getAETitles())),
				ac.getSOPClasses().length == 0 ? "" : (", sopClass=" + Arrays.toString(ac.getSOPClasses())));
		Attributes modify = new Attributes();
		try {
            ProxyDeviceExtension proxyDevExt = proxyAEE.getApplicationEntity().getDevice().getDeviceExtension(ProxyDeviceExtension.class);
			// The templates for the coercion's URI come from the device extension, and the writer
			// collects the template output into modify.
			SAXWriter w = SAXTransformer.getSAXWriter(proxyDevExt.getTemplates(ac.getURI()), modify);
			w.setIncludeKeyword(false);
			w.write(tmp);
		} catch (Exception e) {
			// Every failure here is rethrown as an IOException, including a missing device
			// extension or missing templates.
			throw new java.io.IOException(e);
		}
		if (LOG.isDebugEnabled() && !modify.isEmpty()) {
			LOG.debug("{}: Attribute coercion result:{}{}", source, proxyAEE.getNewline(), modify.toString(Integer.MAX_VALUE, 200));
		}
		// Template output replaces or adds to the copied attributes.
		tmp.addAll(modify);

		return tmp;
	}

}
