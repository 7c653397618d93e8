// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.io;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.dcm4che3.data.Attributes;

/** Runs a dataset, as the DICOM Native XML model, through an XSL template into another dataset. */
public abstract class SAXTransformer {

	/** A writer whose output goes through templates; the native model the template emits fills result. */
	public static SAXWriter getSAXWriter(Templates templates, Attributes result)
			throws TransformerConfigurationException {
		SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
		TransformerHandler handler = factory.newTransformerHandler(templates);
		handler.setResult(new SAXResult(new ContentHandlerAdapter(result)));
		return new SAXWriter(handler);
	}
}
