/*
 * Shows a live trade tape in a fixed ring of prebuilt table rows, with the composite index figures
 * above it. onCreateView sizes and builds the rows, and onStart starts JoinToService, which waits
 * for the activity's service and a logged-in user, then registers for live trades and requests the
 * JCI command with one callback stub. That stub hands each message list to a main-looper handler,
 * and BroadcastMessage routes type 'B' to ProcessLiveTradeMessage and 'E' to ProcessJCIMessage.
 * onStop releases both subscriptions, and a_stopped, guarded by the fragment's monitor, keeps a
 * late registration from happening after stop.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adLiveTradeFragment extends adBaseFragment
{
	private TextView a_jci_val;
	private TextView a_jci_chg;
	private TextView a_jci_pchg;
	private ImageView a_jci_udf;
	
	/**
	 * Holds the prebuilt rows; ProcessLiveTradeMessage reads its list directly to rewrite row
	 * fields.
	 */
	private DataAdapter a_data_adapter = new DataAdapter();
	private adMainService a_main_service;
	
	/**
	 * a_max is the number of rows built in onCreateView and the wrap point of a_row_index, the row
	 * the next trade is written to.
	 */
	private int a_max = 0;
	private int a_row_index;
	
	/**
	 * Ids returned by the service for the two subscriptions; 0 means none is held, which onStop
	 * and JoinToService check before removing.
	 */
	private int a_jci_id = 0;
	private int a_ltrade_id = 0;
	
	/**
	 * Command code passed to RequestCommand for the index feed.
	 */
	private final int JCI = 10;
	
	private adBaseFragment.MessageHandler a_message_handler = new adBaseFragment.MessageHandler(Looper.getMainLooper());

	/**
	 * Binder callback that may run off the UI thread; it only posts the list to a_message_handler,
	 * whose looper is the main one, so view updates happen there.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> msg) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	}; 
	
	/**
	 * Flips each time the row ring wraps, so the time colour alternates between passes and new
	 * rows stand out from the previous pass.
	 */
	private boolean a_toggle_time = true;
	
	/**
	 * One-entry colour caches: a trade whose code matches the last looked-up code reuses the
	 * cached colour without calling the service; -1 means no colour.
	 */
	private String a_last_stock_code = "";
	private int a_last_stock_colour = -1;
	private String a_last_buy_code = "";
	private int a_last_buy_colour = -1;
	private String a_last_sell_code = "";
	private int a_last_sell_colour = -1;
	/**
	 * Scratch result of the latest colour lookup.
	 */
	private int a_tmp_colour = -1;
	/**
	 * Set by onStop and cleared by onStart under the fragment's monitor; JoinToService checks it
	 * under the same monitor before registering.
	 */
	private boolean a_stopped = false;
	
	public adLiveTradeFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v_main;
		
    	v_main = LayoutInflater.from(getActivity()).inflate(R.layout.live_trade_layout_v2, null);
    	
    	LinearLayout v_ll_main = null;
    	
    	v_ll_main = (LinearLayout) v_main.findViewById(R.id.LL_LTL_MAIN);
    	if(v_ll_main != null) v_ll_main.setOnTouchListener(this);
    	
    	ListView v_lv_data = null;
    	
    	v_lv_data = (ListView) v_main.findViewById(R.id.LV_LTL_DATA);
    	if(v_lv_data != null) v_lv_data.setAdapter(a_data_adapter);
    	
    	// Row count is an assumed height minus 40 dp and 30 dp, divided by a 30 dp row: at density
    	// 2 with height 500 that is (500 - 80 - 60) / 60 = 6 rows, at density 1 it is 430 / 30 =
    	// 14 after truncation.
    	float v_screen_density = getResources().getDisplayMetrics().density;
    	float v_screen_height = 500;
    	
    	int v_default_workspace = ((adMainApplication)getActivity().getApplication()).default_workspace;
    	
    	// Two workspace values double the assumed height; with 1000 at density 2 the count is 860
    	// / 60 = 14.
    	if(
    			(v_default_workspace == 53477378) ||
    			(v_default_workspace == 53477379)
    	)
    	{
    		v_screen_height = 1000;
    	}
    	
    	a_max = (int)(((v_screen_height - (40 * v_screen_density)) - (30 * v_screen_density)) / (float)(30 * v_screen_density));
    	
    	DataList v_data_list;
    	
    	// All rows are created up front; the adapter never creates or recycles rows later.
    	for(int v_i=0;v_i<a_max;v_i++)
    	{
    		v_data_list = new DataList();
    	
    		a_data_adapter.AddStockInfo(v_data_list);
    	}
    	
		a_jci_val = (TextView) v_main.findViewById(R.id.TV_LTL_JCI_VAL);
		// The index header starts at zero with the flat marker until the first 'E' message
		// arrives.
		if(a_jci_val != null) a_jci_val.setText("0");
		
		a_jci_chg = (TextView) v_main.findViewById(R.id.TV_LTL_JCI_CHG);
		if(a_jci_chg != null) a_jci_chg.setText("0");
		
		a_jci_pchg = (TextView) v_main.findViewById(R.id.TV_LTL_JCI_PCHG);
		if(a_jci_pchg != null) a_jci_pchg.setText("0");
   	
		a_jci_udf = (ImageView) v_main.findViewById(R.id.IV_LTL_JCI_UDF);
		if(a_jci_udf != null) a_jci_udf.setBackgroundResource(R.drawable.yellowflat);

		InitMenuBar(v_main, R.id.VS_LTL_DEFAULT_MENU);

    	return v_main;
    }
	
	@Override
	protected int GetWindowID()
	{
		// Passed with GetFragmentID to KeepFragment in onStart.
		return 35651639;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Cleared before the thread starts so a restarted fragment can register again.
		synchronized(this) { a_stopped = false; }
		
		// Registration runs on its own thread, so onStart returns at once while that thread waits
		// for the service and login.
		JoinToService v_join_to_service = new JoinToService();
    	v_join_to_service.start();

    	KeepFragment(this, GetFragmentID(), GetWindowID());
	}

	@Override
	public void onStop()
	{
		// Set first so that a JoinToService thread still waiting cannot register after this point.
		synchronized(this) { a_stopped = true; }
		try
    	{
    		if(a_main_service != null)
    		{
    			// Subscriptions are released only when the service reports a logged-in user;
    			// a_jci_id is reset so the next start does not remove a command already gone.
    			if(a_main_service.GetUserLoginStatus())
				{
					if(a_ltrade_id != 0) a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
					
					if(a_jci_id != 0)
					{
						a_main_service.RemoveCommand(a_jci_id);
						
						a_jci_id = 0;
					}
				}
    		}
    	}
    	catch(Exception v_exception)
    	{
    		((adBaseActivity)getActivity()).SendLogMessage(v_exception.getMessage());
    	}
		
		RemoveFragment(GetFragmentID());
		
		super.onStop();
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> msg)
	{
		// The first character of the record-type field picks the handler; other types are ignored.
		if(msg.size() >= 1)
		{
			char v_pkt_id = msg.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
			
			switch(v_pkt_id)
			{
			case 'B':
				ProcessLiveTradeMessage(msg);
				break;

			case 'E':
				ProcessJCIMessage(msg);
				break;
			}
		}
	}
	
	private void ProcessJCIMessage(ArrayList<String> msg)
	{
		int v_count = msg.size();
		
		// Acts only on full index records whose code is COMPOSITE; other index codes on the same
		// feed are skipped.
		if(v_count >= adJCIIndexRecord.LENGTH)
		{
			if((msg.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) == 'E') && 
					msg.get(adJCIIndexRecord.CODE).compareTo("COMPOSITE") == 0)
			{
				String v_value = msg.get(adJCIIndexRecord.LAST);
				String v_change = msg.get(adJCIIndexRecord.CHG);
				String v_percent = msg.get(adJCIIndexRecord.PCHG);
				
				// An unparsable change stays 0, which shows the yellow flat marker and colour.
				float v_idx_chg = (float) 0.0;
				
				try
				{
					v_idx_chg = Float.parseFloat(v_change);
				}
				catch(Exception v_exception) {}
				
				// The sign of the change picks one arrow and one colour for value, change and
				// percent: a change of "12.5" gives the green arrow and 0xFF39B54A on all three.
				int v_colour;
				
				if(v_idx_chg > 0)
				{
					if(a_jci_udf != null) a_jci_udf.setBackgroundResource(R.drawable.greenarrow);
					
					v_colour = 0xFF39B54A;
				}
				else if(v_idx_chg < 0)
				{
					if(a_jci_udf != null) a_jci_udf.setBackgroundResource(R.drawable.redarrow);
					
					v_colour = 0xFFF00028;
				}
				else
				{
					if(a_jci_udf != null) a_jci_udf.setBackgroundResource(R.drawable.yellowflat);
					
					v_colour = 0xFFF2B807;
				}
				
				if(a_jci_val != null)
				{
					a_jci_val.setText(adGlobal.format_text.DigitGrouping(v_value, 0, false, false));
					
					a_jci_val.setTextColor(v_colour);
				}
				
				if(a_jci_chg != null)
				{
					a_jci_chg.setText(adGlobal.format_text.DigitGrouping(v_change, 0, true, false));
					
					a_jci_chg.setTextColor(v_colour);
				}
				
				if(a_jci_pchg != null)
				{
					// Percent is grouped with two decimals and gets a trailing " %".
					a_jci_pchg.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(v_percent, 2, true, false))).append(" %").toString());
					
					a_jci_pchg.setTextColor(v_colour);
				}
			}
		}
	}
	
	/**
	 * Writes one trade into the row at a_row_index, clears the highlight of the previous row,
	 * highlights this one and advances the index, so the table acts as a ring of a_max rows. Each
	 * field is written only if every earlier field's view exists, and the index advances only at
	 * the innermost step, so a missing view makes the next trade overwrite the same row.
	 */
	protected void ProcessLiveTradeMessage(ArrayList<String> msg)
	{
		if(msg.size() >= adTradeRecord.LENGTH)
		{
			// Wrap: after the last row the next trade goes to row 0 and the time colour switches.
			if(a_row_index >= a_max)
			{
				a_row_index = 0;
				
				a_toggle_time = !a_toggle_time;
			}
			
			View v_row_unfocus;
			
			// The previous row is a_max - 1 when writing row 0, else a_row_index - 1; its
			// highlight is removed before this row gets it.
			if(a_row_index == 0)
			{
				v_row_unfocus = a_data_adapter.getView((a_max - 1), null, null);
				
				if(v_row_unfocus == null) return;
				
				v_row_unfocus.setBackgroundDrawable(null);
				
				v_row_unfocus.invalidate();
			}
			else
			{
				v_row_unfocus = a_data_adapter.getView((a_row_index - 1), null, null);
				
				if(v_row_unfocus == null) return;
			
				v_row_unfocus.setBackgroundDrawable(null);
				
				v_row_unfocus.invalidate();
			}

			// TIME
			
			TextView v_time = null;
			String v_ltrade_time;
			
			v_time = a_data_adapter.al.get(a_row_index).time;

			if(v_time != null)
			{
				v_ltrade_time = msg.get(adTradeRecord.TIME).toString();
				
				v_time.setText(v_ltrade_time);
				
				if(a_toggle_time)
					v_time.setTextColor(0xFF8DCBD6);
				else
					v_time.setTextColor(0xFFD6CB8D);

				// PRICE AND CHANGE
				
				String v_ltrade_price = msg.get(adTradeRecord.PRICE);
				String v_ltrade_previous = msg.get(adTradeRecord.PREV);
				
				// VOLUME
				
				long v_ltrade_volume = 0;
				
				// PRICE, PREVIOUS AND VOLUME
				
				int v_prv_value = 0;
				int v_ltrade_val = 0;
				
				// Parsed in the order price, previous, volume; if one throws, it and those after
				// it keep 0. Price and previous are truncated to int, and volume is truncated to
				// long and then divided by adGlobal.LOT with integer division.
				try
				{
					v_ltrade_val = (int)Float.parseFloat(v_ltrade_price);
					v_prv_value = (int)Float.parseFloat(v_ltrade_previous);
					
					v_ltrade_volume = (long)Double.parseDouble(msg.get(adTradeRecord.VOL)) / adGlobal.LOT;
				}
				catch(Exception v_exception) {}
				
				// A price of "1250" and a previous of "1200" give a change of 50, shown as "+50"
				// in green; negative values already carry their minus sign.
				int v_ltrade_chg = v_ltrade_val - v_prv_value;
				
				// CODE
				
				String v_ltrade_code = msg.get(adTradeRecord.SEC).trim();
				
				TextView v_code = null;
				
				v_code = a_data_adapter.al.get(a_row_index).code;
				
				if(v_code != null)
				{
					v_code.setText(v_ltrade_code);
					
					// The same code as the last trade reuses its colour without a service call;
					// otherwise a successful lookup updates the cache. A failed or -1 lookup sets
					// colour -1, which as ARGB is opaque white.
					if(v_ltrade_code.compareToIgnoreCase(a_last_stock_code) == 0)
						v_code.setTextColor(a_last_stock_colour);
					else if(a_main_service != null)
					{
						try
						{
							a_tmp_colour = a_main_service.GetStockColour(v_ltrade_code);
						}
						catch(Exception v_exception){ a_tmp_colour = -1; }
						
						if(a_tmp_colour != -1)
						{
							v_code.setTextColor(a_tmp_colour);
							
							a_last_stock_code = v_ltrade_code;
							a_last_stock_colour = a_tmp_colour;
						}
						else
						{
							v_code.setTextColor(-1);
							
							a_tmp_colour = -1;
						}
					}
					else
					{
						v_code.setTextColor(-1);
						
						a_tmp_colour = -1;
					}
	
					// PRICE
					
					TextView v_price = null;
					
					v_price = a_data_adapter.al.get(a_row_index).price;
					
					if(v_price != null)
					{
						v_price.setText(adGlobal.format_text.DigitGrouping(v_ltrade_price, 0, false, false));
		
						// CHANGE
						
						TextView v_chg = null;
						
						v_chg = a_data_adapter.al.get(a_row_index).chg;
						
						String v_ltrade_chg_text = "";
						
						if(v_chg != null)
						{
							if(v_ltrade_chg > 0)
								v_ltrade_chg_text = new StringBuilder("+").append(v_ltrade_chg).toString();
							else
								v_ltrade_chg_text = Integer.valueOf(v_ltrade_chg).toString();
							
							v_chg.setText(v_ltrade_chg_text);
		
							// VOLUME
							
							TextView v_vol = null;
							
							v_vol = a_data_adapter.al.get(a_row_index).vol;
							
							if(v_vol != null)
							{
								v_vol.setText(Long.valueOf(v_ltrade_volume).toString());
								v_vol.setText(adGlobal.format_text.DigitGrouping(Long.valueOf(v_ltrade_volume).toString(), 0, false, false));
					
								int v_colour;
								
								// Price, change and volume share one colour from the change sign:
								// green above 0, red below, yellow at 0.
								if(v_ltrade_chg > 0)
								{
									v_colour = 0xFF39B54A;
									
									v_price.setTextColor(v_colour);
									v_chg.setTextColor(v_colour);
									v_vol.setTextColor(v_colour);
								}
								else if(v_ltrade_chg < 0)
								{
									v_colour = 0xFFF00028;
									
									v_price.setTextColor(v_colour);
									v_chg.setTextColor(v_colour);
									v_vol.setTextColor(v_colour);
								}
								else
								{
									v_colour = 0xFFF2B807;
									
									v_price.setTextColor(v_colour);
									v_chg.setTextColor(v_colour);
									v_vol.setTextColor(v_colour);
								}
		
								// BUY BROKER
								
								String v_ltrade_bbroker = msg.get(adTradeRecord.BUY_CODE);
								
								TextView v_buy_broker = null;
								
								v_buy_broker = a_data_adapter.al.get(a_row_index).buyBroker;
								
								if(v_buy_broker != null)
								{
									v_buy_broker.setText(v_ltrade_bbroker);
									
									// Buy and sell brokers each have their own colour cache,
									// filled through GetBrokerColour.
									if(v_ltrade_bbroker.compareToIgnoreCase(a_last_buy_code) == 0)
										v_buy_broker.setTextColor(a_last_buy_colour);
									else if(a_main_service != null)
									{
										try
										{
											a_tmp_colour = a_main_service.GetBrokerColour(v_ltrade_bbroker);	
										}
										catch(Exception v_exception){ a_tmp_colour = -1; }
										
										if(a_tmp_colour != -1)
										{
											v_buy_broker.setTextColor(a_tmp_colour);
											
											a_last_buy_colour = a_tmp_colour;
										}
										else 
										{
											v_buy_broker.setTextColor(-1);
											
											a_tmp_colour = -1;
										}
									}
									else 
									{
										v_buy_broker.setTextColor(-1);
										
										a_tmp_colour = -1;
									}
		
									// SELL BROKER
									
									String v_ltrade_sbroker = msg.get(adTradeRecord.SELL_CODE);
									
									TextView v_sell_broker = null;
									
									v_sell_broker = a_data_adapter.al.get(a_row_index).sellBroker;
									
									if(v_sell_broker != null)
									{
										v_sell_broker.setText(v_ltrade_sbroker);
										
										if(v_ltrade_sbroker.compareToIgnoreCase(a_last_sell_code) == 0)
											v_sell_broker.setTextColor(a_last_sell_colour);
										else if(a_main_service != null)
										{
											try
											{
												a_tmp_colour = a_main_service.GetBrokerColour(v_ltrade_sbroker);	
											}
											catch(Exception v_exception){ a_tmp_colour = -1; }
											
											if(a_tmp_colour != -1)
											{
												v_sell_broker.setTextColor(a_tmp_colour);
												
												a_last_sell_colour = a_tmp_colour;
											}
											else 
											{
												v_sell_broker.setTextColor(-1);
												
												a_tmp_colour = -1;
											}
										}
										else 
										{
											v_sell_broker.setTextColor(-1);
											
											a_tmp_colour = -1;
										}
		
										// The highlight marks the newest row; it is cleared when
										// the next trade is written.
										View v = a_data_adapter.getView(a_row_index, null, null);
										
										if(v != null)
										{
											v.setBackgroundColor(0xFF456B81);
											
											v.invalidate();
			
											// Advanced only here, after all views were found.
											a_row_index++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private class DataAdapter extends BaseAdapter
	{
		/**
		 * Rows in display order; list positions match a_row_index.
		 */
		private ArrayList<DataList> al = new ArrayList<DataList>();

		@Override
		public int getCount() { return al.size(); }

		@Override
		public Object getItem(int arg0) { return null; }

		@Override
		public long getItemId(int arg0) { return 0; }

		@Override
		public View getView(int v_position, View v_convertView, ViewGroup v_parent)
		{
			return al.get(v_position).GetView();
		}

		private void AddStockInfo(DataList v_data)
		{
			al.add(v_data);

			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * One inflated table row and its cached text fields; the constructor calls getActivity, so
	 * rows can only be built while the fragment is attached.
	 */
	private class DataList
	{
		private View v;
		
		private TextView time;
		private TextView code;
		private TextView price;
		private TextView chg;
		private TextView vol;
		private TextView buyBroker;
		private TextView sellBroker;
		
		DataList()
		{
			v = LayoutInflater.from(getActivity()).inflate(R.layout.live_trade_list_v2, null);
			
			time = (TextView) v.findViewById(R.id.TV_LTL_TIME);
			code = (TextView) v.findViewById(R.id.TV_LTL_CODE);
			price = (TextView) v.findViewById(R.id.TV_LTL_PRICE);
			chg = (TextView) v.findViewById(R.id.TV_LTL_CHG);
			vol = (TextView) v.findViewById(R.id.TV_LTL_VOL);
			buyBroker = (TextView) v.findViewById(R.id.TV_LTL_B);
			sellBroker = (TextView) v.findViewById(R.id.TV_LTL_S);
			
			v.setMinimumHeight(20);
		}

		public View GetView()
		{
			return v;
		}
	}
	
	/**
	 * Runs off the UI thread: waits for the activity's service, then for login, then registers.
	 */
	private class JoinToService extends Thread
    {
    	@Override
    	public void run()
    	{
    		// The first wait polls once a second and gives up once the count exceeds 120, about
    		// two minutes; it ends early if the activity is gone or the application exit flag is
    		// set.
    		int v_connection_trial = 0;
    		
    		adBaseActivity v_activity;
    		while((v_activity = (adBaseActivity)getActivity()) != null && !v_activity.GetServiceStatus())
    		{
    			if(((adMainApplication)v_activity.getApplication()).exit_flag) return;
    			
    			if(v_connection_trial > 120) break;
    			
    			try
    			{
    				sleep(1000);
    				
    				v_connection_trial++;
    			}
    			catch(Exception v_exception) { continue; }
    		}
    		
    		// After a give-up the service may still be null, and then nothing is registered.
    		if((v_activity = (adBaseActivity)getActivity()) == null) return;
    		a_main_service = v_activity.GetMainService();
    		
    		if(a_main_service != null)
    		{
    			// Any exception from these calls or sleeps ends the thread without registering
    			// further.
    			try
    			{
    				((adBaseActivity)getActivity()).GetNewShareLot();
    				
    				boolean v_is_logged = false;
    				
    				v_connection_trial = 0;
    				
    				// The second wait polls login every 2 seconds and returns after 120 tries,
    				// about four minutes.
    				while(true)
    		    	{
    					v_is_logged = a_main_service.GetUserLoginStatus();
    					
    					if(v_is_logged) break;
    					
    					if(((adMainApplication)getActivity().getApplication()).exit_flag) return;
    					
    					sleep(2000);
    					
    					v_connection_trial++;
    					
    					if(v_connection_trial >= 120) return;
    		    	}
    				
    				// Locks the same monitor that onStart and onStop use for a_stopped: a stop
    				// that comes first blocks registration, and one that comes later sees the ids
    				// set here.
    				synchronized(adLiveTradeFragment.this)
    				{
    				if(v_is_logged && !a_stopped)
    				{
    					// The live trade registration is passed a one-element list holding "*".
    					ArrayList<String> msg = new ArrayList<String>();
    					
    					msg.add("*");
    					
    					a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, msg);
    					
						// Any earlier index command is removed first, so only one is held.
						if(a_jci_id != 0)
						{
							a_main_service.RemoveCommand(a_jci_id);
							
							a_jci_id = 0;
						}
						
						a_jci_id = a_main_service.RequestCommand(a_message, JCI, null);
    				}
    				}
    			}
    			catch(Exception v_exception){}	
    		}
    	}
    }
}
