package pss.chess.launcher;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Locale
{
	private static final String BUNDLE_NAME = "pss.chess.launcher.messages";
	
	// Text of the key in the messages bundle, with the arguments in {0}, {1}, ...
	public static String getMessage(String key, String... args)
	{
		String text = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		return MessageFormat.format(text, (Object[])args);
	}
}
