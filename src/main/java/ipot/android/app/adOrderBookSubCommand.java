/*
 * Four char constants for order book sub-commands; as compile-time constants they can serve as
 * switch case labels.
 */
package ipot.android.app;

final class adOrderBookSubCommand 
{
	public final static char ORDER_BOOK_INIT='I';
	public final static char ORDER_BOOK_ORDER_BUY='B';
	public final static char ORDER_BOOK_ORDER_SELL='S';
	public final static char ORDER_BOOK_TRADE='T';
}
