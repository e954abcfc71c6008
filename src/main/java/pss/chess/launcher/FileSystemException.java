package pss.chess.launcher;

/**
 * Throw this exception if a file system error occurs.
 * For example if it is not possible to create temp files or to 
 * move temp files to the destination path.
 */
public class FileSystemException extends Exception
{
}
