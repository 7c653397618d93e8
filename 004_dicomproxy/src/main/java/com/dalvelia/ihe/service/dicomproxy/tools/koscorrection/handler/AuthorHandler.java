/*
 * Forces the document entry's author and author institution to the values configured on the
 * forwarding rule. The entry counts as correct only when it has exactly one author whose person
 * and institution both equal the rule's; otherwise all authors are replaced by one built from the
 * rule.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;

public class AuthorHandler implements ICorrectionHandler {
	
	public static final String Name = "AuthorHandler";

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public boolean correctDocument(ForwardRule rule, 
			                       XdsDocument doc, 
			                       Attributes sty, 
			                       Attributes kos, 
			                       List<Attributes> sers, 
			                       Statistics.SiteStatistics stat, 
			                       StringBuilder corrections) {
		String ruleAuthor = rule.getKosAuthor();
		if (ruleAuthor == null) return false; // missing rule definition -> nothing to do
		String ruleAuthorInst = rule.getKosAuthorInstitution();
		if (ruleAuthorInst == null) return false; // missing rule definition -> nothing to do

		// get current XDS author
		List<ReqSoapAuthor> authors = doc.getAuthors();
		// These stay null when the entry has zero or several authors, so both notes below report
		// the existing value as null.
		String docAuthor = null, docAuthorInst = null;
		if (authors.size() == 1) { // we expect exactly 1 author (author+institution) in the XDSDocumentEntry
			ReqSoapAuthor author = authors.get(0);
			docAuthor = author.getPerson();
			docAuthorInst = author.getInstitution();
			if (ruleAuthor.equals(docAuthor) && ruleAuthorInst.equals(docAuthorInst)) return false; // everything as expected
		}

		// update authors
		doc.clearAuthors();
		XDSListComposer.appendAuthor(doc, rule);
		stat.inc(Statistics.Author);
		// Notes are added only for the part that differs; with one author whose institution
		// matches but person differs, only the Author note is added.
		if (!ruleAuthor.equals(docAuthor)) corrections.append(" [Author: " + ruleAuthor + " != " + docAuthor + "]");
		if (!ruleAuthorInst.equals(docAuthorInst)) corrections.append(" [AuthorInst: " + ruleAuthorInst + " != " + docAuthorInst + "]");
		return true;
	}
	
}
