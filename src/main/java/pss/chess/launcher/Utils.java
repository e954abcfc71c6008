package pss.chess.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.swing.JComponent;

public class Utils
{
	private static final String RES_FOLDER = "res";
	private static final Random RANDOM = new Random();
	
	// Body of a GET request as UTF-8 text
	public static String httpGet(String url) throws IOException
	{
		HttpURLConnection httpConn = openConnection(url, "GET");
		try(InputStream inputStream = httpConn.getInputStream())
		{
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
	
	// Last modified date of a HEAD request, in ms
	public static long httpLastModifiedDate(String url) throws IOException
	{
		HttpURLConnection httpConn = openConnection(url, "HEAD");
		long lastModified = httpConn.getLastModified();
		httpConn.disconnect();
		return lastModified;
	}
	
	// Download the url into the file at path
	public static void httpGetFile(String url, String path) throws Exception
	{
		DownloadThread.httpDownloadFile(url, path);
	}
	
	// Open a connection and check that the answer is 200
	private static HttpURLConnection openConnection(String url, String method) throws IOException
	{
		HttpURLConnection httpConn = (HttpURLConnection)new URL(url).openConnection();
		httpConn.setRequestMethod(method);
		int code = httpConn.getResponseCode();
		if(code != HttpURLConnection.HTTP_OK)
		{
			httpConn.disconnect();
			throw new IOException("Http " + code + " for " + url);
		}
		return httpConn;
	}
	
	// Text of the file, null when missing or unreadable
	public static String readTextFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// First line of the file, trimmed
	public static String getRowContent(Path path) throws IOException
	{
		List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
		if(lines.isEmpty())
			throw new IOException("Empty file " + path);
		return lines.get(0).trim();
	}
	
	// File in the res folder of the working directory
	public static File getResourceFile(String name)
	{
		return new File(RES_FOLDER, name);
	}
	
	public static String getRandomString()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	// Random number between min and max, both included
	public static int getRandomNumber(int min, int max)
	{
		return min + RANDOM.nextInt(max - min + 1);
	}
	
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
		}
	}
	
	// Text as html, line breaks as <br>
	public static String toHtml(String text)
	{
		if(text == null)
			return null;
		return "<html>" + text.replace("\n", "<br>") + "</html>";
	}
	
	// Orientation of the default locale (right-to-left languages)
	public static void applyComponentOrientation(Component component)
	{
		component.applyComponentOrientation(
				ComponentOrientation.getOrientation(java.util.Locale.getDefault()));
	}
	
	// Boxed look of a message over the splash
	public static void displayBox(JComponent component)
	{
		component.setBackground(Color.WHITE);
		component.setForeground(Color.DARK_GRAY);
	}
}
