/*
 * Formats numbers as text for display, putting a comma before each group of three integer digits.
 * GroupSeparator(long) strips the sign, groups the digits through GroupSeparator(String), then
 * restores the sign. DigitGrouping can scale the value to K, M or B, splits off and resizes the
 * fraction, and strips the sign and leading zeros. It then groups the digits with its own copy of
 * the same loop and reassembles the result, so a change to one loop must be mirrored in the other.
 */
package ipot.android.app;

final class adFormatText {
	
	public String GroupSeparator(long in) {
		long _in = in;
		String out = "";

		// if negative, set it to positive
		if (in < 0) {
			_in = Math.abs(_in);
		}

		// convert to string and separate it
		String buf = String.valueOf(_in);
		out = GroupSeparator(buf);

		// if negative, set it to nagative
		if (in < 0)
			out = "-" + out;

		return (out);
	}

	/**
	 * Walks from the end, and each time three characters have been counted the chunk starting at i
	 * goes onto the front of buf. At i == 1 the head before last is added. Trace "1234567": "567",
	 * then "234,567", then "1,234,567". Strings of three characters or fewer come back unchanged.
	 */
	public String GroupSeparator(String inString) {
		int len = 0;
		int i = 0;
		int j = 0;
		int last = 0;
		String buf = "";
		String out = inString;

		len = out.length();
		if (len > 3) {
			for (i = len, j = 0; i > 0; i--) {
				if (j == 3) {
					// The first chunk found is the rightmost one, which starts at len - 3 and
					// needs no comma after it.
					if (i == len - 3) {
						buf = out.substring(i, i + 3);
					} else {
						buf = out.substring(i, i + 3) + "," + buf;
					}
					last = i;
					j = 0;
				}
				if (i == 1) {
					buf = out.substring(0, last) + "," + buf;
				}
				j++;
			}
			out = buf;
		}

		return (out);
	}
	
