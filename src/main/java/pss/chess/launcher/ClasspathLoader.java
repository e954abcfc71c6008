package pss.chess.launcher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class ClasspathLoader
{
	// One class loader for all the downloaded jars
	private static final JarLoader LOADER = new JarLoader();
	
	// Exposes addURL of the class loader
	private static class JarLoader extends URLClassLoader
	{
		private JarLoader()
		{
			super(new URL[0], ClasspathLoader.class.getClassLoader());
		}
		
		@Override
		protected void addURL(URL url)
		{
			super.addURL(url);
		}
	}
	
	// Add the jar to the class path
	public static void addFile(String path) throws Exception
	{
		LOADER.addURL(new File(path).toURI().toURL());
	}
	
	// Load the class from the class path
	public static Class<?> loadClass(String name) throws ClassNotFoundException
	{
		return LOADER.loadClass(name);
	}
}
