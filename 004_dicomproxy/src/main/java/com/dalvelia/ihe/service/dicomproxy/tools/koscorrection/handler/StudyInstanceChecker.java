/*
 * Makes sure a document's reference ID list holds exactly one study instance UID entry, built from
 * the study's StudyInstanceUID, the "^^^^" separator and the studyInstanceUID type suffix.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class StudyInstanceChecker implements ICorrectionHandler {
  public final static String Name = "StudyInstanceChecker";

  @Override
  public String getName() {
    return Name;
  }

  @Override
  public boolean correctDocument(ForwardRule rule, XdsDocument doc, Attributes sty, Attributes kos, List<Attributes> sers, Statistics.SiteStatistics stat, StringBuilder corrections) {
    String styInsUid = sty.getString(Tag.StudyInstanceUID);
    // A missing UID becomes the text "null" through String.valueOf.
    String refIdListEntry = new StringBuilder(String.valueOf(styInsUid)).append("^^^^").append("urn:ihe:iti:xds:2016:studyInstanceUID").toString();
    ReqSoapSlot refIdList = doc.assureReferenceIdList();
    int count = refIdList.countValues(refIdListEntry);
    // Zero or several matches, for example a duplicate giving count 2, remove every entry ending
    // with the suffix, even ones naming another UID. The expected entry is then added once and the
    // count found is reported.
    if (count != 1) {
      refIdList.clearValuesEndingWith("urn:ihe:iti:xds:2016:studyInstanceUID");
      refIdList.addValue(refIdListEntry);
      stat.inc(" StyUid");
      corrections.append(" [StyInsUid in refIdList count: ").append(count).append("]");
      return true;
    } else {
      return false;
    }
  }
}