	/**
	 * Example: ("-1234567.891", 2, false, false) splits at '.', keeps '-' in ch, trims the
	 * fraction to "89" and returns "-1,234,567.89". digitflag adds '+' to unsigned values, and
	 * divide turns on scaling.
	 */
	public String DigitGrouping(String input, int fraction, boolean digitflag, boolean divide) {
		int len = 0, i = 0, j = 0, last = 0;
		double db = 0.0;
		int i1 = 0;
		String fs = "", buf = "";
		String output = "", fval = "", front = "";
		String nval = "";
		boolean negative = false;
		char ch = 0;
		double tval = 0.0;
		double lval = 0.0;
		String suffix = "";
	
		if (input.compareToIgnoreCase("")==0){
			input="0";
		}
	
		output = input;
	
		if (divide) {
			// A value that does not parse leaves tval at 0, so the input passes through unscaled.
			try {
				lval = Double.parseDouble(input);
				tval = Math.abs(lval);
			} catch (Exception e) {
		}    
		
		if(tval != 0){
			// The thresholds are strict, and K starts only above 99999. So 2500000 gives 2.5 with
			// " M", 150000 gives 150.0 with " K", and exactly 1000000 gives 1000.0 with " K".
			if (tval > adGlobal.BILLION) {
				tval =tval/ (double) adGlobal.BILLION;
				suffix = " B";
			} else if (tval > adGlobal.MILLION) {
				tval=tval / (double) adGlobal.MILLION;
				suffix = " M";
			} else if (tval > 99999) {
				tval =(tval / (double) adGlobal.THOUSAND);
				suffix = " K";
			}
			
			if (lval <0){
				nval="-"+	String.valueOf(tval);
			}else{
				nval=String.valueOf(tval);}
		}else{
			nval=input;
		}
	}else{
		nval=input;
	}

	// if the value represents real number
	for (i = 0, len = nval.length(); i < len; i++) {
		if (nval.charAt(i) == '.') {
			front = nval.substring(0, i);
			fval = nval.substring(i + 1, len);
			break;
		}
	}

	// without an integer part before '.', fall back to the input
	if (front.length() == 0) {
           // With no '.', or with a '.' as the first character, front is empty, so the whole input
           // becomes the integer part.
           nval=input;
	} else {
		nval=front;
	}

	// if nval has a +/- sign, remove it
	i1 = 0;
	ch = nval.charAt(0);
	// A leading '+' also sets negative, and because ch is written back into the output, '+' comes
	// out as '+'.
	if (ch == '-' || ch == '+') {
		negative = true;
		nval = nval.substring(1, nval.length());
	}

	// if there are 0 at the front, remove it
	for (i = 0, len = nval.length(); i < len; i++) {
		char c = nval.charAt(i);
		if (c == '0') {
			i1++;
			if (c == '0' && i==len-1)nval="0";
		} else {
			if (i != 0){
				nval = nval.substring(i1, len);
				}
			break;
		}
	}

	// if there are not enough fractions, append it
	fs = fval;
	buf = fval;
	len = fs.length();
	// The fraction is truncated, not rounded, then padded with zeros. With fraction 2, "891" gives
	// "89" and "5" gives "50".
	if (fraction > 0) {
		if (len > 0) {
			fs = fs.substring(0, fraction > len ? len : fraction);
		}
		if (fraction > len) {
			for (i = 0; i < (fraction - len); i++) {
				fs = fs + ("0");
			}
		}
	}
	// wrap values
	try {
		db = Double.parseDouble(nval);
		i1 = Integer.parseInt(fs);
		// a zero value never gets a plus sign
		if (db == 0.0)
			digitflag = false;
		// With scaling, an all-zero fraction is dropped: 150000 gives fs "00", fraction becomes 0,
		// and the result is "150 K".
		if ((i1 == 0) && (divide == true)) {
			fraction = 0;
		}
	} catch (Exception e) {
	}

	if (nval.compareToIgnoreCase("")==0 ||nval.length() > 3) {

		// format thousand separator
		for (i = nval.length(), j = 0; i > 0; i--) {
			if (j == 3) {
					if (i == nval.length() - 3) {
						buf = nval.substring(i, i + 3);
					} else {
						buf = nval.substring(i, i + 3) + "," + buf;
					}
					last = i;
					j = 0;
			}
			if (i == 1) {
				buf = nval.substring(0, last) + "," + buf;
			}
			j++;
		}
		// put all to the string
		if (fraction > 0) {
			// The prefix is ch when a sign was found, otherwise '+' when digitflag is set. The
			// fraction follows only when fraction > 0, and the suffix only when divide is set.
			if (negative) {
				if (divide) {
					output = ch + buf + "." + fs + suffix;
				} else {
					output = ch + buf + "." + fs;
				}
			} else if (digitflag) {
					if (divide) {
						output = "+" + buf + "." + fs + suffix;
					} else {
						output = "+" + buf + "." + fs;
					}
			} else {
				if (divide) {
					output = buf + "." + fs + suffix;
				} else {
					output = buf + "." + fs;
				}
			}
		} else if (fraction <= 0) {
			{
				if (negative) {
					if (divide) {
						output = ch + buf + suffix;
					} else {
						output = ch + buf;
					}
				} else if (digitflag) {
						if (divide) {
							output = "+" + buf + suffix;
						} else {
							output = "+" + buf;
						}
				} else {
					if (divide) {
						output = buf + suffix;
					} else {
						output = buf;
					}
				}
			}
		} else {
			if (negative) {
				if (divide) {
					output = ch + buf + suffix;
				} else {
					output = ch + buf;
				}
			} else if (digitflag) {
					if (divide) {
						output = buf + suffix;
					} else {
						output = buf;
					}
			} else {
				if (divide) {
					output = buf + suffix;
				} else {
					output = buf;
				}
			}
		}
	}
	else{
		if(fraction>0){
			if(negative){
				if(divide){
					output=ch+nval+"."+fs+suffix;
				}else{output=ch+nval+"."+fs;}
			}else if(digitflag){
				if(divide){
					output="+"+nval+"."+fs+suffix;
				}else{
					output="+"+nval+"."+fs;
				}
			}else if(divide==false){
				output=nval+"."+fs;
			}else{
				output=nval+"."+fs+suffix;
			}
		}else if(fraction<=0){
			if(negative){
				if(divide){
					output=ch+nval+suffix;
				}else{
					output=ch+nval;
				}
			}else if(digitflag){
				if(divide){
					output="+"+nval+suffix;
				}else{  output="+"+nval;
				}   
			}else if(divide==true){
				output=nval+suffix;
			}else{
				output=nval;
			}
		}else if(negative){
			if(divide)output=ch+input+suffix;
			else output=ch+input;
		}else if(digitflag){
			if(divide)output="+"+input+suffix;
			else output="+"+input;
		}else if(divide){
			output=input+suffix;
		}else{
			output=input;
		}
	}

	return (output);
	}
}
