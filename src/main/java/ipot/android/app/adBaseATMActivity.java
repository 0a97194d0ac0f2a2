/*
 * Turns semicolon-separated ATM task records into readable English descriptions of their trigger
 * conditions, order actions and notification channels, and maps task status codes to labels.
 * Parser splits a raw record into fields. Each Load* method then reads fixed positions in that
 * list, taken from TriggerParameter, ActionParameter or NotificationParameter, and builds the
 * text. The Load* methods return null or an empty string when a field holds a code they do not
 * accept, so callers must check for null before showing the result. Quantities shown in lots are
 * divided by the shared adGlobal.LOT. Numbers are formatted through
 * adGlobal.format_text.DigitGrouping.
 */
package ipot.android.app;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Base activity that subclasses use to render ATM task records. The lifecycle overrides below only
 * call through to adBaseActivity, and the class keeps no state of its own, so every helper here
 * depends only on its arguments.
 */
public class adBaseATMActivity extends adBaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Splits on ';' and keeps only the text before each separator, so any text after the last ';'
	 * is dropped. For example "a;b;c" gives [a, b], "a;;b;" gives [a, "", b], an empty string
	 * gives an empty list, and null gives null. Fields are not trimmed here; the Load* methods
	 * trim each one as they read it.
	 */
	protected ArrayList<String>Parser(String s){
		ArrayList<String> al=null;
		
		if(s == null){
			al=null;
		}
		else{
			int len=s.length();
			al = new ArrayList<String>();
			
			// start marks the position of the previous ';'. Starting it at -1 makes the first
			// substring begin at index 0.
			int start=-1;
			
			for(int i=0;i<len;i++){
				if(s.charAt(i)==';'){
					String tmp=s.substring(start+1, i);
					al.add(tmp);
					start=i;
				}
			}
		}
		
		return al;
	}
	
	/**
	 * Describes a price trigger. Type "P" builds bracketed thresholds, and type "U" builds one of
	 * four sub-forms chosen by p1 (S, V, D, T). The result is null when the list is shorter than
	 * TriggerParameter.LENGTH, when the type is unknown, or when any code field fails validation.
	 * An unknown p1 under "U" leaves the result as "". The att argument is not read here.
	 */
	protected String LoadTriggerPriceCondition(adATMTaskEditor att, ArrayList<String> al){
		String result="";
		
		// Every index read below must exist, so a short list is rejected up front rather than
		// letting get() throw.
		if(al.size() >= TriggerParameter.LENGTH){
			String type=al.get(TriggerParameter.TYPE).trim();
			String bs=al.get(TriggerParameter.BS).trim();
			String stock=al.get(TriggerParameter.STOCK).trim();
			String p1=al.get(TriggerParameter.P1).trim();
			String p2=al.get(TriggerParameter.P2).trim();
			String p3=al.get(TriggerParameter.P3).trim();
			String p4=al.get(TriggerParameter.P4).trim();
			String p5=al.get(TriggerParameter.P5).trim();
			String p6=al.get(TriggerParameter.P6).trim();
			String p7=al.get(TriggerParameter.P7).trim();
			
			// In "P" mode p1 selects the price source, and p3, p4 and p5 are up to three
			// thresholds, each shown only when it is positive.
			if(type.compareToIgnoreCase("P") == 0){
				String pm="";
				
				if(p1.compareToIgnoreCase("L") == 0){
					pm="Last";
				}
				else if(p1.compareToIgnoreCase("B") == 0){
					pm="Best Bid";
				}
				else if(p1.compareToIgnoreCase("O") == 0){
					pm="Best Offer";
				}
				else{
					result = null;
					return result;
				}
				
				// All three values are parsed in one try block, so if p3 fails to parse, p4 and p5
				// are never read and every threshold stays 0. Likewise, if p4 fails, p5 stays 0.
				int psl=0, ppts=0, pptts=0;
				String ppttsr="", sr="";
				try{
					psl=Integer.parseInt(p3);
					ppts=Integer.parseInt(p4);
					pptts=Integer.parseInt(p5);					
				}
				catch(Exception e){}
				
				// p6 is looked at only when the third threshold is active. Its first character
				// picks the unit, "A" for an amount or "%" for a percentage, and the rest is the
				// value. Any other prefix makes the whole description null.
				if(pptts > 0){
					if(p6.startsWith("A")){
						int idx=p6.indexOf("A");
						if(idx != -1){
							sr="IDR";
							ppttsr=p6.substring(idx+1, p6.length());
						}
					}
					else if(p6.startsWith("%")){
						int idx=p6.indexOf("%");
						if(idx != -1){
							sr="%";
							ppttsr=p6.substring(idx+1, p6.length());
						}
					}
					else{
						result = null;
						return result;
					}
				}
				
				// The matching-quantity field has the form letter plus number: D (done), B (bid)
				// or O (offer). For example "D500" gives cqm 'D' and cq 500. An empty field means
				// no quantity clause. A letter with no parsable number leaves cq at 0, which the
				// check below turns into null. Any other leading letter also yields null.
				char cqm=' ';
				long cq=0;
				
				/** MATCHING QUANTITY CONDITION **/
				if(p7.compareToIgnoreCase("") == 0){
					cqm=' ';
					cq=0;
				}
				else if(p7.startsWith("D")){
					int idx=p7.indexOf("D");
					if(idx != -1){
						cqm='D';
						String s = p7.substring(idx + 1, p7.length());
						try{
							cq = Long.parseLong(s);
						}
						catch(Exception e){}
					}
				}
				else if(p7.startsWith("B")){
					int idx=p7.indexOf("B");
					if(idx != -1){
						cqm='B';
						String s = p7.substring(idx + 1, p7.length());
						try{
							cq = Long.parseLong(s);
						}
						catch(Exception e){}
					}
				}
				else if(p7.startsWith("O")){
					int idx=p7.indexOf("O");
					if(idx != -1){
						cqm='O';
						String s = p7.substring(idx + 1, p7.length());
						try{
							cq = Long.parseLong(s);
						}
						catch(Exception e){}
					}
				}
				else{
					result = null;
					return result;
				}
				
				// A quantity mode needs a positive quantity. With no mode (cqm ' '), cq is 0 and
				// no quantity clause is added.
				if((cqm != ' ') && (cq <= 0)){
					result=null;
				}
				else{
					// The amount unit prints with no suffix, so only "%" appears after the value.
					if(sr.compareToIgnoreCase("IDR") == 0){
						sr="";
					}
							
					// Each active threshold adds a "[source <= value]" segment, joined to earlier
					// ones with a plus sign. With p1 "L", p3 "100" and p4 and p5 at 0, the text
					// becomes the stock, then " MC ", then "[Last <= " + formatted 100 + "]".
					if(psl > 0){
						if(result.compareToIgnoreCase("") != 0){
							result += " + ";
						}
						result += "[" + pm + " <= " + adGlobal.format_text.DigitGrouping(p3, 0, false, false) + "]";
					}
					if(ppts > 0){
						if(result.compareToIgnoreCase("") != 0){
							result += "+";
						}
						result += "[" + pm + " <= " + adGlobal.format_text.DigitGrouping(p4, 0, false, false) + "]";
					}
					if(pptts > 0){
						if(result.compareToIgnoreCase("") != 0){
							result += "+";
						}
						// The third segment also carries the range value ppttsr and its unit from
						// p6, after " R ".
						result += "[" + pm + " <= " + adGlobal.format_text.DigitGrouping(p5, 0, false, false) + " R "
								+ adGlobal.format_text.DigitGrouping(ppttsr, 0, false, false) + sr + "]";
					}
					result=stock + " MC " + result;
					
					// The raw quantity is converted to lots by integer division, so any remainder
					// below one lot is dropped from the text.
					long qty=cq / adGlobal.LOT;
					if(cqm == 'D'){
						result +=" Done >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
					else if(cqm == 'B'){
						result +=" Bid >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
					else if(cqm == 'O'){
						result +=" Offer >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
				}
			}
			else if(type.compareToIgnoreCase("U") == 0){
				// User Parameter
				if(p1.compareToIgnoreCase("S") == 0){
					// Sub-form "S": a price source from p2 compared against the fixed price p4,
					// using ">=" for "G" and "<=" for "L" in p3, plus the optional quantity clause
					// from p5.
					String pm="";
					String cm="";
					if(p2.compareToIgnoreCase("L") == 0){
						pm="Last";
					}
					else if(p2.compareToIgnoreCase("B") == 0){
						pm="Best Bid";
					}
					else if(p2.compareToIgnoreCase("O") == 0){
						pm="Best Offer";
					}
					else{
						result = null;
						return result;
					}
					
					if(p3.compareToIgnoreCase("G") == 0){
						cm=">=";
					}
					else if(p3.compareToIgnoreCase("L") == 0){
						cm="<=";
					}
					else{
						result = null;
						return result;
					}
					
					char cqm=' ';
					long cq=0;
					
					/** MATCHING QUANTITY CONDITION **/
					if(p5.compareToIgnoreCase("") == 0){
						cqm=' ';
						cq=0;
					}
					else if(p5.startsWith("D")){
						int idx=p5.indexOf("D");
						if(idx != -1){
							cqm='D';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else if(p5.startsWith("B")){
						int idx=p5.indexOf("B");
						if(idx != -1){
							cqm='B';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else if(p5.startsWith("O")){
						int idx=p5.indexOf("O");
						if(idx != -1){
							cqm='O';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else{
						result = null;
						return result;
					}
					
					// Same rule as in "P" mode: a quantity letter with a zero or unparsable amount
					// makes the description null.
					if((cqm != ' ') && (cq <= 0)){
						result=null;
					}
					else{
						result=stock + " " + pm + cm + adGlobal.format_text.DigitGrouping(p4, 0, false, false);
						long qty=cq / adGlobal.LOT;
						if(cqm == 'D'){
							result +=" Done >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
						else if(cqm == 'B'){
							result +=" Bid >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
						else if(cqm == 'O'){
							result +=" Offer >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
					}
				}
				else if(p1.compareToIgnoreCase("V") == 0){
					// Sub-form "V": last price compared with p4, combined with a total done volume
					// from p2 shown in lots. An unparsable p2 leaves td at 0, which shows as 0
					// lots. This form has no quantity clause from p5.
					long td=0;
					try{
						td = Long.parseLong(p2);
					}catch(Exception e){}
					
					String cm="";
					if(p3.compareToIgnoreCase("G") == 0){
						cm=">=";
					}
					else if(p3.compareToIgnoreCase("L") == 0){
						cm="<=";
					}
					else{
						result = null;
						return result;
					}
					
					long qty=td / adGlobal.LOT;
					result = result + stock + " Last Price " + cm + adGlobal.format_text.DigitGrouping(p4, 0, false, false)
							+ " AND Total Done >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					
				}
				else if(p1.compareToIgnoreCase("D") == 0){
					// Sub-form "D": last price against a reference price. "p" and "O" match in
					// either case, but "h", "l", "H" and "L" are compared case-sensitively, so
					// lower case picks the previous-day high or low and upper case picks the
					// current high or low.
					String pm="";
					String cm="";
					if(p2.compareToIgnoreCase("p") == 0){
						pm="Prev Close";
					}
					else if(p2.compareTo("h") == 0){
						pm="Prev High";
					}
					else if(p2.compareTo("l") == 0){
						pm="Prev Low";
					}
					else if(p2.compareToIgnoreCase("O") == 0){
						pm="Open Price";
					}
					else if(p2.compareTo("H") == 0){
						pm="High price";
					}
					else if(p2.compareTo("L") == 0){
						pm="Low Price";
					}
					else{
						result = null;
						return result;
					}
					
					String sbv="";
					long bv=0;
					// p4 holds the break size, with prefix "A" for an amount or "%" for a
					// percentage. Any other prefix yields null. An unparsable number leaves bv at
					// 0, which the positive check below rejects.
					if(p4.startsWith("A")){
						int idx=p4.indexOf("A");
						if(idx != -1){
							sbv="IDR";
							String s = p4.substring(idx + 1, p4.length());
							try{
								bv=Long.parseLong(s);
							}catch(Exception e){}
						}
					}
					else if(p4.startsWith("%")){
						int idx=p4.indexOf("%");
						if(idx != -1){
							sbv="%";
							String s = p4.substring(idx + 1, p4.length());
							try{
								bv=Long.parseLong(s);
							}catch(Exception e){}
						}
					}
					else{
						result = null;
						return result;						
					}
					
					// For "L" the amount is negated before the bv <= 0 test, so with "L" the
					// stored number must be negative for a description to be produced. The sign
					// decides UP or DOWN through cm, not through bv.
					if(p3.compareToIgnoreCase("G") == 0){
						cm=">=";
					}
					else if(p3.compareToIgnoreCase("L") == 0){
						cm="<=";
						bv=bv * -1;
					}
					else{
						result = null;
						return result;
					}
					
					if(bv <= 0){
						result = null;
						return result;						
					}
					
					char cqm=' ';
					long cq=0;
					
					/** MATCHING QUANTITY CONDITION **/
					if(p5.compareToIgnoreCase("") == 0){
						cqm=' ';
						cq=0;
					}
					else if(p5.startsWith("D")){
						int idx=p5.indexOf("D");
						if(idx != -1){
							cqm='D';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else if(p5.startsWith("B")){
						int idx=p5.indexOf("B");
						if(idx != -1){
							cqm='B';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else if(p5.startsWith("O")){
						int idx=p5.indexOf("O");
						if(idx != -1){
							cqm='O';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);
							}
							catch(Exception e){}
						}
					}
					else{
						result = null;
						return result;
					}
					
					if((cqm != ' ') && (cq <= 0)){
						result = null;
						return result;						
					}
					else{
						if(sbv.compareToIgnoreCase("IDR") == 0){
							sbv="";
						}
						// Appends, not assigns, onto the still-empty result. The break direction
						// comes from cm: ">=" prints UP, otherwise DOWN.
						result += stock + " Last Price vs " + pm + " Break " + (cm == ">=" ? "UP" : "DOWN" )
								+ adGlobal.format_text.DigitGrouping(String.valueOf(bv), 0, false, false) + sbv;
						
						long qty=cq / adGlobal.LOT;
						if(cqm == 'D'){
							result +=" Done >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
						else if(cqm == 'B'){
							result +=" Bid >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
						else if(cqm == 'O'){
							result +=" Offer >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
						}
					}
				}
				else if(p1.compareToIgnoreCase("T") == 0){
					// Sub-form "T": the comparison follows the order side bs, "<=" for buy and
					// ">=" for sell. p3 is the price and p4 a range with an "A" or "%" prefix.
					// Unlike the other forms, this one has no null check on a zero quantity, so a
					// bare "D" shows 0 lots.
					String pm="";
					String cm="";
					if(p2.compareToIgnoreCase("L") == 0){
						pm="Last";
					}
					else if(p2.compareToIgnoreCase("B") == 0){
						pm="Best Bid";
					}
					else if(p2.compareToIgnoreCase("O") == 0){
						pm="Best Offer";
					}
					else{
						result = null;
						return result;
					}
					
					if(bs.compareToIgnoreCase("B") == 0){
						cm="<=";
					}
					else if(bs.compareToIgnoreCase("S") == 0){
						cm=">=";
					}
					else{
						result = null;
						return result;
					}
					
					String r="";
					String sr="";
					if(p4.startsWith("A")){
						int idx=p4.indexOf("A");
						if(idx != -1){
							sr="IDR";
							r=p4.substring(idx + 1, p4.length());
						}
					}
					else if(p4.startsWith("%")){
						int idx=p4.indexOf("%");
						if(idx != -1){
							sr="%";
							r=p4.substring(idx + 1, p4.length());
						}
					}
					else{
						result = null;
						return result;
					}
					
					char cqm=' ';
					long cq=0;
					/** MATCHING QUANTITY CONDITION **/
					if(p5.compareToIgnoreCase("") == 0){
						cqm=' ';
						cq=0;
					}
					else if(p5.startsWith("D")){
						int idx=p5.indexOf("D");
						if(idx != -1){
							cqm='D';					
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);					
							}catch(Exception e){}
						}
					}
					else if(p5.startsWith("B")){
						int idx=p5.indexOf("B");
						if(idx != -1){
							cqm='B';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);					
							}catch(Exception e){}
						}
					}
					else if(p5.startsWith("O")){
						int idx=p5.indexOf("O");
						if(idx != -1){
							cqm='O';
							String s = p5.substring(idx + 1, p5.length());
							try{
								cq = Long.parseLong(s);					
							}catch(Exception e){}
						}
					}
					else{
						result = null;
						return result;
					}
					
					if(sr.compareToIgnoreCase("IDR") == 0){
						sr="";
					}
					
					result += stock + " " + pm + cm + adGlobal.format_text.DigitGrouping(p3, 0, false, false)
							+ " R " + adGlobal.format_text.DigitGrouping(r, 0, false, false) + sr;
					
					long qty=cq / adGlobal.LOT;
					
					if(cqm == 'D'){
						result +=" Done >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
					else if(cqm == 'B'){
						result +=" Bid >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
					else if(cqm == 'O'){
						result +=" Offer >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, true) + " Lot";
					}
					
				}
			}
		}
		else{
			result = null;
			return result;
		}
		return result;
	}
	
	/**
	 * Describes a trigger fired by an order being done. Only type "T" with p1 "D" produces text.
	 * The target is chosen by p2: "S" names side and stock, "R" a request id from p3, and "U" a
	 * user label from p3. Any other type or code returns "" rather than null. Null comes only from
	 * a list shorter than TriggerParameter.LENGTH.
	 */
	protected String LoadTriggerDoneCondition(adATMTaskEditor att, ArrayList<String> al){
		String result="";
		
		if(al.size() >= TriggerParameter.LENGTH){
			String type=al.get(TriggerParameter.TYPE).trim();
			String bs=al.get(TriggerParameter.BS).trim();
			String stock=al.get(TriggerParameter.STOCK).trim();
			String rpt=al.get(TriggerParameter.REPEAT).trim();
			String p1=al.get(TriggerParameter.P1).trim();
			String p2=al.get(TriggerParameter.P2).trim();
			String p3=al.get(TriggerParameter.P3).trim();
			String p4=al.get(TriggerParameter.P4).trim();
			
			if(type.compareToIgnoreCase("T") == 0){
				// Done status
				if(p1.compareToIgnoreCase("D") == 0){
					if(p2.compareToIgnoreCase("S") == 0){
						// Any bs other than exactly "B" (case-sensitive) is printed as Sell.
						result+="Done " + (bs.equals("B") ? "Buy" : "Sell") + " " + stock + " ";
						
						// p4 encodes the match rule. Below 0 means full match, 0 means any match,
						// and above 0 is a minimum shown in lots. An unparsable p4 counts as 0, so
						// it reads as any match.
						long dq=0;
						try{
							dq=Long.parseLong(p4);
						}catch(Exception e){}
						
						if(dq < 0){
							result += "Full Matched";
						}
						else if(dq == 0){
							result += "Any Matched";
						}
						else{
							long qty = dq / adGlobal.LOT;
							result += "Every Matched >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, false) + " Lot"; 
						}
						
						// The repeat count: -1 prints Always, a positive value prints "Valid for
						// n", and 0 or unparsable text adds nothing.
						try{
							int r=Integer.parseInt(rpt);
							if(r == -1){
								result+=" Always";
							}
							else if(r > 0){
								result+=" Valid for "+ adGlobal.format_text.DigitGrouping(rpt, 0, false, false);
							}
						}catch(Exception e){}
						
					}
					else if(p2.compareToIgnoreCase("R") == 0){
						result+="Done Id Req = " + p3 + " ";
						
						long dq=0;
						try{
							dq=Long.parseLong(p4);
						}catch(Exception e){}
						
						if(dq < 0){
							result += "Full Matched";
						}
						else if(dq == 0){
							result += "Any Matched";
						}
						else{
							long qty = dq / adGlobal.LOT;
							result += "Every Matched >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, false) + " Lot"; 
						}
						
						try{
							int r=Integer.parseInt(rpt);
							if(r == -1){
								result+=" Always";
							}
							else if(r > 0){
								result+=" Valid for "+ adGlobal.format_text.DigitGrouping(rpt, 0, false, false);
							}
						}catch(Exception e){}
						
					}
					else if(p2.compareToIgnoreCase("U") == 0){
						result+="Done User Label = " + p3 + " ";
						long dq=0;
						try{
							dq=Long.parseLong(p4);
						}catch(Exception e){}
						
						if(dq < 0){
							result += "Full Matched";
						}
						else if(dq == 0){
							result += "Any Matched";
						}
						else{
							long qty = dq / adGlobal.LOT;
							result += "Every Matched >= " + adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, false) + " Lot"; 
						}
						
						try{
							int r=Integer.parseInt(rpt);
							if(r == -1){
								result+=" Always";
							}
							else if(r > 0){
								result+=" Valid for "+ adGlobal.format_text.DigitGrouping(rpt, 0, false, false);
							}
						}catch(Exception e){}
					}
				}
			}
		}
		else{
			result = null;
			return result;
		}
		return result;
	}
	
	/**
	 * This trigger kind has no parameters, so the text is fixed regardless of the arguments.
	 */
	protected String LoadTriggerAnyCondition(adATMTaskEditor att, ArrayList<String> al){
		return "Direct To Action";
	}
	
	/**
	 * Builds a three-element list [action, price, quantity] for a limit order. Null comes back
	 * when the list is too short, when p1 is empty, or when a numeric part fails its sign check.
	 * An unknown prefix in p2, p3 or p4 leaves that element as "" instead of failing. The att
	 * argument is not read.
	 */
	protected ArrayList<String> LoadActionLimitOrder(adATMTaskEditor att, ArrayList<String> al){
		ArrayList<String> als=null;
		String act="", prc="", qty="";
		
		if(al.size() >= ActionParameter.LENGTH){
			String type=al.get(ActionParameter.TYPE).trim();
			String p1=al.get(ActionParameter.P1).trim();
			String p2=al.get(ActionParameter.P2).trim();
			String p3=al.get(ActionParameter.P3).trim();
			String p4=al.get(ActionParameter.P4).trim();
			
			// p1 must be non-empty; its value is not otherwise used in this method.
			if(p1.compareToIgnoreCase("") == 0){
				als = null;
				return als;
			}
			else{
				/* MAIN PRICE */
				if(p2.compareToIgnoreCase("") == 0){
					// Price codes: empty means market-dependent, "L" means last price, "F" plus a
					// number is a fixed price, and "B" or "O" plus a number is an offset in ticks
					// from the best bid or offer.
					prc="Depend To Market";
				}
				else if(p2.compareToIgnoreCase("L") == 0){
					prc="Last Price";
				}
				else if(p2.startsWith("F")){
					int idx=p2.indexOf("F");
					String s="";
					if(idx != -1){
						s=p2.substring(idx+1, p2.length());
						try{
							// A parse failure is swallowed here, so a non-numeric fixed price
							// skips the <= 0 rejection and is still passed on for formatting.
							if(Integer.parseInt(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
					}
					prc="Price " + adGlobal.format_text.DigitGrouping(s, 0, false, false);
				}
				else if(p2.startsWith("B")){
					int idx=p2.indexOf("B");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							if(p < 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						// A zero offset (or unparsable digits, which leave p at 0) names the plain
						// best bid; a positive offset is shown as ticks below it.
						if(p==0){
							prc="Best Bid Price";
						}
						else{
							prc="Best Bid - " + adGlobal.format_text.DigitGrouping(s, 0, false, false) + " Tick";
						}
					}
				}
				else if(p2.startsWith("O")){
					int idx=p2.indexOf("O");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							if(p < 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						if(p==0){
							prc="Best Offer Price";
						}
						else{
							prc="Best Offer - " + adGlobal.format_text.DigitGrouping(s, 0, false, false) + " Tick";
						}
					}
				}
				 /* CONDITION QUANTITY */
				if(p3.compareTo("D") == 0){
					// compareTo is case-sensitive, so only upper-case "D" reaches this branch.
					// Lower-case "d" then falls through to the case-insensitive test below, which
					// is how the two codes pick Qty and Value.
					qty="Done Condition Qty";
				}
				else if(p3.compareToIgnoreCase("d") == 0){
					qty="Done Condition Value";
				}
				else if(p3.startsWith("S")){
					int idx=p3.indexOf("S");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						long q=0;
						
						try{
							q=Long.parseLong(s);
							if(q <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						// "S" amounts are stored in shares and shown in lots. For example, if
						// adGlobal.LOT were 100, "S2500" would display as 25 lot.
						q = q / adGlobal.LOT;
						qty="Qty " + adGlobal.format_text.DigitGrouping(String.valueOf(q), 0, false, false) + " lot";
					}
				}
				else if(p3.startsWith("A")){
					int idx=p3.indexOf("A");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						qty="Equal To Value " + adGlobal.format_text.DigitGrouping(s, 0, false, false);
					}
				}
				else if(p3.startsWith("%")){
					int idx=p3.indexOf("%");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;														
							}
						}catch(Exception e){}
						qty = adGlobal.format_text.DigitGrouping(s, 0, false, false) + "% Available";
					}
				}
				/* MISCELLANEOUS */
				if((type.compareToIgnoreCase("B") == 0 || type.compareToIgnoreCase("S") == 0)){
					// The action text is set only for buy ("B") or sell ("S") types. "S" in p4
					// means a plain limit order. "M2W" introduces a delayed switch to a market
					// order.
					if(p4.compareToIgnoreCase("S") == 0){
						act="Limit Order";
					}
					else if(p4.startsWith("M2W")){
						// The format is "M2W<seconds>L<interval>". For example "M2W30L5" gives ad
						// "30" and itvl "5", which read as after 30 sec, then market order with
						// interval 5 sec. The 3 skips the "M2W" prefix.
						int idx=p4.indexOf("M2W");
						if(idx != -1){
							String ad="";
							int i=p4.indexOf("L");
							if(i != -1){
								// skip the "M2W" prefix
								ad=p4.substring(idx+3, i);
								
								try{
									int t=Integer.parseInt(ad);
									if(t <= 0){
										als = null;
										return als;										
									}																				
								}catch(Exception e){}
							}
							
							// When no "L" is present, i is -1 and itvl becomes the whole field. It
							// then fails to parse, so j stays 0 and no interval text is added.
							String itvl=p4.substring(i+1, p4.length());
							
							act="Limit Order After " + adGlobal.format_text.DigitGrouping(ad, 0, false, false) + " sec -> Market Order";
							int j=0;
							try{
								j=Integer.parseInt(itvl);
							}catch(Exception e){}

							if(j > 0){
								act += " With Interval " + adGlobal.format_text.DigitGrouping(itvl, 0, false, false) + " sec";
							}
						}
					}
				}
				
				// The element order is fixed as action, price, quantity; callers read the list by
				// these positions.
				als=new ArrayList<String>();
				als.add(0, act);
				als.add(1, prc);
				als.add(2, qty);
			}
		}
		else{
			als = null;
			return als;
		}
		
		return als;
	}
	
	/**
	 * Builds [action, price, quantity] for a market order. Unlike the limit variant, an unknown
	 * price code returns null, and the action text is set only when p4 starts with "L". The action
	 * is then allowed only for a market-dependent or fixed price ("" or "Price" in mp) combined
	 * with a share quantity ("Qty" in mq); any other pairing returns null.
	 */
	protected ArrayList<String> LoadActionMarketOrder(adATMTaskEditor att, ArrayList<String> al){
		ArrayList<String> als=null;
		String act="", prc="", qty="";
		
		if(al.size() >= ActionParameter.LENGTH){
			String type=al.get(ActionParameter.TYPE).trim();
			String p1=al.get(ActionParameter.P1).trim();
			String p2=al.get(ActionParameter.P2).trim();
			String p3=al.get(ActionParameter.P3).trim();
			String p4=al.get(ActionParameter.P4).trim();
			String mp="";
			
			if(p1.compareToIgnoreCase("") == 0){
				als = null;
				return als;
			}
			else{
				/* MAIN PRICE */
				if(p2.compareToIgnoreCase("") == 0){
					// mp records which price kind was chosen. The action rule below tests mp by
					// its exact text, so these labels must stay in step with that check.
					mp="";
					prc="Depend To Market";
				}
				else if(p2.compareToIgnoreCase("L") == 0){
					mp="Last Price";
					prc=mp;
				}
				else if(p2.startsWith("F")){
					int idx=p2.indexOf("F");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						try{
							if(Integer.parseInt(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mp="Price";
						// A fixed price reads as "or lower" for a buy and "or higher" for any
						// other type.
						prc=(type.compareToIgnoreCase("B") == 0 ? "Price Or Lower " : "Price Or Higher ") +  adGlobal.format_text.DigitGrouping(s, 0, false, false);
					}
				}
				else if(p2.startsWith("B")){
					int idx=p2.indexOf("B");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							// Here a zero tick offset is rejected as well as a negative one, so a
							// successful parse always reaches the tick-offset wording.
							if(p <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						if(p==0){
							mp="Best Bid Price ";
						}
						else{
							mp="Best Bid - " + s + " Tick";
						}
						prc=mp;
					}
				}
				else if(p2.startsWith("O")){
					int idx=p2.indexOf("O");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							if(p <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						if(p==0){
							mp="Best Offer Price ";
						}
						else{
							mp="Best Offer - " + s + " Tick";
						}
						prc=mp;
					}
				}
				else{
					als = null;
					return als;					
				}
				String mq="";
				/* CONDITION QUANTITY */
				if(p3.compareTo("D") == 0){
					// For the done-condition codes the quantity element repeats the price text in
					// mp. mq keeps the kind for the action check below.
					mq="Done Condition Qty";
					qty=mp;
				}
				else if(p3.compareToIgnoreCase("d") == 0){
					mq="Done Condition Value";
					qty=mp;
				}
				else if(p3.startsWith("S")){
					int idx=p3.indexOf("S");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						long q=0;
						
						try{
							q=Long.parseLong(s);
							if(q <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mq="Qty";
						q = q / adGlobal.LOT;
						qty = mq + " " + adGlobal.format_text.DigitGrouping(String.valueOf(q), 0, false, false);
					}
				}
				else if(p3.startsWith("A")){
					int idx=p3.indexOf("A");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mq="Value (IDR)";
						qty="Equal To Value " + adGlobal.format_text.DigitGrouping(s, 0, false, false) + " IDR";
					}
				}
				else if(p3.startsWith("%")){
					int idx=p3.indexOf("%");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;														
							}
						}catch(Exception e){}
						mq="% Available";							
						qty=adGlobal.format_text.DigitGrouping(s, 0, false, false) + mq;
					}
				}
				/* MISCELLANEOUS */
				if((type.compareToIgnoreCase("B") == 0 || type.compareToIgnoreCase("S") == 0) && p4.startsWith("L")){
					// p4 of the form "L<n>" sets the repeat interval. For example "L15" gives
					// "Market Order With Interval 15sec", and "L0" gives plain "Market Order". A
					// negative n returns null.
					int moi=0;
					int idx=p4.indexOf("L");
					if(idx != -1){
						String s=p4.substring(idx+1, p4.length());
						try{
							moi=Integer.parseInt(s);
							if(moi < 0){																
								als = null;
								return als;								
							}
						}catch(Exception e){}
					}
					
					// Market-order action text is produced only with no explicit price or a fixed
					// price, and only for a share quantity.
					if((mp.compareToIgnoreCase("") == 0) || (mp.compareToIgnoreCase("Price") == 0)){
						if(mq.compareToIgnoreCase("Qty") == 0){
							act="Market Order";
							
							if(moi > 0){
								act+=" With Interval " + adGlobal.format_text.DigitGrouping(String.valueOf(moi), 0, false, false) + "sec";
							}						
						}
						else{
							als = null;
							return als;
						}
					}
					else{
						als = null;
						return als;
					}
				}
				
				als=new ArrayList<String>();
				als.add(0, act);
				als.add(1, prc);
				als.add(2, qty);
			}
		}
		else{
			als = null;
			return als;
		}
		
		return als;
	}
	
	/**
	 * Builds [action, price, quantity] for a CD order. In this method the price and done-condition
	 * labels are written into act, and the "M1T" block then replaces act. prc is never assigned,
	 * so element 1 is always "". The "M1T" rules match the market variant: mp must be "" or
	 * "Price" and mq must be "Qty", otherwise null.
	 */
	protected ArrayList<String> LoadActionCDOrder(adATMTaskEditor att, ArrayList<String> al){
		ArrayList<String> als=null;
		String act="", prc="", qty="";
		
		if(al.size() >= ActionParameter.LENGTH){
			String type=al.get(ActionParameter.TYPE).trim();
			String p1=al.get(ActionParameter.P1).trim();
			String p2=al.get(ActionParameter.P2).trim();
			String p3=al.get(ActionParameter.P3).trim();
			String p4=al.get(ActionParameter.P4).trim();
			String mp="";
			
			if(p1.compareToIgnoreCase("") == 0){
				als = null;
				return als;
			}
			else{
				/* MAIN PRICE */
				if(p2.compareToIgnoreCase("") == 0){
					// Price text goes into act here, and later steps may overwrite it.
					act="Depend To Market";
				}
				else if(p2.compareToIgnoreCase("L") == 0){
					mp="Last Price";
					act=mp;
				}
				else if(p2.startsWith("F")){
					int idx=p2.indexOf("F");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						try{
							if(Integer.parseInt(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mp="Price";
						act=(type.compareToIgnoreCase("B") == 0 ? "Price Or Lower "  : "Price Or Higher ") + adGlobal.format_text.DigitGrouping(s, 0, false, false);
					}
				}
				else if(p2.startsWith("B")){
					int idx=p2.indexOf("B");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							if(p <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						if(p==0){
							mp="Best Bid Price";
						}
						else{
							mp="Best Bid - " + s + " Tick";
						}
						act=mp;
					}
				}
				else if(p2.startsWith("O")){
					int idx=p2.indexOf("O");
					if(idx != -1){
						String s=p2.substring(idx+1, p2.length());
						int p=0;
						try{
							p=Integer.parseInt(s);
							if(p <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						if(p==0){
							mp="Best Offer Price";
						}
						else{
							mp="Best Offer - " + s + " Tick";
						}
						act=mp;
					}
				}
				else{
					als = null;
					return als;					
				}
				String mq="";
				/* CONDITION QUANTITY */
				if(p3.compareTo("D") == 0){
					// Done-condition codes overwrite act with their label and leave qty empty.
					mq="Done Condition Qty";
					act=mq;
				}
				else if(p3.compareToIgnoreCase("d") == 0){
					mq="Done Condition Value";
					act=mq;
				}
				else if(p3.startsWith("S")){
					int idx=p3.indexOf("S");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						long q=0;
						
						try{
							q=Long.parseLong(s);
							if(q <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mq="Qty";
						q = q / adGlobal.LOT;
						qty = mq + " " + adGlobal.format_text.DigitGrouping(String.valueOf(q), 0, false, false);
					}
				}
				else if(p3.startsWith("A")){
					int idx=p3.indexOf("A");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;								
							}
						}catch(Exception e){}
						mq="Value (IDR)";
						qty="Equal To Value " + adGlobal.format_text.DigitGrouping(s, 0, false, false) + " IDR";
					}
				}
				else if(p3.startsWith("%")){
					int idx=p3.indexOf("%");
					if(idx != -1){
						String s=p3.substring(idx+1, p3.length());
						try{
							if(Long.parseLong(s) <= 0){
								als = null;
								return als;														
							}
						}catch(Exception e){}
						mq="% Available";							
						qty=adGlobal.format_text.DigitGrouping(s, 0, false, false) + " " + mq;
					}
				}
				/* MISCELLANEOUS */
				if((type.compareToIgnoreCase("B") == 0 || type.compareToIgnoreCase("S") == 0)){
					// The format is "M1T<time><S|N|Q><count>E<max>". For example "M1T300N5E10"
					// gives time 300, mode N, count 5 and max 10, which reads "CD Order
					// 00:05:00(Max 10) Number Of Interval=5x". The mode letters are searched in
					// the order S, then N, then Q, so the first one found in that order decides
					// the mode.
					if(p4.startsWith("M1T")){
						String mcd="";
						
						String tw="";
						
						int idx=p4.indexOf("M1T");
						String s="";
						if(idx != -1){
							// The 3 skips the "M1T" prefix. idx is then reused for the position of
							// the mode letter inside the remainder.
							s=p4.substring(idx+3, p4.length()); 
							idx=s.indexOf("S");
							if(idx != -1){
								mcd="Interval Period";
							}
							else{
								idx=s.indexOf("N");
								if(idx != -1){
									mcd="Number Of Interval";
								}
								else{
									idx=s.indexOf("Q");
									
									if(idx != -1){
										mcd="Qty Each Interval";
									}
									else{
										
										als = null;
										return als;										
									}
								}
							}
						}
						// The digits before the mode letter are the time in seconds. Values under
						// 2 are rejected, while an unparsable value passes through unchecked.
						tw=s.substring(0, idx);
						
						try{
							int itw=Integer.parseInt(tw);
							if(itw < 2){								
								als = null;
								return als;								
							}
						}catch(Exception e){}
						
						s=s.substring(idx+1, s.length());
						// The count runs up to the "E" separator. Without "E" the code returns
						// null, and a parsed count of 1 or less is also rejected.
						idx=s.indexOf("E");
						
						if(idx == -1){
							als = null;
							return als;							
						}
						
						int cdp=0;
						
						if(idx != -1){ 
							try{
								cdp=Integer.parseInt(s.substring(0, idx));
								if(cdp <= 1){
									als = null;
									return als;									
								}
							}catch(Exception e){}
						}
						
						s=s.substring(idx+1, s.length());
						
						// Whatever follows "E" is the maximum. It must be non-empty and is printed
						// as it stands.
						if(s.compareToIgnoreCase("") == 0){
							als = null;
							return als;							
						}
						
						if((mp.compareToIgnoreCase("") == 0) || (mp.compareToIgnoreCase("Price") == 0)){
							if(mq.compareToIgnoreCase("Qty") == 0){
								String spcd="";
								
								// In the "Q" mode the count is a share quantity, so it is
								// converted to lots; the other modes keep the raw count with an
								// "x" or "sec" suffix.
								if(mcd.compareToIgnoreCase("Qty Each Interval") == 0){
									cdp = cdp / adGlobal.LOT;
									spcd=" Lot";
								}
								else if(mcd.compareToIgnoreCase("Number Of Interval") == 0){
									spcd="x";
								}
								else if(mcd.compareToIgnoreCase("Interval Period") == 0){
									spcd="sec";
								}

								act="CD Order " + HourMinuteSecond(tw) + "(Max " + s + ") " + mcd + "=" +  adGlobal.format_text.DigitGrouping(String.valueOf(cdp), 0, false, false) + spcd ;
							}
							else{
								als = null;
								return als;								
							}
						}
						else{							
							als = null;
							return als;							
						}
					}
				}
				
				als=new ArrayList<String>();
				als.add(0, act);
				als.add(1, prc);
				als.add(2, qty);
			}
		}
		else{
			als = null;
			return als;
		}
		
		return als;
	}
	
	/**
	 * Converts a seconds string to zero-padded "HH:MM:SS". For example "3725" gives h 1, remainder
	 * 125, m 2, s1 5, producing "01:02:05". An empty string returns null. Unparsable text counts
	 * as 0 and gives "00:00:00". Hours are not capped at 24, so larger values print more than two
	 * hour digits.
	 */
	private String HourMinuteSecond(String time){
		String s=null;
		
		if((time!= "") && (time.compareToIgnoreCase("") != 0)){
			int t=0;
			try{
				t=Integer.parseInt(time);
			}catch(Exception e){}
			
			int h=0;
			int m=0;
			int s1=0;
			h = t / 3600;
			int tmp = t - (h * 3600);
			m = tmp / 60;
			s1 = tmp % 60;
			s = (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":" + (s1 < 10 ? "0" + s1 : s1);
		}
		return s;
	}
	
	/**
	 * Lists the enabled notification channels, joined by " + ", in the fixed order Apps, SMS,
	 * Email, Messaging. Each of the four fields must be "Y" or "N" in either case, otherwise the
	 * result is null. For example Y, N, Y, N gives "Apps + Email", and all "N" gives "". A list
	 * shorter than NotificationParameter.LENGTH also gives null.
	 */
	protected String LoadNotification(adATMTaskEditor att, ArrayList<String> al){
		String notif="";
		
		if(al.size() >= NotificationParameter.LENGTH){
			String app=al.get(NotificationParameter.APP).trim();
			String sms=al.get(NotificationParameter.SMS).trim();
			String email=al.get(NotificationParameter.EMAIL).trim();
			String messaging=al.get(NotificationParameter.MESSAGING).trim();
			
			if((app.compareToIgnoreCase("Y") == 0) || (app.compareToIgnoreCase("N") == 0)){
				if((sms.compareToIgnoreCase("Y") == 0) || (sms.compareToIgnoreCase("N") == 0)){
					if((email.compareToIgnoreCase("Y") == 0) || (email.compareToIgnoreCase("N") == 0)){
						if((messaging.compareToIgnoreCase("Y") == 0) || (messaging.compareToIgnoreCase("N") == 0)){
							if(app.compareToIgnoreCase("Y") == 0){
								// The separator is added only once something has already been
								// written, so no leading " + " appears.
								if(notif.compareToIgnoreCase("") != 0){
									notif+=" + ";
								}
								notif+="Apps";
							}
							if(sms.compareToIgnoreCase("Y") == 0){
								if(notif.compareToIgnoreCase("") != 0){
									notif+=" + ";
								}
								notif+="SMS";
							}
							if(email.compareToIgnoreCase("Y") == 0){
								if(notif.compareToIgnoreCase("") != 0){
									notif+=" + ";
								}
								notif+="Email";
							}
							if(messaging.compareToIgnoreCase("Y") == 0){
								if(notif.compareToIgnoreCase("") != 0){
									notif+=" + ";
								}
								notif+="Messaging";
							}
						}
						else{
							notif = null;			
						}
					}
					else{
						notif = null;			
					}
				}
				else{
					notif = null;			
				}
			}
			else{
				notif = null;			
			}			
		}
		else{
			notif = null;			
		}
		
		return notif;
	}

	
	/**
	 * Maps a status code string to its label. Every label starts with a space so it can be
	 * appended straight after other text. Codes not listed, such as "7", return "".
	 */
	protected String TriggerStatus(String ts){
		String status = "";
		
		if(ts.compareToIgnoreCase("0") == 0){
			status = " New";
		}
		else if(ts.compareToIgnoreCase("1") == 0){
			status = " Condition Monitor";
		}
		else if(ts.compareToIgnoreCase("2") == 0){
			status = " Condition Trigger";
		}
		else if(ts.compareToIgnoreCase("3") == 0){
			status = " Action Completed";
		}
		else if(ts.compareToIgnoreCase("4") == 0){
			status = " Action Rejected";
		}
		else if(ts.compareToIgnoreCase("5") == 0){
			status = " Action Can't Send";
		}
		else if(ts.compareToIgnoreCase("6") == 0){
			status = " Action Running";
		}
		else if(ts.compareToIgnoreCase("10") == 0){
			status = " Delete";
		}
		else if(ts.compareToIgnoreCase("11") == 0){
			status = " Stop";
		}
		
		return status;
	}
}
