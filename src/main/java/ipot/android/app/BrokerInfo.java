/*
 * Holds a fixed in-memory table of broker codes, each with a display name and a colour value,
 * filled once by the constructor, and answers lookups by code. Each getter scans the table in
 * order for an exact code match. It remembers the last code it found, with its answer, in its own
 * pair of fields, so asking again for that same code skips the scan. The colour and name getters
 * keep separate caches, so a lookup through one does not speed up the other.
 */
package ipot.android.app;

import java.util.Vector;

final class BrokerInfo
{
	/**
	 * One table row; the defaults set by its constructor are overwritten by AddData right after
	 * the row is created.
	 */
	@SuppressWarnings("unused")
	private class BrokerData
	{
		String code;
		String name;
		int colour;
		
		public BrokerData()
		{
			code = "";
			name = "";
			colour = 0;
		}
	}
	
	/**
	 * Last code found by GetBrokerColour. Because it starts empty, a lookup of an empty code
	 * returns the cached -1 before any hit, the same answer a miss gives.
	 */
	private String a_bc_ccache = "";
	/**
	 * Colour paired with a_bc_ccache; its starting value -1 equals the not-found result.
	 */
	private int a_bc_cocache = -1;
	/**
	 * Last code found by GetBrokerName, kept apart from the colour cache.
	 */
	private String a_bc_ncache = "";
	/**
	 * Name paired with a_bc_ncache; it starts as "-", the same default GetBrokerName returns for
	 * an unknown code, so an empty code gets "-" either way.
	 */
	private String a_bc_nacache = "-";
	
	/**
	 * Rows in insertion order; when several rows share a code, the first one added wins.
	 */
	private Vector<BrokerData> a_broker_vector;
	
