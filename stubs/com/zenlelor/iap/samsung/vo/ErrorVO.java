// Stand-in for the Samsung IAP v2 value objects (com.zenlelor.iap.samsung.vo), part of the Samsung IAP stand-in.
package com.zenlelor.iap.samsung.vo;

public class ErrorVO
{
	private final int errorCode;
	private final String errorString;

	public ErrorVO(int errorCode, String errorString)
	{
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() { return errorCode; }
	public String getErrorString() { return errorString; }
}
