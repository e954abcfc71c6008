// Stand-in for the chess client that the launcher starts: it prints what the launcher handed on.
package pss.chess.client;

public class ChessClient
{
	public static void main(String[] args)
	{
		System.out.println("Chess client started");
		for(String key : new String[] {"launchMode", "launcherVersion", "setupVersion"})
		{
			System.out.println(key + "=" + System.getProperty(key));
		}
	}
}
