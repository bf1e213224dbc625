/*
 * Defines an activity with no layout or behaviour of its own, which returns false from
 * onCreateOptionsMenu so no options menu is shown.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class EmptyActivityGame extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return false;
	}
}
