/*
 * Base fragment for the app's screens. It wires a five-item bottom menu bar, turns horizontal
 * swipes into moves to the neighbouring screen, and swaps screens inside one container. Every
 * switch goes through the container id stored by SetFragmentID, and each new fragment receives
 * that id in turn, so navigation keeps working from screen to screen. A swipe asks GetWindowID for
 * the current window, looks up the neighbour through adGlobal.saf and then adGlobal.maf, and
 * RunFragment maps that window id to a fragment class. Subclasses override GetWindowID and
 * BroadcastMessage; the base versions return -1 or do nothing, which turns swiping off.
 */
package ipot.android.app;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.util.ArrayList;

public class adBaseFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Touch coordinates, in pixels relative to the touched view, of the last ACTION_DOWN and
	 * ACTION_UP; they only matter within one gesture.
	 */
	private float a_xup = 0, a_yup = 0;
	private float a_xdown = 0, a_ydown = 0;
	/**
	 * Swipe thresholds in pixels: horizontal travel must exceed XDIFF, and vertical drift must
	 * stay under YDIFF.
	 */
	private final int XDIFF = 100;
	private final int YDIFF = 200;
	/**
	 * Id of the container this fragment sits in; -1 means unset, and then onClick and RunFragment
	 * do nothing.
	 */
	private int a_fragid = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	/**
	 * Inflates the menu bar stub with id layId, or nothing when layId is -1, and routes the five
	 * items to onClick. A ViewStub replaces itself when inflated, so this can run only once per
	 * created view. Each of the five ids must exist in the inflated layout, or findViewById yields
	 * null and setOnClickListener throws.
	 */
	protected void InitMenuBar(View view, int layId) {
		if (layId != -1) {
			ViewStub a_vs = (ViewStub) view.findViewById(layId);
			View a_view = a_vs.inflate();
			if (a_view != null) {
				View a_ll = a_view.findViewById(R.id.LL_DMB_HOME);
				a_ll.setOnClickListener(this);
				a_ll = a_view.findViewById(R.id.LL_DMB_ORDER_BOOK);
				a_ll.setOnClickListener(this);
				a_ll = a_view.findViewById(R.id.LL_DMB_LIVE_TRADE);
				a_ll.setOnClickListener(this);
				a_ll = a_view.findViewById(R.id.LL_DMB_STOCK_SUMMARY);
				a_ll.setOnClickListener(this);
				a_ll = a_view.findViewById(R.id.LL_DMB_BUY_SELL);
				a_ll.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Each menu item replaces this fragment in the same container with a new screen that
		// inherits the container id; without a container id nothing happens.
		int a_id = GetFragmentID();
		if (a_id != -1) {
			switch (view.getId()) {
			case R.id.LL_DMB_HOME:
				{
					adMainSubMenuFragment a_msmf = new adMainSubMenuFragment();
					if (a_msmf != null) {
						a_msmf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_msmf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// Keeping the replaced screen on the back stack lets Back return to it.
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case R.id.LL_DMB_ORDER_BOOK:
				{
					adOrderBookFragment a_obf = new adOrderBookFragment();
					if (a_obf != null) {
						a_obf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_obf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case R.id.LL_DMB_LIVE_TRADE:
				{
					adLiveTradeFragment a_ltf = new adLiveTradeFragment();
					if (a_ltf != null) {
						a_ltf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ltf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case R.id.LL_DMB_STOCK_SUMMARY:
				{
					adStockSummaryFragment a_ssf = new adStockSummaryFragment();
					if (a_ssf != null) {
						a_ssf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ssf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			// Buy/Sell does not switch screens here; the hosting activity, which must be an
			// adBaseActivity or the cast throws, checks the login PIN and is given the container
			// id.
			case R.id.LL_DMB_BUY_SELL:
				((adBaseActivity)getActivity()).CheckLoginPin(a_id);
				break;
			}
		}
	}
	
	/**
	 * Lets the view handle the event first, then tracks the gesture and consumes it by returning
	 * true. Example: down at (50, 300) and up at (200, 350) give |50-200| = 150 > 100 and
	 * |300-350| = 50 < 200, and because xdown < xup this rightward swipe goes to the previous
	 * window. Travel of exactly 100 is not enough, since the comparison is strict.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts with up and down equal, so the following UP measures travel
			// from this point.
			a_xup = a_xdown = event.getX();
			a_yup = a_ydown = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			a_xup = event.getX();
			a_yup = event.getY();
			// a mostly horizontal swipe cycles to the previous or next window
			if (Math.abs(a_xdown - a_xup) > XDIFF
				&& Math.abs(a_ydown - a_yup) < YDIFF) {
				if (a_xdown < a_xup)
					CycleFragment(true);
				else
					CycleFragment(false);
			}
			// Resetting the start point to the end point means a second UP without a DOWN measures
			// zero travel and cannot cycle again.
			a_xdown = a_xup;
			a_ydown = a_yup;
			break;
		}
		return true;
	}
	
	/**
	 * Finds the window next to the current one, asking adGlobal.saf first and adGlobal.maf only
	 * when saf returns 0; a 0 from both leaves the screen as it is. Nothing happens while
	 * GetWindowID returns -1, as the base version does.
	 */
	private void CycleFragment(boolean a_prev) {
		int a_wid = GetWindowID();
		if (a_wid != -1) {
			if (a_prev) {
				int a_prev_wid = adGlobal.saf.GetPrevFragment(a_wid);
				if (a_prev_wid == 0) {
					a_prev_wid = adGlobal.maf.GetPrevFragment(a_wid);
					if (a_prev_wid == 0)
						return;
				}
				RunFragment(a_prev_wid);
			} else {
				int a_next = adGlobal.saf.GetNextFragment(a_wid);
				if (a_next == 0) {
					a_next = adGlobal.maf.GetNextFragment(a_wid);
					if (a_next == 0)
						return;
				}
				RunFragment(a_next);
			}
		}
	}
	
	/**
	 * Maps a window id from the neighbour lookup to the fragment class that shows it, and swaps
	 * that fragment in the same way onClick does. An id with no case, or an unset container id,
	 * changes nothing, so adding a window to the swipe order also needs a case here.
	 */
	private void RunFragment(int a_wid) {
		int a_id = GetFragmentID();
		if (a_id != -1) {
			switch (a_wid) {
			case 0x2200044:
				{
					adDoneSummaryFragment a_dsf = new adDoneSummaryFragment();
					if (a_dsf != null) {
						a_dsf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_dsf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200045:
				{
					adStockActivityFragment a_saf = new adStockActivityFragment();
					if (a_saf != null) {
						a_saf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_saf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200035:
				{
					adOrderBookFragment a_obf = new adOrderBookFragment();
					if (a_obf != null) {
						a_obf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_obf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200037:
				{
					adLiveTradeFragment a_ltf = new adLiveTradeFragment();
					if (a_ltf != null) {
						a_ltf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ltf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200036:
				{
					adStockSummaryFragment a_ssf = new adStockSummaryFragment();
					if (a_ssf != null) {
						a_ssf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ssf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200039:
				{
					adNewsFragment a_nf = new adNewsFragment();
					if (a_nf != null) {
						a_nf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_nf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200049:
				{
					adTopBrokerFragment a_tbf = new adTopBrokerFragment();
					if (a_tbf != null) {
						a_tbf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_tbf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200038:
				{
					adBrokerSummaryFragment a_bsf = new adBrokerSummaryFragment();
					if (a_bsf != null) {
						a_bsf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_bsf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200046:
				{
					adMarketStatisticFragment a_msf = new adMarketStatisticFragment();
					if (a_msf != null) {
						a_msf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_msf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200047:
				{
					adRIPerformanceFragment a_ripf = new adRIPerformanceFragment();
					if (a_ripf != null) {
						a_ripf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ripf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;	
			case 0x2200041:
				{
					adHomeScreenFragment a_hfs = new adHomeScreenFragment();
					if (a_hfs != null) {
						a_hfs.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_hfs);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200042:
				{
					adTopStockFragment a_tsf = new adTopStockFragment();
					if (a_tsf != null) {
						a_tsf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_tsf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200043:
				{
					adTargetPriceFragment a_tpf = new adTargetPriceFragment();
					if (a_tpf != null) {
						a_tpf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_tpf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200040:
				{
					adFundamentalFragment a_ff = new adFundamentalFragment();
					if (a_ff != null) {
						a_ff.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_ff);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}
				}
				break;
			case 0x2200048:
				{
					adChartFragment a_cf = new adChartFragment();
					if (a_cf != null) {
						a_cf.SetFragmentID(a_id);
						FragmentTransaction a_ft = getFragmentManager().beginTransaction();
						a_ft.replace(a_id, a_cf);
						a_ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						a_ft.addToBackStack(null);
						a_ft.commit();
					}	
				}
				break;
			}
		}
	}
	
	/**
	 * Must be called before the fragment is shown for menu and swipe navigation to work; every
	 * screen created in this class gets it from the screen it replaces.
	 */
	public void SetFragmentID(int a_id) {
		a_fragid = a_id;
	}
	
	public int GetFragmentID() {
		return a_fragid;
	}

	public void InitIntent(Intent a_intent) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Window id used for swipe lookups; a subclass that takes part in swiping returns its own id.
	 */
	protected int GetWindowID() {
		return -1;
	}
	
	/**
	 * Registers the fragment with the application under container id a_fid and window id a_wid; it
	 * needs an attached activity because it goes through getActivity().
	 */
	protected void KeepFragment(Fragment a_f, int a_fid, int a_wid) {
		((adMainApplication)getActivity().getApplication()).KeepFragment(a_f, a_fid, a_wid);
	}
	
	/**
	 * Drops the application's entry for container a_fid only if no entry for that container
	 * belongs to a different fragment.
	 */
	protected void RemoveFragment(int a_fid) {
		// A replacement in the same container can start, and be kept, before this one stops.
		for (adMainApplication.FragmentC a_fc : ((adMainApplication)getActivity().getApplication()).GetFragmentList())
			if (a_fc.fid == a_fid && a_fc.fragment != this) return;
		((adMainApplication)getActivity().getApplication()).RemoveFragment(a_fid);
	}
	
	/**
	 * Receives the lists delivered by MessageHandler; the base version does nothing with them.
	 */
	protected void BroadcastMessage(ArrayList <String> aList) {
		
	}
	
	/**
	 * Runs BroadcastMessage on the thread of the Looper it is built with, not on the thread that
	 * posts.
	 */
	protected class MessageHandler extends Handler {
		public MessageHandler(Looper a_loop) {
			super(a_loop);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message a_msg) {
			// Only ID_BROADCAST_MESSAGE is handled here, and its obj must be an ArrayList<String>;
			// other codes go to the default Handler.
			switch (a_msg.what) {
			case adGlobal.ID_BROADCAST_MESSAGE:
				BroadcastMessage((ArrayList<String>) a_msg.obj);
				break;
			default:
				super.handleMessage(a_msg);
				break;
			}
		}
		
		/**
		 * Posts a copy: the service clears its packet list right after the callback.
		 */
		public void PostMessage(ArrayList <String> a_list) {
			sendMessage(obtainMessage(adGlobal.ID_BROADCAST_MESSAGE, new ArrayList<String>(a_list)));
		}
	}
}
