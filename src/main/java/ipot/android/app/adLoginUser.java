/*
 * Screen for user id and password login that passes the credentials to the background service on
 * worker threads. OK sends only when both fields are non-blank after trimming. Cancel turns push
 * login off in the service and then closes the screen. onStart and onStop launch StartService and
 * StopService threads, and the log view is handed to the base activity.
 */
package ipot.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ipot.android.service.adMainService;

public class adLoginUser extends adBaseActivity
{
 private EditText a_uid;
 private EditText a_pwd;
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

    case R.id.B_LUL_OK:
     // Either field may be missing from the layout, so both are null-checked before reading.
     if( a_uid != null )
     {
      String uid = a_uid.getText().toString().trim();
      
      if( uid.compareToIgnoreCase("") != 0 )
      {
       if( a_pwd != null )
       {
        String pwd = a_pwd.getText().toString().trim();
        
        if( pwd.compareToIgnoreCase("") != 0 )
        {
         (new SendPassword(uid,pwd)).start();
        }
       }
      }
     }
     break;

    case R.id.B_LUL_CANCEL:
     (new PushLoginOff()).start();
     break;
   }
  }
 };
 
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.login_user);
  Init();
 }

 private void Init()
 {
  a_uid = (EditText)findViewById(R.id.ED_LUL_UID);
  a_pwd = (EditText)findViewById(R.id.ED_LUL_PWD);
  a_ok = (Button)findViewById(R.id.B_LUL_OK);

  if( a_ok != null )
  {
   a_ok.setOnClickListener(a_click);
  }
  
  a_clear = (Button)findViewById(R.id.B_LUL_CANCEL);
  
  if( a_clear != null )
  {
   a_clear.setOnClickListener(a_click);
  }
  
  TextView tv = (TextView)findViewById(R.id.TV_LUL_LOG);
  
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
  return 35651625;
 }
 
 /**
  * Closes the screen only after SetPushLogin returns normally; if the service is down or the call
  * throws, the screen stays open.
  */
 private class PushLoginOff extends Thread
 {
  @Override
  public void run()
  {
   if( GetServiceStatus() == true )
   {
    adMainService ms = GetMainService();

    if( ms != null )
    {
     try
     {
      ms.SetPushLogin(false);
      finish();
     }
     catch(Exception e)
     {
      // ... Nothing
     }
    }
   }
  }
 }
 
 /**
  * Sends the credentials off the UI thread; nothing is sent if the service is not running, and
  * failures are swallowed.
  */
 private class SendPassword extends Thread
 {
  private String uid;
  private String pwd;
  
  SendPassword(String uid,String pwd)
  {
   this.uid = uid;
   this.pwd = pwd;
  }
  
  @Override
  public void run()
  {
   if( GetServiceStatus() == true )
   {
    adMainService ms = GetMainService();

    if( ms != null )
    {
     try
     {
      ms.SendUserLogin(uid,pwd);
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
