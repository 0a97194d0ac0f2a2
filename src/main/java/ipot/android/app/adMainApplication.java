/*
 * Keeps app-wide state in the Application object: static service and popup references, the last
 * stock and broker used, start and exit flags, and the current screen objects. It also keeps two
 * registries keyed by integer id, one of activities and one of fragments. Activities can be
 * finished one at a time or all together. Saving under an id that is already present replaces that
 * entry, so through these methods each id appears at most once per list.
 */
package ipot.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;

import java.util.ArrayList;

public class adMainApplication extends Application{
	
	public static adServiceControl service_control						=null;
	
	public static adPopupDialog popup_dialog							=null;
	
	public String		last_stock										="TLKM";
	public String		last_broker										="PD";
	
	public boolean		start_flag										=false;
	public boolean		exit_flag										=false;
	
	
	public String		acc_code										="";
	
	public adNews										news			=null;
	
	public adOrderBuyV2									obuy			=null;
	public adOrderSellV2								osell			=null;
	public adOrderBookV2								obook			=null;
	public adBrokerSummaryV2							bsummary		=null;
	public adContact									acontact		=null;
	public adCompose									compose			=null;
	
	
	
	public int											screen_orientation=0;
	
	public int											default_workspace= 53477378;
	
	/*KeepActivity*/
	private ArrayList<ActComp> activityList = new ArrayList<ActComp>(); 
	/*KeepFragment*/
	private ArrayList<FragmentC> a_fragl = new ArrayList<FragmentC>();
	
	
	
	/**
	 * A new id is appended. A known id has its entry replaced in place, so the old Activity is
	 * dropped from the list without being finished.
	 */
	public void SaveAct(Activity a, int id) {
        int index = CheckAct(id);
        ActComp ac = new ActComp();
        ac.activity = a;
        ac.id = id;
        
        if(index == -1)
        activityList.add(ac);
        else
        activityList.set(index, ac);
        
    }
    
    /**
     * Linear scan that returns the first matching index, or -1 when the id is absent.
     */
    private int CheckAct(int id){
    	
    	for(int i=0;i<activityList.size();i++)
			if(activityList.get(i).id == id)
				return i;
		
    	
    	return -1;
    	
    }
    
    public void FinishActAll(){
		
		// Finishes each saved activity in list order. The list is then cleared whether or not
		// those activities have been destroyed yet.
		for(int i=0;i<activityList.size();i++)
        {	
			activityList.get(i).activity.finish();
        }
		activityList.clear();
	}
    
    public void FinishAct(int id){
    	
    	// An unknown id does nothing.
    	int index = CheckAct(id);
    	if(index != -1)
        {
			activityList.get(index).activity.finish();
            activityList.remove(index);
        }
    	
    }
	
    
    
    
    /*KeepFragment*/
 	public void KeepFragment(Fragment f, int fid, int wid) 
 	{
         // Same replace-or-append rule as SaveAct, but the lookup uses fid only. The wid value is
         // stored but never compared.
         int index = CheckFragmentID(fid);
         FragmentC fc = new FragmentC();
         fc.fragment = f;
         fc.fid = fid;
         fc.wid = wid;
         
 		if(index == -1)
 		{
 			a_fragl.add(fc);
 		}
 		else
 		{
 			a_fragl.set(index, fc);
 		}
         
         
     }
     
 	private int CheckFragmentID(int fid)
 	{
     	
     	for(int i=0;i<a_fragl.size();i++)
 			if(a_fragl.get(i).fid == fid)
 				return i;
 		
     	
     	return -1;
     	
     }
     
 	public void RemoveFragment(int fid)
 	{
     	// Drops only the registry entry. The Fragment itself is left untouched.
     	int index = CheckFragmentID(fid);
     	if(index != -1)
         {
 			a_fragl.remove(index);
         }
     	
     }
	
 	public void RemoveAllFragment()
	{
 		a_fragl.clear();
	}
 	
 	public ArrayList<FragmentC> GetFragmentList()
    {
 		// Returns the live list, not a copy, so changes made by callers alter the stored registry.
 		return a_fragl;
    }
 	
 	
 	
 	/*KeepActivity*/
 	protected class ActComp
    {
        Activity activity;
        int id;
    }
    public class FragmentC
    {
        Fragment fragment;
        int fid;
        int wid;
    }
	

}
