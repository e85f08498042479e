/*
 * Holds the current table of localized strings, keyed by names that start with an underscore, and
 * expands such names inside text. load reads UTF key/value pairs into a fresh table and swaps it
 * in under the lock, also emptying the format cache. getString looks keys up under the same lock,
 * and formatKey builds expanded strings and caches them per format until the next load.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class Localizer
{
	private static Object lock = new Object();
	private static Hashtable strings = new Hashtable();
	private static Hashtable cache = new Hashtable();	

	private Localizer()
	{
	}

	public static final Object getLock()
	{
		return lock;
	}

	public static void load(DataInputStream dataInputStream)
	{
		Hashtable entities = new Hashtable();
		try
		{
			String key;
			// readUTF returns a string or throws, so reading ends at end of stream, on an I/O
			// error, or at a key starting with '#'. The "lang" entry is never stored.
			while ((key = dataInputStream.readUTF()) != null)
			{
				String value;
				if ((value = dataInputStream.readUTF()) == null || key.charAt(0) == '#')
					break;
				if (!key.equals("lang"))
					entities.put(key, value);
			}
		}
		catch (EOFException e)
		{
		}
		catch (IOException e)
		{
		}
		synchronized (lock)
		{
			strings.clear();
			cache.clear();
			strings = entities;
		}
	}

	public static String getString(String str)
	{
		String res;
		if (str.charAt(0) != '_')
			res = str;
		else
		{
			synchronized (lock)
			{
				res = (String)strings.get(str);
			}
			if (res == null)
				res = "UKEY";
		}
			
		return res;
	}

	// Replaces every "_key" (lowercase letters and digits) with its localized string
	public static String formatKey(String format)
	{
		String res;

		if ((res = (String)cache.get(format)) != null)
			return res;

		StringBuffer result = new StringBuffer();
		int stringEnd = format.length() - 1;
		int pos = 0;
		while (pos <= stringEnd)
		{
			int argStart;
			if ((argStart = format.indexOf('_', pos)) < 0)
				break;
			result.append(format.substring(pos, argStart));
			argStart++;
			int argEnd = argStart;
			while (argEnd <= stringEnd)
			{
				char c;
				if (Character.isDigit((c = format.charAt(argEnd))) || c >= 'a' && c <= 'z')
					argEnd++;
				else
					break;
			}
			if (argEnd > argStart)
			{
				result.append(getString(format.substring(argStart - 1, argEnd)));
				pos = argEnd;
			}
			else
			{
				// A '_' with no name after it is kept, and the next character is copied unless it
				// is another '_'. For example, "a__b" becomes "a_b".
				result.append('_');
				if (argEnd <= stringEnd && format.charAt(argEnd) != '_')
					result.append(format.charAt(argEnd));
				pos = argEnd + 1;
			}
		}
		
		if (pos <= stringEnd)
			result.append(format.substring(pos));

		res = result.toString();
		cache.put(format, res);
		
		return res;
	}
}
