package com.cydevia.qcentreinteraction.audit.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Helpers shared by the rules and the framework.
 */
public class Utils
{
	private Utils()
	{
	}

	/**
	 * Return the date as yyyy-MM-dd.
	 */
	public static String getStrDate(Date aDate)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(aDate);
	}

	/**
	 * Return the path with backslashes turned to slashes and no leading or trailing slash.
	 */
	public static String normalizePath(String aPath)
	{
		return aPath.replace('\\', '/').replaceAll("^/+|/+$", "");
	}

	/**
	 * Return the value rounded to two decimals.
	 */
	public static double roundToHundreds(double aValue)
	{
		return Math.round(aValue * 100.0d) / 100.0d;
	}

	/**
	 * Return the key=value pairs of the file.
	 */
	public static Properties loadProperties(String aPath) throws IOException
	{
		Properties res = new Properties();
		InputStream in = new FileInputStream(aPath);
		try
		{
			res.load(in);
		}
		finally
		{
			in.close();
		}
		return res;
	}
}
