/*
 * Shows a stock's fundamental figures as a grid of 26 rows by up to four columns. Tapping the code
 * or name opens the system search, and the picked code comes back through InitIntent.
 * HandleNewStock or HandleEditStock then updates the labels and the application's last_stock, and
 * calls GenerateQueryCommand. That builds a five-item request which CommandHandler passes to the
 * main service on the main thread, with a_message as the reply callback. Replies are posted
 * through a_message_handler, and BroadcastMessage writes each accepted record into one column.
 * onStart waits on a worker thread for the service and login before restoring the code saved by
 * onStop in preferences.
 */
package ipot.android.app;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the current code in a_code, the view cells in a_data and the service handle in
 * a_main_service. Its worker thread, its UI runnables and its handlers all share these fields.
 */
public class adFundamentalFragment extends adBaseFragment {
	private TextView a_code=null;
	private TextView a_name=null;
	private adMainService a_main_service=null;
	/**
	 * A tap on the code or name starts a search; a tap on the show button re-runs the query. The
	 * search bundle carries the current code under "CODE" and this fragment's ID under "FID",
	 * which is how InitIntent later tells who asked and whether this is a first pick.
	 */
	private View.OnClickListener a_click=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.TV_FL_CODE:
		    		case R.id.TV_FL_NAME:
		    			if(a_code!=null) {
		    				String s=a_code.getText().toString().trim();
							// An empty code or the placeholder "CODE" means no stock is chosen
							// yet. The search then opens blank with an empty "CODE", which makes
							// InitIntent take the HandleNewStock path.
							if((s.compareToIgnoreCase("")==0) || (s.compareToIgnoreCase("CODE")==0)) {
								Bundle b=new Bundle();
								b.putString("CODE","");
								b.putInt("FID",adFundamentalFragment.this.GetFragmentID());
								getActivity().startSearch(null,false,b,false);
							} else {
								Bundle b=new Bundle();
								b.putString("CODE",s);
								b.putInt("FID",adFundamentalFragment.this.GetFragmentID());
								getActivity().startSearch(s,false,b,false);
							}
		    			}
		    			break;					
					case R.id.IB_FL_SHOW:
						GenerateQueryCommand();
						break;
				}
			}
	};

	/**
	 * MAXR must equal the number of rows wired in onCreateView and written in BroadcastMessage,
	 * which is 26. MAXC is the column count, and a reply's result sequence picks a column from 0
	 * to 3.
	 */
	private final int MAXR=26;
	private final int MAXC=4;	
	
	/**
	 * Indexed as [row][column]. The row order set here must match the order in which
	 * BroadcastMessage writes values. Cells whose id is missing from the layout stay null, and
	 * CleanUp skips them.
	 */
	private TextView[][]a_data=new TextView[MAXR][MAXC];
	
	public View onCreateView(LayoutInflater li,ViewGroup container,Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fundamental_layout,null);
		
		// main
		LinearLayout l=(LinearLayout)v.findViewById(R.id.LL_FL_MAIN);
		// The fragment itself handles touches on the main layout and on the scrolling data area.
		if(l!=null) {
			l.setOnTouchListener(this);
		}
		// data
		ScrollView sv=(ScrollView)v.findViewById(R.id.SV_FL_DATA);
		if(sv!=null) {
			sv.setOnTouchListener(this);
		}
		// menu
		InitMenuBar(v,R.id.VS_FL_DEFAULT_MENU);
		
		// allocate object
		a_code=(TextView)v.findViewById(R.id.TV_FL_CODE);
		if(a_code!=null) {
			a_code.setOnClickListener(a_click);
		}
		a_name=(TextView)v.findViewById(R.id.TV_FL_NAME);
		if(a_name!=null) {
			a_name.setOnClickListener(a_click);
		}
		ImageButton ib=(ImageButton)v.findViewById(R.id.IB_FL_SHOW);
		if(ib!=null) {
			ib.setOnClickListener(a_click);
		}
		// idx moves on only after the fourth column of each row, so the 26 blocks fill rows 0 to
		// 25 in order, from the title row through the EBITDA-to-interest-expense row.
		int idx=0;
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_TITLE_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_TITLE_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_TITLE_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_TITLE_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_LAST_PRICE_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_LAST_PRICE_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_LAST_PRICE_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_LAST_PRICE_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_SHARE_OUT_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_SHARE_OUT_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_SHARE_OUT_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_SHARE_OUT_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_MARKET_CAP_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_MARKET_CAP_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_MARKET_CAP_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_MARKET_CAP_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_CASH_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_CASH_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_CASH_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_CASH_4);		
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_T_ASSET_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_T_ASSET_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_T_ASSET_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_T_ASSET_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_S_T_BORROWING_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_S_T_BORROWING_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_S_T_BORROWING_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_S_T_BORROWING_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_L_T_BORROWING_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_L_T_BORROWING_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_L_T_BORROWING_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_L_T_BORROWING_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_T_EQUITY_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_T_EQUITY_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_T_EQUITY_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_T_EQUITY_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_REVENUE_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_REVENUE_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_REVENUE_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_REVENUE_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_GROSS_PROFIT_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_GROSS_PROFIT_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_GROSS_PROFIT_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_GROSS_PROFIT_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_OP_PROFIT_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_OP_PROFIT_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_OP_PROFIT_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_OP_PROFIT_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_NET_PROFIT_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_NET_PROFIT_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_NET_PROFIT_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_NET_PROFIT_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_INTEREST_EXPENSE_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_INTEREST_EXPENSE_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_INTEREST_EXPENSE_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_INTEREST_EXPENSE_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_EPS_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_EPS_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_EPS_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_EPS_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_PER_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_PER_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_PER_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_PER_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_BVPS_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_BVPS_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_BVPS_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_BVPS_4);		
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_PBV_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_PBV_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_PBV_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_PBV_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_ROA_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_ROA_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_ROA_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_ROA_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_ROE_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_ROE_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_ROE_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_ROE_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_EV_EBITDA_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_EV_EBITDA_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_EV_EBITDA_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_EV_EBITDA_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EQUITY_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EQUITY_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EQUITY_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EQUITY_4);

		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_DEBT_TCAP_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_DEBT_TCAP_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_DEBT_TCAP_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_DEBT_TCAP_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EBITDA_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EBITDA_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EBITDA_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_DEBT_EBITDA_4);
		
		a_data[idx][0]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_INTEXPS_1);
		a_data[idx][1]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_INTEXPS_2);
		a_data[idx][2]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_INTEXPS_3);
		a_data[idx++][3]=(TextView)v.findViewById(R.id.TV_FL_EBITDA_INTEXPS_4);
		
		// Every cell starts as "-" until a reply fills its column.
		CleanUp();
		
		return v;
	}
	
	/**
	 * Sets every non-null cell of all 26x4 to "-". It does not touch the code or the name.
	 */
	private void CleanUp() {
		for(int idx=0;idx<MAXR;idx++) {
			for(int kdx=0;kdx<MAXC;kdx++) {
				if(a_data[idx][kdx]!=null) {
					a_data[idx][kdx].setText("-");
				}
			}
		}		
	}
	
	@Override
	public void InitIntent(Intent intent) {
		// The intent's data URI points at the chosen suggestion. Column SUGGEST_COLUMN_TEXT_1 of
		// the first row holds the picked stock code.
		Uri uri=intent.getData();
		if(uri!=null) {
			Cursor cursor=getActivity().managedQuery(uri,null,null,null,null);
			if(cursor!=null) {
				cursor.moveToFirst();
				int suggest_col_id=cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle b=intent.getBundleExtra(SearchManager.APP_DATA);
				String s=cursor.getString(suggest_col_id);
				if(b!=null) {
					String l=b.getString("CODE");
					int fid=b.getInt("FID");
					// Only the fragment whose ID was put in the search bundle acts on the result,
					// so other fragments ignore searches they did not start.
					if(fid==GetFragmentID()) {
						// l is the code shown when the search began. Empty means a fresh pick.
						// Otherwise HandleEditStock reloads only if the code changed, so l "abc"
						// and pick "ABC" compare equal and nothing is reloaded.
						if(l.compareToIgnoreCase("")==0) {
							HandleNewStock(s);
						} else {
							HandleEditStock(l,s);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows the code in its stock colour and fills the name. It records the code as the
	 * application's last_stock, which a_handle_global_stock reads back, and then requests data.
	 * Nothing happens if the code view is missing.
	 */
	private void HandleNewStock(String s) {
		if(a_code!=null) {
			a_code.setText(s);
			a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
			((adMainApplication)getActivity().getApplication()).last_stock=s;
			if(a_name!=null) {
				a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
			}
			GenerateQueryCommand();
		}
	}
	
	/**
	 * Same steps as HandleNewStock, but skipped when the new code equals the old one, ignoring
	 * case.
	 */
	private void HandleEditStock(String l,String s) {
		if(l.compareToIgnoreCase(s)!=0) {
			if(a_code!=null) {
				a_code.setText(s);
				a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
				((adMainApplication)getActivity().getApplication()).last_stock=s;
				if(a_name!=null) {
					a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
				}
				GenerateQueryCommand();
			}
		}
	}

	// begin::file save and read stock	

	
	private void SaveExistingStock() {
		// The preference file name is the fragment ID, window ID and workspace joined as decimal
		// text. For example, fragment 7, window 35651648 and workspace 1 give "7356516481". A
		// window ID of -1 turns saving off.
		int id=GetWindowID();
		if(id!=-1) {
			int ws=((adMainApplication)getActivity().getApplication()).default_workspace;
			String name=""+GetFragmentID()+id+ws;
			SharedPreferences sp=getActivity().getSharedPreferences(name,0);
			SharedPreferences.Editor spe=sp.edit();
			// The file is cleared and committed first, so an empty or "CODE" placeholder leaves
			// nothing saved rather than an older code.
			spe.clear();
			spe.commit();
			
			String s=a_code.getText().toString().trim();
			if((s.compareToIgnoreCase("")!=0) && (s.compareToIgnoreCase("CODE")!=0)) {
				// Stored under key "0", which matches the first index that OpenSavedStock reads.
				spe.putString("0",s);
				spe.commit();	
			}
		}
	}
	
	/**
	 * Reads keys "0" up to size-1 from the same file that SaveExistingStock writes. Each non-empty
	 * value is loaded in turn, so the last one wins. If none is loaded, it falls back to the
	 * application's last_stock.
	 */
	private void OpenSavedStock() {
		int id=GetWindowID();
		if(id!=-1) {
			int ws=((adMainApplication)getActivity().getApplication()).default_workspace;
			String name=""+GetFragmentID()+id+ws;
			SharedPreferences sp=getActivity().getSharedPreferences(name,0);
			if(sp!=null) {
				@SuppressWarnings("unchecked")
				HashMap<String,String>m=(HashMap<String,String>)sp.getAll();
				if(m!=null) {
					boolean status=false;
					for(int idx=0;idx<m.size();idx++) {
						String s=m.get(String.valueOf(idx)).trim();
						if(s!=null) {
							if(s.compareToIgnoreCase("")!=0) {
								HandleNewStock(s);
								status=true;
							}
						}						
					}
					// Nothing was restored, so the code shared through last_stock is shown
					// instead, on the UI thread.
					if(!status) {
						getActivity().runOnUiThread(a_handle_global_stock);
					}
				}
			}
		}		
	}
	
	// end::file save and read stock

	
	@Override
	protected int GetWindowID() {
		// A fixed ID for this view. It is used in the preference file name and when the fragment
		// is registered with KeepFragment.
		return 35651648;
	}
			
	@Override
	public void onStart() {
	    // Passing true makes the worker restore the saved code, on the UI thread, once the service
	    // is up and the user is logged in.
	    super.onStart();
	    (new JoinToService(true)).start();
	    KeepFragment(this,GetFragmentID(),GetWindowID());	    
	}

	@Override
	public void onStop() {
		// The code is saved before the fragment is unregistered, while the activity and a_code are
		// still reachable.
		SaveExistingStock();
		RemoveFragment(GetFragmentID());
	    super.onStop();
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String>v) {
		// Records are accepted only when they are longer than a query block, the header starts
		// with 'Q', the command starts with '%' and the list holds a full fundamental record.
		// Anything else is dropped quietly.
		int sz=v.size();
		if(sz>adQueryBlock.LENGTH) {
			if((v.get(adQueryBlock.RECORD_TYPE_HEADER).charAt(0)!='Q') || (v.get(adQueryBlock.CMD).charAt(0)!='%') || (sz<adFundamentalRecord.LENGTH)) return;		

	    	// variable
	    	String year;
	    	String dcode;
	    	
			String cash;			
			String tasset;
			String stborr;
			String ltborr;
			String tequity;

			String revenue;
			String gprofit;
			String oprofit;
			String nprofit;
			String ebitda;
			String iexpense;

			String eps;
			String per;
			String bvps;
			String pbv;
			
			String roa;
			String roe;
			
			String eebitda;
			
			String dequity;
			String dtcap;
			String debitda;
			String eiexpense;
	    	
	    	// parse
	    	int index=0;
	    	int period=0;
	    	
	    	long lprice=0;
	    	long share=0;
	    	long mcap=0;
	    	
	    	year=v.get(adFundamentalRecord.QUARTER_DATE);
	    	dcode=v.get(adFundamentalRecord.DATA_CODE);
	    	
	    	cash=v.get(adFundamentalRecord.CASH);
	    	tasset=v.get(adFundamentalRecord.TOTAL_ASSET);
	    	stborr=v.get(adFundamentalRecord.ST_BORROW);
	    	ltborr=v.get(adFundamentalRecord.LT_BORROW);
	    	tequity=v.get(adFundamentalRecord.TOTAL_EQUITY);
	    	
	    	revenue=v.get(adFundamentalRecord.REVENUE);
	    	gprofit=v.get(adFundamentalRecord.GROSS_PROFIT);
	    	oprofit=v.get(adFundamentalRecord.OPERATING_PROFIT);
	    	nprofit=v.get(adFundamentalRecord.NET_PROFIT);
	    	ebitda=v.get(adFundamentalRecord.EBITDA);
	    	iexpense=v.get(adFundamentalRecord.INTEREST_EXPENSE);
	    	
	    	eps=v.get(adFundamentalRecord.EPS);
	    	per=v.get(adFundamentalRecord.PER);
	    	bvps=v.get(adFundamentalRecord.BVPS);
	    	pbv=v.get(adFundamentalRecord.PBV);
	    	
	    	roa=v.get(adFundamentalRecord.ROA);
	    	roe=v.get(adFundamentalRecord.ROE);
	    	
	    	eebitda=v.get(adFundamentalRecord.EV_EBITDA);
	    	
	    	dequity=v.get(adFundamentalRecord.DEBT_EQUITY);
	    	dtcap=v.get(adFundamentalRecord.DEBT_TOTAL_CAPITAL);
	    	debitda=v.get(adFundamentalRecord.DEBT_EBITDA);
	    	eiexpense=v.get(adFundamentalRecord.EBITDA_INTEREST_EXPENSE);

	    	// The numbers go through a float cast, so "2.0" becomes 2. If any parse throws, the
	    	// rest stays 0. Market cap is the price and share count, each truncated to long, then
	    	// multiplied: 1500.7 and 2000000 give 1500 × 2000000 = 3000000000.
	    	try {
	    		index=(int)Float.parseFloat(v.get(adQueryBlock.RESULT_SEQ));
	    		period=(int)Float.parseFloat(v.get(adFundamentalRecord.QUARTER_PERIOD));
	    		
	    		lprice=(long)Double.parseDouble(v.get(adFundamentalRecord.LAST_PRICE));
	    		share=(long)Double.parseDouble(v.get(adFundamentalRecord.SHARE_OUT));
	    		mcap=lprice*share;
	    	} catch(Exception e) {	    		
	    	}	 
	    	
	    	// output
	    	if(index<MAXC) {
	    		String sp;
	    		// Period 1 to 4 becomes "3M", "6M", "9M" or "12M". Any other value shows " - ".
	    		switch(period) {
	    			case 1:
	    				sp="3M";
	    				break;
	    			case 2:
	    				sp="6M";
	    				break;
	    			case 3:
	    				sp="9M";
	    				break;
	    			case 4:
	    				sp="12M";
	    				break;
	    			default:
	    				sp=" - ";
	    				break;
	    		}
	    		
	    		String s;
	    		// The column title uses the first four characters of QUARTER_DATE. Data code "A"
	    		// gives "Anlz " plus that text. "L" wraps the period in brackets, so period 2
	    		// gives "[6M] " plus that text. Other codes give "6M " plus that text.
	    		if(dcode.compareToIgnoreCase("A")==0) {
	    			s="Anlz "+year.substring(0,4);
	    		} else if(dcode.compareToIgnoreCase("L")==0) {
	    			s="["+sp+"] "+year.substring(0,4);
	    		} else {
	    			s=sp+" "+year.substring(0,4);
	    		}
	    		
	    		
	    		// Writes all 26 rows in the same order as onCreateView. Amounts use DigitGrouping
	    		// with 0 and a final true; per-share values and ratios use 2 and false. PER and
	    		// PBV get "x", and ROA and ROE get "%".
	    		int idx=0;
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(String.valueOf(lprice),0,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(String.valueOf(share),0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(String.valueOf(mcap),0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(cash,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(tasset,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(stborr,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(ltborr,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(tequity,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(revenue,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(gprofit,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(oprofit,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(nprofit,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(ebitda,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(iexpense,0,false,true);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(eps,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(per,2,false,false)+"x";
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(bvps,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(pbv,2,false,false)+"x";
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(roa,2,false,false)+"%";
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(roe,2,false,false)+"%";
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(eebitda,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(dequity,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(dtcap,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(debitda,2,false,false);
	    		a_data[idx++][index].setText(s);
	    		s=adGlobal.format_text.DigitGrouping(eiexpense,2,false,false);
	    		a_data[idx++][index].setText(s);
	    	}
		}
	}
	
	/**
	 * Bound to the main looper, so anything posted from the binder callback is handled on the UI
	 * thread.
	 */
	private MessageHandler a_message_handler=new MessageHandler(Looper.getMainLooper());	
	/**
	 * The service calls this remote callback off the UI thread. The reply list is cast to
	 * ArrayList and handed to a_message_handler.
	 */
	private adMessageService a_message=new adMessageService.Stub() {
        public void MessageCallback(final List<String> v) throws RemoteException {
        	a_message_handler.PostMessage((ArrayList<String>)v);
        }			
	};	
	
	/**
	 * Waits in the background for the service, then for login, before loading a stock. If the
	 * activity goes away or the application's exit flag is set, it stops early.
	 */
	private class JoinToService extends Thread {
		private boolean flag=false;
		
		public JoinToService(boolean f) {
			flag=f;
		}
		
		public void run() {			
			// main service
			int count=0;
			while(true) {
				adBaseActivity act=(adBaseActivity)getActivity();
				if(act==null) return;
				if(act.GetServiceStatus()==true) {
					break;
				}
				if(((adMainApplication)act.getApplication()).exit_flag==true) {
					return;
				}				
				if(count>120) break;
				try {
					sleep(1000);
					count++;
				} catch(Exception e) {					
				}							
			}
			adBaseActivity act=(adBaseActivity)getActivity();
			if(act==null) return;
			a_main_service=act.GetMainService();
			if(a_main_service==null) return;			    
										
			// login service
			boolean status=false;
			// Checks login every two seconds, up to 120 times, about four minutes. If login never
			// succeeds, no stock is loaded.
			count=0;
			
			try {
				while(true) {
					status=a_main_service.GetUserLoginStatus();
					if(status) break;
					if(((adMainApplication)getActivity().getApplication()).exit_flag==true) {
						return;
					}
					sleep(2000);
					count++;
					if(count>=120) break;
				}
				if(!status) return;
					
				// true restores the saved stock on the UI thread. false sends a query for the
				// current code straight away.
				if(flag) {
					getActivity().runOnUiThread(a_handle_file_stock);
				} else {
					GenerateQueryCommand();
				}
			} catch(Exception e) {
				// Any service or interruption error is only logged.
				act.SendLogMessage("Load stock ... [FAILED] " + e.toString());
			}
		}
	}	
	
	/**
	 * Reloads the application-wide last_stock. It is posted to the UI thread because it changes
	 * views.
	 */
	private Runnable a_handle_global_stock=new Runnable() {
		@Override
		public void run() {
			HandleNewStock(((adMainApplication)getActivity().getApplication()).last_stock);
		}
	};
	
	private Runnable a_handle_file_stock=new Runnable() {
		@Override
		public void run() {
			OpenSavedStock();
		}
	};	
	
	/**
	 * Builds the request as the code, "1", "1", "QnY-1" and "QnY-2", in that order. An empty code
	 * sends nothing. The list goes to CommandHandler, so callers on the worker thread still reach
	 * the service from the main thread.
	 */
	private void GenerateQueryCommand() {
		ArrayList<String>al=new ArrayList<String>();
    	
    	// data code
    	String s=a_code.getText().toString().trim();
    	if((s==null) || (s.compareToIgnoreCase("")==0)) return;
    	al.add(0,s);
    	
    	// data option
    	al.add(1,"1");
    	
    	// data period
    	al.add(2,"1");
    	
    	// data type
    	s="QnY-1";    		
    	al.add(3,s);
    	    	
    	// data type sub 1
    	s="QnY-2";
    	al.add(4,s);
    	
		// request query
		a_command_handler.RequestQuery(al);		
	}	
	
    private static final int ID_COMMAND_REQUEST_QUERY=2162689;
    
	/**
	 * Runs on the main looper, so service requests made from any thread run there one after
	 * another.
	 */
	private CommandHandler a_command_handler=new CommandHandler(Looper.getMainLooper());
	private class CommandHandler extends Handler {	    
		public CommandHandler(Looper l) {
	    	super(l);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	// Does nothing until the activity reports the service is ready. It then re-reads the
	    	// service handle, because the connection may have been replaced.
	    	if(((adBaseActivity)getActivity()).GetServiceStatus()==false) return;
	    	a_main_service=((adBaseActivity)getActivity()).GetMainService();
	    	
	    	switch(msg.what) {
	    		case ID_COMMAND_REQUEST_QUERY:
	    			try {
	    				if((a_main_service!=null) && (a_main_service.GetUserLoginStatus()==true)) {	        	
	    		    		@SuppressWarnings("unchecked")
							ArrayList<String>al=(ArrayList<String>)msg.obj;
	    					// Sends a request only when the user is logged in. Passing a_message
	    					// routes the replies back through MessageCallback.
	    					a_main_service.RequestQuery(a_message,10,al);	
	    		    	}
	    			} catch(Exception e) {
	    				((adBaseActivity)getActivity()).SendLogMessage("Request query ... [FAILED] " + e.toString());
	    			}
	    			break;
	    		default:
	    			super.handleMessage(msg);
	    			break;
	    	}
	    }	    
	    
	    /**
	     * Wraps the list in an ID_COMMAND_REQUEST_QUERY message for handleMessage.
	     */
	    public void RequestQuery(ArrayList<String>al) {
	    	sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY,al));
	    }
	}	
		
}
