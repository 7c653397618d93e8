package com.dalvelia.ihe.service.dicomproxy.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/** Sends a C-ECHO request and prints the sent and received commands. */
public class EchoTool {
	/** C-ECHO main entry.
	 * @param args Program arguments. */
	public static void main(String[] args) {
		System.out.println("EchoTool started.");
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.TRACE);
		String tc = null;
		String callingAET = "STORESCU";
		int msgCount = 1;
		for (int i = 0; i < args.length; i++) {
			String param = args[i];
			if ("-c".equals(param)) {
				// A flag given as the last argument makes args[++i] throw
				// ArrayIndexOutOfBoundsException.
				tc = args[++i];
			}
			else if ("-b".equals(param)) {
				callingAET = args[++i];
			}
			else if ("-mId".equals(param)) {
				msgCount = Integer.parseInt(args[++i]);
			}
		}
		Device device = new Device("storescu");
		Connection conn = new Connection();
		device.addConnection(conn);
		ApplicationEntity ae = new ApplicationEntity(callingAET);
		device.addApplicationEntity(ae);
		ae.addConnection(conn);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		ScheduledExecutorService scheduledExecutorService = Executors
			.newSingleThreadScheduledExecutor();
		device.setExecutor(executorService);
		device.setScheduledExecutor(scheduledExecutorService);
        // Expects -c as AET@host:port; without -c, tc is null and split throws. A value without
        // '@' lands in remote[0], leaving remote[1] null.
        String[] remote = split(tc, '@', 0);
        if (remote[1] == null) {
			throw new RuntimeException("Missing AET: "+tc);
        }
        String[] hp = split(remote[1], ':', 0);
        if (hp[1] == null) {
			throw new RuntimeException("Missing Host: "+remote[1]);
        }
		Connection remoteConn = new Connection();
		remoteConn.setHostname(hp[0]);
		remoteConn.setPort(Integer.parseInt(hp[1]));
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCallingAET(callingAET);
		rq.setCalledAET(remote[0]);
		// Verification SOP class with implicit VR little endian.
		rq.addPresentationContext(new PresentationContext(1,
			UID.Verification, new String[] { UID.ImplicitVRLittleEndian }));
		Association as = null;
		try {
            as = ae.connect(remoteConn, rq);
			// The echo in cEcho draws one more ID itself, so only msgCount - 1 are skipped here,
			// capped at 100. Example: -mId 5 skips 4 IDs and the echo uses the fifth one drawn; 0
			// or less skips none.
			msgCount = Math.min(msgCount - 1, 100);
			for (int i = 0; i < msgCount; ++i) {
				as.nextMessageID();
			}
			EchoResult re = cEcho(as);
			System.out.println("SENDING-CMD:");
			System.out.println(re.cechorq);
			DimseRSP rsp = re.rsp;
			// The command of the response is only read after next() has advanced to it.
			rsp.next();
			System.out.println("RECEIVED-CMD:");
			System.out.println(rsp.getCommand());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			try {
				if (as != null) {
					// Release first so the peer can answer the release before the socket is
					// awaited.
					as.release();
					as.waitForSocketClose();
				}
			}
			catch (Throwable t2) {
				t2.printStackTrace();
			}
		}
		// Both executors use non-daemon threads, so without shutdown the JVM would not exit.
		executorService.shutdown();
		scheduledExecutorService.shutdown();
		System.out.println("EchoTool finished.");
	}
	
	/** Stores result of echo. */
	protected static class EchoResult {
		/** Echo request as sent. */
		public Attributes cechorq;

		/** The dimse rsp future. */
		public FutureDimseRSP rsp;
		
		/** Creates echo result.
		 * @param cechorq The echo request as sent.
		 * @param rsp The dimse rsp future.
		 */
		public EchoResult(Attributes cechorq, FutureDimseRSP rsp) {
			this.cechorq = cechorq;
			this.rsp = rsp;
		}
	}
	
    /** sends and creates the echo command
     * @throws Exception . */
    private static EchoResult cEcho(Association as) throws Exception {
        String cuid = UID.Verification;
        FutureDimseRSP rsp = new FutureDimseRSP(as.nextMessageID());
        PresentationContext pc = as.pcFor(cuid, null);
        Attributes cechorq = Commands.mkCEchoRQ(rsp.getMessageID(), cuid);
        as.invoke(pc, cechorq, null, rsp, as.getConnection().getSendTimeout(), as.getConnection().getResponseTimeout());
        return new EchoResult(cechorq, rsp);
    }

    /** Splits <code>s</code> into a [before,after] pair around delim.
     * If delim is not found s is treated as before/after (depending on def)
     * part and [before,after] pair contains [null] at other position.
     * @param s The string to be split.
     * @param delim The delimiter to be used. (e.g. ':')
     * @param def Used if no delimiter is found. (0 means 's' is before, otherwise 's' is after) */
    private static String[] split(String s, char delim, int def) {
        // Splits at the first delim only. Example: "a:b:c" with ':' gives ["a", "b:c"].
        String[] s2 = new String[2];
        int pos = s.indexOf(delim);
        if (pos != -1) {
            s2[0] = s.substring(0, pos);
            s2[1] = s.substring(pos + 1);
        }
        else {
            s2[def] = s;
        }
    	return s2;
	}
}
