/*
 * Characters of the first remote trading sub-command, which tell an order apart from a query.
 */
package ipot.android.app;

final class adRemoteTradingSubCommand0
{
	public final static char				REMOTE_TRADING_ORDER				= 'O';
	
	public final static char				REMOTE_TRADING_QUERY				= 'Q';
}
