/*
 * Screen for amending or withdrawing one existing order, with a live order book for that order's
 * stock. SetParameter must run before onCreateView, which picks the buy or sell layout from the
 * order type, fills in the original order and builds ten order book rows. onStart launches
 * JoinToService, which waits for the service, loads the accounts into the spinner on the UI thread
 * and subscribes to the stock through CommandHandler on the main looper. BroadcastMessage routes
 * service message lists to InitData, OrderData or TradeData, which merge price levels into the
 * sorted a_bodv list before DisplayData redraws the rows. Confirming Amend or Withdraw starts a
 * sender thread and swaps this fragment for the placed/matched order list.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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

/**
 * The a_p* fields hold the order passed to SetParameter, and the a_* view fields are bound in
 * onCreateView; the listeners, handlers and threads below all read these shared fields.
 */
public class adOrderAmendWithdrawFragment extends adBaseOrderFragment {
    /**
     * Message "what" codes that CommandHandler switches on, one for subscribing to a stock's order
     * book and one for unsubscribing.
     */
    private final static int ID_COMMAND_REGISTER_STOCK = 0x210001;
    private final static int ID_COMMAND_UNREGISTER_STOCK = 0x210002;

    /**
     * Re-fetched from the activity by JoinToService, CommandHandler and both sender threads before
     * use, so onStop works with whichever reference was stored last.
     */
    private adMainService a_main_service;
    /**
     * Stays -1 until SetParameter runs; only BID_CMD or OFFER_CMD lets onCreateView build a view,
     * and any other value makes it return null.
     */
    private int a_ptype = -1;
    private String a_pcode = "";
    private String a_pprice = "";
    private String a_popen = "";
    /**
     * Sent as the first element of both the amend and the withdraw request lists.
     */
    private String a_prellid = "";
    /**
     * Used only by SendAmend, as the base from which the cut in open quantity is subtracted.
     */
    private long a_prels = -1;
    /**
     * Bound by id in onCreateView and left null when the chosen layout lacks that id, which is why
     * each use checks for null first.
     */
    private TextView a_acc_name, a_code, a_name, a_oprice, a_oqty, a_oval, a_nval;
    private EditText a_nprice, a_nqty;
    private ImageButton a_withdraw, a_amend;
    private Spinner a_acc_code;
    /**
     * Shared by the withdraw and amend buttons and by the price cells of every order book row, so
     * it switches on the clicked view's id.
     */
    private View.OnClickListener a_click = new View.OnClickListener() {
        public void onClick(View v) {
            // The container id is required for the fragment swap after confirmation, so a click is
            // ignored while no id has been set (-1).
            final int fid = GetFragmentID();
            if (fid == -1) {
                return;
            }
            switch (v.getId()) {
                case R.id.IB_OAWL_WITHDRAW:
                    final String wcode = a_code.getText().toString().trim();
                    AlertDialog.Builder wadb = new AlertDialog.Builder(getActivity());
                    String wmsg = "Are you sure to withdraw (" + wcode + ")?";
                    wadb.setMessage(wmsg);
                    // Only the Yes or No button can close the dialog, not Back or a touch outside
                    // it.
                    wadb.setCancelable(false);
                    wadb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            // The withdraw request runs on its own thread, so this handler returns
                            // at once and the swap below proceeds while the request is still in
                            // flight.
                            new SendWithdraw().start();
                            adOrderPlacedMatchedFragment opmf = new adOrderPlacedMatchedFragment();
                            if (opmf != null) {
                                opmf.SetFragmentID(fid);
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                // The placed/matched list replaces this fragment in the same
                                // container, and because the swap is on the back stack, Back
                                // returns to this screen.
                                ft.replace(fid, opmf);
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        }
                    });
                    wadb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            di.cancel();
                        }
                    });
                    AlertDialog wad = wadb.create();
                    wad.show();
                    break;
                case R.id.IB_OAWL_AMEND:
                    final String acode = a_code.getText().toString().trim();
                    AlertDialog.Builder aadb = new AlertDialog.Builder(getActivity());
                    String amsg = "Are you sure to amend (" + acode + ")?";
                    aadb.setMessage(amsg);
                    aadb.setCancelable(false);
                    aadb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            // SendAmend reads the new price and quantity fields from its own
                            // thread, which starts here before the fragment is swapped out.
                            new SendAmend().start();
                            adOrderPlacedMatchedFragment opmf = new adOrderPlacedMatchedFragment();
                            if (opmf != null) {
                                opmf.SetFragmentID(fid);
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(fid, opmf);
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        }
                    });
                    aadb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            di.cancel();
                        }
                    });
                    AlertDialog aad = aadb.create();
                    aad.show();
                    break;
                // Tapping a bid or offer price in the book copies that price into the new price
                // field and refreshes the new value.
                case R.id.TV_OBL_BPRICE:
                case R.id.TV_OBL_OPRICE:
                    GetStockPrice(v);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Recomputes the new value for every key event in either field, both key down and key up.
     * Enter in the quantity field drops focus, which lets a_focus regroup the digits. Returning
     * false leaves the key to the EditText itself.
     */
    private View.OnKeyListener a_key = new View.OnKeyListener() {
        public boolean onKey(View v, int kc, KeyEvent ev) {
            if (v == a_nprice || v == a_nqty) {
                CalculateValue();
            }
            if (v == a_nqty && kc == KeyEvent.KEYCODE_ENTER) {
                a_nqty.clearFocus();
            }
            return false;
        }
    };
    /**
     * On focus, the commas are stripped and the whole text is selected so that typing replaces it;
     * on losing focus, the text is regrouped with DigitGrouping. For example, "1,250" becomes
     * "1250", fully selected, while the field is being edited.
     */
    private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hf) {
            if (v == a_nprice) {
                String price = a_nprice.getText().toString().trim().replaceAll(",", "");
                if (hf) {
                    a_nprice.setText(price);
                    a_nprice.setSelection(0, price.length());
                }
                else {
                    a_nprice.setText(adGlobal.format_text.DigitGrouping(price, 0, false, false));
                }
                return;
            }
            if (v == a_nqty) {
                String qty = a_nqty.getText().toString().trim().replaceAll(",", "");
                if (hf) {
                    a_nqty.setText(qty);
                    a_nqty.setSelection(0, qty.length());
                }
                else {
                    a_nqty.setText(adGlobal.format_text.DigitGrouping(qty, 0, false, false));
                }
            }
        }
    };

    /**
     * One account from GetAccountList, filled from elements 0 to 3 in the order no, type, name,
     * id; this screen reads only no and name.
     */
    final class AccountData {
        String no;
        String type;
        String name;
        String id;
    }

    /**
     * Filled by the JoinToService thread and then read by a_update_account on the UI thread.
     */
    private ArrayList<AccountData> a_account_list = new ArrayList<>();

    /**
     * Rebuilds the account spinner from the account numbers and shows the first account's name.
     * With more than one account and a non-empty application acc_code, the spinner moves to the
     * number matching acc_code, ignoring case. If several numbers match, the last one wins. The
     * name text is not updated to follow the selection.
     */
    private Runnable a_update_account = new Runnable() {
        public void run() {
            int sz = a_account_list.size();
            String[] s = new String[sz];
            int i;

            for (i = 0; i < sz; i++) {
                AccountData ad = a_account_list.get(i);
                s[i] = ad.no;
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, s);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            if (a_acc_code != null) {
                a_acc_code.setAdapter(aa);
            }
            if (a_acc_name != null && sz > 0) {
                AccountData ad = a_account_list.get(0);
                a_acc_name.setText(ad.name);
            }

            if (sz > 1) {
                String acc_code = ((adMainApplication) getActivity().getApplication()).acc_code;

                if (acc_code.compareToIgnoreCase("") != 0) {
                    for (i = 0; i < sz; i++) {
                        AccountData ad = a_account_list.get(i);
                        String ac = ad.no;
                        if (acc_code.compareToIgnoreCase(ac) == 0) {
                            a_acc_code.setSelection(i);
                        }
                    }
                }
            }
        }
    };

    /**
     * Bound to the main looper, so the lists it receives are handled on the UI thread.
     */
    private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());


    /**
     * Binder callback invoked by the service on a binder thread. The list is cast to ArrayList and
     * handed to the main-thread handler rather than processed here.
     */
    private adMessageService a_message = new adMessageService.Stub() {
        public void MessageCallback(List<String> l) throws RemoteException {
            a_message_handler.PostMessage((ArrayList<String>) l);
        }
    };

    /**
     * The code last sent for registration, kept so that the next HandleRegisterStock knows to
     * unregister it first.
     */
    private String a_stock = "";
    /**
     * Subscription id returned by RegisterOrderBookMessage, or -1 when there is no active
     * subscription.
     */
    private int a_id = -1;
    private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

    /**
     * Carries out register and unregister on the main looper. A command that arrives while the
     * activity reports the service as not ready is dropped, with no retry.
     */
    private class CommandHandler extends Handler {
        CommandHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message m) {
            if (((adBaseActivity) getActivity()).GetServiceStatus()) {
                a_main_service = ((adBaseActivity) getActivity()).GetMainService();
                switch (m.what) {
                    case ID_COMMAND_REGISTER_STOCK:
                        try {
                            if (a_main_service != null && a_main_service.GetUserLoginStatus()) {
                                // a_stock is recorded even if the registration call below then
                                // throws.
                                a_stock = m.obj.toString().trim();
                                a_id = a_main_service.RegisterOrderBookMessage(a_message, m.obj.toString());
                            }
                        }
                        catch (Exception e) {}
                        break;
                    case ID_COMMAND_UNREGISTER_STOCK:
                        try {
                            // Unsubscribing uses the stored a_id rather than the code in m.obj,
                            // and a_id is left unchanged here until the next registration replaces
                            // it.
                            if (a_main_service != null && a_main_service.GetUserLoginStatus() && a_id != -1) {
                                a_main_service.UnRegisterOrderBookMessage(a_id);
                            }
                        }
                        catch (Exception e) {}
                        break;
                    default:
                        super.handleMessage(m);
                        break;
                }
            }
        }

        public void RegisterStock(String stock) {
            Message m = obtainMessage(ID_COMMAND_REGISTER_STOCK, stock);
            sendMessage(m);
        }

        public void UnRegisterStock(String stock) {
            Message m = obtainMessage(ID_COMMAND_UNREGISTER_STOCK, stock);
            sendMessage(m);
        }
    }

    /**
     * One order book row, inflated from order_book_list_v2. Its bid and offer price cells share
     * a_click, so tapping a price fills the new price field.
     */
    private class OBookList {
        private View v;
        private TextView bvol, bprice, oprice, ovol;

        OBookList() {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.order_book_list_v2, null);
            bvol = (TextView) v.findViewById(R.id.TV_OBL_BVOL);
            bprice = (TextView) v.findViewById(R.id.TV_OBL_BPRICE);
            bprice.setOnClickListener(a_click);
            oprice = (TextView) v.findViewById(R.id.TV_OBL_OPRICE);
            oprice.setOnClickListener(a_click);
            ovol = (TextView) v.findViewById(R.id.TV_OBL_OVOL);
        }

        private View GetView() {
            return v;
        }
    }

    /**
     * Holds the row objects and returns each row's own view, ignoring the recycled view argument.
     * getItem and getItemId carry no data.
     */
    private class OBookAdapter extends BaseAdapter {
        private ArrayList<OBookList> al;

        OBookAdapter() {
            al = new ArrayList<>();
        }

        public int getCount() {
            return al.size();
        }

        public Object getItem(int p) {
            return null;
        }

        public long getItemId(int p) {
            return 0;
        }

        public View getView(int p, View cv, ViewGroup vg) {
            OBookList obl = al.get(p);
            return obl.GetView();
        }

        /**
         * The adapter is refreshed on the UI thread after each row is added, so rows can be added
         * from any thread.
         */
        private void AddOrderBook(OBookList obl) {
            al.add(obl);
            getActivity().runOnUiThread(a_update_adapter);
        }
    }

    private OBookAdapter a_obook_adapter = new OBookAdapter();
    private Runnable a_update_adapter = new Runnable() {
        public void run() {
            a_obook_adapter.notifyDataSetChanged();
        }
    };

    /**
     * These serve both as a_ptype values (buy or sell layout) and as the side selector for
     * AddOrUpdateData.
     */
    private final int BID_CMD = 0;
    private final int OFFER_CMD = 1;
    /**
     * Reference prices that DisplayData compares each level against to choose text colours and
     * tints; all four start at 0.
     */
    private int a_lastp = 0;
    private int a_prevp = 0;
    private int a_highestp = 0;
    private int a_lowestp = 0;
    /**
     * One price level. a_bodv keeps these sorted by ascending price with one entry per price, and
     * volumes are in lots, meaning the raw figure divided by adGlobal.LOT.
     */
    private class adBidOfferData {
        int price;
        long bid_vol;
        long offer_vol;
    }
    private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();

    /**
     * Command codes passed to RequestCommand for the amend and withdraw requests.
     */
    private final int AMEND = 2;
    private final int WITHDRAW = 4;

    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle savedInstanceState) {
        View v = null;

        if (a_ptype == BID_CMD) {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.amend_withdraw_buy_layout, null);
        }
        else if (a_ptype == OFFER_CMD) {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.amend_withdraw_sell_layout, null);
        }
        else {
            return null;
        }

        // The account stub is inflated into the view that holds the account name and the account
        // spinner.
        ViewStub vs = (ViewStub) v.findViewById(R.id.VS_OAWL_ACCOUNT);
        View avs = vs.inflate();
        a_acc_name = (TextView) avs.findViewById(R.id.TV_AMB_ACC_NAME);
        a_acc_code = (Spinner) avs.findViewById(R.id.S_AMB_ACC_CODE);

        InitTabBar(v, R.id.VS_OAWL_TAB_BAR);
        InitMenuBar(v, R.id.VS_OAWL_DEFAULT_MENU);
        SetTabBackground(0x2200016);

        a_code = (TextView) v.findViewById(R.id.TV_OAWL_CODE);
        if (a_code != null) {
            a_code.setText(a_pcode);
        }

        a_name = (TextView) v.findViewById(R.id.TV_OAWL_NAME);
        if (a_name != null) {
            a_name.setText(((adBaseActivity) getActivity()).GetStockName(a_pcode));
        }

        a_oprice = (TextView) v.findViewById(R.id.TV_OAWL_OPRICE);
        if (a_oprice != null) {
            a_oprice.setText(a_pprice);
        }

        a_oqty = (TextView) v.findViewById(R.id.TV_OAWL_OQTY);
        if (a_oqty != null) {
            a_oqty.setText(a_popen);
        }

        // Computed once for the original order. Since the new price and quantity fields start as
        // copies of the original ones, the same figure also seeds the new value.
        long val = 0;

        a_oval = (TextView) v.findViewById(R.id.TV_OAWL_OVAL);
        if (a_oval != null) {
            // a_pprice and a_popen must parse as longs once commas are removed, because nothing
            // here catches the failure. For example, price "1,500" with open "10" gives 1500 * 10
            // * adGlobal.LOT.
            long p = Long.parseLong(a_pprice.trim().replaceAll(",", ""));
            long qty = Long.parseLong(a_popen.trim().replaceAll(",", ""));
            val = p * qty * adGlobal.LOT;
            a_oval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false));
        }

        a_nprice = (EditText) v.findViewById(R.id.ET_OAWL_NPRICE);
        if (a_nprice != null) {
            a_nprice.setText(a_pprice);
            a_nprice.setOnKeyListener(a_key);
            a_nprice.setOnFocusChangeListener(a_focus);
        }

        a_nqty = (EditText) v.findViewById(R.id.ET_OAWL_NQTY);
        if (a_nqty != null) {
            a_nqty.setText(a_popen);
            a_nqty.setOnKeyListener(a_key);
            a_nqty.setOnFocusChangeListener(a_focus);
        }

        a_nval = (TextView) v.findViewById(R.id.TV_OAWL_NVAL);
        if (a_nval != null) {
            a_nval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false));
        }

        a_withdraw = (ImageButton) v.findViewById(R.id.IB_OAWL_WITHDRAW);
        if (a_withdraw != null) {
            a_withdraw.setOnClickListener(a_click);
        }

        a_amend = (ImageButton) v.findViewById(R.id.IB_OAWL_AMEND);
        if (a_amend != null) {
            a_amend.setOnClickListener(a_click);
        }

        ListView lv = (ListView) v.findViewById(R.id.LV_OBL_ORDER_BOOK);
        if (lv != null) {
            lv.setAdapter(a_obook_adapter);
        }

        // DisplayData reads rows 0 to 9 by index, so these ten rows must exist before the first
        // order book message arrives. Rows of an earlier view are dropped first.
        a_obook_adapter.al.clear();
        // Runs each time the view is created, and each added row posts an adapter refresh to the
        // UI thread.
        for (int i = 0; i < 10; i++) {
            a_obook_adapter.AddOrderBook(new OBookList());
        }

        return v;
    }

    /**
     * Must be called before onCreateView. The price and open quantity may include grouping commas,
     * since every reader strips them before parsing.
     */
    public void SetParameter(int type, String rellid, String code, String price, long rels, String open) {
        a_ptype = type;
        a_prellid = rellid;
        a_pcode = code;
        a_pprice = price;
        a_prels = rels;
        a_popen = open;
    }

    /**
     * The tapped cell's text is copied with its grouping commas; CalculateValue strips them before
     * parsing.
     */
    private void GetStockPrice(View v) {
        String p = ((TextView) v).getText().toString().trim();

        if (a_nprice != null) {
            a_nprice.setText(p);
            CalculateValue();
        }
    }

    /**
     * A field that is missing or does not parse counts as 0, which makes the new value 0. For
     * example, price 1500 with quantity 20 gives 1500 * 20 * adGlobal.LOT.
     */
    private void CalculateValue() {
        long price = 0;
        long nqty = 0;

        if (a_nprice != null) {
            try {
                price = Long.parseLong(a_nprice.getText().toString().trim().replaceAll(",", ""));
            }
            catch (Exception e) {}
        }

        if (a_nqty != null) {
            try {
                nqty = Long.parseLong(a_nqty.getText().toString().trim().replaceAll(",", ""));
            }
            catch (Exception e) {}
        }

        long val = price * nqty * adGlobal.LOT;

        if (a_nval != null) {
            String s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false);
            a_nval.setText(s);
        }
    }

    /**
     * A new JoinToService thread starts each time the fragment starts, so the accounts and the
     * subscription are reloaded after every stop.
     */
    public void onStart() {
        super.onStart();
        new JoinToService().start();
    }

    /**
     * Unsubscribes by calling the service directly, not through CommandHandler, and resets a_id.
     * a_stock is kept, so the unregister that the next HandleRegisterStock queues is skipped by
     * CommandHandler because a_id is -1.
     */
    public void onStop() {
        super.onStop();
        if (a_id != -1 && a_main_service != null) {
            try {
                a_main_service.UnRegisterOrderBookMessage(a_id);
            }
            catch (Exception e) {}
            a_id = -1;
        }
    }

    /*
     * Signal to adMainService on stock code that want to monitor.
     */
    private void HandleRegisterStock(String stock) {
        // Both commands go to the same handler, so the old subscription is dropped before the new
        // one is made; a_id then holds the new subscription id.
        if (a_stock.compareToIgnoreCase("") != 0) {
            a_command_handler.UnRegisterStock(a_stock);
        }
        a_command_handler.RegisterStock(stock);
    }

    /*
     * Handle message from adMainService.
     */
    protected void BroadcastMessage(ArrayList<String> al) {
        // Lists with fewer than 3 elements are ignored. Only command 'C' is handled, and its
        // sub-command picks bid order (B), offer order (S), snapshot (I) or trade (T).
        if (al.size() >= 3) {
            char cmd = al.get(0).charAt(0);
            char sub_cmd;

            switch (cmd) {
                case 'C':
                    sub_cmd = al.get(adOrderBookRecord.SUB_CMD).toString().charAt(0);

                    switch (sub_cmd) {
                        case 'B':
                            OrderData(al, BID_CMD);
                            break;
                        case 'I':
                            InitData(al);
                            break;
                        case 'S':
                            OrderData(al, OFFER_CMD);
                            break;
                        case 'T':
                            TradeData(al);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a full book snapshot that must start with "B" at DATA. Each level takes five
     * elements from index i, with the price at i+1 and the volume at i+3 (divided by LOT). An "S"
     * element switches to the offer side and gives the best offer at i+2, with its first level
     * starting one element later. The best bid is read at DATA+2, which is the price of the first
     * bid level.
     */
    private void InitData(ArrayList<String> al) {
        int size = al.size();
        boolean bflag = true;
        int bbp = 0;
        int bop = 0;
        long vol = 0;
        int price = 0;
        int i;

        if (size < adOrderBookInitRecord.LENGTH) {
            return;
        }

        if (al.get(adOrderBookInitRecord.DATA).compareTo("B") != 0) {
            return;
        }

        try {
            bbp = Integer.parseInt(al.get(adOrderBookInitRecord.DATA + 2));
        }
        catch (Exception e) {}

        // Within the loop, i advances 4 plus the loop's 1, so it moves 5 elements per level. The
        // loop stops once fewer than four elements follow the current position.
        for (i = adOrderBookInitRecord.DATA + 1; i < size; i++) {
            if (al.get(i).compareTo("S") == 0) {
                try {
                    bop = (int) Float.parseFloat(al.get(i + 2));
                }
                catch (Exception e) {}
                bflag = false;
            }
            else {
                try {
                    price = (int) Float.parseFloat(al.get(i + 1));
                    vol = (long) Double.parseDouble(al.get(i + 3)) / adGlobal.LOT;
                }
                catch (Exception e) {}
                i += 4;
                if (bflag) {
                    AddOrUpdateData(BID_CMD, price, vol);
                }
                else {
                    AddOrUpdateData(OFFER_CMD, price, vol);
                }
                if (i + 4 > size) {
                    break;
                }
            }
        }

        // With no "S" marker, bop stays 0 and DisplayData blanks the whole offer side.
        DisplayData(bbp, bop);
    }

    /**
     * Handles one order change: the level at PRICE gets the remaining LEFT volume on the given
     * side, then the best bid and best offer levels are refreshed. A parse failure on any field
     * skips every update, including the redraw.
     */
    private void OrderData(ArrayList<String> al, int cmd) {
        if (al.size() >= adOrderBookOrderRecord.LENGTH) {
            try {
                int p = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
                long qty = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
                int bbp = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
                long bbv = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
                int bop = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
                long bov = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;

                AddOrUpdateData(cmd, p, qty);
                AddOrUpdateData(BID_CMD, bbp, bbv);
                AddOrUpdateData(OFFER_CMD, bop, bov);
                DisplayData(bbp, bop);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Handles one trade by refreshing only the best bid and best offer levels. Parsing stops at
     * the first bad field, so that field and the ones after it stay 0 and are still stored and
     * displayed.
     */
    private void TradeData(ArrayList<String> al) {
        if (al.size() >= adOrderBookOrderRecord.LENGTH) {
            int bbp = 0;
            long bbv = 0;
            int bop = 0;
            long bov = 0;

            try {
                bbp = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
                bbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
                bop = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
                bov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
            }
            catch (Exception e) {}

            AddOrUpdateData(BID_CMD, bbp, bbv);
            AddOrUpdateData(OFFER_CMD, bop, bov);
            DisplayData(bbp, bop);
        }
    }

    /**
     * Keeps a_bodv ascending with one entry per price: a matching price is overwritten, a price
     * lower than some entry is inserted before it, and anything else is appended. Writing one side
     * sets the other side's volume to 0. For example, with prices [100, 105], an offer at 103
     * gives [100, 103, 105], and a later bid at 103 clears that level's offer volume. Levels with
     * zero volume are kept in the list.
     */
    private void AddOrUpdateData(int cmd, int price, long vol) {
        adBidOfferData ebod;
        adBidOfferData nbod = new adBidOfferData();
        int i;

        if (a_bodv.size() == 0) {
            switch (cmd) {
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
                default:
                    break;
            }
            a_bodv.add(nbod);
            return;
        }

        for (i = 0; i < a_bodv.size(); i++) {
            ebod = a_bodv.get(i);
            if (ebod.price == price) {
                switch (cmd) {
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
                    default:
                        break;
                }
                a_bodv.set(i, ebod);
                break;
            }
            if (ebod.price > price) {
                switch (cmd) {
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
                    default:
                        break;
                }
                a_bodv.add(i, nbod);
                break;
            }
            if (i == a_bodv.size() - 1) {
                switch (cmd) {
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
                    default:
                        break;
                }
                a_bodv.add(nbod);
                break;
            }
        }
    }

    /**
     * bbp and bop are looked up by exact price in a_bodv. A price that is not stored leaves its
     * index at -1, and that side then shows only blank rows. If bbp equals bop, both indices are
     * set.
     */
    private void DisplayData(int bbp, int bop) {
        // ibbp and ibop act as cursors into a_bodv that move from the best prices outward as the
        // ten rows are filled.
        int ibbp = -1;
        int ibop = -1;
        adBidOfferData ebod = new adBidOfferData();
        int i;
        int sz = a_bodv.size();
        TextView bpv, bp, ob, op;
        int ir, itr;

        for (i = 0; i < sz; i++) {
            ebod = a_bodv.get(i);
            if (ebod != null) {
                if (ebod.price == bbp) {
                    ibbp = i;
                }
                if (ebod.price == bop) {
                    ibop = i;
                }
            }
        }

        // Bid side: rows walk down from the best bid; empty levels are skipped without using a row.
        ir = 0;
        itr = 0;
        // For example, with levels 97 (bid 4), 98 (bid 0), 99 (bid 7) and 100 (offer 3), and bbp
        // 99: row 0 shows 99/7, level 98 is skipped, row 1 shows 97/4 and rows 2 to 9 are blanked.
        // A row missing a view still uses up one level.
        while (ir < 10) {
            bpv = a_obook_adapter.al.get(ir).bvol;
            if (bpv == null) {
                ir++;
                ibbp--;
                continue;
            }

            bp = a_obook_adapter.al.get(ir).bprice;
            if (bp == null) {
                ir++;
                ibbp--;
                continue;
            }

            // The volume cell is tinted only when the level is at a_lastp. The price text colour
            // depends on whether the price is above, below or equal to a_prevp, and the price
            // background is tinted only within the a_lowestp to a_highestp range.
            if (ibbp > -1 && bbp > 0 && ibbp < sz) {
                ebod = a_bodv.get(ibbp);
                if (ebod == null || ebod.bid_vol <= 0) {
                    ibbp--;
                    continue;
                }
                if (ebod.price == a_lastp) {
                    if (ebod.price > a_prevp) {
                        bpv.setBackgroundColor(0x3339B54A);
                    }
                    else if (ebod.price < a_prevp) {
                        bpv.setBackgroundColor(0x33F00028);
                    }
                    else {
                        bpv.setBackgroundColor(0x33F2B807);
                    }
                }
                bpv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.bid_vol), 0, false, false));
                bpv.setTextColor(0xFFC3996B);

                if (ebod.price > a_prevp) {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        bp.setBackgroundColor(0x3339B54A);
                    }
                    bp.setTextColor(0xFF39B54A);
                }
                else if (ebod.price < a_prevp) {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        bp.setBackgroundColor(0x33F00028);
                    }
                    bp.setTextColor(0xFFF00028);
                }
                else {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        bp.setBackgroundColor(0x33F2B807);
                    }
                    bp.setTextColor(0xFFF2B807);
                }
                bp.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.price), 0, false, false));
            }
            else {
                bpv.setTextColor(0xFFC3996B);
                bpv.setText("");
                bpv.setBackgroundColor(0xFF000000);
                bp.setTextColor(0xFFF2B807);
                bp.setText("");
                bp.setBackgroundColor(0xFF000000);
            }
            itr++;
            ir++;
            ibbp--;
        }

        // Offer side: rows walk up from the best offer; empty levels are skipped without using a row.
        ir = 0;
        itr = 0;
        // Mirrors the bid loop but moves upward through a_bodv from the best offer; in the example
        // above, with bop 100, row 0 shows 100/3 and the rest are blanked.
        while (ir < 10) {
            op = a_obook_adapter.al.get(ir).oprice;
            if (op == null) {
                ir++;
                ibop++;
                continue;
            }

            ob = a_obook_adapter.al.get(ir).ovol;
            if (ob == null) {
                ir++;
                ibop++;
                continue;
            }

            if (ibop > -1 && bop > 0 && ibop < sz) {
                ebod = a_bodv.get(ibop);
                if (ebod == null || ebod.offer_vol <= 0) {
                    ibop++;
                    continue;
                }
                if (ebod.price > a_prevp) {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        op.setBackgroundColor(0x3339B54A);
                    }
                    op.setTextColor(0xFF39B54A);
                }
                else if (ebod.price < a_prevp) {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        op.setBackgroundColor(0x33F00028);
                    }
                    op.setTextColor(0xFFF00028);
                }
                else {
                    if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
                        op.setBackgroundColor(0x33F2B807);
                    }
                    op.setTextColor(0xFFF2B807);
                }
                op.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.price), 0, false, false));
                if (ebod.price == a_lastp) {
                    if (ebod.price > a_prevp) {
                        ob.setBackgroundColor(0x3339B54A);
                    }
                    else if (ebod.price < a_prevp) {
                        ob.setBackgroundColor(0x33F00028);
                    }
                    else {
                        ob.setBackgroundColor(0x33F2B807);
                    }
                }
                ob.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.offer_vol), 0, false, false));
                ob.setTextColor(0xFFC3996B);
            }
            else {
                ob.setTextColor(0xFFC3996B);
                ob.setText("");
                ob.setBackgroundColor(0xFF000000);
                op.setTextColor(0xFFF2B807);
                op.setText("");
                op.setBackgroundColor(0xFF000000);
            }
            itr++;
            ir++;
            ibop++;
        }

        // The cells were written directly above, and this post asks the list to redraw its rows on
        // the UI thread.
        getActivity().runOnUiThread(a_update_adapter);
    }

