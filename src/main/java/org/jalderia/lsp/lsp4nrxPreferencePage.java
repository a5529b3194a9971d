/*
 * Lets the user edit the three settings the launcher reads each time it starts the language
 * server: a change delay option, extra classpath entries and a stderr logging flag. Field editors
 * save them to the instance-scope "lsp4nrx" node, where the launcher's listener stops running
 * servers when any of these keys changes.
 */
package org.jalderia.lsp;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class lsp4nrxPreferencePage 
	extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage {

	public lsp4nrxPreferencePage() {
        // GRID lays out each field editor as label and control columns.
        super(GRID);
        // Set the preference store to the lsp4nrx node
        setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, "lsp4nrx"));
    }
	
	@Override
    public void createFieldEditors() {
        // The launcher passes this text to the server as one raw argument, so it must include the
        // --onChange= prefix itself.
        StringFieldEditor onChangeEditor = new StringFieldEditor(
            "ON_CHANGE_DELAY", 
            "Delay in milliseconds after typing before parsing occurs (default: --onChange=1000);\n" +
            "Use --onChange=off to disable interactive parsing:\n", 
            getFieldEditorParent());
        onChangeEditor.setEmptyStringAllowed(true);
        onChangeEditor.setTextLimit(20); // Limit to 20 characters
        addField(onChangeEditor);

        StringFieldEditor classpathEditor = new StringFieldEditor(
            "CLASSPATH", 
            "A list of directories or JAR files containing dependent classes.\n" +
            "Separate multiple entries with a semicolon (;) on Windows or a colon (:) on macOS or Linux:\n", 
            getFieldEditorParent());
        // When empty, only the bundled JAR is on the server's classpath.
        classpathEditor.setEmptyStringAllowed(true); // Optional field
        addField(classpathEditor);

        BooleanFieldEditor logEditor = new BooleanFieldEditor(
            "LOG_STDERR", 
            "Enable verbose logging on stderr", 
            getFieldEditorParent());
        addField(logEditor);
    }
	
	 @Override
	public void init(IWorkbench workbench) {
	    // No specific initialization needed
	}
	 
	@Override
	public boolean performOk() {
	    return super.performOk();
	}
}
