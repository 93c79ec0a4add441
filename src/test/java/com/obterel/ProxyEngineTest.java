/*
 * Runs ProxyEngine against a loopback forwarding server from ProxyServerTest and checks what both
 * ends see: the header once ahead of the client's first bytes, replies passed back, end of stream
 * on either side after a close, and a client dropped when the server refuses. For VCT 2 the header
 * adds SSIP and SSPT; for VCT 1 it has only DIP and DPT.
 */
package com.obterel;

import static com.obterel.ProxyServerTest.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ProxyEngineTest {

	/**
	 * SSIP and SSPT come from init's sixth and seventh arguments.
	 */
	static final String HEADER2 = "VCT=2;DIP=192.0.2.1;DPT=5900;SSIP=192.0.2.2;SSPT=3389;";

	@Test(timeout = 10000)
	public void relaysBothWaysWithHeaderOnce() throws Exception {
		ServerSocket fs = forwardingServer();
		ProxyEngine pe = new ProxyEngine();
		int port = pe.init(2, "192.0.2.1", 5900, "127.0.0.1", fs.getLocalPort(), "192.0.2.2", 3389, "http://console/");
		new Thread(pe).start();
		Socket client = new Socket("127.0.0.1", port);
		client.getOutputStream().write("one".getBytes());
		Socket srv = fs.accept();
		assertEquals(HEADER2 + "one", read(srv, HEADER2.length() + 3));
		client.getOutputStream().write("two".getBytes());
		// The second write must arrive without the header, which SocketPair sends only while
		// firstPackage is set.
		assertEquals("two", read(srv, 3));
		srv.getOutputStream().write("back".getBytes());
		assertEquals("back", read(client, 4));
		client.close();
		// Closing the client must reach the forwarding server as end of stream.
		assertEquals(-1, srv.getInputStream().read());
		pe.close();
	}

	@Test(timeout = 10000)
	public void closeRefusesNewClientsAndEndsConnectedOnes() throws Exception {
		ServerSocket fs = forwardingServer();
		ProxyEngine pe = new ProxyEngine();
		int port = pe.init(1, "192.0.2.1", 5900, "127.0.0.1", fs.getLocalPort(), "", 0, "http://console/");
		new Thread(pe).start();
		Socket client = new Socket("127.0.0.1", port);
		client.getOutputStream().write("x".getBytes());
		// Reading the header and byte proves the pair is set up before close() runs.
		read(fs.accept(), "VCT=1;DIP=192.0.2.1;DPT=5900;x".length());
		pe.close();
		assertEquals(-1, client.getInputStream().read());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
	}

	@Test(timeout = 20000)
	public void peerThatStopsReadingHoldsUpNoOtherClientAndLosesNothing() throws Exception {
		ServerSocket fs = forwardingServer();
		// Accepted sockets take this small receive buffer, so the 64 KiB write backs up quickly
		// while stalledSrv reads nothing.
		fs.setReceiveBufferSize(4096);
		ProxyEngine pe = new ProxyEngine();
		int port = pe.init(1, "192.0.2.1", 5900, "127.0.0.1", fs.getLocalPort(), "", 0, "http://console/");
		new Thread(pe).start();
		String header = "VCT=1;DIP=192.0.2.1;DPT=5900;";
		byte[] data = new byte[1 << 16];
		new Random(1).nextBytes(data);
		Socket stalled = new Socket("127.0.0.1", port);
		Socket stalledSrv = fs.accept();
		new Thread(() -> {
			try {
				stalled.getOutputStream().write(data);
			} catch (IOException e) {
			}
		}).start();
		// With stalled's data backed up in the engine, a new client must still be relayed at once,
		// and afterwards every byte of data must reach stalledSrv in order after the header.
		Thread.sleep(2000);
		Socket client = new Socket("127.0.0.1", port);
		client.getOutputStream().write("x".getBytes());
		assertEquals(header + "x", read(fs.accept(), header.length() + 1));
		assertEquals(header, read(stalledSrv, header.length()));
		assertTrue(Arrays.equals(data, stalledSrv.getInputStream().readNBytes(data.length)));
		pe.close();
	}

	@Test(timeout = 10000)
	public void closesClientWhenForwardingServerRefuses() throws Exception {
		ServerSocket fs = forwardingServer();
		fs.close();
		ProxyEngine pe = new ProxyEngine();
		int port = pe.init(1, "192.0.2.1", 5900, "127.0.0.1", fs.getLocalPort(), "", 0, "http://console/");
		new Thread(pe).start();
		Socket client = new Socket("127.0.0.1", port);
		// With the forwarding server closed, the connect fails and the client sees end of stream
		// instead of waiting.
		assertEquals(-1, client.getInputStream().read());
		pe.close();
	}
}
