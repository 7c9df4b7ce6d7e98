/*
 * A ListenerPort that also carries a remote address and port, with static helpers that compare
 * single connections and whole lists of connections by value.
 */
package com.belmevex.device;

import java.util.ArrayList;

public class RemoteConnection extends ListenerPort
{
	public int RemotePort;

	public String RemoteAddress;

	/**
	 * Returns true for the same reference, or when the sizes match and each element of a matches
	 * some element of b; order is ignored.
	 */
	public static boolean compare(ArrayList<RemoteConnection> a, ArrayList<RemoteConnection> b)
	{
		boolean result = false;
		if (a != b)
		{
			if (a == null || b == null || a.size() != b.size())
				return result;
			for (RemoteConnection aItem : a)
			{
				boolean found = false;
				for (RemoteConnection bItem : b)
				{
					found = compare(aItem, bItem);
					if (found)
						break;
				}
				if (found == false)
					return result;
			}
		}
		return true;
	}

	protected static boolean compare(RemoteConnection a, RemoteConnection b)
	{
		return ListenerPort.compare(a, b) && compare(a.RemoteAddress, b.RemoteAddress)
				&& a.RemotePort == b.RemotePort;
	}
}
