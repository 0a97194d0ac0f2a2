/*
 * Drives the home market screen: the composite index with its intraday chart, grids of regional
 * indices and currency rates, domestic and foreign buy and sell totals, and the regular board
 * value. Init fills placeholder rows and session times, then a background thread waits for the
 * main service and user login and subscribes three commands, a live trade feed and five queries,
 * all answering through the single a_message stub. Incoming records reach BroadcastMessage, which
 * routes them by their header character. Each query handler treats a record shorter than its full
 * length as the end of the answer and sets a flag, after which live messages update the existing
 * rows and totals. onStop drops the commands and the trade feed, onStart may join again, and
 * a_stopped and a_rejoin cover a join that overlaps a stop.
 */
package ipot.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fields are written both by the join thread and by message processing; onStart, onStop and the
 * join's subscribe block synchronize on the activity so that a stop and a join cannot interleave
 * their subscription changes.
 */
public class adHomeScreen extends adBaseActivity {

	private RegIdxAdapter a_regidx_adapter = new RegIdxAdapter();
	/**
	 * Posted through runOnUiThread after every list change, so notifyDataSetChanged runs on the UI
	 * thread; it refreshes both grids each time. It reads a_forex_adapter only when run, by which
	 * time that later field has been initialized.
	 */
	private Runnable a_update_adapter = new Runnable() {
		public void run() {
			a_regidx_adapter.notifyDataSetChanged();
			a_forex_adapter.notifyDataSetChanged();
		}
	};

	private ForExAdapter a_forex_adapter = new ForExAdapter();

	private TextView a_val;
	private ImageView a_udf;

	private adMainService a_main_service;
	private TextView a_chg;
	private TextView a_pchg;
	private TextView a_high;
	private TextView a_chigh;
	private TextView a_low;
	private TextView a_clow;
	private TextView a_tval;
	private TextView a_rval;
	private TextView a_fnval;
	private ChartView a_cview;

	private ProgressBar a_pbar;

	/**
	 * Command codes passed to RequestCommand when subscribing.
	 */
	private final int JCI = 10;
	private final int REGIONAL_INDEX = 11;
	private final int FOREIGN_EXCHANGE = 12;

	/**
	 * Ids returned by the service for the three commands and the live trade registration; 0 means
	 * nothing is held. The join and onStop remove any nonzero id and reset it to 0.
	 */
	private int a_jci_id = 0;
	private int a_regidx_id = 0;
	private int a_forex_id = 0;
	private int a_lt_id = 0;

	/**
	 * Each flag is set when the matching query's end record arrives. Before that, query records
	 * build rows and totals; after it, live messages update them, and a_jci_flag also makes the
	 * chart draw.
	 */
	private boolean a_jci_flag = false;
	private boolean a_regidx_flag = false;
	private boolean a_forex_flag = false;
	private boolean a_fdbs_flag = false;
	private boolean a_ms_flag = false;
	/**
	 * a_stopped is true between onStop and onStart; a_rejoin records that a join found the screen
	 * stopped and skipped subscribing.
	 */
	private boolean a_stopped = false;
	private boolean a_rejoin = false;

	/**
	 * Slot in a_mval that the next buy/sell query record adds into; it is reset to 0 by the end
	 * record.
	 */
	private int a_idx = 0;

	/**
	 * Running buy and sell totals: slot 0 for domestic sides, slot 1 for foreign sides.
	 */
	private MValue[] a_mval = new MValue[2];

	/**
	 * Latest index value, previous close, and the day's high and low. High and low are widened to
	 * include the previous close so the chart's baseline stays in range; a low of 0 counts as
	 * unset in AddJCIData.
	 */
	private float a_jci_val = 0;
	private float a_jci_prev = 0;
	private float a_jci_hi = 0;
	private float a_jci_low = 0;
	/**
	 * Session bounds in seconds since midnight. a_max_time is the total trading seconds: on a
	 * non-Friday (43200 - 32400) + (58500 - 48600) = 20700, on a Friday (41400 - 32400) + (58500 -
	 * 50400) = 17100.
	 */
	private int a_session_1_start = 0;
	private int a_session_1_end = 0;
	private int a_session_2_start = 0;
	private int a_session_2_end = 0;
	private int a_max_time = 0;

	/**
	 * Chart points in arrival order, with times on the session axis that leaves out the break.
	 */
	private ArrayList<JCIData> a_chart_data = new ArrayList<JCIData>();

	/**
	 * Regular board value: set from the market summary query, then increased by regular board
	 * trades once a_ms_flag is set.
	 */
	private long a_reg_val = 0;

	/**
	 * Totals for one side group; type is copied from the query record, and the four sums grow from
	 * the query and then from live trades.
	 */
	private static class MValue {
		String type;
		long bval;
		long bvol;
		long sval;
		long svol;
	}

	/**
	 * One chart point: time is trading seconds since session 1 started, with the break left out.
	 */
	private static class JCIData {
		int time;
		float index;
	}

	private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
	/**
	 * Stub handed to the service with every subscription; it passes each delivered list to
	 * a_message_handler. The cast requires the delivered list to be an ArrayList.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		public void MessageCallback(List<String> message)
				throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>) message);
		}
	};

	/**
	 * One grid row: each instance inflates its own view, and later updates write straight into
	 * these TextViews.
	 */
	private class RegIdxList {
		private View v = LayoutInflater.from(adHomeScreen.this).inflate(
				R.layout.indices_list, null);

		private TextView code;
		private TextView desc;
		private TextView val;
		private TextView chg;
		private TextView pchg;
		public ImageView udf;

		RegIdxList() {
			code = (TextView) v.findViewById(R.id.TV_IL_CODE);
			desc = (TextView) v.findViewById(R.id.TV_IL_DESC);
			val = (TextView) v.findViewById(R.id.TV_IL_VAL);
			udf = (ImageView) v.findViewById(R.id.IV_IL_UP_DOWN_FLAT);
			chg = (TextView) v.findViewById(R.id.TV_IL_CHG);
			pchg = (TextView) v.findViewById(R.id.TV_IL_PCHG);
		}

