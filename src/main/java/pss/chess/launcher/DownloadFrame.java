package pss.chess.launcher;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DownloadFrame extends JDialog implements ActionListener, WindowListener
{
	// Download status
	public static final int STATUS_OK = 1;
	public static final int STATUS_CANCEL = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_SETUP_REQUIRED = 4;
	
	private static final String KEY_LAUNCH_MODE = "launchMode";
	private static final String KEY_LAUNCHER_VERSION = "launcherVersion";

	private static final int LAUNCH_MODE_LAUNCHER = 1;
	
	private Launcher m_launcher = null;
	private String m_homePathJars = null;
	private String m_homePathInfo = null;
	private String m_homePathLogs = null;
	private String m_jnlpLocalPath = null;
	private boolean m_cancel = false;
	private DownloadPanel m_panel = null;
	private List<String> m_cleanFolders = null;
	private Integer m_localInstalledVersion = null;
	
	public DownloadFrame(Launcher launcher)
	{
		super((Frame)null, Locale.getMessage("launcher_title"), false);
		
		m_launcher = launcher;
		
		this.addWindowListener(this);
		
		m_panel = new DownloadPanel();
		this.getContentPane().add(m_panel, BorderLayout.CENTER);
		this.pack();
		this.setLocationRelativeTo(null);	// <- this must be called AFTER pack() method
	}
	
	public void start(String urlJnlp,  		// http address of jnlp
					  String launcherName) 	// name of the launcher
	{
		String jnlpContent = null;
		boolean isDownloadJnlpError = false;
		boolean isDownloadJarError = false;
		boolean isFileSystemError = false;
		
		setVisible(true);
		
		// Calculates path of jar and information folders
		setupHomePath(launcherName, urlJnlp);
		
		// Retrieves jnlp content
		try
		{
			// Try downloading the jnlp from remote
			jnlpContent = Utils.httpGet(urlJnlp);
			isDownloadJnlpError = false;
			Log.write("Jnlp downloaded from remote");
		}
		catch(Exception e)
		{
			// Cannot download jnlp. Try loading local version of the jnlp...
			isDownloadJnlpError = true;
			jnlpContent = Utils.readTextFile(m_jnlpLocalPath);
			Log.write("Remote jnlp is unreachable: try loading from file system");
			if(jnlpContent == null)
			{
				// Cannot load local archive. Unable to launch the chess client
				Log.write("Unable to load local jnlp: exit");
				setVisible(false);
				m_launcher.downloadDone(STATUS_ERROR, null);
				return;
			}
			else
			{
				Log.write("Local jnlp is available");
			}
		}
		
		// Parses jnlp
		JnlpParser jnlpParser = new JnlpParser(jnlpContent);
		
		// Set jnlp properties on the System Properties
		String propertyValue;
		for(String propertyKey : jnlpParser.getPropertiesKeys())
		{
			propertyValue = jnlpParser.getProperty(propertyKey);
			System.setProperty(propertyKey, propertyValue);
			Log.write("Setting property " + propertyKey);
		}
		
		// Check if setup has been updated
		boolean setupVersionOk = checkSetupVersion(jnlpParser.getPropertySetupVersion());
		if(!setupVersionOk)
		{
			// Required setup is newer than installed setup
			setVisible(false);
			m_launcher.downloadDone(STATUS_SETUP_REQUIRED, jnlpParser.getPropertySetupUrl());
			return;
		}
		
		// Set jar arguments
		System.setProperty(KEY_LAUNCH_MODE, String.valueOf(LAUNCH_MODE_LAUNCHER));
		System.setProperty(KEY_LAUNCHER_VERSION, String.valueOf(getLocalInstalledVersion()));
		
		// Create log folder
		createLogFolder();
		
		// First phase: retrieves info for each jar
		// (http last modified date, local last modified date, ...)
		try
		{
			// Check all jars one by one
			// (set up jnlpParser as long as we go)
			checkAllJars(jnlpParser);
			isDownloadJarError = false;
			isFileSystemError = false;
		}
		catch(DownloadException e)
		{
			// Last modified date not available from remote: go on without exit but set error
			isDownloadJarError = true;
		}
		catch(FileSystemException e)
		{
			// Downloaded data may be not persisted: go on without exit but set error
			isFileSystemError = true;
		}
		catch(Exception e)
		{
			// Unexpected error
			setVisible(false);
			m_launcher.downloadDone(STATUS_ERROR, jnlpParser.getPropertySetupUrl());
			return;
		}
		
		// Second phase: download obsolete or not-present jars
		try
		{
			// Download all jars that are obsolete or not present
			// (if a jar is up to date do nothing)
			downloadAllJars(jnlpParser);
		}
		catch(DownloadException e)
		{
			// Unable to retrive jars from remote. Go on without exit but set error
			isDownloadJarError = true;
		}
		catch(FileSystemException e)
		{
			// Downloaded data may be not persisted: go on without exit but set error
			isFileSystemError = true;
		}
		catch(Exception e)
		{
			// Unexpected error
			setVisible(false);
			m_launcher.downloadDone(STATUS_ERROR, jnlpParser.getPropertySetupUrl());
			return;
		}
		
		// Third phase: add jars to the classpath
		try
		{
			// Add all compatible jars to the classpath
			addJarsToClasspath(jnlpParser);
		}
		catch(Exception e)
		{
			setVisible(false);
			m_launcher.downloadDone(STATUS_ERROR, null);
			return;
		}
		
		// Exit if the user closed the window
		if(m_cancel)
		{
			System.exit(0);
			return;
		}
		
		// Save a local copy of the downloaded jnlp
		if(!isDownloadJnlpError)
		{
			saveJnlpCopy(jnlpContent);
		}
		
		setVisible(false);
		m_launcher.downloadDone(STATUS_OK, 
				new boolean[] {isDownloadJnlpError, isDownloadJarError, isFileSystemError});
	}
	
	private void createLogFolder()
	{
		try
		{
			File rootDir = new File(m_homePathLogs);
			rootDir.mkdirs();
		}
		catch(Throwable e)
		{
		}
	}
	
	// Calculate path of jar and information folders
	private void setupHomePath(String launcherName, String urlJnlp)
	{
		String homePath = System.getProperty("user.home");
		if(!homePath.endsWith(File.separator))
			homePath = homePath + File.separator;
		homePath = homePath + "PremiumChess";
		homePath = homePath + File.separator;
		homePath = homePath + launcherName;
		homePath = homePath + File.separator;
		m_homePathJars = homePath + "jar";
		m_homePathInfo = homePath + "inf";
		m_homePathLogs = homePath + "log";
		m_jnlpLocalPath = m_homePathJars + File.separator + urlJnlp.substring(urlJnlp.lastIndexOf("/") + 1);
		Log.write("Using home folder: " + homePath);
	}
	
	// Get version of the local installation
	public Integer getLocalInstalledVersion()
	{
		if(m_localInstalledVersion == null)
		{
			File f = Utils.getResourceFile("version.txt");
			if(f == null || !f.exists())
				return null;
			
			if(f.exists())
			{
				try
				{
					m_localInstalledVersion = 
							Integer.parseInt(Utils.getRowContent(Paths.get(f.getAbsolutePath())));
				}
				catch(Exception e)
				{
					return null;
				}
			}
		}
		
		return m_localInstalledVersion;
	}
	
	// Check if setup has been updated
	private boolean checkSetupVersion(String strRequiredSetupVersion)
	{
		Integer localInstalledVersion = getLocalInstalledVersion();
		
		// Setup is corrupted (version file not found)
		if(localInstalledVersion == null)
		{
			JOptionPane.showMessageDialog(
				null,
				Locale.getMessage("error_res_folder"),
				Locale.getMessage("error"),
				JOptionPane.ERROR_MESSAGE);
			System.exit(0);
			return false;
		}
		
		// Version of setup not specified: compatible by default
		if(strRequiredSetupVersion == null || strRequiredSetupVersion.equals(""))
			return true;
		
		// If version of local setup is invalid (<=-1) then skip check
		if(localInstalledVersion <= -1)
			return true;
		
		// Convert to int (and handle errors)
		int requiredSetupVersion = -1;
		try
		{
			requiredSetupVersion = Integer.parseInt(strRequiredSetupVersion);
		}
		catch(Exception e)
		{
			requiredSetupVersion = -1;
		}
		if(requiredSetupVersion <= -1)
		{
			// Unable to get setup version from the remote jnlp and version is specified
			// Exit immediately and alert user
			JOptionPane.showMessageDialog(
				null,
				Locale.getMessage("error_download"),
				Locale.getMessage("error"),
				JOptionPane.ERROR_MESSAGE);
			System.exit(0);
			return false;
		}
		
		// Compare version and return
		return requiredSetupVersion <= localInstalledVersion;
	}
	
	// Check all jars one by one
	private void checkAllJars(JnlpParser jnlpParser) throws DownloadException, FileSystemException
	{
		Log.write("Start checking all jars...");
		
		long lastModifiedRemoteFile;
		boolean isUpToDate;
		
		m_cleanFolders = new ArrayList<String>();
		
		for(int i = 0; i < jnlpParser.countJars(); i++)
		{
			// Must exit: stop checking jar
			if(m_cancel)
				return;
			
			Log.write("Check jar " + jnlpParser.getJarRelativePath(i));
			
			// Init
			String url = jnlpParser.getJarFullUrl(i);
			String pathDest = m_homePathJars + File.separator + jnlpParser.getJarRelativePath(i);
			String pathInfoDest = m_homePathInfo + File.separator + jnlpParser.getJarRelativePath(i) + ".info";
			File fileDest = new File(pathDest);
			File fileInfoDest = new File(pathInfoDest);
			isUpToDate = false;
			
			// Get last modified date of remote file
			try
			{
				Log.write("Check remote last modified date");
				lastModifiedRemoteFile = Utils.httpLastModifiedDate(url);
			}
			catch(Exception e)
			{
				// Unable to get remote jar last modified data: throw download exception
				Log.write("Unable to retrieve remote data");
				throw new DownloadException();
			}
			
			if(fileDest.exists() && fileInfoDest.exists())
			{
				// Jar already exists: get info
				Log.write("Local jar exists");
				long lastDateDownloadedFile = -1;
				try
				{
					lastDateDownloadedFile = 
						Long.parseLong(Utils.getRowContent(Paths.get(pathInfoDest)));
				}
				catch(Exception e)
				{
					lastDateDownloadedFile = -1;
				}
				if(lastDateDownloadedFile != -1)
				{
					// No exception during reading info file
					if(lastModifiedRemoteFile == lastDateDownloadedFile)
					{
						// Jar is up to date
						isUpToDate = true;
					}
				}
			}
			else
			{
				// Jar is not present
				Log.write("Local jar is not present");
			}
			
			if(isUpToDate)
				Log.write("Local jar is up to date");
			else
				Log.write("Local jar is obsolete: download from remote...");
			
			// Remove stale temp files left in the jar folder
			cleanRemainingTempFiles(fileDest);
			
			// Update jnlp parser
			jnlpParser.setJarUpToDate(i, isUpToDate, lastModifiedRemoteFile);
		}
		
		Log.write("All jars checked");
	}
	
	// Deletes remaining temp files
	// sourceFile: used to identify the path where to search for tmp files
	private void cleanRemainingTempFiles(File sourceFile)
	{
		try
		{
			File dir = sourceFile.getParentFile();
			
			// Folder already cleaned: skip
			if(m_cleanFolders.contains(dir.getPath()))
				return;
			
			// Adds directory to the list to avoid duplicates on search
			m_cleanFolders.add(dir.getPath());
			
			final int LAST_MODIFIED_MINUTES = 15;
			File f;
			long now = new Date().getTime();
			long lastModified;
			File[] files = dir.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				f = files[i];
				if(f.isFile() && f.getName().endsWith(".tmp"))
				{
					// Get last modified
					lastModified = f.lastModified();
					
					// Delete only if modified more than LAST_MODIFIED_MINUTES minutes ago
					if(now - lastModified > LAST_MODIFIED_MINUTES * 60 * 1000)
					{
						try
						{
							f.delete();
						}
						catch(Throwable e)
						{
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
			Log.write("Unable to delete garbage temp file");
		}
	}
	
	// Download one by one all obsolete jars
	// Throw exception in case of error
	private void downloadAllJars(JnlpParser jnlpParser) throws DownloadException, FileSystemException, Exception
	{
		Log.write("Start downloading all jars...");
		
		long lastModifiedRemoteFile;
		boolean isUpToDate;
		int currJarCounter = 0;
		int totJarsToDownload = 0;
		
		// Count how many jars below to download
		for(int i = 0; i < jnlpParser.countJars(); i++)
		{
			if(jnlpParser.isJarUpToDate(i) == null)
			{
				Log.write("Unable to check status for " + jnlpParser.getJarRelativeUrl(i));
				jnlpParser.setJarUpToDate(i, true, 0L);
			}
			
			if(jnlpParser.getJarLastModifiedRemoteFile(i) == null)
				throw new Exception("Jar last modified date not set");
			
			isUpToDate = jnlpParser.isJarUpToDate(i);
			
			// Not up to date or not present: schedule for download
			if(!isUpToDate)
				totJarsToDownload++;
		}
		
		for(int i = 0; i < jnlpParser.countJars(); i++)
		{
			// Must exit: stop downloading jars
			if(m_cancel)
				return;
			
			isUpToDate = jnlpParser.isJarUpToDate(i);
			lastModifiedRemoteFile = jnlpParser.getJarLastModifiedRemoteFile(i);
			
			if(isUpToDate)
			{
				// Up to date: skip
				Log.write("Local jar is up to date: " + jnlpParser.getJarRelativePath(i));
				continue;
			}
			
			// Not up to date or not present: download
			Log.write("Download jar from remote: " + jnlpParser.getJarRelativePath(i));
			currJarCounter++;
			
			// Display current message
			m_panel.setCurrentMessage(
					Locale.getMessage("downloading_jars", 
									  currJarCounter + "",
									  totJarsToDownload + ""));
			
			// Init
			String url = jnlpParser.getJarFullUrl(i);
			String pathDest = m_homePathJars + File.separator + jnlpParser.getJarRelativePath(i);
			String pathInfoDest = m_homePathInfo + File.separator + jnlpParser.getJarRelativePath(i) + ".info";
			String pathTemp = m_homePathJars + File.separator + jnlpParser.getJarRelativePath(i)
							  + "." + Utils.getRandomString() + ".tmp";
			File fileDest = new File(pathDest);
			new File(pathDest.substring(0, pathDest.lastIndexOf(File.separator))).mkdirs(); // creates folders
			new File(pathInfoDest.substring(0, pathDest.lastIndexOf(File.separator))).mkdirs(); // creates folders
			new File(pathTemp.substring(0, pathTemp.lastIndexOf(File.separator))).mkdirs(); // creates folders
			File fileTemp = new File(pathTemp);
			
			// Download file
			try
			{
				Utils.httpGetFile(url, pathTemp);
				Log.write("Local jar retrieved");
			}
			catch(Exception e)
			{
				Log.write("Unable to read jar from the internet");
				deleteFile(fileTemp);
				throw new DownloadException();
			}
			
			// Move file
			try
			{
				boolean moveOk = moveFile(fileTemp, fileDest);
				Log.write("Temp jar moved to destination path");
				if(!moveOk)
				{
					// File system may be not writable
					Log.write("Unable to move temp jar to destination path");
					throw new FileSystemException();
				}
			}
			catch(Throwable t)
			{
				// Delete temp
				Log.error(t);
				deleteFile(fileTemp);
				throw new FileSystemException();
			}
			
			// Write jar info
			try
			{
				Files.write(Paths.get(pathInfoDest), Arrays.asList(lastModifiedRemoteFile + ""), Charset.forName("UTF-8"));
				Log.write("Info file created");
			}
			catch (Exception e)
			{
				Log.error("Error writing info file");
				throw new FileSystemException();
			}
		}
		
		m_panel.setCurrentMessage("");
		Log.write("All jars downloaded");
	}
	
	// Add downloaded jars to the classpath
	private void addJarsToClasspath(JnlpParser jnlpParser) throws Exception
	{
		String pathDest;
		boolean isJarCompatible;
		
		for(int i = 0; i < jnlpParser.countJars(); i++)
		{
			isJarCompatible = jnlpParser.isJarCompatible(i);
			
			// Local path of the jar
			pathDest = m_homePathJars + File.separator + jnlpParser.getJarRelativePath(i);
			
			if(!isJarCompatible)
			{
				// Not compatible with launcher: skip
				continue;
			}
			
			// Add jar to the classpath
			Log.write("Adding classpath " + jnlpParser.getJarRelativePath(i));
			ClasspathLoader.addFile(pathDest);
		}
	}
	
	// Save retrieved jnlp content
	private boolean saveJnlpCopy(String jnlpContent)
	{
		try
		{
			Files.write(Paths.get(m_jnlpLocalPath), jnlpContent.getBytes(Charset.forName("UTF-8")));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// Move file
	private boolean moveFile(File fileSrc, File fileDest)
	{
		boolean res;
		
		// Delete destination file
		if(fileDest.exists())
			deleteFile(fileDest);
		
		// Try moving to destination ...
		try
		{
			res = fileSrc.renameTo(fileDest);
			if(res)
				return true;
		}
		catch(Throwable e)
		{
		}
		
		// If error, wait and try moving once more
		Utils.sleep(200 + Utils.getRandomNumber(0, 100));
		try
		{
			res = fileSrc.renameTo(fileDest);
			if(!res)
				return false;
			else
				return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
	// Delete file
	private boolean deleteFile(File f)
	{
		boolean res;
		
		// Try deleting the file
		try
		{
			res = f.delete();
			if(res)
				return true;
		}
		catch(Throwable e)
		{
		}
		
		// If error, wait and try deleting once more
		Utils.sleep(200 + Utils.getRandomNumber(0, 100));
		try
		{
			res = f.delete();
			if(!res)
				return false;
			else
				return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
	public void setCurrentMessage(String text)
	{
		m_panel.setCurrentMessage(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
	}
	
	@Override
	public void windowOpened(WindowEvent e)
	{
	}
	
	@Override
	public void windowClosing(WindowEvent e)
	{
		m_cancel = true;
	}
	
	@Override
	public void windowClosed(WindowEvent e)
	{
	}
	
	@Override
	public void windowIconified(WindowEvent e)
	{
	}
	
	@Override
	public void windowDeiconified(WindowEvent e)
	{
	}
	
	@Override
	public void windowActivated(WindowEvent e)
	{
	}
	
	@Override
	public void windowDeactivated(WindowEvent e)
	{
	}
}
