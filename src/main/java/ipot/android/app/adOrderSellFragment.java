/*
 * A sell-order form for one stock. It fills the form from search results, portfolio rows or order
 * book prices, recomputes order value and potential gain/loss as the user edits, and sends the
 * order on a background thread after a confirmation dialog. On start, JoinToService waits for the
 * service and loads the user's accounts into the spinner. Picking an account starts a portfolio
 * subscription. Service callbacks are posted to the main-looper message handler, and
 * BroadcastMessage routes each record into the sorted price-level list or the portfolio rows.
 * CommandHandler keeps one order book registration at a time, and onStop releases both that
 * registration and the portfolio command.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adOrderSellFragment extends adBaseOrderFragment
{
	/**
	 * Form widgets found in onCreateView; a layout may lack any of them, so most uses check for
	 * null first.
	 */
	private Spinner               a_acc_code;
	private TextView              a_acc_name;
	private EditText              a_price;
	private EditText              a_qty;
	private TextView              a_val;
	private TextView              a_avgp;
	private TextView              a_code;
	private TextView              a_name;
	private TextView              a_qavbl;
	private TextView              a_potgl;
	/**
	 * Fetched again from the activity by each worker thread and by CommandHandler before use;
	 * onStop uses whatever reference was stored last.
	 */
	private adMainService 	      a_main_service;
	/**
	 * One listener serves the confirm button, the code and name labels, the order book price
	 * cells, the all-available button and the portfolio rows, told apart by view id.
	 */
	private View.OnClickListener  a_click  = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Without a container id the fragment could not be replaced after confirming, so every
			// click is ignored.
			int fid = GetFragmentID();
			if(fid == -1)
				return;

			switch(v.getId())
			{
				case R.id.IB_OSL_CONFIRM:
					final String code = a_code.getText().toString().trim();

					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setMessage("Are you sure to sell " + '(' + code + ')' + "?");
					adb.setCancelable(false);
					adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface di, int id)
	                    {
							// The order is sent off the UI thread, then this form is replaced in
							// the same container by the placed/matched orders screen; the back
							// stack entry lets Back return here.
							new SendCommand().start();

 							adOrderPlacedMatchedFragment opmf = new adOrderPlacedMatchedFragment();
							if(opmf != null)
							{
								opmf.SetFragmentID(fid);
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(fid, opmf);
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								ft.addToBackStack(null);
								ft.commit();
							}
	                    }
                    });

					adb.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface di, int i)
	                    {
	                        di.cancel();
	                    }
                    });

					AlertDialog ad = adb.create();
					ad.show();
				break;

				case R.id.TV_OSL_CODE:
				case R.id.TV_OSL_NAME:
					// Opens the activity's search UI with no initial query; InitIntent is what
					// reads the suggestion columns from a search intent's data URI.
					getActivity().startSearch(null, false, null, false);
				break;

				// Tapping a bid or offer price in the order book copies that price into the price
				// field.
				case R.id.TV_OBL_BPRICE:
				case R.id.TV_OBL_OPRICE:
					GetStockPrice(v);
				break;

				case R.id.IB_OSL_ALL_AVAILABLE:
					GetAllAvailable();
				break;

				// Portfolio rows get this id in PortfolioList, so a tap on any row lands here.
				case ID_PORTFOLIO_LIST:
					SetStockFromPortfolio(v);
				break;
			}
		}
	};

	/**
	 * Copies a tapped portfolio row's stock code and available lots into the form. The code goes
	 * through HandleRegisterStock before the quantity is set, because HandleRegisterStock empties
	 * price, quantity and value. Setting the quantity afterwards is what keeps it.
	 */
	private void SetStockFromPortfolio(View v)
	{
		TextView tv = (TextView) v.findViewById(R.id.TV_PL_STOCK);
		String s = "";
		if(tv != null)
		{
			s = tv.getText().toString().trim();

			if(a_code   != null) 
			{
				a_code.setText(s);
				HandleRegisterStock(s);
			}

			if(a_name   != null) a_name.setText(((adBaseActivity) getActivity()).GetStockName(s));
		}

		tv = (TextView) v.findViewById(R.id.TV_PL_AVAILABLE);
		if(tv != null)
		{
			s = tv.getText().toString().trim();

			if(a_qty != null) a_qty.setText(s);
		}

		// The price was just emptied, so it parses as 0 and the value shows 0 until a price is
		// entered.
		CalculateValue();
	}

	/**
	 * Copies the displayed available lots into quantity as text. It does not recalculate, so the
	 * value and gain/loss change on the next key event or price tap.
	 */
	private void GetAllAvailable()
	{
		String s = "";
		if(a_qavbl != null) s = a_qavbl.getText().toString().trim();

		if(a_qty != null) a_qty.setText(s);
	}

	/**
	 * v is the tapped order book price cell; its text may carry group separators, which
	 * CalculateValue strips before parsing.
	 */
	private void GetStockPrice(View v)
	{
		String p = ((TextView) v).getText().toString().trim();

		if(a_price != null)
		{
			a_price.setText(p);
			CalculateValue();
		}
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b)
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.order_sell_layout_v2, null);

		// The account stub holds the spinner and name label that a_update_account fills once the
		// accounts are loaded.
		View stub_acc = ((ViewStub) v.findViewById(R.id.VS_OSL_ACCOUNT)).inflate();
		a_acc_name = (TextView) stub_acc.findViewById(R.id.TV_AMB_ACC_NAME);
		a_acc_code = (Spinner) stub_acc.findViewById(R.id.S_AMB_ACC_CODE);

		InitTabBar(v, R.id.VS_OSL_TAB_BAR);
		InitMenuBar(v, R.id.VS_OSL_DEFAULT_MENU);
		SetTabBackground(35651605);

		ImageButton ib = (ImageButton) v.findViewById(R.id.IB_OSL_CONFIRM);
		if(ib != null) ib.setOnClickListener(a_click);

		ib = (ImageButton) v.findViewById(R.id.IB_OSL_ALL_AVAILABLE);
		if(ib != null) ib.setOnClickListener(a_click);

		a_code = (TextView) v.findViewById(R.id.TV_OSL_CODE);
		if(a_code != null) a_code.setOnClickListener(a_click);

		a_name = (TextView) v.findViewById(R.id.TV_OSL_NAME);
		if(a_name != null) a_name.setOnClickListener(a_click);
		
		a_price = (EditText) v.findViewById(R.id.ET_OSL_PRICE);
		if(a_price != null)
		{
			a_price.setOnKeyListener(a_key);
			a_price.setOnFocusChangeListener(a_focus);
			// Fields start at "0", so the CalculateValue call at the end shows a value of 0 and a
			// gain/loss of 0.
			a_price.setText("0");
		}

		a_qty = (EditText) v.findViewById(R.id.ET_OSL_QTY);
		if(a_qty != null)
		{
			a_qty.setOnKeyListener(a_key);
			a_qty.setOnFocusChangeListener(a_focus);
			a_qty.setText("0");
		}

		a_val = (TextView) v.findViewById(R.id.TV_OSL_VAL);
		if(a_val != null)
			a_val.setText("0");

		a_avgp = (TextView) v.findViewById(R.id.TV_OSL_AVGP);
		if(a_avgp != null)
			a_avgp.setText("0");

		a_qavbl = (TextView) v.findViewById(R.id.TV_OSL_QAVAILABLE);
		if(a_qavbl != null)
			a_qavbl.setText("0");

		a_potgl = (TextView) v.findViewById(R.id.TV_OSL_PGL);
		if(a_potgl != null)
			a_potgl.setText("0");

		ListView lv = (ListView) v.findViewById(R.id.LV_OSL_ORDER_BOOK);
		if(lv != null)
			lv.setAdapter(a_obook_adapter);

		// The order book always has exactly ten rows. DisplayData writes into rows 0 to 9 by index
		// and never adds rows, so this count must match its loops. Clearing first keeps a
		// recreated view from adding ten more.
		a_obook_adapter.rows.clear();
		for(int i = 0; i < 10; i++)
			a_obook_adapter.AddOrderBook(new OBookList());

		lv = (ListView) v.findViewById(R.id.LV_OSL_PORTFOLIO);
		if(lv != null)
			lv.setAdapter(a_portfolio_adapter);

		CalculateValue();

		return (v);
	}

	/**
	 * Fills code and name from a search suggestion URI: it queries the URI, moves to the first row
	 * and reads the two suggestion text columns. If the intent carries app_data whose FID names
	 * another fragment, the result is ignored; without app_data it is applied.
	 */
	@Override
	public void InitIntent(Intent i)
	{
		Uri u = i.getData();

		if(u != null)
		{
			Cursor c = getActivity().managedQuery(u, null, null, null, null);

			if(c != null)
			{
				c.moveToFirst();
				int ci = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				int ni = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2);
				String code = c.getString(ci).toString().trim();
				String name = c.getString(ni).toString().trim();

				Bundle b = i.getBundleExtra("app_data");
				if(b != null)
				{
					// getInt returns 0 when FID is missing, so such a bundle only matches a
					// fragment whose id is 0.
					int id = b.getInt("FID");
					if(id != GetFragmentID())
						return;
				}

				if(a_code != null) a_code.setText(code);
				if(a_name != null) a_name.setText(name);

				// Registers the order book for the chosen code and pulls its average and available
				// lots from the portfolio rows.
				HandleRegisterStock(code);
			}
		}
	}

	/**
	 * Value is price × quantity × adGlobal.LOT, so quantity counts lots. Commas are removed and
	 * fractions truncated, and text that fails to parse counts as 0. Example with a LOT of 100:
	 * price "1,250" and quantity "3" give 1250 × 3 × 100 = 375000, shown with digit grouping.
	 */
	private void CalculateValue()
	{
		String s  = "";
		long qty   = 0;
		long price = 0;
		long val   = 0;

		if(a_price != null)
		{
			try
			{ price = (long) (Double.parseDouble(a_price.getText().toString().trim().replaceAll(",", ""))); }
			catch(Exception e) { }
		}

		if(a_qty != null)
		{
			try
			{ qty = (long) (Double.parseDouble(a_qty.getText().toString().trim().replaceAll(",", ""))); }
			catch(Exception e) { }
		}

		val = price * qty * adGlobal.LOT;
		if(a_val != null)
		{
			s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false);
			a_val.setText(s);
		}

		// Gain/loss uses the same price and quantity, so it is refreshed on every value update.
		CalculateGainLoss();
	}

	/**
	 * Potential gain/loss is (price − average) × quantity × LOT, with each field parsed the same
	 * way as in CalculateValue. Example: average 1,200, price 1,250, quantity 3 and a LOT of 100
	 * give 50 × 3 × 100 = 15000. A price below the average gives a negative figure.
	 */
	private void CalculateGainLoss()
	{
		String s = "";
		long avg   = 0;
		long price = 0;
		long qty   = 0;
		long gl    = 0;

		if(a_avgp != null)
		{
			try
			{
				avg = (long) (Double.parseDouble(a_avgp.getText().toString().trim().replaceAll(",", "")));
			}
			catch(Exception e)
			{ }
		}

		if(a_price != null)
		{
			try
			{
				price = (long) (Double.parseDouble(a_price.getText().toString().trim().replaceAll(",", "")));
			}
			catch(Exception e)
			{ }
		}

		if(a_qty != null)
		{
			try
			{
				qty = (long) (Double.parseDouble(a_qty.getText().toString().trim().replaceAll(",", "")));
			}
			catch(Exception e)
			{ }
		}

		gl = (price - avg) * qty * adGlobal.LOT;
		if(a_potgl != null)
		{
			s = adGlobal.format_text.DigitGrouping(String.valueOf(gl), 0, false, false);
			a_potgl.setText(s);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, so accounts are reloaded and a previously registered stock is
		// registered again after onStop.
		new JoinToService().start();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Both ids are reset so the next start begins without a stale portfolio command or
		// registration, and service errors here are ignored. a_stock is kept, which is how
		// JoinToService knows what to register again.
		if(a_ID != 0 && a_main_service != null)
		{
			try
			{
				a_main_service.RemoveCommand(a_ID);
			}
			catch(Exception e) { }

			a_ID = 0;
		}

		if(a_id != -1 && a_main_service != null)
		{
			try
			{
				a_main_service.UnRegisterOrderBookMessage(a_id);
			}
			catch(Exception e) { }

			a_id = -1;
		}
	}

	/**
	 * Registers the stock's order book in place of the previous one, takes the average and
	 * available lots from the portfolio row for the stock, then clears price, quantity and value.
	 */
	private void HandleRegisterStock(String stock)
	{
		// Both requests are queued on the main-thread handler in this order, so the old stock is
		// unregistered before the new one is registered. a_stock only changes when the register
		// message is handled.
		a_command_handler.UnRegisterStock(a_stock);
		a_command_handler.RegisterStock(stock);

		// GetAvgAndAvailable reads the code from a_code, so every caller sets the code text before
		// calling this.
		GetAvgAndAvailable();

		ClearValue();
	}

	/**
	 * Empties price, quantity and value but leaves average, available and gain/loss alone, which
	 * GetAvgAndAvailable may have just set.
	 */
	private void ClearValue()
	{
		if(a_price != null) a_price.setText("");
		if(a_qty   != null) a_qty.setText("");
		if(a_val   != null) a_val.setText("");
	}

	/**
	 * Routes a record by the first character of its first field. 'C' records are order book
	 * updates split by the sub-command character, 'd' records are portfolio stock and 'e' records
	 * are portfolio cash. Other records, and any with fewer than three fields, are dropped.
	 */
	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		if(al.size() < 3)
			return;

		switch(al.get(0).charAt(0))
		{
			case 'C':
				switch(al.get(adOrderBookRecord.SUB_CMD).toString().charAt(0))
				{
					case 'I':
						InitData(al);
					break;

					case 'B':
						OrderData(al, BID_CMD);
					break;

					case 'S':
						OrderData(al, OFFER_CMD);
					break;

					case 'T':
						TradeData(al);
					break;
				}
			break;

			case 'd':
				PortfolioStock(al);
			break;

			case 'e':
				PortfolioCash(al);
			break;
		}
	}

	/**
	 * Adds or updates price levels from a snapshot whose DATA field is "B"; levels already in
	 * a_bodv at other prices remain. Each entry spans five fields starting at i, with the price at
	 * i+1 and the volume at i+3. The explicit += 4 plus the loop's own increment move i to the
	 * next entry. An "S" field switches to offers and is one field long, so the next entry starts
	 * right after it. Volumes are divided by LOT into lots.
	 */
	private void InitData(ArrayList<String> al)
	{
		int size = al.size();
		int price = 0;
		int bop = 0;
		boolean bid = true;

	/* Bid entries come first; an "S" marker starts the offer entries */
		if(size >= adOrderBookInitRecord.LENGTH && al.get(adOrderBookInitRecord.DATA).compareTo("B") == 0)
		{
			int bbp = 0;
			long vol = 0;

			// The best bid is read from DATA+2, which is also the price slot of the first bid
			// entry starting at DATA+1.
			try
			{ bbp = Integer.parseInt(al.get(adOrderBookInitRecord.DATA + 2)); }
			catch(Exception e)
			{ }

			for(int i = adOrderBookInitRecord.DATA + 1; i < size; i++)
			{
				if(al.get(i).compareTo("S") == 0)
				{
					bid = false;

					// S+2 is the price slot of the first offer entry starting at S+1, so bop is
					// the first offer price listed.
					int index = i + 2;
					try
					{ bop = (int) Float.parseFloat(al.get(index)); }
					catch(Exception e)
					{ }

					continue;
				}

				int index = i + 1;
				try
				{
					price = (int) Float.parseFloat(al.get(index));
					vol   = (long) Double.parseDouble(al.get(index + 2)) / adGlobal.LOT;
				}
				catch(Exception e) { }

				i += 4;

				if(bid)
					AddOrUpdateData(BID_CMD, price, vol);
				else
					AddOrUpdateData(OFFER_CMD, price, vol);

				// Stops once fewer than four fields remain after the current entry.
				if(i + 4 > size)
					break;
			}

			// With the flag set, the price from SetParameter is kept and the flag is consumed, so
			// only one snapshot is skipped. Otherwise the sell price defaults to bop and the value
			// is recalculated.
			if(a_iprice == true)
				a_iprice = false;
			else
			{
				if(a_price != null)
				{
					a_price.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bop), 0, false, false));
					CalculateValue();
				}
			}

			DisplayData(bbp, bop);
		}
	}

	/**
	 * Applies one bid or offer order update. The changed level, the best bid level and the best
	 * offer level are each written through AddOrUpdateData, and then the book is redrawn around
	 * the best prices. All parsing sits in one try, so a single bad field drops the whole record.
	 */
	private void OrderData(ArrayList<String> al, int cmd)
	{
		if(al.size() >= adOrderBookOrderRecord.LENGTH)
		{
			try
			{
				int    price = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
				long   vol   = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
				int    bbp   = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
				long   bbv   = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
				int    bop   = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
				long   bov   = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;

				AddOrUpdateData(cmd, price, vol);
				AddOrUpdateData(BID_CMD, bbp, bbv);
				AddOrUpdateData(OFFER_CMD, bop, bov);

				DisplayData(bbp, bop);
			}
			catch(Exception e) { }
		}
	}

	/**
	 * A trade record only refreshes the best bid and best offer levels. Fields that fail to parse
	 * stay 0, and DisplayData leaves a side blank when its best price is 0.
	 */
	private void TradeData(ArrayList<String> al)
	{
		if(al.size() >= adOrderBookOrderRecord.LENGTH)
		{
			int  bbp = 0;
			long bbv = 0;
			int  bop = 0;
			long bov = 0;

			try
			{
				bbp = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
				bbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
				bop = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
				bov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
			}
			catch(Exception e) { }

			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);

			DisplayData(bbp, bop);
		}
	}

	/**
	 * Keeps a_bodv sorted by ascending price with one entry per price. A level holds only one
	 * side's volume, since writing one side sets the other to 0. An existing price is overwritten
	 * in place; otherwise the level is inserted before the first higher price or appended.
	 * Example: with prices [100, 105, 110], an offer at 107 is inserted at index 2 with bid_vol 0,
	 * and an offer at 120 is appended. A volume of 0 still stores the level.
	 */
	private void AddOrUpdateData(int cmd, int price, long vol)
	{
		adBidOfferData nbod = new adBidOfferData();
		adBidOfferData ebod = new adBidOfferData();

		if(a_bodv.size() != 0)
		{
			for(int i = 0; i < a_bodv.size(); i++)
			{
				ebod = a_bodv.get(i);
				if(ebod.price == price)
				{
					switch(cmd)
					{
						case BID_CMD:
							ebod.price = price;
							ebod.bid_vol = vol;
							ebod.offer_vol = 0;
						break;

						case OFFER_CMD:
							ebod.price = price;
							ebod.bid_vol = 0;
							ebod.offer_vol = vol;
						break;
					}

					a_bodv.set(i, ebod);
					return;
				}
				else
				if(ebod.price > price)
				{
					switch(cmd)
					{
						case BID_CMD:
							nbod.price = price;
							nbod.bid_vol = vol;
							nbod.offer_vol = 0;
						break;

						case OFFER_CMD:
							nbod.price = price;
							nbod.bid_vol = 0;
							nbod.offer_vol = vol;
						break;
					}

					a_bodv.add(i, nbod);
					return;
				}
				else
				if(i == a_bodv.size() - 1)
				{
					switch(cmd)
					{
						case BID_CMD:
							nbod.price = price;
							nbod.bid_vol = vol;
							nbod.offer_vol = 0;
						break;

						case OFFER_CMD:
							nbod.price = price;
							nbod.bid_vol = 0;
							nbod.offer_vol = vol;
						break;
					}

					a_bodv.add(nbod);
					return;
				}
			}	
		}
		else
		{
			switch(cmd)
			{
				case BID_CMD:
					nbod.price = price;
					nbod.bid_vol = vol;
					nbod.offer_vol = 0;
				break;

				case OFFER_CMD:
					nbod.price = price;
					nbod.bid_vol = 0;
					nbod.offer_vol = vol;
				break;
			}

			a_bodv.add(nbod);
		}
	}

	/**
	 * Fills the ten order book rows from a_bodv around the best prices. bi and oi are the indexes
	 * whose price equals bbp and bop. Bid rows take levels downward from bi, toward lower prices,
	 * and offer rows take levels upward from oi. If a best price is not found, its index stays -1
	 * and that whole side is blanked.
	 */
	private void DisplayData(int bbp, int bop)
	{
		int  ir = 0;
		int  itr = 0;

		adBidOfferData bod = new adBidOfferData();

		int count = a_bodv.size();

		int bi = -1;
		int oi = -1;
		for(int i = 0; i < count; i++)
		{
			bod = a_bodv.get(i);
			if(bod == null)
				continue;

			if(bod.price == bbp)
				bi = i;
			else
			if(bod.price == bop)
				oi = i;
		}

	/* Bid: walk down from the best bid, skipping levels without bid volume */
		while(ir < 10)
		{
			// A row missing a cell is skipped together with one price level, so that level is not
			// shown in any row.
			TextView v1 = a_obook_adapter.rows.get(ir).bvol;
			if(v1 == null)
			{
				ir++;
				bi--;
				continue;
			}

			TextView v2 = a_obook_adapter.rows.get(ir).bprice;
			if(v2 == null)
			{
				ir++;
				bi--;
				continue;
			}

			// A level without bid volume moves bi down without using up the row, so the filled
			// rows stay contiguous. Once bi leaves the list, the remaining rows fall into the
			// blanking branch.
			if(bi > -1 && bbp > 0 && bi < count)
			{
				bod = a_bodv.get(bi);
				if(bod == null || bod.bid_vol <= 0)
				{
					bi--;
					continue;
				}

				// Only the volume cell at the price equal to a_lastp gets a background, chosen by
				// comparing with a_prevp. Other volume cells keep whatever background they had.
				if(bod.price == a_lastp)
				{
					if(bod.price > a_prevp) v1.setBackgroundColor(859419978);
					else
					if(bod.price < a_prevp) v1.setBackgroundColor(871366696);
					else
						v1.setBackgroundColor(871544839);
				}

				v1.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.bid_vol), 0, false, false));
				v1.setTextColor(-3958421);

				// Price text color follows the comparison with a_prevp. The background is set only
				// when the price lies between a_lowestp and a_highestp inclusive.
				if(bod.price > a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v2.setBackgroundColor(859419978);

					v2.setTextColor(-12995254);
				}
				else
				if(bod.price < a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v2.setBackgroundColor(871366696);

					v2.setTextColor(-1048536);
				}
				else
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v2.setBackgroundColor(871544839);

					v2.setTextColor(-870393);
				}

				v2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
			}
			else
			{
				v1.setTextColor(-3958421);
				v1.setText("");
				v1.setBackgroundColor(Color.BLACK);

				v2.setTextColor(-870393);
				v2.setText("");
				v2.setBackgroundColor(Color.BLACK);
			}

			itr++;
			ir++;
			bi--;
		}

	/* Offer: walk up from the best offer, skipping levels without offer volume */
		ir = itr = 0;
		// Mirrors the bid walk but moves oi upward, skipping levels with no offer volume.
		while(ir < 10)
		{
			TextView v1 = a_obook_adapter.rows.get(ir).oprice;
			if(v1 == null)
			{
				ir++;
				oi++;
				continue;
			}
			
			TextView v2 = a_obook_adapter.rows.get(ir).ovol;
			if(v2 == null)
			{
				ir++;
				oi++;
				continue;
			}

			if(bop > 0 && oi > -1 && oi < count)
			{
				bod = a_bodv.get(oi);
				if(bod == null || bod.offer_vol <= 0)
				{
					oi++;
					continue;
				}

				if(bod.price > a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v1.setBackgroundColor(859419978);

					v1.setTextColor(-12995254);
				}
				else
				if(bod.price < a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v1.setBackgroundColor(871366696);

					v1.setTextColor(-1048536);
				}
				else
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						v1.setBackgroundColor(871544839);

					v1.setTextColor(-870393);
				}

				v1.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));

				if(bod.price == a_lastp)
				{
					if(bod.price > a_prevp) v2.setBackgroundColor(859419978);
					else
					if(bod.price < a_prevp) v2.setBackgroundColor(871366696);
					else
						v2.setBackgroundColor(871544839);
				}

				v2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.offer_vol), 0, false, false));
				v2.setTextColor(-3958421);
			}
			else
			{
				v2.setTextColor(-3958421);
				v2.setText("");
				v2.setBackgroundColor(Color.BLACK);

				v1.setTextColor(-870393);
				v1.setText("");
				v1.setBackgroundColor(Color.BLACK);
			}

			itr++;
			ir++;
			oi++;
		}

		// Cell texts were set directly on the row views; the adapter is then told on the UI thread
		// to refresh the list.
		getActivity().runOnUiThread(a_update_adapter);
	}

	/**
	 * Portfolio cash records are accepted by BroadcastMessage and ignored here.
	 */
	private void PortfolioCash(ArrayList<String> al)
	{
	}

	/**
	 * Applies a portfolio stock record only when its account number matches a_acc_no; blank
	 * account numbers are ignored. Available lots are divided by LOT, and open buy and open sell
	 * lots are each order − done, both divided by LOT. Example with a LOT of 100: buy order 500
	 * and buy done 200 give 5 − 2 = 3 open lots. A parse failure leaves the fields after it at 0.
	 * A row with the same stock code, compared without case, is updated in place; otherwise a new
	 * row is appended.
	 */
	private void PortfolioStock(ArrayList<String> al)
	{
		if(al.size() < adPortfolioStockRecord.LENGTH)
			return;

		int avbl  = 0;
		int bop  = 0;
		int sop  = 0;

		// a_acc_no is set by PortfolioCommand just before its request, so only the selected
		// account's rows are shown.
		String accno = al.get(adPortfolioStockRecord.ACCOUNT_NO).trim();

		if(accno.compareToIgnoreCase("") != 0)
		{
			if(accno.compareToIgnoreCase(a_acc_no) == 0)
			{
				String stock = al.get(adPortfolioStockRecord.SEC).trim();
				String avg   = al.get(adPortfolioStockRecord.AVERAGE);
				String potgl = al.get(adPortfolioStockRecord.GAIN_LOSS);
				int bo = 0, bd = 0, so = 0, sd = 0;

				try
				{
					avbl  = Integer.parseInt(al.get(adPortfolioStockRecord.AVAILABLE)) / adGlobal.LOT;

					bo = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_ORDER)) / adGlobal.LOT;
					bd = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_DONE)) / adGlobal.LOT;
					bop = bo - bd;

					so = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_ORDER)) / adGlobal.LOT;
					sd = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_DONE)) / adGlobal.LOT;
					sop = so - sd;
				}
				catch(Exception e) { }

				// One text color for the whole row is chosen by whether the gain/loss is positive,
				// negative or zero.
				int color = -870393;
				long pgl = (long) Double.parseDouble(potgl);
				if(pgl > 0)
					color = -12995254;
				else
				if(pgl < 0)
					color = -1048536;

				if(a_portfolio_adapter.getCount() >= 0)
				{
					for(int i = 0; i < a_portfolio_adapter.getCount(); i++)
					{
						String s = a_portfolio_adapter.rows.get(i).stock.getText().toString().trim();
						if(stock.compareToIgnoreCase(s) == 0)
						{
							a_portfolio_adapter.rows.get(i).stock.setTextColor(color);
							a_portfolio_adapter.rows.get(i).avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
							a_portfolio_adapter.rows.get(i).avg.setTextColor(color);
							a_portfolio_adapter.rows.get(i).available.setText(String.valueOf(avbl));
							a_portfolio_adapter.rows.get(i).available.setTextColor(color);
							a_portfolio_adapter.rows.get(i).bopen.setText(String.valueOf(bop));
							a_portfolio_adapter.rows.get(i).bopen.setTextColor(color);
							a_portfolio_adapter.rows.get(i).sopen.setText(String.valueOf(sop));
							a_portfolio_adapter.rows.get(i).sopen.setTextColor(color);
							a_portfolio_adapter.rows.get(i).potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
							a_portfolio_adapter.rows.get(i).potgl.setTextColor(color);

							return;
						}
					}

					// No row matched this stock, so a new row view is built and appended;
					// AddPortfolio posts the list refresh to the UI thread.
					PortfolioList pl = new PortfolioList();

					pl.stock.setText(stock);
					pl.stock.setTextColor(color);

					pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
					pl.avg.setTextColor(color);

					pl.available.setText(String.valueOf(avbl));
					pl.available.setTextColor(color);

					pl.bopen.setText(String.valueOf(bop));
					pl.bopen.setTextColor(color);

					pl.sopen.setText(String.valueOf(sop));
					pl.sopen.setTextColor(color);

					pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
					pl.potgl.setTextColor(color);

					a_portfolio_adapter.AddPortfolio(pl);
				}
				else
				{
					PortfolioList pl = new PortfolioList();

					pl.stock.setText(stock);
					pl.stock.setTextColor(color);

					pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
					pl.avg.setTextColor(color);

					pl.available.setText(String.valueOf(avbl));
					pl.available.setTextColor(color);

					pl.bopen.setText(String.valueOf(bop));
					pl.bopen.setTextColor(color);

					pl.sopen.setText(String.valueOf(sop));
					pl.sopen.setTextColor(color);

					pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
					pl.potgl.setTextColor(color);

					a_portfolio_adapter.AddPortfolio(pl);
				}
			}
		}
	}

	/**
	 * Set by SetParameter and cleared by the next InitData snapshot, which then leaves the price
	 * field alone.
	 */
	private boolean a_iprice = false;

	/**
	 * Recomputes value and gain/loss on each key event for price and quantity. Returning false
	 * leaves the key for the field itself to handle. Enter in the quantity field drops focus,
	 * which makes a_focus regroup the digits.
	 */
	private View.OnKeyListener	a_key = new View.OnKeyListener()
	{
		public boolean onKey(View v, int c, KeyEvent e)
		{
			if(v == a_price || v == a_qty)
				CalculateValue();

			if(v == a_qty)
			{
				if(c == KeyEvent.KEYCODE_ENTER)
					a_qty.clearFocus();
			}

			return (false);
		}
	};

	/**
	 * On gaining focus the separators are removed and the whole text is selected for overtyping,
	 * so "12,500" becomes "12500" while it is edited. On losing focus the text is regrouped with
	 * GroupSeparator.
	 */
	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean f)
		{
			String s = "";

			if(v == a_price)
			{
				s = a_price.getText().toString().trim().replaceAll(",", "");
				if(f == true)
				{
					a_price.setText(s);
					a_price.setSelection(0, s.length());
				}
				else
				{
					a_price.setText(adGlobal.format_text.GroupSeparator(s));
				}
			}
			else
			if(v == a_qty)
			{
				s = a_qty.getText().toString().trim().replaceAll(",", "");
				if(f == true)
				{
					a_qty.setText(s);
					a_qty.setSelection(0, s.length());
				}
				else
				{
					a_qty.setText(adGlobal.format_text.GroupSeparator(s));
				}
			}
		}
	};

	/**
	 * Resets the form for a newly chosen account and empties the portfolio list; code, name and
	 * price stay as they were.
	 */
	private void ClearAll()
	{
		if(a_qty  != null) a_qty.setText("");
		if(a_val  != null) a_val.setText("0");
		if(a_avgp != null) a_avgp.setText("0");
		if(a_qavbl != null) a_qavbl.setText("0");
		if(a_potgl  != null) a_potgl.setText("0");

		a_portfolio_adapter.CleanUp();
	}

	/**
	 * Looks up the current code among the portfolio rows, ignoring case, and copies that row's
	 * average and available text. With no code or no matching row, the previous average and
	 * available values stay on screen.
	 */
	private void GetAvgAndAvailable()
	{
		String code = "";
		String s = "";
		int count = 0;

		if(a_code != null)
			code    = a_code.getText().toString().trim();

		if(code.compareToIgnoreCase("") != 0)
		{
			count = a_portfolio_adapter.getCount();
			for(int i = 0; i < count; i++)
			{
				s = a_portfolio_adapter.rows.get(i).stock.getText().toString().trim();
				if(code.compareToIgnoreCase(s) == 0)
				{
					s = a_portfolio_adapter.rows.get(i).avg.getText().toString().trim();
					if(a_avgp != null) a_avgp.setText(s);

					s = a_portfolio_adapter.rows.get(i).available.getText().toString().trim();
					if(a_qavbl != null) a_qavbl.setText(s);

					return;
				}
			}
		}
	}

	/**
	 * Prefills the form for callers and resets the derived figures to 0. It only sets fields and
	 * sends no order book registration for the code.
	 */
	public void SetParameter(String code, String name, String price)
	{
		if(a_code  != null) a_code.setText(code);
		if(a_name  != null) a_name.setText(name);
		// The caller's price is kept through the next order book snapshot.
		if(a_price != null) { a_price.setText(price); a_iprice = true; }
		if(a_qty   != null) a_qty.setText("");
		if(a_val   != null) a_val.setText("0");
		if(a_avgp  != null) a_avgp.setText("0");
		if(a_qavbl  != null) a_qavbl.setText("0");
		if(a_potgl != null) a_potgl.setText("0");
	}

