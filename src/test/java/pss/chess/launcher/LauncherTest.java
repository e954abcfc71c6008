/*
 * Drives the launcher end to end. A JDK HttpServer serves files from one temporary folder, and
 * user.home points at another so everything the launcher saves lands where the test can inspect
 * it. Each test writes a jnlp and jars into the served folder, then runs a DownloadFrame with a
 * launcher subclass that records the reported status and data. It then checks the saved files, the
 * list of GET requests and the reported values. One test runs main as it is and reads the client's
 * printed output, and the last checks JnlpParser alone.
 */
package pss.chess.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Runs the launcher's jobs against a local update server and a temporary home folder
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class LauncherTest
{
	/**
	 * Passed as the launcher's name; launcherFolder finds the launcher's folder by this file name
	 * under the home folder.
	 */
	private static final String NAME = "test";
	private static final String SETUP_URL = "http://localhost/setup";
	
	/**
	 * Served folder: the path of each request maps to a file here.
	 */
	@TempDir
	Path m_www;
	@TempDir
	Path m_home;
	private HttpServer m_server;
	/**
	 * Holds GET requests only, because HEAD checks are not recorded, so it shows which files were
	 * really downloaded.
	 */
	private List<String> m_gets = new ArrayList<String>();
	private String m_homeBefore;
	
	// Launcher that records what the download frame reports
	private static class WatchedLauncher extends Launcher
	{
		private int m_status;
		private Object m_data;
		
		/**
		 * Only records, so no dialog is shown and no client is started when the frame reports.
		 */
		@Override
		public void downloadDone(int status, Object data)
		{
			m_status = status;
			m_data = data;
		}
	}
	
	@BeforeEach
	void setUp() throws IOException
	{
		// Kept so tearDown can restore it; the launcher's folders are made under the redirected
		// home.
		m_homeBefore = System.getProperty("user.home");
		System.setProperty("user.home", m_home.toString());
		startServer();
	}
	
	@AfterEach
	void tearDown()
	{
		m_server.stop(0);
		System.setProperty("user.home", m_homeBefore);
	}
	
	// Serves m_www with Last-Modified, for GET and HEAD
	private void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which jnlpUrl reads back.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::serve);
		m_server.start();
	}
	
	private void serve(HttpExchange exchange) throws IOException
	{
		// The leading slash is dropped so the path resolves inside m_www.
		File f = m_www.resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
		if(!f.isFile())
		{
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// RFC 1123 dates carry whole seconds, so the launcher sees the file time truncated:
		// 12345678 ms is sent as 12345000.
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
		if(exchange.getRequestMethod().equals("HEAD"))
		{
			// HEAD gets headers only and is left out of m_gets.
			exchange.sendResponseHeaders(200, -1);
		}
		else
		{
			m_gets.add(exchange.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(f.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
	
	private String jnlpUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/app.jnlp";
	}
	
	// Writes the served jnlp with the setup version and the jars
	private void writeJnlp(String setupVersion, String... jars) throws IOException
	{
		StringBuilder jnlp = new StringBuilder("<jnlp codebase=\"" + jnlpUrl().replace("app.jnlp", "") + "\">");
		jnlp.append("<resources><property name=\"setupVersion\" value=\"" + setupVersion + "\"/>");
		jnlp.append("<property name=\"setupUrl\" value=\"" + SETUP_URL + "\"/>");
		for(String jar : jars)
			jnlp.append("<jar href=\"" + jar + "\"/>");
		jnlp.append("</resources></jnlp>");
		Files.writeString(m_www.resolve("app.jnlp"), jnlp);
	}
	
	private Path writeServed(String path, String content) throws IOException
	{
		Path p = m_www.resolve(path);
		// Parent folders such as lib are made first, since writeString does not create them.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content);
	}
	
	private WatchedLauncher start()
	{
		WatchedLauncher launcher = new WatchedLauncher();
		DownloadFrame frame = new DownloadFrame(launcher);
		// The checks after this call read what downloadDone recorded during start.
		frame.start(jnlpUrl(), NAME);
		frame.dispose();
		return launcher;
	}
	
	// The folder that the launcher made under the home folder
	private Path launcherFolder() throws IOException
	{
		try(Stream<Path> paths = Files.walk(m_home))
		{
			// Throws NoSuchElementException if the launcher made no folder with this name.
			return paths.filter(p -> p.getFileName().toString().equals(NAME)).findFirst().get();
		}
	}
	
	// Compiles the stand-in client into a jar
	private void buildClientJar(Path jar) throws IOException
	{
		// The classes folder sits under the served temp folder, so JUnit removes it with that
		// folder.
		Path classes = Files.createTempDirectory(m_www, "classes");
		// A compiler result of 0 means success; the source path is relative to the working
		// directory of the test run.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				"stubs/client/pss/chess/client/ChessClient.java"));
		Files.createDirectories(jar.getParent());
		try(JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("pss/chess/client/ChessClient.class"));
			out.write(Files.readAllBytes(classes.resolve("pss/chess/client/ChessClient.class")));
		}
	}
	
	@Test
	void firstStartDownloadsJarsAndStartsClient() throws Exception
	{
		writeJnlp("1", "lib/client.jar");
		buildClientJar(m_www.resolve("lib/client.jar"));
		
		// Runs the program as its main does, with the output captured
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The client's main prints to System.out, so output is captured, and the original stream
		// is put back even on failure.
		PrintStream out = System.out;
		System.setOut(new PrintStream(output, true));
		try
		{
			Launcher.main(new String[] {jnlpUrl(), NAME});
		}
		finally
		{
			System.setOut(out);
		}
		
		Path folder = launcherFolder();
		Path jar = folder.resolve("jar/lib/client.jar");
		assertArrayEquals(Files.readAllBytes(m_www.resolve("lib/client.jar")), Files.readAllBytes(jar));
		// The saved date follows the Last-Modified header, so it is in whole seconds: 12345678 ms
		// is expected as 12345000.
		assertEquals((m_www.resolve("lib/client.jar").toFile().lastModified() / 1000) * 1000 + "",
				Files.readString(folder.resolve("inf/lib/client.jar.info")).trim());
		assertEquals(Files.readString(m_www.resolve("app.jnlp")), Files.readString(folder.resolve("jar/app.jnlp")));
		assertTrue(Files.isDirectory(folder.resolve("log")));
		// Shows that the client class came from the downloaded jar through the shared class
		// loader.
		assertEquals(jar.toUri().toURL(), ClasspathLoader.loadClass("pss.chess.client.ChessClient")
				.getProtectionDomain().getCodeSource().getLocation());
		String printed = output.toString(StandardCharsets.UTF_8);
		assertTrue(printed.contains("Chess client started"), printed);
		// launchMode and setupVersion are system properties the launcher is expected to set before
		// it starts the client.
		assertTrue(printed.contains("launchMode=1"), printed);
		assertTrue(printed.contains("setupVersion=1"), printed);
	}
	
	@Test
	void laterStartDownloadsOnlyChangedJarsAndCleansOldTempFiles() throws Exception
	{
		writeJnlp("1", "lib/a.jar", "lib/b.jar");
		writeServed("lib/a.jar", "a");
		Path b = writeServed("lib/b.jar", "b");
		assertEquals(DownloadFrame.STATUS_OK, start().m_status);
		
		// b changes on the server; temp files are left in the jar folder
		Files.writeString(b, "b2");
		// Moves the date a minute on so the new Last-Modified differs even after truncation to
		// seconds.
		b.toFile().setLastModified(b.toFile().lastModified() + 60000);
		Path jars = launcherFolder().resolve("jar/lib");
		Path oldTemp = Files.writeString(jars.resolve("a.jar.old.tmp"), "");
		// Sixteen minutes old, so it is expected to be removed, while the fresh temp file beside
		// it is expected to stay.
		oldTemp.toFile().setLastModified(System.currentTimeMillis() - 16 * 60 * 1000);
		Path newTemp = Files.writeString(jars.resolve("a.jar.new.tmp"), "");
		// Cleared so only the second run's downloads are compared.
		m_gets.clear();
		
		WatchedLauncher launcher = start();
		assertEquals(DownloadFrame.STATUS_OK, launcher.m_status);
		// Index 0 flags a jnlp error and index 1 a jar error, as the failure test shows; all are
		// false here.
		assertArrayEquals(new boolean[] {false, false, false}, (boolean[])launcher.m_data);
		// a.jar is only checked with HEAD and is not fetched again.
		assertEquals(Arrays.asList("/app.jnlp", "/lib/b.jar"), m_gets);
		assertEquals("b2", Files.readString(jars.resolve("b.jar")));
		assertFalse(Files.exists(oldTemp));
		assertTrue(Files.exists(newTemp));
	}
	
	@Test
	void failuresEndInWarningOrError() throws Exception
	{
		// No server and no saved copy: error
		m_server.stop(0);
		// Nothing is saved yet and nothing can be fetched.
		assertEquals(DownloadFrame.STATUS_ERROR, start().m_status);
		
		// A jar that can't be checked: the others are brought up to date, with a warning (jar error)
		startServer();
		writeJnlp("1", "lib/a.jar", "lib/missing.jar");
		writeServed("lib/a.jar", "a");
		WatchedLauncher launcher = start();
		assertEquals(DownloadFrame.STATUS_OK, launcher.m_status);
		// missing.jar gets a 404, which sets the jar error flag while the status stays OK.
		assertArrayEquals(new boolean[] {false, true, false}, (boolean[])launcher.m_data);
		
		// Server stopped: the saved copy is used (jnlp error)
		m_server.stop(0);
		launcher = start();
		assertEquals(DownloadFrame.STATUS_OK, launcher.m_status);
		// The jnlp saved by the previous run is used, with the jnlp error flag set.
		assertTrue(((boolean[])launcher.m_data)[0]);
	}
	
	@Test
	void newerSetupIsRequired() throws Exception
	{
		writeJnlp("2", "lib/a.jar");
		writeServed("lib/a.jar", "a");
		WatchedLauncher launcher = start();
		assertEquals(DownloadFrame.STATUS_SETUP_REQUIRED, launcher.m_status);
		// The setup URL from the jnlp is passed on as the data.
		assertEquals(SETUP_URL, launcher.m_data);
		// Once a newer setup is required no jar is fetched; setup version 1 passes in the other
		// tests.
		assertEquals(Arrays.asList("/app.jnlp"), m_gets);
	}
	
	@Test
	void jnlpParserRules()
	{
		JnlpParser parser = new JnlpParser("<jnlp codebase=\"http://host/app/\">"
				+ "<resources><property name=\"b\" value=\"1\"/><property name=\"a\" value=\"2\"/>"
				+ "<jar href=\"lib/x.jar\"/></resources>"
				+ "<resources os=\"NoSuchSystem\"><jar href=\"native/y.jar\"/></resources></jnlp>");
		// Keys keep document order and are not sorted.
		assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(parser.getPropertiesKeys()));
		// A property absent from the document gives null.
		assertNull(parser.getPropertySetupVersion());
		assertEquals(2, parser.countJars());
		assertEquals("http://host/app/lib/x.jar", parser.getJarFullUrl(0));
		assertEquals("native" + File.separator + "y.jar", parser.getJarRelativePath(1));
		assertTrue(parser.isJarCompatible(0));
		// The os NoSuchSystem is expected not to be a prefix of os.name.
		assertFalse(parser.isJarCompatible(1));
		// The jar was never checked, so both values stay null.
		assertNull(parser.isJarUpToDate(1));
		assertNull(parser.getJarLastModifiedRemoteFile(1));
	}
}
