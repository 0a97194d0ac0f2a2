/*
 * Gives order screens a shared bottom tab bar of buy, order, portfolio and sell buttons, and the
 * navigation behind it. A subclass calls InitTabBar with the id of a ViewStub in its layout. That
 * inflates the bar and makes this activity the click listener of each button it finds, so onClick
 * receives the taps and starts the matching screen. SetTabBackground then swaps button images to
 * mark the current tab, touching only the buttons InitTabBar found.
 */
package ipot.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.Toast;

public class adBaseOrderActivity extends adBaseActivity{

	/**
	 * Tab buttons. Each stays null until InitTabBar finds it in the inflated bar, so every later
	 * use checks for null first.
	 */
	private ImageButton a_buy = null;
	private ImageButton a_order = null;
	private ImageButton a_portfolio = null;
	private ImageButton a_sell = null;
	
	/**
	 * The inflated bar. It stays null when InitTabBar was never called or was given -1.
	 */
	private View a_tabber = null;
	
	/**
	 * Posted by an order form's send when nothing was sent. It shows on the application, since
	 * the screen may have closed.
	 */
	protected Runnable a_not_sent = new Runnable()
	{
		public void run()
		{
			Toast.makeText(getApplicationContext(), "Order not sent ...!", Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	public void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
	protected void 
	InitTabBar(
			int res_id)
	{
		// -1 means the screen has no tab bar: no stub is looked up and all four buttons stay null.
		if(-1 != res_id)
		{
			// Inflating replaces the stub with the bar layout; the buttons are then searched
			// inside the bar only, not the whole screen.
			a_tabber = ((ViewStub)findViewById(res_id)).inflate();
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
	
		// Each tab starts its screen with REORDER_TO_FRONT, so an instance already in the task is
		// brought forward instead of a second one being stacked.
		switch( v.getId() )
		{
		case R.id.IB_BSTB_BUY:
			i = new Intent(this, adOrderBuyV2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;

		case R.id.IB_BSTB_ORDER:
		{
			i = new Intent(this, adOrderPlacedMatchedV2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
			break;

		case R.id.IB_BSTB_PORTFOLIO:
		{
			i = new Intent(this, adPortfolioV2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
			break;

		case R.id.IB_BSTB_SELL:
			i = new Intent(this, adOrderSellV2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;
		}

		// Runs for every click, tab or not, so the base class still handles ids this switch
		// ignores.
		super.onClick(v);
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
	

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
}
