/*
 * Runs through Host.Runner so each test executes inside the framework. The tests check that the
 * launcher builds the server command from the lsp4nrx instance preferences, that changing any of
 * three watched keys stops a running server while another key does not, and that the preference
 * page writes its fields to that node. The node persists between tests; the later two clear it
 * first.
 */
package org.jalderia.lsp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class lsp4nrxTest {

	private static final String SERVER = "/\\S+/lib/JaldeRiaC.jar org.jalderia.lsp.JaldeRiaLspServer";
	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode("lsp4nrx");

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, and returns early once the launcher is
	 * inactive; callers do the asserting.
	 */
	private static void awaitEnd(lsp4nrxLauncher launcher) throws InterruptedException {
		for (int i = 0; i < 100 && launcher.isActive(); i++)
			Thread.sleep(50);
	}

	@Test
	public void startRunsServerWithSettings() throws Exception {
		node.put("CLASSPATH", "/tmp/dep.jar");
		node.put("ON_CHANGE_DELAY", "--onChange=50");
		node.putBoolean("LOG_STDERR", true);
		lsp4nrxLauncher launcher = new lsp4nrxLauncher();
		launcher.start();
		// Expects the java path, the CLASSPATH setting joined to the server jar by a colon, then
		// ON_CHANGE_DELAY verbatim and --log for LOG_STDERR.
		assertTrue(Host.command().matches("\\S+ -cp /tmp/dep.jar:" + SERVER + " --onChange=50 --log"));
		Host.send(launcher.getOutputStream(), Host.INITIALIZE);
		assertTrue(Host.read(launcher.getInputStream()).contains("\"id\":1,\"result\":{\"capabilities\""));
		launcher.stop();
		awaitEnd(launcher);
		assertFalse(launcher.isActive());
	}

	@Test
	public void watchedKeysStopServerStartedWithoutSettings() throws Exception {
		node.clear();
		lsp4nrxLauncher launcher = new lsp4nrxLauncher();
		launcher.start();
		assertTrue(Host.command().matches("\\S+ -cp " + SERVER));
		node.put("OTHER", "changed");
		Thread.sleep(500);
		assertTrue(launcher.isActive());
		// Each key is tried on a freshly restarted server, since the previous key stopped it.
		for (String key : new String[] { "ON_CHANGE_DELAY", "CLASSPATH", "LOG_STDERR" }) {
			node.put(key, "changed");
			awaitEnd(launcher);
			assertFalse(key, launcher.isActive());
			launcher.start();
		}
		launcher.stop();
		awaitEnd(launcher);
	}

	@Test
	public void pageStoresFields() throws Exception {
		node.clear();
		Display display = new Display();
		lsp4nrxPreferencePage page = new lsp4nrxPreferencePage();
		page.createControl(new Shell(display));
		// fill walks the controls depth first and gives the texts in order to each Text, so the
		// list must match the page's field order; it is copied into an ArrayList because remove
		// fails on List.of.
		fill(page.getControl(), new ArrayList<>(List.of("--onChange=7", "/tmp/page.jar")));
		page.performOk();
		display.dispose();
		assertEquals("--onChange=7", node.get("ON_CHANGE_DELAY", null));
		assertEquals("/tmp/page.jar", node.get("CLASSPATH", null));
		assertEquals("true", node.get("LOG_STDERR", null));
	}

	private static void fill(Control control, List<String> texts) {
		if (control instanceof Text text)
			text.setText(texts.remove(0));
		if (control instanceof Button box && (box.getStyle() & SWT.CHECK) != 0)
			box.setSelection(true);
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				fill(child, texts);
	}
}