/* Sends the sell order to the service */
	private class SendCommand extends Thread
	{
		/**
		 * Runs off the UI thread. It reads the form and sends stock, price, quantity, account
		 * number and account id, in that order. The user is told whenever nothing is sent.
		 */
		@Override
		public void run()
		{
			String stock    = a_code.getText().toString().trim();
			String price    = a_price.getText().toString().trim().replaceAll(",", "");
			String qty      = a_qty.getText().toString().trim().replaceAll(",", "");
			// Without a selected account there is no account number to send.
			Object sel      = a_acc_code.getSelectedItem();
			if(sel == null)
			{
				getActivity().runOnUiThread(a_not_sent);
				return;
			}
			// This local hides the a_code field for the rest of run, so from here a_code is the
			// selected account number, not the stock view.
			String a_code   = sel.toString().trim();

			String code = "";
			String id = "";

			// The list is locked because JoinToService replaces it from another thread. If several
			// entries match, the last one wins; if none does, id stays empty and is still sent.
			synchronized(a_account_list)
			{
				int count = a_account_list.size();
				for(int i = 0; i < count; i++)
				{
					code = a_account_list.get(i).no.toString().trim();

					if(code != null)
					{
						if(code.compareToIgnoreCase(a_code) == 0)
							id = a_account_list.get(i).id.toString().trim();
					}
				}
			}

			// A blank price or quantity, or one that is exactly "0", is refused.
			if(price == null || qty == null || price.compareToIgnoreCase("") == 0 || price.compareToIgnoreCase("0") == 0 || qty.compareToIgnoreCase("") == 0 || qty.compareToIgnoreCase("0") == 0)
			{
				getActivity().runOnUiThread(a_not_sent);
				return;
			}

			ArrayList<String> al = new ArrayList<String>();
			al.add(0, stock);
			al.add(1, price);
			al.add(2, qty);
			al.add(3, a_code);
			al.add(4, id);

			// The service is fetched again at send time. The order goes out only when the user PIN
			// is entered, and it is sent with no callback.
			a_main_service = ((adBaseActivity) getActivity()).GetMainService();
			if(a_main_service != null)
			{
				try
				{
					if(a_main_service.GetUserPinStatus() == true)
						a_main_service.RequestCommand(null, ORDER_SELL, al);
					else
						getActivity().runOnUiThread(a_not_sent);
				}
				catch(Exception e)
				{
					getActivity().runOnUiThread(a_not_sent);
				}
			}
			else
				getActivity().runOnUiThread(a_not_sent);
		}
	}

