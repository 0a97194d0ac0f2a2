/*
 * Plain holder of four string fields for one account, with no logic.
 */
package ipot.android.app;

final class AccountData {
	String id;
	String name;
	String no;
	String type;
}
