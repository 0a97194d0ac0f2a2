/*
 * Main menu screen of the app. It wires the menu rows and the sub-menu buttons to one click
 * listener, which either brings another screen to the front or opens a dialog. Each dialog first
 * checks GetServiceStatus, then asks adMainService (from GetMainService) for login, init-data,
 * feature-flag and pin state, and picks its items and actions from that state. Login, pin login,
 * cache clearing and restart run on their own Thread subclasses instead of inside the click
 * handler. onCreate hooks up the listeners, then Init starts the service if it is not running and
 * registers this activity with SaveAct.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;

import ipot.android.service.adMainService;

import java.util.ArrayList;

public class adMainSubMenu extends adBaseActivity 
{
	
	/**
	 * One listener serves every menu row and sub-menu button and dispatches on the view id, so a
	 * new button needs both a case here and a setOnClickListener call in onCreate. An id with no
	 * case reaches default and does nothing.
	 */
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		public void onClick(View v)
		{			
			switch(v.getId())
			{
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
				
			// Each screen case sets FLAG_ACTIVITY_REORDER_TO_FRONT, so an instance of that screen
			// already in the task is moved to the top instead of a second copy being stacked on
			// it.
			case R.id.IB_SML_INDICES:
				{
					Intent i = new Intent(adMainSubMenu.this, adHomeScreen.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
													
			case R.id.IB_SML_BROKER_SUMMARY:
				{
					Intent i = new Intent(adMainSubMenu.this, adBrokerSummaryV2.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
								
			case R.id.IB_SML_TOP_BROKER:	
				{
					Intent i = new Intent(adMainSubMenu.this, adTopBroker.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			case R.id.IB_SML_FUNDAMENTAL:
				{
					Intent i = new Intent(adMainSubMenu.this, adFundamental.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
				
			case R.id.IB_SML_NEWS:
				{
					Intent i = new Intent(adMainSubMenu.this, adNews.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			case R.id.IB_SML_TOP_STOCK:
				{
					Intent i = new Intent(adMainSubMenu.this, adTopStock.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
							
			case R.id.IB_SML_TARGET_PRICE:
				{
					Intent i = new Intent(adMainSubMenu.this, adTargetPrice.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
							
			
			case R.id.IB_SML_DONE_SUMMARY:
				{
					Intent i = new Intent(adMainSubMenu.this, adDoneSummary.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
											
			case R.id.IB_SML_STOCK_ACTIVITY:
				{
					Intent i = new Intent(adMainSubMenu.this, adStockActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			case R.id.IB_SML_MARKET_STATISTIC:
				{
					Intent i = new Intent(adMainSubMenu.this, adMarketStatisticV3.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			case R.id.IB_SML_RI_PERFORMANCE:
				{
					Intent i = new Intent(adMainSubMenu.this, adRIPerformance.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
											
			case R.id.IB_SML_CHARTING:
				{
					Intent i = new Intent(adMainSubMenu.this, adChart.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			case R.id.IB_SML_MESSAGE:
				{
					Intent i = new Intent(adMainSubMenu.this, adMessage.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}					
				break;
				
			
			// Deposit and withdraw do not launch directly. They go through CashLoginPin, which
			// opens the screen only once a trading pin is active.
			case R.id.IB_SML_DEPOSIT:
				{
					// 0 = deposit
					CashLoginPin(0);	
				}					
				break;
				
			
			case R.id.IB_SML_WITHDRAW:
				{
					// 1 = withdraw
					CashLoginPin(1);	
				}					
				break;								
								
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads ssl from GetServiceReady and status from GetUserLoginStatus. Both start false, so if
	 * the service is not running, GetMainService returns null or a call throws, the reduced
	 * four-item menu in the else branch is shown.
	 */
	private void SettingMenuDialog()
	{
		boolean ssl = false;
		boolean status = false;
							
		if(GetServiceStatus())
	   	{
			try
			{
				adMainService ms = GetMainService();
				if(ms != null)
				{
					ssl = 	ms.GetServiceReady();
					status = ms.GetUserLoginStatus();  
				}
			}
			catch(Exception ex)
			{
			}
	   	}
		
		if(ssl)
		{			
			// The login flag is copied into a final local because the anonymous listener below can
			// only capture final locals.
			final boolean status1 = status;
					
			// The array positions must match the case numbers in onClick: 0 login/logout, 1
			// Connection, 2 Info, 3 Clear, 4 Restart, 5 Exit. Reordering the strings without the
			// switch would run the wrong action.
			String[] m = new String[6];
			
			if(status)
			{
				m[0] = "Logout";
				m[1] = "Connection";
				m[2] = "Info";
				m[3] = "Clear";
				m[4] = "Restart";
				m[5] = "Exit";
			}
			else
			{
				m[0] = "Login";
				m[1] = "Connection";
				m[2] = "Info";
				m[3] = "Clear";
				m[4] = "Restart";
				m[5] = "Exit";						
			}
				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Setting").setCancelable(true).setItems(m, new DialogInterface.OnClickListener() 
			{
		    public void onClick(DialogInterface di, int p) 
		    {	    	
		    	switch(p)
		    	{
			    	// Item 0 toggles. When logged in, it calls LogoutUserRequest directly in the
			    	// handler. Otherwise it starts a LoginUserRequest thread.
			    	case 0:
			    		if(status1) 
			    		{
			    			if(GetServiceStatus())
			    		   	{
			    				try
			    				{
			    					adMainService ms = GetMainService();
			    					if(ms != null)
			    					{
			    						ms.LogoutUserRequest();
			    					}
			    				}
			    				catch(Exception ex)
			    				{
			    				}
			    		   	}
						}
						else
						{
			    			LoginUserRequest lr = new LoginUserRequest();
			    			lr.start();
				    	}

			    		break;

			    	case 1:
			    		{
							Intent i = new Intent(adMainSubMenu.this, adConnection.class);
		   					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		   					startActivity(i);
			    		}
				    	break;	
				    	
			    	case 2:
			    		GetServiceInfo();
						break;				    		
				    	
			    	// ClearCache runs on its own thread and opens the exit screen when it
			    	// finishes.
			    	case 3:
			    		ClearCache cc = new ClearCache();
			    		cc.start();
						break;	
						
			    	case 4:
			    		Restart();
			    		break;
			    	
			    	case 5:
				    	ExitDialog();
				    	break; 
		    	}
		    } 
			}).show();
		}
		else
		{
			// Without a ready service, Login/Logout and Clear are dropped, so the indices shift.
			// For example, Restart is item 2 here but item 4 in the full menu, and the switch
			// below uses these shorter positions.
			String[] m = new String[4];
			
			m[0] = "Connection";
			m[1] = "Info";	
			m[2] = "Restart";
			m[3] = "Exit";
				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Setting").setCancelable(true).setItems(m, new DialogInterface.OnClickListener() 
			{
		    public void onClick(DialogInterface di, int p) 
		    {	    	
		    	switch(p)
		    	{						    		
			    	case 0:
			    		{
							Intent i = new Intent(adMainSubMenu.this, adConnection.class);
		   					// This branch opens Connection with FLAG_ACTIVITY_NEW_TASK, while the
		   					// full menu uses reorder-to-front.
		   					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   					startActivity(i);	
			    		}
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
			}).show();
		}				
	}	
	
	/**
	 * Returns without any dialog when the user is not logged in, init data is not ready, or
	 * feature flag 0 is false. If the service is not running, ms is null or a call throws, status
	 * stays false and the dialog still appears offering "Login Pin".
	 */
	private void LoginPinDialog()
	{	
		boolean status = false;
		
		adMainService ms = GetMainService();
		
		if(GetServiceStatus())
		{
			if(ms != null)
			{
				try
				{					
					if(ms.GetUserLoginStatus())
					{
						if(ms.GetInitDataReady())
						{
							if(ms.GetFeatureFlag(0))
							{
								status = ms.GetUserPinStatus();
							}
							else
							{
								return;
							}
						}
						else
						{
							return;
						}
					}
					else
					{
						return;
					}	
				}
				catch(Exception ex)
				{
				}
			}
		}
			
		final boolean status1 = status;
		
		String[] m = new String[1];
		
		if(status)
		{
			m[0] = "Logout Pin";
		}
		else
		{
			m[0] = "Login Pin";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Order").setCancelable(true).setItems(m, new DialogInterface.OnClickListener() 
		{
	    public void onClick(DialogInterface di, int p) 
	    {	    	
	    	// A pin logout is followed at once by FinishTradingActivity, so screens opened under
	    	// the pin are closed as soon as the logout request has been sent.
	    	if(status1) 
	    	{
    			if(GetServiceStatus())
	    		{
    				try
    				{
    					adMainService ms = GetMainService();
    					if(ms != null)
    					{    		    					
    						ms.LogoutPinRequest();
    						FinishTradingActivity();
    					}
    				}
    				catch(Exception ex)
    				{
    				}
	    		}
	    	}
	    	else
	    	{
    			LoginPinRequest lr = new LoginPinRequest();
    			lr.start();
	    	}	        	
	    } 
		}).show();
	}
	
	// Closes the screens that need an active trading pin
	private void FinishTradingActivity()
	{
		FinishAct(35651604);
		FinishAct(35651605);
		FinishAct(35651606);
		FinishAct(35651592);								
	}
	
	/**
	 * param selects the screen: 0 deposit, 1 withdraw, 2 ATM task list; any other value opens
	 * nothing. The gating matches LoginPinDialog, returning silently on no user login, init data
	 * not ready or flag 0 off. With an active pin the screen opens straight away; otherwise a pin
	 * login is offered instead.
	 */
	private void CashLoginPin(int param)
	{
		boolean status = false;
		adMainService ms = GetMainService();
		
		if(GetServiceStatus())
		{
			if(ms != null)
			{
				try
				{					
					if(ms.GetUserLoginStatus())
					{
						if(ms.GetInitDataReady())
						{
							if(ms.GetFeatureFlag(0))
							{
								status = ms.GetUserPinStatus();
							}
							else
							{
								return;
							}
						}
						else
						{
							return;
						}
					}
					else
					{
						return;
					}	
				}
				catch(Exception ex)
				{
				}
			}
		}
		
		if(status)
		{
			switch(param)
			{
				case 0:
				{
					Intent i = new Intent(adMainSubMenu.this, adCashDeposit.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}
				break;	
					
				case 1:
				{
					Intent i = new Intent(adMainSubMenu.this, adCashWithdraw.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}
				break;	
					
				case 2:
				{
					Intent i = new Intent(adMainSubMenu.this, adATMTaskList.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);	
				}
				break;
			
				default:
				break;
			}
		}
		else
		{	
			// Tapping the single item only starts LoginPinRequest. The requested deposit or
			// withdraw screen is not opened afterward, so the user must tap the button again once
			// the pin is active.
			String[] m = new String[1];
			
			m[0] = "Login Pin";
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Order").setCancelable(true).setItems(m, new DialogInterface.OnClickListener() 
			{
		    public void onClick(DialogInterface di, int p) 
		    {	    	
		    	LoginPinRequest lr = new LoginPinRequest();
		    	lr.start();
		    } 
			}).show();
		}
	}

	
	/**
	 * A non-cancelable Yes/No prompt. On Yes, an active pin is logged out and the trading screens
	 * are closed before FinishActAll. No just cancels the dialog.
	 */
	private void CloseAll()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("Do you want to go to sleeper mode?");
		adb.setCancelable(false);
				
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int i) 
			{
				adMainService ms = GetMainService();	
				
				if(GetServiceStatus())
				{
					if(ms != null)
					{
						try
						{					
							boolean b = ms.GetUserPinStatus();
							
							if(b)
							{
								ms.LogoutPinRequest();
								FinishTradingActivity();
							}
							
						}
						catch(Exception ex)
						{
						}
					}
				}

				// FinishActAll sits outside the service checks and the try, so it runs even when
				// the service is down or the pin query throws.
				FinishActAll();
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
	 * When the service is running and ms is present, it returns with no dialog unless the user is
	 * logged in and init data is ready. If the service is not running, the checks are skipped and
	 * the dialog is shown anyway.
	 */
	private void HelpDialog()
	{
		if(GetServiceStatus())
   		{
    		try
    		{
    			adMainService ms = GetMainService();
    			if(ms != null)
    			{
    				if(ms.GetUserLoginStatus())
    				{
    					if(!ms.GetInitDataReady())
    					{
    						return;
    					}
    				}
    				else
    				{
    					return;
    				}
    			}
    		}
    		catch(Exception ex)
    		{
    		}
	   	}
		
		String[] m = new String[2];
		
		m[0] = "About";
		m[1] = "Help";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Help").setCancelable(true).setItems(m, new DialogInterface.OnClickListener() 
		{
	    public void onClick(DialogInterface di, int p) 
	    {	    	
	    	switch(p)
	    	{
		    	// Only About has an action. Selecting Help (index 1) matches no case and just
		    	// dismisses the list.
		    	case 0:
					GetAboutInfo();		    
			    	break;		    		
	    	}
	    } 
		}).show();
	}
	
	/**
	 * Builds a fixed text block and shows it in a non-cancelable dialog that closes only through
	 * its OK button.
	 */
	private void GetAboutInfo()
	{
		String sum = "";		

		sum += "Version: 5.2.9.1331\n";
		sum += "Built: 2013-12-10 22:22:22\n";				

		sum += "\nCopyright 2010 @Sample Corp";
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(sum).setTitle("ABOUT IPOT").setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() 
		{public void onClick(DialogInterface di, int id) 
			{
				di.cancel();
			}
		});
					
		AlertDialog ad = adb.create();
		ad.show();
	}		
	
	/**
	 * On Yes it opens the exit screen and then calls finish() to remove this menu from the back
	 * stack. On No it cancels the dialog.
	 */
	private void ExitDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("Do you want to logout from IPOT application?");
		adb.setCancelable(false);
				
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int id) 
			{
				Intent i = new Intent(adMainSubMenu.this, adExitScreen.class);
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
	 * Clears the service cache off the click handler, then opens the exit screen. The exit screen
	 * opens even when the service was not running or ClearCache threw, because the intent is
	 * outside the try.
	 */
	private class ClearCache extends Thread
    {
        public void run()
        {    	        	
    		if(GetServiceStatus())
   			{
   				try
   				{
   					adMainService ms = GetMainService();
   					if(ms != null)
   					{
   						ms.ClearCache();
   					}
   				}
   				catch(Exception ex)
   				{
   				}
   			}

			Intent i = new Intent(adMainSubMenu.this, adExitScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);	
        }
    }	
	
	/**
	 * Sends the pin login request on a worker thread. Nothing is reported back to this screen, and
	 * an exception ends the thread quietly.
	 */
	private class LoginPinRequest extends Thread
    {
        public void run()
        {    	        	
    		if(GetServiceStatus())
    		{
    			try
    			{
    				adMainService ms = GetMainService();
    				if(ms != null)
    				{
    					ms.LoginPinRequest();	    					
    				}
    			}
    			catch(Exception ex)
    			{
    			}
    		}
        }
    }	

	
	/**
	 * Same pattern as LoginPinRequest, but for the user login request. The menu shows the new
	 * state only the next time a dialog queries the service.
	 */
	private class LoginUserRequest extends Thread
    {
        public void run()
        {    	        	
    		if(GetServiceStatus())
    		{
    			try
    			{
    				adMainService ms = GetMainService();
    				if(ms != null)
    				{
    					ms.LoginUserRequest();	    					
    				}
    			}
    			catch(Exception ex)
    			{
    			}
    		}
        }
    }
	
	/**
	 * Brings the log screen forward first. It then runs ExitProgram(true) and waits on join(), so
	 * the shutdown finishes before StartService(false) starts the service again. An interrupt or
	 * exception during this skips the restart.
	 */
	private class RestartService extends Thread
    {
        public void run()
        {
        	Intent i = new Intent(adMainSubMenu.this, adLogScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);	 
    		
    		try
    		{
    			ExitProgram ep = new ExitProgram(true);
    	    	ep.start();
    	    	ep.join();
    	    	 			
    	    	StartService ss = new StartService(false);
    			ss.start();
    		}
    		catch(Exception ex)
    		{
    		}
        }
	}	
	
	/**
	 * setContentView must come before InitMenuBar and any findViewById. Menu rows missing from the
	 * layout are found as null and skipped.
	 */
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
			
		setContentView(R.layout.main_menu_layout);
			
		InitMenuBar(R.id.VS_MML_DEFAULT_MENU);
		
		int[] mml = {R.id.LL_MML_LPIN, R.id.LL_MML_SETTING, R.id.LL_MML_HELP, R.id.LL_MML_CLOSE, R.id.LL_MML_EXIT};
		for(int i = 0; i < mml.length; i++)
		{
			View ll = findViewById(mml[i]);
			if(ll != null)
			{
				ll.setOnClickListener(a_click);
			}
		}
		
		// inflate() replaces the stub in the activity's view tree. That is why the later buttons
		// can be found with the activity's own findViewById, and why inflating a second time would
		// fail, since the stub id no longer resolves after inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.VS_MML_SUB_MENU);
		View inflated = stub.inflate();
		ImageButton ib = (ImageButton) inflated.findViewById(R.id.IB_SML_BROKER_SUMMARY);
		
		if(ib != null)
		{
			ib.setOnClickListener(a_click);
		}

		ImageButton ib1 = (ImageButton) findViewById(R.id.IB_SML_INDICES);
		if(ib1 != null)
		{
			ib1.setOnClickListener(a_click);
		}
		
		ImageButton ib2 = (ImageButton) findViewById(R.id.IB_SML_NEWS);
		if(ib2 != null)
		{
			ib2.setOnClickListener(a_click);
		}
		
		ImageButton ib3 = (ImageButton) findViewById(R.id.IB_SML_FUNDAMENTAL);
		if(ib3 != null)
		{
			ib3.setOnClickListener(a_click);
		}
		
		ImageButton ib4 = (ImageButton) findViewById(R.id.IB_SML_TOP_BROKER);
		if(ib4 != null)
		{
			ib4.setOnClickListener(a_click);
		}
		
		ImageButton ib5 = (ImageButton) findViewById(R.id.IB_SML_TOP_STOCK);
		if(ib5 != null)
		{
			ib5.setOnClickListener(a_click);
		}
		
		ImageButton ib6 = (ImageButton) findViewById(R.id.IB_SML_TARGET_PRICE);
		if(ib6 != null)
		{
			ib6.setOnClickListener(a_click);
		}
		
		ImageButton ib7 = (ImageButton) findViewById(R.id.IB_SML_CHARTING);
		if(ib7 != null)
		{
			ib7.setOnClickListener(a_click);
		}
		
		ImageButton ib8 = (ImageButton) findViewById(R.id.IB_SML_DONE_SUMMARY);
		if(ib8 != null)
		{
			ib8.setOnClickListener(a_click);
		}
		
		ImageButton ib9 = (ImageButton) findViewById(R.id.IB_SML_STOCK_ACTIVITY);
		if(ib9 != null)
		{
			ib9.setOnClickListener(a_click);
		}
		
		ImageButton ib10 = (ImageButton) findViewById(R.id.IB_SML_MARKET_STATISTIC);
		if(ib10 != null)
		{
			ib10.setOnClickListener(a_click);
		}
		
		ImageButton ib11 = (ImageButton) findViewById(R.id.IB_SML_RI_PERFORMANCE);
		if(ib11 != null)
		{
			ib11.setOnClickListener(a_click);
		}
		
		ImageButton ib12 = (ImageButton) findViewById(R.id.IB_SML_MESSAGE);
		if(ib12 != null)
		{
			ib12.setOnClickListener(a_click);
		}
		
		ImageButton ib13 = (ImageButton) findViewById(R.id.IB_SML_DEPOSIT);
		if(ib13 != null)
		{
			ib13.setOnClickListener(a_click);
		}
		
		ImageButton ib14 = (ImageButton) findViewById(R.id.IB_SML_WITHDRAW);
		if(ib14 != null)
		{
			ib14.setOnClickListener(a_click);
		}

		Init();
	}
	
	/**
	 * Starts the service only when GetServiceStatus reports it is not running, so recreating this
	 * screen does not launch a second start. It then registers this activity with SaveAct under
	 * its id.
	 */
	private void Init()
	{
		if(!GetServiceStatus())
		{
			StartService ss = new StartService(true);
			ss.start();
		}
		
		SaveAct(this, 35651603);
	}
	
	/**
	 * Hands the work to RestartService, so the join() inside it blocks a worker thread rather than
	 * the click handler.
	 */
	private void Restart()
	{
		SendLogMessage("Running restart service ...");
		
		try
		{
			RestartService rs = new RestartService();
			rs.start();
		}
		catch(Exception ex)
		{
		}
	}		
	
	/**
	 * Reads the service status summary, a list indexed by adServiceInfoRecord constants. Flag
	 * entries count as yes only when they equal "true" ignoring case, so "TRUE" is yes and any
	 * other text is no. User and mode appear only when logged in; mode is trading when the pin
	 * flag is true, otherwise market info. Nothing is shown if the service is not running, ms is
	 * null, or reading the list throws.
	 */
	private void GetServiceInfo()
	{
		ArrayList<String> array = new ArrayList<String>();
		String sum = "";
		
		boolean z = GetServiceStatus();
		
		try
		{
			if(z)
			{
				adMainService ms = GetMainService();
				if(ms != null)
				{
					array = (ArrayList<String>) ms.GetStatusSummary();
					
					sum += "Version: " + array.get(adServiceInfoRecord.VERSION) + "\n";
					sum += "Built: " + array.get(adServiceInfoRecord.BUILT_TIME) + "\n";
					sum += "IP: " + array.get(adServiceInfoRecord.SSL_ADDRESS) + "\n";
					
					if(array.get(adServiceInfoRecord.SSL_STATUS).compareToIgnoreCase("true") == 0)
					{
						sum += "SSL: yes\n";
					}
					else
					{
						sum += "SSL: no\n";
					}
					
					if(array.get(adServiceInfoRecord.LOGIN_USER).compareToIgnoreCase("true") == 0)
					{
						sum += "Login: yes\n";
						sum += "User: " + array.get(adServiceInfoRecord.USER_ID) + "\n";
						
						if(array.get(adServiceInfoRecord.LOGIN_PIN).compareToIgnoreCase("true") == 0)
						{
							sum += "Mode: trading\n";
						}
						else
						{
							sum += "Mode: market info\n";
						}
						
					}
					else
					{
						sum += "Login: no\n";
					}
					
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setMessage(sum).setTitle("SERVICE INFO").setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface di, int id) 
						{
							di.cancel();
						}
					});
								
					AlertDialog ad = adb.create();
					ad.show();

				}
			}
		}
		catch(Exception ex)
		{
		}
	}	
	
	/**
	 * Starts a StopService thread before delegating to the base class StopProgram. The base call
	 * does not wait for that thread.
	 */
	protected void StopProgram()
	{
		StopService ss = new StopService();
    	ss.start();
    	
		super.StopProgram();
	}
	
}