	public BrokerInfo()
	{
		// Must be created before the AddData calls below, which append to it and would fail on a
		// null vector.
		a_broker_vector = new Vector<BrokerData>();

		// Codes are added in alphabetical order, but lookup is linear and does not depend on that;
		// the third argument is stored unchanged as the row's colour.
		AddData("AD", "KAPITA SEKURINDO",0xffa858a8);
		AddData("AF", "HARITA KENCANA SECURITIES",0xffa858a8);
		AddData("AG", "DONGSUH SECURITIES",0xffff0000);
		AddData("AH", "MAKINTA SECURITIES",0xffa858a8);
		AddData("AI", "UOB KAY HIAN SECURITIES",0xffff0000);
		AddData("AK", "UBS SECURITIES INDONESIA",0xffff0000);
		AddData("AN", "WANTEG SECURINDO",0xffa858a8);
		AddData("AO", "ERDIKHA ELIT SEKURITAS",0xffa858a8);
		AddData("AP", "PACIFIC CAPITAL",0xffa858a8);
		AddData("AR", "BINAARTHA PARAMA",0xffa858a8);
		AddData("AT", "PHINTRACO SECURITIES",0xffa858a8);
		AddData("AY", "FINAN CORPINDO NUSA",0xffa858a8);
		AddData("AZ", "SUCORINVEST CENTRAL GANI",0xffa858a8);
		AddData("BD", "INDOMITRA SECURITIES",0xff00ff00);
		AddData("BF", "INTI FIKASA SECURINDO",0xffa858a8);
		AddData("BJ", "ANDALAN ARTHA ADVISINDO SEK.",0xffa858a8);
		AddData("BK", "J.P  MORGAN SECURITIES INDONESIA",0xffff0000);
		AddData("BM", "OVERSEAS SECURITIES",0xffa858a8);
		AddData("BP", "BAPINDO BUMI SEKURITAS",0xff00ff00);
		AddData("BQ", "DANPAC SEKURITAS",0xffa858a8);
		AddData("BR", "TRUST SECURITIES",0xffa858a8);
		AddData("BS", "EQUITY SECURITIES INDONESIA",0xffa858a8);
		AddData("BW", "BNP PARIBAS SECURITIES INDONES",0xffff0000);
		AddData("BZ", "BATAVIA PROSPERINDO SEKURITAS",0xffa858a8);
		AddData("CC", "MANDIRI SEKURITAS",0xffa858a8);
		AddData("CD", "MEGA CAPITAL INDONESIA",0xffa858a8);
		AddData("CG", "CITIGROUP SECURITIES INDONESIA",0xff00ff00);
		AddData("CM", "OPTIMA KHARYA CAPITAL SEC.",0xffa858a8);
		AddData("CP", "VALBURY ASIA SECURITIES",0xffa858a8);
		AddData("CS", "CREDIT SUISSE SECURITIES IND",0xffff0000);
		AddData("DB", "DEUTSCHE SECURITIES INDONESIA",0xffff0000);
		AddData("DD", "MAKINDO SECURITIES",0xffa858a8);
		AddData("DG", "TIGA PILAR SEKURITAS",0xffa858a8);
		AddData("DH", "SINARMAS SEKURITAS",0xffa858a8);
		AddData("DM", "MASINDO ARTHA SECURITIES",0xffa858a8);
		AddData("DP", "DBS VICKERS SECURITIES INDONES",0xffff0000);
		AddData("DR", "OSK NUSADANA SECURITIES",0xffa858a8);
		AddData("DS", "DINAR SECURITIES",0xffa858a8);
		AddData("DU", "REDIALINDO MANDIRI",0xffa858a8);
		AddData("DX", "BAHANA SECURITIES",0xff00ff00);
		AddData("EL", "EVERGREEN CAPITAL",0xffa858a8);
		AddData("EP", "MNC SECURITIES",0xffa858a8);
		AddData("ES", "EKOKAPITAL SEKURITAS",0xffa858a8);
		AddData("FG", "NOMURA INDONESIA",0xffff0000);
		AddData("FM", "JJ NAB CAPITAL TBK",0xffa858a8);
		AddData("FO", "FORTE MENTARI SECURITIES",0xffa858a8);
		AddData("FS", "AMCAPITAL INDONESIA",0xffff0000);
		AddData("FZ", "WATERFRONT SECURITIES IND.",0xffff0000);
		AddData("GA", "BLOOM NUSANTARA CAPITAL",0xffa858a8);
		AddData("GI", "MAHASTRA CAPITAL",0xffa858a8);
		AddData("GR", "PANIN SEKURITAS Tbk.",0xffa858a8);
		AddData("GW", "HSBC SECURITIES INDONESIA",0xffff0000);
		AddData("HD", "HD CAPITAL Tbk.",0xffa858a8);
		AddData("HG", "RBS ASIA SECURITIES INDONESIA",0xffff0000);
		AddData("HK", "BRENT SECURITIES",0xff00ff00);
		AddData("HP", "HENAN PUTIHRAI",0xffa858a8);
		AddData("ID", "ANUGERAH SECURINDO INDAH",0xffa858a8);
		AddData("IF", "SAMUEL SEKURITAS INDONESIA",0xffa858a8);
		AddData("IH", "PACIFIC 2000 SECURITIES",0xffa858a8);
		AddData("II", "DANATAMA MAKMUR",0xffa858a8);
		AddData("IN", "INVESTINDO NUSANTARA SEKURITA",0xffa858a8);
		AddData("IP", "ASJAYA INDOSURYA SECURITIES",0xffa858a8);
		AddData("IT", "INTITELADAN  ARTHASWADAYA",0xffa858a8);
		AddData("IU", "INOVASI UTAMA SEKURINDO",0xffa858a8);
		AddData("KC", "MAJAPAHIT SECURITIES Tbk.",0xffa858a8);
		AddData("KI", "CIPTADANA SECURITIES",0xffa858a8);
		AddData("KK", "PHILLIP SECURITIES INDONESIA",0xffff0000);
		AddData("KS", "KRESNA GRAHA SEKURINDO Tbk.",0xffa858a8);
		AddData("KW", "MADANI SECURITIES",0xffa858a8);
		AddData("KZ", "CLSA INDONESIA",0xffff0000);
		AddData("LG", "TRIMEGAH SECURITIES Tbk.",0xffa858a8);
		AddData("LH", "NC SECURITIES",0xffa858a8);
		AddData("LK", "RECAPITAL SECURITIES",0xffa858a8);
		AddData("LS", "RELIANCE SECURITIES",0xffff0000);
		AddData("MG", "SEMESTA INDOVEST",0xffa858a8);
		AddData("MI", "VICTORIA SEKURITAS",0xffa858a8);
		AddData("MK", "MAHANUSA SECURITIES",0xffa858a8);
		AddData("ML", "MERRILL LYNCH INDONESIA",0xffff0000);
		AddData("MU", "MINNA PADI INVESTAMA",0xffa858a8);
		AddData("NI", "BNI SECURITIES",0xff00ff00);
		AddData("OD", "DANAREKSA SEKURITAS",0xff00ff00);
		AddData("OK", "NET SEKURITAS",0xffa858a8);
		AddData("PC", "FIRST ASIA CAPITAL",0xffa858a8);
		AddData("PD", "INDO PREMIER SECURITIES",0xffa858a8);
		AddData("PF", "DANASAKTI SECURITIES",0xffa858a8);
		AddData("PG", "PANCA GLOBAL SECURITIES",0xffa858a8);
		AddData("PI", "E-CAPITAL SECURITIES",0xffa858a8);
		AddData("PK", "PRATAMA CAPITAL INDONESIA",0xffa858a8);
		AddData("PO", "PILARMAS INVESTINDO",0xffa858a8);
		AddData("PP", "ALDIRACITA CORPOTAMA",0xffa858a8);
		AddData("PS", "PARAMITRA ALFA SEKURITAS",0xffa858a8);
		AddData("QA", "PRIME CAPITAL SECURITIES",0xffa858a8);
		AddData("RB", "NIKKO SECURITIES INDONESIA",0xffa858a8);
		AddData("RF", "BUANA CAPITAL",0xffa858a8);
		AddData("RG", "PROFINDO INTERNATIONAL SECURITIES",0xffa858a8);
		AddData("RO", "NISP SEKURITAS",0xffa858a8);
		AddData("RS", "YULIE SEKURINDO",0xffa858a8);
		AddData("RX", "MACQUARIE CAPITAL SEC. IND.",0xffff0000);
		AddData("SC", "SENNI CAHAYA",0xffa858a8);
		AddData("SH", "ARTHA SECURITIES INDONESIA",0xffa858a8);
		AddData("SM", "MILLENIUM DANATAMA SEKURITAS",0xffa858a8);
		AddData("SQ", "DINAMIKA USAHAJAYA",0xffa858a8);
		AddData("SS", "SUPRA SECURINVEST",0xffa858a8);
		AddData("TA", "CITI PACIFIC SECURITIES",0xffa858a8);
		AddData("TF", "UNIVERSAL BROKER INDONESIA",0xffa858a8);
		AddData("TP", "TRANSASIA SECURITIES",0xffa858a8);
		AddData("TS", "DWIDANA SAKTI SEKURINDO",0xffa858a8);
		AddData("TX", "DHANAWIBAWA ARTA CEMERLANG",0xffa858a8);
		AddData("WW", "JAKARTA SECURITIES",0xffa858a8);
		AddData("XA", "WOORI KORINDO SECURITIES INDONESIA",0xffff0000);
		AddData("XC", "PRIMASIA SECURITIES",0xffa858a8);
		AddData("XL", "MAHAKARYA ARTHA SECURITIES",0xffa858a8);
		AddData("YB", "JASA UTAMA CAPITAL",0xffa858a8);
		AddData("YJ", "LAUTANDHANA SECURINDO",0xffa858a8);
		AddData("YO", "AMANTARA SECURITIES",0xffa858a8);
		AddData("YP", "eTRADING SECURITIES",0xffa858a8);
		AddData("YU", "CIMB SECURITIES INDONESIA",0xffff0000);
		AddData("ZP", "KIM ENG SECURITIES",0xffff0000);
		AddData("ZR", "BUMIPUTERA CAPITAL INDONESIA",0xffa858a8);
	}