//-------------
// class inner
//-------------

    private class JoinToService extends Thread {
        public void run() {
            int i = 0;

            while (!((adBaseActivity) getActivity()).GetServiceStatus()) {
                boolean flag = ((adMainApplication) getActivity().getApplication()).exit_flag;

                if (flag) {
                    return;
                }
                if (i > 120) {
                    break;
                }
                try {
                    sleep(1000);
                    i++;
                }
                catch (Exception e) {}
            }
            a_main_service = ((adBaseActivity) getActivity()).GetMainService();
            if (a_main_service != null) {
                try {
                    ((adBaseActivity) getActivity()).GetNewShareLot();
                    // Accounts and the subscription are loaded only when the service reports the
                    // PIN status as true. Each account list must have at least four elements, or
                    // the exception ends the whole setup.
                    if (a_main_service.GetUserPinStatus()) {
                        int tac = a_main_service.GetTotalUserAccount();
                        ArrayList<String> al = new ArrayList<>();
                        a_account_list.clear();
                        for (i = 0; i < tac; i++) {
                            al.clear();
                            al = (ArrayList<String>) a_main_service.GetAccountList(i);
                            AccountData ac = new AccountData();
                            ac.no = al.get(0).toString().trim();
                            ac.type = al.get(1).toString().trim();
                            ac.name = al.get(2).toString().trim();
                            ac.id = al.get(3).toString().trim();
                            a_account_list.add(ac);
                        }
                        getActivity().runOnUiThread(a_update_account);
                        // The stock code comes from the code view filled in by onCreateView; an
                        // empty code means there is no subscription.
                        String s = a_code.getText().toString().trim();
                        if (s.compareToIgnoreCase("") != 0) {
                            HandleRegisterStock(s);
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Sends [order id, new price, new total quantity]. The price goes as text with commas removed
     * and is not checked as a number. The request is sent only when the PIN status is true, and
     * any failure is swallowed.
     */
    private class SendAmend extends Thread {
        public void run() {
            String price = "";
            long oqty = 0;
            long nqty = 0;

            if (a_nprice != null) {
                price = a_nprice.getText().toString().trim().replaceAll(",", "");
            }
            if (a_oqty != null) {
                try {
                    oqty = Long.parseLong(a_oqty.getText().toString().trim().replaceAll(",", ""));
                }
                catch (Exception e) {}
            }
            if (a_nqty != null) {
                try {
                    nqty = Long.parseLong(a_nqty.getText().toString().trim().replaceAll(",", ""));
                }
                catch (Exception e) {}
            }

            // The amended quantity is the order's remaining balance minus the cut in open
            // quantity. Example: a_prels 50, open 30 and new 20 give 50 - (30 - 20) = 40. A field
            // that does not parse as a long, commas aside, counts as 0.
            long qty = a_prels - (oqty - nqty);

            ArrayList<String> al = new ArrayList<>();
            al.add(0, a_prellid);
            al.add(1, price);
            al.add(2, String.valueOf(qty));

            a_main_service = ((adBaseActivity) getActivity()).GetMainService();
            if (a_main_service != null) {
                try {
                    if (a_main_service.GetUserPinStatus()) {
                        a_main_service.RequestCommand(null, AMEND, al);
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Sends a withdraw request whose only element is the order id, only when the PIN status is
     * true; a failure gives no feedback.
     */
    private class SendWithdraw extends Thread {
        public void run() {
            ArrayList<String> al = new ArrayList<>();
            al.add(0, a_prellid);

            a_main_service = ((adBaseActivity) getActivity()).GetMainService();
            if (a_main_service != null) {
                try {
                    if (a_main_service.GetUserPinStatus()) {
                        a_main_service.RequestCommand(null, WITHDRAW, al);
                    }
                }
                catch (Exception e) {}
            }
        }
    }
}
