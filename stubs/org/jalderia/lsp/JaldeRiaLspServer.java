// Stand-in for the JaldeRia language server of lib/JaldeRiaC.jar, on lsp4j:
// one Error diagnostic for each line whose quotes don't pair up.
package org.jalderia.lsp;

import java.util.*;
import java.util.concurrent.*;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.*;

public class JaldeRiaLspServer implements LanguageServer, TextDocumentService {

	private long delay = 1000;
	private LanguageClient client;
	private final Map<String, String> texts = new ConcurrentHashMap<>();
	private final Map<String, Future<?>> pending = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) {
		JaldeRiaLspServer server = new JaldeRiaLspServer();
		for (String a : args)
			if (a.startsWith("--onChange="))
				server.delay = a.equals("--onChange=off") ? -1 : Long.parseLong(a.substring(11));
		var launcher = LSPLauncher.createServerLauncher(server, System.in, System.out, null,
				c -> Arrays.asList(args).contains("--log") && c instanceof RemoteEndpoint ? m -> {
					System.err.println("JaldeRia: " + m.toString().replaceAll("\\s+", " "));
					c.consume(m);
				} : c);
		server.client = launcher.getRemoteProxy();
		launcher.startListening();
	}

	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	public void exit() {
		System.exit(0);
	}

	public TextDocumentService getTextDocumentService() {
		return this;
	}

	public WorkspaceService getWorkspaceService() {
		return null;
	}

	public void didOpen(DidOpenTextDocumentParams params) {
		check(params.getTextDocument().getUri(), params.getTextDocument().getText());
	}

	public void didChange(DidChangeTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
		String text = changes.get(changes.size() - 1).getText();
		texts.put(uri, text);
		if (delay < 0)
			return;
		Future<?> last = pending.put(uri, timer.schedule(() -> check(uri, text), delay, TimeUnit.MILLISECONDS));
		if (last != null)
			last.cancel(false);
	}

	public void didSave(DidSaveTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		check(uri, texts.get(uri));
	}

	public void didClose(DidCloseTextDocumentParams params) {
	}

	private void check(String uri, String text) {
		texts.put(uri, text);
		List<Diagnostic> found = new ArrayList<>();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++)
			if (lines[i].replaceAll("\"[^\"]*\"|'[^']*'", "").matches(".*['\"].*"))
				found.add(new Diagnostic(new Range(new Position(i, 0), new Position(i, lines[i].length())),
						"Unpaired quote", DiagnosticSeverity.Error, "JaldeRia"));
		client.publishDiagnostics(new PublishDiagnosticsParams(uri, found));
	}
}
