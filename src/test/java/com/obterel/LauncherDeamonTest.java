/*
 * Checks LauncherDeamon directly: OpenExe gives 1 when the command starts and -1 when it cannot,
 * and run() fetches a page from port 80 on loopback, saves it to c:\Temp\myfile.htm and ends after
 * Stop().
 */
package com.obterel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class LauncherDeamonTest {

	@Test
	public void openExeTellsWhetherTheCommandRan() {
		LauncherDeamon deamon = new LauncherDeamon();
		assertEquals(1, deamon.OpenExe("vmconnect 127.0.0.1 xp-sp2"));
		assertEquals(-1, deamon.OpenExe("no-such-command-here"));
	}

	/** www.google.ca is 127.0.0.1 here (jdk.net.hosts.file), so the page comes from this test. */
	@Test(timeout = 10000)
	public void savesThePageAndStopEndsRun() throws Exception {
		File saved = new File("c:\\Temp\\myfile.htm");
		saved.delete();
		LauncherDeamon deamon = new LauncherDeamon();
		Thread thread = new Thread(deamon);
		try (ServerSocket web = new ServerSocket(80, 0, InetAddress.getByName("127.0.0.1"))) {
			thread.start();
			Socket sock = web.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			assertEquals("GET / HTTP/1.1", in.readLine());
			while (!in.readLine().isEmpty());
			sock.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\npage".getBytes());
			sock.close();
		}
		// The pause gives run() time to write the file before Stop(); join then shows the thread
		// ended.
		Thread.sleep(1500);
		deamon.Stop();
		thread.join(3000);
		assertFalse(thread.isAlive());
		assertTrue(new String(Files.readAllBytes(saved.toPath())).endsWith("\r\n\r\npage"));
		saved.delete();
	}
}
