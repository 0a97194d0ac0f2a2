/*
 * Runs the app's main screen. It picks a layout from the screen orientation and from the workspace
 * id held in adMainApplication.default_workspace, and points every main-menu item at one shared
 * click listener. Background threads start the service and wait for it to run and for the user to
 * log in, then place fragments into up to eight frame slots. SaveWorkspace and OpenWorkspace share
 * a SharedPreferences file named after the workspace id, which maps each slot to a widget id. The
 * menu dialogs read ready, login and pin state from adMainService and start small threads for each
 * request. The application flags start_flag and exit_flag coordinate the splash wait, the service
 * waits and shutdown.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import ipot.android.service.adMainService;

import java.util.ArrayList;
import java.util.HashMap;

public class adMainFragment extends adBaseActivity 
{
	//PRIVATE PROPERTY
	private adMainService a_main_service;
//////////////////////////////////////////////////////////
//	PRIVATE METHOD
//////////////////////////////////////////////////////////
	private void LoadScreen(int id)
	{
		// If the id equals the current workspace nothing happens, so tapping the active layout is
		// a no-op. Otherwise the new id is stored first, so that SaveWorkspace, OpenWorkspace and
		// InitFragment all work against the new workspace.
		int old_ws=((adMainApplication) this.getApplication()).default_workspace;
		if(id!=old_ws)
		{
			((adMainApplication) this.getApplication()).default_workspace=id;
			// Only three ids select a layout. For example, 53477378 loads the v1x6 layout and
			// 53477379 loads the v2x4 layout.
			switch(id)
			{
				case 53477377:
					setContentView(R.layout.main_fragment_layout_v4x4);
					break;
				case 53477378:
					setContentView(R.layout.main_fragment_layout_v1x6);
					break;
				case 53477379:
					setContentView(R.layout.main_fragment_layout_v2x4);
					break;
			}
			//Inflate main menu
			ViewStub stub=(ViewStub)this.findViewById(R.id.VS_MFL_MAIN_MENU);
			// The main menu sits in a ViewStub in the content view. It has to be inflated after
			// setContentView before any of its items can be found.
			stub.inflate();
			// A layout may leave out some menu items, so each lookup is null-checked and only the
			// items that exist get the shared listener. This wiring matches the block in onCreate
			// and must change with it.
			LinearLayout ll=(LinearLayout) this.findViewById(R.id.LL_MML_S4x4);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_S2x4);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_S1x6);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_SAVE);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_LPIN);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_SETTING);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_CLOSE);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_HELP);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			ll=(LinearLayout) this.findViewById(R.id.LL_MML_EXIT);
			if(ll!=null)
			{
				ll.setOnClickListener(a_click);
			}
			// Replaces the fragments of the old layout with those of the new workspace on a
			// background thread.
			ReloadThread rt=new ReloadThread();
			rt.start();
		}
	}
	/**
	 * One listener serves every menu item and dispatches on the view id. The three layout items
	 * pass the same ids that LoadScreen tests; for example, the S1x6 item passes 53477378.
	 */
	private View.OnClickListener a_click=new View.OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {  
        	switch(v.getId())
        	{
        		case R.id.LL_MML_S4x4:
        			LoadScreen(53477377);
        			break;
        		case R.id.LL_MML_S1x6:
        			LoadScreen(53477378);
        			break;
        		case R.id.LL_MML_S2x4:
        			LoadScreen(53477379);
        			break;
        		case R.id.LL_MML_SAVE:
        			SaveWorkspace();
        			break;
        		case R.id.LL_MML_LPIN:
        			LoginPinDialog();
        			break;
        		case R.id.LL_MML_SETTING:
        			SettingMenuDialog();
        			break;
        		case R.id.LL_MML_HELP:
        			HelpDialog();
        			break;
        		case R.id.LL_MML_CLOSE:
        			CloseAll();
        			break;
        		case R.id.LL_MML_EXIT:
        			ExitDialog();
        			break;
        	}  
        }  
    };
	/**
	 * Builds the Setting list, and its length depends on service state. There are six entries when
	 * the running service reports ready and four otherwise.
	 */
	private void SettingMenuDialog()
	{
		// Both flags stay false if the service is not running, GetMainService returns null or
		// either call throws. In each of those cases the shorter four-entry menu is shown.
		boolean ssl=false;
		boolean status=false;
		boolean running=GetServiceStatus();
		if(running)
		{
			try
			{
				adMainService ms=GetMainService();
				if(ms!=null)
				{
					ssl=ms.GetServiceReady();
					status=ms.GetUserLoginStatus();
				}
			}
			catch(Exception e)
			{}
		}
		if(ssl==true)
		{
			String m[] = new String[6];
			// Only the first entry changes with login status. The other five keep the same
			// positions, so the case indexes in the listener below hold for both variants.
			if(status==true)
			{				
				m[0]="Logout";
				m[1]="Connection";
				m[2]="Info";
				m[3]="Clear";
				m[4]="Restart";
				m[5]="Exit";
			}
			else
			{					
				m[0]="Login";
				m[1]="Connection";
				m[2]="Info";
				m[3]="Clear";
				m[4]="Restart";
				m[5]="Exit";
			}
			// Copied into a final local so the anonymous listener can capture it. The action
			// chosen later depends on the login status seen when the list was built, not on the
			// status at tap time.
			final boolean status1 = status;
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle("Setting")
				.setCancelable(true)
				.setItems(m, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
				    {
						// which is the index of the tapped entry in m, so each case number must
						// match the array order above.
						switch(which)
						{
							case 0:
								if(status1==true)
								{
									//Logout
									LogoutUserRequest lur=new LogoutUserRequest();
									// Login and logout each run on their own thread. No result
									// comes back to this dialog.
									lur.start();
								}
								else
								{
									LoginUserRequest lur=new LoginUserRequest();
									lur.start();
								}
								break;
							case 1:
								Intent i=new Intent(adMainFragment.this,adConnection.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								break;
							case 2:
								GetServiceInfo();
								break;
							case 3:
								ClearCache cc=new ClearCache();
								cc.start();
								break;
							case 4:
								Restart();
								break;
							case 5:
								ExitDialog();
								break;
							default:
								break;
						}
				    }  
			          
				})
				.show();
		}
		else
		{
			// Without a ready service the Login/Logout and Clear entries are left out, so the
			// indexes shift. For example, Restart is index 2 here but index 4 in the six-entry
			// menu.
			String m[] = new String[4];
			m[0]="Connection";
			m[1]="Info";
			m[2]="Restart";
			m[3]="Exit";
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle("Setting")
				.setCancelable(true)
				.setItems(m, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
				    {
						switch(which)
						{
							case 0:
								Intent i=new Intent(adMainFragment.this,adConnection.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								break;
							case 1:
								GetServiceInfo();
								break;
							case 2:
								Restart();
								break;
							case 3:
								ExitDialog();
								break;
						}
				    }  
			          
				})
				.show();
		}
	}
	/**
	 * Shows a one-entry Order list offering Login Pin or Logout Pin. The dialog is skipped when
	 * the running service reports the user logged out, init data not ready, or feature flag 0 off.
	 * It still shows Login Pin when the service is not running, is null or throws, because status
	 * then stays false.
	 */
	private void LoginPinDialog()
	{
		boolean status=false;
		adMainService ms=GetMainService();
		if(GetServiceStatus()==true && ms!=null)
		{
			try
			{
				if(ms.GetUserLoginStatus()==true)
				{
					boolean init_ok=ms.GetInitDataReady();
					if(init_ok==true)
					{
						boolean f=ms.GetFeatureFlag(0);
						if(f==true)
						{
							status=ms.GetUserPinStatus();
						}
						else
						return;
					}
					else
					return;
				}
				else
				return;
			}
			catch(Exception e)
			{}
		}
		// Captured as final for the listener, so the action follows the pin status seen when the
		// list was built.
		final boolean status1 = status;
		String m[] = new String[1];
		if(status==true)
		{
			m[0]="Logout Pin";
		}
		else
		{
			m[0]="Login Pin";
		}
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setTitle("Order")
			.setCancelable(true)
			.setItems(m, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
			    {
					// The index is ignored because the list has a single entry. Only the captured
					// status picks logout or login.
					if(status1==true)
					{
						//Logout pin
						LogoutPinRequest lpr=new LogoutPinRequest();
						lpr.start();
					}
					else
					{
						LoginPinRequest lpr=new LoginPinRequest();
						lpr.start();
					}
			    }  
		          
			})
			.show();
	}
	/**
	 * Asks for confirmation before leaving. Yes closes all fragments, brings the exit screen
	 * forward and finishes this activity; No only dismisses the dialog.
	 */
	private void ExitDialog()
	{
	    AlertDialog.Builder adb=new AlertDialog.Builder(this);
	    adb.setMessage("Do you want to logout from IPOT application?");
	    // The dialog is not cancelable, so the back key cannot dismiss it and one of the two
	    // buttons must be pressed.
	    adb.setCancelable(false);
	    adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface di, int id) 
			{
				// Fragments are closed before the exit screen starts and before finish() tears
				// this activity down.
				CloseAllFragment();
				Intent i=new Intent(adMainFragment.this,adExitScreen.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
	    });
	    adb.setNegativeButton("No", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface di, int i) 
			{
			    di.cancel();
			}
	    });
	    AlertDialog ad = adb.create();
	    ad.show();
	}
	/**
	 * Logs the restart and hands the work to RestartService. Any exception from creating or
	 * starting the thread is swallowed.
	 */
	private void Restart()
	{
		SendLogMessage("Running restart service ...");
		try
		{
			RestartService rs=new RestartService();
			rs.start();
		}
		catch(Exception e)
		{}
		return;
	}
	/**
	 * Brings the log screen forward, then runs ExitProgram(true). join() blocks until that thread
	 * finishes, so StartService(false) starts only after ExitProgram is done. An exception or
	 * interrupt skips the new start.
	 */
	private class RestartService extends Thread
	{
		public void run()
		{
			//Go to log screen
			Intent i=new Intent(adMainFragment.this,adLogScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			try
			{
				ExitProgram ep=new ExitProgram(true);
				ep.start();
				ep.join();
				StartService ss=new StartService(false);
				ss.start();
			}
			catch(Exception e)
			{}
		}
	}	
	/**
	 * Builds a text summary from the service's status list, indexed by the adServiceInfoRecord
	 * constants, and shows it in an OK-only dialog. Nothing is shown if the service is not
	 * running, is null, or any step throws, for example on a list too short for an index.
	 */
	private void GetServiceInfo()
	{
		ArrayList<String> array=new ArrayList<String>();
		String sum="";
		boolean serviceRunning=GetServiceStatus();
		try
		{
			if(serviceRunning==true)
			{
				adMainService ms=GetMainService();
				if(ms!=null)
				{
					array=(ArrayList<String>) ms.GetStatusSummary();
					sum=sum+"Version: "+array.get(adServiceInfoRecord.VERSION)+"\n";
					sum=sum+"Built: "+array.get(adServiceInfoRecord.BUILT_TIME)+"\n";
					sum=sum+"IP: "+array.get(adServiceInfoRecord.SSL_ADDRESS)+"\n";
					// Status fields arrive as strings. compareToIgnoreCase == 0 treats "true" in
					// any letter case as yes and any other text as no.
					if((array.get(adServiceInfoRecord.SSL_STATUS)).compareToIgnoreCase("true")==0)
					{
						sum=sum+"SSL: yes\n";
					}
					else
					{
						sum=sum+"SSL: no\n";
					}
					// The user and mode lines appear only when logged in. For example, LOGIN_USER
					// "TRUE" with LOGIN_PIN "false" yields Login: yes, the user id, and Mode:
					// market info.
					if((array.get(adServiceInfoRecord.LOGIN_USER)).compareToIgnoreCase("true")==0)
					{
						sum=sum+"Login: yes\n";
						sum=sum+"User: "+array.get(adServiceInfoRecord.USER_ID)+"\n";
						if((array.get(adServiceInfoRecord.LOGIN_PIN)).compareToIgnoreCase("true")==0)
						{
							sum=sum+"Mode: trading\n";
						}
						else
						{
							sum=sum+"Mode: market info\n";
						}
					}
					else
					{
						sum=sum+"Login: no\n";
					}
					AlertDialog.Builder adb=new AlertDialog.Builder(this);
					adb.setMessage(sum);
					adb.setTitle("SERVICE INFO");
					adb.setCancelable(false);
					adb.setNegativeButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface di, int id) 
						{
						    di.cancel();
						}
					});
				    AlertDialog ad = adb.create();
				    ad.show();
				}
			}
		}
		catch(Exception e)
		{
			
		}		
	}
	/**
	 * Clears the service cache when the service is running. It then always moves to the exit
	 * screen and finishes this activity, even if the service was down or the clear threw.
	 */
	private class ClearCache extends Thread
	{
		public void run()
		{
			if(GetServiceStatus()==true)
			{
				try
				{
					adMainService ms=GetMainService();
					if(ms!=null)
					{
						ms.ClearCache();
					}
				}
				catch(Exception e)
				{}
			}
			//Go to exit screen
			Intent i=new Intent(adMainFragment.this,adExitScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();			
		}
	}	
	/**
	 * Each of the four request threads follows one pattern. It checks that the service runs,
	 * fetches it, makes a single call and swallows any exception, with no result reported to the
	 * UI.
	 */
	private class LoginPinRequest extends Thread
	{
		public void run()
		{
			if(GetServiceStatus()==true)
			{
				try
				{
					adMainService ms=GetMainService();
					if(ms!=null)
					{
						ms.LoginPinRequest();
					}
				}
				catch(Exception e)
				{}
			}
		}
	}
	/**
	 * Same pattern as LoginPinRequest, calling LogoutPinRequest. CloseAll and the pin dialog start
	 * it without waiting for it.
	 */
	private class LogoutPinRequest extends Thread
	{
		public void run()
		{
			if(GetServiceStatus()==true)
			{
				try
				{
					adMainService ms=GetMainService();
					if(ms!=null)
					{
						ms.LogoutPinRequest();
					}
				}
				catch(Exception e)
				{}
			}
		}
	}	
	/**
	 * Same pattern, calling LoginUserRequest. It is started from the Setting menu when the user is
	 * logged out.
	 */
	private class LoginUserRequest extends Thread
	{
		public void run()
		{
			if(GetServiceStatus()==true)
			{
				try
				{
					adMainService ms=GetMainService();
					if(ms!=null)
					{
						ms.LoginUserRequest();
					}
				}
				catch(Exception e)
				{}
			}
		}
	}
	/**
	 * Same pattern, calling LogoutUserRequest. It is started from the Setting menu when the user
	 * is logged in.
	 */
	private class LogoutUserRequest extends Thread
	{
		public void run()
		{
			if(GetServiceStatus()==true)
			{
				try
				{
					adMainService ms=GetMainService();
					if(ms!=null)
					{
						ms.LogoutUserRequest();
					}
				}
				catch(Exception e)
				{}
			}
		}
	}		
	/**
	 * Shows an About/Help list. It returns without a dialog only when the running service reports
	 * no user login or init data not ready. If the service is not running, is null or throws, the
	 * list is still shown.
	 */
	private void HelpDialog()
	{
		if(GetServiceStatus()==true)
		{
			try
			{
				adMainService ms=GetMainService();
				if(ms!=null)
				{
					if(ms.GetUserLoginStatus()==true)
					{
						boolean init_ok=ms.GetInitDataReady();
						if(init_ok==false)
						return;
					}
					else
					return;
				}
			}
			catch(Exception e)
			{}
		}
		String m[] = new String[2];
		m[0]="About";
		m[1]="Help";
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setTitle("Help")
			.setCancelable(true)
			.setItems(m, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
			    {
					switch(which)
					{
						case 0:
							GetAboutInfo();
							break;
						// Help has no action yet, so tapping it only closes the list.
						case 1:
							break;
						default:
							break;
					}
			    }
			}) 
			.show();		
	}
	private void GetAboutInfo()
	{
		String sum="";
		sum=sum+"Version: 5.2.9.1331\n";
		sum=sum+"Built: 2013-12-10 22:22:22\n";
		sum=sum+"\n";
		sum=sum+"Copyright 2010 @Example Corp";
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setMessage(sum);
		adb.setTitle("ABOUT IPOT");
		adb.setCancelable(false);
		adb.setNegativeButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface di, int id) 
			{
			    di.cancel();
			}
		});
	    AlertDialog ad = adb.create();
	    ad.show();
	}
	/**
	 * Confirms sleeper mode. Unlike ExitDialog, Yes opens no exit screen; it logs out the pin if
	 * one is set, clears start_flag, closes all fragments and finishes.
	 */
	private void CloseAll()
	{
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setMessage("Do you want to go to sleeper mode?");
		adb.setCancelable(false);
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface di, int i) 
			{
				//LOGOUT PIN
				adMainService ms=GetMainService();
				if(GetServiceStatus()==true && ms!=null)
				{
					try
					{
						// The pin status is checked first, so a logout request is sent only when a
						// pin login is active. An exception here skips the logout but not the exit
						// below.
						boolean status=ms.GetUserPinStatus();
						
						if(status==true)
						{
							//Logout pin
							LogoutPinRequest lpr=new LogoutPinRequest();
							// The pin logout runs on its own thread and is not awaited before
							// finish().
							lpr.start();
						}
					}
					catch(Exception e)
					{}				
				}
				//EXIT
				((adMainApplication) getApplication()).start_flag=false;
				// With start_flag cleared just above, the next Init goes through RunSplashScreen
				// and waits for the flag to become true again before joining the service.
				CloseAllFragment();
				finish();
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface di, int i) 
			{
			    di.cancel();
			}
		});
	    AlertDialog ad = adb.create();
	    ad.show();		
	}
	/**
	 * Writes the current slot-to-widget map into a SharedPreferences file named by the workspace
	 * id; for example, workspace 53477377 uses the file "53477377". Each key is a slot's frame id
	 * as a decimal string and each value is its widget id, the format OpenWorkspace reads back.
	 */
	private void SaveWorkspace()
	{
		int id=((adMainApplication) this.getApplication()).default_workspace;
		SharedPreferences sp=getSharedPreferences(String.valueOf(id),0);           
		SharedPreferences.Editor spe=sp.edit(); 
		//Clear
		spe.clear();
        // Old entries are cleared and committed first, so slots absent from the fragment list do
        // not keep stale widget ids.
        spe.commit();
		ArrayList<adMainApplication.FragmentC> al=((adMainApplication) this.getApplication()).GetFragmentList();
		// Null entries in the fragment list are skipped. A duplicate fid overwrites the earlier
		// value, and each put is committed as it is made.
		for(int i=0;i<al.size();i++)
		{
			adMainApplication.FragmentC fc=al.get(i);
			if(fc!=null)
			{
				spe.putInt(String.valueOf(fc.fid), fc.wid);
                spe.commit();
			}
		}
	}
