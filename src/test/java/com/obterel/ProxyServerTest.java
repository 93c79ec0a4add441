/*
 * Holds the helpers the other proxy tests import (subURL, read, forwardingServer) and checks
 * ProxyServer: the header then relaying both ways, one usermap entry per live user, a relaunch
 * from SubURL after twenty idle seconds when started with port -1, end of stream when the
 * forwarding server refuses, and close() ending users and listening.
 */
package com.obterel;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxyServerTest {

	/**
	 * For VCT 3 the header also carries MSIP and MSPT, init's eighth and ninth arguments.
	 */
	static final String HEADER3 = "VCT=3;DIP=192.0.2.1;DPT=5900;SSIP=192.0.2.2;SSPT=3389;MSIP=192.0.2.3;MSPT=8443;";

	/** The applet's SubURL: fields joined by char 8, forwarding server on 127.0.0.1:iFSPT. */
	static String subURL(int iVCT, String szDIP, int iFSPT) {
		// Positions match what LaunchApplet.init reads: 0 console URL, 6 VCT, 10 and 11 forwarding
		// server, 12 and 13 SSIP/SSPT, 14 and 15 MSIP/MSPT, 16 DIP, 17 DPT; init reads none of the
		// empty fields.
		String[] pa = {"http://console/", "", "", "", "", "", ""+iVCT, "", "", "", "127.0.0.1", ""+iFSPT, "192.0.2.2", "3389", "192.0.2.3", "8443", szDIP, "5900"};
		return String.join(""+(char)8, pa);
	}

	static String read(Socket sock, int n) throws IOException {
		// readNBytes blocks until n bytes or end of stream, so a shorter string means the peer
		// closed early.
		return new String(sock.getInputStream().readNBytes(n));
	}

	static ServerSocket forwardingServer() throws IOException {
		// Port 0 lets the system choose the port, and backlog 0 takes the default.
		return new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
	}

	ProxyServer start(int iFSPT, int iPort) {
		ProxyServer ps = new ProxyServer();
		// The tests pass 0 as iPort and then connect to ps.proxyport, so that field holds the port
		// really bound.
		ps.init(3, "192.0.2.1", 5900, "127.0.0.1", iFSPT, "192.0.2.2", 3389, "192.0.2.3", 8443, "http://console/", iPort);
		new Thread(ps).start();
		return ps;
	}

	@Test(timeout = 10000)
	public void relaysUserToForwardingServerAfterHeader() throws Exception {
		ServerSocket fs = forwardingServer();
		ProxyServer ps = start(fs.getLocalPort(), 0);
		Socket user = new Socket("127.0.0.1", ps.proxyport);
		user.getOutputStream().write("hello".getBytes());
		Socket srv = fs.accept();
		assertEquals(HEADER3 + "hello", read(srv, HEADER3.length() + 5));
		srv.getOutputStream().write("world".getBytes());
		assertEquals("world", read(user, 5));
		user.close();
		assertEquals(-1, srv.getInputStream().read());
		srv.close();
		// The pause lets the ended user's threads leave usermap, so after one new user connects
		// the map holds one entry, not two.
		Thread.sleep(200);
		new Socket("127.0.0.1", ps.proxyport);
		fs.accept();
		assertEquals(1, ps.usermap.size());
		ps.close();
	}

	@Test(timeout = 40000)
	public void relaunchesFromSubURLAfterTwentyIdleSeconds() throws Exception {
		ServerSocket fs = forwardingServer(), first = forwardingServer();
		ProxyServer ps = new ProxyServer();
		ps.setSubURL(subURL(1, "192.0.2.9", fs.getLocalPort()));
		int port = ps.init(3, "192.0.2.1", 5900, "127.0.0.1", first.getLocalPort(), "192.0.2.2", 3389, "192.0.2.3", 8443, "http://console/", -1);
		new Thread(ps).start();
		Socket early = new Socket("127.0.0.1", port);
		early.getOutputStream().write("a".getBytes());
		Socket earlySrv = first.accept();
		assertEquals(HEADER3 + "a", read(earlySrv, HEADER3.length() + 1));
		Thread.sleep(21000);
		Socket user = new Socket("127.0.0.1", port);
		user.getOutputStream().write("x".getBytes());
		String header = "VCT=1;DIP=192.0.2.9;DPT=5900;";
		assertEquals(header + "x", read(fs.accept(), header.length() + 1));
		// The early connection must keep relaying across the relaunch.
		early.getOutputStream().write("b".getBytes());
		assertEquals("b", read(earlySrv, 1));
		ps.close();
	}

	@Test(timeout = 10000)
	public void closesUserWhenForwardingServerRefuses() throws Exception {
		ServerSocket fs = forwardingServer();
		fs.close();
		ProxyServer ps = start(fs.getLocalPort(), 0);
		Socket user = new Socket("127.0.0.1", ps.proxyport);
		assertEquals(-1, user.getInputStream().read());
		ps.close();
	}

	@Test(timeout = 10000)
	public void closeRefusesNewUsersAndClosesConnectedOnes() throws Exception {
		ServerSocket fs = forwardingServer();
		ProxyServer ps = start(fs.getLocalPort(), 0);
		Socket user = new Socket("127.0.0.1", ps.proxyport);
		user.getOutputStream().write("x".getBytes());
		read(fs.accept(), HEADER3.length() + 1);
		ps.close();
		// close() must end connected users with end of stream and stop listening.
		assertEquals(-1, user.getInputStream().read());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", ps.proxyport));
	}
}
