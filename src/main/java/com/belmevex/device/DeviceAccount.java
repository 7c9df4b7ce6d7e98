/*
 * Turns the platform account list into serializable Name/Type entries and compares two such lists
 * without regard to order. getAccounts never sets Status. If the account manager throws, it
 * returns the entries gathered so far, which may be an empty list.
 */
package com.belmevex.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.belmevex.application.common.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class DeviceAccount extends JsonSerializable{
	public String Name;
	public String Type;
	public DeviceAccountSynchronizationStatus Status;
	
	public static ArrayList<DeviceAccount> getAccounts(Context ctx){
		ArrayList<DeviceAccount> result = new  ArrayList<DeviceAccount>();
		try{
			AccountManager accountManager = AccountManager.get(ctx); 
			Account[] accounts = accountManager.getAccounts();		
			
			for (Account account : accounts){
				DeviceAccount value = new DeviceAccount();
				value.Name = account.name;
				value.Type = account.type;
				result.add(value);
			}
		}catch (Exception e){}
		return result;
	}

	/**
	 * Lists match when their sizes are equal and every entry of a1 has a Name/Type match in a2.
	 * Matches are not used up, so [A,A] and [A,B] compare equal.
	 */
	public static boolean compare(List<DeviceAccount> a1, List<DeviceAccount> a2){
		if (a1 == a2)
			return true;
		if (a1 == null || a2 == null || a1.size() != a2.size())
			return false;
		
		for (DeviceAccount account1 : a1){
			boolean found = false;
			for (DeviceAccount account2 : a2)
				if (compare(account1.Name, account2.Name) && compare(account1.Type, account2.Type)){
					found = true;
					break;
				}				
			if (!found)
					return false;
		}
			
		return true;
	}
	
	/**
	 * null matches only null; otherwise equals decides.
	 */
	private static boolean compare(String s1, String s2){
		if (s1 == null)
			return s2 == null;
		else
			return s1.equals(s2);
	}

}
