/*
 * Holds the sub-command characters that choose between regional index data and foreign exchange
 * data.
 */
package ipot.android.app;

final class adRegIdxForexSubCommand
{
	public final static char					REGIONAL_INDEX						= 'A';
	
	public final static char					FOREIGN_EXCHANGE					= 'B';
}
