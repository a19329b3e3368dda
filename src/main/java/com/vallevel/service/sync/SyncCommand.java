package com.vallevel.service.sync;

import android.content.Intent;

/**
 * A command for the SyncManager component: the intent sent to the device service, with the
 * command name and its parameters as extras.
 */
public class SyncCommand
{
	public final Intent mIntent;

	public SyncCommand(String a_Command)
	{
		mIntent = new Intent().putExtra("com.vallevel.service.command", a_Command);
	}

	public Intent getSyncIntent()
	{
		return mIntent;
	}

	public void setSyncParameter(String a_Name, boolean a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}

	public void setSyncParameter(String a_Name, int a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}

	public void setSyncParameter(String a_Name, long a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}

	public void setSyncParameter(String a_Name, String a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}

	public void setSyncParameter(String a_Name, int[] a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}

	public void setSyncParameter(String a_Name, java.io.Serializable a_Value)
	{
		mIntent.putExtra(a_Name, a_Value);
	}
}
