/*
 * Screen where the user enters a PIN that is sent to the background service on a worker thread.
 * onStart launches a StartService thread and onStop a StopService thread. Blank input is never
 * sent, and the log text view is handed to the base activity through SetLogView.
 */
package ipot.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ipot.android.service.adMainService;

public class adLoginPin extends adBaseActivity
{
 private EditText a_pin;
 private Button a_ok;
 private Button a_clear;

 private View.OnClickListener a_click = new View.OnClickListener()
 {
  @Override
  public void onClick(View v)
  {
   switch(v.getId())
   {
    default:
     break;

    case R.id.B_LPL_OK:
     String pin = a_pin.getText().toString().trim();
     
     // Only non-blank input, after trimming, is sent.
     if( pin.compareToIgnoreCase("") != 0 )
     {
      (new SendPin(pin)).start();
     }
     break;

    case R.id.B_LPL_CLEAR:
     a_pin.setText("");
     break;
   }
  }
 };
 
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.login_pin);
  Init();
 }

 private void Init()
 {
  a_pin = (EditText)findViewById(R.id.ED_LPL_PIN);
  a_ok = (Button)findViewById(R.id.B_LPL_OK);

  if( a_ok != null )
  {
   a_ok.setOnClickListener(a_click);
  }
  
  a_clear = (Button)findViewById(R.id.B_LPL_CLEAR);
  
  if( a_clear != null )
  {
   a_clear.setOnClickListener(a_click);
  }
  
  TextView tv = (TextView)findViewById(R.id.TV_LPL_LOG);
  
  if( tv != null )
  {
   SetLogView(tv);
  }
 }

 @Override
 protected void onStart()
 {
  super.onStart();
  (new StartService(true)).start();
 }

 @Override
 protected void onStop()
 {
  super.onStop();
  (new StopService()).start();
 }
 
 protected int GetWindowID()
 {
  return 35651632;
 }

 /**
  * Makes the service call off the UI thread; it does nothing if the service is not running, and
  * any error is swallowed.
  */
 private class SendPin extends Thread
 {
  private String pin;
  
  SendPin(String pin)
  {
   this.pin = pin;
  }
  
  public void run()
  {
   if( GetServiceStatus() == true )
   {
    adMainService ms = GetMainService();

    if( ms != null )
    {
     try
     {
      ms.SendPinLogin(pin);
     }
     catch(Exception e)
     {
      // ... Nothing
     }
    }
   }
  }
 }
}
