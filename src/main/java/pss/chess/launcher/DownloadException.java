package pss.chess.launcher;

/**
 * Thrown when update information cannot be retrieved from remote.
 */
public class DownloadException extends Exception
{
}
