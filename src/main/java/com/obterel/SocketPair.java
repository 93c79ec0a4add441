package com.obterel;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * The two channels ProxyEngine relays between: sc1 accepted on the listening channel at index in
 * sscs, sc2 connected to the forwarding server. The header goes to sc2 once, before sc1's first
 * bytes.
 */
public class SocketPair {

	int index;
	SocketChannel sc1 = null;
	SocketChannel sc2 = null;
	boolean firstPackage = true;

	SocketPair(int index) {
		this.index = index;
	}

	public void registerChannels(SocketChannel sc, SocketChannel sc2) {
		sc1 = sc;
		this.sc2 = sc2;
	}

	public SocketChannel getPair(SocketChannel sc) {
		if (sc == sc1)
			return sc2;
		if (sc == sc2)
			return sc1;
		return null;
	}

	public boolean isServerSC(SocketChannel sc) {
		return sc == sc1;
	}

	public boolean isFirstPackage(SocketChannel sc) {
		return firstPackage;
	}

	public void setFirstPackage(boolean first) {
		firstPackage = first;
	}

	public void close() {
		try {
			sc1.close();
		} catch (IOException e) {
		}
		try {
			sc2.close();
		} catch (IOException e) {
		}
	}
}
