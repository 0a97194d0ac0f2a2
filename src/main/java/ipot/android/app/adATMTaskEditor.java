/*
 * Turns the values of an order-task editor's widgets into a record of sixteen fields joined by
 * semicolons, where null means some input was rejected. onCreate runs Init, which calls
 * GetIntentParam, which calls LoadTask. GetTriggerPriceCondition, GetTriggerDoneCondition and
 * GetTriggerAnyCondition each read the shared widget fields. Each derives buy or sell from the two
 * toggles, then parses the start and end times, applying a 09:29:00 floor to the start. Each then
 * fills its own type, repeat and parameter fields before joining them in the same order. The
 * builders only read the fields and have no state of their own.
 */
package ipot.android.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity built on adBaseATMActivity; the widget fields below are grouped by the trigger case
 * that reads them.
 */
public class adATMTaskEditor extends adBaseATMActivity {
	
	/**
	 * Stock used by the builders unless a widget supplies one: a_cpc_stock in the price builder,
	 * a_sbs_stock in the stock/buy-sell done case.
	 */
	private String a_stock;
	/**
	 * Buy/sell is taken from these toggles only when both are present.
	 */
	private ToggleButton a_buy, a_sell;
	
	private EditText a_act_ulabel, a_act_stock;
	private Spinner a_accno;
	private TextView a_accname;
	
	private TextView a_cc_tstart, a_cc_tend;
	private TextView a_cpc_stock;
	private Spinner a_cpc_ovolbased;
	private EditText a_cpc_volbased;
	private TextView a_cpc_gtc;
	
	private Spinner a_spc_cprc; // Compared Price
	private Spinner a_spc_ctype; // Compare Type
	private EditText a_spc_price; // Price
	
	/**
	 * Read by the breaking case: reference price, direction, distance, and whether that distance
	 * is an amount ("IDR") or a percent.
	 */
	private Spinner a_bpc_cprc;
	private Spinner a_bpc_ctype;
	private EditText a_bpc_price;
	private Spinner a_bpc_ptype;
	private TextView a_bpc_pinfo;

	/**
	 * Read by the trailing case: the buy/sell text, compared price, price, unit and the rev value
	 * appended to the unit.
	 */
	private Spinner a_rpc_rtype;
	private Spinner a_rpc_cprc;
	private EditText a_rpc_price;
	private Spinner a_rpc_ptype;
	private EditText a_rpc_rev;

	/**
	 * Read by the volume case; a_vmc_cprc holds the "<=" or ">=" choice, not a price name.
	 */
	private EditText a_vmc_price;
	private Spinner a_vmc_cprc;
	private EditText a_vmc_dvol;

	/**
	 * Read by the multi case: each checkbox enables the price field after it, and a_mec_ptype and
	 * a_mec_rev apply only with a_mec_pttrail.
	 */
	private CheckBox a_mec_sloss;
	private Spinner a_mec_cprc_sloss;
	private EditText a_mec_price_sloss;
	private CheckBox a_mec_ptsim;
	private Spinner a_mec_cprc_ptsim;
	private EditText a_mec_price_ptsim;
	private CheckBox a_mec_pttrail;
	private Spinner a_mec_cprc_pttrail;
	private EditText a_mec_price_pttrail;
	private Spinner a_mec_ptype;
	private EditText a_mec_rev;

	/**
	 * Read by the done case keyed on a transaction ID reference.
	 */
	private EditText a_sir_tidreq;
	private EditText a_sir_qdone;
	private Spinner a_sir_qtype;
	private Button a_sir_border;

	/**
	 * Read by the done case keyed on stock and buy/sell.
	 */
	private Spinner a_sbs_bsdone;
	private Spinner a_sbs_qtype;
	private EditText a_sbs_stock;
	private Button a_sbs_border;

	/**
	 * Read by the done case keyed on a user label.
	 */
	private EditText a_uldc_ulabel;
	private Spinner a_uldc_qtype;
	private Button a_uldc_border;

	private Spinner a_soa_qmode;
	private EditText a_soa_qty;

	private CheckBox a_soa_omaction;
	private EditText a_soa_price;
	private Spinner a_soa_pmode;
	private EditText a_soa_intvl;

	private CheckBox a_soa_oafter;
	private CheckBox a_soa_otime;

	private CheckBox a_soa_ointvl;	

	private EditText a_doa_qty;
	private Spinner a_doa_cqty;
	
