// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which can't be had here.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
	private final Date startDate;
	private final Date endDate;

	SubscriptionPeriod(Date startDate, Date endDate)
	{
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() { return startDate; }
	public Date getEndDate() { return endDate; }
}
