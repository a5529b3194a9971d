// Stand-in for the JaldeRia compiler's language server in lib/JaldeRiaC.jar (served by no registry
// here), on lsp4j: full text sync, and one Error diagnostic for each line whose quotes don't pair.
package org.jalderia.lsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.*;

public class JaldeRiaLspServer implements LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {

	private final long delay;
	private LanguageClient client;
	private final Map<String, String> texts = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	JaldeRiaLspServer(long delay) {
		this.delay = delay;
	}

	public static void main(String[] args) {
		long delay = 1000;
		boolean log = false;
		for (String a : args) {
			if (a.equals("--log"))
				log = true;
			else if (a.startsWith("--onChange="))
				delay = a.equals("--onChange=off") ? -1 : Long.parseLong(a.substring(11));
		}
		boolean logging = log;
		JaldeRiaLspServer server = new JaldeRiaLspServer(delay);
		var launcher = LSPLauncher.createServerLauncher(server, System.in, System.out, null,
				c -> logging && c instanceof RemoteEndpoint ? m -> {
					System.err.println("JaldeRia: " + m.toString().replaceAll("\\s+", " "));
					c.consume(m);
				} : c);
		server.connect(launcher.getRemoteProxy());
		launcher.startListening();
	}

	@Override
	public void connect(LanguageClient client) {
		this.client = client;
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		ServerCapabilities caps = new ServerCapabilities();
		caps.setTextDocumentSync(TextDocumentSyncKind.Full);
		return CompletableFuture.completedFuture(new InitializeResult(caps));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		System.exit(0);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return this;
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		check(params.getTextDocument().getUri(), params.getTextDocument().getText());
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
		String text = changes.get(changes.size() - 1).getText();
		texts.put(uri, text);
		ScheduledFuture<?> last = pending.remove(uri);
		if (last != null)
			last.cancel(false);
		if (delay >= 0)
			pending.put(uri, timer.schedule(() -> check(uri, text), delay, TimeUnit.MILLISECONDS));
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		check(uri, params.getText() != null ? params.getText() : texts.getOrDefault(uri, ""));
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		texts.remove(params.getTextDocument().getUri());
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
	}

	private void check(String uri, String text) {
		texts.put(uri, text);
		List<Diagnostic> found = new ArrayList<>();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			char open = 0;
			int at = 0;
			for (int j = 0; j < lines[i].length(); j++) {
				char c = lines[i].charAt(j);
				if (open == 0 && (c == '\'' || c == '"')) {
					open = c;
					at = j;
				} else if (c == open)
					open = 0;
			}
			if (open != 0)
				found.add(new Diagnostic(new Range(new Position(i, at), new Position(i, lines[i].length())),
						"Unpaired quote " + open, DiagnosticSeverity.Error, "JaldeRia"));
		}
		client.publishDiagnostics(new PublishDiagnosticsParams(uri, found));
	}
}
