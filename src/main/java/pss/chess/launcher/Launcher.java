package pss.chess.launcher;

import javax.swing.JOptionPane;

public class Launcher
{
	private static final String CLIENT_MAIN_CLASS = "pss.chess.client.ChessClient";
	
	// args[0]: http address of the jnlp, args[1]: name of the launcher
	public static void main(String[] args)
	{
		Log.write("Launcher started");
		DownloadFrame frame = new DownloadFrame(new Launcher());
		frame.start(args[0], args[1]);
		frame.dispose();
	}
	
	// Called by the download frame once the update has ended
	public void downloadDone(int status, Object data)
	{
		Log.write("Download done with status " + status);
		if(status == DownloadFrame.STATUS_SETUP_REQUIRED)
		{
			// Required setup is newer than installed setup
			showErrorAndExit(Locale.getMessage("setup_required", String.valueOf(data)));
		}
		else if(status == DownloadFrame.STATUS_ERROR)
		{
			showErrorAndExit(Locale.getMessage("error_download"));
		}
		else if(status == DownloadFrame.STATUS_OK)
		{
			// Warn the user if the update failed
			for(boolean error : (boolean[])data)
			{
				if(error)
				{
					JOptionPane.showMessageDialog(
						null,
						Locale.getMessage("warning_update_failed"),
						Locale.getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
					break;
				}
			}
			startClient();
		}
	}
	
	// Run the main method of the chess client in this JVM
	private void startClient()
	{
		try
		{
			Log.write("Starting chess client");
			ClasspathLoader.loadClass(CLIENT_MAIN_CLASS)
				.getMethod("main", String[].class)
				.invoke(null, (Object)new String[0]);
		}
		catch(Exception e)
		{
			Log.error(e);
			showErrorAndExit(Locale.getMessage("error_download"));
		}
	}
	
	// Error dialog, then the end
	private void showErrorAndExit(String message)
	{
		JOptionPane.showMessageDialog(
			null,
			message,
			Locale.getMessage("error"),
			JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}
}
