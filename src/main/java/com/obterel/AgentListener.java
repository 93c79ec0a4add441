/*
 * Waits on a loopback UDP port and, for each datagram received, calls CloseAgent(null) on its
 * LaunchApplet and logs the text. init must bind the socket before run starts, and close() from
 * another thread makes the blocking receive throw, which ends run.
 */
package com.obterel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AgentListener implements Runnable {

	LaunchApplet launchHandle = null;

	DatagramSocket ssocket = null;

	int listenport = 0 ;

	AgentListener(LaunchApplet launcher) {
		launchHandle = launcher;
	}
	
	/**
	 * Returns 0 once bound, or -1 on failure, which leaves ssocket null so that run returns at
	 * once.
	 */
	public int init(int iport) {
		try {
			listenport = iport;
			ssocket = new DatagramSocket(iport, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			System.out.println("AgentListener create server socket exception, port=" + iport);
			return -1;
		}
		System.out.println("AgentListener listening socket was opened, port=" + iport);
		return 0;
	}

	public void close() {
		if(ssocket != null) {
			ssocket.close();
			ssocket = null;
			System.out.println("AgentListener listening socket was closed, port=" + listenport);
		}
	}
	
	@Override
	public void run() {

		while (ssocket != null) {

			try {
				
				byte data[] = new byte[1024];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				ssocket.receive(packet);
				
	            // The content does not change what happens. trim drops the unused zero bytes left
	            // at the end of the 1024-byte array.
	            String command = new String(data);
	            launchHandle.CloseAgent(null);
				System.out.println("--->>> Close cc agent command comes from windows launcher, command: "+command.trim());

			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}



	}

}
