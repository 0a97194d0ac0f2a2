/*
 * Positions of the header and two sub-command fields at packet start.
 */
package ipot.android.app;

final class adDefaultPacketRecord
{
	private static int idx = 0;

	public final static int RECORD_TYPE_HEADER = idx++;
	public final static int SUB_CMD_0 = idx++;
	public final static int SUB_CMD_1 = idx++;
}
