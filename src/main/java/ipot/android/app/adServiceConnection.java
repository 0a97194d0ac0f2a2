/*
 * Binds one of three AIDL services chosen by a numeric id and exposes the resulting interface as
 * an Object that the caller must cast. The id fixed at construction decides which Stub converts
 * the binder when the connection arrives.
 */
package ipot.android.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ipot.android.service.adLogService;
import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

public class adServiceConnection implements ServiceConnection
{
	private Object		a_service;
	private Object		a_parent;
	
	private int			a_id;
	
	public adServiceConnection(Object parent, int id)
	{
		super();
		a_service = null;
		a_parent = null;
		a_id = -1;
		
		a_parent = parent;
		a_id = id;
	}
	
	/**
	 * Id 0 gives adMainService, 1 gives adMessageService and 2 gives adLogService. Any other id
	 * leaves a_service null.
	 */
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		switch (a_id)
		{
			case (0):
				a_service = adMainService.Stub.asInterface(service);
				break;
			case(1):
				a_service = adMessageService.Stub.asInterface(service);
				break;
			case(2):
				a_service = adLogService.Stub.asInterface(service);
				break;
		}
	}
	
	/**
	 * Nothing is cleared here, so GetService still returns the last interface after a disconnect.
	 */
	public void onServiceDisconnected(ComponentName name)
	{
		
	}
	
	/**
	 * Returns null until onServiceConnected has run.
	 */
	public Object GetService()
	{		
		return (a_service);
	}
}
