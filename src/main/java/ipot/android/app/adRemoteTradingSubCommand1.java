package ipot.android.app;

/**
 * Second sub-command. Buy and sell are single chars, while the status query codes are two-char
 * strings.
 */
final class adRemoteTradingSubCommand1
{
	public final static char				REMOTE_TRADING_BUY					= 'B';
	
	public final static char				REMOTE_TRADING_SELL					= 'S';
	
	// status query : for single order command
	public final static String				REMOTE_TRADING_SINGLE_WITHDRAW		= "WS";
	
	// status query : for single order command
	public final static String				REMOTE_TRADING_SINGLE_AMEND			= "AS";
	
	// status query : reject
	public final static String				REMOTE_TRADING_REJECT				= "RS";
}
