/*
 * Reads the total physical memory from /proc/meminfo and returns it in bytes, or 0 when reading
 * the file throws an IOException.
 */
package com.belmevex.device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class RamDetector
{
	public static long detect()
	{
		FileReader fstream = null;
		BufferedReader in = null;
		long ramTotalLong = 0;
		try
		{
			fstream = new FileReader("/proc/meminfo");
			in = new BufferedReader(fstream, 1024 * 8);
			String meminfo = "";
			for (int i = 0; i < 2; i++)
			{
				meminfo += " " + in.readLine();
			}
			// The two lines are joined with a leading space, so the split yields an empty first
			// token, then the "MemTotal:" label, then the kilobyte value at index 2.
			String[] strArray = meminfo.split("\\s+");
			// the first line is "MemTotal: <value> kB"
			ramTotalLong = Long.valueOf(strArray[2]) * 1024;
		}
		catch (IOException e)
		{}
		finally
		{
			if (fstream != null)
			{
				try
				{
					fstream.close();
				}
				catch (IOException e)
				{}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{}
			}
		}
		return ramTotalLong >= 0 ? ramTotalLong : 0;
	}
}
