/*
 * Builds a market home screen: the latest COMPOSITE index figures with an intraday chart, a grid
 * of regional indices, a grid of exchange rates, and running value totals. On each start a
 * JoinToService thread waits for the host activity's service and for user login, then subscribes
 * to three command streams and to live trades and sends several queries, all answering through one
 * callback object. Incoming records reach BroadcastMessage, which routes them by header character
 * to handlers that fill the rows, the labels and the chart data. Each query response ends with a
 * short record that sets a flag, and live additions to the chart, the grids and the totals are
 * applied only after their flag is set. onStop removes every subscription while holding the same
 * lock the thread holds when it registers.
 */
package ipot.android.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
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

public class adHomeScreenFragment extends adBaseFragment {

    /**
     * Labels for the COMPOSITE index and the totals; any of them may be null if the layout lacks
     * its id, so every write to them below is guarded.
     */
    private TextView a_val;
    private ImageView a_udf;
    private TextView a_chg;
    private TextView a_pchg;
    private TextView a_high;
    private TextView a_chigh;
    private TextView a_low;
    private TextView a_clow;
    private TextView a_tval;
    private TextView a_rval;
    private TextView a_fnval;

    /**
     * Rows are created in onCreateView as 14 placeholders, so SetRegIdx can replace slots 0 to 13
     * by index; codes without a fixed slot are appended after them.
     */
    private RegIdxAdapter a_regidx_adapter = new RegIdxAdapter();
    /**
     * Notifies both grids, because either adapter's list may have changed; AddRegIdx, SetRegIdx
     * and AddForEx post it through runOnUiThread.
     */
    private Runnable a_update_adapter = new Runnable() { public void run() {
        a_regidx_adapter.notifyDataSetChanged();
        a_forex_adapter.notifyDataSetChanged();
    }};
    private ForExAdapter a_forex_adapter = new ForExAdapter();

    /**
     * Length of the trading day in seconds with the midday break left out; ConvertTimeToX divides
     * by it to place a point across the chart.
     */
    private int a_max_time = 0;
    private ChartView a_cview;
    private ProgressBar a_pbar;

    /**
     * Built on the main looper, so records handed to it from the service callback are processed
     * through the main thread's queue.
     */
    private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
    /**
     * Service callback shared by every command, query and live-trade registration; each batch of
     * fields is cast to ArrayList and passed to the handler.
     */
    private adMessageService a_message = new adMessageService.Stub() {
        public void MessageCallback(List<String> data) throws RemoteException {
            a_message_handler.PostMessage((ArrayList<String>) data);
        }
    };

    /**
     * Command codes passed to RequestCommand; the other two are the next consecutive values, 11
     * and 12.
     */
    private final int JCI = 10;
    private final int REGIONAL_INDEX = JCI + 1;
    private final int FOREIGN_EXCHANGE = JCI + 2;

    /**
     * Ids returned by the service for each subscription; 0 means none is held, which onStop and
     * the registration block check before removing.
     */
    private adMainService a_main_service;
    private int a_jci_id = 0;
    private int a_regidx_id = 0;
    private int a_forex_id = 0;
    private int a_lt_id = 0;
    /**
     * The thread started by the latest onStart; a thread registers only while it is still this
     * one, and onStop sets it to null.
     */
    private JoinToService a_join_thread = null;

    /**
     * Each flag is set by the short closing record of one query response and gates the live
     * updates for that area.
     */
    private boolean a_jci_flag = false;
    private boolean a_regidx_flag = false;
    private boolean a_forex_flag = false;
    private boolean a_fdbs_flag = false;
    private boolean a_ms_flag = false;

    /**
     * Which a_mval slot the next buy and sell data record fills; the closing record resets it to
     * 0.
     */
    private int a_idx = 0;
    /**
     * Slot 0 accumulates live trades whose buy or sell type is "D" and slot 1 those whose type is
     * "F", on top of the values loaded by the query.
     */
    private MValue a_mval[] = new MValue[2];

    /**
     * Index state: a_jci_hi and a_jci_low bound the chart's vertical scale, and a_jci_prev is its
     * baseline; a_jci_low of 0 is treated as not yet set by AddJCIData.
     */
    private float a_jci_val = 0F;
    private float a_jci_prev = 0F;
    private float a_jci_hi = 0F;
    private float a_jci_low = 0F;

    /**
     * Session bounds in seconds since midnight, set in onCreateView before any data arrive,
     * because AddJCIData and the chart's x scale depend on them.
     */
    private int a_session_1_start = 0;
    private int a_session_1_end = 0;
    private int a_session_2_start = 0;
    private int a_session_2_end = 0;

    /**
     * Chart points in arrival order; onStart clears them, and the query and live index records
     * append to them.
     */
    private ArrayList<JCIData> a_chart_data = new ArrayList<JCIData>();

    /**
     * Regular-board value: set from the "RG" market summary record, then increased by each live
     * trade on board "RG".
     */
    private long a_reg_val = 0L;

    public adHomeScreenFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout ll;
        GridView gv;

        // The view is inflated with no parent, so the layout's root parameters are not applied
        // from a container.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.home_layout,null);

        ll = (LinearLayout)v.findViewById(R.id.LL_HL_MAIN);
        if (ll != null) {
            ll.setOnTouchListener(this);
        }

        // Each label starts at "0", and the high and low changes at "(0)", until the first index
        // record replaces them.
        a_val = (TextView)v.findViewById(R.id.TV_HL_VAL);
        if (a_val != null) {
            a_val.setText("0");
        }
        a_udf = (ImageView)v.findViewById(R.id.IV_HL_UP_DOWN_FLAT);
        a_chg = (TextView)v.findViewById(R.id.TV_HL_CHG);
        if (a_chg != null) {
            a_chg.setText("0");
        }
        a_pchg = (TextView)v.findViewById(R.id.TV_HL_PCHG);
        if (a_pchg != null) {
            a_pchg.setText("0");
        }
        a_high = (TextView)v.findViewById(R.id.TV_HL_HIGH);
        if (a_high != null) {
            a_high.setText("0");
        }
        a_chigh = (TextView)v.findViewById(R.id.TV_HL_CHIGH);
        if (a_chigh != null) {
            a_chigh.setText("(0)");
        }
        a_low = (TextView)v.findViewById(R.id.TV_HL_LOW);
        if (a_low != null) {
            a_low.setText("0");
        }
        a_clow = (TextView)v.findViewById(R.id.TV_HL_CLOW);
        if (a_clow != null) {
            a_clow.setText("(0)");
        }
        a_tval = (TextView)v.findViewById(R.id.TV_HL_TVAL);
        if (a_tval != null) {
            a_tval.setText("0");
        }
        a_rval = (TextView)v.findViewById(R.id.TV_HL_RVAL);
        if (a_rval != null) {
            a_rval.setText("0");
        }
        a_fnval = (TextView)v.findViewById(R.id.TV_HL_FNVAL);
        if (a_fnval != null) {
            a_fnval.setText("0");
        }

