/*
 * Loads the sample configuration from the conf folder and checks the devices built from it. It
 * covers the proxy device with its forward rules, spool, XDS, security and connections, and the
 * wado-move and transaction-log devices. It also stores and reloads a changed forward rule and
 * refuses a KOS flag without a slot. Each test builds its own CfgNodeDicomConfiguration over a
 * freshly parsed tree, so a change in one test does not reach another. The config directory system
 * property is shared, but every call sets it to the same value.
 */
package com.dalvelia.ihe.service.dicomproxy.config.conf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.security.SecurityDeviceExtension;
import com.dalvelia.arc.handler.config.spool.SpoolDeviceExtension;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.TransactionLogExtension;
import com.dalvelia.ihe.service.dicomproxy.config.WadoMoveExtension;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.junit.jupiter.api.Test;

/** The sample configuration conf/config.xml, loaded as the services load it. */
public class SampleConfigTest {

	static ICfgNode sample() throws Exception {
		// The path is relative to the working directory, so conf must sit in the parent of the
		// working directory; the property is JVM-wide.
		System.setProperty(ConfigResolver.ConfigDirProperty, "../conf");
		return XmlNodeParser.readFile(ConfigResolver.detectConfig("config.xml", "proxy-config.xml"));
	}

	/** The extensions in the order the proxy adds them. */
	static CfgNodeDicomConfiguration proxyConf(ICfgNode root) {
		CfgNodeDicomConfiguration conf = new CfgNodeDicomConfiguration(root);
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionHL7());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionProxy());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionXDS());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionSecurity());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationExtensionAudit());
		return conf;
	}

	static List<ForwardRule> rules(Device device) {
		return device.getApplicationEntity("PROXY").getAEExtension(ProxyAEExtension.class).getForwardRules();
	}

	@Test
	void proxyDeviceLoads() throws Exception {
		CfgNodeDicomConfiguration conf = proxyConf(sample());
		Device device = conf.findDevice("dcm4chee-proxy");

		List<ForwardRule> rules = rules(device);
		// The sample defines four forward rules on PROXY, and the checks below pick them by their
		// list index.
		assertEquals(4, rules.size());
		for (ForwardRule rule : rules)
			assertEquals(List.of(rule.getCommonName()), rule.getArcHandlers());
		assertEquals(List.of("ARCHIVE"), rules.get(0).getDestinationAETitles());
		ForwardRule kos = rules.get(1);
		assertEquals(List.of("KOSSCU"), kos.getCallingAETs());
		assertEquals(KosAEExtension.MergingRule.Proxy, kos.getKosMergingRule());
		assertEquals("urn:proxy:kos:imaging", kos.getKosXDSFlags()[0].slotName);
		assertArrayEquals(new String[] { "true" }, kos.getKosXDSFlags()[0].getValues());
		assertNull(rules.get(0).getPixFailureBehaviour());
		assertEquals("Called", rules.get(0).getKosInfoQueryPolicy());

		ProxyAEExtension proxyAE = device.getApplicationEntity("PROXY").getAEExtension(ProxyAEExtension.class);
		assertEquals(2, proxyAE.getRetries().size());
		assertEquals(3, proxyAE.getRetries().get(0).getNumberOfRetries());
		// The relative KOS folder comes back as an absolute file resolved against the working
		// directory.
		assertEquals(new File("spool/PROXY/kos").getAbsoluteFile(), kos.getKOSCreationDirectoryPath(false));

		SpoolDeviceExtension spoolDE = device.getDeviceExtension(SpoolDeviceExtension.class);
		assertEquals(30, spoolDE.getScheduleGracetimeInSeconds());
		assertEquals(10, spoolDE.getSchedulerInterval().getSeconds());
		// Index 1 means the sample has at least two auto-retry stages; the value is in
		// milliseconds.
		assertEquals(600000, spoolDE.getAutoRetries()[1].graceTime);

		assertEquals("http://127.0.0.1:8081/XDSRegistry/reg", device.getDeviceExtension(XDSDeviceExtension.class).getXdsRegistry().getString("url"));
		SecurityDeviceExtension secDE = device.getDeviceExtension(SecurityDeviceExtension.class);
		assertTrue(secDE.getSecurityRule("localOnly").isAllowed("127.0.0.1", Dimse.C_STORE_RQ));
		assertFalse(secDE.getSecurityRule("localOnly").isAllowed("10.0.0.1", Dimse.C_STORE_RQ));

		// The connection PROXY uses to reach ARCHIVE must resolve to remote port 11113.
		assertEquals(11113, device.getApplicationEntity("PROXY").findCompatibleConnection(conf.findApplicationEntity("ARCHIVE"))
				.getRemoteConnection().getPort());
		// containsAll lets the sample register further titles.
		assertTrue(Arrays.asList(conf.listRegisteredAETitles()).containsAll(List.of("PROXY", "ARCHIVE", "QRSCP", "WADOMOVE")));
	}

	@Test
	void wadoMoveAndTransactionLogDevicesLoad() throws Exception {
		// Only spool and wado-move are added, so this device loads without the proxy extensions.
		CfgNodeDicomConfiguration conf = new CfgNodeDicomConfiguration(sample());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationSpool());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationWadoMove());
		Device device = conf.findDevice("wadomove-device");
		WadoMoveExtension wmDE = device.getDeviceExtension(WadoMoveExtension.class);
		assertEquals(WadoMoveExtension.SyncErrorLogging.Failed, wmDE.getSyncModeErrorLogging());
		assertEquals(WadoMoveExtension.VerifyMode.None, wmDE.getVerifyMove());
		assertEquals(new File("spool/WADOMOVE/tasks").getAbsoluteFile(), wmDE.getMoveTaskDirectory(false));
		assertTrue(wmDE.getCalledAetMapping().isEmpty());
		// A non-null value shows the wadomove device sets spoolSchedulerInterval, since loadFrom's
		// default is null.
		assertNotNull(device.getDeviceExtension(SpoolDeviceExtension.class).getSchedulerInterval());

		// A fresh configuration over a newly parsed tree, with only the publisher extension.
		conf = new CfgNodeDicomConfiguration(sample());
		conf.addDicomConfigurationExtension(new CfgNodeDicomConfigurationPublisher());
		TransactionLogExtension tlDE = conf.findDevice("transactionlog-device").getDeviceExtension(TransactionLogExtension.class);
		assertEquals(new File("log/transactions.log").getAbsolutePath(), tlDE.getPublishers().getJSONObject(0).getString("url"));
		// 1000 also matches loadFrom's default for a missing queueCapacity.
		assertEquals(1000, tlDE.getQueueCapacity());
	}

	@Test
	void changedRuleIsStoredAndLoadedAgain() throws Exception {
		CfgNodeDicomConfiguration conf = proxyConf(sample());
		Device device = conf.findDevice("dcm4chee-proxy");
		ForwardRule rule = rules(device).get(0);
		// Rule 1's destinations are kept as a control for the reload.
		List<String> other = rules(device).get(1).getDestinationAETitles();
		rule.setDestinationURIs(List.of("aet:QRSCP", "aet:ARCHIVE"));
		rule.setDimse(List.of(Dimse.C_STORE_RQ));
		// merge stores the changed device into the same node tree, which the next findDevice reads
		// again.
		conf.merge(device);

		List<ForwardRule> reloaded = rules(conf.findDevice("dcm4chee-proxy"));
		assertEquals(4, reloaded.size());
		// The aet: URIs come back as plain titles, in the order they were set.
		assertEquals(List.of("QRSCP", "ARCHIVE"), reloaded.get(0).getDestinationAETitles());
		assertEquals(List.of(Dimse.C_STORE_RQ), reloaded.get(0).getDimse());
		assertEquals(other, reloaded.get(1).getDestinationAETitles());
	}

	@Test
	void kosFlagWithoutSlotIsRefused() throws Exception {
		ICfgNode root = sample();
		// Removing xdsSlot from the NOEBIS rule's imaging flag leaves a KOS flag without a slot
		// name.
		root.resolve("/dcm4chee-proxy/dcmNetworkAE/PROXY/dcmForwardRule/NOEBIS/xdsKosFlag/imaging").remove("xdsSlot");
		// Loading the device from the changed tree must throw ConfigurationException.
		assertThrows(ConfigurationException.class, () -> proxyConf(root).findDevice("dcm4chee-proxy"));
	}
}
