/*
 * Builds the PDQ query request on top of the shared PIX/PDQ request. The patient id is sent under
 * the livingSubjectId parameter. After the base query is built, a matchCriterionList naming QARA
 * is inserted into queryByParameter.
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;

public class PdqQuerySoapReq extends PixPdqQuerySoapReq
{
	public PdqQuerySoapReq(String patientId, String domainId) throws ReqSoapExceptionMissingValue
	{
		super("PRPA_IN201305UV02", "PRPA_TE201305UV02", patientId, domainId);
		// Set after super returns, so any use during the base constructor still sees the base
		// class's value.
		parameterPatientId = "livingSubjectId";
	}

	@Override
	public void createQuery()
	{
		// Goes through the one-argument form, so both paths add the match criterion list.
		createQuery(null);
	}

	@Override
	public void createQuery(String queryId)
	{
		super.createQuery(queryId);
		XmlNode node = createElementMatchingAlgorithm(PDQMatchingAlgorithm.QARA.name());
        if(node!=null) {
            // the match criterion list goes right before the parameter list
            ArrayList<XmlNode> childs = queryByParameter.getChilds();
            // Requires parameterList to already be a child of queryByParameter, so the node lands
            // right before it; if it is missing, indexOf gives -1 and add throws
            // IndexOutOfBoundsException.
            int indexParameterList = childs.indexOf(parameterList);
            childs.add(indexParameterList, node);
        }
    }

    /**
     * Returns null for a null or blank name, and createQuery then adds nothing. For "QARA" it
     * builds matchCriterionList holding matchAlgorithm, whose ST-typed value holds QARA, plus a
     * semanticsText of MatchAlgorithm.
     */
    protected XmlNode createElementMatchingAlgorithm(String matchingAlgorithm)
    {
        XmlNode matchCriterionList = null;
        if(matchingAlgorithm!=null && !matchingAlgorithm.trim().isEmpty())
        {
            matchCriterionList = new XmlNode("matchCriterionList");
            XmlNode matchAlgorithm = new XmlNode("matchAlgorithm");
            matchCriterionList.add(matchAlgorithm);
            matchAlgorithm.add("value").
                    set("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").
                    set("xsi:type", "ST").
                    txt(matchingAlgorithm);
            matchAlgorithm.add("semanticsText").txt("MatchAlgorithm");
        }
        return matchCriterionList;
    }
}
