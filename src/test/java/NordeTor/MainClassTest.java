/*
 * Starts one local HTTP server for the whole class on a free port, then each test launches the
 * installer in a separate JVM with overridden OS name, temp directory and download base. Output
 * and exit code come back as one string, so tests compare exact text.
 */
package NordeTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the installer in a child JVM, against stubs/ served on 127.0.0.1.
public class MainClassTest {
	static String downloads;

	/**
	 * A new folder per test, passed as java.io.tmpdir, so both runs in one test share files while
	 * separate tests start empty.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void serveStubs() throws Exception {
		// Port 0 lets the OS choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serve each file under stubs/, a missing one answers 404.
		server.createContext("/", exchange -> {
			File file = new File("stubs" + exchange.getRequestURI().getPath());
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile()) { Files.copy(file.toPath(), exchange.getResponseBody()); }
			exchange.close();
		});
		server.start();
		downloads = "http://127.0.0.1:" + server.getAddress().getPort() + "/hub";
	}

	// What the installer prints on this OS, from this base address, then its exit code.
	String run(String osName, String base, String... args) throws Exception {
		ProcessBuilder installer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Djava.io.tmpdir=" + tmp.getRoot(), "-Dos.name=" + osName, "-Dmabelhub.downloads=" + base,
			"-cp", "target/classes", "NordeTor.MainClass");
		// Placed after the class name, these become the installer's program arguments.
		installer.command().addAll(List.of(args));
		// Merging stderr keeps failure messages in the compared text.
		Process process = installer.redirectErrorStream(true).start();
		return new String(process.getInputStream().readAllBytes()) + "exit " + process.waitFor();
	}

	@Test public void installsAndRunsMainUpdaterByDefault() throws Exception {
		assertEquals("Installing MabelHUB For Linux (main Channel)...\nMabelHUB Updater (main Channel)\nexit 0", run("Linux", downloads));
	}

	@Test public void channelFlagsReplaceTheUpdaterLeftBefore() throws Exception {
		assertEquals("Installing MabelHUB For Linux (Canary Channel)...\nMabelHUB Updater (Canary Channel)\nexit 0", run("Linux", downloads, "--canary"));
		assertEquals("Installing MabelHUB For Linux (LTS Channel)...\nMabelHUB Updater (LTS Channel)\nexit 0", run("Linux", downloads, "--LTS"));
	}

	@Test public void failuresAreReportedWithExitOne() throws Exception {
		assertEquals("MabelHUB Doesn't Support Your OS! (plan9).\nexit 1", run("Plan9", downloads));
		// No stubs exist under /none, so every download gets 404.
		String download = run("Linux", downloads + "/none");
		// (?s) lets .* cross newlines; the output is the failure message.
		assertTrue(download, download.matches("(?s).*\nDownload Failed: java.io.FileNotFoundException: .*\nexit 1"));
	}
}
