package com.zenlelor.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class EmptyActivityGame extends Activity
{
	/**
	 * super.onCreate is not called, which the platform rejects at runtime.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return false;
	}
}
