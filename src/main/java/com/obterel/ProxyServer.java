/*
 * Listens on a loopback TCP port and hands each accepted connection to a new ProxyUser on its own
 * thread, with the forwarding server address and a header built from the device fields. usermap
 * keeps each user's socket, so close() can shut the listener and then every user socket. When
 * started with port -1, the listener gives up after a 20-second wait with no connection. It is
 * then rebuilt on the same port from fields parsed out of the string set by setSubURL.
 */
package com.obterel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyServer implements Runnable {
	
	static final int SOCKETBUFFERSIZE = 4096; // unit: byte
	
	HashMap usermap = new HashMap();
	
	int iVCT;
    String szDIP = "";
    int iDPT;
    String szFSIP = "";
    int iFSPT;
    String szSSIP = "";
    int iSSPT;
    String szMSIP = "";
    int iMSPT;
    String szURL = "";
    String szSubURL = "";
    String szProHeadText = "";
    
    int proxyport = -1;

    boolean specialCase = false;
    boolean secondlaunch = false;
    ServerSocket ssocket;
    
    public void setSubURL(String url) {
    	szSubURL = url;
    }
	
	/**
	 * A positive iPort is used as given, while 0 and -1 draw a random free port, and -1 also turns
	 * on the timeout relaunch. The header lists more servers as iVCT goes from 1 to 3 and stays
	 * empty otherwise. Returns the bound port or -1.
	 */
	public int init (int iVCT,
			String szDIP,
			int iDPT,
			String szFSIP,
			int iFSPT,
			String szSSIP,
			int iSSPT,
			String szMSIP,
			int iMSPT,
			String szURL,
			int iPort) {

		try {

		this.szDIP = szDIP;
		this.iDPT = iDPT;
		this.szFSIP = szFSIP;
		this.iFSPT = iFSPT;
		this.szSSIP = szSSIP;
		this.iSSPT = iSSPT;
		this.iVCT = iVCT;
		this.szMSIP = szMSIP;
		this.iMSPT = iMSPT;
		this.szURL = szURL;
		
		if(iPort > 0)
		{
			proxyport = iPort;
		} else if (iPort == -1)
		{
			specialCase = true;
		}
		if(iVCT == 1){
			szProHeadText = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";";	    	
	        }else if(iVCT == 2)
	        {
	        	szProHeadText = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";"+"SSIP="+szSSIP+";"+"SSPT="+iSSPT+";";
	        }
	        else if(iVCT == 3)
	        {
	        	szProHeadText = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";"+"SSIP="+szSSIP+";"+"SSPT="+iSSPT+";"+"MSIP="+szMSIP+";"+"MSPT="+iMSPT+";";
	        }
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
		
		if (iPort == -1 || iPort == 0)
	    	proxyport = getProxyListenPort();
		
		try {
			// Backlog 0 means the default queue length, and binding to the loopback address
			// accepts only local connections.
			ssocket = new ServerSocket(proxyport, 0, InetAddress.getByName("127.0.0.1"));
		}
		catch (IOException e) 
		{
			System.out.println("Proxy create server socket exception, port=" + proxyport + ". Message: " + e.getMessage());
		    return -1;
		}
		
	    return proxyport;
    }
	
	
	int getProxyListenPort ()
    {
		int port;
	
		do
		{
		    // Math.random() is below 1, so port falls between 2048 and 65533.
		    port = 2048 + (int) (Math.random () * 63486);
		} while (listenPortConflictCheck ("" + port));
	
		return port;
    }
    
    
    /**
     * Returns true when a ServerSocket cannot be opened on the port on all addresses, which is
     * taken to mean the port is busy.
     */
    public boolean listenPortConflictCheck (String port)
    {
    	try
    	{
	    	ServerSocket ssocket = new ServerSocket (Integer.parseInt (port));
	    	ssocket.close ();
    	}
    	catch (IOException e)
    	{
    	    return true;
    	}
    	
    	return false;
    }

	/**
	 * Synchronized with close(), so a connection accepted while close() runs finds the listener
	 * closed and is dropped instead of being added to usermap.
	 */
	synchronized void doAccept (Socket sock) throws IOException {
		
		if (ssocket.isClosed()){
			sock.close();
			return;
		}
	
		sock.setReceiveBufferSize(SOCKETBUFFERSIZE);
		sock.setSendBufferSize(SOCKETBUFFERSIZE);
		sock.setTcpNoDelay(true);
	
		ProxyUser user = new ProxyUser();
		user.init (sock, szFSIP, iFSPT, szProHeadText);
		// A user closes its socket when it ends, so closed ones are dropped here.
		usermap.keySet().removeIf(s -> ((Socket) s).isClosed());
		usermap.put(sock, user);
		new Thread(user).start();
	}	
	
	public void run() {
		
		try {
			while(true) {
				
				// A SocketTimeoutException is an IOException, so a timeout lands in the catch
				// below; only a timeout relaunches, a close() ends run().
				if (specialCase)
					ssocket.setSoTimeout(20000);
				
				Socket asocket = ssocket.accept();
               
				doAccept(asocket);
             }
         } catch (IOException e) {
        	 
        	 if (specialCase && e instanceof SocketTimeoutException) {
        		 try { ssocket.close(); } catch (IOException e1) {}
        		 specialCase = false;
        		 secondlaunch = true;
        		 // Fields are separated by char 8. Indexes 0 and 6 to 17 are read, so at least 18
        		 // fields are needed. Passing proxyport rebinds the port chosen first, now with no
        		 // timeout. Only the listening socket was closed, so connected users go on.
        		 String[] pa = szSubURL.split(""+(char)8);
        		 init(Integer.parseInt(pa[6]), pa[16], Integer.parseInt(pa[17]), pa[10],Integer.parseInt(pa[11]), pa[12], Integer.parseInt(pa[13]), pa[14],Integer.parseInt(pa[15]), pa[0], proxyport);
        	 }
        		 
        		 
        	 System.out.println("Proxy service was closed, port=" + proxyport + ". Message: " + e.getMessage());
        	 
        	 // After a relaunch, the new listener accepts with no timeout until close() or an
        	 // error ends it. If that init failed, ssocket is still the closed listener, so accept
        	 // throws at once and run returns.
        	 if (secondlaunch) {
        		 try {
        			 while(true) {

        				 Socket asocket = ssocket.accept();
        				 doAccept(asocket);
        			 }

        		 } catch (IOException e1) {
        			 e1.printStackTrace();
        		 }
        	 }

        	 return;
         }
	}
	
	/**
	 * Closing the listener makes the accept() blocked in run throw, so run returns. Each user
	 * socket in usermap is then closed.
	 */
	public synchronized void close() {
		try {
			System.out.println("Listening socket was closed, port=" + proxyport);
			ssocket.close();
			
	        Set ds = usermap.entrySet();
	        Iterator itr = ds.iterator();
	        int i = 0;
	        while(itr.hasNext())
	        {
	            Map.Entry entry = (Map.Entry) itr.next();
	            
				Socket usersocket = (Socket)entry.getKey();
	           
				usersocket.close();
				
				i++;
				
				System.out.println("Closed the user socket " + i);
	        
	        }
		}catch (IOException e) {
			System.out.println("Proxy service close error, port=" + proxyport + ". Message: " + e.getMessage());
		}
	
	}	
}
