/*
 * Value object for one storage volume's name, description and sizes in bytes, with value-based
 * equals and hashCode and a readable summary.
 */
package com.belmevex.device.entities;

import com.belmevex.application.common.JsonSerializable;

import java.util.Locale;

public class LogicalDiskInfo extends JsonSerializable
{
	public String Name;

	public String Description;

	public long TotalSize;

	public long FreeSpace;

	@Override
	public int hashCode()
	{
		// The string hashes are XORed with both longs, and the result is truncated to int, so only
		// the low 32 bits of the sizes count.
		return (int) ((Name != null ? Name.hashCode() : 0) ^ (Description != null ? Description.hashCode() : 0)
				^ TotalSize ^ FreeSpace);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		final LogicalDiskInfo entity = (LogicalDiskInfo) other;

		if (!stringEqual(this.Name, entity.Name))
			return false;
		else if (!stringEqual(this.Description, entity.Description))
			return false;
		else if (this.TotalSize != entity.TotalSize)
			return false;
		else if (this.FreeSpace != entity.FreeSpace)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Sizes are shown in whole megabytes by integer division, so 5,000,000 bytes prints as 4
		// Mb.
		return String.format(Locale.US, "%s: Total: %d Mb Free: %d Mb", Name, TotalSize/1024/1024, FreeSpace/1024/1024);
	}

	private static boolean stringEqual(String o, Object b)
	{
		// Two nulls are equal, and null against non-null is unequal.
		return (o == b) ? true : (o != null) ? o.equals(b) : false;
	}
}
