/*
 * Shows a table for one stock code with price, buy volume, sell volume and total volume per row.
 * The code comes from the launching intent's "CODE" extra, the application-wide last_stock, a
 * saved preference, or the search dialog. JoinToService waits on a background thread for the
 * service and user login, then picks the code. Each new code clears the rows and posts a query
 * through CommandHandler, which calls the service with a_message as the reply callback. Each
 * record handed to BroadcastMessage becomes one row in DataAdapter, refreshed on the UI thread,
 * and onStop saves the current code.
 */
package ipot.android.app;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adDoneSummary extends adBaseActivity
{
	/**
	 * Message code CommandHandler uses for query requests; any other code falls through to the
	 * default Handler handling.
	 */
	private static final int ID_COMMAND_REQUEST_QUERY		= 2162689;
	
	private TextView a_code;
	private TextView a_name;
    private adMainService a_main_service;
	/**
	 * DataAdapter posts this with runOnUiThread after every change to its list, so the ListView
	 * learns of added or cleared rows on the UI thread.
	 */
	private Runnable a_update_adapter = new Runnable()
	{
		@Override public void run()
		{
			a_data_adapter.notifyDataSetChanged();
		}
	};
	
    private DataAdapter a_data_adapter = new DataAdapter();
    private View.OnClickListener a_click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.TV_DSL_CODE:
                case R.id.TV_DSL_NAME:
                	if (a_code != null)
        			{
        				// A real code prefills the search and is passed as app data "CODE", so
        				// InitIntent can tell an edit from a new pick; an empty field or the
        				// placeholder "CODE" opens a blank search with an empty "CODE".
        				String s = a_code.getText().toString().trim();
        				if (s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0)
        				{		
        					Bundle data = new Bundle();
        			        data.putString("CODE", s);
        			        startSearch(s, false, data, false);
        				}
        				else
        				{
        					Bundle data = new Bundle();
        			        data.putString("CODE", "");
        			        startSearch(null, false, data, false);
        				}
        			}
                    break;
            }
        }
    };
    
    private MessageHandler a_message_handler = new MessageHandler();
    /**
     * Callback passed with every query request; each list the service delivers is handed to
     * a_message_handler as it is.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
        public void MessageCallback(List<String> t)
        	throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>)t);
        }
    };
    
    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * constructing the activity, and queries posted from JoinToService run on that thread.
     */
    private CommandHandler a_command_handler = new CommandHandler();
    
    /**
     * Hand-off slot: the worker thread writes the chosen code here before posting
     * a_handle_new_stock to the UI thread.
     */
    private String a_stock_code = "";
    private Runnable a_handle_new_stock = new Runnable()
    {
    	@Override public void run()
    	{
    		HandleNewStock(a_stock_code);
    	}
    };
    
    /**
     * Used when the code field is empty but the application still holds last_stock; the value is
     * read when the runnable runs.
     */
    private Runnable a_handle_global_stock = new Runnable()
    {
    	@Override public void run()
    	{
    		HandleNewStock(((adMainApplication)getApplication()).last_stock);
    	}
    };
    
    /**
     * Fallback used when neither the intent nor last_stock supplies a code.
     */
    private Runnable a_handle_file_stock = new Runnable()
    {
    	@Override public void run()
    	{
    		OpenSavedStock();
    	}
    };
    
	@Override public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.done_summary_layout);
        
        //create menu bar
        InitMenuBar(R.id.VS_DSL_DEFAULT_MENU);
        
        //install event handler
        LinearLayout ll = (LinearLayout)findViewById(R.id.LL_DSL_MAIN);
        if (ll != null)
        {
        	ll.setOnTouchListener(this);
        }
        
        ListView lv = (ListView)findViewById(R.id.LV_DSL_DATA);
        if (lv != null)
        {
        	lv.setAdapter(a_data_adapter);
        	lv.setOnTouchListener(this);
        }
        
        a_code = (TextView) findViewById(R.id.TV_DSL_CODE);
        if (a_code != null)
        {
        	a_code.setOnClickListener(a_click);
        }
        
        a_name = (TextView) findViewById(R.id.TV_DSL_NAME);
        if (a_name != null)
        {
        	a_name.setOnClickListener(a_click);
        }
        
        Init();
	}
	
	protected void Init()
    {
    	// Starts the service in the background only when it is not running yet; JoinToService
    	// later waits for it.
    	if (!GetServiceStatus())
    	{
			new adBaseActivity.StartService(true).start();
    	}
    	
	   	SaveAct(this, 35651589);
    }
	
	@Override protected void onNewIntent(final Intent intent)
    {
    	// setIntent keeps getIntent current, so a later JoinToService pass reads this intent's
    	// extras.
    	setIntent(intent);
    	InitIntent(intent);
    }

    private void InitIntent(final Intent i)
    {
    	// The first row's SUGGEST_COLUMN_TEXT_1 is the picked code. An empty app data "CODE" means
    	// a fresh pick, loaded outright; otherwise HandleEditStock reloads only on change, e.g.
    	// "CODE" "ABCD" with pick "ABCD" sends no query.
    	final Uri u = i.getData();
    	if (u != null)
    	{
	    	Cursor c = managedQuery(u, null, null, null, null);
	        if (c != null)
	        {
	            c.moveToFirst();
	            final int si = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
	            Bundle bd = i.getBundleExtra(SearchManager.APP_DATA);
	            String s = c.getString(si);
	            if (bd != null)
	            {
	    	        String l = bd.getString("CODE");
	    	        if (l.compareToIgnoreCase("") == 0)
	    	        {
	    	        	HandleNewStock(s);
	    	        }
	    	        else
	    	        {
	    	        	HandleEditStock(l, s);
	    	        }
	            }
	        }
    	}
    }
    
    /**
     * Shows s in its colour along with its name, stores it as the application's last_stock, then
     * sends a query for it.
     */
    private void HandleNewStock(String s)
    {
    	if (a_code != null)
    	{
	    	a_code.setText(s);
	    	a_code.setTextColor(GetStockColour(s));
	    	((adMainApplication)getApplication()).last_stock = s;
	    	if (a_name != null)
	    	{
	    		a_name.setText(GetStockName(s));
	    	}
    	}
    	
    	GenerateQueryCommand();
    }
    
    private void HandleEditStock(String l, String s)
    {
    	// l is the code shown when the search opened; a case-insensitive match means nothing
    	// changed, so no view update and no query.
    	if (l.compareToIgnoreCase(s) != 0)
        {
        	if (a_code != null)
        	{
    	    	a_code.setText(s);
    	    	a_code.setTextColor(GetStockColour(s));
    	    	((adMainApplication)getApplication()).last_stock = s;
    	    	if (a_name != null)
    	    	{
    	    		a_name.setText(GetStockName(s));
    	    	}
        	}
        	
        	GenerateQueryCommand();
        }
    }
    
    private void SaveExistingStock()
    {
    	// Replaces the whole preference file, named by the window id, with the current code under
    	// key "0"; the clear is committed first, so an empty or placeholder code leaves the file
    	// empty.
    	SharedPreferences sp = getSharedPreferences(String.valueOf(35651589), Activity.MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.clear();
    	spe.commit();
    	
	    String s = a_code.getText().toString().trim();
	    if (s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0)
	    {
	    	spe.putString(String.valueOf(0), s);
	    	spe.commit();
	    }
    }
    
    private void OpenSavedStock()
    {		    	
    	SharedPreferences sp = getSharedPreferences(String.valueOf(35651589), Activity.MODE_PRIVATE);
    	if (sp != null)
    	{
    		HashMap<String, String> m = (HashMap<String, String>) sp.getAll();
    		if (m != null)
    		{
    			// Reads keys "0" up to size minus one and loads each non-empty code; with the
    			// single key SaveExistingStock writes, that is one HandleNewStock call.
    			for (int i=0;i< m.size();i++)
    			{
    				String s = m.get(String.valueOf(i)).trim();
    				if (s != null && s.compareToIgnoreCase("") != 0)
    				{
    					HandleNewStock(s);
    				}
    			}
    		}
    	}
    }
    
	@Override public void onStart()
	{
		super.onStart();
		
		(new JoinToService(true)).start();
	}
	
	@Override public void onStop()
	{
		super.onStop();
		
		// Persists the code so OpenSavedStock can restore it when no other source supplies one.
		SaveExistingStock();
	}
			
	@Override protected int GetWindowID()
    {
    	// The same number names the preference file and is passed to SaveAct in Init.
    	return(35651589);
    }
    
    private void GenerateQueryCommand()
    {
        ArrayList<String> send_data = new ArrayList<String>();
        
    	// Sends the shown code as the only query argument and clears the table so earlier rows
    	// don't mix with new results; an empty code sends nothing and keeps the old rows.
    	String s = a_code.getText().toString().trim();
        if (s != null && s.compareToIgnoreCase("") != 0)
        {
	        send_data.add(s);
	        
	        a_command_handler.RequestQuery(send_data);
	        
	        a_data_adapter.RemoveAllRows();
        }
    }
        
    @Override protected void BroadcastMessage(ArrayList<String> a)
    {
    	int sz = a.size();
    	
    	// Records shorter than adDoneSummaryRecord.LENGTH are dropped without a row.
    	if (sz >= adDoneSummaryRecord.LENGTH)
        {           		
       		String code = "";
       		String price = a.get(adDoneSummaryRecord.PRICE);
       		String bvol = a.get(adDoneSummaryRecord.BVOL);
       		String svol = a.get(adDoneSummaryRecord.SVOL);
       			
       		int iprice = 0;
       		long lbvol = 0, lsvol = 0, tvol = 0;
       		if (a_code != null)
			{
				code = a_code.getText().toString();
			}
       			
       		// On bad input the first failing parse stops the rest and leaves later values 0. E.g.
       		// price "1250.5", bvol "300", svol "200" gives iprice 1250 and tvol 500; if bvol
       		// fails, iprice is 1250 and all volumes stay 0.
       		try
       		{
       			iprice = (int) Float.parseFloat(price);
       			lbvol = (long) Double.parseDouble(bvol);
       			lsvol = (long) Double.parseDouble(svol);
       			tvol = (lbvol + lsvol);
       		}
       		catch (Exception e)
       		{
       				
       		}
             		
       		DataList dl = new DataList();
       		// The displayed price uses the raw string, while colouring uses the truncated iprice.
       		dl.price.setText(adGlobal.format_text.DigitGrouping(price, 0, false, false));
      		// Colour is applied only with a shown code and a joined service; GetPriceColour
      		// returning -1 keeps the layout's default colour.
      		if (code.compareToIgnoreCase("") != 0 && a_main_service != null)
      		{
         		int clr = GetPriceColour(code, iprice);
        		if (clr != -1)
        		{
        			dl.price.setTextColor(clr);
        		}
            }
        		
            // Volumes show the parsed whole numbers, so fractions are cut off and unparsable input
            // shows 0.
            dl.bvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(lbvol), 0, false, false));
            dl.bvol.setTextColor(0xFFC3996B);
            dl.svol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(lsvol), 0, false, false));
            dl.svol.setTextColor(0xFFC3996B);
            dl.tvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tvol), 0, false, false));
            dl.tvol.setTextColor(0xFFC3996B);
            
            a_data_adapter.AddInfo(dl);
        }
    }
    
    private class JoinToService extends Thread
    {
    	/**
    	 * true makes run choose a code and load it; false only re-sends the query for the code
    	 * already shown.
    	 */
    	private boolean flag = false;
    	
    	public JoinToService(boolean f)
    	{
    		flag = f;
    	}
    	
		@Override public void run()
        {
    		// Phase one polls once a second until the service runs. count is checked before
    		// sleeping, so it gives up once count reaches 121, about two minutes, restarting the
    		// service at counts 20, 40 up to 120; exit_flag ends the thread at once.
    		int count = 0;
    		
    		while (!GetServiceStatus())
    		{
    			if (((adMainApplication)(getApplication())).exit_flag)
    			{
    				return;
    			}
    			else if (count > 120)		//wait for 120 second, about 2 min
    			{
    				break;
    			}
    			
    			try
        		{
        			Thread.sleep(1000);
        			
        			count++;
        			if ((count % 20) == 0)
        	    	{
        				new adBaseActivity.StartService(true).start();
        	    	}
        		}
        		catch (Exception e)
        		{
        			
        		}
    		}
    		
			// Reached after the timeout as well as on success.
			a_main_service = GetMainService();
			if (a_main_service != null)
			{
				count = 0;
				
				try
				{
					// Phase two polls login every 2 seconds, logging once at the start and giving
					// up after 120 polls, about 240 seconds; status keeps the last answer, so a
					// timeout skips loading.
					boolean status = false;
					
					while (!(status = a_main_service.GetUserLoginStatus()))
					{
						if (((adMainApplication)(getApplication())).exit_flag)
						{
							return;
						}
						else if (count == 0)	//first time will show
						{
							SendLogMessage("Waiting for service ...");
						}
						
						Thread.sleep(2000);
						
						count++;
						if (count >= 120)		//  wait for 240 second, about 4 min
						{
							SendLogMessage("Waiting for service too long ..." + "(" + count + " times)");
							break;
						}
					}
					
					if (status)
					{
		           		// Source order: a non-empty intent extra "CODE"; else last_stock, loaded
		           		// when the field is empty or differs and left alone when they match; else
		           		// the saved preference. View work goes through runOnUiThread since this
		           		// runs on the worker thread.
		           		if (flag)
		           		{
		           			Intent i = getIntent();
		           			a_stock_code = i.getStringExtra("CODE");
		           			String ls = ((adMainApplication)getApplication()).last_stock;
		           			
		           			if (a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0)
		               		{  
		           				runOnUiThread(a_handle_new_stock);  
		           			}
		           			else if (ls != null && ls.compareToIgnoreCase("") != 0)
		           			{
		           				String s = "";
		           				if (a_code != null)
		           				{
		           					s = a_code.getText().toString();
		           				}
		           				
		           				if (s.compareToIgnoreCase("") != 0 )
		           				{
		           					if (s.compareToIgnoreCase(ls) != 0)
		           					{
		           						a_stock_code = ls;
		           						runOnUiThread(a_handle_new_stock);
		           					}
		           				}
		           				else
		           				{
		           					runOnUiThread(a_handle_global_stock);
		           				}
		           			}
		           			else
		           			{		           				
		           				runOnUiThread(a_handle_file_stock);
		           			}
		               	}
		               	else
		               	{   	
		               		// Runs on the worker thread; the query itself is posted to
		               		// CommandHandler.
		               		GenerateQueryCommand();
		               	}
					}
				}
				catch (Exception e)
				{
					SendLogMessage("Load stock ... [FAILED] " + e);
				}
			}
			else
			{
				SendLogMessage("Get service ... [FAILED]");
			}
        }
    }
    
    private class CommandHandler extends Handler
    {
        @Override public void handleMessage(Message m)
        {
            if (!GetServiceStatus())
     	   	{
            	SendLogMessage("Service not ready ...!");
     	   	}
     	   	else
     	   	{
         		// The service is fetched again and login checked on every request, so a dropped
         		// login logs a message instead of sending.
         		a_main_service = GetMainService();
     	    
         		switch (m.what)
         		{
                    case ID_COMMAND_REQUEST_QUERY:
                    	try
                    	{
                    		if (a_main_service != null)
                         	{
                    			if (!a_main_service.GetUserLoginStatus())
                    			{
                    				SendLogMessage("Service not ready ...!");
                    			}
                    			else
                    			{
                    				ArrayList<String> al = (ArrayList<String>) m.obj;
                    				// m.obj is the list built by GenerateQueryCommand; replies
                    				// arrive through a_message.
                    				a_main_service.RequestQuery(a_message, 14, al);
                    			}
                         	}
                         	else
                         	{
                         		SendLogMessage("Get service ... [FAILED]");
                         	}
                        }
                    	catch (final Exception ex)
                    	{
                    		SendLogMessage("Request query ... [FAILED] " + ex);
                    	}
                        break;
                         
       				default:
       					super.handleMessage(m);
       					break;
         		}	//end switch
            }
        }
        
        public void RequestQuery(ArrayList<String> al)
        {
        	Message m = obtainMessage(ID_COMMAND_REQUEST_QUERY, al);
        	sendMessage(m);
        }
    }
    
    private class DataList
    {
    	/**
    	 * One table row: inflates its own view once and keeps the four TextViews that
    	 * BroadcastMessage fills.
    	 */
    	private View v = LayoutInflater.from(adDoneSummary.this).inflate(R.layout.done_summary_list, null);
    	
    	private TextView price	= (TextView) v.findViewById(R.id.TV_DSL_PRICE);
    	private TextView bvol	= (TextView) v.findViewById(R.id.TV_DSL_BLOT);
    	private TextView svol	= (TextView) v.findViewById(R.id.TV_DSL_SLOT);
    	private TextView tvol	= (TextView) v.findViewById(R.id.TV_DSL_TLOT);
    	
    	private View GetStockView()
        {
    		return(v);
        }
    }
    
    private class DataAdapter extends BaseAdapter
    {
        /**
         * Rows are prebuilt views; getView returns the stored one and ignores the recycled view,
         * and getItem and getItemId carry no data.
         */
        private ArrayList<DataList> al = new ArrayList<DataList>();
        
        public int getCount()
        {
        	return al.size();
        }

		public Object getItem(int pos)
        {
            return null;
        }

        public long getItemId(int pos)
        {
            return 0;
        }

        public View getView(int pos, View v, ViewGroup vg)
        {
        	return al.get(pos).GetStockView();
        }
        
        private void AddInfo(DataList dl)
        {
            // Each list change is followed by notifyDataSetChanged posted to the UI thread.
            al.add(dl);
            runOnUiThread(a_update_adapter);
        }
        
        private void RemoveAllRows()
        {
        	al.clear();
        	runOnUiThread(a_update_adapter);
        }
    }
}
