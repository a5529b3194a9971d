package org.jalderia.lsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.lsp4e.server.StreamConnectionProvider;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the JaldeRia language server as a child JVM and gives LSP4E its stdin and stdout.
 */
public class lsp4nrxLauncher implements StreamConnectionProvider {

	private Process serverProcess;
	private IEclipsePreferences preferences;
	private IPreferenceStore preferenceStore;
	private IPreferenceChangeListener listener;
	
	// Store live instances so they can be stopped when preferences change
	private static final List<lsp4nrxLauncher> activeInstances = new CopyOnWriteArrayList<>();

	public lsp4nrxLauncher() {
		// Register this instance
		activeInstances.add(this);
		
		// Initialize preference store and preferences
		preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"lsp4nrx");
		preferences = InstanceScope.INSTANCE.getNode("lsp4nrx");
		
		// Add preference change listener
        addPreferenceChangeListener();
	}

	/**
     * Adds a preference change listener to monitor changes to lsp4nrx preferences.
     */
    private void addPreferenceChangeListener() {
        preferences.addPreferenceChangeListener(listener = new IPreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent event) {
                String key = event.getKey();
                
                // Check for the specific preference changes
                if (key.equals("ON_CHANGE_DELAY") || 
                    key.equals("CLASSPATH") || 
                    key.equals("LOG_STDERR")) {
                    
                    // Log the preference change
                    System.out.println("Preference changed: " + key + 
                        " = " + event.getNewValue());
                    
                    // Find and stop all active JaldeRia server instances
                    for (lsp4nrxLauncher instance : activeInstances) {
                        // Only live processes are stopped; stop() by itself only needs a non-null
                        // process.
                        if (instance.isActive()) {
                            System.out.println("Stopping JaldeRia server instance due to preference change");
                            instance.stop();
                        }
                    }
                }
            }
        });
    }
	
	/**
	 * Check if this server instance is active
	 */
	public boolean isActive() {
		return (serverProcess != null && serverProcess.isAlive());
	}

	@Override
	public void start() throws IOException {
		if (!activeInstances.contains(this)) {
			activeInstances.add(this);
			preferences.addPreferenceChangeListener(listener);
		}
		// Get the bundle where the launcher is deployed
		Bundle b = FrameworkUtil.getBundle(this.getClass());
		URL u = FileLocator.find(b, new Path("lib/JaldeRiaC.jar"), null);
		// toFileURL turns the bundle entry into a file: URL, so its path can be put on a
		// command-line classpath.
		URL fileURL = FileLocator.toFileURL(u);
		File jarFile = new File(fileURL.getPath());
		String classpath = jarFile.getAbsolutePath();

		// Access preferences directly using standard Eclipse Preferences API
		IPreferenceStore prefs = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"lsp4nrx");
		// This text is passed as one argument exactly as stored, so it must carry the option name
		// itself, e.g. "--onChange=1000".
		String onChange = prefs.getString("ON_CHANGE_DELAY");
		// User entries go ahead of the bundled JAR, e.g. "/a/dep.jar:/.../JaldeRiaC.jar" on Linux,
		// so their classes are found first.
		String cp = prefs.getString("CLASSPATH");
		boolean logStdErr = prefs.getBoolean("LOG_STDERR");

		// Append any user-specified classpath to the JAR
		if (cp != null && !cp.isEmpty())
			classpath = cp + File.pathSeparator + classpath;

		// Build command
		List<String> command = new ArrayList<>();
		// Found through the PATH of the Eclipse process.
		command.add("java");
		command.add("-cp");
		command.add(classpath);
		command.add("org.jalderia.lsp.JaldeRiaLspServer");

		// Append --onChange option if provided
		if (onChange != null && !onChange.isEmpty())
			command.add(onChange);

		// Conditionally append --log option
		if (logStdErr)
			command.add("--log");

		// Build the process
		ProcessBuilder pb = new ProcessBuilder(command);
		// Stderr goes to Eclipse's own stderr, so getErrorStream() gets a stream that is at end at
		// once.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);

		// Start the process
		serverProcess = pb.start();
	}

	@Override
	public InputStream getInputStream() {
		// Valid only after start(); before that serverProcess is null.
		return serverProcess.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return serverProcess.getOutputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return serverProcess.getErrorStream();
	}

	@Override
	public void stop() {
		activeInstances.remove(this);
		preferences.removePreferenceChangeListener(listener);
		if (serverProcess != null) {
			// destroy() does not wait for exit, and serverProcess stays set, so isActive() turns
			// false only once the process has ended.
			serverProcess.destroy();
		}
	}

}
