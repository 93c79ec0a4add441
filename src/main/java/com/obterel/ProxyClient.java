/*
 * Relays one connection's downlink. init connects to the given server and returns that socket's
 * output stream. run, on its own thread, copies everything the server sends into the user's stream
 * until the server closes or a write fails. It then sends end-of-stream to the user socket and
 * sets uplinkDone, which isClientDone reports under lockClient.
 */
package com.obterel;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ProxyClient implements Runnable {

	static final int SOCKETBUFFERSIZE = 4096; // unit: byte
	
	Object lockClient = new Object();
	Socket userSocket = null;

	int myProxyID = 0;
	/**
	 * Starts true and turns false only after a successful connect, so isClientDone reports true
	 * both before init and after run ends.
	 */
	boolean uplinkDone = true;
	
	Socket mysocket;
	DataInputStream mydin;
	OutputStream myos; // to proxy server
	OutputStream useros; // pass down from ProxyUser
	byte[] buffer; // reuse a single transfer buffer
	
	ProxyUser proxyuser;
	boolean bconnect = false;
	int localPort;

	public OutputStream init(ProxyUser pUser, OutputStream os, String host, int port, String szInit) {
		
		proxyuser = pUser;
		useros = os;
	
		try {
			mysocket = new Socket (host, port);
			mysocket.setTcpNoDelay(true);
			mysocket.setReceiveBufferSize(SOCKETBUFFERSIZE);
			mysocket.setSendBufferSize(SOCKETBUFFERSIZE);
			mydin = new DataInputStream(new BufferedInputStream(mysocket.getInputStream()));
			myos = mysocket.getOutputStream();
			buffer = new byte[SOCKETBUFFERSIZE];
			localPort = mysocket.getLocalPort();
		} catch (Exception e) {
			System.err.println(e);
			mysocket = null;
			bconnect = false;
			return null;
		}

		bconnect = true;
		synchronized (lockClient) {
			uplinkDone = false;
		}
		
		return myos;
	}
	
	public void setUserSocket(Socket usrSocket) {
		synchronized (lockClient) {
			userSocket = usrSocket;
		}
	}
	
	public void setProxyID(int id) {
		synchronized (lockClient) {
			myProxyID = id;
		}
	}

	public Socket getSocket() {
		synchronized (lockClient) {
			return mysocket;
		}
	}
	
	boolean isClientDone() {
		synchronized (lockClient) {
			return uplinkDone;
		}
	}
	
	public synchronized int sendData(byte[] inbuf, int pos, int len ) {

		if (useros == null) {
			System.out.println("    Proxy #"+myProxyID+": no downlink stream");
			return -1;
		}

		// Holding useros's lock keeps this write whole against any other writer that locks the
		// same stream.
		synchronized(useros) {
			try {
				//write data to the downstream entity 
				useros.write( inbuf, pos, len);
			} catch (IOException e) {
				System.out.println("    Proxy #"+myProxyID+": failed to send to downlink");
				return -1;
			}
		}
		
		return len;
	}

	public void run()
	{
		System.out.println("  Proxy [#"+myProxyID+"] uplink started");
		int len = 0;
		
		do {
			try {
				
				len = mydin.read(buffer);

				if(len <= 0) {
					System.out.println("    Proxy #"+myProxyID+": server socket closed:"+len);
					break;
				}

				if (sendData(buffer, 0, len) < 0) {
					// Once the user side cannot take data, reading from the server stops as well.
					mysocket.shutdownInput();
					break;
				}

			} catch (IOException e) {
				System.out.println("    Proxy #"+myProxyID+": server socket error");
				break;
			}
		} while (true);
		
		try {
			
			// Sends end-of-stream to the user while its socket stays usable for reading.
			if (userSocket != null)
				userSocket.shutdownOutput();
		} catch (IOException e) {
		}

		synchronized (lockClient) {
			uplinkDone = true;
		}

		System.out.println("  Proxy [#"+myProxyID+"] uplink end");
	}

}
