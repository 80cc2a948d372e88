package NordeTor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

/*
* Entry Point Of "MabelHUB Installer".
*
* It is a simplified bootloader for MabelHUB responsible
* for downloading and running the current updater version
* for the running OS, with "main" as the default channel.
*/

class MainClass {
	static String OS = System.getProperty("os.name").toLowerCase();
	static boolean Windows = OS.contains("win");
	static boolean MacOS = OS.contains("mac");
	static boolean Linux = OS.contains("linux");

	public static void main (String[] args) throws URISyntaxException, MalformedURLException {
		String channel = "main";
		if (args.length >= 1) {
			// Only the first argument is read. Unknown flags fall back to "main". Locale.ROOT
			// keeps "--LTS" matching whatever the default locale is.
			channel = switch (args[0].toLowerCase(Locale.ROOT)) {
				case "--canary" -> "Canary";
				case "--lts" -> "LTS";
				default -> "main";
			};
		}

		String platform = "";

		// Set Platform to the correct release
		// depending on OS.
		if (Linux) { platform = "Linux"; }
		else if (MacOS) { platform = "MacOS"; }
		else if (Windows) { platform = "Windows.exe"; }
		else {
			// Cannot match OS, terminate.
			System.err.printf("MabelHUB Doesn't Support Your OS! (%s).%n", OS);
			// Exiting here means platform and updaterPath are never left empty below.
			System.exit(1);
		}

		// Strips ".exe" so Windows shows as "Windows".
		System.out.printf("Installing MabelHUB For %s (%s Channel)...%n", platform.replace(".exe", ""), channel);

		// Download location of the updater, under
		// the base address set by "mabelhub.downloads".
		URL url = new URI(String.format("%s/%s/Update-%s", System.getProperty("mabelhub.downloads", "https://downloads.example/hub"), channel, platform)).toURL();

		// We will create the updater on
		// the system's temp directory.
		String tmpDir = System.getProperty("java.io.tmpdir");

		// The absolute path of our updater.
		String updaterPath = "";

		if (Linux) { updaterPath = String.format("%s/Update-Linux", tmpDir); }
		else if (MacOS) { updaterPath = String.format("%s/Update-MacOS", tmpDir); }
		else if (Windows) { updaterPath = String.format("%s\\Update-Windows.exe", tmpDir); }

		// Have we managed to download the update?
		try { Download(url, updaterPath);
		} catch (IOException e) { System.err.printf("Download Failed: %s.%n", e); System.exit(1); }

		// Make executable on Linux and MacOS.
		if (!Windows) { new File(updaterPath).setExecutable(true, true); }

		// Can we launch the updater?
		try { ProcessBuilder Updater = new ProcessBuilder(updaterPath);

			// The updater's output and errors are shown on this console.
			Updater.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			Updater.redirectError(ProcessBuilder.Redirect.INHERIT);
			// Launch and wait for the updater to finish.
			Updater.start().waitFor();

		} catch (IOException | InterruptedException e) {
			// Any launch or wait failure ends the installer with status 1.
			System.err.printf("Launching Updater Failed: %s.%n", e); System.exit(1);
		}
	}

	// Download update over HTTP(S).
	static void Download(URL url, String path) throws IOException {
		File file = new File(path);
		// Delete if exists, as copying onto an
		// existing file throws an IOException.
		if (file.exists()) { file.delete(); }

		// The stream is closed even if the copy fails.
		try (InputStream stream = url.openStream()) {
			Files.copy(stream, file.toPath());
		}
	}
}