	private EditText a_doa_intvl;
	private EditText a_doa_time;
	private Spinner a_doa_cintvl;
	private CheckBox a_doa_oprclow;
	private EditText a_doa_prclow;	

	private EditText a_moa_qty;
	private Spinner a_moa_cqty;
	
	private EditText a_moa_intvl;
	private CheckBox a_moa_ointvl;
	private EditText a_moa_price;
	private CheckBox a_moa_oprice;
	
	private final int MODE_PRICE_CONDITION 	= 0;
	private final int MODE_DONE_CONDITION 	= 1;
	private final int MODE_ANY_CONDITION 	= 2;

	/**
	 * Case labels for the price builder's switch.
	 */
	private final int TRIGGER_PRICE_SIMPLE 	= 0;
	private final int TRIGGER_PRICE_BREAKING = 1;
	private final int TRIGGER_PRICE_TRAILING = 2;
	private final int TRIGGER_PRICE_VOLUME 	= 3;
	private final int TRIGGER_PRICE_MULTI 	= 4;

	/**
	 * Case labels for the done builder's switch.
	 */
	private final int TRIGGER_DONE_ID_REQ 	= 0;
	private final int TRIGGER_DONE_STOCK_BS = 1;
	private final int TRIGGER_DONE_USER_LABEL = 2;

	private final int COMMON_ACTION_BUY 	= 0;
	private final int COMMON_ACTION_SELL 	= 1;
	private final int COMMON_ACTION_AMEND 	= 3;	
	private final int COMMON_ACTION_PLAY 	= 4;

	private final int ACTION_BS_LIMIT_ORDER = 0;
	private final int ACTION_BS_MARKET_ORDER= 1;
	private final int ACTION_BS_CD_ORDER 	= 2;
	
