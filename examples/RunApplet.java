// The browser's part, and no more: hands the NAME=value arguments to a LaunchApplet as its
// parameters, calls init() and start(), and at the end of standard input stop() and destroy().
// Run: java -cp target/classes examples/RunApplet.java NAME=value ...

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;

import com.obterel.LaunchApplet;

public class RunApplet {

	public static void main(String[] args) throws Exception {
		// Applet refuses to be made when Java thinks it is headless; it needs no display.
		System.setProperty("java.awt.headless", "false");

		HashMap<String, String> params = new HashMap<>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			params.put(arg.substring(0, i), arg.substring(i + 1));
		}

		LaunchApplet applet = new LaunchApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();

		while (System.in.read() != -1);
		applet.stop();
		applet.destroy();
	}
}