//////////////////////////////////////////////////////////
//	OVERRIDE METHOD
//////////////////////////////////////////////////////////	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Orientation values 0 and 2 use the workspace layouts plus the main menu. Values 1 and 3
		// use the single v3 layout, which gets no menu wiring here.
		int so=GetOrientation();
    	switch(so)
    	{
    		case 0:
    		case 2:        		
    			// Unlike LoadScreen, this does not compare against an old id; it always applies
    			// the stored workspace. An id other than the three known ones sets no content view
    			// here.
    			int id=((adMainApplication) getApplication()).default_workspace;
    			switch(id)
    			{
    				case 53477377:
    					setContentView(R.layout.main_fragment_layout_v4x4);
    					break;
    				case 53477378:
    					setContentView(R.layout.main_fragment_layout_v1x6);
    					break;
    				case 53477379:
    					setContentView(R.layout.main_fragment_layout_v2x4);
    					break;
    			}
    			//Inflate main menu
    			ViewStub stub=(ViewStub)this.findViewById(R.id.VS_MFL_MAIN_MENU);
    			stub.inflate();
    			LinearLayout ll=(LinearLayout) this.findViewById(R.id.LL_MML_S4x4);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_S2x4);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_S1x6);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_SAVE);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_LPIN);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_SETTING);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_CLOSE);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_HELP);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			ll=(LinearLayout) this.findViewById(R.id.LL_MML_EXIT);
    			if(ll!=null)
    			{
    				ll.setOnClickListener(a_click);
    			}
    			break;
    		case 1:
    		case 3:
    			setContentView(R.layout.main_fragment_layout_v3);
    			break;
    	}
    	((adMainApplication) getApplication()).screen_orientation=so;
		// screen_orientation is recorded just above, before Init starts any background thread.
		Init();
	}
	/**
	 * Starts the service if it is not running. It then joins the service directly when start_flag
	 * is set, or first runs the splash screen, which waits for the flag before joining.
	 */
	private void Init()
	{
		if(GetServiceStatus()==false)
		{
			StartService ss=new StartService(true);
			ss.start();
		}
		boolean flag=((adMainApplication) getApplication()).start_flag;
		if(flag==true)
		{
			JoinToService jts=new JoinToService();
			jts.start();
		}
		else
		{
			RunSplashScreen rss=new RunSplashScreen();
			rss.start();
		}
	}
	@Override
	public void onStart() 
    {
        super.onStart();
    }	
