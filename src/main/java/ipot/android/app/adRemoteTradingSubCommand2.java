/*
 * Characters of a remote trading sub-command that pick which list or record is wanted: orders,
 * done trades, bank info, portfolio or accounts.
 */
package ipot.android.app;

final class adRemoteTradingSubCommand2
{
	public final static char			REMOTE_TRADING_ORDER_LIST			= 'O';
	
	public final static char			REMOTE_TRADING_DONE_LIST			= 'D';
	
	public final static char			REMOTE_TRADING_BANK_INFO			= 'B';
	
	public final static char			REMOTE_TRADING_PORTFOLIO			= 'P';
	
	public final static char			REMOTE_TRADING_ACCOUNT_LIST			= 'A';
}
