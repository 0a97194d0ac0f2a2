/*
 * Steps through a fixed ring of fragment ids, giving the next or previous id and wrapping around
 * at both ends.
 */
package ipot.android.app;

final class adSAFragment
{
	// fragment ids in navigation order
	private final int[]						SAFL								= { 35651637,
			35651640,
			35651652,
			35651648,
			35651651,
			35651656
																};
	
	private int								len									= SAFL.length;
	
	/**
	 * Linear search for curr_id; the last id wraps to the first, so 35651656 gives 35651637, and
	 * an id not in the list gives 0.
	 */
	public int GetNextFragment(int curr_id)
	{
		int next_id = 0;
		for (int i = 0; i < len; i++)
		{
			if (SAFL[i] == curr_id)
			{
				if (i == (len - 1))
				{
					next_id = SAFL[0];
				}
				else
				{
					next_id = SAFL[i + 1];
				}
				break;
			}
		}
		
		return (next_id);
	}
	
	/**
	 * Mirror of GetNextFragment: the first id wraps to the last, and an id not in the list gives
	 * 0.
	 */
	public int GetPrevFragment(int curr_id)
	{
		int prev_id = 0;
		for (int i = 0; i < len; i++)
		{
			if (SAFL[i] == curr_id)
			{
				if (i == 0)
				{
					prev_id = SAFL[len - 1];
				}
				else
				{
					prev_id = SAFL[i - 1];
				}
				break;
			}
		}
		
		return (prev_id);
	}
}
