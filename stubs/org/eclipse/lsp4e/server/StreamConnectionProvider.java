// Stand-in for LSP4E's StreamConnectionProvider (LSP4E is served by no registry here): just the
// methods lsp4nrxLauncher overrides. In the runtime the host exports this package.
package org.eclipse.lsp4e.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnectionProvider {

	void start() throws IOException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	InputStream getErrorStream();

	void stop();
}
