/*
 * Checks, study by study, whether the XDS registry holds a correct KOS manifest and optionally
 * repairs it. The constructor reads an XML DICOM configuration, builds the selected correction
 * rules and per-rule statistics, and picks the correction handlers, then prints the resulting
 * settings. For one queried study, doCorrection builds a KOS over a DICOM association, resolves
 * the patient through PIX/PDQ, and queries XDS. MultiplicityHandler then plans the XDS operations,
 * the handlers may add corrections, and the store, delete or update requests are sent to XDS when
 * correction is true and otherwise logged or dumped. shutdown stops the two executors the
 * constructor created and is meant to run once all studies are processed.
 */
package com.dalvelia.ihe.service.dicomproxy.tools;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.pixpdq.PixPdqQueryCreator;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSDocumentComposer;
import com.dalvelia.arc.handler.xdskos.xds.XdsClient;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfiguration;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionProxy;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionSecurity;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationExtensionXDS;
import com.dalvelia.ihe.service.dicomproxy.config.conf.CfgNodeDicomConfigurationSpool;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRule;
import com.dalvelia.ihe.service.dicomproxy.tools.common.CorrectionRules;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.DumpTarget;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.AccessionNumbersHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.AuthorHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.CreationDateHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.CustomRefIdsHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.CustomizableFlagsHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.ModalitiesHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.MultiplicityHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.MultiplicityHandler.OpType;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.MultiplicityHandler.XdsOp;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.SendingFacilityHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler.StudyInstanceChecker;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.delete.XdsDelete;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapReq;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapRsp;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStore;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.store.XdsStoreSoapRsp;
import com.dalvelia.ihe.xds.update.XdsUpdate;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapRsp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Device;

public class KosTool 
{
	protected enum Mode {Proxy, Router};
	public enum Op
	{
		Register, Update, Auto;
		
		/**
		 * Matching is exact and case-sensitive, so "Register" or "AUTO" throws; a null param
		 * throws NullPointerException from the string switch.
		 */
		public static Op parse(String param)
		{
			switch(param)
			{
			case "register":
				return Register;
			case "update":
				return Update;
			case "auto":
				return Auto;
			default:
				throw new RuntimeException("op parameter shall be \"register\" or \"update\", but is: " + param);
			}
		}
	};
	
	/**
	 * Gives the day part of the task id, so runs on the same day for the same rule, patient and
	 * study produce the same id.
	 */
	protected static final SimpleDateFormat taskFormat = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Formats the KOS study date in the summary appended to each output line.
	 */
	protected static final SimpleDateFormat studyFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	/**
	 * Handlers run in the order they were added, which the constructor fixes regardless of the
	 * order of the requested names.
	 */
	protected List<ICorrectionHandler> corrHandlers = new ArrayList<ICorrectionHandler>();
	
