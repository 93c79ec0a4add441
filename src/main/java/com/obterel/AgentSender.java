/*
 * Sends one text command as a UDP datagram to a given host and port, encoding it with the
 * platform's default charset.
 */
package com.obterel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AgentSender {

	private DatagramSocket socket = null;
	public AgentSender() {
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			System.err.println("Could not create datagram socket.");
		}
	}
	
	public void sendCommand(String ip, int port, String command) {

		if (socket == null || command == null)
			return;

		try {
			byte buf[] = command.getBytes();
			InetAddress address = InetAddress.getByName(ip);
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address,
					port);

			socket.send(packet);
			System.out.println("<<<--- Inform windows launcher to close the cc agent, command: "+command.trim());

		} catch (IOException e) {
			e.printStackTrace();
		}
		// The socket is closed after every attempt, so each instance serves a single send.
		socket.close();
	}
}
