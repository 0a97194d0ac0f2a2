/*
 * Screen for editing three address and port pairs: primary, secondary and tertiary. On creation, a
 * worker thread waits for the main service, fetches its six-entry connection list into
 * a_addr_port, and posts a_update_info to fill the fields on the UI thread. Save starts another
 * worker that reads the fields, stores the list and passes it to SetConnection. The activity
 * finishes at once, without waiting for that worker. a_main_service and a_addr_port are written on
 * worker threads and read on the UI thread.
 */
package ipot.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;

import java.util.ArrayList;

public class adConnection extends adBaseActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection);

		if(GetServiceStatus() == false)
			new StartService(true).start();

		Button save = (Button)findViewById(R.id.B_CL_SAVE);
		if(save != null)
			save.setOnClickListener(a_click);
		
		a_prim_addr = (TextView)findViewById(R.id.ET_CL_PRIM_ADDR);
		a_prim_port = (TextView)findViewById(R.id.ET_CL_PRIM_PORT);
		a_sec_addr 	= (TextView)findViewById(R.id.ET_CL_SEC_ADDR);
		a_sec_port 	= (TextView)findViewById(R.id.ET_CL_SEC_PORT);
		a_ter_addr 	= (TextView)findViewById(R.id.ET_CL_TER_ADDR);
		a_ter_port 	= (TextView)findViewById(R.id.ET_CL_TER_PORT);
		
		// The wait loop sleeps, so the fetch runs off the UI thread.
		new JoinToService().start();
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
			switch(v.getId())
			{
				case R.id.B_CL_SAVE:
				{
					(new SaveNewConnection()).start();
					// The save thread keeps running after finish and still reads the text views of
					// the closing screen.
					finish();
				}
				break;
				default:
					break;
			}
		}
	};
	private adMainService a_main_service;
	/**
	 * Holds address then port for each of the three connections, six entries in all; it stays
	 * empty until the fetch succeeds.
	 */
	private ArrayList<String> a_addr_port = new ArrayList<String>();

	private class JoinToService extends Thread
	{
		public void run()
		{
			int count = 0;
			// The limit is checked before each one-second sleep, so the wait ends after count
			// reaches 121, roughly 121 seconds. If exit_flag is set, the thread returns without
			// fetching.
			while(GetServiceStatus() == false)
			{
				if(((adMainApplication)getApplication()).exit_flag == true)
					return;
				if(count > 120)
					break;
				try
				{
					// The restart below fires at counts 20, 40, 60, 80, 100 and 120, six times at
					// most.
					sleep(1000);
					count++;
					// restart the service every 20 seconds while waiting
					if((count % 20) == 0)
							(new StartService(true)).start();
				}
				catch(Exception e)
				{}
			}
			
			// A timeout still reaches this point; if no service is returned, the fields keep their
			// layout values.
			a_main_service = GetMainService();
			
			if(a_main_service != null)
			{
				try
				{
					// Any exception from the fetch or the cast is swallowed, and the fields are
					// not updated.
					a_addr_port = (ArrayList<String>)a_main_service.GetConnection();
					
					runOnUiThread(a_update_info);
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
			// Only a list of exactly six entries is shown; any other size leaves every field
			// untouched.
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
			// No waiting happens here: without a service, nothing is saved and no message appears.
			a_main_service = GetMainService();
			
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
					// The cached list is replaced before SetConnection, so it holds the typed
					// values even when that call throws.
					a_addr_port = addr_port;
					a_main_service.SetConnection(addr_port);
				}
				catch(Exception e)
				{
					// The toast is posted to the UI thread because this code runs on a worker
					// thread.
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Connection settings were not saved.", Toast.LENGTH_SHORT).show(); } });
				}
			}
		}
	}
}
