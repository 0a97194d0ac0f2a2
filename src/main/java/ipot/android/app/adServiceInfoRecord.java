/*
 * Positions zero to seven of a service info list: version, build time, SSL address, service and
 * SSL status, login user and PIN, and user id. LENGTH is 8.
 */
package ipot.android.app;

final class adServiceInfoRecord
{
	private static int		idx			= 0;
	
	public final static int	VERSION			= idx++;
	public final static int	BUILT_TIME		= idx++;
	public final static int	SSL_ADDRESS		= idx++;
	public final static int	SERVICE_STATUS	= idx++;
	public final static int	SSL_STATUS		= idx++;
	public final static int	LOGIN_USER		= idx++;
	public final static int	LOGIN_PIN		= idx++;
	public final static int	USER_ID			= idx++;
	public final static int	LENGTH			= idx;
}