/* Waits for the service, then loads the user's accounts */

	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> list) throws RemoteException
		{
			// Service callbacks are not on the UI thread, so the record is handed to the
			// main-looper message handler rather than touching views here.
			a_message_handler.PostMessage((ArrayList<String>) list);
		}
	};

	/**
	 * Polls once a second until the activity reports the service ready. It gives up when the
	 * activity is gone, when the application exit flag is set, or after 121 one-second waits, when
	 * it stops polling. It then registers any current stock again and loads the lot size. Only
	 * when the user PIN is entered does it read every account (number, type, name, id) and fill
	 * the spinner on the UI thread.
	 */
	private class JoinToService extends Thread
	{
		@Override
		public void run()
		{
			int total = 120;
			int loops = 0;
			adBaseActivity act;

			// The activity is read again on each pass, so a detached fragment ends the wait.
			while((act = (adBaseActivity) getActivity()) != null && act.GetServiceStatus() == false)
			{
				if(((adMainApplication) act.getApplication()).exit_flag == true)
					return;

				if(loops > total)
					break;

				try
				{
					sleep(1000);
					loops++;
				}
				catch(Exception e) { }
			}

			if(act == null)
				return;

			a_main_service = act.GetMainService();
			if(a_main_service != null)
			{
				// a_stock is non-empty only after an earlier registration succeeded, for example
				// before an onStop.
				if(a_stock.compareToIgnoreCase("") != 0)
					a_command_handler.RegisterStock(a_stock);

				try
				{
					int size = 0;
					ArrayList<String> al;

				/* Get Lot size */
					act.GetNewShareLot();

					if(a_main_service.GetUserPinStatus() == true)
					{
						size = a_main_service.GetTotalUserAccount();

						al = new ArrayList<String>();
						// Accounts are collected locally and swapped in under the lock, so other
						// threads never see a half-filled list.
						ArrayList<AccountData> list = new ArrayList<AccountData>();

						for(int i = 0; i < size; i++)
						{
							al.clear();
							al = (ArrayList<String>) a_main_service.GetAccountList(i);
							AccountData ac = new AccountData();
							ac.no   = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id   = al.get(3).toString().trim();

							list.add(ac);
						}

						synchronized(a_account_list)
						{
							a_account_list.clear();
							a_account_list.addAll(list);
						}

						act.runOnUiThread(a_update_account);

						return;
					}
				}
				catch(Exception e) { }
			}
		}
	}