		public View GetView() {
			return v;
		}
	}

	private class RegIdxAdapter extends BaseAdapter {
		private ArrayList<RegIdxList> al = new ArrayList<RegIdxList>();

		public int getCount() {
			return al.size();
		}

		public Object getItem(int position) {
			return al.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored and each row's own view is returned, so text set on a row object
		 * later shows in the grid.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			return al.get(position).GetView();
		}

		/**
		 * i of -1 appends; any other i inserts at that position and shifts later rows down.
		 */
		private void AddRegIdx(int i, RegIdxList e) {
			if (i == -1)
				al.add(e);
			else
				al.add(i, e);
			runOnUiThread(a_update_adapter);
		}

		/**
		 * Replaces an existing slot, so i must be below the row count; the 14 placeholders made in
		 * Init keep slots 0 to 13 valid.
		 */
		private void SetRegIdx(int i, RegIdxList e) {
			al.set(i, e);
			runOnUiThread(a_update_adapter);
		}
	}

	/**
	 * Currency grid row, built like RegIdxList with its own inflated view.
	 */
	private class ForExList {
		private View v = LayoutInflater.from(adHomeScreen.this).inflate(
				R.layout.currencies_list, null);

		private TextView code;
		private TextView val;
		public ImageView udf;
		private TextView chg;

		ForExList() {
			code = (TextView) v.findViewById(R.id.TV_CL_CODE);
			val = (TextView) v.findViewById(R.id.TV_CL_VAL);
			udf = (ImageView) v.findViewById(R.id.IV_CL_UP_DOWN_FLAT);
			chg = (TextView) v.findViewById(R.id.TV_CL_CHG);
		}

		public View GetView() {
			return v;
		}
	}

	private class ForExAdapter extends BaseAdapter {
		private ArrayList<ForExList> al = new ArrayList<ForExList>();

		public int getCount() {
			return al.size();
		}

		public Object getItem(int position) {
			return al.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return al.get(position).GetView();
		}

		/**
		 * Only appends: the currency grid has no placeholders, so rows appear in the order the
		 * query sends them.
		 */
		private void AddForEx(ForExList e) {
			al.add(e);
			runOnUiThread(a_update_adapter);
		}
	}

	/**
	 * Brings the splash screen forward, then polls the application's start_flag every second with
	 * no time limit before starting the join.
	 */
	class RunSplashScreen extends Thread {
		RunSplashScreen() {
		}

		@Override
		public void run() {
			Intent i = new Intent(adHomeScreen.this, adSplashScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			while (((adMainApplication) getApplication()).start_flag == false) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			new JoinToService().start();
		}
	}

	/**
	 * Waits for the service and then for login, subscribes, and requests the queries. Each wait
	 * gives up after its limit and the join carries on, while exit_flag ends it at once.
	 */
	class JoinToService extends Thread {
		JoinToService() {
		}

