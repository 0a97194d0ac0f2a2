/*
 * Shows one news item's date, time, title and content. Init reads the date, source and number
 * extras from the launching intent into a three-element list. It then starts a RequestQuery
 * thread, which waits for the service and the user's login. When both are ready, the thread passes
 * the list to CommandHandler, which sends it with type 9 and the a_message callback.
 * BroadcastMessage takes a 'G' reply with command 'k' that is long enough for a content record and
 * fills the four text views from it.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adNewsDetail extends adBaseActivity
{
    /**
     * Same "what" code as the list screen's handler, checked only by this class's own
     * CommandHandler.
     */
    private final static int ID_COMMAND_REQUEST_QUERY           = 0x210001;

    private adMainService a_main_service;

    private TextView a_date;
    private TextView a_time;
    private TextView a_title;
    private TextView a_content;

    private MessageHandler a_message_handler = new MessageHandler();
    private CommandHandler a_command_handler   = new CommandHandler();
    /**
     * Binder callback that forwards each record buffer from the service to a_message_handler.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
        public void MessageCallback(List<String> buffer) throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>)buffer);
        }
    };

    /**
     * The views are looked up before Init, so a fast reply has views to fill; missing ones stay
     * null and are skipped.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_layout);

        InitMenuBar(R.id.VS_NDL_DEFAULT_MENU);

        a_date    = (TextView)findViewById(R.id.TV_NDL_DATE);
        a_time    = (TextView)findViewById(R.id.TV_NDL_TIME);
        a_title   = (TextView)findViewById(R.id.TV_NDL_TITLE);
        a_content = (TextView)findViewById(R.id.TV_NDL_CONTENT);

        // "< Back" closes the detail, as the device's Back does.
        TextView back = (TextView)findViewById(R.id.TV_NDL_BACK);
        if (back != null)
            back.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) { finish(); }
            });

        Init();
    }

    /**
     * Starts the service if needed, then queries the item named by the intent.
     */
    private void Init()
    {
        if (GetServiceStatus() == false)
            new StartService(true).start();

        try
        {
            // A missing extra makes trim throw, and the exception is swallowed, so no query is
            // sent and the views keep their layout text.
            String date   = getIntent().getStringExtra("DATE").trim();
            String src    = getIntent().getStringExtra("SRC").trim();
            String no     = getIntent().getStringExtra("NO").trim();
            
            ArrayList<String> al = new ArrayList<String>();
            al.add(0, date);    al.add(1, src);    al.add(2, no);

            // Waiting runs on its own thread; the send itself goes through CommandHandler.
            new RequestQuery(al).start();
        }

        catch (Exception x) {}

        // Records this screen with a fixed code through SaveAct.
        SaveAct(this, 35651602);
    }

    /**
     * Only 'G' records with command 'k' and more than four fields are used; everything else is
     * ignored.
     */
    protected void BroadcastMessage(ArrayList<String> al)
    {
        if (al.size() >= 1)
        {
            char rth = al.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0);

            switch (rth)
            {
                case 'G':
                    if (al.size() > 4)
                    {
                        char cmd = al.get(adQueryBody.CMD).charAt(0);

                        if (cmd == 'k')
                            ProcessNewsContentQuery(al);
                    }

                    break;
            }
        }
    }

    /**
     * Replies shorter than adNewsContentRecord.LENGTH are dropped whole, so the views are never
     * partly filled.
     */
    private void ProcessNewsContentQuery(ArrayList<String> al)
    {
        int sz = al.size();

        if (sz > 4)
        {
            if (sz < adNewsContentRecord.LENGTH)
                return;

            String dt  = al.get(adNewsContentRecord.DATE);
            String tm  = al.get(adNewsContentRecord.TIME);
            String ttl = al.get(adNewsContentRecord.TITLE);
            String cnt = al.get(adNewsContentRecord.CONTENT).toString().trim();

            // Every "//" becomes a line break, so "Rates rose//Markets fell" shows on two lines.
            cnt = cnt.replaceAll("//","\n");

            if (a_date != null)
                a_date.setText(dt);

            if (a_time != null)
                a_time.setText(tm);

            if (a_title != null)
                a_title.setText(ttl);

            if (a_content != null)
                a_content.setText(cnt);
        }
    }

    /**
     * Checks service status and login before each send; on a remote exception it logs the failure
     * instead of retrying.
     */
    private class CommandHandler extends Handler
    {
        public void handleMessage(Message m)
        {
            if (!GetServiceStatus())
                SendLogMessage("Service not ready ...!");

            else
            {
                a_main_service = GetMainService();

                switch (m.what)
                {
                    case ID_COMMAND_REQUEST_QUERY:
                        try
                        {
                            if (a_main_service != null)
                            {
                                if (!a_main_service.GetUserLoginStatus())
                                    SendLogMessage("Service not ready ...!");

                                else
                                {
                                    ArrayList<String> al = (ArrayList<String>)m.obj;

                                    // Sends the date, source and number list with the fixed type
                                    // 9; the reply comes back through a_message.
                                    a_main_service.RequestQuery(a_message, 9, al);
                                }
                            }

                            else
                                SendLogMessage("Get service ... [FAILED]");
                        }

                        catch (Exception x)
                        {
                            SendLogMessage("Request query ... [FAILED] " + x);
                        }
                        break;

                    default:
                        super.handleMessage(m);
                }
            }
        }

        /**
         * The list becomes the message object that handleMessage casts back.
         */
        public void RequestQuery(ArrayList<String> al)
        {
            sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
        }
    }

    /**
     * Waits for the service and the login, then queues the query once; it registers nothing, so
     * there is nothing to remove on stop.
     */
    private class RequestQuery extends Thread
    {
        private ArrayList<String> param;

        RequestQuery(ArrayList<String> al)
        {
            this.param = al;
        }

        public void run()
        {
            int retry_cnt = 0;

            for (;;)
            {
                if (GetServiceStatus())
                    break;

                else
                {
                    // Unlike the list screen's join, this wait also gives up as soon as the
                    // application's exit_flag is set.
                    if (((adMainApplication)getApplication()).exit_flag)
                        return;

                    // At most 121 one-second sleeps, restarting the service every 20, before going
                    // on to GetMainService anyway.
                    if (retry_cnt > 120)
                        break;

                    try
                    {
                        Thread.sleep(1000);
                        retry_cnt++;

                        if ((retry_cnt % 20) == 0)
                            new StartService(true).start();
                    }

                    catch (Exception x) {}
                }
            }

            a_main_service = GetMainService();

            // The login wait polls every 2 seconds and gives up after 120 tries, logging the
            // count.
            if (a_main_service != null)
            {
                retry_cnt    = 0;

                try
                {
                    boolean status;

                    for (;;)
                    {
                        status = a_main_service.GetUserLoginStatus();

                        if (status)
                            break;

                        else
                        {
                            if (((adMainApplication) getApplication()).exit_flag)
                                return;

                            if (retry_cnt == 0)
                                SendLogMessage("Waiting for service ...");

                            Thread.sleep(2000);
                            retry_cnt++;

                            if (retry_cnt >= 120)
                            {
                                SendLogMessage("Waiting for service too long ...("+retry_cnt+" times)");
                                break;
                            }
                        }
                    }

                    // Sent only after a confirmed login; a timeout leaves the screen without
                    // content.
                    if (status)
                        a_command_handler.RequestQuery(param);
                }

                catch (Exception x)
                {
                    SendLogMessage("Get login status ... [FAILED] " + x);
                }
            }

            else
                SendLogMessage("Get service ... [FAILED]");
        }
    }
}