//////////////////////////////////////////////////////////
//	PRIVATE THREAD
//////////////////////////////////////////////////////////
	private class RunSplashScreen extends Thread
	{
		/**
		 * Polls start_flag once a second with no timeout. JoinToService starts only once the flag
		 * becomes true, and an interrupted sleep just repeats the check.
		 */
		public void run()
		{
			//Go to splash screen
			Intent i=new Intent(adMainFragment.this,adSplashScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			while(((adMainApplication) getApplication()).start_flag==false)
			{
				try
				{
					sleep(1000);
				}
				catch(Exception e)
				{}
			}
			JoinToService jts=new JoinToService();
			jts.start();
		}
	}
	/**
	 * Waits in two phases before placing fragments. The first waits for the service to run,
	 * restarting it periodically; the second waits for user login. exit_flag in either phase, or a
	 * login timeout, returns without placing any fragments.
	 */
	private class JoinToService extends Thread
	{
		public void run()
		{
			int count;
			boolean serviceRunning=GetServiceStatus();
			//Force check service
			count=0;
			// count rises once per one-second sleep, and the top-of-loop check breaks once count
			// reaches 121. That gives about 121 seconds of waiting before the loop falls through
			// without a running service.
			while(serviceRunning==false)
			{
				//Check exit condition
				boolean exit_flag=((adMainApplication) getApplication()).exit_flag;
				if(exit_flag==true)
				{
					return;
				}
				//Count timeout
				if(count>120)
				break;
				//Waiting
			    try
			    {
			    	sleep(1*1000);
					count++;
					// count is incremented before this test, so the service is restarted at counts
					// 20, 40 and so on up to 120.
					if(count%20==0)
					// Every 20 seconds, start service again.
					{
						StartService ss=new StartService(true);
						ss.start();
					}
			    }
			    catch(Exception e)
			    {}
				serviceRunning=GetServiceStatus();
			}
			//Exit or not
			a_main_service=GetMainService();
			if(a_main_service!=null)
			{
				//Check login status
				count=0;
				try
				{
					// Leaves the loop once login is reported. It returns on exit_flag, or after
					// 120 two-second sleeps (about four minutes), without placing fragments. An
					// exception leaves the loop through the catch and falls through to
					// InitFragment.
					while(true)
				    {
						boolean status=a_main_service.GetUserLoginStatus();
						if(status==true)
						{
							break;
						}
						boolean exit_flag=((adMainApplication) getApplication()).exit_flag;
						if(exit_flag==true)
						{
							return;
						}
						//Waiting
				        sleep(2*1000);
				        count++;
				        if(count>=120)
				        {
				        	return;
				        }
				    }
				}
				catch(Exception e)
				{}
			}
			//Queue fragment
			InitFragment();
		}
	}
	/**
	 * Closes every fragment, sleeps one second, then fills the slots for the current workspace.
	 * The sleep separates the close from the new transactions, and an interrupted sleep still
	 * reloads.
	 */
	private class ReloadThread extends Thread
	{
		public void run()
		{
			//Close all fragment
			CloseAllFragment();
			try
			{
				sleep(1000);
			}
			catch(Exception e)
			{}
			//Reload after close all fragment
			InitFragment();
		}
	}
	/**
	 * Restores the saved slot layout for the current workspace. It returns false when the
	 * preferences file is empty, so InitFragment falls back to its defaults. Otherwise it builds a
	 * slot list, commits one replace transaction per slot and returns true.
	 */
	private boolean OpenWorkspace()
	{
		boolean res=false;
    	int id=((adMainApplication) this.getApplication()).default_workspace;
    	//Read from sharedpreference
        SharedPreferences sp=getSharedPreferences(String.valueOf(id),0);
        if(sp==null)
        return(res);
        // Values are expected to be Integer. Each slot lookup below is wrapped, so a missing key
        // (null unboxing) or a wrong type falls back to 35651636.
        HashMap<String, Integer> m=(HashMap<String, Integer>) sp.getAll();
        if(m==null)
        return(res);
        int count=m.size();
        if(count>0)
        {
        	//Load to multi array list
        	class FW
        	{
        		/**
        		 * Frame container id of the slot; it is also the key string in the preferences
        		 * file.
        		 */
        		int fid;
        		/**
        		 * Widget id read from the file; it decides which fragment type fills the slot.
        		 */
        		int wid;
        	};
        	ArrayList<FW> al=new ArrayList<FW>();
        	FW fw;
        	//1
        	fw=new FW();
        	fw.fid=R.id.FL_F1;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F1)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//2
        	fw=new FW();
        	fw.fid=R.id.FL_F2;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F2)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//3
        	fw=new FW();
        	fw.fid=R.id.FL_F3;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F3)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//4
        	fw=new FW();
        	fw.fid=R.id.FL_F4;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F4)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//5
        	fw=new FW();
        	fw.fid=R.id.FL_F5;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F5)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//6
        	fw=new FW();
        	fw.fid=R.id.FL_F6;
        	try
        	{
        		fw.wid=m.get(String.valueOf(R.id.FL_F6)).intValue();
        	}
        	catch(Exception e)
        	{
        		fw.wid=35651636;
        	}
        	al.add(fw);
        	//7
        	if(id==53477378 || 
        	   id==53477377)
        	{
	        	// Slot 7 exists for workspaces 53477378 and 53477377, and slot 8 only for
	        	// 53477377. So 53477379 gets six slots, 53477378 seven and 53477377 eight,
	        	// matching InitFragment.
	        	fw=new FW();
	        	fw.fid=R.id.FL_F7;
	        	try
	        	{
	        		fw.wid=m.get(String.valueOf(R.id.FL_F7)).intValue();
	        	}
	        	catch(Exception e)
	        	{
	        		fw.wid=35651636;
	        	}
	        	al.add(fw);
        	}
        	//8
        	if(id==53477377)
        	{
	        	fw=new FW();
	        	fw.fid=R.id.FL_F8;
	        	try
	        	{
	        		fw.wid=m.get(String.valueOf(R.id.FL_F8)).intValue();
	        	}
	        	catch(Exception e)
	        	{
	        		fw.wid=35651636;
	        	}
	        	al.add(fw);
        	}
        	//Load each fragment
        	for(int i=0;i<al.size();i++)
        	{
        		FW fw1=al.get(i);
        		int fid=fw1.fid;
        		int wid=fw1.wid;
        		// Each known widget id maps to one fragment type. The fallback id 35651636 and any
        		// unrecognised id both produce adMainSubMenuFragment, so every slot gets some
        		// fragment.
        		switch(wid)
        		{
					case 35651636:
						{
				        	adMainSubMenuFragment msmf=new adMainSubMenuFragment();
				        	if(msmf!=null)
				        	{
				        		msmf.SetFragmentID(fid);
				                // Each slot gets its own transaction, which replaces whatever is
				                // in that frame with a fade and adds the change to the back stack.
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, msmf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
				        	}
						}
						break;
					case 35651639:
						{
							adLiveTradeFragment ltf=new adLiveTradeFragment();
							if(ltf!=null)
							{
								ltf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, ltf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651649:
						{
							adHomeScreenFragment hsf=new adHomeScreenFragment();
							if(hsf!=null)
							{
								hsf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, hsf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651637:
						{
							adOrderBookFragment obf=new adOrderBookFragment();
							if(obf!=null)
							{
								obf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, obf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651641:
						{
							adNewsFragment nf=new adNewsFragment();
							if(nf!=null)
							{
								nf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, nf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651656:
						{
							adChartFragment cf=new adChartFragment();
							if(cf!=null)
							{
								cf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, cf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651638:
						{
							adStockSummaryFragment ssf=new adStockSummaryFragment();
							if(ssf!=null)
							{
								ssf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, ssf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651640:
						{
							adBrokerSummaryFragment bsf=new adBrokerSummaryFragment();
							if(bsf!=null)
							{
								bsf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, bsf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651657:
						{
							adTopBrokerFragment tbf=new adTopBrokerFragment();
							if(tbf!=null)
							{
								tbf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, tbf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651650:
						{
							adTopStockFragment tsf=new adTopStockFragment();
							if(tsf!=null)
							{
								tsf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, tsf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651655:
						{
							adRIPerformanceFragment ripf=new adRIPerformanceFragment();
							if(ripf!=null)
							{
								ripf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, ripf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651653:
						{
							adStockActivityFragment saf=new adStockActivityFragment();
							if(saf!=null)
							{
								saf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, saf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651654:
						{
							adMarketStatisticFragment msf=new adMarketStatisticFragment();
							if(msf!=null)
							{
								msf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, msf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651652:
						{
							adDoneSummaryFragment dsf=new adDoneSummaryFragment();
							if(dsf!=null)
							{
								dsf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, dsf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651648:
						{
							adFundamentalFragment ff=new adFundamentalFragment();
							if(ff!=null)
							{
								ff.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, ff);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					case 35651651:
						{
							adTargetPriceFragment tpf=new adTargetPriceFragment();
							if(tpf!=null)
							{
								tpf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, tpf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
							}
						}
						break;
					default:
						{
							adMainSubMenuFragment msmf=new adMainSubMenuFragment();
				        	if(msmf!=null)
				        	{
				        		msmf.SetFragmentID(fid);
				                FragmentTransaction ft = getFragmentManager().beginTransaction();
				                ft.replace(fid, msmf);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				                ft.addToBackStack(null);
				                ft.commit();
				        	}
						}
						break;
        		}
        	}
        	// Returns true even when some slots used the fallback, because any non-empty file
        	// counts as a saved workspace.
        	res=true;
        }
        return(res);
	}
	/**
	 * Tries the saved workspace first. Only when nothing is saved does it place the fixed
	 * defaults: live trade, home screen, stock summary, an order book, market statistics and
	 * another order book in slots 1 to 6.
	 */
	private void InitFragment()
	{
		int ws=((adMainApplication) this.getApplication()).default_workspace;
		boolean flag=OpenWorkspace();
		if(flag==false)
		{
			//1
			adLiveTradeFragment ltf=new adLiveTradeFragment();
			if(ltf!=null)
			{
				int fid=R.id.FL_F1;
				ltf.SetFragmentID(fid);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, ltf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//2
			adHomeScreenFragment hsf=new adHomeScreenFragment();
			if(hsf!=null)
			{
				int fid=R.id.FL_F2;
				hsf.SetFragmentID(fid);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, hsf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//3
			adStockSummaryFragment ssf=new adStockSummaryFragment();
			if(ssf!=null)
			{
				int fid=R.id.FL_F3;
				ssf.SetFragmentID(fid);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, ssf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//4
			adOrderBookFragment obf=new adOrderBookFragment();
			if(obf!=null)
			{
				int fid=R.id.FL_F4;
				obf.SetFragmentID(fid);
				// Each default order book is given its own default stock code, so the order-book
				// slots open on different stocks.
				obf.SetDefaultStockCode("BLTA");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, obf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//5
			adMarketStatisticFragment msf=new adMarketStatisticFragment();
			if(msf!=null)
			{
				int fid=R.id.FL_F5;
				msf.SetFragmentID(fid);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, msf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//6
			adOrderBookFragment obf1=new adOrderBookFragment();
			if(obf1!=null)
			{
				int fid=R.id.FL_F6;
				obf1.SetFragmentID(fid);
				obf1.SetDefaultStockCode("PGAS");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(fid, obf1);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
			}
			//7
	    	if(ws==53477378 || 
                   ws==53477377)
	    	{
				//7
				adOrderBookFragment obf2=new adOrderBookFragment();
				if(obf2!=null)
				{
					int fid=R.id.FL_F7;
					obf2.SetFragmentID(fid);
					obf2.SetDefaultStockCode("BBCA");
	                FragmentTransaction ft = getFragmentManager().beginTransaction();
	                ft.replace(fid, obf2);
	                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	                ft.addToBackStack(null);
	                ft.commit();
				}
	    	}
			//8
	    	if(ws==53477377)
	    	{
				//8
				adOrderBookFragment obf2=new adOrderBookFragment();
				if(obf2!=null)
				{
					int fid=R.id.FL_F8;
					obf2.SetFragmentID(fid);
					obf2.SetDefaultStockCode("BMRI");
	                FragmentTransaction ft = getFragmentManager().beginTransaction();
	                ft.replace(fid, obf2);
	                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	                ft.addToBackStack(null);
	                ft.commit();
				}
	    	}
		}
	}
	/**
	 * Stops the service in addition to the base shutdown. The StopService thread is created before
	 * the base call but started after it.
	 */
	@Override
	protected void StopProgram()
	{
		// The service stop runs on its own thread after the base StopProgram, which does not wait
		// for it.
		StopService ss=new StopService();
		super.StopProgram();
		ss.start();
	}
	/**
	 * Stores the intent so later getIntent calls return it, then hands it to each of the eight
	 * slots that holds a fragment. Empty slots return null and are skipped.
	 */
	@Override
	protected void onNewIntent (Intent intent)
	{
		//Keep the new intent
		setIntent(intent);
		// The cast requires every fragment placed in a slot to extend adBaseFragment; all the
		// types created by OpenWorkspace and InitFragment are placed here.
		adBaseFragment f1 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F1);
		adBaseFragment f2 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F2);
		adBaseFragment f3 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F3);
		adBaseFragment f4 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F4);
		adBaseFragment f5 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F5);
		adBaseFragment f6 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F6);
		adBaseFragment f7 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F7);
		adBaseFragment f8 = (adBaseFragment)getFragmentManager().findFragmentById(R.id.FL_F8);
		if(f1!=null)
		{
			f1.InitIntent(intent);
		}
		if(f2!=null)
		{
			f2.InitIntent(intent);
		}
		if(f3!=null)
		{
			f3.InitIntent(intent);
		}
		if(f4!=null)
		{
			f4.InitIntent(intent);
		}
		if(f5!=null)
		{
			f5.InitIntent(intent);
		}
		if(f6!=null)
		{
			f6.InitIntent(intent);
		}
		if(f7!=null)
		{
			f7.InitIntent(intent);
		}
		if(f8!=null)
		{
			f8.InitIntent(intent);
		}
	}
}
