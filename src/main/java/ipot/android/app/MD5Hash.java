/*
 * Produces the lowercase hex form of a string's MD5 digest: Hashing digests the string's bytes,
 * then each digest byte is split into two nibbles that map to '0'-'9' or 'a'-'f'.
 */
package ipot.android.app;

import java.security.MessageDigest;

final class MD5Hash {
	private char ConvertHexToChar(int data)
	{
		char result;
		
		if (data >= 0 && data <= 9)
		{
			// 48 is '0' and 97 is 'a', so 3 gives '3' and 11 gives 'b'.
			result = (char)(data + 48);
		}
		else
		{
			result = (char)(data -10 + 97);
		}
		
		return result;
	}

	private String ConvertByteToHex(byte data)
	{
		StringBuffer buf = new StringBuffer();

		// A negative byte sign-extends, so the mask keeps only the high nibble; byte -1 gives 15
		// and 15, or "ff".
		int firstHalfByte = ((int)data >>> 4) & 0xf;
		int secondHalfByte = (int)data & 0xf;

		buf.append(ConvertHexToChar(firstHalfByte));
		buf.append(ConvertHexToChar(secondHalfByte));

		return buf.toString();
	}

	private String ConvertBytesToHexString(byte[] data)
	{
		StringBuffer buf = new StringBuffer();
		
		for (int i=0; i<data.length; i++)
		{
			buf.append(ConvertByteToHex(data[i]));
		}
		
		return buf.toString();
	}

	public String Hashing(final String text)
	{
		String s = "";
		MessageDigest md;

		try{
			md = MessageDigest.getInstance("MD5");
		}catch(Exception e){
			// Returns an empty string if MD5 is unavailable.
			return s;
		}

		md.reset();
		md.update(text.getBytes());
		byte[] buf = md.digest();
		s = ConvertBytesToHexString(buf);

		return s;
	}
}
