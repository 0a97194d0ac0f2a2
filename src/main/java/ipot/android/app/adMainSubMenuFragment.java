/*
 * Builds a submenu screen of image buttons and routes each tap. Most buttons replace the content
 * of the container whose ID comes from GetFragmentID with a new screen fragment. The message
 * button opens the adMessage activity, and the deposit and withdraw buttons go through
 * CashLoginPin. CashLoginPin checks login state, initial data, feature flag 0 and PIN status on
 * the main service, then either opens the cash screen or offers a dialog that starts a
 * LoginPinRequest thread. onStart registers this fragment with KeepFragment under its window ID
 * and onStop removes it, so the two calls stay paired across every visible period.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;

import ipot.android.service.adMainService;

public class adMainSubMenuFragment extends adBaseFragment
{
	/**
	 * One listener is shared by every submenu button bound in onCreateView and dispatches on the
	 * tapped view's ID; an ID not listed in the switch falls through with no effect.
	 */
	private View.OnClickListener a_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The container ID is read once per tap, and when it is -1 every button, including
			// message, deposit and withdraw, does nothing.
			final int fid=GetFragmentID();
			if(fid==-1)return;
			
			switch(v.getId())
			{
				case R.id.IB_SML_INDICES:
				{
					adHomeScreenFragment hsf=new adHomeScreenFragment();
					if(hsf!=null)
					{
						// Each fragment branch repeats one pattern: hand the container ID to the
						// new fragment, replace whatever occupies the container with a fade, and
						// commit. When this submenu is the fragment in that container, the replace
						// stops it and its onStop unregisters it through RemoveFragment.
						hsf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,hsf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_BROKER_SUMMARY:
				{
					final adBrokerSummaryFragment bsf=new adBrokerSummaryFragment();
					if(bsf!=null)
					{
						bsf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,bsf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_TOP_BROKER:
				{
					final adTopBrokerFragment tbf=new adTopBrokerFragment();
					if(tbf!=null)
					{
						tbf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,tbf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_FUNDAMENTAL:
				{
					final adFundamentalFragment ff=new adFundamentalFragment();
					if(ff!=null)
					{
						ff.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,ff);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_NEWS:
				{
					final adNewsFragment nf=new adNewsFragment();
					if(nf!=null)
					{
						nf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,nf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_TOP_STOCK:
				{
					final adTopStockFragment tsf=new adTopStockFragment();
					if(tsf!=null)
					{
						tsf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,tsf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_TARGET_PRICE:
				{
					final adTargetPriceFragment tpf=new adTargetPriceFragment();
					if(tpf!=null)
					{
						tpf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,tpf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_DONE_SUMMARY:
				{
					final adDoneSummaryFragment dsf=new adDoneSummaryFragment();
					if(dsf!=null)
					{
						dsf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,dsf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_STOCK_ACTIVITY:
				{
					final adStockActivityFragment saf=new adStockActivityFragment();
					if(saf!=null)
					{
						saf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,saf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_MARKET_STATISTIC:
				{
					final adMarketStatisticFragment msf=new adMarketStatisticFragment();
					if(msf!=null)
					{
						msf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,msf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_RI_PERFORMANCE:
				{
					final adRIPerformanceFragment ripf=new adRIPerformanceFragment();
					if(ripf!=null)
					{
						ripf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,ripf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_CHARTING:
				{
					final adChartFragment cf=new adChartFragment();
					if(cf!=null)
					{
						cf.SetFragmentID(fid);
						final FragmentTransaction ft=getFragmentManager().beginTransaction();
						ft.replace(fid,cf);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					break;
				}
				case R.id.IB_SML_MESSAGE:
				{
					final Intent i=new Intent(getActivity(),adMessage.class);
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing adMessage activity in the
					// task forward instead of stacking a second one.
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				}
				case R.id.IB_SML_DEPOSIT:
				{
					// Argument 0 selects the deposit screen in CashLoginPin and 1 selects the
					// withdraw screen.
					CashLoginPin(0);
					break;
				}
				case R.id.IB_SML_WITHDRAW:
				{
					CashLoginPin(1);
					break;
				}
			}
		}
	};
	
	/**
	 * Calls the service's LoginPinRequest off the UI thread when started from the CashLoginPin
	 * dialog. It does nothing when the service status is false or the main service is null, and
	 * any exception is swallowed.
	 */
	private class LoginPinRequest extends Thread
	{
		@Override
		public void run()
		{
			if(((adBaseActivity)getActivity()).GetServiceStatus())
			{
				try
				{
					final adMainService ms=((adBaseActivity)getActivity()).GetMainService();
					if(ms!=null)ms.LoginPinRequest();
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * param picks the target: 0 opens adCashDeposit, 1 opens adCashWithdraw, and any other value
	 * opens nothing even with a valid PIN. status starts false, so when the service is down or
	 * null, or a status call throws, the flow falls through to the Login Pin dialog rather than
	 * returning.
	 */
	private void CashLoginPin(int param)
	{
		if(GetFragmentID()==-1)return;
		boolean status=false;
		
		final adMainService ms=((adBaseActivity)getActivity()).GetMainService();
		if(((adBaseActivity)getActivity()).GetServiceStatus() && ms!=null)
		{
			try
			{
				// A user who is not logged in, or whose initial data is not ready, gets a silent
				// return with no dialog, and feature flag 0 being off also returns silently.
				if(ms.GetUserLoginStatus() && ms.GetInitDataReady())
				{
					if(!ms.GetFeatureFlag(0))return;
					// The PIN status decides between opening the cash screen at once and asking
					// for a PIN login first.
					status=ms.GetUserPinStatus();
				}
				else return;
			}
			catch(Exception e){}
		}
		
		if(status)
		{
			switch(param)
			{
				case 0:
				{
					Intent i=new Intent(getActivity(),adCashDeposit.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				}
				case 1:
				{
					Intent i=new Intent(getActivity(),adCashWithdraw.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				}
			}
		}
		else
		{
			// The dialog lists a single item, and choosing it only starts a LoginPinRequest.
			// Nothing here reopens the cash screen afterwards, so the user has to tap deposit or
			// withdraw again.
			final String[] m={"Login Pin"};
			new AlertDialog.Builder(getActivity()).setTitle("Order")
				.setCancelable(true)
				.setItems(m,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						(new LoginPinRequest()).start();
					}
				})
				.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// The layout is inflated without a parent. Its submenu ViewStub must be inflated before
		// the lookups below, which would otherwise find none of the buttons.
		View v=LayoutInflater.from(getActivity()).inflate(R.layout.main_menu_layout,null);
		((ViewStub)v.findViewById(R.id.VS_MML_SUB_MENU)).inflate();
		
		ImageButton ib;
		// Each lookup is null-checked, so a layout lacking one of these buttons just leaves it
		// without a handler.
		ib=(ImageButton)v.findViewById(R.id.IB_SML_BROKER_SUMMARY);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_INDICES);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_NEWS);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_FUNDAMENTAL);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_TOP_BROKER);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_TOP_STOCK);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_TARGET_PRICE);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_CHARTING);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_DONE_SUMMARY);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_STOCK_ACTIVITY);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_MARKET_STATISTIC);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_RI_PERFORMANCE);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_MESSAGE);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_DEPOSIT);
		if(ib!=null)ib.setOnClickListener(a_click);
		ib=(ImageButton)v.findViewById(R.id.IB_SML_WITHDRAW);
		if(ib!=null)ib.setOnClickListener(a_click);
		
		// The default menu bar is set up from its own stub inside the same inflated view.
		InitMenuBar(v,R.id.VS_MML_DEFAULT_MENU);
		return v;
	}
	
	/**
	 * Delegates to the hosting activity, which is cast to adBaseActivity as in the other calls
	 * here.
	 */
	protected void StopProgram()
	{
		((adBaseActivity)getActivity()).RunStopProgram();
	}
	
	@Override
	protected int GetWindowID()
	{
		return 35651636;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The fragment is registered with its container and window IDs each time it becomes
		// visible, and onStop removes the registration before calling super.
		KeepFragment(this,GetFragmentID(),GetWindowID());
	}
	
	@Override
	public void onStop()
	{
		RemoveFragment(GetFragmentID());
		super.onStop();
	}
}