        // Both grids also forward touches to this fragment, as the main layout does.
        gv = (GridView)v.findViewById(R.id.GV_HL_REGIDX);
        if (gv != null) {
            gv.setAdapter(a_regidx_adapter);
            gv.setOnTouchListener(this);
        }

        gv = (GridView)v.findViewById(R.id.GV_HL_FOREX);
        if (gv != null) {
            gv.setAdapter(a_forex_adapter);
            gv.setOnTouchListener(this);
        }

        // The chart is created in code, added to its holder and kept hidden; ProcessJCIQuery shows
        // it and hides the progress bar once the history query finishes.
        a_cview = new ChartView(getActivity());
        ll = (LinearLayout)v.findViewById(R.id.LL_HL_CHART);
        if (ll != null) {
            ll.addView(a_cview);
        }
        a_cview.setVisibility(View.GONE);

        a_pbar = (ProgressBar)v.findViewById(R.id.PB_HL_INDETERMINATE);

        SimpleDateFormat sdf;
        long time = System.currentTimeMillis();

        // Morning start and afternoon end are the same every day; only the break differs on
        // Fridays.
        a_session_1_start = ConvertTimeToInteger("09:00:00");
        a_session_2_end = ConvertTimeToInteger("16:15:00");

        // "EEEE" formats with an English locale, so this branch is taken on Fridays whatever the
        // device language.
        sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        if (sdf.format(time).compareTo("Friday") == 0) {
            a_session_1_end = ConvertTimeToInteger("11:30:00");
            a_session_2_start = ConvertTimeToInteger("14:00:00");
        } else {
            a_session_1_end = ConvertTimeToInteger("12:00:00");
            a_session_2_start = ConvertTimeToInteger("13:30:00");
        }

        // On days other than Friday: (43200 - 32400) + (58500 - 48600) = 10800 + 9900 = 20700
        // seconds; on Friday it is 9000 + 8100 = 17100.
        a_max_time = (a_session_1_end - a_session_1_start) + (a_session_2_end - a_session_2_start);

        a_mval[0] = new MValue();
        a_mval[1] = new MValue();

        // Fourteen placeholder rows, one per fixed slot that ProcessRegIdxQuery fills by code;
        // AddRegIdx with -1 appends.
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

        InitMenuBar(v, R.id.VS_HL_DEFAULT_MENU);