/* Order book message registration */
	private static final int ID_COMMAND_REGISTER_STOCK	= 0x00210001;
	private static final int ID_COMMAND_UNREGISTER_STOCK		= 0x00210002;

	/**
	 * a_stock is the code last registered and a_id the service's registration id, -1 when there is
	 * none. CommandHandler and onStop change them on the main thread.
	 */
	private String a_stock = "";
	private int a_id = -1;
	/**
	 * A main-looper handler, so register and unregister requests from any thread run one at a
	 * time, in order, on the UI thread.
	 */
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

	private class CommandHandler extends Handler
	{
		CommandHandler(Looper L)
		{
			super(L);
		}

		public void RegisterStock(String stock)
		{
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_STOCK, stock));
		}

		public void UnRegisterStock(String stock)
		{
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_STOCK, stock));
		}

		/**
		 * Requests are dropped while the service is not ready or the user is not logged in; a
		 * register request dropped this way is not queued again.
		 */
		@Override
		public void handleMessage(Message m)
		{
			if(((adBaseActivity) getActivity()).GetServiceStatus() == false)
				return;

			a_main_service = ((adBaseActivity) getActivity()).GetMainService();
			switch(m.what)
			{
				case ID_COMMAND_REGISTER_STOCK:
					try
					{
						if(a_main_service != null && a_main_service.GetUserLoginStatus() == true)
						{
							a_stock = m.obj.toString().trim();
							a_id = a_main_service.RegisterOrderBookMessage(a_message, m.obj.toString());
						}
					}
					catch(Exception e) { }
				break;

				case ID_COMMAND_UNREGISTER_STOCK:
					try
					{
						if(a_main_service != null && a_main_service.GetUserLoginStatus() == true)
						{
							if(a_id != -1)
								a_main_service.UnRegisterOrderBookMessage(a_id);
						}
					}
					catch(Exception e) { }
				break;

				default:
					super.handleMessage(m);
			}
		}
	}

	/**
	 * Receives service records on the main looper; BroadcastMessage routes them from there.
	 */
	private adBaseFragment.MessageHandler a_message_handler = new adBaseFragment.MessageHandler(Looper.getMainLooper());

