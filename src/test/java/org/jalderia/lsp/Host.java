/*
 * Starts an OSGi framework holding the system's Eclipse plug-ins, some helper jars and this
 * project's classes, then loads the test classes and the demo through the last bundle installed.
 * boot does its setup once and caches that bundle in plugin. send and read frame JSON-RPC messages
 * with a Content-Length header, and main uses them to drive the server the launcher starts before
 * it opens the preference dialog.
 */
package org.jalderia.lsp;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.eclipse.jface.preference.*;
import org.eclipse.lsp4e.server.StreamConnectionProvider;
import org.eclipse.swt.widgets.Display;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.*;
import org.osgi.framework.launch.*;
import org.osgi.framework.wiring.FrameworkWiring;

import com.google.gson.Gson;

/** Example host: boots Eclipse with the plug-in, plays LSP4E, then the Preferences dialog. */
public class Host {

	static final String INITIALIZE = "\"id\":1,\"method\":\"initialize\"";
	/**
	 * Set together by boot; each install overwrites plugin, and a non-null plugin tells boot the
	 * framework is already up.
	 */
	static Framework framework;
	static Bundle plugin;

	// runs a test class as loaded through the plug-in bundle
	public static class Runner extends BlockJUnit4ClassRunner {
		public Runner(Class<?> test) throws Exception {
			// Loading the test by name through the bundle makes JUnit run the copy whose
			// references resolve through OSGi wiring rather than the application class path.
			super(boot().loadClass(test.getName()));
		}
	}

	static Bundle boot() throws Exception {
		if (plugin != null)
			return plugin;
		String target = new File("target").getAbsolutePath();
		// The extra system packages give the bundles the class path's StreamConnectionProvider and
		// JUnit, so the cast in main matches; storage is wiped on first init, so each run starts
		// empty.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", target + "/osgi", "org.osgi.framework.storage.clean", "onFirstInit",
				"osgi.instance.area", "file:" + target + "/workspace/",
				"org.osgi.framework.system.packages.extra", "org.eclipse.lsp4e.server,org.junit"));
		framework.start();
		for (File f : new File("/usr/lib/eclipse/plugins").listFiles())
			if (!f.getName().matches("org.eclipse.(osgi|osgi.services|jface.text)_.*"))
				install(f.getPath());
		for (String j : ("swt4 atinject-jsr330-api geronimo-annotation-1.3-spec icu4j xml-apis-ext batik-css batik-util"
				+ " batik-i18n batik-gui-util commons-jxpath servlet-api jna jna-platform").split(" "))
			install("/usr/share/java/" + j + ".jar");
		for (Class<?> c : new Class<?>[] { org.apache.felix.scr.info.ScrInfo.class, org.osgi.service.component.ComponentContext.class,
				org.osgi.service.event.Event.class, org.osgi.util.function.Function.class, org.osgi.util.promise.Promise.class,
				org.osgi.service.prefs.Preferences.class })
			install(c.getProtectionDomain().getCodeSource().getLocation().getPath());
		// the plug-in last: install keeps it
		install(target + "/test-classes/");
		// Installed after test-classes, so plugin ends up as the main classes bundle.
		install(target + "/classes/");
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		return plugin;
	}

	static void install(String path) throws BundleException {
		plugin = framework.getBundleContext().installBundle("reference:file:" + path);
	}

	// json: the message's members after "jsonrpc"
	static void send(OutputStream out, String json) throws IOException {
		// Content-Length counts UTF-8 bytes, so a body holding one é is one more than its char
		// count.
		byte[] body = ("{\"jsonrpc\":\"2.0\"," + json + "}").getBytes("UTF-8");
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	static String read(InputStream in) throws IOException {
		String headers = "";
		// Headers are read byte by byte up to the blank line or end of stream, each byte taken as
		// one char, which suits ASCII headers.
		for (int c; !headers.endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
			headers += (char) c;
		// If no Length header arrived, the pattern leaves the text unchanged and parseInt throws
		// NumberFormatException.
		return new String(in.readNBytes(Integer.parseInt(headers.replaceAll("(?s).*Length: *(\\d+).*", "$1"))), "UTF-8");
	}

	// the running servers' command lines
	static String command() {
		// Command lines of live child processes are joined with no separator; the result is empty
		// when none runs.
		return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
				.map(p -> p.info().commandLine().orElse("")).reduce("", String::concat);
	}

	public static void main(String[] args) throws Exception {
		StreamConnectionProvider server = (StreamConnectionProvider) boot()
				.loadClass("org.jalderia.lsp.lsp4nrxLauncher").getConstructor().newInstance();
		server.start();
		System.out.println("Server: " + command());
		OutputStream out = server.getOutputStream();
		// The initialize reply is read before initialized is sent, as LSP wants that handshake
		// finished before any other message.
		send(out, INITIALIZE);
		System.out.println(read(server.getInputStream()));
		send(out, "\"method\":\"initialized\"");
		for (String f : args) {
			send(out, "\"method\":\"textDocument/didOpen\",\"params\":{\"textDocument\":{\"uri\":\""
					+ new File(f).toURI() + "\",\"languageId\":\"nrx\",\"version\":1,\"text\":"
					+ new Gson().toJson(Files.readString(new File(f).toPath())) + "}}");
			// didOpen is a notification, so this reads the server's next message, such as its
			// diagnostics for that file.
			System.out.println(read(server.getInputStream()));
		}
		// Called through the bundle's copy of Host so the page and JFace classes come from the
		// framework; open blocks until the dialog closes.
		plugin.loadClass(Host.class.getName()).getMethod("dialog").invoke(null);
		Thread.sleep(500);
		System.out.println("Server running: " + !command().isEmpty());
		server.stop();
		framework.stop();
	}

	// runs as loaded through the bundle
	public static void dialog() {
		PreferenceManager manager = new PreferenceManager();
		lsp4nrxPreferencePage page = new lsp4nrxPreferencePage();
		page.setTitle("JaldeRia");
		manager.addToRoot(new PreferenceNode("lsp4nrx", page));
		new PreferenceDialog(null, manager).open();
		Display.getDefault().dispose();
	}
}
