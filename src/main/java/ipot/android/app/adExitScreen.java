/*
 * Shows a wait message while the program shuts down. Init starts the service if it is not running
 * and starts LogService. That thread waits up to about two minutes for the service, sets
 * exit_flag, clears start_flag, starts ExitProgram and waits on it. It then clears exit_flag,
 * pauses five seconds and closes the screen.
 */
package ipot.android.app;

import android.os.Bundle;
import android.widget.TextView;

public class adExitScreen extends adBaseActivity {
	private ExitProgram a_ep = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.log_screen_layout);
		
		TextView tv = (TextView)findViewById(R.id.TV_LSL_LOG);
		
		if (tv != null) {
			tv.setText("Wait for exiting program ...");
		}
		
		SetLogView(tv);
		
		Init();
	}
	
	private void Init() {
		if (! GetServiceStatus()) (new StartService(true)).start();
		
		(new LogService()).start();
	}
	
	private class LogService extends Thread {
		@Override
		public void run() {
			int count = 0;
			
			while (! GetServiceStatus()) {
				// If the service never comes up, the thread returns without setting any flags or
				// finishing the activity.
				if (count > 120) return;
				
				try {
					sleep(1000);
					count++;
				}
				catch (Exception e) {}
			}
			
			adMainApplication app = (adMainApplication)getApplication();
			app.exit_flag = true;
			app.start_flag = false;
			a_ep = new ExitProgram(false);
			a_ep.start();
	
			while (a_ep == null || ! a_ep.isAlive()) {
				try {
					sleep(1000);
				}
				catch (Exception e) {}
			}
			a_ep = null;
			
			app.exit_flag = false;
			
			try {
				sleep(5000);
			}
			catch (Exception e) {}
			
			finish();
		}
	}
}
