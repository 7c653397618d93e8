/*
 * Implements DicomConfiguration over an ICfgNode tree whose top-level children are devices.
 * findDevice builds a new Device on every call from the connection and AE nodes, then hands the
 * device and each AE to every registered extension in registration order. merge works the other
 * way: it rebuilds the stored device, compares it with the given one and lets the extensions write
 * the differences into the tree. Each lookup uses only the extensions registered at that point, so
 * they have to be added first.
 */
package com.dalvelia.ihe.service.dicomproxy.config.conf;

import com.dalvelia.arc.config.xml.XmlNodeParser;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.conf.api.AttributeCoercion;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.ConfigurationNotFoundException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.TransferCapability;

/**
 * The devices of a configuration tree. Each child of the root is a device, named by its key; its
 * child nodes dcmNetworkConnection/&lt;name&gt; (dicomHostname, dicomPort) are its connections and
 * dcmNetworkAE/&lt;AE title&gt; its network AEs, which use all the device's connections. The added
 * extensions read everything else.
 */
public class CfgNodeDicomConfiguration implements DicomConfiguration {

	/**
	 * Not final, because sync replaces it with the tree read again from its file.
	 */
	private ICfgNode root;
	private final List<CfgNodeDicomConfigurationExtension> extensions = new ArrayList<CfgNodeDicomConfigurationExtension>();

	public CfgNodeDicomConfiguration(ICfgNode root) {
		this.root = root;
	}

	public void addDicomConfigurationExtension(CfgNodeDicomConfigurationExtension ext) {
		// The back reference lets each extension's steps reach this configuration.
		ext.config = this;
		extensions.add(ext);
	}

	@Override
	public Device findDevice(String name) throws ConfigurationException {
		ICfgNode deviceNode = root.getConfig(name);
		if (deviceNode == null)
			throw new ConfigurationNotFoundException("Device not found: " + name);
		Device device = new Device(name);
		List<Connection> conns = new ArrayList<Connection>();
		for (ICfgNode connNode : deviceNode.getConfigsByClass("dcmNetworkConnection")) {
			Connection conn = new Connection();
			conn.setHostname(connNode.get("dicomHostname", null));
			// A missing dicomPort gives -1, which is passed to the Connection unchanged.
			conn.setPort(connNode.getInt("dicomPort", -1));
			device.addConnection(conn);
			conns.add(conn);
		}
		// Device-level extensions run once the connections exist but before any AE is built.
		try {
			for (CfgNodeDicomConfigurationExtension ext : extensions)
				ext.loadFrom(device, deviceNode);
		} catch (CertificateException e) {
			// Only CertificateException is wrapped; a ConfigurationException thrown by an
			// extension passes through unchanged.
			throw new ConfigurationException("Device " + name + ": " + e.getMessage(), e);
		}
		for (ICfgNode aeNode : deviceNode.getConfigsByClass("dcmNetworkAE")) {
			ApplicationEntity ae = new ApplicationEntity(aeNode.getKey());
			ae.setDescription(aeNode.get("dicomDescription", null));
			// Every AE gets every connection of its device; there is no per-AE connection list.
			for (Connection conn : conns)
				ae.addConnection(conn);
			device.addApplicationEntity(ae);
			// Every loadFrom for this AE finishes before any loadChilds starts, so a child step
			// can read settings that any extension put on the AE.
			for (CfgNodeDicomConfigurationExtension ext : extensions)
				ext.loadFrom(ae, aeNode, deviceNode);
			for (CfgNodeDicomConfigurationExtension ext : extensions)
				ext.loadChilds(ae, aeNode, deviceNode);
		}
		return device;
	}

	@Override
	public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException {
		// Devices are scanned in tree order and the first one holding the title is built whole, so
		// a title listed under two devices resolves to the first.
		for (String name : root.childrenNames()) {
			ICfgNode aesNode = root.getConfig(name).getConfig("dcmNetworkAE");
			if (aesNode != null && aesNode.getConfig(aet) != null)
				return findDevice(name).getApplicationEntity(aet);
		}
		// Also thrown for an empty tree.
		throw new ConfigurationNotFoundException("AE not found: " + aet);
	}

	@Override
	public String[] listRegisteredAETitles() {
		List<String> aets = new ArrayList<String>();
		// Titles are not de-duplicated: each AE node under each device adds one entry.
		for (String name : root.childrenNames())
			for (ICfgNode aeNode : root.getConfig(name).getConfigsByClass("dcmNetworkAE"))
				aets.add(aeNode.getKey());
		return aets.toArray(new String[aets.size()]);
	}

