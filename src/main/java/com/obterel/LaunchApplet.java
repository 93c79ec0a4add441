package com.obterel;

import java.applet.Applet;

/**
 * Loaded by the browser's Java plug-in. init() opens the loopback proxy from the SubURL fields,
 * waits for the windows launcher's close command on AGENTPORT and starts the LauncherDeamon.
 * CloseAgent() ends them all.
 */
public class LaunchApplet extends Applet {

	ProxyServer proxyServer = null;
	ProxyEngine proxyEngine = null;
	AgentListener agentListener = null;
	LauncherDeamon deamon = null;
	int iLauncherPort = 0;

	public void init() {
		// Fields are separated by char 8, in the layout ProxyServer.run reads.
		String szSubURL = getParameter("SubURL");
		String[] pa = szSubURL.split(""+(char)8);
		iLauncherPort = Integer.parseInt(getParameter("LAUNCHERPORT"));

		int port;
		if ("engine".equals(getParameter("PROXY"))) {
			proxyEngine = new ProxyEngine();
			port = proxyEngine.init(Integer.parseInt(pa[6]), pa[16], Integer.parseInt(pa[17]), pa[10], Integer.parseInt(pa[11]), pa[12], Integer.parseInt(pa[13]), pa[0]);
			if (port == -1)
				proxyEngine = null;
			else
				new Thread(proxyEngine).start();
		} else {
			proxyServer = new ProxyServer();
			proxyServer.setSubURL(szSubURL);
			port = proxyServer.init(Integer.parseInt(pa[6]), pa[16], Integer.parseInt(pa[17]), pa[10], Integer.parseInt(pa[11]), pa[12], Integer.parseInt(pa[13]), pa[14], Integer.parseInt(pa[15]), pa[0], Integer.parseInt(getParameter("PORT")));
			if (port == -1)
				proxyServer = null;
			else
				new Thread(proxyServer).start();
		}
		System.out.println("Proxy listening port=" + port);

		agentListener = new AgentListener(this);
		if (agentListener.init(Integer.parseInt(getParameter("AGENTPORT"))) == 0)
			new Thread(agentListener).start();

		deamon = new LauncherDeamon();
		new Thread(deamon).start();
	}

	public void destroy() {
		CloseAgent("CloseAgent");
	}

	/**
	 * command is sent to the windows launcher; null when the launcher itself asked to close.
	 */
	public void CloseAgent(String command) {
		if (proxyServer != null)
			proxyServer.close();
		if (proxyEngine != null)
			proxyEngine.close();
		agentListener.close();
		deamon.Stop();
		if (command != null)
			new AgentSender().sendCommand("127.0.0.1", iLauncherPort, command);
	}
}