/* Account Manager */
	final class AccountData
	{
		/**
		 * Filled from GetAccountList in the order number, type, name, id. The number fills the
		 * spinner, the name is shown beside it, and number and id go into order and portfolio
		 * requests.
		 */
		String no;
		String id;
		String type;
		String name;
	}

	private final int ORDER_SELL = 1;
	/**
	 * Shared by JoinToService, SendCommand and the UI thread; every access locks the list itself.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();;
	/**
	 * Selecting an account shows its name and stores its number in the application, where
	 * a_update_account reads it to restore the choice. It then starts that account's portfolio
	 * request on a new thread and clears the form and the portfolio list.
	 */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		{
			synchronized(a_account_list)
			{
				if(a_acc_name != null && pos < a_account_list.size())
				{
					a_acc_name.setText(a_account_list.get(pos).name);

					String acc_no = a_account_list.get(pos).no;
					String acc_id = a_account_list.get(pos).id;

					((adMainApplication) getActivity().getApplication()).acc_code = acc_no;

					new PortfolioCommand(acc_no, acc_id).start();
					ClearAll();
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * Builds the spinner from a copy of the list, so the lock is not held while views change. The
	 * first account's name is shown. With more than one account, the number saved in the
	 * application is selected again if it is still in the list.
	 */
	private Runnable a_update_account = new Runnable()
	{
		public void run()
		{
			int i = 0;
			ArrayList<AccountData> list;
			synchronized(a_account_list)
			{
				list = new ArrayList<AccountData>(a_account_list);
			}
			int size = list.size();
			String [] s = new String[size];

			for(i = 0; i < size; i++)
				s[i] = list.get(i).no;

		/* Spinner */
            ArrayAdapter aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, s);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            if(a_acc_code != null)
			{
				a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}

			if(a_acc_name != null && size > 0)
				a_acc_name.setText(list.get(0).name);

			if(size > 1)
			{
				String acc_code = ((adMainApplication) (getActivity().getApplication())).acc_code;
				if(acc_code.compareToIgnoreCase("") != 0)
				{
					for(i = 0; i < size; i++)
					{
						String ac = list.get(i).no;
						if(acc_code.compareToIgnoreCase(ac) == 0)
							a_acc_code.setSelection(i);
					}
				}
			}
		}
	};

/* Portfolio */
	private final int PORTFOLIO = 9;
	/**
	 * Id of the running portfolio command, 0 when none. PortfolioCommand replaces it and onStop
	 * removes it.
	 */
	private int a_ID = 0;
	/**
	 * Only portfolio records for this account number are applied by PortfolioStock.
	 */
	private String a_acc_no = "";
	/**
	 * View id given to every portfolio row so a_click can recognise row taps.
	 */
	private final int ID_PORTFOLIO_LIST	= 0x00210010;
	private Runnable a_update_portfolio = new Runnable()
	{
		public void run()
		{
			a_portfolio_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * One inflated portfolio row. Its TextViews are the only store of the row's data, and
	 * PortfolioStock and GetAvgAndAvailable read values back from their text.
	 */
	private class PortfolioList
	{
		private View view;
		private TextView stock;
		private TextView avg;
		private TextView available;
		private TextView bopen;
		private TextView sopen;
		private TextView potgl;

		PortfolioList()
		{
			view = LayoutInflater.from(getActivity()).inflate(R.layout.portfolio_list_v2, null);
			view.setOnClickListener(a_click);
			view.setId(ID_PORTFOLIO_LIST);

			stock = (TextView) view.findViewById(R.id.TV_PL_STOCK);
			avg = (TextView) view.findViewById(R.id.TV_PL_AVERAGE);
			available = (TextView) view.findViewById(R.id.TV_PL_AVAILABLE);
			bopen = (TextView) view.findViewById(R.id.TV_PL_BUY_OPEN);
			sopen = (TextView) view.findViewById(R.id.TV_PL_SELL_OPEN);
			potgl = (TextView) view.findViewById(R.id.TV_PL_POT_GL);
		}

		public View GetView() { return (view); }
	}

	/**
	 * Returns the stored view for each position and ignores the recycled view, so each row keeps
	 * its own view and colors.
	 */
	private class PortfolioAdapter extends BaseAdapter
	{
		private ArrayList<PortfolioList> rows = new ArrayList<PortfolioList>();

		public int getCount()
		{
			return (rows.size());
		}

		public Object getItem(int pos)
		{
			return (null);
		}

		public long getItemId(int id)
		{
			return (0);            
		}

		public View getView(int pos, View view, ViewGroup group)
		{
			return (rows.get(pos).GetView());
		}

		/**
		 * The rows list changes on the calling thread; only the notify call is posted to the UI
		 * thread.
		 */
		private void AddPortfolio(PortfolioList pl)
		{
			rows.add(pl);
			getActivity().runOnUiThread(a_update_portfolio);
		}

		private void CleanUp()
		{
			rows.clear();
			getActivity().runOnUiThread(a_update_portfolio);
		}
	}
	private PortfolioAdapter a_portfolio_adapter = new PortfolioAdapter();

	/**
	 * Replaces the portfolio subscription. It removes the previous command if there is one,
	 * records the account for filtering, and requests PORTFOLIO with [number, id] and a_message as
	 * the callback. The returned id is kept for onStop.
	 */
	private class PortfolioCommand extends Thread
	{
		private String no;
		private String id;

		PortfolioCommand(String n, String i)
		{
			no = n;
			id = i;
		}

		public void run()
		{
			ArrayList<String> al = new ArrayList<String>();
			al.add(0, no);
			al.add(1, id);

			try
			{
				if(a_ID != 0)
					a_main_service.RemoveCommand(a_ID);

				// Set before the request so that records arriving for the new account pass the
				// filter in PortfolioStock.
				a_acc_no = no;
				a_ID = a_main_service.RequestCommand(a_message, PORTFOLIO, al);
			}
			catch(RemoteException e) { }
		}
	}

/* Orderbook */
	private final int BID_CMD = 0;
	private final int OFFER_CMD = 1;
	/**
	 * Reference prices that DisplayData compares each level against when choosing text colors and
	 * backgrounds.
	 */
	private int a_lastp   = 0;
	private int a_prevp  = 0;
	private int a_highestp = 0;
	private int a_lowestp = 0;
	/**
	 * Price levels in ascending price order, at most one per price; AddOrUpdateData makes every
	 * change, and DisplayData reads it by index.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();

	/**
	 * A price level with its volumes in lots; at most one side is non-zero after AddOrUpdateData
	 * writes it.
	 */
	private class adBidOfferData
	{
		int  price;
		long bid_vol;
		long offer_vol;
	}

	/**
	 * One order book row. Its two price cells route taps to a_click, which copies the tapped price
	 * into the form.
	 */
	private class OBookList
	{
		private View view;

		private TextView bvol;
		private TextView bprice;
		private TextView ovol;
		private TextView oprice;

		OBookList()
		{
			view = LayoutInflater.from(getActivity()).inflate(R.layout.order_book_list_v2, null);
			bvol = (TextView) view.findViewById(R.id.TV_OBL_BVOL);
			bprice = (TextView) view.findViewById(R.id.TV_OBL_BPRICE);
			bprice.setOnClickListener(a_click);
			oprice = (TextView) view.findViewById(R.id.TV_OBL_OPRICE);
			oprice.setOnClickListener(a_click);
			ovol = (TextView) view.findViewById(R.id.TV_OBL_OVOL);
		}

		private View GetView()
		{
			return (view);
		}
	}

	/**
	 * Like PortfolioAdapter, it hands back the stored row views, so DisplayData can write into
	 * them directly by index.
	 */
	private class OBookAdapter extends BaseAdapter
	{
		private ArrayList<OBookList> rows = new ArrayList<OBookList>();

		public int getCount()
		{
			return (rows.size());
		}

		public Object getItem(int pos)
		{
			return (null);
		}

		public long getItemId(int id)
		{
			return (0);            
		}

		public View getView(int pos, View view, ViewGroup group)
		{
			return (rows.get(pos).GetView());
		}

		private void AddOrderBook(OBookList obl)
		{
			rows.add(obl);
			getActivity().runOnUiThread(a_update_adapter);
		}
	}
	private OBookAdapter a_obook_adapter = new OBookAdapter();

	private Runnable a_update_adapter = new Runnable()
	{
		public void run()
		{
			a_obook_adapter.notifyDataSetChanged();
		}
	};
}
