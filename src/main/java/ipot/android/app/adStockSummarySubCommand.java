/*
 * Single-character codes for the init, order and trade kinds of stock summary record.
 */
package ipot.android.app;

final class adStockSummarySubCommand {
    public static final char STOCK_SUMMARY_INIT = 'I';
    public static final char STOCK_SUMMARY_ORDER = 'O';
    public static final char STOCK_SUMMARY_TRADE = 'T';
}
