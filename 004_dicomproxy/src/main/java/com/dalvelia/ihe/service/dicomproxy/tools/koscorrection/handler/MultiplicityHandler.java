/*
 * Reconciles the XDS registry entries found for one study with the KOS built from DICOM, turning
 * each case into queued XDS requests. handleMultiplicity sends nothing itself. It appends XdsOp
 * entries, each an operation kind plus a SOAP request, to the caller's ops list. It returns the
 * XdsDocument the caller may still adjust, or null when no document is kept. Deletes for duplicate
 * entries are appended before the delete, store or update that follows, so processing ops in list
 * order removes duplicates first.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosMergingRuleFactory;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.kos.KosMerger;
import com.dalvelia.ihe.dicom.xds.retrieve.XdsKosHandler;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.KosTool;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.DcmCompare;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.DumpTarget;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapReq;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;

import java.util.List;

import org.dcm4che3.data.Attributes;

public class MultiplicityHandler {
  /**
   * Noop and Error carry no SOAP request, so code reading an XdsOp must allow a null soap for
   * them.
   */
  public enum OpType { Delete, Create, Update, Error, Noop }

  public static class XdsOp {
    public OpType type;
    public ReqSoap soap;
    public XdsOp(OpType type, ReqSoap soap) {
      this.type = type;
      this.soap = soap;
    }
  }

  /**
   * Returns the first document of a new or replacing store request or the document of a metadata
   * update; returns null after a Noop, Error or delete outcome.
   */
  public XdsDocument handleMultiplicity(XdsQueryResult[] qryRes, List<XdsOp> ops,
    KosTool.Op operation, PixPatientId xdsPid, PixPatientDemographics demographics, XDSDeviceExtension xdsDE,
    IheEnvironment iheEnv, ForwardRule rule, PixPatientId oriPid, Attributes sty, Attributes kos, List<Attributes> sers, String fixAET,
    Statistics.SiteStatistics stat, StringBuilder corrections, DumpTarget.DumpTask dt, AppcContainer appcContainer) throws Exception {
    if (qryRes==null || qryRes.length==0) {
      // does not exist -> enter in XDS
      if (kos==null) {
        // No registry entry and no KOS leaves nothing to register or remove.
        ops.add(new XdsOp(OpType.Noop, null));
        return null;
      }
      // An Update run only touches existing entries, so a missing entry is flagged as an error
      // instead of being created.
      if (operation==KosTool.Op.Update) {
        ops.add(new XdsOp(OpType.Error, null));
        return null;
      }
      KosCreator.applySelection(kos);
      // The new store request is read back through its first submission set and first document,
      // which is what the caller receives.
      XdsStoreSoapReq soap = XDSStoreComposer.createStoreReq(xdsPid, xdsDE, rule.getInfoSource(IKosInfoSource.class), oriPid, demographics, appcContainer, sty, kos, sers);
      XdsStoreSoapReq.XdsStoreSubmissionSet sub = soap.getSubmissionSet(0);
      XdsStoreSoapReq.XdsStoreDocument doc = sub.getDocument(0);
      ops.add(new XdsOp(OpType.Create, soap));
      return doc;
    }
    // Date.after is strict, so on equal submission times the earlier array position wins; for
    // example, times [t2, t3, t3] keep index 1.
    if (qryRes.length>1) {
      // more than one entry -> keep only the latest submission, delete the others
      XdsQueryResult latest = qryRes[0];
      for (int i=1; i<qryRes.length; i++) {
        XdsQueryResult check = qryRes[i];
        if (check.getDateOfSubmissionUtc().after(latest.getDateOfSubmissionUtc())) {
          latest = check;
        }
      }
      // delete duplicates
      for (int i=0; i<qryRes.length; i++) {
        XdsQueryResult del = qryRes[i];
        // Reference comparison keeps exactly the chosen entry, and every other entry gets its own
        // delete request in array order.
        if (del!=latest) {
          XdsDeleteSoapReq soap = new XdsDeleteSoapReq();
          soap.add(del);
          ops.add(new XdsOp(OpType.Delete, soap));
        }
      }
      // use latest further on
      qryRes = new XdsQueryResult[] { latest };
    }
    // From here exactly one entry remains, so qryRes[0] is the one to remove.
    if (kos==null) {
      // there is no correct KOS, so delete (potentially faulty) entry
      XdsDeleteSoapReq soap = new XdsDeleteSoapReq();
      soap.add(qryRes[0]);
      ops.add(new XdsOp(OpType.Delete, soap));
      return null;
    }
    // Only Register and Auto retrieve and compare the stored KOS; every other operation falls
    // through to the metadata-only update at the end.
    if (operation==KosTool.Op.Register || operation==KosTool.Op.Auto) {
      XdsKosHandler kosHandler = new XdsKosHandler();
      XdsRetrieve ret = new XdsRetrieve(iheEnv.srvXdsRepRet);
      XdsRetrieveSoapReq get = ret.createSoap(qryRes[0]);
      ret.retrieve(get, kosHandler);
      // Only the first DICOM object of the retrieved document is used as the existing KOS.
      Attributes existing = kosHandler.getDcmObjItr().next();
      dt.dumpExisting(existing);
      // The stored KOS is merged into kos first, and selection and AET correction run afterwards
      // so the comparison below sees the final content.
      KosMerger.mergeKos(kos,
        existing,
        KosMergingRuleFactory.createRule(rule.getKosMergingRule(), rule.getUseKosRetrieveAET(), null),
        true, rule.getCommonName()
      );
      KosCreator.applySelection(kos);
      if (fixAET!=null) {
        KosMerger.fixWrongAET(kos, fixAET, rule.getUseKosRetrieveAET());
      }
      String[] diff = DcmCompare.diffContent(existing, kos);
      // A non-null diff holds one differing value from each side, existing first, and both go into
      // the correction text.
      if (diff!=null) {
        // kos in xds differs from DICOM version
        stat.inc("KosDiff");
        corrections.append(" [KOS differs: ").append(diff[0]).append(" != ").append(diff[1]).append(" ]");
        existing = kos;
        // create replacing store
        XdsStoreSoapReq soap = XDSStoreComposer.createStoreReqForReplace(qryRes[0], xdsPid, xdsDE, rule.getInfoSource(IKosInfoSource.class), oriPid, demographics, appcContainer, sty, kos, sers);
        // Because the content differs, a replacing store is queued under OpType.Update rather than
        // a plain metadata update.
        XdsStoreSoapReq.XdsStoreSubmissionSet sub = soap.getSubmissionSet(0);
        XdsStoreSoapReq.XdsStoreDocument doc = sub.getDocument(0);
        ops.add(new XdsOp(OpType.Update, soap));
        return doc;
      }
      // create update only
      XdsUpdateSoapReq soap = new XdsUpdateSoapReq(xdsPid);
      // Matching content needs only the registry metadata of the existing entry resubmitted.
      XdsUpdateSoapReq.XdsUpdateSubmissionSet sub = soap.addSubmissionSet();
      XdsUpdateSoapReq.XdsUpdateDocument doc = sub.addDocument(qryRes[0]);
      ops.add(new XdsOp(OpType.Update, soap));
      return doc;
    }
    // create update only
    XdsUpdateSoapReq soap = new XdsUpdateSoapReq(xdsPid);
    XdsUpdateSoapReq.XdsUpdateSubmissionSet sub = soap.addSubmissionSet();
    XdsUpdateSoapReq.XdsUpdateDocument doc = sub.addDocument(qryRes[0]);
    ops.add(new XdsOp(OpType.Update, soap));
    return doc;
  }
}