	/** Reads the file the tree came from again. */
	@Override
	public void sync() throws ConfigurationException {
		// A tree built in memory has no file and is left as it is.
		if (root.getFile() == null)
			return;
		try {
			// Nodes fetched before this call stay attached to the old tree.
			root = XmlNodeParser.readFile(root.getFile());
		} catch (IOException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/** Nothing stays open: the tree was read whole. */
	@Override
	public void close() {
	}

	/**
	 * Writes what the device changed against its configuration into the tree: through the
	 * extensions' storeDiffs and mergeChilds, storeTo and storeChilds for a new AE; an AE the device
	 * no longer has loses its node.
	 */
	public void merge(Device device) throws ConfigurationException {
		// prev is rebuilt from the tree, so a device without a node yet makes findDevice throw
		// ConfigurationNotFoundException; only devices already stored can be merged.
		Device prev = findDevice(device.getDeviceName());
		ICfgNode deviceNode = root.getConfig(device.getDeviceName());
		// node creates the dcmNetworkAE group when the device had no AE yet.
		ICfgNode aesNode = deviceNode.node("dcmNetworkAE");
		for (CfgNodeDicomConfigurationExtension ext : extensions)
			ext.storeDiffs(prev, device, deviceNode);
		for (ApplicationEntity ae : device.getApplicationEntities()) {
			ApplicationEntity prevAE = prev.getApplicationEntity(ae.getAETitle());
			// For a new AE this creates the empty node that storeTo and storeChilds then fill.
			ICfgNode aeNode = aesNode.node(ae.getAETitle());
			for (CfgNodeDicomConfigurationExtension ext : extensions) {
				// A title missing from the stored device counts as new and gets the full store
				// steps; an existing one only gets its differences written.
				if (prevAE == null) {
					ext.storeTo(ae, aeNode);
					ext.storeChilds(ae, aeNode);
				} else {
					ext.storeDiffs(prevAE, ae, aeNode);
					ext.mergeChilds(prevAE, ae, aeNode);
				}
			}
		}
		// Example: stored AEs A and B, device now has A and C: C was stored as new, A had its
		// differences written, and B's node is removed here.
		for (ApplicationEntity ae : prev.getApplicationEntities())
			if (device.getApplicationEntity(ae.getAETitle()) == null)
				aesNode.node(ae.getAETitle()).removeNode();
	}

	/**
	 * The AE's coercions from dcmAttributeCoercion/&lt;name&gt;: dcmDIMSE, dicomTransferRole (SCU,
	 * SCP), dcmSOPClass[], dcmAETitle[], labeledURI (the XSL).
	 */
	public void load(List<AttributeCoercion> acs, ICfgNode aeNode) throws ConfigurationException {
		for (ICfgNode node : aeNode.getConfigsByClass("dcmAttributeCoercion")) {
			String dimse = node.get("dcmDIMSE", null);
			String role = node.get("dicomTransferRole", null);
			String uri = node.get("labeledURI", null);
			if (dimse == null || role == null || uri == null)
				throw new ConfigurationException("dcmAttributeCoercion incomplete: " + node.getKey());
			// Dimse.valueOf and Role.valueOf throw IllegalArgumentException on an unknown name,
			// and that exception is not wrapped in a ConfigurationException.
			acs.add(new AttributeCoercion(CfgNodeUtils.stringArray(node, "dcmSOPClass"), Dimse.valueOf(dimse),
					TransferCapability.Role.valueOf(role), CfgNodeUtils.stringArray(node, "dcmAETitle"), uri));
		}
	}

	/** Writes the coercions as dcmAttributeCoercion/1..n. */
	public void store(List<AttributeCoercion> acs, ICfgNode aeNode) {
		ICfgNode group = aeNode.node("dcmAttributeCoercion");
		for (int i = 0; i < acs.size(); i++) {
			AttributeCoercion ac = acs.get(i);
			// Nodes are named by 1-based position, and children keep the order they were added in,
			// so load reads the coercions back in list order.
			ICfgNode node = group.node(String.valueOf(i + 1));
			node.put("dcmDIMSE", ac.getDIMSE().toString());
			node.put("dicomTransferRole", ac.getRole().toString());
			node.put("labeledURI", ac.getURI());
			CfgNodeUtils.storeNotEmpty(node, "dcmSOPClass", ac.getSOPClasses());
			CfgNodeUtils.storeNotEmpty(node, "dcmAETitle", ac.getAETitles());
		}
	}

	/** Replaces the stored coercions when they changed. */
	public void merge(List<AttributeCoercion> prev, List<AttributeCoercion> acs, ICfgNode aeNode) {
		// Relies on AttributeCoercion.equals compared element by element, so the same coercions in
		// another order count as changed.
		if (prev.equals(acs))
			return;
		// Removing the whole group first drops nodes numbered beyond the new list's size, which
		// store alone would leave behind.
		aeNode.node("dcmAttributeCoercion").removeNode();
		store(acs, aeNode);
	}
}
