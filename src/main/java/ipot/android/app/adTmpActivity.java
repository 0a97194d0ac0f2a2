/*
 * Shows a log view, starts the main service if it is not running, and on each start launches a
 * worker that waits for the service and then for user login, logging its progress. The worker
 * polls the service status each second, asks to start the service again every 20 seconds, and
 * gives up after about two minutes. onStop interrupts the worker and drops the reference to it.
 */
package ipot.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ipot.android.service.adMainService;

public class adTmpActivity extends adBaseActivity
{
   private adMainService a_main_service;
   private TextView a_log;
   private JoinToService a_join_thread;
  	
   // UI callback
   // #####################################################################
   
   private View.OnClickListener a_click = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         int id = v.getId();
         
         switch (id)
         {
         }
      }
   };

   @Override
   public void onCreate(Bundle b)
   {
      super.onCreate(b);
      setContentView(R.layout.tmp_activity);
      
      Init();
   }
   
   private void Init()
   {
      a_log = (TextView) findViewById(R.id.TV_TAL_LOG);

      if (a_log != null)
      {
         SetLogView(a_log);
         SetLogMode(true);
         
         Button b_cmd = (Button) findViewById(R.id.B_TAL_CMD);
         
         if (b_cmd != null)
            b_cmd.setOnClickListener(a_click);

         if (!GetServiceStatus())
            new StartService(true).start();
      }
   }
   
   @Override
   public void onStart()
   {
      super.onStart();

      a_join_thread = new JoinToService();
      a_join_thread.start();
   }

   @Override
   public void onStop()
   {
      if (a_join_thread != null)
      {
         a_join_thread.interrupt();
         a_join_thread = null;
      }

      super.onStop();
   }

   /**
    * An interrupt during the status wait ends the thread at once. The login wait logs a message
    * only on its first try and reports when all 120 tries, about four minutes, are used up.
    */
   private class JoinToService extends Thread
   {
      @Override
      public void run()
      {
         int count = 0;
         
         while (!GetServiceStatus())
         {
            if (((adMainApplication) getApplication()).exit_flag)
               return;

            if (count > 120) // 2 minutes
               break;
            
            try
            {
               sleep(1000);
               ++count;
               
               if ((count % 20) == 0) // Send restart service request every 20 seconds
                  new StartService(true).start();
            }
            catch (InterruptedException e)
            {
               return;
            }
            catch (Exception e)
            {
            }
         }

         a_main_service = GetMainService();
         
         if (a_main_service != null)
         {
            try
            {
               count = 0;

               do
               {
                  if (a_main_service.GetUserLoginStatus() || ((adMainApplication) getApplication()).exit_flag)
                     break;
                  else
                  {
                     if (count == 0)
                        SendLogMessage("Waiting for service ...");
                  }
                  
                  sleep(2000);
               }
               while (++count < 120);

               // count reaches 120 only when the loop runs out, since an early break leaves it
               // lower.
               if (count >= 120)
                  SendLogMessage("Waiting for service too long ...(" + count + " times)");
            }
            catch (Exception e)
            {
            }
         }
         else
            SendLogMessage("Get service ... [FAILED]");
      }
   }
}
