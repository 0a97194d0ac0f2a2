/*
 * Shows a log view while the main service starts and the user's login and initial data load, then
 * closes itself. Init starts the service if it is not running and launches CheckService, a
 * background thread that polls once a second. It first waits for the service, restarting it every
 * 20 seconds, then waits for login and initial data and sets start_flag when both are ready. The
 * application's exit_flag closes the screen in either phase, and the second phase gives up after
 * more than 120 polls.
 */
package ipot.android.app;

import android.os.Bundle;
import android.widget.TextView;

import ipot.android.service.adMainService;

public class adSplashScreen extends adBaseActivity
{
	TextView					a_log;
	
	private Runnable			a_update_log;
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		// CheckService posts this to the UI thread each second to redraw the log view, because the
		// background thread cannot touch views.
		a_update_log = new Runnable()
						{
							public void run()
							{
								a_log.invalidate();
							}
						};
		
		setContentView(R.layout.log_screen_layout);
		a_log = (TextView) findViewById(R.id.TV_LSL_LOG);
		// SetLogView runs only if the layout contains the log view.
		if (a_log != null)
		{
			SetLogView(a_log);
		}
		
		Init();
	}
	
	private void Init()
	{
		if (!GetServiceStatus())
		{
			(new StartService(true)).start();
		}
		
		CheckService checkservice = new CheckService();
		checkservice.start();
	}
	
	private class CheckService extends Thread
	{
		@Override
		public void run()
		{
			boolean exit_flag=false;
			int no_service=0;
			// wait for the service, restarting it every 20 seconds
			while (!GetServiceStatus())
			{
				exit_flag = ((adMainApplication) getApplication()).exit_flag;
				try
				{
					if (exit_flag)
					{
						finish();
						return;
					}
					else if (no_service > 120)
					{
						// After more than 120 polls this phase stops waiting and moves on to the
						// second loop rather than finishing.
						break;
					}
					
					Thread.sleep(1000);
					no_service ++;
					// no_service counts seconds, so restart attempts happen at 20, 40 and so on up
					// to 120.
					if (no_service % 20 == 0)
					{
						(new StartService(true)).start();
					}
				}
				catch (Exception e)
				{}
			}			
			
			// Resetting the counter gives the second phase its own limit of 120 polls.
			no_service=0;
			// wait for login and initial data, then close the splash screen
			while (true)
			{
				exit_flag = ((adMainApplication) getApplication()).exit_flag;
				if (exit_flag)
				{
					finish();
					break;
				}
				else
				{
					if (GetServiceStatus())
					{
						try
						{
							adMainService ms = GetMainService();
							// start_flag is set and the screen finishes only when login and
							// initial data are both ready. A failed service call is ignored and
							// retried a second later.
							if ((ms != null) && (ms.GetUserLoginStatus()) && (ms.GetInitDataReady()))
							{
								((adMainApplication) getApplication()).start_flag =  true;
								finish();
								break;
							}
						}
						catch (Exception e)
						{}
					}
					
					try
					{
						sleep(1000);
						runOnUiThread(a_update_log);
						no_service ++;
					}
					catch (Exception e)
					{}
					
					if (no_service > 120)
					{
						finish();
						break;
					}
				}
			}
		}
	}
}
