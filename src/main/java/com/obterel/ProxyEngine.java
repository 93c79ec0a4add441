/*
 * Runs a single-threaded NIO relay on a random loopback port. Each accepted connection is paired
 * with a new connection to the server at szFSIP:iFSPT, and bytes read from either side are written
 * to the other. A header of key=value fields describing the device goes ahead of the first data
 * from the side the pair reports as its server side. channels maps both channels of a pair to one
 * SocketPair, and the handlers and close are synchronized so close never runs in the middle of a
 * transfer.
 */
package com.obterel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ProxyEngine implements Runnable {
    boolean debugmode = false;
    InetAddress bindaddr; // Local InetAddress to listen on

    Vector sscs = new Vector(); // Server socket channels
    Vector sss = new Vector(); // Server sockets
    Selector selector;
    HashMap channels = new HashMap();
    
    static final int BUFFER_SIZE = 4096;
    

    int iVCT;
    String szDIP = "";
    int iDPT;
    String szFSIP = "";
    int iFSPT;
    String szSSIP = "";
    int iSSPT;
    byte mngip[];
    int mngport;
    byte proxyip[];
    int proxyport = -1;
    ByteBuffer devinfobuf;

    /**
     * Returns the listening port, or -1 if a host does not resolve or the listener cannot be set
     * up. iVCT 1 gives the device fields, iVCT 2 adds the second server's fields, and any other
     * value leaves the header empty.
     */
    int init (int iVCT,
		String szDIP,
		int iDPT,
		String szFSIP,
		int iFSPT,
		String szSSIP,
		int iSSPT,
		String szURL) {
    
    String devinfo = "";

	try {
	    mngip = InetAddress.getByName(szFSIP).getAddress();
	    mngport = iFSPT;
	    
	    this.szDIP = szDIP;
	    this.iDPT = iDPT;
	    this.szFSIP = szFSIP;
	    this.iFSPT = iFSPT;
	    this.szSSIP = szSSIP;
	    this.iSSPT = iSSPT;
	    this.iVCT = iVCT;
	    
	    if(iVCT == 1){
	        devinfo = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";";
	    }else if(iVCT == 2)
	    {
	    	devinfo = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";"+"SSIP="+szSSIP+";"+"SSPT="+iSSPT+";";
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return -1;
	}
	
	// The absolute put(k, ...) leaves position at 0 and limit at capacity, so the whole header is
	// ready to write.
	devinfobuf = ByteBuffer.allocateDirect(devinfo.length());
	devinfobuf.clear();
	
	byte[] bb = devinfo.getBytes();
	  
	for(int k = 0;k<devinfo.length(); k++)
	{
	  devinfobuf.put(k, bb[k]);
	}
	
	try {
	    proxyip = InetAddress.getByName("127.0.0.1").getAddress();
	    proxyport = initServers(proxyip);

	    return proxyport; 

	} catch (Exception e) {
	    e.printStackTrace();
	    return -1;
	}
    }
    
    /**
     * Rebuilds the header from the current fields into the same buffer. clear() resets the
     * position, so a buffer already written out is sent in full again.
     */
    ByteBuffer getDevInfoBuf()
    {
	String devinfo="";
	
	if(iVCT == 1){
		devinfo = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";";
	}else if(iVCT == 2)
	{
    	devinfo = "VCT="+iVCT+";"+"DIP="+szDIP+";"+"DPT="+iDPT+";"+"SSIP="+szSSIP+";"+"SSPT="+iSSPT+";";
	}
	
	devinfobuf.clear();
	
	byte[] bb = devinfo.getBytes();
	
	for(int k = 0;k<devinfo.length(); k++)
	{
	  devinfobuf.put(k, bb[k]);
	}
	
	
	return devinfobuf;
    }


    int initServers(byte[] ip) throws IOException {
	
        selector = Selector.open();
        
        ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        ServerSocket ss = ssc.socket();

        bindaddr = InetAddress.getByAddress(ip);
        
        int port;
        
	do
	{
	    // Math.random() is below 1, so port falls between 2048 and 65047. Any candidate that the
	    // check reports busy is drawn again.
	    port = 2048 + (int) (Math.random () * 63000);
	} while (listenPortConflictCheck("" + port));
	
	InetSocketAddress isa = new InetSocketAddress(bindaddr, port);
	
	ss.bind(isa);
        
        ssc.register(selector, SelectionKey.OP_ACCEPT);
        
        sscs.add(ssc);
        sss.add(ss);
        
        return port;
    }
    
    
    /**
     * Returns true when a ServerSocket cannot be opened on the port on all addresses, which is
     * taken to mean the port is in use. A port that does open is closed again at once.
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
    

    SocketChannel createClientChannel() {
    	
      try {
		  InetAddress ia = InetAddress.getByAddress(mngip);
		  InetSocketAddress isa = new InetSocketAddress(ia, mngport);
		  
		  return SocketChannel.open(isa);
		  
      } catch (Exception e) {
		  e.printStackTrace();
      }

      return null;
    }
    
    
    synchronized void processAccept(SelectionKey key) {
		ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
		try {
		    SocketChannel sc = ssc.accept();  
		    int index = sscs.indexOf(ssc);
		    sc.socket().setReceiveBufferSize(BUFFER_SIZE);
		    // Each side gets a send buffer twice the size of its receive buffer, 8192 against
		    // 4096, the same size as the relay buffer.
		    sc.socket().setSendBufferSize(BUFFER_SIZE * 2);
		    
		    sc.configureBlocking(false);
		
		    sc.register(selector, SelectionKey.OP_READ);
		
		    // createClientChannel connects in blocking mode, so the selector thread waits here
		    // until the connect succeeds or fails.
		    SocketChannel sc2 = createClientChannel();
		    // Without the forwarding server the client is closed, which also cancels its key.
		    if (sc2 == null) {
				sc.close();
				return;
		    }
		    sc2.socket().setReceiveBufferSize(BUFFER_SIZE);
		    sc2.socket().setSendBufferSize(BUFFER_SIZE * 2);
		
		    sc2.configureBlocking(false);
		    sc2.register(selector, SelectionKey.OP_READ);
		
		    SocketPair socketpair = new SocketPair(index);
		    socketpair.registerChannels(sc, sc2);
		    
		    channels.put(sc, socketpair);
		    channels.put(sc2, socketpair);
		    
		} catch (IOException e) {
		    e.printStackTrace();
		}
    }

    /**
     * One transfer buffer serves every channel. This works because the handlers are synchronized
     * and run on the selector thread, and the buffer is cleared at the start of each read.
     */
    private ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE * 2);

    synchronized void processRead(SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		SocketPair pair = (SocketPair) channels.get(sc);
		
		if (pair == null) return;
		buffer.clear();
		
		try { 
		    int len = sc.read(buffer); 

		    buffer.flip();
		
		    if (debugmode) {
			System.out.println("Received data:");
			printDebugInfo(buffer);
		    }
		
		    if (len < 0) {
				if (debugmode) System.out.println("Proxy Closed");
				key.cancel();
				closePair(pair);
				return;
		    }
		    // When nothing was read, remaining() is 0, so the write step below is skipped.
		    if (len == 0) {
				if (debugmode) System.out.println("No data to read.");
		    }
		
		    SocketChannel sc2 = pair.getPair(sc);
		    if (sc2 == null) {
				if (debugmode) System.out.println("Failed to find the socket pair.");
				return;
			    }
		
		    // A non-blocking write may take only part of the buffer. The rest waits on sc2's key
		    // for processWrite, and sc is not read until it has been sent.
		    if (running && buffer.remaining() > 0) {
				if (pair.isServerSC(sc)) {
				    // Only data from the side that isServerSC picks out gets the header, and only
				    // on that side's first read after the pair is made.
				    boolean firstpack = pair.isFirstPackage(sc);
		
				    if (firstpack) { 
				    	
				    	if (debugmode) printDebugInfo( getDevInfoBuf() );
						
						len = sc2.write(getDevInfoBuf());
						pair.setFirstPackage(false);
				    }
				}
		
				if (debugmode) printDebugInfo(buffer);
				len = sc2.write(buffer);
				// Example: if 8192 bytes are read and the write takes 5000, the other 3192 are
				// copied into rest, because the shared buffer is cleared on the next read.
				if (buffer.remaining() > 0) {
					ByteBuffer rest = ByteBuffer.allocate(buffer.remaining());
					rest.put(buffer).flip();
					key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
					SelectionKey key2 = sc2.keyFor(selector);
					key2.interestOps(key2.interestOps() | SelectionKey.OP_WRITE).attach(rest);
				}
		    }
		
		} catch (IOException e) {
		    key.cancel();
		    closePair(pair);
		}
    }

    /**
     * Sends what processRead left on this channel's key; once all is sent, its peer is read again.
     */
    synchronized void processWrite(SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		SocketPair pair = (SocketPair) channels.get(sc);
		
		if (pair == null) return;
		// rest is the heap copy that processRead attached. If this write still leaves bytes,
		// OP_WRITE stays set and the next writable event carries on.
		ByteBuffer rest = (ByteBuffer) key.attachment();
		
		try {
		    sc.write(rest);
		    if (rest.remaining() == 0) {
				key.attach(null);
				key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				// The peer gets OP_READ back only once rest is drained, which keeps its later
				// bytes in order behind the pending ones.
				SelectionKey key2 = pair.getPair(sc).keyFor(selector);
				key2.interestOps(key2.interestOps() | SelectionKey.OP_READ);
		    }
		} catch (IOException e) {
		    key.cancel();
		    closePair(pair);
		}
    }

    /**
     * Removing both map entries makes any event still queued for either channel find no pair and
     * return early.
     */
    void closePair(SocketPair pair) {
		if (pair != null) {
		    channels.remove(pair.sc1);
		    channels.remove(pair.sc2);
		    pair.close();
		}
    }

    /**
     * Clearing running ends run() after its current pass.
     */
    synchronized void close() {
		running = false;
		try {
		    Object[] pairs = channels.values().toArray();
		    for (int i = 0;i < pairs.length; i++) {
		    	((SocketPair) pairs[i]).close();
		    }
		    
		    Object[] s = sscs.toArray();
		    for (int i = 0;i < s.length; i++) {
				ServerSocketChannel sc = (ServerSocketChannel) s[i];
				sc.close();
		    }
		
		    channels.clear();
		    // Closing the selector wakes a select() blocked in run, after which run ends.
		    selector.close();
		
		    sscs.clear();
		    sss.clear();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    
    /**
     * Prints each remaining byte as one char. flip then sets limit to the old position and
     * position to 0, so a buffer read from 0 is left as it was: 20 bytes end at position 20, and
     * flip restores 0 to 20.
     */
    void printDebugInfo(ByteBuffer buf) {
    if (debugmode) {
	byte [] b = new byte[8192];
	int i = 0;
	String text = "";
	while (buf.hasRemaining() ) {
	    b[i] = buf.get();
	    
	    text += (char)b[i];
	
	    i++;
	}
	System.out.println(text);
	buf.flip();
    }
    }


    boolean running = false; 
    public void run() {
        running = true;
        while (running) {
            int num = 0;
            try {
            num = selector.select();
            } catch (IOException e) {
            	e.printStackTrace(); 
            	continue;
            }

            if (num == 0) continue;
           
            Set keys = selector.selectedKeys();
            Iterator it = keys.iterator();
            while (running && it.hasNext()) {
                SelectionKey key = (SelectionKey) it.next();  
                it.remove();
                
                if (!key.isValid()) {
                    key.cancel();
                    continue;
                }
                
                try {
                    if (key.isAcceptable()) {
                        processAccept(key);
                        continue;
                    }
                    // Writable is checked before readable, so a pending remainder is sent first. A
                    // key that is also readable is read on a later pass, since its readiness
                    // persists.
                    if (key.isWritable()) {
                        processWrite(key);
                        continue;
                    }
                    if(key.isReadable()) {
                        processRead(key);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    // An exception abandons the rest of this pass. keys.clear() drops the
                    // remaining keys, and any that are still ready are selected again next time.
                    break;
                }
            }
            keys.clear();
        }
    }
}
