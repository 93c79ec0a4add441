/*
 * Drives LaunchApplet end to end on ports picked at run time: start() feeds it parameters through
 * a stub made with java.lang.reflect.Proxy and runs init(), the forwarding server and header
 * helpers come from ProxyServerTest, and a loopback UDP socket receives what the applet sends to
 * LAUNCHERPORT. The tests check that a datagram on AGENTPORT stops the proxy without any reply to
 * the launcher, while destroy() sends "CloseAgent".
 */
package com.obterel;

import static com.obterel.ProxyServerTest.*;
import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.Test;

public class LaunchAppletTest {

	/**
	 * Binding port 0 lets the system choose a free port; closing the socket at once leaves that
	 * number for the applet to bind.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the applet as the browser's plug-in does, with a stub that answers its parameters. */
	static LaunchApplet start(Map<String, String> params) {
		LaunchApplet applet = new LaunchApplet();
		// Every stub call is answered with params.get(a[0]); the shown init() only calls
		// getParameter, so no other stub method is reached here.
		applet.setStub((AppletStub) java.lang.reflect.Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
				new Class[] { AppletStub.class }, (p, m, a) -> params.get(a[0])));
		applet.init();
		return applet;
	}

	static void sendCloseCommand(int iAgentPort) throws Exception {
		try (DatagramSocket ds = new DatagramSocket()) {
			// The test expects any one-byte datagram on AGENTPORT to count as the launcher's close
			// request.
			ds.send(new DatagramPacket(new byte[] { 'x' }, 1, InetAddress.getByName("127.0.0.1"), iAgentPort));
		}
	}

	@Test(timeout = 15000)
	public void launcherCloseEndsProxyAndDestroyTellsLauncher() throws Exception {
		ServerSocket fs = forwardingServer();
		DatagramSocket launcher = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// One second bounds each receive, so a datagram that never comes shows up as
		// SocketTimeoutException, not a hang.
		launcher.setSoTimeout(1000);
		int proxyPort = freePort(), agentPort = freePort();
		LaunchApplet applet = start(Map.of("SubURL", subURL(1, "192.0.2.1", fs.getLocalPort()), "PORT", "" + proxyPort,
				"AGENTPORT", "" + agentPort, "LAUNCHERPORT", "" + launcher.getLocalPort()));

		Socket user = new Socket("127.0.0.1", proxyPort);
		user.getOutputStream().write("x".getBytes());
		String header = "VCT=1;DIP=192.0.2.1;DPT=5900;";
		assertEquals(header + "x", read(fs.accept(), header.length() + 1));

		sendCloseCommand(agentPort);
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		// A close from the launcher side must send nothing back, as CloseAgent(null) does, and
		// must stop the proxy listening.
		assertThrows(SocketTimeoutException.class, () -> launcher.receive(packet));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", proxyPort));

		applet.destroy();
		launcher.receive(packet);
		assertEquals("CloseAgent", new String(packet.getData(), 0, packet.getLength()));
	}

	@Test(timeout = 40000)
	public void launcherCloseInSpecialCaseKeepsProxyClosed() throws Exception {
		int agentPort = freePort();
		LaunchApplet applet = start(Map.of("SubURL", subURL(1, "192.0.2.1", freePort()), "PORT", "-1",
				"AGENTPORT", "" + agentPort, "LAUNCHERPORT", "" + freePort()));
		sendCloseCommand(agentPort);
		// Twenty-one seconds passes the twenty idle seconds after which a ProxyServer started with
		// port -1 relaunches from SubURL, so the refusal shows that the launcher's close also
		// stops that relaunch.
		Thread.sleep(21000);
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", applet.proxyServer.proxyport));
	}
}
