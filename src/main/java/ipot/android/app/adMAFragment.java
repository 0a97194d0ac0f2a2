package ipot.android.app;

/*
 * 
 *  Screen Maximize Component List
 *  Function Activity based MAIN COMPONENT ID's
 * 
 * */

final class adMAFragment{

	
	private final int[] MAFL={
		
			0x02200036,		// Browser									: 35651638
			0x02200037,		// News Main								: 35651639
			0x02200041,		// Top 5 Order								: 35651649
			0x02200049,		// Trade Summary Main						: 35651657
			0x02200042,		// Seller Summary							: 35651650
			0x02200045,		// BS Broker Summary						: 35651653
			0x02200046,		// Detail Online							: 35651654
			0x02200047,		// Order Book								: 35651655
	};
	
	
	private int len=MAFL.length;
	
	
	/**
	 * Returns the ID after cf, wrapping from the last entry to the first. Returns 0 when cf is not
	 * in the list.
	 */
	public int GetNextFragment(int cf){
		
		int next=0;
		
		for(int i=0; i<len ;i++){
			
			if(MAFL[i] == cf){
				
				if(i == (len-1)){
					
					// end
					
					// start
					next=MAFL[0];
					
					
				}else{
					
					
					next=MAFL[i+1];
				}
				
				break;
			}
			
		}
		
		
		return next;
		
	}
	
/**
 * Returns the ID before cf: the first entry wraps to the last. An unlisted cf gives 0.
 */
public int GetPrevFragment(int cf){
		
		int prev=0;
		
		for(int i=0; i<len ;i++){
			
			if(MAFL[i] == cf){
				
				if(i == 0){
					
					// start
					
					// end
					prev=MAFL[len-1];
					
					
				}else{
					
					
					prev=MAFL[i-1];
				}
				
				break;
			}
			
		}
		
		
		return prev;
		
	}
	
	
	
	

}