  /**
   * super.onCreate runs first so the base activity is set up before Init reads parameters.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Init();
  }

  //-- private methods
  private void Init()
  {
	  GetIntentParam();
  }
  
  private void GetIntentParam()
  {
	  ArrayList<String> al = null;
	  LoadTask(al);
  }
  
  private void LoadTask(ArrayList<String> al)
  {
  }
  
  private void PrepareSendingCommand()
  {
  }
  
  /**
   * Returns the price-trigger record, or null at the first bad input: missing or unparseable
   * times, a start before 09:29:00, an empty stock, an unknown spinner choice, or a number that is
   * not a positive long. dmode is always "S" and rpt "1"; type is "U" for single-price cases and
   * "P" for the multi case.
   */
  private String GetTriggerPriceCondition()
  {
	  String type  	= "";
	  String dmode 	= "S";
	  String bs 	= "";
	  String ulabel	= a_act_ulabel.getText().toString().trim();
	  String stock 	= a_stock;
	  String atstart= "";
	  String atend 	= "";
	  String rpt 	= "1";
	  String p1 	= "";
	  String p2 	= "";
	  String p3 	= "";
	  String p4 	= "";
	  String p5 	= "";
	  String p6 	= "";
	  String p7 	= "";
	  String p8 	= "";

	  // B wins over S when both toggles are checked. bs stays empty when either toggle is absent or
	  // neither toggle is checked.
	  if((a_buy != null) && (a_sell != null)) {
		  
		  if(a_buy.isChecked())	bs = "B";
		  else if(a_sell.isChecked()) bs = "S";
		  else bs = "";
	  }
	  
	  // The formatter is lenient by default, so out-of-range parts roll over: "9:75:0" parses as
	  // 10:15:00, and "24:0:0" becomes 00:00:00, which the start check rejects.
	  SimpleDateFormat simpledateformat = new SimpleDateFormat();
	  // k is hour 1 to 24, and m and s accept any digit count, so "9:5:0" parses. The field sent
	  // is that parsed time in two-digit form, "09:05:00", not the typed text.
	  simpledateformat.applyPattern("k:m:s");
	  try {
		  // A missing start widget rejects the whole record rather than leaving atstart empty.
		  if(a_cc_tstart == null) return null;
		  String t = a_cc_tstart.getText().toString().trim();
		  Date d = simpledateformat.parse(t);
		  // The parsed time is compared in two-digit form, so "08:00:00" and "9:00:00" are both
		  // rejected. Unparseable text has already returned
		  // null through the catch.
		  if(new SimpleDateFormat("HH:mm:ss").format(d).compareTo("09:29:00") < 0) return null;
		  atstart = new SimpleDateFormat("HH:mm:ss").format(d);
		  
		  // The end time goes through the same parse and two-digit formatting, but has no floor
		  // and is not compared with the start.
		  if(a_cc_tend == null) return null;
		  t = a_cc_tend.getText().toString().trim();
		  d = simpledateformat.parse(t);
		  atend = new SimpleDateFormat("HH:mm:ss").format(d);

	  } catch(Exception e) { return null; }

	  // When this widget is absent, a_stock is used and the switch is skipped, so type and p1 to
	  // p8 stay empty.
	  if(a_cpc_stock != null) {
		  stock = a_cpc_stock.getText().toString().trim();
		  if((stock == null)||(stock.compareToIgnoreCase("") == 0)) return null;
		  // mode is fixed, so no case matches
		  final int mode = 100;
		  switch(mode) {
		  // Example: "Last Price", ">=" and "+150" give p1 "S", p2 "L", p3 "G" and p4 "150",
		  // because the parsed number is re-rendered with String.valueOf.
		  case TRIGGER_PRICE_SIMPLE:
			  type = "U";
			  p1 = "S";
			  
			  String s0 = a_spc_cprc.getSelectedItem().toString();
			  if(s0.compareToIgnoreCase("Best Bid Price") == 0) p2 = "B";
			  else if(s0.compareToIgnoreCase("Last Price") == 0) p2 = "L";
			  else if(s0.compareToIgnoreCase("Best Offer Price") == 0) p2 = "O";
			  else return null;
			  
			  s0 = a_spc_ctype.getSelectedItem().toString();
			  if(s0.compareToIgnoreCase("<=") == 0) p3 = "L";
			  else if(s0.compareToIgnoreCase(">=") == 0) p3 = "G";
			  else return null;
			  
			  s0 = a_spc_price.getText().toString().trim();
			  try {
				  long prc = Long.parseLong(s0);
				  if(prc <= 0L) return null;
				  p4 = String.valueOf(prc);
			  } catch(Exception e) { return null; }
			  
			  p5 = GetExtraVolumeCondition();
			  break;
			  
		  // Example: "Prev High", "<", "5" and "%" give p2 "h", p3 "L" and p4 "%-5". With ">" and
		  // "IDR" instead, p3 is "G" and p4 is "A5".
		  case TRIGGER_PRICE_BREAKING:
			  type = "U";
			  p1 = "D";
			  
			  s0 = a_bpc_cprc.getSelectedItem().toString();
			  if(s0.compareToIgnoreCase("Prev Close") == 0) p2 = "p";
			  else if(s0.compareToIgnoreCase("Prev High") == 0) p2 = "h";
			  else if(s0.compareToIgnoreCase("Prev Low") == 0) p2 = "l";
			  else if(s0.compareToIgnoreCase("Open Price") == 0) p2 = "O";
			  else if(s0.compareToIgnoreCase("High Price") == 0) p2 = "H";
			  else if(s0.compareToIgnoreCase("Low Price") == 0) p2 = "L";
			  else if(s0.compareToIgnoreCase("1 Week High") == 0) p2 = "h1w";
			  else if(s0.compareToIgnoreCase("1 Week Low") == 0) p2 = "l1w";
			  else if(s0.compareToIgnoreCase("1 Month High") == 0) p2 = "h1m";
			  else if(s0.compareToIgnoreCase("1 Month Low") == 0) p2 = "l1m";
			  else if(s0.compareToIgnoreCase("3 Month High") == 0) p2 = "h3m";
			  else if(s0.compareToIgnoreCase("3 Month Low") == 0) p2 = "l3m";
			  else if(s0.compareToIgnoreCase("6 Month High") == 0) p2 = "h6m";
			  else if(s0.compareToIgnoreCase("6 Month Low") == 0) p2 = "l6m";
			  else if(s0.compareToIgnoreCase("1 Year High") == 0) p2 = "h1y";
			  else if(s0.compareToIgnoreCase("1 Year Low") == 0) p2 = "l1y";
			  else if(s0.compareToIgnoreCase("All Time High") == 0) p2 = "hat";
			  else if(s0.compareToIgnoreCase("All Time Low") == 0) p2 = "lat";
			  else return null;

			  s0 = a_bpc_ctype.getSelectedItem().toString();
			  if(s0.compareToIgnoreCase(">") == 0) p3 = "G";
			  else if(s0.compareToIgnoreCase("<") == 0) p3 = "L";
			  else return null;
			  
			  s0 = a_bpc_price.getText().toString().trim();
			  long BreakingPrice = 0;
			  try {
				  BreakingPrice = Long.parseLong(s0);
				  if(BreakingPrice <= 0L) return null;
			  } catch(Exception e) { return null; }
			  
			  s0 = a_bpc_ptype.getSelectedItem().toString().trim();
			  if(s0.compareToIgnoreCase("IDR") == 0) p4 = "A";
			  else if(s0.compareToIgnoreCase("%") == 0) p4 = "%";
			  else return null;
			  
			  // The minus sign goes between the unit mark and the number, and only for the "<"
			  // direction.
			  if(p3.compareToIgnoreCase("L") == 0) p4 += "-";
			  p4 += String.valueOf(BreakingPrice);
			  
			  p5 = GetExtraVolumeCondition();
			  break;
			  
		  // bs is replaced by the spinner's text, overriding the toggles. p4 is the unit mark
		  // joined to rev with no sign, so "%" and 3 give "%3".
		  case TRIGGER_PRICE_TRAILING:
			  type = "U";
			  p1 = "T";
			  bs = a_rpc_rtype.getSelectedItem().toString().trim();
			  
			  s0 = a_rpc_cprc.getSelectedItem().toString().trim();
			  if(s0.compareToIgnoreCase("Best Bid Price") == 0) p2 = "B";
			  else if(s0.compareToIgnoreCase("Last Price") == 0) p2 = "L";
			  else if(s0.compareToIgnoreCase("Best Offer Price") == 0) p2 = "O";
			  else return null;

			  s0 = a_rpc_price.getText().toString().trim();
			  try {
				  long prc = Long.parseLong(s0);
				  if(prc <= 0L) return null;
				  p3 = String.valueOf(prc);
			  } catch(Exception e) { return null; }
			  
			  s0 = a_rpc_ptype.getSelectedItem().toString().trim();
			  if(s0.compareToIgnoreCase("IDR") == 0) p4 = "A";
			  else if(s0.compareToIgnoreCase("%") == 0) p4 = "%";
			  else return null;
			  
			  s0 = a_rpc_rev.getText().toString().trim();
			  try {
				  long rev = Long.parseLong(s0);
				  if(rev <= 0L) return null;
				  p4 += String.valueOf(rev);
			  } catch(Exception e) { return null; }
			  
			  p5 = GetExtraVolumeCondition();
			  break;
			  
		  // Volume is typed in lots and sent in units, so 3 becomes 3 × adGlobal.LOT in p2; the
		  // comparison goes to p3 and the price to p4.
		  case TRIGGER_PRICE_VOLUME:
			  type = "U";
			  p1 = "V";
			  s0 = a_vmc_dvol.getText().toString().trim();
			  long DeltaVol = 0;
			  try {
				  DeltaVol = Long.parseLong(s0) * adGlobal.LOT;
				  if(DeltaVol <= 0L) return null;
				  p2 = String.valueOf(DeltaVol);
			  } catch(Exception e) { return null; }
			  
			  s0 = a_vmc_cprc.getSelectedItem().toString().trim();
			  if(s0.compareToIgnoreCase("<=") == 0) p3 = "L";
			  else if(s0.compareToIgnoreCase(">=") == 0) p3 = "G";
			  else return null;
			  
			  s0 = a_vmc_price.getText().toString().trim();
			  long prc = 0;
			  try {
				  prc = Long.parseLong(s0);
				  if(prc <= 0L) return null;
				  p4 = String.valueOf(prc);				  
			  } catch(Exception e) { return null; }
			  break;
			  
		  // p1 comes from the sloss spinner whether or not its box is checked, and p2 stays empty.
		  // Each checked box puts its trimmed text as typed into p3, p4 or p5, so "0150" stays
		  // "0150", unlike the single-price cases. An unchecked box leaves its slot empty.
		  case TRIGGER_PRICE_MULTI:
			  type = "P";
			  
			  s0 = a_mec_cprc_sloss.getSelectedItem().toString().trim();
			  if(s0.compareToIgnoreCase("Best Bid Price") == 0) p1 = "B";
			  else if(s0.compareToIgnoreCase("Last Price") == 0) p1 = "L";
			  else if(s0.compareToIgnoreCase("Best Offer Price") == 0) p1 = "O";
			  else return null;
			  
			  p2 = "";
			  boolean checked = a_mec_sloss.isChecked();
			  if(checked == true) {
				  s0 = a_mec_price_sloss.getText().toString().trim();
				  try {
					  long _prc = Long.parseLong(s0);
					  if(_prc <= 0L) return null;
					  p3 = s0;
				  } catch(Exception e) { return null; }
			  } else p3 = "";
			  
			  checked = a_mec_ptsim.isChecked();
			  if(checked == true) {
				  s0 = a_mec_price_ptsim.getText().toString().trim();
				  try {
					  long _prc = Long.parseLong(s0);
					  if(_prc <= 0L) return null;
					  p4 = s0;
				  } catch(Exception e) { return null; }
			  } else p4 = "";

			  checked = a_mec_pttrail.isChecked();
			  if(checked == true) {
				  s0 = a_mec_price_pttrail.getText().toString().trim();
				  try {
					  long _prc = Long.parseLong(s0);
					  if(_prc <= 0L) return null;
					  p5 = s0;
				  } catch(Exception e) { return null; }
				  
				  // Only with the trail box checked: p6 is the unit mark followed by the rev text,
				  // so "A" and "20" give "A20"; otherwise p6 stays empty.
				  s0 = a_mec_ptype.getSelectedItem().toString().trim();
				  if(s0.compareToIgnoreCase("IDR") == 0) p6 = "A";
				  else if(s0.compareToIgnoreCase("%") == 0) p6 = "%";
				  else return null;
				  
				  s0 = a_mec_rev.getText().toString().trim();
				  try {
					  long _prc = Long.parseLong(s0);
					  if(_prc <= 0L) return null;
					  p6 += s0;
				  } catch(Exception e) { return null; }
			  } else p5 = "";
			  break;
		  default: return null;
		  }
	  }
	  
	  // Sixteen fields in a fixed order, each followed by ';', so the string ends with ';'.
	  // Nothing is escaped, so a user label or stock text containing ';' is rejected.
	  if((ulabel.indexOf(';') >= 0) || ((stock != null) && (stock.indexOf(';') >= 0))) return null;
	  // Example: multi case, no toggle checked, stock ABC, times 09:30:00 and 14:00:00, and only
	  // sloss checked with 100 under Last Price give "P;S;;;ABC;09:30:00;14:00:00;1;L;;100;;;;;;".
	  String out 	= type + ";" + dmode + ";" + bs + ";" + ulabel + ";" + stock + ";" + atstart + ";" + atend + ";" + rpt + ";"
	  				+ p1 + ";" + p2 + ";" + p3 + ";" + p4 + ";" + p5 + ";" + p6 + ";"
	  				+ p7 + ";" + p8 + ";";
	  return out;
  }
  
