/*
 * Steps forward or back, wrapping around, through a fixed cycle of three function ids; an id
 * outside the cycle gives 0.
 */
package ipot.android.app;

final class adOrderFunctionList 
{
    private final int OFL[]=
	{
    	35651590, 
    	35651591,
    	35651592
	};
	
	private int len=OFL.length;
	
	public int GetNextFunction(int func_id)
	{
		int ret=0;
		
		for(int n=0;n<len;n++)
		{
			if(OFL[n]==func_id)
			{
				// Stepping past the last id wraps to the first, and the previous of the first is
				// the last.
				if(n==len-1)
				{
					ret=OFL[0];
				}
				else
				{
					ret=OFL[n+1];
				}
				
				break;
			}
		}
		
		return(ret);
	}
	
	public int GetPreviousFunction(int func_id)
	{
		int ret=0;
		
		for(int n=0;n<len;n++)
		{
			if(OFL[n]==func_id)
			{
				if(n==0)
				{
					ret=OFL[len-1];
				}
				else
				{
					ret=OFL[n-1];
				}
				
				break;
			}
		}
		
		return(ret);
	}
}