		@Override
		public void run() {
			// c counts one-second sleeps; the loop breaks once c passes 120, so about two minutes,
			// and StartService is started again at c = 20, 40, ..., 120.
			int c = 0;
			while (GetServiceStatus() == false) {
				if (((adMainApplication) getApplication()).exit_flag == true) {
					return;
				} else if (c > 120) {
					break;
				} else {
					try {
						sleep(1000);
						c++;
						if (c % 20 == 0)
							new StartService(true).start();
					} catch (InterruptedException e) {
					}
				}
			}
			// With no service object nothing is subscribed and the thread ends.
			a_main_service = GetMainService();
			if (a_main_service != null) {
				try {
					c = 0;
					// Polls login every two seconds and stops after 120 polls, about four minutes,
					// then subscribes whether or not login succeeded.
					while (a_main_service.GetUserLoginStatus() == false) {
						if (((adMainApplication) getApplication()).exit_flag == true) {
							return;
						} else {
							sleep(2000);
							c++;
							if (c >= 120)
								break;
						}
					}
					// Subscribing happens only when GetDevelopmentStatus is false.
					boolean flag = GetDevelopmentStatus() == false;
					synchronized (adHomeScreen.this) {
					// A join that finds the screen stopped subscribes nothing and is run again
					// by onStart.
					if (flag && a_stopped) {
						a_rejoin = true;
						flag = false;
					}
					if (flag) {
						// A held id is removed before requesting again, so a repeated join does
						// not leave two live subscriptions for one command.
						if (a_jci_id != 0) {
							a_main_service.RemoveCommand(a_jci_id);
							a_jci_id = 0;
						}
						a_jci_id = a_main_service.RequestCommand(
								a_message, JCI, null);
						if (a_regidx_id != 0) {
							a_main_service.RemoveCommand(a_regidx_id);
							a_regidx_id = 0;
						}
						a_regidx_id = a_main_service.RequestCommand(
								a_message, REGIONAL_INDEX, null);
						if (a_forex_id != 0) {
							a_main_service.RemoveCommand(a_forex_id);
							a_forex_id = 0;
						}
						a_forex_id = a_main_service.RequestCommand(
								a_message, FOREIGN_EXCHANGE, null);
						ArrayList<String> al = new ArrayList<String>();
						al.add("*");
						a_lt_id = a_main_service
								.RegisterLiveTradeMessage(a_message, al);
						// These queries take no parameter; their answers come back through
						// a_message as 'G' records and are routed by their command character.
						a_main_service.RequestQuery(a_message, 3, null);
						a_main_service.RequestQuery(a_message, 4, null);
						a_main_service.RequestQuery(a_message, 6, null);
						a_main_service.RequestQuery(a_message, 7, null);
						// today's date is the parameter of query 5, in a list of its own: the
						// live trade manager keeps the list registered above to unregister by
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						// The date is formatted in the device's default time zone.
						long current_time = System.currentTimeMillis();
						String today = sdf.format(current_time);
						al = new ArrayList<String>();
						al.add(today);
						a_main_service.RequestQuery(a_message, 5, al);
					}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Finds each header view (each null-checked) and sets it to zero, binds both grids to their
	 * adapters, adds the chart hidden, then sets up the menu and calls Init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_layout);

		LinearLayout ll = (LinearLayout) findViewById(R.id.LL_HL_MAIN);
		if (ll != null)
			ll.setOnTouchListener(this);
		a_val = (TextView) findViewById(R.id.TV_HL_VAL);
		if (a_val != null)
			a_val.setText("0");
		a_udf = (ImageView) findViewById(R.id.IV_HL_UP_DOWN_FLAT);
		a_chg = (TextView) findViewById(R.id.TV_HL_CHG);
		if (a_chg != null)
			a_chg.setText("0");
		a_pchg = (TextView) findViewById(R.id.TV_HL_PCHG);
		if (a_pchg != null)
			a_pchg.setText("0");
		a_high = (TextView) findViewById(R.id.TV_HL_HIGH);
		if (a_high != null)
			a_high.setText("0");
		a_chigh = (TextView) findViewById(R.id.TV_HL_CHIGH);
		if (a_chigh != null)
			a_chigh.setText("(0)");
		a_low = (TextView) findViewById(R.id.TV_HL_LOW);
		if (a_low != null)
			a_low.setText("0");
		a_clow = (TextView) findViewById(R.id.TV_HL_CLOW);
		if (a_clow != null)
			a_clow.setText("(0)");
		a_tval = (TextView) findViewById(R.id.TV_HL_TVAL);
		if (a_tval != null)
			a_tval.setText("0");
		a_rval = (TextView) findViewById(R.id.TV_HL_RVAL);
		if (a_rval != null)
			a_rval.setText("0");
		a_fnval = (TextView) findViewById(R.id.TV_HL_FNVAL);
		if (a_fnval != null)
			a_fnval.setText("0");

		GridView gv = (GridView) findViewById(R.id.GV_HL_REGIDX);
		if (gv != null) {
			gv.setAdapter(a_regidx_adapter);
			gv.setOnTouchListener(this);
		}

		gv = (GridView) findViewById(R.id.GV_HL_FOREX);
		if (gv != null) {
			gv.setAdapter(a_forex_adapter);
			gv.setOnTouchListener(this);
		}

		a_cview = new ChartView(this);
		ll = (LinearLayout) findViewById(R.id.LL_HL_CHART);
		if (ll != null)
			ll.addView(a_cview);
		// The chart stays hidden behind the progress bar until ProcessJCIQuery receives the end
		// record.
		a_cview.setVisibility(View.GONE);

		a_pbar = (ProgressBar) findViewById(R.id.PB_HL_INDETERMINATE);

		InitMenuBar(R.id.VS_HL_DEFAULT_MENU);

		Init();
	}

	/**
	 * Starts the service if needed, fixes the session times for today, makes the placeholder rows,
	 * and starts either the join or, when the application has not started yet, the splash thread.
	 */
	private void Init() {
		if (GetServiceStatus() == false)
			new StartService(true).start();
		SimpleDateFormat sdf;
		long current_time = System.currentTimeMillis();

		a_session_1_start = ConvertTimeToInteger("09:00:00");
		a_session_2_end = ConvertTimeToInteger("16:15:00");
		// "EEEE" formats in English, so the day name compares with "Friday" on any device.
		sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		// The compareTo result of 0 means the day name is exactly "Friday", which moves both
		// session edges around the break.
		if (sdf.format(current_time).compareTo("Friday") == 0) {
			a_session_1_end = ConvertTimeToInteger("11:30:00");
			a_session_2_start = ConvertTimeToInteger("14:00:00");
		} else {
			a_session_1_end = ConvertTimeToInteger("12:00:00");
			a_session_2_start = ConvertTimeToInteger("13:30:00");
		}
		a_max_time = (a_session_1_end - a_session_1_start)
				+ (a_session_2_end - a_session_2_start);

		a_mval[0] = new MValue();
		a_mval[1] = new MValue();

		// Fourteen placeholders, one for each slot that ProcessRegIdxQuery assigns by code.
		for (int i = 0; i < 14; i++) {
			RegIdxList ril = new RegIdxList();
			ril.code.setText("-");
			ril.desc.setText("-");
			ril.val.setText("0");
			ril.chg.setText("0");
			ril.pchg.setText("0 %");
			ril.udf.setBackgroundResource(R.drawable.yellowflat);
			a_regidx_adapter.AddRegIdx(-1, ril);
		}

		boolean flag = ((adMainApplication) getApplication()).start_flag;
		if (flag == true)
			new JoinToService().start();
		else
			new RunSplashScreen().start();

		SaveAct(this, GetWindowID());
	}

	/**
	 * Draws nothing until a_jci_flag is set. A 40-pixel left border holds the price labels and a
	 * 2-pixel border runs on the other sides; the sizes are read again on every draw, so resizing
	 * needs no extra step.
	 */
	class ChartView extends View {
		private Paint a_paint = new Paint();

		private float WIDTH = 0;
		private float HEIGHT = 0;
		private float LBORDER = 40;
		private float DBORDER = 2;
		private float MAX_WIDTH = 0;
		private float MAX_HEIGHT = 0;
		private float PADDING = 2;
		private DashPathEffect a_dpf = new DashPathEffect(new float[] { 2, 2, 2,
				2 }, 4);

		public ChartView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			WIDTH = getWidth();
			HEIGHT = getHeight();
			// Plot area: the full width less both borders, and the full height less top and bottom
			// borders.
			MAX_WIDTH = WIDTH - LBORDER - DBORDER;
			MAX_HEIGHT = HEIGHT - 2 * DBORDER;
			if (a_jci_flag == true) {
				DrawFrame(canvas);
				DrawHorizontalGridLine(canvas);
				DrawVerticalGridLine(canvas);
				DrawJCI(canvas);
			}
		}

		/**
		 * Outlines the plot area from (LBORDER, DBORDER) to (WIDTH - DBORDER, HEIGHT - DBORDER).
		 */
		private void DrawFrame(Canvas canvas) {
			float width = WIDTH;
			float height = HEIGHT;
			float dBorder = DBORDER;
			float lBorder = LBORDER;
			Paint paint = a_paint;
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(1);
			paint.setPathEffect(null);
			canvas.drawLine(lBorder, dBorder, width - dBorder, dBorder, paint);
			canvas.drawLine(width - dBorder, dBorder, width - dBorder, height
					- dBorder, paint);
			canvas.drawLine(width - dBorder, height - dBorder, lBorder, height
					- dBorder, paint);
			canvas.drawLine(lBorder, height - dBorder, lBorder, dBorder, paint);
		}

		/**
		 * Draws one vertical bar per point, at the point's time, from the previous-close level to
		 * the point's value, in one of three colors for above, below or equal to the previous
		 * close; then it draws a horizontal line across the plot at the previous close.
		 */
		private void DrawJCI(Canvas canvas) {
			Paint paint = a_paint;
			paint.setStrokeWidth(1);
			paint.setPathEffect(null);
			paint.setColor(-870393);

			JCIData tmp = new JCIData();
			{
				float y0 = ConvertJCIToY(a_jci_prev);
				// y0 never changes, so every bar hangs from the previous-close line rather than
				// joining the point before it.
				for (int i = 0; i < a_chart_data.size(); i++) {
					tmp = a_chart_data.get(i);
					if (tmp != null) {
						float x0 = ConvertTimeToX(tmp.time);
						float y1 = ConvertJCIToY(tmp.index);
						if (tmp.index > a_jci_prev)
							paint.setColor(-16746496);
						else if (tmp.index < a_jci_prev)
							paint.setColor(-1703936);
						else
							paint.setColor(-870393);
						canvas.drawLine(x0, y0, x0, y1, paint);
					}
				}
			}

			float x1 = LBORDER + PADDING;
			float x2 = WIDTH - DBORDER - PADDING;
			paint.setColor(-870393);
			float y = ConvertJCIToY(a_jci_prev);
			canvas.drawLine(x1, y, x2, y, paint);
		}

		/**
		 * Three dashed lines: at the left padding, halfway across the plot width, and at the right
		 * padding.
		 */
		private void DrawVerticalGridLine(Canvas canvas) {
			Paint paint = a_paint;
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(0);
			paint.setPathEffect(a_dpf);

			float x0 = LBORDER + PADDING;
			float x1 = (MAX_WIDTH / 2) + LBORDER;
			float x2 = WIDTH - DBORDER - PADDING;
			float y0 = DBORDER;
			float y1 = HEIGHT - DBORDER;

			canvas.drawLine(x0, y0, x0, y1, paint);
			canvas.drawLine(x1, y0, x1, y1, paint);
			canvas.drawLine(x2, y0, x2, y1, paint);
		}

		/**
		 * Spaces the price lines by the day's range. For example, high 7120 and low 7085 give
		 * delta 35, so incr is 8 and dlt is round(4.375) = 4; y starts at round(885.625) * 8 =
		 * 7088, and lines are drawn at 7088, 7096, 7104 and 7112, while 7120 is not below the high
		 * and is skipped.
		 */
		private void DrawHorizontalGridLine(Canvas canvas) {
			Paint paint = a_paint;
			paint.setStrokeWidth(0);

			float x0 = LBORDER + PADDING;
			float x1 = WIDTH - DBORDER - PADDING;
			float delta = a_jci_hi - a_jci_low;
			int i;
			int dlt;
			int incr;

			if (delta < 10)
				incr = 2;
			else if (delta < 20)
				incr = 4;
			else if (delta < 30)
				incr = 6;
			else if (delta < 40)
				incr = 8;
			else if (delta < 50)
				incr = 10;
			else
				incr = 20;
			dlt = Math.round(delta / (float) incr);
			float y = Math.round(a_jci_low / (float) incr) * incr;

			paint.setPathEffect(null);
			for (i = 0; i <= dlt; i++) {
				// Rounding can start y below the low (a low of 7083 starts at 7080), so such steps
				// are skipped but still use up a loop turn.
				if (y < a_jci_low) {
					y += incr;
					continue;
				}
				if (y < a_jci_hi) {
					float y1 = ConvertJCIToY(y);
					paint.setPathEffect(a_dpf);
					paint.setColor(Color.GRAY);
					canvas.drawLine(x0, y1, x1, y1, paint);

					// reset clears the dash and color, so each turn sets the dash again before
					// drawing its line; the label then takes a color by comparing with the
					// previous close.
					paint.reset();
					if (y > a_jci_prev)
						paint.setColor(-12995254);
					else if (y < a_jci_prev)
						paint.setColor(-1048536);
					else
						paint.setColor(-870393);
					
					String val = adGlobal.format_text.DigitGrouping(String.valueOf(y), 0, false, false);
					paint.setTypeface(adGlobal.type_face);
					paint.setTextSize(12);
					paint.setTextAlign(Paint.Align.RIGHT);
					// Labels are right-aligned just left of the frame, with their baseline 5
					// pixels below the line.
					canvas.drawText(val, LBORDER - PADDING, y1 + 5, paint);
				}
				y += incr;
			}
		}

		/**
		 * Maps 0 to a_max_time linearly across the padded plot width. For example, with width 340,
		 * MAX_WIDTH is 298, and t = 10350 of 20700 gives 0.5 * 294 + 42 = 189.
		 */
		private float ConvertTimeToX(int t) {
			return (t / (float) a_max_time) * (MAX_WIDTH - (2 * PADDING))
					+ LBORDER + PADDING;
		}

		/**
		 * Maps the low to the bottom and the high to the top of the padded plot. With height 200,
		 * MAX_HEIGHT is 196, so the low gives 196 and the high gives 4.
		 */
		private float ConvertJCIToY(float jci) {
			return MAX_HEIGHT - PADDING * 2
					- ((jci - a_jci_low) / (a_jci_hi - a_jci_low))
					* (MAX_HEIGHT - PADDING * 2) + DBORDER + PADDING;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The first join comes from Init. Once query 6 has answered, a start joins again after
		// onStop's removal, on fresh totals so that query 6 is not added twice.
		// A join that found the screen stopped is started again as well.
		synchronized (this) {
			a_stopped = false;
			if (a_fdbs_flag) {
				a_fdbs_flag = false;
				// Chart points are cleared for the same reason as the totals, so the re-sent query
				// answers rebuild them instead of adding to them.
				a_mval[0] = new MValue();
				a_mval[1] = new MValue();
				a_chart_data.clear();
				new JoinToService().start();
			} else if (a_rejoin) {
				new JoinToService().start();
			}
			a_rejoin = false;
		}
	}

	/**
	 * Marks the screen stopped, then removes the three commands and the trade registration under
	 * the monitor, so a join running at the same time sees a_stopped and holds off. Service errors
	 * are ignored, and the flags and data are kept.
	 */
	@Override
	public void onStop() {
		synchronized (this) {
		a_stopped = true;
		try {
			if (a_main_service != null) {
				if (a_jci_id != 0) {
					a_main_service.RemoveCommand(a_jci_id);
					a_jci_id = 0;
				}
				if (a_regidx_id != 0) {
					a_main_service.RemoveCommand(a_regidx_id);
					a_regidx_id = 0;
				}
				if (a_forex_id != 0) {
					a_main_service.RemoveCommand(a_forex_id);
					a_forex_id = 0;
				}
				if (a_lt_id != 0) {
					a_main_service.UnRegisterLiveTradeMessage(a_lt_id);
					a_lt_id = 0;
				}
			}
		} catch (Exception e) {
		}
		}
		super.onStop();
	}

	@Override
	protected int GetWindowID() {
		// Window id passed to SaveAct in Init.
		return 35651600;
	}

	/**
	 * Routes by the first character of the header field. 'G' records with more than four fields
	 * are query answers and go to their handler by the first character of the command field; other
	 * headers are ignored.
	 */
	@Override
	protected void BroadcastMessage(ArrayList<String> message) {
		if (message.size() < 1)
			return;
		char rth = message.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
		switch (rth) {
		case 'R':
			ProcessRegIdxForexMessage(message);
			break;
		case 'B':
			ProcessTradeMessage(message);
			break;
		case 'E':
			ProcessJCIMessage(message);
			break;
		case 'G':
			if (message.size() > 4) {
				if (message.get(adQueryBody.CMD).charAt(0) == 'S')
					ProcessJCIQuery(message);
				else if (message.get(adQueryBody.CMD).charAt(0) == 'h')
					ProcessFDBuySellQuery(message);
				else if (message.get(adQueryBody.CMD).charAt(0) == 'y')
					ProcessRegIdxQuery(message);
				else if (message.get(adQueryBody.CMD).charAt(0) == 'z')
					ProcessForexQuery(message);
				else if (message.get(adQueryBody.CMD).charAt(0) == 'g')
					ProcessMarketSummaryQuery(message);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A record longer than four fields but shorter than the full length ends the answer. Full
	 * records add into a_mval in order, so the first goes to slot 0 and the second to slot 1.
	 * Values are parsed as doubles and cut down to long, and a failed parse still moves a_idx on.
	 */
	private void ProcessFDBuySellQuery(ArrayList<String> al) {
		int max = al.size();
		if (max > 4 && max < adFDBuySellRecord.LENGTH) {
			a_idx = 0;
			// From here live trades add to the totals.
			a_fdbs_flag = true;
			CalculateFDBuySell();
		} else {
			try {
				a_mval[a_idx].type = al.get(adFDBuySellRecord.TYPE);
				a_mval[a_idx].bval += (long) Double.parseDouble(al
						.get(adFDBuySellRecord.BUY_VAL));
				a_mval[a_idx].sval += (long) Double.parseDouble(al
						.get(adFDBuySellRecord.SELL_VAL));
				a_mval[a_idx].bvol += (long) Double.parseDouble(al
						.get(adFDBuySellRecord.BUY_VOL));
				a_mval[a_idx].svol += (long) Double.parseDouble(al
						.get(adFDBuySellRecord.SELL_VOL));
			} catch (Exception e) {
			}
			a_idx++;
		}
	}

	/**
	 * Each trade adds its value to one buy side and one sell side, so the sum of both groups' buy
	 * and sell values is halved. For example, domestic buy 300, sell 500, foreign buy 200, sell 0
	 * give tval 500 and fnval 200 - 0 = 200. A sum of zero or less leaves tval at 0.
	 */
	private void CalculateFDBuySell() {
		long tval = 0;
		long fnval = 0;
		long tmp = a_mval[0].bval + a_mval[0].sval + a_mval[1].bval
				+ a_mval[1].sval;
		if (tmp > 0)
			tval = tmp / 2;
		fnval = a_mval[1].bval - a_mval[1].sval;
		if (a_tval != null) {
			a_tval.setText(adGlobal.format_text.DigitGrouping(
					String.valueOf(tval), 0, false, true));
		}
		if (a_fnval != null) {
			a_fnval.setText(adGlobal.format_text.DigitGrouping(
					String.valueOf(fnval), 0, false, true));
		}
	}

	/**
	 * The end record swaps the progress bar for the chart and redraws it; earlier records become
	 * chart points, and any record that fails to parse is dropped.
	 */
	private void ProcessJCIQuery(ArrayList<String> al) {
		int len = al.size();
		if (len > 4 && len < adJCITodayRecord.LENGTH) {
			a_jci_flag = true;
			if (a_pbar != null)
				a_pbar.setVisibility(View.GONE);
			if (a_cview != null) {
				a_cview.setVisibility(View.VISIBLE);
				a_cview.invalidate();
			}
		} else {
			String tm;
			float jci;
			try {
				tm = al.get(adJCITodayRecord.TIME);
				jci = Float.parseFloat(al.get(adJCITodayRecord.INDEX));
			} catch (Exception e) {
				return;
			}
			AddJCIData(tm, jci);
		}
	}

	/**
	 * Times outside the sessions, including exactly the end of session 1 and the start of session
	 * 2, are dropped. On a non-Friday, 10:00 (36000) maps to 3600, 14:00 (50400) maps to 1800 +
	 * 10800 = 12600, and 12:30 falls in the break and is dropped.
	 */
	private void AddJCIData(String time, float ival) {
		JCIData jci = new JCIData();
		int tmp = ConvertTimeToInteger(time);
		int tmval = 0;
		// only points inside the two trading sessions are charted
		if (tmp < a_session_1_start
				|| (a_session_1_end <= tmp && tmp <= a_session_2_start)
				|| tmp > a_session_2_end)
			return;
		if (tmp < a_session_1_end)
			tmval = (tmp - a_session_1_start);
		else if (tmp > a_session_2_start)
			tmval = (tmp - a_session_2_start)
					+ (a_session_1_end - a_session_1_start);
		// Each point also widens the high and low; a low of 0 is taken as unset and replaced.
		if (a_jci_hi < ival)
			a_jci_hi = ival;
		if (a_jci_low > ival || a_jci_low == 0)
			a_jci_low = ival;
		jci.time = tmval;
		jci.index = ival;
		a_chart_data.add(jci);
	}

	/**
	 * Accepts "HHmmss" or "HH:mm:ss". For example, "16:15:00" gives 58500 and "091500" gives
	 * 33300; if a part fails to parse, it and the parts after it stay 0.
	 */
	private int ConvertTimeToInteger(String time) {
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (time.indexOf(':') == -1) {
			try {
				hour = Integer.parseInt(time.substring(0, 2));
				minute = Integer.parseInt(time.substring(2, 4));
				second = Integer.parseInt(time.substring(4, 6));
			} catch (Exception e) {
			}
		} else {
			try {
				hour = Integer.parseInt(time.substring(0, 2));
				minute = Integer.parseInt(time.substring(3, 5));
				second = Integer.parseInt(time.substring(6, 8));
			} catch (Exception e) {
			}
		}
		return hour * 3600 + minute * 60 + second;
	}

	/**
	 * The end record sets a_ms_flag. Of the full records, only those whose trimmed type matches
	 * "RG" regardless of case are used, and each one replaces a_reg_val rather than adding to it.
	 */
	private void ProcessMarketSummaryQuery(ArrayList<String> al) {
		int len = al.size();
		if (len > 4 && len < adMarketSummaryRecord.LENGTH)
			a_ms_flag = true;
		else {
			String type = al.get(adMarketSummaryRecord.TYPE);
			if (type.trim().compareToIgnoreCase("RG") == 0) {
				try {
					a_reg_val = (long) Double.parseDouble(al
							.get(adMarketSummaryRecord.VAL));
					if (a_rval != null) {
						a_rval.setText(adGlobal.format_text.DigitGrouping(
								String.valueOf(a_reg_val), 0, false, true));
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds a fresh row for each full record, with the arrow set by the sign of the change.
	 * Before the end record, a known code replaces its fixed slot from 0 to 13 and any other code
	 * is appended; after it, the row is built but not used.
	 */
	private void ProcessRegIdxQuery(ArrayList<String> al) {
		int len = al.size();

		if (len > 4 && len < adRegIdxTodayRecord.LENGTH)
			a_regidx_flag = true;
		else {
			String code, val, chg, pchg;
			float ch = 0;
			code = al.get(adRegIdxTodayRecord.CODE).toString().trim();
			val = al.get(adRegIdxTodayRecord.VAL);
			chg = al.get(adRegIdxTodayRecord.CHG);
			pchg = al.get(adRegIdxTodayRecord.PCHG);
			try {
				ch = Float.parseFloat(chg);
			} catch (Exception e) {
				ch = 0;
			}
			RegIdxList ril = new RegIdxList();
			ril.code.setText(code);
			ril.desc.setText("-");
			ril.val.setText(adGlobal.format_text.DigitGrouping(val, 0, false,
					false));
			ril.chg.setText(adGlobal.format_text
					.DigitGrouping(chg, 0, true, false));
			ril.pchg.setText(adGlobal.format_text
					.DigitGrouping(pchg, 2, true, false)
					+ " %");
			if (ch > 0)
				ril.udf.setBackgroundResource(R.drawable.greenarrow);
			else if (ch < 0)
				ril.udf.setBackgroundResource(R.drawable.redarrow);
			else
				ril.udf.setBackgroundResource(R.drawable.yellowflat);
			if (a_regidx_flag == false) {
				if (code.compareToIgnoreCase("DOW FUTURES") == 0)
					a_regidx_adapter.SetRegIdx(0, ril);
				else if (code.compareToIgnoreCase("S&P FUTURES") == 0)
					a_regidx_adapter.SetRegIdx(1, ril);
				else if (code.compareToIgnoreCase("NASDAQ") == 0)
					a_regidx_adapter.SetRegIdx(2, ril);
				else if (code.compareToIgnoreCase("DJIA") == 0)
					a_regidx_adapter.SetRegIdx(3, ril);
				else if (code.compareToIgnoreCase("S&PINDEX") == 0)
					a_regidx_adapter.SetRegIdx(4, ril);
				else if (code.compareToIgnoreCase("NIKKEI") == 0)
					a_regidx_adapter.SetRegIdx(5, ril);
				else if (code.compareToIgnoreCase("SHCOMP") == 0)
					a_regidx_adapter.SetRegIdx(6, ril);
				else if (code.compareToIgnoreCase("STRAITS") == 0)
					a_regidx_adapter.SetRegIdx(7, ril);
				else if (code.compareToIgnoreCase("BSESN") == 0)
					a_regidx_adapter.SetRegIdx(8, ril);
				else if (code.compareToIgnoreCase("DAX") == 0)
					a_regidx_adapter.SetRegIdx(9, ril);
				else if (code.compareToIgnoreCase("FTSE") == 0)
					a_regidx_adapter.SetRegIdx(10, ril);
				else if (code.compareToIgnoreCase("CAC40") == 0)
					a_regidx_adapter.SetRegIdx(11, ril);
				else if (code.compareToIgnoreCase("H.S.I.") == 0)
					a_regidx_adapter.SetRegIdx(12, ril);
				else if (code.compareToIgnoreCase("KL") == 0)
					a_regidx_adapter.SetRegIdx(13, ril);
				else
					a_regidx_adapter.AddRegIdx(-1, ril);
			}
		}
	}

	/**
	 * Value and change decimals depend on the pair: "USD - JPY" uses 2 and 2, "USD - IDR" uses 0
	 * and 2, and any other pair uses 4 and 4. Rows are appended only before the end record.
	 */
	private void ProcessForexQuery(ArrayList<String> al) {
		int len = al.size();

		if (len > 4 && len < adForexTodayRecord.LENGTH)
			a_forex_flag = true;
		else {
			String code, val, chg;
			float ch = 0;
			code = al.get(adForexTodayRecord.CODE).toString().trim();
			val = al.get(adForexTodayRecord.VAL);
			chg = al.get(adForexTodayRecord.CHG);
			try {
				ch = Float.parseFloat(chg);
			} catch (Exception e) {
				ch = 0;
			}
			ForExList fel = new ForExList();
			fel.code.setText(code);
			if (code.compareToIgnoreCase("USD - JPY") == 0) {
				fel.val.setText(adGlobal.format_text.DigitGrouping(val, 2,
						false, false));
				fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 2,
						true, false));
			} else if (code.compareToIgnoreCase("USD - IDR") == 0) {
				fel.val.setText(adGlobal.format_text.DigitGrouping(val, 0,
						false, false));
				fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 2,
						true, false));
			} else {
				fel.val.setText(adGlobal.format_text.DigitGrouping(val, 4,
						false, false));
				fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 4,
						true, false));
			}

			if (ch > 0)
				fel.udf.setBackgroundResource(R.drawable.greenarrow);
			else if (ch < 0)
				fel.udf.setBackgroundResource(R.drawable.redarrow);
			else
				fel.udf.setBackgroundResource(R.drawable.yellowflat);
			if (a_forex_flag == false)
				a_forex_adapter.AddForEx(fel);
		}

	}

	/**
	 * Takes only full 'E' records whose code is exactly "COMPOSITE", matching case. If a parse
	 * fails, the fields parsed before it keep their new values.
	 */
	private void ProcessJCIMessage(ArrayList<String> al) {
		int len = al.size();
		if (len < adJCIIndexRecord.LENGTH
				|| al.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) != 'E'
				|| al.get(adJCIIndexRecord.CODE).compareTo("COMPOSITE") != 0)
			return;

		String time = al.get(adJCIIndexRecord.STIME);
		String val = al.get(adJCIIndexRecord.LAST);
		String chg = al.get(adJCIIndexRecord.CHG);
		String pchg = al.get(adJCIIndexRecord.PCHG);
		String high = al.get(adJCIIndexRecord.HIGH);
		String low = al.get(adJCIIndexRecord.LOW);

		try {
			a_jci_val = Float.parseFloat(val);
			a_jci_prev = Float.parseFloat(al.get(adJCIIndexRecord.PREV));
			a_jci_hi = Float.parseFloat(high);
			a_jci_low = Float.parseFloat(low);
		} catch (Exception e) {
		}

		if (a_jci_hi < a_jci_prev)
			a_jci_hi = a_jci_prev;
		if (a_jci_low > a_jci_prev)
			a_jci_low = a_jci_prev;
		// Live points are charted only after the query's history has arrived, so they follow it in
		// order.
		if (a_jci_flag) {
			AddJCIData(time, a_jci_val);
			if (a_cview != null)
				a_cview.invalidate();
		}

		if (a_val != null)
			a_val.setText(adGlobal.format_text.DigitGrouping(val, 0, false,
					false));
		float c = 0;
		try {
			c = Float.parseFloat(chg);
		} catch (Exception e) {
			c = 0;
		}
		if (c > 0) {
			if (a_udf != null)
				a_udf.setBackgroundResource(R.drawable.greenarrow);
		} else if (c < 0) {
			if (a_udf != null)
				a_udf.setBackgroundResource(R.drawable.redarrow);
		} else {
			if (a_udf != null)
				a_udf.setBackgroundResource(R.drawable.yellowflat);
		}
		if (a_chg != null)
			a_chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true,
					false));
		if (a_pchg != null)
			a_pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true,
					false)
					+ " %");
		if (a_high != null)
			a_high.setText(adGlobal.format_text.DigitGrouping(high, 0, false,
					false));
		// The bracketed figures are the high and low measured from the previous close: previous
		// 7000, high 7050 and low 6980 pass 50 and -20 to DigitGrouping.
		if (a_chigh != null) {
			String chigh = String.valueOf(a_jci_hi - a_jci_prev);
			a_chigh.setText("("
					+ adGlobal.format_text.DigitGrouping(chigh, 0, true, false)
					+ ")");
		}
		if (a_low != null)
			a_low.setText(adGlobal.format_text
					.DigitGrouping(low, 0, false, false));
		if (a_clow != null) {
			String clow = String.valueOf(a_jci_low - a_jci_prev);
			a_clow.setText("("
					+ adGlobal.format_text.DigitGrouping(clow, 0, true, false)
					+ ")");
		}
	}