  private String GetExtraVolumeCondition()
  {
	  return null;
  }
  
  /**
   * Builds the record for a trigger on a completed order, with the same buy/sell and time rules as
   * the price builder. rpt is "-1" here, and type starts as "T".
   */
  private String GetTriggerDoneCondition()
  {
	  String type 	= "T";
	  String dmode 	= "S";
	  String bs 	= "";
	  String ulabel	= "";
	  String p5 	= "";
	  String p6 	= "";
	  String p7 	= "";
	  String p8 	= "";
	  
	  if((a_buy != null) && (a_sell != null)) {
		  
		  if(a_buy.isChecked())	bs = "B";
		  else if(a_sell.isChecked()) bs = "S";
		  else bs = "";
	  }

	  String stock = a_stock;
	  
	  // Date-Time Determination
	  String atstart, atend;
	  SimpleDateFormat simpledateformat = new SimpleDateFormat();
	  simpledateformat.applyPattern("k:m:s");
	  String t;
	  // A missing or unparseable start or end, or a start before 09:29:00, returns null exactly as
	  // in the price builder.
	  try {
		  if(a_cc_tstart == null) return null;
		  t = a_cc_tstart.getText().toString().trim();
		  Date d = simpledateformat.parse(t);
		  if(new SimpleDateFormat("HH:mm:ss").format(d).compareTo("09:29:00") < 0) return null;
		  atstart = new SimpleDateFormat("HH:mm:ss").format(d);
		  
		  if(a_cc_tend == null) return null;
		  t = a_cc_tend.getText().toString().trim();
		  d = simpledateformat.parse(t);
		  atend = new SimpleDateFormat("HH:mm:ss").format(d);

	  } catch(Exception e) { return null; }
	    
	  // Repeat
	  String rpt = "-1";
	  
	  String p1 = "";
	  // Trigger Conditional Parameter 2 : R - Transaction ID Reference, S - Stock and Buy/Sell
	  String p2 = "";
	  String p3 = "";
	  String p4 = "";
	  // mode is fixed, so no case matches
	  final int mode = 100;
	  switch(mode) {
	  // The reference must parse as a positive long, but p3 keeps the trimmed text, so "00042" is
	  // sent with its zeros.
	  case TRIGGER_DONE_ID_REQ:
		  type = "T";
		  p1 = "D";
		  p2 = "R";
		  
		  String s1 = a_sir_tidreq.getText().toString().trim();
		  long TransactionID = 0;
		  try {
			  TransactionID = Long.parseLong(s1);
		  } catch(Exception e) { return null; }
		  if(TransactionID <= 0L) return null;
		  
		  p3 = s1;
		  break;
	  // p3 is the spinner's text as shown, and the typed stock replaces a_stock; neither is
	  // checked for emptiness here.
	  case TRIGGER_DONE_STOCK_BS:
		  type = "T";
		  p1 = "D";
		  p2 = "S";
		  p3 = a_sbs_bsdone.getSelectedItem().toString().trim();
		  stock = a_sbs_stock.getText().toString().trim();
		  break;
	  case TRIGGER_DONE_USER_LABEL:
		  ulabel = a_uldc_ulabel.getText().toString().trim();
		  // falls through to default
	  default: return null;
	  }
	  
	  String out 	= type + ";" + dmode + ";" + bs + ";" + ulabel + ";" + stock + ";" + atstart + ";" + atend + ";" + rpt + ";"
	  				+ p1 + ";" + p2 + ";" + p3 + ";" + p4 + ";" + p5 + ";" + p6 + ";"
	  				+ p7 + ";" + p8 + ";";
	  return out;
  }

