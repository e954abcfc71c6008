/*
 * Downloads a URL to a file on a worker thread, while the calling thread polls every 100 ms and
 * enforces a stall timeout. The call fails only when no new bytes arrive for 30 seconds, so a slow
 * but steady download may take longer than that. The worker reports progress, success and failure
 * through volatile fields that the poller reads. httpDownloadFile returns normally on success and
 * throws on an HTTP error or a stall.
 */
package pss.chess.launcher;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class DownloadThread implements Runnable
{
	private static final int TIMEOUT_SECONDS = 30;
	
	private String m_strUrl;
	private String m_strPath;
	private volatile int m_currBytesRead;
	private volatile boolean m_readDone;
	private volatile boolean m_error;

	private DownloadThread(String strUrl, String strPath)
	{
		m_strUrl = strUrl;
		m_strPath = strPath;
		m_currBytesRead = 0;
		m_readDone = false;
		m_error = false;
	}

	// Read http file
	// Based on last read activity, evaluates timeout
	public static void httpDownloadFile(String strUrl, String strPath) throws Exception
	{
		DownloadThread d = new DownloadThread(strUrl, strPath);
		Thread t = new Thread(d);
		t.start();
		
		long lastReadDate = new Date().getTime();
		int lastBytesRead = d.getCurrBytesRead();
		while(t.isAlive())
		{
			if(d.isReadDone())
			{
				return;
			}
			
			if(d.isError())
			{
				throw new Exception("Http error");
			}
			
			long now = new Date().getTime();
			
			// The stall clock restarts whenever the byte count grows; for example, a count stuck
			// at 10240 from t=0 ms until t=30100 ms exceeds 30000 ms and throws.
			if(d.getCurrBytesRead() > lastBytesRead)
				lastReadDate = now;
			else if((now-lastReadDate) > 1000*TIMEOUT_SECONDS)
				throw new Exception("Http timeout");

			lastBytesRead = d.getCurrBytesRead();
			Utils.sleep(100);
		}
		
		// Download thread ended between two checks: report its failure
		if(d.isError())
		{
			throw new Exception("Http error");
		}
	}
	
	@Override
	public void run()
	{
		Log.write("Downloading file from the internet: " + m_strUrl);
		
		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		try
		{
			URL url = new URL(m_strUrl);
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod("GET");
			// These connection timeouts match the poller's 30-second stall limit.
			httpConn.setConnectTimeout(1000*TIMEOUT_SECONDS);
			httpConn.setReadTimeout(1000*TIMEOUT_SECONDS);
			inputStream = httpConn.getInputStream();
			outputStream = new FileOutputStream(m_strPath);
			int bytesRead = -1;
			byte[] buffer = new byte[10240];
			
			while((bytesRead = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
				// Only the worker thread writes this counter, so the += on a volatile field has no
				// competing writer.
				m_currBytesRead += bytesRead;
			}

			outputStream.close();
	        inputStream.close();

			// The flag is set only after both streams are closed, so the poller returns only once
			// the file has been fully written.
			m_readDone = true;
		}
		catch(Exception e)
		{
			Log.write("Error downloading file from the internet");
			
			if(httpConn != null)
				try {httpConn.disconnect();} catch(Exception e1) {}
			
			if(outputStream != null)
				try {outputStream.close();} catch(Exception e1) {}
			
			if(inputStream != null)
				try {inputStream.close();} catch(Exception e1) {}
			
			m_error = true;
		}
	}
	
	public int getCurrBytesRead()
	{
		return m_currBytesRead;
	}
	
	public boolean isReadDone()
	{
		return m_readDone;
	}
	
	public boolean isError()
	{
		return m_error;
	}
}
