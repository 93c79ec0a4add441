package com.obterel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Downlink pump: sends szInit to the forwarding server, then copies bytes from the user socket to
 * it. Its ProxyClient carries the server's bytes back to the user.
 */
public class ProxyUser implements Runnable {

	static final int SOCKETBUFFERSIZE = 4096; // unit: byte

	static Object lockUser = new Object();
	static int proxyCount = 0;

	Socket usersocket;
	String host;
	int port;
	String szInit;

	public void init(Socket sock, String host, int port, String szInit) {
		usersocket = sock;
		this.host = host;
		this.port = port;
		this.szInit = szInit;
	}

	public void run() {
		int myProxyID;
		synchronized (lockUser) {
			myProxyID = ++proxyCount;
		}

		ProxyClient client = new ProxyClient();
		OutputStream os;
		try {
			os = client.init(this, usersocket.getOutputStream(), host, port, szInit);
		} catch (IOException e) {
			os = null;
		}
		if (os == null) {
			System.out.println("    Proxy #"+myProxyID+": failed to connect to " + host + ":" + port);
			try {
				usersocket.close();
			} catch (IOException e) {
			}
			return;
		}
		client.setUserSocket(usersocket);
		client.setProxyID(myProxyID);

		System.out.println("  Proxy [#"+myProxyID+"] downlink started");
		try {
			os.write(szInit.getBytes());
			new Thread(client).start();

			DataInputStream din = new DataInputStream(usersocket.getInputStream());
			byte[] buffer = new byte[SOCKETBUFFERSIZE];
			int len;
			while ((len = din.read(buffer)) > 0) {
				os.write(buffer, 0, len);
			}
			System.out.println("    Proxy #"+myProxyID+": user socket closed:"+len);
		} catch (IOException e) {
			System.out.println("    Proxy #"+myProxyID+": user socket error");
		}

		try {
			// Half-closes toward the server, then waits for the uplink to finish before closing.
			client.getSocket().shutdownOutput();
			while (!client.isClientDone())
				Thread.sleep(10);
		} catch (Exception e) {
		}

		try {
			client.getSocket().close();
			usersocket.close();
		} catch (IOException e) {
		}
		System.out.println("  Proxy [#"+myProxyID+"] downlink end");
	}
}