  /**
   * Builds a type "I" record where only the common fields vary and every parameter is empty.
   * Example: buy off, sell on, start "9:30:0", end "15:0:0" and stock ABC give
   * "I;S;S;;ABC;09:30:00;15:00:00;1;;;;;;;;;".
   */
  private String GetTriggerAnyCondition()
  {
	  String type 	= "I";
	  String dmode 	= "S";
	  String bs 	= "";
	  String ulabel	= "";
	  String stock 	= a_stock;
	  String atstart= "";
	  String atend	= "";
	  String rpt 	= "1";
	  String p1 	= "";
	  String p2 	= "";
	  String p3 	= "";
	  String p4 	= "";
	  String p5 	= "";
	  String p6 	= "";
	  String p7 	= "";
	  String p8 	= "";
	  
	  if((a_buy != null) && (a_sell != null)) {
		  
		  if(a_buy.isChecked())	bs = "B";
		  else if(a_sell.isChecked()) bs = "S";
		  else bs = "";
	  }
	  
	  // Date-Time Determination
	  SimpleDateFormat simpledateformat = new SimpleDateFormat();
	  simpledateformat.applyPattern("k:m:s");
	  String t;
	  try {
		  if(a_cc_tstart == null) return null;
		  t = a_cc_tstart.getText().toString().trim();
		  Date d = simpledateformat.parse(t);
		  if(new SimpleDateFormat("HH:mm:ss").format(d).compareTo("09:29:00") < 0) return null;
		  atstart = new SimpleDateFormat("HH:mm:ss").format(d);
		  
		  if(a_cc_tend == null) return null;
		  t = a_cc_tend.getText().toString().trim();
		  d = simpledateformat.parse(t);
		  atend = new SimpleDateFormat("HH:mm:ss").format(d);

	  } catch(Exception e) { return null; }
	  
	  String out 	= type + ";" + dmode + ";" + bs + ";" + ulabel + ";" + stock + ";" + atstart + ";" + atend + ";" + rpt + ";"
	  				+ p1 + ";" + p2 + ";" + p3 + ";" + p4 + ";" + p5 + ";" + p6 + ";"
	  				+ p7 + ";" + p8 + ";";
	  return out;
  }
  
  private String GetActionLimitOrder()
  {
	  return null;
  }  

  private String GetActionMarketOrder()
  {
	  return null;
  }  

  private String GetActionCDOrder()
  {
	  return null;
  }
  
  private String GetNotification()
  {
	  return null;
  }
}
