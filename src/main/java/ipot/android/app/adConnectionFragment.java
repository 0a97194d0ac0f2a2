/*
 * Fragment form of the connection screen, shown inside a container of the host activity. Each
 * onStart launches a worker that polls the host's service status once a second. The worker
 * re-reads getActivity on every pass, because the fragment can detach while it waits. It then
 * fetches the six-entry address and port list and posts it to the host's UI thread. Save starts a
 * saving worker and, in parallel, adds an adMainSubMenuFragment to the same container. Unlike
 * adConnection, it never restarts the service while waiting and does not update a_addr_port on
 * save.
 */
package ipot.android.app;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;

import java.util.ArrayList;

public class adConnectionFragment extends adBaseFragment
{
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated without a parent; the fragment manager attaches the view that is
		// returned.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.connection, null);

		Button save = (Button)v.findViewById(R.id.B_CL_SAVE);
		if(save != null)
			save.setOnClickListener(a_click);
		
		a_prim_addr = (TextView)v.findViewById(R.id.ET_CL_PRIM_ADDR);
		a_prim_port = (TextView)v.findViewById(R.id.ET_CL_PRIM_PORT);
		a_sec_addr 	= (TextView)v.findViewById(R.id.ET_CL_SEC_ADDR);
		a_sec_port 	= (TextView)v.findViewById(R.id.ET_CL_SEC_PORT);
		a_ter_addr 	= (TextView)v.findViewById(R.id.ET_CL_TER_ADDR);
		a_ter_port 	= (TextView)v.findViewById(R.id.ET_CL_TER_PORT);
		
		InitMenuBar(v, R.id.VS_CL_DEFAULT_MENU);
		
		return(v);
	}
	
	/**
	 * Reloading on each start means returning to the fragment shows the service's current
	 * settings.
	 */
	@Override public void onStart()
	{
		super.onStart();
		
		(new JoinToService()).start();
	}
	
	private TextView a_prim_addr;
	private TextView a_prim_port;
	private TextView a_sec_addr;
	private TextView a_sec_port;
	private TextView a_ter_addr;
	private TextView a_ter_port;
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override 
		public void onClick(View v)
		{
			// A value of -1 means no container ID has been set, so the click is ignored.
			int fidx = GetFragmentID();
			if(fidx == -1)
				return;
			
			switch(v.getId())
			{
				case R.id.B_CL_SAVE:
				{
					(new SaveNewConnection()).start();
					
					adMainSubMenuFragment msmf = new adMainSubMenuFragment();
					if(msmf != null)
					{
						msmf.SetFragmentID(fidx);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// The sub-menu is added to this fragment's own container; this transaction
						// does not remove this fragment.
						ft.add(fidx, msmf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				}
				break;
				default:
					break;
			}
		}
	};
	private adMainService a_main_service;
	private ArrayList<String> a_addr_port = new ArrayList<String>();

	private class JoinToService extends Thread
	{
		public void run()
		{
			int count = 0;
			// getActivity returns null once the fragment detaches; the loop condition checks for
			// that and re-reads it after each sleep.
			adBaseActivity activity = (adBaseActivity)getActivity();
			while(activity != null && activity.GetServiceStatus() == false)
			{
				if(((adMainApplication)activity.getApplication()).exit_flag == true)
					return;
				// As in adConnection, the limit is checked before each sleep, so the wait ends
				// after about 121 seconds.
				if(count > 120)
					break;
				try
				{
					sleep(1000);
					count++;
				}
				catch(Exception e)
				{}
				activity = (adBaseActivity)getActivity();
			}
			
			// Detached while waiting, so there is no service or UI thread to use.
			if(activity == null)
				return;
			a_main_service = activity.GetMainService();
			
			if(a_main_service != null)
			{
				try
				{
					// Exceptions are swallowed, leaving the fields as laid out.
					a_addr_port = (ArrayList<String>)a_main_service.GetConnection();
					
					// The host activity's UI thread is used because the fields may only be changed
					// there.
					activity.runOnUiThread(a_update_info);
				}
				catch(Exception e)
				{}
			}
		}
	}
	
	private Runnable a_update_info = new Runnable()
	{
		public void run()
		{
			// Only a list of exactly six entries is shown.
			if(a_addr_port.size() == 6)
			{
				if(a_prim_addr != null)
					a_prim_addr.setText(a_addr_port.get(0).toString().trim());
				if(a_prim_port != null)
					a_prim_port.setText(a_addr_port.get(1).toString().trim());
				if(a_sec_addr != null)
					a_sec_addr.setText(a_addr_port.get(2).toString().trim());
				if(a_sec_port != null)
					a_sec_port.setText(a_addr_port.get(3).toString().trim());
				if(a_ter_addr != null)
					a_ter_addr.setText(a_addr_port.get(4).toString().trim());
				if(a_ter_port != null)
					a_ter_port.setText(a_addr_port.get(5).toString().trim());
			}
		}
	};
	
	private class SaveNewConnection extends Thread
	{
		public void run()
		{
			// The host's service is read once, with no waiting; if it is null, nothing is saved
			// and no message appears.
			a_main_service = ((adBaseActivity)getActivity()).GetMainService();
			
			if(a_main_service != null)
			{
				try
				{
					// A new list is filled, in the same address then port order that
					// a_update_info reads.
					ArrayList<String> addr_port = new ArrayList<String>();
					addr_port.add(0, a_prim_addr.getText().toString().trim());
					addr_port.add(1, a_prim_port.getText().toString().trim());
					addr_port.add(2, a_sec_addr.getText().toString().trim());
					addr_port.add(3, a_sec_port.getText().toString().trim());
					addr_port.add(4, a_ter_addr.getText().toString().trim());
					addr_port.add(5, a_ter_port.getText().toString().trim());
					// a_addr_port is left as loaded, so it does not reflect the saved values.
					a_main_service.SetConnection(addr_port);
				}
				catch(Exception e)
				{
					// The host is fetched again because the fragment may have detached meanwhile;
					// the toast is shown only if it is still attached.
					final Activity act = getActivity();
					if(act != null)
						act.runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(act, "Connection settings were not saved.", Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
		}
	}
}
