/*
 * Waiting screen that shows the service log until login and initial data loading finish. Init
 * starts the service if needed and launches LogService. LogService polls once a second and
 * finishes the screen once the service reports the user logged in and initial data ready. Between
 * polls it posts a_update_log to the UI thread.
 */
package ipot.android.app;

import android.os.Bundle;
import android.widget.TextView;

import ipot.android.service.adMainService;

public class adLogScreen extends adBaseActivity
{
 TextView a_log;

 /**
  * Posted through runOnUiThread because views may only be changed on the UI thread.
  */
 private Runnable a_update_log = new Runnable()
 {
  @Override
  public void run()
  {
   a_log.setText("Wait ...");
  }
 };

 private class LogService extends Thread
 {
  @Override
  public void run()
  {
   // Exits only by finishing the screen; exceptions from the service are ignored and polling
   // continues.
   while(true)
   {
    if( GetServiceStatus() )
    {
     try
     {
      adMainService ms = GetMainService();
     
      if( ms != null )
      {
       if( ms.GetUserLoginStatus() )
       {
        if( ms.GetInitDataReady() )
        {
         finish();
         return;
        }
       }       
      }
     }
     catch(Exception e)
     {
      
     }
    }
    
    try
    {
     sleep(1000);
     runOnUiThread(a_update_log);
    }
    catch(Exception e)
    {
     
    }
   }
  }
 }
 
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.log_screen_layout);
  
  a_log = (TextView)findViewById(R.id.TV_LSL_LOG);
  
  if( a_log != null )
  {
   SetLogView(a_log);
  }
  
  Init();
 }

 private void Init()
 {
  if( GetServiceStatus() == false )
  {
   (new StartService(true)).start();
  }
  
  (new LogService()).start();
 }
}