	/**
	 * Sites are keyed by name; the constructor pre-creates them by correction rule name, while
	 * doCorrection looks them up by the forward rule's common name.
	 */
	protected Statistics statistics = new Statistics();
	/**
	 * Passed to MultiplicityHandler; null means no retrieve AET fix and is reported as "<no
	 * special fixes>".
	 */
	protected String fixAET;
	protected Op operation;
	/**
	 * When false, no SOAP request is sent; requests are only optionally printed and dumped with a
	 * null response.
	 */
	protected boolean correction;
	/**
	 * Milliseconds to sleep after each processed study; zero or negative means no pause.
	 */
	protected long delay;
	protected DumpTarget dump;
	/**
	 * When true, registry updates are sent without first merging the KOS information into the
	 * existing document.
	 */
	protected boolean simpleUpdate;
	protected boolean allowNoTaskPatId;
	protected boolean logXdsRq;
	protected boolean logOrgXdsDoc;

	
	protected XDSDeviceExtension xdsDE;
	protected IheEnvironment iheEnv;
	protected List<CorrectionRule> rules = new ArrayList<CorrectionRule>();
	/**
	 * Both executors are handed to the proxy device and must be stopped through shutdown.
	 */
	protected ScheduledExecutorService executor;
	protected ScheduledExecutorService scheduledExecutorService;
		
	
	/**
	 * Null dumpFolder and null operation are accepted and reported as "<no dump>" and "<not
	 * provided>"; handlersToUse selects the correction handlers as described below.
	 */
	public KosTool(File configFile, Set<String> selRules, String fixAET, Op operation, boolean correction, 
																long delay, File dumpFolder, Set<String> handlersToUse, boolean simpleUpdate, boolean allowNoTaskPatId, boolean logXdsRq, boolean logOrgXdsDoc) throws Exception
	{
		this.fixAET = fixAET;
		this.operation=operation;
		this.correction=correction;
		this.simpleUpdate=simpleUpdate;
		this.allowNoTaskPatId = allowNoTaskPatId;
		this.delay=delay;
		this.dump = new DumpTarget(dumpFolder);
		this.logXdsRq = logXdsRq;
		this.logOrgXdsDoc = logOrgXdsDoc;

		// The configuration must contain a device named "dcm4chee-proxy", because the executors
		// and the XDS extension are taken from it.
		CfgNodeDicomConfiguration dcmConf = readConfig(configFile);

		Device deviceProxy = dcmConf.findDevice("dcm4chee-proxy");
		this.executor = Executors.newSingleThreadScheduledExecutor();
		deviceProxy.setExecutor(executor);
		scheduledExecutorService =Executors.newSingleThreadScheduledExecutor(); 
		deviceProxy.setScheduledExecutor(scheduledExecutorService);
		
		ApplicationEntityCache aeCache = new ApplicationEntityCache(dcmConf);
		
		//obtain list of rules
		rules = CorrectionRules.createCorrectionRulesList(aeCache, deviceProxy, selRules);
		
		//create statistics for each rule
		for (int i = 0; i < rules.size(); i++) 
		{
			statistics.getSite(rules.get(i).getName());
		}

		xdsDE = deviceProxy.getDeviceExtension(XDSDeviceExtension.class);		
		iheEnv = new IheEnvironment(xdsDE);
		
		// Handler selection: a null or empty set selects all eight handlers, and "none" disables
		// all of them even if other names are also present. Otherwise the names must match the
		// class names exactly; for example {"AuthorHandler","ModalitiesHandler"} yields
		// ModalitiesHandler followed by AuthorHandler.
		boolean createHandlers = true;
		if ((null != handlersToUse) && (handlersToUse.contains("none")))
		{
			createHandlers = false;
		}
		
		if (createHandlers)
		{
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("CreationDateHandler")))
			{
				corrHandlers.add(new CreationDateHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("AccessionNumbersHandler")))
			{
				corrHandlers.add(new AccessionNumbersHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("CustomRefIdsHandler")))
			{
				corrHandlers.add(new CustomRefIdsHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("ModalitiesHandler")))
			{
				corrHandlers.add(new ModalitiesHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("StudyInstanceChecker")))
			{
				corrHandlers.add(new StudyInstanceChecker());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("CustomizableFlagsHandler")))
			{
				corrHandlers.add(new CustomizableFlagsHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("AuthorHandler")))
			{
				corrHandlers.add(new AuthorHandler());
			}
			if ((null == handlersToUse) || (handlersToUse.isEmpty()) || (handlersToUse.contains("SendingFacilityHandler")))
			{
				corrHandlers.add(new SendingFacilityHandler());
			}
		}
		
		// Prints a summary of the effective settings to stdout before any study is processed.
		System.out.println("IHE environment:");
		System.out.println(iheEnv);

		System.out.println("Selected rules:");
		for (int i = 0; i < rules.size(); i++) 
		{
			System.out.println("  " + rules.get(i));
		}
		
		System.out.println("Special fix options:");
		if (fixAET != null)
		{
			System.out.println("  Fixing wrong KOS retrieve AET: " + fixAET);
		}
		else
		{
			System.out.println("<no special fixes>");
		}

		System.out.println("Result dump:");
		if (dumpFolder != null)
		{
			System.out.println("  Dumping results to " + dumpFolder.getAbsolutePath());
		}
		else
		{
			System.out.println("  <no dump>");
		}

		System.out.println("Performing actions:");
		if (correction)
		{
			System.out.println("  Corrections will be done.");
		}
		else
		{
			System.out.println("  Only analyzing the data.");
		}
		
		System.out.println("Selected Correction-Handlers:");
		if ((null != corrHandlers) && (!corrHandlers.isEmpty()))
		{
			for (int i = 0; i < corrHandlers.size(); i++) 
			{
				System.out.println("  " + corrHandlers.get(i).getName() + ": " + corrHandlers.get(i));
			}
		}
		else
		{
			System.out.println("  none");
		}
		
		System.out.println("Operation:");
		if (operation != null)
		{
			System.out.println("  " + operation.name());
		}
		else
		{
			System.out.println("  <not provided>");
		}
		
		System.out.println("Delay:");
		System.out.println("  " + delay + "ms");
		System.out.println("Simple XdsUpdate:");
		System.out.println("  " + simpleUpdate);
		System.out.println("AllowNoTaskPatId:");
		System.out.println("  " + allowNoTaskPatId);
		System.out.println("LogXdsRq:");
		System.out.println("  " + logXdsRq);
		System.out.println("LogOrgXdsDoc:");
		System.out.println("  " + logOrgXdsDoc);
	}
	
	/**
	 * Parses the XML file into a configuration node and registers the spool, proxy, XDS and
	 * security extensions before close(). The constructor still calls findDevice and builds the AE
	 * cache on the returned object after close.
	 */
	protected CfgNodeDicomConfiguration readConfig(File configFile) throws Exception
	{
		CfgNodeDicomConfiguration dcmConf = new CfgNodeDicomConfiguration(XmlNodeParser.readFile(configFile));
		
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionProxy());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionXDS());
		dcmConf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionSecurity());
		dcmConf.close();
		
		return dcmConf;
	}

	/**
	 * qryStudy must carry StudyInstanceUID and PatientID, and as must be an association to the
	 * PACS that KosCreator queries. A null curr is allowed and shows up as UNKNOWN in the task id.
	 */
	public void doCorrection(CorrectionRule corrRule, Association as, Date curr, Attributes qryStudy) throws Exception
	{
		ForwardRule rule = corrRule.getForwardRule();
				
		String styUid = qryStudy.getString(Tag.StudyInstanceUID);
		String patId = qryStudy.getString(Tag.PatientID);

		// Example: rule "A", patient "123" and study "1.2.3" give "A-<yyyy.MM.dd>-123-1.2.3", or
		// "A-UNKNOWN-123-1.2.3" when curr is null; the id also names the dump target.
		String taskId = corrRule.getName() + "-" + (curr != null ? taskFormat.format(curr) : "UNKNOWN") + "-" + patId + "-" + styUid;
		
		DumpTarget.DumpTask dt = dump.createTarget(taskId);

		try
		{
			// The lookup key is the forward rule's common name, not corrRule.getName() used for
			// the task id, so counters land on whichever site that name selects.
			Statistics.SiteStatistics stat = statistics.getSite(rule.getCommonName());
			
	
			stat.inc("Studies");
			
			
			//create KOS
			//--------------------------------------------------------------------------------
			String kosAET = rule.getUseKosRetrieveAET();
			String kosRetrLoc = rule.getUseKosRetrieveLocUid();
			rule.getKosAuthor();
			String kosObserverName = rule.getKosObserverName();
			Map<String, String[]> kosAdditionalQueryTags = rule.getKosAdditionalQueryTags();
			Map<String, String[]> kosAdditionalKosTags = rule.getKosAdditionalKosTags();
			boolean doLegacyQuery = rule.isKosLegacyQuery();

			// sty and sers start empty and are handed to KosCreator; the handlers and the KOS
			// update steps below read the same objects.
			Attributes sty = new Attributes();
			List<Attributes> sers = new ArrayList<Attributes>();
			Attributes kos = KosCreator.createKosObj(as, styUid, kosAET, kosRetrLoc, sty, sers, kosAdditionalQueryTags, kosObserverName, null, kosAdditionalKosTags);
			
			// The KOS is dumped before any PIX or XDS step, so a task that later fails still
			// leaves its query in the dump.
			dt.dumpQuery(kos);

			
			//query PIX/PDQ
		    //--------------------------------------------------------------------------------
			PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> query = PixPdqQueryCreator.create(iheEnv);
			PixPdqQuerySoapReq req = query.createSoap(patId, rule.getPatientIdDomain());
			// The query is restricted to the XDS affinity domain, so only IDs usable in the
			// registry come back.
			req.filterByDomainId(iheEnv.xdsPatientIdDomain);
			
			PixPdqPatient[] patients = query.querySave(req);
			// Only the first returned patient is used; a null or empty answer leaves both pixIds
			// and demographics null.
			PixPdqPatient patient = (((patients != null) && (patients.length > 0)) ? patients[0] : null);
			
			PixPatientId[] pixIds = null;
			PixPatientDemographics demographics = null;
			if (patient != null)
			{
				pixIds = patient.getPatientIds();
				demographics = patient.getDemographics();
			}
			
			// IDs are kept only if they belong to the XDS affinity domain and carry the rule's
			// namespace as assigning authority.
			pixIds = PixPatientId.filterByDomainIds(pixIds, new String[] { iheEnv.xdsPatientIdDomain });
			pixIds = PixPatientId.filterByAssigningAuthorityNames(pixIds, new String[] { rule.getPatientIdNamespace() });
			
			if ((pixIds == null) || (pixIds.length == 0))
			{
				System.out.println(taskId + ": ERROR: PIX ID not found: id=" + patId + " dm=" + rule.getPatientIdDomain());
				stat.inc("  Error");
				// This early return counts the study as an error, skips the XDS query and skips
				// the delay below.
				return;
			}
			
			//query XDS
		    //--------------------------------------------------------------------------------
			XdsClient.QueryHit hit = XdsClient.queryAll(iheEnv, null, pixIds, styUid, doLegacyQuery);
			PixPatientId oriPid = new PixPatientId(patId, PixDomain.get(rule.getPatientIdDomain()));
			PixPatientId xdsPid = hit.xdsPid;
			XdsQueryResult[] qryRes = hit.qryRes;
			
			List<XdsOp> ops = new ArrayList<XdsOp>();
			StringBuilder corrections = new StringBuilder();
			XdsDocument doc;
			
			
			
			// MultiplicityHandler fills ops and corrections and returns the document the
			// correction handlers work on; a null result means no handler runs.
			doc = new MultiplicityHandler().
					handleMultiplicity(qryRes, ops, operation, xdsPid, demographics, xdsDE, iheEnv, rule, oriPid, sty, kos, sers, fixAET, stat, corrections, dt, null);
			
			// Expects at least one planned operation. Action is needed unless the first operation
			// is an Update with no corrections noted so far; for example, a single Update with
			// empty corrections gives false unless a handler later returns true.
			boolean actionRequired = (ops.get(0).type != OpType.Update) || (corrections.length() > 0);
			
			if (doc != null)
			{
				//log result of MultiplicityHandler
				if (logOrgXdsDoc)
				{
					System.out.println("Original-Document before Correction-Handlers: \n" + doc.toXml());
				}
				
				//call other correction handler
				if((null != corrHandlers) && (!corrHandlers.isEmpty()))
				{
					for (int i = 0; i < corrHandlers.size(); i++) 
					{
						ICorrectionHandler currentCorrHandler = corrHandlers.get(i);
						String corrHandlerName = currentCorrHandler.getName();
						
						System.out.println("Calling Correction-Handler: '" + corrHandlerName + "'");
						
						//call and evaluate result
						//--------------------------------------------------------------------------------
						actionRequired |= currentCorrHandler.correctDocument(rule, doc, sty, kos, sers, stat, corrections);
						
						
						System.out.println("Finished Correction-Handler: '" + corrHandlerName + "'");
					}
				}
				else
				{
					System.out.println("No Correction-Handlers to call");
				}
				
				
			}
			
			//do all required actions
			//--------------------------------------------------------------------------------
			String action = "";
			// All planned operations are processed in list order, and each appends a letter to the
			// action string: C create, D delete, R re-store, U update, E error, N no-op.
			if (actionRequired)
			{
				for (int i = 0; i < ops.size(); i++) 
				{
					XdsOp op = ops.get(i);
					
					if (op.type == OpType.Create)
					{
						action += " C";
						stat.inc("  NoKOS");
						
						XdsStore snd = new XdsStore(iheEnv.srvXdsRepSto);
						XdsStoreSoapRsp rsp = null;
						
						// When correction is false rsp stays null, so the dump records the request
						// without a response.
						if (correction)
						{
							rsp = snd.store((XdsStoreSoapReq) op.soap);
						}
						else if (logXdsRq)
						{
							System.out.println("XdsStore-Rq: \n" + op.soap.toXml());
						}
						
						dt.dumpResult(kos, op.soap, rsp);
					}
					else if (op.type == OpType.Delete)
					{
						action += " D";
						stat.inc("Doublet");
						
						XdsDelete snd = new XdsDelete(iheEnv.srvXdsRegDel);
						XdsDeleteSoapRsp rsp = null;
						
						if (correction)
						{
							rsp = snd.delete((XdsDeleteSoapReq) op.soap);
						}
						else if (logXdsRq)
						{
							System.out.println("XdsDelete-Rq: \n" + op.soap.toXml());
						}
						
						dt.dumpResult(null, op.soap, rsp);
					}
					else if (op.type == OpType.Update)
					{
						// The kind of document decides the path: a store document is resubmitted
						// to the repository, while any other document is sent as a registry
						// metadata update.
						if (doc instanceof XdsStoreSoapReq.XdsStoreDocument)
						{
							//a store document is updated by storing it again
							action += " R";
							stat.inc(" Update");

							// The document is modified in place before op.soap is sent or logged.
							XDSDocumentComposer.updateExistingKos((XdsStoreSoapReq.XdsStoreDocument) doc, xdsDE, rule, oriPid, demographics, sty, kos, sers, null);
							
							XdsStore snd = new XdsStore(iheEnv.srvXdsRepSto);
							XdsStoreSoapRsp rsp = null;
							if (correction)
							{
								rsp = snd.store((XdsStoreSoapReq) op.soap);								
							}
							else if (logXdsRq)
							{
								System.out.println("XdsStore-Rq: \n" + op.soap.toXml());
							}
							
							dt.dumpResult(kos, op.soap, rsp);							
						}
						else
						{
							action += " U";
							stat.inc(" Update");

							//if update is needed, then add missing KOS information
							if (!simpleUpdate)
							{
								// The cast assumes any document that is not a store document is an
								// update document.
								XDSDocumentComposer.updateExistingKos((XdsUpdateSoapReq.XdsUpdateDocument) doc, xdsDE, rule, oriPid, demographics, sty, kos, sers);								
							}
							
							XdsUpdate snd = new XdsUpdate(iheEnv.srvXdsRegUpd);
							XdsUpdateSoapRsp rsp = null;
							if (correction)
							{
								rsp = snd.update((XdsUpdateSoapReq) op.soap);
							}
							else if (logXdsRq)
							{
								System.out.println("XdsUpdate-Rq: \n" + op.soap.toXml());
							}
							
							dt.dumpResult(null, op.soap, rsp);
						}												
					}
					else if (op.type == OpType.Error)
					{
						// Error and Noop operations are both counted under the same "  Error"
						// statistic.
						action += " E";
						stat.inc("  Error");
					}
					else if (op.type == OpType.Noop)
					{
						action += " N";
						stat.inc("  Error");
					}
				}
				
				if (kos != null)
				{
					// Appends the patient name, ID, study date and description from the KOS to the
					// output; a missing study date prints UNKNOWN.
					corrections.append(" {" + kos.getString(Tag.PatientName) + ", " + kos.getString(Tag.PatientID) + " - " + (kos.getDate(Tag.StudyDate) != null ? studyFormat.format(kos.getDate(Tag.StudyDate)) : "UNKNOWN") + " " + kos.getString(Tag.StudyDescription) + "}");
				}
				else
				{
					corrections.append(" {NO PACS INFO}");
				}
			}
			else
			{
				// Nothing is sent or dumped as a result; the study is counted as correct.
				action = " OK";
				stat.inc("Correct");
			}
			
			// One line per study, for example "<taskId>: <xdsPid> C {name, id - date
			// description}", or ending in " OK" when nothing was needed.
			System.out.println(taskId + ": " + xdsPid.getId() + action + corrections);
			
			if (delay > 0)
			{
				try
				{
					// Pauses between studies; a failure while sleeping is only printed and
					// processing continues.
					Thread.sleep(delay);
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			// Logs the patient and study IDs and rethrows the same exception, so the caller
			// decides whether to continue with the next study.
			System.out.println(taskId + ": FATAL Error: PatID: " + patId + " StyUid: " + styUid);
			throw e;
		}
	}
	
	/**
	 * shutdown() lets already queued tasks finish and does not wait for them; the null checks
	 * allow calling this even if the constructor failed before creating the executors.
	 */
	public void shutdown()
	{
		if (executor != null)
		{
			executor.shutdown();
		}
		if (scheduledExecutorService != null)
		{
			scheduledExecutorService.shutdown();
		}
	}
}