 	/**
 	 * Appends one row without checking for an existing code, so a repeated code would be hidden
 	 * behind the earlier row by the lookups' break on first match.
 	 */
 	private void AddData(
 			String code, 
 			String name,
 			int clr)
	{
 		BrokerData bd = new BrokerData();
 		bd.code = code;
 		bd.name = name;
 		bd.colour = clr;
 		a_broker_vector.addElement(bd);
	}
    
	/**
	 * Returns the colour for an exact, case-sensitive code match, or -1 when no row matches; code
	 * must not be null, since compareTo is called on and with it.
	 */
	public int GetBrokerColour(String code)
	{
		int result = -1;
		
		// Cache-hit path: when code equals the last code found, the stored colour is returned
		// without scanning. For example, two calls with "ZP" scan to the end of the table once,
		// and the second call answers from the cache.
		if (a_bc_ccache.compareTo(code) != 0)
		{
			for (int i=0; i<a_broker_vector.size(); i++)
			{
				if (code.compareTo(a_broker_vector.elementAt(i).code) == 0)
				{
					result = a_broker_vector.elementAt(i).colour;
					// Only a successful match updates the cache, so a miss such as "QQ" returns -1
					// and leaves the previous code cached, and repeating that miss scans the whole
					// table each time.
					a_bc_ccache = code;
					a_bc_cocache = result;
					break;
				}
			}
		}
		else
		{
			result = a_bc_cocache;
		}
		
		return result;
	}
	
	/**
	 * Follows the same scheme as GetBrokerColour but returns the row's name, or "-" when no row
	 * has the code; code must not be null.
	 */
	public String GetBrokerName(String code)
	{
		String result = "-";
		
		if (a_bc_ncache.compareTo(code) != 0)
		{
			for (int i=0; i<a_broker_vector.size(); i++)
			{
				if (code.compareTo(a_broker_vector.elementAt(i).code) == 0)
				{
					result = a_broker_vector.elementAt(i).name;
					// The cache is written only after a match, so the first lookup of each code
					// scans, and looking up a different code replaces the cached pair.
					a_bc_ncache = code;
					a_bc_nacache = result;
					break;
				}
			}
		}
		else
		{
			result = a_bc_nacache;
		}
		
		return result;
	}
}
