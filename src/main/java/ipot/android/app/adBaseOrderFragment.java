/*
 * Fragment form of the order tab bar. A subclass passes its root view and a ViewStub id to
 * InitTabBar, which inflates the bar and makes this fragment the click listener of each button
 * found. onClick acts only when GetFragmentID gives a container id other than -1. Buy and sell
 * start activities, while order and portfolio swap a new fragment into that same container and
 * push the change on the back stack. SetTabBackground marks the current tab by swapping button
 * images.
 */
package ipot.android.app;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.Toast;

public class adBaseOrderFragment extends adBaseFragment{

	/**
	 * Tab buttons. Each stays null until InitTabBar finds it, so every later use checks for null
	 * first.
	 */
	private ImageButton a_buy = null;
	private ImageButton a_order = null;
	private ImageButton a_portfolio = null;
	private ImageButton a_sell = null;
	
	/**
	 * The inflated bar. It stays null when InitTabBar was never called or was given -1.
	 */
	private View a_tabber = null;
	
	/** Posted by an order form's send when nothing was sent. */
	protected Runnable a_not_sent = new Runnable()
	{
		public void run()
		{
			// Needs the fragment attached when this runs, since getActivity() returns null
			// otherwise.
			Toast.makeText(getActivity().getApplicationContext(), "Order not sent ...!", Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	public void
	onStart()
	{
		super.onStart();
	}
	
	@Override
	public void
	onPause()
	{
		super.onPause();
	}
	
	@Override
	public void
	onStop()
	{
		super.onStop();
	}
	
	@Override
	public View
	onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{
		// Returns null, so this class alone shows no UI; the layout comes from an overriding
		// onCreateView, whose root is what InitTabBar should be given.
		return null;
	}
	
	protected void 
	InitTabBar(final View view, int res_id)
	{
		// -1 means no tab bar: no stub is looked up and all buttons stay null.
		if(-1 != res_id)
		{
			// The stub is searched in the passed view, so that view must be the one containing it.
			a_tabber = ((ViewStub)view.findViewById(res_id)).inflate();
			if(null != a_tabber)
			{
				a_buy = (ImageButton)a_tabber.findViewById(R.id.IB_BSTB_BUY);
				if(null != a_buy)
					a_buy.setOnClickListener(this);
				
				a_order = (ImageButton)a_tabber.findViewById(R.id.IB_BSTB_ORDER);
				if(null != a_order)
					a_order.setOnClickListener(this);
				
				a_portfolio = (ImageButton)a_tabber.findViewById(R.id.IB_BSTB_PORTFOLIO);
				if(null != a_portfolio)
					a_portfolio.setOnClickListener(this);
				
				a_sell = (ImageButton)a_tabber.findViewById(R.id.IB_BSTB_SELL);
				if(null != a_sell)
					a_sell.setOnClickListener(this);
				
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent i;
		adBaseFragment f;
		int f_id = GetFragmentID();
		FragmentTransaction ft;
		
		// With -1 there is no container to swap into, so the click is dropped entirely, including
		// the base class handling.
		if(f_id != -1)
		{
			switch( v.getId() )
			{
			case R.id.IB_BSTB_BUY:
				// Buy and sell leave the fragment container alone and start activities, bringing
				// an existing instance to the front.
				i = new Intent(getActivity(), adOrderBuyV2.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				break;

			case R.id.IB_BSTB_ORDER:
			{
				f = new adOrderPlacedMatchedFragment();
				if(null != f)
				{
					// The new fragment gets the same container id. replace with
					// addToBackStack(null) swaps it in with a fade, so Back restores this
					// fragment.
					f.SetFragmentID(f_id);
					ft= getFragmentManager().beginTransaction();
					ft.replace(f_id, f);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
				break;

			case R.id.IB_BSTB_PORTFOLIO:
			{
				f = new adPortfolioFragment();
				if(null != f)
				{
				// Same container swap as the order tab, with the portfolio fragment.
				f.SetFragmentID(f_id);
				ft= getFragmentManager().beginTransaction();
				ft.replace(f_id, f);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
				}
			}
				break;

			case R.id.IB_BSTB_SELL:
				i = new Intent(getActivity(), adOrderSellV2.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				break;
			}

			// Reached only when a container id exists, so non-tab clicks also reach the base class
			// only in that case.
			super.onClick(v);
		}
	}
	

	// Highlights the tab that belongs to the given resource id
	protected void 
	SetTabBackground(int res_id)
	{
		// Each case gives exactly one button its 02 image and the other three their plain image:
		// 35651592 marks portfolio, 35651604 buy, 35651606 order and 35651605 sell. Any other
		// value leaves all images unchanged.
		switch(res_id)
		{
		case 35651592:
		{
			if(null!= a_buy)
			a_buy.setImageResource(R.drawable.state_tab_buy);
			if(null!= a_order)
			a_order.setImageResource(R.drawable.state_tab_order);
			if(null!= a_portfolio)
			a_portfolio.setImageResource(R.drawable.state_tab_porto02);
			if(null!= a_sell)
			a_sell.setImageResource(R.drawable.state_tab_sell);
		}
			break;
			
		case 35651604:
		{
			if(null!= a_buy)
			a_buy.setImageResource(R.drawable.state_tab_buy02);
			if(null!= a_order)
			a_order.setImageResource(R.drawable.state_tab_order);
			if(null!= a_portfolio)
			a_portfolio.setImageResource(R.drawable.state_tab_porto);
			if(null!= a_sell)
			a_sell.setImageResource(R.drawable.state_tab_sell);
		}
		break;
		case 35651606:
		{
			if(null!= a_buy)
			a_buy.setImageResource(R.drawable.state_tab_buy);
			if(null!= a_order)
			a_order.setImageResource(R.drawable.state_tab_order02);
			if(null!= a_portfolio)
			a_portfolio.setImageResource(R.drawable.state_tab_porto);
			if(null!= a_sell)
			a_sell.setImageResource(R.drawable.state_tab_sell);
		}
			break;
			
		case 35651605:
		{
			if(null!= a_buy)
			a_buy.setImageResource(R.drawable.state_tab_buy);
			if(null!= a_order)
			a_order.setImageResource(R.drawable.state_tab_order);
			if(null!= a_portfolio)
			a_portfolio.setImageResource(R.drawable.state_tab_porto);
			if(null!= a_sell)
			a_sell.setImageResource(R.drawable.state_tab_sell02);
		}
		break;
		}
	}
}
