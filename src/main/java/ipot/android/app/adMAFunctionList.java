package ipot.android.app;

/*
 * 
 *  Screen Maximize Component List 
 * 
 * */
final class adMAFunctionList{

	
	/**
	 * Array order sets the next/previous cycle, so inserting an entry shifts every index noted
	 * below it.
	 */
	private final int[] MAFL={
			
			0x02200000,		// Research & Analisys Main					Array Index 0
			
			0x02200009,		// Historical Data - Chart					Array Index 1
			
			0x02200010,		// All Market Info (Price, Futures etc)		Array Index 2
			
			
			
			0x02200018,		// Running Trade Summary					Array Index 3
			
			// Screen Market
			0x02200019,		// Mover Main Screen						Array Index 4
			
		
			
			0x02200021,		// Top Online Buy/Sell						Array Index 5
			
			
			// Stock Order
			0x02200022,		// Online Order , Online Broker Summary		Array Index 6
			
			
			0x02200024,		// Order Confirm Order, Close Order , Show Open Order (Tab Host)	Array Index 7
			
			
		};
	
	
	private int len=MAFL.length;
	
	
	/**
	 * Returns the ID after cf, wrapping from the last entry to the first. Returns 0 if cf is
	 * absent.
	 */
	public int GetNextFunction(int cf){
		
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
	 * Returns the ID before cf: the first entry wraps to the last. An absent cf gives 0.
	 */
	public int GetPreviousFunction(int cf){
		
		int prev=0;
		
		for(int i=0; i<len ; i++){
			
			if( MAFL[i] == cf ){
				
				if( i == 0 ){
					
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
