/*
 * Lists news items in a scrolling list and keeps it filled from the main service. Rows come from
 * two kinds of record handled by BroadcastMessage. Query replies ('G' with command 'j') are
 * appended at the bottom. Live items ('L') are inserted at the top, but only once a short query
 * record has set a_news_flag. Searches from the keyword box, the launching intent or ExecuteSearch
 * are kept in a_param. Each onStart runs JoinToService, which waits for the service and login,
 * sends that query through CommandHandler and registers for live news. onStop drops the
 * registration, and both sides share a_stopped and a_news_id under the activity's lock.
 */
package ipot.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adNews extends adBaseActivity
{
    /**
     * Command type passed to RequestCommand when registering for live news; its id is kept in
     * a_news_id.
     */
    private final int LIVE_NEWS = 13;
    /**
     * The "what" code that CommandHandler recognises; any other code goes to the base Handler.
     */
    private final static int ID_COMMAND_REQUEST_QUERY           = 0x210001;
    private adMainService a_main_service;

    private EditText a_keyword;

    /**
     * One shared runnable, so every row change, from any thread, refreshes the list on the UI
     * thread.
     */
    private Runnable a_update_adapter = new Runnable()
    {
        public void run()
        {
            a_data_adapter.notifyDataSetChanged();
        }
    };

    private DataAdapter a_data_adapter = new DataAdapter();
    /**
     * pos indexes the adapter's own row list directly, because getItem returns null. Date and
     * source are read back from the row's TextViews, and the item number from its DataList.
     */
    private AdapterView.OnItemClickListener a_item_click = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id)
        {
            Intent i = new Intent(adNews.this, adNewsDetail.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            String date = a_data_adapter.sl.get(pos).date.getText().toString();
            String src  = a_data_adapter.sl.get(pos).source.getText().toString();
            String no   = a_data_adapter.sl.get(pos).no;
            
            i.putExtra("DATE",   date);
            i.putExtra("SRC",    src);
            i.putExtra("NO",     no);

            startActivity(i);
        }
    };

    /**
     * Handles the search and filter buttons; onCreate attaches it only to buttons the layout
     * actually contains.
     */
    private View.OnClickListener a_click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.IB_NL_SEARCH:
                    // The keyword field can be absent from the layout, in which case the search
                    // button does nothing.
                    if (a_keyword != null)
                    {
                        String s1 = a_keyword.getText().toString().trim();
                        RunSearchNews(s1);
                    }
                    break;

                case R.id.IB_NL_FILTER:
                    Intent i = new Intent(adNews.this, adNewsFilter.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
            }
        }
    };

    /**
     * True while the list shows a filtered search. An empty-keyword search uses it to know the
     * unfiltered list must be reloaded.
     */
    private boolean a_search_flag = false;

    /**
     * Six search slots sent with the query, or empty for an unfiltered list. Joins reuse it, so a
     * search survives a stop and start.
     */
    ArrayList<String> a_param = new ArrayList<String>();

    private MessageHandler a_message_handler = new MessageHandler();
    private CommandHandler a_command_handler  = new CommandHandler();
    /**
     * Binder callback the service calls with each record buffer; it only forwards the buffer to
     * a_message_handler.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
        public void MessageCallback(List<String> buffer) throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>)buffer);
        }
    };

    /**
     * Id returned by RequestCommand for the live-news registration; 0 means nothing is registered.
     */
    private int a_news_id = 0;
    /**
     * Starts true and is false only between onStart and onStop, so a join finishing after onStop
     * registers nothing.
     */
    private volatile boolean a_stopped = true;

    /**
     * Only stores the filter and sends nothing itself. Unlike a keyword search, the title, keyword
     * and content slots may all differ.
     */
    public void ExecuteSearch(
            String sdate,
            String edate,
            String title,
            String content,
            String keyword)
    {
        ArrayList<String> al = new ArrayList<String>();
        // Six fixed slots in order: start date, end date, empty, title, keyword, content.
        al.add(0, sdate);   al.add(1, edate);   al.add(2, "");
        al.add(3, title);   al.add(4, keyword); al.add(5, content);

        // The filter screen closes next, and onStart's join asks for the list with these.
        a_param = al;
        a_search_flag = true;
    }

    /**
     * Runs on the UI thread from the search button with an already trimmed keyword.
     */
    private void RunSearchNews(String keyword)
    {
        // True for any non-empty keyword. For "oil" the list becomes ["", "", "", "oil", "",
        // "oil"], searching the title and content slots.
        if (keyword.compareToIgnoreCase("") != 0)
        {
            ArrayList<String> al = new ArrayList<String>();
            al.add(0, "");   al.add(1, "");      al.add(2, "");
            al.add(3, keyword);   al.add(4, "");      al.add(5, keyword);
            
            // The query is queued on CommandHandler, so it is handled after this click returns and
            // the rows below are cleared.
            a_command_handler.RequestQuery(al);
            // Kept so the next onStart join repeats the same keyword search.
            a_param = al;

            a_data_adapter.RemoveAllRows();
            a_search_flag = true;
        }

        else
        {
            // An empty keyword reloads the unfiltered list only when the list is empty or a search
            // is active. Otherwise tapping search does nothing.
            if ((a_data_adapter.getCount() == 0) || a_search_flag)
            {
                // null asks for the unfiltered list, and clearing a_param keeps later joins
                // unfiltered too.
                a_command_handler.RequestQuery(null);
                a_param.clear();

                a_data_adapter.RemoveAllRows();
                a_search_flag = false;
            }
        }
    }

    /**
     * The adapter and listeners are in place before Init, so rows arriving early have a list to
     * show in.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_layout);

        ListView lv = (ListView)findViewById(R.id.LV_NL_DATA);
        lv.setAdapter(a_data_adapter);
        lv.setOnItemClickListener(a_item_click);

        InitMenuBar(R.id.VS_NL_DEFAULT_MENU);

        ImageButton ib  = (ImageButton)findViewById(R.id.IB_NL_SEARCH);
        if (ib != null) ib.setOnClickListener(a_click);

        ImageButton ib1 = (ImageButton)findViewById(R.id.IB_NL_FILTER);
        if (ib1 != null) ib1.setOnClickListener(a_click);

        a_keyword    = (EditText) findViewById(R.id.ET_NL_KEYWORD);

        Init();
    }

    /**
     * Starts the service if it is not running and loads any search parameters from the intent.
     */
    private void Init()
    {
        if (GetServiceStatus() == false)
            new StartService(true).start();

        // get search parameters from the intent
        a_param.clear();

        try
        {
            // If any of the five extras is missing, trim throws before the first add and the
            // exception is swallowed. a_param stays empty and the join asks for the unfiltered
            // list.
            String sdate = getIntent().getStringExtra("SDATE").trim();
            String edate = getIntent().getStringExtra("EDATE").trim();

            String title = getIntent().getStringExtra("TITLE").trim();
            String content = getIntent().getStringExtra("CONTENT").trim();
            String keyword = getIntent().getStringExtra("KEYWORD").trim();

            a_param.add(0, sdate);   a_param.add(1, edate);    a_param.add(2, "");
                                     a_param.add(3, title);    a_param.add(4, keyword);   a_param.add(5, content);
        }
        catch (Exception x) {}

        // Records this screen with a fixed code through SaveAct.
        SaveAct(this, 35651601);

        ((adMainApplication)getApplication()).news = this;
    }

    public void onStart()
    {
        super.onStart();
        // Cleared before the join starts, so the join is allowed to register for live news.
        a_stopped = false;
        // get instance of service; each start joins again after onStop's removal
        new JoinToService().start();
    }

    /**
     * Removes the live-news registration so no records are delivered while stopped.
     */
    public void onStop()
    {
        try
        {
            // The same lock as the join's registration step, so stopping and registering cannot
            // interleave.
            synchronized (adNews.this)
            {
                a_stopped = true;

                if (a_main_service != null)
                {
                    if (a_news_id != 0)
                    {
                        a_main_service.RemoveCommand(a_news_id);
                        a_news_id = 0;
                    }
                }
            }
        }

        catch (Exception x) {}

        // Any remote failure above is swallowed, so the superclass call always runs.
        super.onStop();
    }

    /**
     * Stays false until a short 'j' query record arrives, and live 'L' records are ignored until
     * then.
     */
    private boolean a_news_flag = false;

    /**
     * Sorts incoming records by the first character of the header field. Other types, and 'G'
     * records with other commands, are ignored.
     */
    protected void BroadcastMessage(ArrayList<String> al)
    {
        if (al.size() >= 1)
        {
            char rth = al.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);

            switch (rth)
            {
                case 'G':
                    // Only records with more than four fields are checked for the command.
                    if (al.size() > 4)
                    {
                        char cmd = al.get(adQueryBody.CMD).charAt(0);

                        if (cmd == 'j')
                            ProcessNewsQuery(al);
                    }
                    break;

                case 'L':
                    ProcessNewsMessage(al);
                    break;
            }
        }
    }

    /**
     * Records too short for a list row set a_news_flag instead of adding a row. Full rows are
     * appended at the bottom.
     */
    private void ProcessNewsQuery(ArrayList<String> al)
    {
        int sz = al.size();

        if (sz > 4)
        {
            // A record with more than four fields but fewer than adNewsListRecord.LENGTH is this
            // short case.
            if (sz < adNewsListRecord.LENGTH)
            {
                a_news_flag = true;
                return;
            }

            String dt = al.get(adNewsListRecord.DATE);
            String tm = al.get(adNewsListRecord.TIME);
            String src = al.get(adNewsListRecord.SOURCE);
            String no = al.get(adNewsListRecord.NUMBER);
            String ttl = al.get(adNewsListRecord.TITLE);

            DataList dl = new DataList();

            dl.date.setText(dt);
            dl.time.setText(tm);
            dl.source.setText(src);
            dl.no = no;
            dl.title.setText(ttl);

            // Any index of 0 or more appends at the end, so query rows keep their arrival order.
            a_data_adapter.AddInfo(0, dl);
        }
    }

    /**
     * Records shorter than adLiveNewsRecord.LENGTH are dropped, and rows go on top through the -1
     * index.
     */
    private void ProcessNewsMessage(ArrayList<String> al)
    {
        if (a_news_flag)
        {
            int sz = al.size();

            if (sz >= adLiveNewsRecord.LENGTH)
            {
                String dt = al.get(adLiveNewsRecord.SDATE);
                String tm = al.get(adLiveNewsRecord.STIME);
                String src = al.get(adLiveNewsRecord.SOURCE);
                String no = al.get(adLiveNewsRecord.MSG_NO);
                String ttl = al.get(adLiveNewsRecord.TITLE);

                DataList dl = new DataList();

                dl.date.setText(dt);
                dl.time.setText(tm);
                dl.source.setText(src);
                dl.no = no;
                dl.title.setText(ttl);

                a_data_adapter.AddInfo(-1, dl);
            }
        }
    }

    /**
     * One list row, inflated once and kept with its TextViews, plus the item number, which is not
     * shown.
     */
    private class DataList
    {
        private View v;
        private TextView date;      // date
        private TextView time;      // time
        private TextView source;    // source
        private TextView title;     // news title

        private String no = "";

        DataList()
        {
            v = LayoutInflater.from(adNews.this).inflate(R.layout.news_list, null);

            date        = (TextView)v.findViewById(R.id.TV_NL_DATE);
            time        = (TextView)v.findViewById(R.id.TV_NL_TIME);
            source      = (TextView)v.findViewById(R.id.TV_NL_SOURCE);
            title       = (TextView)v.findViewById(R.id.TV_NL_TITLE);
        }

        private View GetStockView()
        {
            return v;
        }
    }

    /**
     * Feeds the ListView from sl, where every entry owns its already filled view.
     */
    private class DataAdapter extends BaseAdapter
    {
        private ArrayList<DataList> sl = new ArrayList<DataList>();

        public int getCount()
        {
            return sl.size();
        }

        /**
         * Always null, so callers read rows through sl.
         */
        public Object getItem(int pos)
        {
            return null;
        }

        public long getItemId(int pos)
        {
            return 0;
        }

        /**
         * The recycled view v is ignored, and each position returns its own stored view.
         */
        public View getView(int pos, View v, ViewGroup vg)
        {
            return sl.get(pos).GetStockView();
        }

        /**
         * A negative index inserts at the top; any other value appends.
         */
        private void AddInfo(int idx, DataList dl)
        {
            if (idx < 0)
                sl.add(0, dl);
            else
                sl.add(dl);

            // notifyDataSetChanged is posted to the UI thread through runOnUiThread.
            runOnUiThread(a_update_adapter);
        }

        private void RemoveAllRows()
        {
            sl.clear();

            runOnUiThread(a_update_adapter);
        }
    }

    /**
     * Joins the running service, waits for login, then sends the current query and registers for
     * live news.
     */
    private class JoinToService extends Thread
    {
        public void run()
        {
            int retry_cnt = 0;
            boolean ui_mode = false;

            for (;;)
            {
                if (GetServiceStatus())
                    break;
                else
                {
                    if (ui_mode)
                        return;

                    else
                    {
                        // At most 121 one-second sleeps. After that the loop gives up and goes on
                        // to GetMainService anyway.
                        if (retry_cnt > 120)
                            break;

                        try
                        {
                            Thread.sleep(1000);
                            retry_cnt++;

                            // Asks for the service to be started again every 20 seconds of
                            // waiting: at 20, 40, 60 and so on.
                            if ((retry_cnt % 20) == 0)
                                new StartService(true).start();
                        }

                        catch (Exception x) {}
                    }
                }
            }

            a_main_service = GetMainService();

            if (a_main_service != null)
            {
                retry_cnt = 0;

                try
                {
                    boolean status;
                    
                    // Polls login every 2 seconds and logs once at the start. It stops early if
                    // the application sets exit_flag.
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

                            // After 120 failed polls, about 4 minutes, it logs the count and
                            // leaves with status false, so nothing is sent.
                            if (retry_cnt >= 120)
                            {
                                SendLogMessage("Waiting for service too long ...("+retry_cnt+" times)");
                                break;
                            }
                        }
                    }

                    if (status)
                    {
                        // An empty a_param means no search, sent as null for the unfiltered list.
                        if (a_param.size() == 0)
                        {
                            a_command_handler.RequestQuery(null);
                        }

                        else
                        {
                            a_command_handler.RequestQuery(a_param);
                        }

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                a_data_adapter.RemoveAllRows();
                            }
                        });

                        // Skipped if onStop ran meanwhile, so a stopped screen is never
                        // registered.
                        synchronized (adNews.this)
                        {
                            if (!a_stopped)
                            {
                                // Drops any earlier registration first, so only one live-news id
                                // is held at a time.
                                if (a_news_id != 0)
                                {
                                    a_main_service.RemoveCommand(a_news_id);
                                    a_news_id = 0;
                                }

                                a_news_id = a_main_service.RequestCommand(a_message, LIVE_NEWS, null);
                            }
                        }
                    }
                }

                catch (Exception x) {}
            }

            else
                SendLogMessage("Get service ... [FAILED]");
        }
    }

    /**
     * Handles query requests on the thread the activity was created on. It checks service status
     * and login each time before sending.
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
                                // When not logged in, the request is logged and dropped, not
                                // retried.
                                if (!a_main_service.GetUserLoginStatus())
                                    SendLogMessage("Service not ready ...!");

                                else
                                {
                                    ArrayList<String> al = (ArrayList<String>)m.obj;

                                    // Sends the six-slot list, or null, with the fixed type 8;
                                    // replies come back through a_message.
                                    a_main_service.RequestQuery(a_message, 8, al);
                                }
                            }

                            else
                                SendLogMessage("Get service ... [FAILED]");
                        }

                        catch (Exception x) {}
                        break;

                    default:
                        super.handleMessage(m);
                }
            }
        }

        /**
         * The list travels as the message object, so the same list instance is what later gets
         * sent.
         */
        public void RequestQuery(ArrayList<String> al)
        {
            sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
        }
    }
}