        return v;
    }

    /**
     * Fixed window id handed to KeepFragment in onStart.
     */
    protected int GetWindowID()
    {
        return 0x2200041;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // query 6 and 5 are asked again on every start, so their sums and the chart start again from zero
        a_mval[0] = new MValue();
        a_mval[1] = new MValue();
        a_fdbs_flag = false;
        a_chart_data.clear();
        // A new worker thread per start; a thread left over from an earlier start sees it is no
        // longer a_join_thread and skips registration.
        a_join_thread = new JoinToService();
        a_join_thread.start();

        KeepFragment(this, GetFragmentID(), GetWindowID());
    }

    @Override
    public void onStop()
    {
        // Holds the same lock as the registration block, so a thread cannot register after this
        // has removed the subscriptions, and clearing a_join_thread stops a thread still waiting.
        synchronized (this) {
        a_join_thread = null;
        try {
            // Each id is cleared after its removal, so a second stop does not remove it again; an
            // exception from the service ends the removals quietly.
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
        } catch (Exception e) {}
        }

        RemoveFragment(GetFragmentID());

        super.onStop();
    }

    /**
     * Routes one record by the first character of its header field: 'B' live trade, 'E' index
     * tick, 'R' regional index or exchange rate tick, and 'G' a query response.
     */
    protected void BroadcastMessage(ArrayList<String> rcv_data)
    {
        char rth;

        // An empty record is dropped before its header is read.
        if (rcv_data.size() < 1) {
            return;
        }

        rth = rcv_data.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
        switch (rth)
        {
            case 'B':
                ProcessTradeMessage(rcv_data);
                break;
            case 'E':
                ProcessJCIMessage(rcv_data);
                break;
            case 'R':
                ProcessRegIdxForexMessage(rcv_data);
                break;
            case 'G':
                // Query responses need more than four fields so the command character can be read;
                // the command then selects the handler, and unknown commands are ignored.
                if (rcv_data.size() > 4) {
                    if (rcv_data.get(adQueryBody.CMD).charAt(0) == 'S') {
                        ProcessJCIQuery(rcv_data);
                    } else if (rcv_data.get(adQueryBody.CMD).charAt(0) == 'h') {
                        ProcessFDBuySellQuery(rcv_data);
                    } else if (rcv_data.get(adQueryBody.CMD).charAt(0) == 'y') {
                        ProcessRegIdxQuery(rcv_data);
                    } else if (rcv_data.get(adQueryBody.CMD).charAt(0) == 'z') {
                        ProcessForexQuery(rcv_data);
                    } else if (rcv_data.get(adQueryBody.CMD).charAt(0) == 'g') {
                        ProcessMarketSummaryQuery(rcv_data);
                    }
                }
                break;
        }
    }

    /**
     * A response is a run of full-length data records followed by one shorter closing record; the
     * closing record finishes loading and starts the live accumulation.
     */
    private void ProcessFDBuySellQuery(ArrayList<String> rcv_data)
    {
        int len = rcv_data.size();

        // Records of more than four fields but fewer than LENGTH count as the closing record.
        if (len < adFDBuySellRecord.LENGTH && len > 4) {
            a_idx = 0;
            a_fdbs_flag = true;
            CalculateFDBuySell();
        } else {
            try {
                // The first data record fills slot 0 and the second slot 1; a third one would
                // index past the two slots, and the exception is caught so that record is ignored.
                a_mval[a_idx].type = rcv_data.get(adFDBuySellRecord.TYPE);
                // Values are parsed as doubles and truncated to whole numbers before being added.
                a_mval[a_idx].bval += (long)Double.parseDouble(rcv_data.get(adFDBuySellRecord.BUY_VAL));
                a_mval[a_idx].sval += (long)Double.parseDouble(rcv_data.get(adFDBuySellRecord.SELL_VAL));
                a_mval[a_idx].bvol += (long)Double.parseDouble(rcv_data.get(adFDBuySellRecord.BUY_VOL));
                a_mval[a_idx].svol += (long)Double.parseDouble(rcv_data.get(adFDBuySellRecord.SELL_VOL));
            } catch (Exception err) {}
            a_idx++;
        }
    }

    /**
     * Recomputes both totals from the two slots and writes them with digit grouping.
     */
    private void CalculateFDBuySell()
    {
        long   fnval = 0L;
        long   tval = 0L;
        long   tmp = 0L;
        String w;

        // Every buy and sell value of both slots is summed and halved, truncating; for example
        // buys 100 and 60 with sells 80 and 80 give 320, so 160 is shown. A sum of zero or less
        // shows 0.
        tmp = a_mval[0].bval + a_mval[0].sval + a_mval[1].bval + a_mval[1].sval;
        if (tmp > 0L) {
            tval = tmp / 2L;
        }
        // Only slot 1 counts here: buy value minus sell value, so 60 - 80 shows -20.
        fnval = a_mval[1].bval - a_mval[1].sval;

        if (a_tval != null) {
            w = adGlobal.format_text.DigitGrouping(String.valueOf(tval), 0, false, true);
            a_tval.setText(w);
        }
        if (a_fnval != null) {
            w = adGlobal.format_text.DigitGrouping(String.valueOf(fnval), 0, false, true);
            a_fnval.setText(w);
        }
    }

    /**
     * Data records carry a time and an index value and become chart points; the closing record
     * marks history as loaded and reveals the chart.
     */
    private void ProcessJCIQuery(ArrayList<String> rcv_data)
    {
        int len = rcv_data.size();

        if (len < adJCITodayRecord.LENGTH && len > 4) {
            a_jci_flag = true;

            if (a_pbar != null) {
                a_pbar.setVisibility(View.GONE);
            }
            if (a_cview != null) {
                a_cview.setVisibility(View.VISIBLE);
                a_cview.invalidate();
            }
        } else {
            String tm;
            float  ival;
            try {
                tm = rcv_data.get(adJCITodayRecord.TIME);
                // A record whose index fails to parse is skipped without adding a point.
                ival = Float.parseFloat(rcv_data.get(adJCITodayRecord.INDEX));
            } catch (Exception err) {
                return;
            }

            AddJCIData(tm, ival);
        }
    }

    /**
     * Turns a clock time into seconds of trading time and appends a chart point, widening the high
     * and low to include the value.
     */
    private void AddJCIData(String time, float ival)
    {
        JCIData jci = new JCIData();
        int     tmp;
        int     tmval = 0;

        tmp = ConvertTimeToInteger(time);
        // Kept only from the morning start to the afternoon end, and not from the morning end
        // through the afternoon start inclusive; times in the break are dropped.
        if (tmp >= a_session_1_start) {
            if (a_session_1_end > tmp || tmp > a_session_2_start) {
                if (tmp <= a_session_2_end) {
                    if (tmp < a_session_1_end) {
                        // Morning times count from the session start, and afternoon times add the
                        // full morning length; on days other than Friday 14:00:00 is 50400, giving
                        // (50400 - 48600) + 10800 = 12600.
                        tmval = tmp - a_session_1_start;
                    } else if (tmp > a_session_2_start) {
                        tmval = (tmp - a_session_2_start) + (a_session_1_end - a_session_1_start);
                    }

                    if (a_jci_hi < ival) {
                        a_jci_hi = ival;
                    }
                    // A low of 0 counts as unset, so the first point sets it.
                    if (a_jci_low > ival || a_jci_low == 0) {
                        a_jci_low = ival;
                    }

                    jci.time = tmval;
                    jci.index = ival;
                    a_chart_data.add(jci);
                }
            }
        }
    }

    private class JCIData
    {
        int   time;
        float index;
    }

    /**
     * Returns seconds since midnight from "HHMMSS" or "HH:MM:SS"; for example "093015" and
     * "09:30:15" both give 32400 + 1800 + 15 = 34215.
     */
    private int ConvertTimeToInteger(String time)
    {
        int hour = 0;
        int minute = 0;
        int second = 0;

        // A field that fails to parse stops parsing; the fields already read are kept and the rest
        // count as 0.
        if (time.indexOf(':') == -1) {
            try {
                hour = Integer.parseInt(time.substring(0, 2));
                minute = Integer.parseInt(time.substring(2, 4));
                second = Integer.parseInt(time.substring(4, 6));
            } catch (Exception err) {}
        } else {
            try {
                hour = Integer.parseInt(time.substring(0, 2));
                minute = Integer.parseInt(time.substring(3, 5));
                second = Integer.parseInt(time.substring(6, 8));
            } catch (Exception err) {}
        }

        return ((hour * 3600) + (minute * 60) + second);
    }

    /**
     * Only the record whose trimmed type is "RG", ignoring case, sets the regular-board value; the
     * closing record lets live trades add to it.
     */
    private void ProcessMarketSummaryQuery(ArrayList<String> rcv_data)
    {
        int len = rcv_data.size();

        if (len < adMarketSummaryRecord.LENGTH && len > 4) {
            a_ms_flag = true;
        } else {
            if ((rcv_data.get(adMarketSummaryRecord.TYPE)).trim().compareToIgnoreCase("RG") == 0) {
                try {
                    // The value is replaced rather than summed, so with several "RG" records the
                    // last one wins.
                    a_reg_val = (long)Double.parseDouble(rcv_data.get(adMarketSummaryRecord.VAL));
                    if (a_rval != null) {
                        String w = adGlobal.format_text.DigitGrouping(String.valueOf(a_reg_val), 0, false, true);
                        a_rval.setText(w);
                    }
                } catch (Exception err) {}
            }
        }
    }

    /**
     * Builds a row from each data record and places it by code: the 14 known codes replace their
     * fixed slots, and other codes are appended.
     */
    private void ProcessRegIdxQuery(ArrayList<String> rcv_data)
    {
        String code;
        String val;
        String chg;
        String pchg;
        float  ch = 0F;
        RegIdxList ril;
        int len = rcv_data.size();

        if (len < adRegIdxTodayRecord.LENGTH && len > 4) {
            a_regidx_flag = true;
        } else {
            code = (rcv_data.get(adRegIdxTodayRecord.CODE)).toString().trim();
            val = rcv_data.get(adRegIdxTodayRecord.VAL);
            chg = rcv_data.get(adRegIdxTodayRecord.CHG);
            pchg = rcv_data.get(adRegIdxTodayRecord.PCHG);

            // A change that fails to parse stays 0, which selects the flat icon below.
            try {
                ch = Float.parseFloat(chg);
            } catch (Exception err) {}

            ril = new RegIdxList();
            ril.code.setText(code);
            ril.desc.setText("-");
            ril.val.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
            ril.chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
            ril.pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false) + " %");
            // Positive change shows the green arrow, negative the red one, and zero the flat icon.
            if (ch > 0F) {
                ril.udf.setBackgroundResource(R.drawable.greenarrow);
            } else if (ch < 0F) {
                ril.udf.setBackgroundResource(R.drawable.redarrow);
            } else {
                ril.udf.setBackgroundResource(R.drawable.yellowflat);
            }

            // Rows are placed only before the closing record; once a_regidx_flag is set, data
            // records build a row that is discarded, and values then change only through
            // UpdateRegionalIndex.
            if (!a_regidx_flag) {
                if (code.compareToIgnoreCase("DOW FUTURES") == 0) {
                    a_regidx_adapter.SetRegIdx(0, ril);
                } else if (code.compareToIgnoreCase("S&P FUTURES") == 0) {
                    a_regidx_adapter.SetRegIdx(1, ril);
                } else if (code.compareToIgnoreCase("NASDAQ") == 0) {
                    a_regidx_adapter.SetRegIdx(2, ril);
                } else if (code.compareToIgnoreCase("DJIA") == 0) {
                    a_regidx_adapter.SetRegIdx(3, ril);
                } else if (code.compareToIgnoreCase("S&PINDEX") == 0) {
                    a_regidx_adapter.SetRegIdx(4, ril);
                } else if (code.compareToIgnoreCase("NIKKEI") == 0) {
                    a_regidx_adapter.SetRegIdx(5, ril);
                } else if (code.compareToIgnoreCase("SHCOMP") == 0) {
                    a_regidx_adapter.SetRegIdx(6, ril);
                } else if (code.compareToIgnoreCase("STRAITS") == 0) {
                    a_regidx_adapter.SetRegIdx(7, ril);
                } else if (code.compareToIgnoreCase("BSESN") == 0) {
                    a_regidx_adapter.SetRegIdx(8, ril);
                } else if (code.compareToIgnoreCase("DAX") == 0) {
                    a_regidx_adapter.SetRegIdx(9, ril);
                } else if (code.compareToIgnoreCase("FTSE") == 0) {
                    a_regidx_adapter.SetRegIdx(10, ril);
                } else if (code.compareToIgnoreCase("CAC40") == 0) {
                    a_regidx_adapter.SetRegIdx(11, ril);
                } else if (code.compareToIgnoreCase("H.S.I.") == 0) {
                    a_regidx_adapter.SetRegIdx(12, ril);
                } else if (code.compareToIgnoreCase("KL") == 0) {
                    a_regidx_adapter.SetRegIdx(13, ril);
                } else {
                    a_regidx_adapter.AddRegIdx(-1, ril);
                }
            }
        }
    }

    /**
     * Builds one exchange-rate row per data record and appends it in arrival order; there are no
     * fixed slots.
     */
    private void ProcessForexQuery(ArrayList<String> rcv_data)
    {
        String code;
        String val;
        String chg;
        float  ch = 0F;
        ForExList fel;
        int len = rcv_data.size();

        if (len < adForexTodayRecord.LENGTH && len > 4) {
            a_forex_flag = true;
        } else {
            code = (rcv_data.get(adForexTodayRecord.CODE)).toString().trim();
            val = rcv_data.get(adForexTodayRecord.VAL);
            chg = rcv_data.get(adForexTodayRecord.CHG);
            try {
                ch = Float.parseFloat(chg);
            } catch (Exception err) {}

            fel = new ForExList();
            fel.code.setText(code);
            // Decimal places depend on the pair: "USD - JPY" uses 2 for value and change, "USD -
            // IDR" 0 for value and 2 for change, and every other pair 4 for both.
            if (code.compareToIgnoreCase("USD - JPY") == 0) {
                fel.val.setText(adGlobal.format_text.DigitGrouping(val, 2, false, false));
                fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 2, true, false));
            } else if (code.compareToIgnoreCase("USD - IDR") == 0) {
                fel.val.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
                fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 2, true, false));
            } else {
                fel.val.setText(adGlobal.format_text.DigitGrouping(val, 4, false, false));
                fel.chg.setText(adGlobal.format_text.DigitGrouping(chg, 4, true, false));
            }
            if (ch > 0F) {
                fel.udf.setBackgroundResource(R.drawable.greenarrow);
            } else if (ch < 0F) {
                fel.udf.setBackgroundResource(R.drawable.redarrow);
            } else {
                fel.udf.setBackgroundResource(R.drawable.yellowflat);
            }
            // Rows are appended only before the closing record sets a_forex_flag.
            if (!a_forex_flag) {
                a_forex_adapter.AddForEx(fel);
            }
        }
    }

    /**
     * Handles a live index record: only full-length 'E' records whose code is exactly "COMPOSITE"
     * (case-sensitive) update the labels and, once history is loaded, the chart.
     */
    private void ProcessJCIMessage(ArrayList<String> rcv_data)
    {
        String time;
        String val;
        String chg;
        String pchg;
        String high;
        String low;
        String w;
        float  c = 0F;
        int    len = rcv_data.size();

        if (len >= adJCIIndexRecord.LENGTH) {
            if (rcv_data.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) == 'E' &&
                (rcv_data.get(adJCIIndexRecord.CODE)).compareTo("COMPOSITE") == 0) {
                time = rcv_data.get(adJCIIndexRecord.STIME);
                val = rcv_data.get(adJCIIndexRecord.LAST);
                chg = rcv_data.get(adJCIIndexRecord.CHG);
                pchg = rcv_data.get(adJCIIndexRecord.PCHG);
                high = rcv_data.get(adJCIIndexRecord.HIGH);
                low = rcv_data.get(adJCIIndexRecord.LOW);

                // All four numbers are parsed in one try, so a failure keeps the old values for
                // that field and every field after it.
                try {
                    a_jci_val = Float.parseFloat(val);
                    a_jci_prev = Float.parseFloat(rcv_data.get(adJCIIndexRecord.PREV));
                    a_jci_hi = Float.parseFloat(high);
                    a_jci_low = Float.parseFloat(low);
                } catch (Exception err) {}

                // High and low are widened to include the previous close, so the chart's vertical
                // range always contains the baseline drawn at that value.
                if (a_jci_hi < a_jci_prev) {
                    a_jci_hi = a_jci_prev;
                }
                if (a_jci_low > a_jci_prev) {
                    a_jci_low = a_jci_prev;
                }

                // Live points are appended only after the history query has finished, so they
                // follow the loaded points in the list.
                if (a_jci_flag) {
                    AddJCIData(time, a_jci_val);
                    if (a_cview != null) {
                        a_cview.invalidate();
                    }
                }

                if (a_val != null) {
                    w = adGlobal.format_text.DigitGrouping(val, 0, false, false);
                    a_val.setText(w);
                }

                // A change that fails to parse stays 0 and shows the flat icon.
                try {
                    c = Float.parseFloat(chg);
                } catch (Exception err) {}

                if (c > 0F) {
                    if (a_udf != null) {
                        a_udf.setBackgroundResource(R.drawable.greenarrow);
                    }
                } else if (c < 0F) {
                    if (a_udf != null) {
                        a_udf.setBackgroundResource(R.drawable.redarrow);
                    }
                } else {
                    if (a_udf != null) {
                        a_udf.setBackgroundResource(R.drawable.yellowflat);
                    }
                }

                if (a_chg != null) {
                    a_chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
                }
                if (a_pchg != null) {
                    a_pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false) + " %");
                }
                if (a_high != null) {
                    a_high.setText(adGlobal.format_text.DigitGrouping(high, 0, false, false));
                }
                if (a_chigh != null) {
                    // The signed gap from the previous close; with previous 7000, high 7050 and
                    // low 6980 the labels get 50 and -20, each wrapped in parentheses.
                    String chigh = String.valueOf(a_jci_hi - a_jci_prev);
                    a_chigh.setText("(" + adGlobal.format_text.DigitGrouping(chigh, 0, true, false) + ")");
                }
                if (a_low != null) {
                    a_low.setText(adGlobal.format_text.DigitGrouping(low, 0, false, false));
                }
                if (a_clow != null) {
                    String clow = String.valueOf(a_jci_low - a_jci_prev);
                    a_clow.setText("(" + adGlobal.format_text.DigitGrouping(clow, 0, true, false) + ")");
                }
            }
        }
    }

    /**
     * Live regional index and exchange rate records share header 'R'; the second field picks which
     * one, and each is ignored until its query has finished loading rows.
     */
    private void ProcessRegIdxForexMessage(ArrayList<String> rcv_data)
    {
        char cmd;

        if (rcv_data.size() < 3 && (rcv_data.get(0)).charAt(0) != 'R') {
            return;
        }

        cmd = (rcv_data.get(1)).charAt(0);
        switch (cmd)
        {
            case 'A':
                if (a_regidx_flag) {
                    UpdateRegionalIndex(rcv_data);
                }
                break;
            case 'B':
                if (a_forex_flag) {
                    UpdateForeignExchange(rcv_data);
                }
                break;
        }
    }

    /**
     * Applies a live tick to every row whose code matches, writing the row's own views so the grid
     * shows the change without a rebuild.
     */
    private void UpdateRegionalIndex(ArrayList<String> rcv_data)
    {
        int    len = rcv_data.size();
        String code;
        String val;
        String chg;
        String pchg;
        float  ch = 0F;
        int    i;

        if (len >= adRegionalIndexRecord.LENGTH) {
            code = (rcv_data.get(adRegionalIndexRecord.CODE)).toString().trim();
            val = rcv_data.get(adRegionalIndexRecord.VAL);
            chg = rcv_data.get(adRegionalIndexRecord.CHG);
            pchg = rcv_data.get(adRegionalIndexRecord.PCHG);

            try {
                ch = Float.parseFloat(chg);
            } catch (Exception err) {}

            // Every row is checked, so rows that share a code are all updated.
            for (i = 0; i < a_regidx_adapter.getCount(); i++) {
                // Codes compare case-insensitively against the text stored in the row.
                if ((((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).code).getText().toString().compareToIgnoreCase(code) == 0) {
                    ((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).val.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
                    ((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
                    ((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false) + " %");
                    // A zero or unparsable change leaves the previous arrow in place, unlike the
                    // query path, which shows the flat icon.
                    if (ch > 0F) {
                        ((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).udf.setBackgroundResource(R.drawable.greenarrow);
                    } else if (ch < 0F) {
                        ((RegIdxList)(a_regidx_adapter.regIdxItems.get(i))).udf.setBackgroundResource(R.drawable.redarrow);
                    }
                }
            }
        }
    }

    /**
     * Same as UpdateRegionalIndex for the exchange grid, taking the LAST field as the value and
     * using the same per-pair decimal places as ProcessForexQuery.
     */
    private void UpdateForeignExchange(ArrayList<String> rcv_data)
    {
        int    len = rcv_data.size();
        String code;
        String val;
        String chg;
        float  ch = 0F;
        int    i;

        if (len >= adForeignExchangeRecord.LENGTH) {
            code = (rcv_data.get(adForeignExchangeRecord.CODE)).toString().trim();
            chg = rcv_data.get(adForeignExchangeRecord.CHG);
            val = rcv_data.get(adForeignExchangeRecord.LAST);

            try {
                ch = Float.parseFloat(chg);
            } catch (Exception err) {}

            // Row codes were stored trimmed from the query, and the tick code is trimmed too
            // before the case-insensitive comparison.
            for (i = 0; i < a_forex_adapter.getCount(); i++) {
                if ((((ForExList)(a_forex_adapter.forExItems.get(i))).code).getText().toString().compareToIgnoreCase(code) == 0) {
                    if (code.compareToIgnoreCase("USD - JPY") == 0) {
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).val.setText(adGlobal.format_text.DigitGrouping(val, 2, false, false));
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).chg.setText(adGlobal.format_text.DigitGrouping(chg, 2, true, false));
                    } else if (code.compareToIgnoreCase("USD - IDR") == 0) {
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).val.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).chg.setText(adGlobal.format_text.DigitGrouping(chg, 2, true, false));
                    } else {
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).val.setText(adGlobal.format_text.DigitGrouping(val, 4, false, false));
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).chg.setText(adGlobal.format_text.DigitGrouping(chg, 4, true, false));
                    }
                    // As with the indices, a zero change keeps the arrow that was already shown.
                    if (ch > 0F) {
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).udf.setBackgroundResource(R.drawable.greenarrow);
                    } else if (ch < 0F) {
                        ((ForExList)(a_forex_adapter.forExItems.get(i))).udf.setBackgroundResource(R.drawable.redarrow);
                    }
                }
            }
        }
    }

    /**
     * Adds one live trade to the running totals, then refreshes the labels; records shorter than
     * LENGTH or not headed 'B' are ignored.
     */
    private void ProcessTradeMessage(ArrayList<String> rcv_data)
    {
        int    len = rcv_data.size();
        String bt;
        String st;
        String nrd;
        long   price = 0L;
        long   vol = 0L;
        long   val = 0L;
        String w;

        if (len < adTradeRecord.LENGTH) {
            return;
        }
        if (rcv_data.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0) != 'B') {
            return;
        }

        bt = rcv_data.get(adTradeRecord.BUY_TYPE);
        st = rcv_data.get(adTradeRecord.SELL_TYPE);
        nrd = rcv_data.get(adTradeRecord.BOARD);
        try {
            price = Long.parseLong(rcv_data.get(adTradeRecord.PRICE));
            vol = Long.parseLong(rcv_data.get(adTradeRecord.VOL));
            // Value is price times volume; a parse failure leaves the value 0, so the trade adds
            // nothing, or adds only volume if the price parsed and the volume did not.
            val = price * vol;
        } catch (Exception err) {}

        // Buy and sell sides are counted separately, so a trade at price 1000 and volume 500 with
        // buy type "F" and sell type "D" adds 500000 to slot 1's buys and slot 0's sells; the
        // shown total rises by 1000000 / 2 = 500000.
        if (a_fdbs_flag) {
            if (bt.compareTo("D") == 0) {
                a_mval[0].bval += val;
                a_mval[0].bvol += vol;
            }
            if (st.compareTo("D") == 0) {
                a_mval[0].sval += val;
                a_mval[0].svol += vol;
            }
            if (bt.compareTo("F") == 0) {
                a_mval[1].bval += val;
                a_mval[1].bvol += vol;
            }
            if (st.compareTo("F") == 0) {
                a_mval[1].sval += val;
                a_mval[1].svol += vol;
            }

            CalculateFDBuySell();
        }

        if (a_ms_flag) {
            // Board codes compare ignoring case, as the "RG" summary record does.
            if (nrd.compareToIgnoreCase("RG") == 0){
                a_reg_val += val;

                if (a_rval != null) {
                    w = adGlobal.format_text.DigitGrouping(String.valueOf(a_reg_val), 0, false, true);
                    a_rval.setText(w);
                }
            }
        }
    }

    /**
     * Waits for the service and login, then registers every subscription and query for this
     * screen.
     */
    private class JoinToService extends Thread {

        @Override
        public void run()
        {
            int count = 0;
            boolean status = false;
            adBaseActivity act = null;

            // Checks once per second: it stops if the activity is gone or the application's exit
            // flag is set, and after about 121 seconds it gives up waiting and goes on to fetch
            // the service anyway.
            while (true) {
                act = (adBaseActivity)getActivity();
                if (act == null) {
                    return;
                }
                if (act.GetServiceStatus()) {
                    break;
                }
                if (((adMainApplication)act.getApplication()).exit_flag) {
                    return;
                }
                if (count > 120) {
                    break;
                }
                try {
                    sleep(1000);
                    count++;
                } catch (InterruptedException err) {}
            }

            // A null service ends the thread without registering anything.
            a_main_service = act.GetMainService();
            if (a_main_service != null) {
                try {
                    count = 0;
                    // Polls login every 2 seconds and gives up after 120 tries, about 240 seconds,
                    // without registering.
                    while (true) {
                        status = a_main_service.GetUserLoginStatus();
                        if (status) {
                            break;
                        }
                        if (((adMainApplication)getActivity().getApplication()).exit_flag) {
                            return;
                        }
                        sleep(2000);
                        count++;
                        if (count >= 120) {
                            return;
                        }
                    }
                    // Locks the fragment, which onStop also locks, and registers only if this
                    // thread is still the current one, so a stopped or replaced start subscribes
                    // nothing.
                    synchronized (adHomeScreenFragment.this) {
                    if (status && a_join_thread == this) {
                        /* JCI */
                        if (a_jci_id != 0) {
                            a_main_service.RemoveCommand(a_jci_id);
                            a_jci_id = 0;
                        }
                        a_jci_id = a_main_service.RequestCommand(a_message, JCI, null);

                        /* Regional Index */
                        if (a_regidx_id != 0) {
                            a_main_service.RemoveCommand(a_regidx_id);
                            a_regidx_id = 0;
                        }
                        a_regidx_id = a_main_service.RequestCommand(a_message, REGIONAL_INDEX, null);

                        /* Foreign Exchange */
                        if (a_forex_id != 0) {
                            a_main_service.RemoveCommand(a_forex_id);
                            a_forex_id = 0;
                        }
                        a_forex_id = a_main_service.RequestCommand(a_message, FOREIGN_EXCHANGE, null);

                        /* Live Trade */
                        ArrayList<String> filter = new ArrayList<String>();
                        // A single "*" entry asks for trades of every kind.
                        filter.add("*");
                        a_lt_id = a_main_service.RegisterLiveTradeMessage(a_message, (List<String>)filter);

                        // The queries share the callback, and each response comes back as 'G'
                        // records routed by command character in BroadcastMessage.
                        a_main_service.RequestQuery(a_message, 3, null);

                        a_main_service.RequestQuery(a_message, 4, null);

                        a_main_service.RequestQuery(a_message, 6, null);

                        a_main_service.RequestQuery(a_message, 7, null);

                        /* Today's query, filtered by date */
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        long time = System.currentTimeMillis();
                        // Today's date comes from the device clock and default time zone,
                        // formatted as yyyy-MM-dd, in a list of its own: the live trade manager
                        // keeps the list registered above to unregister by.
                        String today = sdf.format(time);
                        filter = new ArrayList<String>();
                        filter.add(today);
                        a_main_service.RequestQuery(a_message, 5, (List<String>)filter);
                    }
                    }
                } catch (Exception err) {}
            }
        }
    }

    /**
     * Running buy and sell totals for one trade type; the value fields feed CalculateFDBuySell,
     * and the type is stored from the query record.
     */
    private class MValue
    {
        String type;
        long   bval;
        long   bvol;
        long   sval;
        long   svol;
    }

    /**
     * Draws the intraday index: a frame, dashed grid lines with price labels, a bar from the
     * previous close to each point, and the previous close as a baseline.
     */
    private class ChartView extends View {
        private Paint a_paint;
        /**
         * Pixel sizes: LBORDER leaves room on the left for the price labels, DBORDER is the frame
         * inset on the other sides, and PADDING keeps lines off the frame.
         */
        private float WIDTH = 0F;
        private float HEIGHT = 0F;
        private float LBORDER = 40F;
        private float DBORDER = 2F;
        private float MAX_WIDTH = 0F;
        private float MAX_HEIGHT = 0F;
        private float PADDING = 2F;
        private DashPathEffect a_dpf;

        public ChartView(Context context) {
            super(context);
            a_paint = new Paint();
            // Dashes of 2 pixels on and 2 off, used for both sets of grid lines.
            a_dpf = new DashPathEffect(new float[] {2, 2, 2, 2}, 4);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Sizes are read on every draw, so the scale follows any layout change; nothing is
            // drawn until the history query has finished.
            WIDTH = getWidth();
            HEIGHT = getHeight();
            MAX_WIDTH = (WIDTH - LBORDER - DBORDER);
            MAX_HEIGHT = (HEIGHT - 2 * DBORDER);

            if (a_jci_flag) {
                DrawFrame(canvas);
                DrawHorizontalGridLine(canvas);
                DrawVerticalGridLine(canvas);
                DrawJCI(canvas);
            }
        }

        private void DrawFrame(Canvas canvas)
        {
            float w = WIDTH;
            float h = HEIGHT;
            float db = DBORDER;
            float lb = LBORDER;
            Paint p = a_paint;

            p.setColor(Color.GRAY);
            p.setStrokeWidth(1F);
            p.setPathEffect(null);
            // The frame runs from (LBORDER, DBORDER) to (width - DBORDER, height - DBORDER).
            canvas.drawLine(lb, db, w - db, db, p);      /* Top */
            canvas.drawLine(w - db, db, w - db, h - db, p);  /* Right */
            canvas.drawLine(w - db, h - db, lb, h - db, p);  /* Bottom */
            canvas.drawLine(lb, h - db, lb, db, p);      /* Left */
        }

        private void DrawJCI(Canvas canvas)
        {
            Paint p = a_paint;
            float x0, x1;
            float y0, y1;
            JCIData jci;

            p.setStrokeWidth(1F);
            p.setPathEffect(null);

            // One colour is used at the baseline, another above it and another below it, chosen
            // per point from its index against the previous close.
            p.setColor(-870393);
            y0 = ConvertJCIToY(a_jci_prev);
            for (int i = 0; i < a_chart_data.size(); i++) {
                jci = a_chart_data.get(i);
                if (jci != null) {
                    x0 = ConvertTimeToX(jci.time);
                    y1 = ConvertJCIToY(jci.index);
                    if (jci.index > a_jci_prev) {
                        p.setColor(-16746496);
                    } else if (jci.index < a_jci_prev) {
                        p.setColor(-1703936);
                    } else {
                        p.setColor(-870393);
                    }
                    // Each point is a vertical bar from the baseline to its value at that point's
                    // time, so the area between the line and the previous close is filled in.
                    canvas.drawLine(x0, y0, x0, y1, p);
                }
            }

            // The baseline is drawn last, over the bars, from the left to the right edge of the
            // plot.
            x0 = LBORDER + PADDING;
            x1 = WIDTH - DBORDER - PADDING;
            p.setColor(-870393);
            y0 = ConvertJCIToY(a_jci_prev);
            canvas.drawLine(x0, y0, x1, y0, p);
        }

        private void DrawVerticalGridLine(Canvas canvas)
        {
            float x0, x1, x2;
            float y0, y1;
            Paint p = a_paint;

            p.setColor(Color.GRAY);
            // A stroke width of 0 draws hairlines.
            p.setStrokeWidth(0F);
            p.setPathEffect(a_dpf);

            x0 = LBORDER + PADDING;
            // The middle line is at half of MAX_WIDTH from LBORDER, without PADDING, unlike the
            // two edge lines.
            x1 = MAX_WIDTH / 2F + LBORDER;
            x2 = WIDTH - DBORDER - PADDING;
            y0 = DBORDER;
            y1 = HEIGHT - DBORDER;

            canvas.drawLine(x0, y0, x0, y1, p);
            canvas.drawLine(x1, y0, x1, y1, p);
            canvas.drawLine(x2, y0, x2, y1, p);
        }

        /**
         * Picks a label step from the high-low range, then draws a dashed line and a coloured
         * price label at each multiple of that step inside the range.
         */
        private void DrawHorizontalGridLine(Canvas canvas)
        {
            Paint p = a_paint;
            float x0, x1;
            float y1;
            float y;
            float delta;
            int dlt;
            int incr;

            p.setStrokeWidth(0F);

            x0 = LBORDER + PADDING;
            x1 = WIDTH - DBORDER - PADDING;
            delta = a_jci_hi - a_jci_low;
            // Ranges under 10 step by 2, under 50 by 2 for each full 10, and anything larger by
            // 20.
            if (delta < 10) {
                incr = 2;
            } else if (delta < 20) {
                incr = 4;
            } else if (delta < 30) {
                incr = 6;
            } else if (delta < 40) {
                incr = 8;
            } else if (delta < 50) {
                incr = 10;
            } else {
                incr = 20;
            }
            // Worked case: low 6980, high 7050 gives range 70, step 20, and round(3.5) = 4, so the
            // loop runs 5 times; y starts at round(349) * 20 = 6980, draws 6980, 7000, 7020 and
            // 7040, and the fifth pass at 7060 draws nothing.
            dlt = Math.round(delta / incr);
            y = (float)Math.round(a_jci_low / incr) * incr;
            p.setPathEffect(null);
            for (int i = 0; i <= dlt; i++) {
                // A start rounded below the low uses a pass to step up, and a value at or above
                // the high leaves the pass unused, so a line may be skipped near the top.
                if (y < a_jci_low) {
                    y += incr;
                } else if (y < a_jci_hi) {
                    y1 = ConvertJCIToY(y);

                    p.setPathEffect(a_dpf);
                    p.setColor(Color.GRAY);
                    canvas.drawLine(x0, y1, x1, y1, p);

                    // Reset clears the dash effect before the label is drawn; the other draw
                    // methods set their own stroke and effect.
                    p.reset();

                    if (y > a_jci_prev) {
                        p.setColor(-12995254);
                    } else if (y < a_jci_prev) {
                        p.setColor(-1048536);
                    } else {
                        p.setColor(-870393);
                    }

                    String val = adGlobal.format_text.DigitGrouping(String.valueOf(y), 0, false, false);
                    p.setTypeface(adGlobal.type_face);
                    p.setTextSize(9F);
                    p.setTextAlign(Paint.Align.RIGHT);
                    // Labels are right-aligned just left of the plot and shifted 5 pixels down to
                    // sit on their line.
                    canvas.drawText(val, LBORDER - PADDING, y1 + 5F, p);
                    y += incr;
                }
            }
        }

        private float ConvertTimeToX(int tm)
        {
            // Scales the trading-time offset across the plot width inside the padding; with width
            // 340, MAX_WIDTH is 298, and 12600 of 20700 seconds maps to about 0.6087 * 294 + 42 =
            // 221.
            return (float)tm / a_max_time * (MAX_WIDTH - 2 * PADDING) + LBORDER + PADDING;
        }

        private float ConvertJCIToY(float jci)
        {
            // Maps the low to the bottom and the high to the top of the padded plot; with height
            // 104, low 6980 and high 7050, the value 7000 gives 96 - (20 / 70) * 96 + 4 = 72.6.
            return MAX_HEIGHT - (PADDING * 2) - ((jci - a_jci_low) / (a_jci_hi - a_jci_low) * (MAX_HEIGHT - (PADDING * 2))) + DBORDER + PADDING;
        }
    }

    /**
     * One exchange-rate row: it inflates its own view once and keeps its child views, so later
     * ticks can write to them directly.
     */
    private class ForExList
    {
        private View view;
        private TextView code;
        private TextView val;
        private ImageView udf;
        private TextView chg;

        public ForExList()
        {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.currencies_list, null);
            code = (TextView)view.findViewById(R.id.TV_CL_CODE);
            val = (TextView)view.findViewById(R.id.TV_CL_VAL);
            udf = (ImageView)view.findViewById(R.id.IV_CL_UP_DOWN_FLAT);
            chg = (TextView)view.findViewById(R.id.TV_CL_CHG);
        }

        public View GetView()
        {
            return view;
        }
    }

    private class ForExAdapter extends BaseAdapter {
        private ArrayList<ForExList> forExItems = new ArrayList<ForExList>();

        @Override
        public int getCount() {
            return forExItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return forExItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Returns the row's own view and ignores convertView, so each row keeps its view and
         * direct text updates stay visible.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return forExItems.get(pos).GetView();
        }

        /**
         * Appends and schedules a refresh of both grids on the UI thread.
         */
        private void AddForEx(ForExList item)
        {
            forExItems.add(item);
            getActivity().runOnUiThread(a_update_adapter);
        }
    }

    /**
     * One regional index row, built like ForExList with its own inflated view and kept child
     * views.
     */
    private class RegIdxList
    {
        private View view;
        private TextView code;
        private TextView desc;
        private TextView val;
        private ImageView udf;
        private TextView chg;
        private TextView pchg;

        public RegIdxList()
        {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.indices_list, null);
            code = (TextView)view.findViewById(R.id.TV_IL_CODE);
            desc = (TextView)view.findViewById(R.id.TV_IL_DESC);
            val = (TextView)view.findViewById(R.id.TV_IL_VAL);
            udf = (ImageView)view.findViewById(R.id.IV_IL_UP_DOWN_FLAT);
            chg = (TextView)view.findViewById(R.id.TV_IL_CHG);
            pchg = (TextView)view.findViewById(R.id.TV_IL_PCHG);
        }

        public View GetView()
        {
            return view;
        }
    }

    private class RegIdxAdapter  extends BaseAdapter {
        private ArrayList<RegIdxList> regIdxItems = new ArrayList<RegIdxList>();

        public RegIdxAdapter() {}

        @Override
        public int getCount() {
            return regIdxItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return regIdxItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return regIdxItems.get(pos).GetView();
        }

        /**
         * An index of -1 appends, and any other value inserts at that position and shifts the
         * later rows.
         */
        private void AddRegIdx(int index, RegIdxList item)
        {
            if (index == -1) {
                regIdxItems.add(item);
            } else {
                regIdxItems.add(index, item);
            }
            getActivity().runOnUiThread(a_update_adapter);
        }

        /**
         * Replaces a row in place; the index must already exist, which the 14 placeholders
         * guarantee for slots 0 to 13.
         */
        private void SetRegIdx(int index, RegIdxList item)
        {
            regIdxItems.set(index, item);
            getActivity().runOnUiThread(a_update_adapter);
        }
    }
}
