/*
 * Collects total and free space for the data partition and, when external storage is mounted, for
 * the external storage directory, returning them as LogicalDiskInfo entries in that order. Each
 * entry is computed the same way, from StatFs block counts times block size, using the
 * long-returning getters on Jelly Bean MR2 and later. compare checks two such lists element by
 * element in order, through LogicalDiskInfo.equals.
 */
package com.belmevex.device;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.belmevex.application.Logger;
import com.belmevex.device.entities.LogicalDiskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StorageDetector
{
	public StorageDetector()
	{

	}
	
	public ArrayList<LogicalDiskInfo> detect()
	{
		ArrayList<LogicalDiskInfo> Items = new ArrayList<LogicalDiskInfo>();
		try
		{
			LogicalDiskInfo curItem = new LogicalDiskInfo();
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			curItem.Name = path.getName();
			// Before API 18 only int getters exist, so the count is cast to long before
			// multiplying; 1,000,000 blocks of 4096 bytes is about 4.1e9, beyond int range.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				long blockSize = stat.getBlockSize();
				curItem.TotalSize = (long) stat.getBlockCount() * blockSize;
				curItem.FreeSpace = (long) stat.getAvailableBlocks() * blockSize;
			}
			else
			{
				long blockSize = stat.getBlockSizeLong();
				curItem.TotalSize = stat.getBlockCountLong() * blockSize;
				curItem.FreeSpace = stat.getAvailableBlocksLong() * blockSize;
			}
			// Negative products are clamped to 0, so callers never see a negative size.
			if (curItem.TotalSize < 0)
				curItem.TotalSize = 0;
			if (curItem.FreeSpace < 0)
				curItem.FreeSpace = 0;
			Items.add(curItem);
			if (IsExternalMemoryAvailable())
			{
				curItem = new LogicalDiskInfo();
				path = Environment.getExternalStorageDirectory();
				stat = new StatFs(path.getPath());
				curItem.Name = path.getName();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					long blockSize = stat.getBlockSize();
					curItem.TotalSize = (long) stat.getBlockCount() * blockSize;
					curItem.FreeSpace = (long) stat.getAvailableBlocks() * blockSize;
				}
				else
				{
					long blockSize = stat.getBlockSizeLong();
					curItem.TotalSize = stat.getBlockCountLong() * blockSize;
					curItem.FreeSpace = stat.getAvailableBlocksLong() * blockSize;
				}
				if (curItem.TotalSize < 0)
					curItem.TotalSize = 0;
				if (curItem.FreeSpace < 0)
					curItem.FreeSpace = 0;
				Items.add(curItem);
			}
		}
		catch (Exception e)
		{
			// The list built so far is still returned, so after an exception it may hold only the
			// data partition or nothing.
			Logger.err(Logger.ERROR_INTERNAL_DATA_COLLECTING, this, String.format("Exception during data collection:\r\n%s", e.getMessage()), e);
		}
		return Items;
	}

	private static boolean IsExternalMemoryAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean compare(List<LogicalDiskInfo> a, List<LogicalDiskInfo> b)
	{
		if (a != b)
		{
			if (a == null || b == null || a.size() != b.size())
				return false;
			// Order matters: two lists with the same entries in a different order compare unequal.
			Iterator<LogicalDiskInfo> i = a.iterator();
			Iterator<LogicalDiskInfo> i2 = b.iterator();
			while (i.hasNext())
			{
				LogicalDiskInfo ai = i.next();
				LogicalDiskInfo bi = i2.next();
				if (!ai.equals(bi))
					return false;
			}
		}
		return true;
	}
}
