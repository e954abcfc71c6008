package pss.chess.launcher;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	// Print one time-stamped line to the standard output
	public static void write(String text)
	{
		System.out.println(timestamp() + " " + text);
	}
	
	// Print one time-stamped line to the standard error
	public static void error(String text)
	{
		System.err.println(timestamp() + " ERROR " + text);
	}
	
	// Print the throwable with its stack trace to the standard error
	public static void error(Throwable t)
	{
		error(String.valueOf(t));
		t.printStackTrace();
	}
	
	private static String timestamp()
	{
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}
}
