/*
 * Tests the update launcher in two ways: in-process, checking its progress window and its
 * zip-entry path check, and in child JVMs started by launch. Those end-to-end tests write path.txt
 * naming a target, serve bytes locally, and check what the child left on disk.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Frame;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.zip.*;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class updateTest {
	@TempDir
	Path dir;

	// The launcher's exit status in a child JVM, path.txt naming target; served null: nothing listens.
	int launch(byte[] served, Path target, String start) throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("SmartEditor")).resolve("path.txt"), target.toString());
		// Port 0 lets the system pick a free port, which the update.url property then passes to
		// the child.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, served.length);
			ex.getResponseBody().write(served);
			ex.close();
		});
		server.start();
		// With null the server is stopped at once, so its port refuses connections and the
		// handler, which would read served.length, never runs.
		if (served == null) server.stop(0);
		try {
			// The child's user.home is the temp folder, so it finds the path.txt written above;
			// waitFor blocks until the child exits.
			return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
					"-Dupdate.url=http://127.0.0.1:" + server.getAddress().getPort() + "/", "-cp", "target/classes", start).start().waitFor();
		} finally {
			server.stop(0);
		}
	}

	@Test
	void showsTheWindowThenReadsPathTxt() {
		update.path = dir.resolve("path.txt").toString();
		// No path.txt exists at this path, so main throws, and the window it opened stays up for
		// the checks below.
		assertThrows(FileNotFoundException.class, () -> update.main(null));
		JFrame frame = (JFrame) Frame.getFrames()[0];
		JPanel pane = (JPanel) frame.getContentPane().getComponent(0);
		assertTrue(frame.isVisible());
		assertEquals("SmartEditor Launcher", frame.getTitle());
		assertEquals("Progress", ((JLabel) pane.getComponent(0)).getText());
		assertInstanceOf(JProgressBar.class, pane.getComponent(1));
		frame.dispose();
	}

	@Test
	void downloadsTheJarOverTheOldOne() throws Exception {
		Path jar = Files.writeString(dir.resolve("editor.jar"), "old");
		assertEquals(1, launch("new".getBytes(), jar, "update"));
		assertEquals("new", Files.readString(jar));
	}

	@Test
	void unpacksTheZipIntoTheBundleAndNothingOutsideIt() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("a/"));
			zip.putNextEntry(new ZipEntry("a/b/c"));
			zip.write("c".getBytes());
			// Relative to the bundle folder, ../x resolves to dir/x, which the last assertion
			// requires to stay absent.
			zip.putNextEntry(new ZipEntry("../x"));
		}
		// The stub is run from source so the launcher takes its macOS branch, unpacking beside the
		// zip into SmartEditor.app.
		assertEquals(1, launch(bytes.toByteArray(), dir.resolve("SmartEditor.zip"), "stubs/MacOS.java"));
		assertEquals("c", Files.readString(dir.resolve("SmartEditor.app/a/b/c")));
		assertFalse(Files.exists(dir.resolve("x")));
	}

	@Test
	void unreachableServerWritesNothing() throws Exception {
		Path jar = dir.resolve("editor.jar");
		assertEquals(1, launch(null, jar, "update"));
		assertFalse(Files.exists(jar));
	}

	@Test
	void newFileRefusesEntriesOutsideTheFolder() throws IOException {
		File d = dir.toFile();
		assertEquals(new File(d, "a/b"), update.newFile(d, new ZipEntry("a/b")));
		IOException e = assertThrows(IOException.class, () -> update.newFile(d, new ZipEntry("../x")));
		assertEquals("Entry is outside of the target dir: ../x", e.getMessage());
	}
}
