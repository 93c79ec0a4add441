/*
 * Runs as a thread that starts an external console program, then downloads one web page over a raw
 * HTTP/1.1 socket into a local file. After that it logs a tick each second until Stop() clears the
 * running flag. bRunning is static and guarded by the static lockProxy, so Stop() on any instance
 * ends the tick loop of every instance.
 */
package com.obterel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class LauncherDeamon implements Runnable {

	public static Object lockProxy = new Object();
	private static volatile boolean bRunning = false;
	
	
	public void Stop() {
		synchronized (lockProxy) {
			bRunning = false;
		}
	}

	public void run() {
		synchronized (lockProxy) {
			bRunning = true;
		}
		
		OpenExe("vmconnect 10.0.90.180 xp-sp2");
		
		SocketChannel channel = null;
		FileOutputStream out = null;
		try
		{
			URL u = new URL( "http://www.google.ca" );
			
			String host = u.getHost( );
			int port = 80;
			
			String file = "/";
			
			SocketAddress remote = new InetSocketAddress( host, port );
			channel = SocketChannel.open( remote );
			
			out = new FileOutputStream( "c:\\Temp\\myfile.htm" );
			FileChannel localFile = out.getChannel( );
			
			String
			request = "GET " + file + " HTTP/1.1\r\n";
			request += "User-Agent: HTTPGrab\r\n";
			request += "Accept: text/*\r\n";
			// Connection: close makes the server end the stream after the response, and that end
			// is what stops the read loop below at -1.
			request += "Connection: close\r\n";
			request += "Host: " + host + "\r\n";
			request += "\r\n";
			System.out.println( "Requesting: " + request );
			
			ByteBuffer header = ByteBuffer.wrap( request.getBytes( "US-ASCII" ) );
			channel.write( header );
			
			ByteBuffer buffer = ByteBuffer.allocate( 8192 );
			while( channel.read(buffer) != -1 )
			{
				// flip exposes only the bytes just read for the file write. clear then frees all
				// 8192 bytes for the next read.
				buffer.flip( );
				localFile.write( buffer );
				buffer.clear( );
			}
			
			System.out.println( "Received: " + localFile.position( ) + " bytes" );
			
			localFile.close( );
			channel.close( );
		}
		catch (Exception e){e.printStackTrace();}				
		finally {
			try { if (out != null) out.close(); if (channel != null) channel.close(); } catch (IOException e) {}
		}
		
		while (bRunning == true) {
			System.out.println("Deamon Tick");
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		}
	}
	
	String command = "";
	int nResult = 0;

	/**
	 * The command goes through the command field because the anonymous action reads it from there.
	 * nResult is set inside the action: 1 once exec starts the process, and -1 on any exception.
	 */
	public int OpenExe(String para) {

		command = para;
		nResult = 1;
		try {

			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {

					try {
						System.out.println(command);
						// exec splits the string on whitespace into the program and its arguments,
						// and the process gets this JVM's environment.
						Runtime.getRuntime().exec(command, null);
						nResult = 1;
					} catch (Exception e) {
						e.printStackTrace();
						nResult = -1;
					}

					return null;
				}
			});
		} catch (Exception e) {
			nResult = -1;
			System.err.println("Excepion in Open HyperV remote console!");
		}
		return nResult;
	}
}
