/*
 * Holds one queued store request as a fixed Type and a mutable map of extra parameters. A null map
 * is replaced by an empty one, so a missing key reads as null.
 */
package com.zenlelor.iap;

import java.util.HashMap;

/**
 * One queued store request and its extra parameters.
 */
public class IAPAction
{
	public enum Type
	{
		Purchase, Restore, GetItems
	}

	private final Type mType;
	private final HashMap<String, Object> mExtraParams;

	public IAPAction(Type type, HashMap<String, Object> extraParams)
	{
		mType = type;
		mExtraParams = extraParams != null ? extraParams : new HashMap<String, Object>();
	}

	public Type getType()
	{
		return mType;
	}

	public Object getExtraParam(String key)
	{
		return mExtraParams.get(key);
	}

	public void putExtraParam(String key, Object value)
	{
		mExtraParams.put(key, value);
	}
}