	/**
	 * The second field selects 'A' for regional indices or 'B' for currencies. Each is handled
	 * only after its query has ended, so its rows already exist.
	 */
	private void ProcessRegIdxForexMessage(ArrayList<String> al) {
		if (al.size() < 3 || al.get(0).charAt(0) != 'R')
			return;
		char cmd = (al.get(1)).charAt(0);
		switch (cmd) {
		case 'A':
			if (a_regidx_flag)
				UpdateRegionalIndex(al);
			break;
		case 'B':
			if (a_forex_flag)
				UpdateForeignExchange(al);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds rows by comparing their shown code with the record's trimmed code, ignoring case, and
	 * updates every match in place.
	 */
	private void UpdateRegionalIndex(ArrayList<String> al) {
		int len = al.size();
		if (len < adRegionalIndexRecord.LENGTH)
			return;
		String code, val, chg, pchg;
		float ch = 0;
		code = al.get(adRegionalIndexRecord.CODE).toString().trim();
		val = al.get(adRegionalIndexRecord.VAL);
		chg = al.get(adRegionalIndexRecord.CHG);
		pchg = al.get(adRegionalIndexRecord.PCHG);
		try {
			ch = Float.parseFloat(chg);
		} catch (Exception e) {
			ch = 0;
		}
		for (int i = 0; i < a_regidx_adapter.getCount(); i++) {
			if (a_regidx_adapter.al.get(i).code
					.getText()
					.toString()
					.compareToIgnoreCase(code) == 0) {
				a_regidx_adapter.al.get(i).val
						.setText(adGlobal.format_text.DigitGrouping(val, 0,
								false, false));
				a_regidx_adapter.al.get(i).chg
						.setText(adGlobal.format_text.DigitGrouping(chg, 0,
								true, false));
				a_regidx_adapter.al.get(i).pchg
						.setText(adGlobal.format_text.DigitGrouping(pchg, 2,
								true, false)
								+ " %");
				if (ch > 0)
					a_regidx_adapter.al.get(i).udf
							.setBackgroundResource(R.drawable.greenarrow);
				else if (ch < 0)
					a_regidx_adapter.al.get(i).udf
							.setBackgroundResource(R.drawable.redarrow);
			}
		}
	}

	/**
	 * Updates matching currency rows in place from the record's last price, with the same per-pair
	 * decimals as ProcessForexQuery.
	 */
	private void UpdateForeignExchange(ArrayList<String> al) {
		int len = al.size();
		if (len < adForeignExchangeRecord.LENGTH)
			return;
		String code, val, chg;
		float ch = 0;
		code = al.get(adForeignExchangeRecord.CODE).toString().trim();
		chg = al.get(adForeignExchangeRecord.CHG);
		val = al.get(adForeignExchangeRecord.LAST);
		try {
			ch = Float.parseFloat(chg);
		} catch (Exception e) {
			ch = 0;
		}
		for (int i = 0; i < a_forex_adapter.getCount(); i++) {
			if (a_forex_adapter.al.get(i).code
					.getText()
					.toString()
					.compareToIgnoreCase(code) == 0) {
				if (code.compareToIgnoreCase("USD - JPY") == 0) {
					a_forex_adapter.al.get(i).val
							.setText(adGlobal.format_text.DigitGrouping(val, 2,
									false, false));
					a_forex_adapter.al.get(i).chg
							.setText(adGlobal.format_text.DigitGrouping(chg, 2,
									true, false));
				} else if (code.compareToIgnoreCase("USD - IDR") == 0) {
					a_forex_adapter.al.get(i).val
							.setText(adGlobal.format_text.DigitGrouping(val, 0,
									false, false));
					a_forex_adapter.al.get(i).chg
							.setText(adGlobal.format_text.DigitGrouping(chg, 2,
									true, false));
				} else {
					a_forex_adapter.al.get(i).val
							.setText(adGlobal.format_text.DigitGrouping(val, 4,
									false, false));
					a_forex_adapter.al.get(i).chg
							.setText(adGlobal.format_text.DigitGrouping(chg, 4,
									true, false));
				}
				if (ch > 0)
					a_forex_adapter.al.get(i).udf
							.setBackgroundResource(R.drawable.greenarrow);
				else if (ch < 0)
					a_forex_adapter.al.get(i).udf
							.setBackgroundResource(R.drawable.redarrow);
			}
		}
	}

	/**
	 * val is price times volume. For example, price 1500 and volume 200 give 300000; with buy type
	 * "D" and sell type "F" this adds to a_mval[0].bval and a_mval[1].sval. val is set only after
	 * both parses succeed, so a failed parse adds 0.
	 */
	private void ProcessTradeMessage(ArrayList<String> al) {
		if (al.size() < adTradeRecord.LENGTH
				|| al.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0) != 'B')
			return;

		String buy_type = al.get(adTradeRecord.BUY_TYPE);
		String sell_type = al.get(adTradeRecord.SELL_TYPE);
		String board = al.get(adTradeRecord.BOARD);
		long price = 0;
		long vol = 0;
		long val = 0;

		try {
			price = Long.parseLong(al.get(adTradeRecord.PRICE));
			vol = Long.parseLong(al.get(adTradeRecord.VOL));
			val = price * vol;
		} catch (Exception e) {
		}

		// index 0 accumulates domestic ("D") sides, index 1 foreign ("F") sides
		if (a_fdbs_flag) {
			if (buy_type.compareTo("D") == 0) {
				a_mval[0].bval += val;
				a_mval[0].bvol += vol;
			}
			if (sell_type.compareTo("D") == 0) {
				a_mval[0].sval += val;
				a_mval[0].svol += vol;
			}
			if (buy_type.compareTo("F") == 0) {
				a_mval[1].bval += val;
				a_mval[1].bvol += vol;
			}
			if (sell_type.compareTo("F") == 0) {
				a_mval[1].sval += val;
				a_mval[1].svol += vol;
			}
			CalculateFDBuySell();
		}

		// Regular board trades add to the board value only after the market summary query has set
		// a_ms_flag.
		if (a_ms_flag && board.compareToIgnoreCase("RG") == 0) {
			a_reg_val += val;
			if (a_rval != null)
				a_rval.setText(adGlobal.format_text.DigitGrouping(
						String.valueOf(a_reg_val), 0, false, true));
		}
	}

}
