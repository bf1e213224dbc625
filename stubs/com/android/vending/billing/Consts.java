// Stand-in for the constants of the Google Play billing v2 service (com.android.vending.billing), which can't be had here.
package com.android.vending.billing;

public class Consts
{
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR
	}

	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index)
		{
			// An out-of-range index throws here; the sample gives CANCELED.
			return values()[index];
		}
	}
}
