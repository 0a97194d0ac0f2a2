/*
 * Shows a list of news headlines fetched from the bound main service, and opens a detail fragment
 * for a tapped row. On start, a background thread waits for the service and the user login, clears
 * the list, and asks for either the default list or the saved search in a_param. It then registers
 * for live news. Query requests go through CommandHandler on the main looper, and replies come in
 * through the a_message stub; records handed to BroadcastMessage become DataList rows. onStop
 * cancels the live news command and clears a_started under the fragment's lock, which the join
 * thread also takes.
 */
package ipot.android.app;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class adNewsFragment extends adBaseFragment
{
    /**
     * Set by the join thread and refreshed on each CommandHandler message; it stays null until the
     * activity hands out its service.
     */
    private adMainService a_main_service;
    /**
     * Adapter changes are signalled through runOnUiThread, because rows are added from the service
     * callback path and cleared from a Runnable that JoinToService posts.
     */
    private Runnable  a_update_adapter = new Runnable()
    {
        @Override
        public void run()
        {
            a_data_adapter.notifyDataSetChanged();
        }
    };
    private DataAdapter a_data_adapter = new DataAdapter();
    private AdapterView.OnItemClickListener a_item_click = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av,View v,int pos,long id)
        {
            // Date and source are read back from the row's TextViews and the number from its
            // field, so the detail gets exactly what the row shows.
            String date=a_data_adapter.sl.get(pos).date.getText().toString();
            String src=a_data_adapter.sl.get(pos).source.getText().toString();
            String no=a_data_adapter.sl.get(pos).no;

            int fid=GetFragmentID();

            // GetFragmentID returns -1 when no container is known, and then the tap does nothing.
            if(fid!=-1)
            {
                adNewsDetailFragment ndf=new adNewsDetailFragment();

                if(ndf!=null)
                {
                    ndf.SetFragmentID(fid);
                    ndf.SetSearchParam(a_param);
                    ndf.NewsDetailParam(date,src,no);

                    FragmentTransaction ft=getFragmentManager().beginTransaction();
                    // Replacing the container stops this fragment, so onStop runs and cancels its
                    // live news command.
                    ft.replace(fid,ndf);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            }
        }
    };
    private View.OnClickListener a_click=new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.IB_NL_SEARCH:
				    // a_keyword is null until onCreateView has found the field.
				    if(a_keyword!=null)
				    {
				        // The text is trimmed, so input of only spaces counts as empty and takes
				        // the reload branch of RunSearchNews.
				        String s=a_keyword.getText().toString().trim();

				        RunSearchNews(s);
				    }
					break;
				case R.id.IB_NL_FILTER:
				    {
				        Intent i=new Intent(getActivity(),adNewsFilter.class);
				        // REORDER_TO_FRONT brings an existing filter activity forward instead of
				        // stacking a second one, and FID tells it which container this fragment
				        // occupies.
				        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				        i.putExtra("FID",GetFragmentID());
				        startActivity(i);
				    }
					break;
			}
		}
    };
    private EditText a_keyword;
    /**
     * RunSearchNews reads this to decide whether an empty keyword needs a reload.
     */
    private boolean a_search_flag=false;
    /**
     * Holds the six search slots, or is empty for the default list; the join thread sends it as it
     * is, so its size decides between the default list and a search.
     */
    ArrayList<String> a_param=new ArrayList<String>();

    public adNewsFragment()
    {
    }

    /**
     * The keyword argument goes in slot 4. adNewsFilter calls this while it covers the fragment;
     * the filter screen closes next, and onStart's join asks for the list with these.
     * a_search_flag records that search results are showing.
     */
    public void ExecuteSearch(String sdate,String edate,String title,String content,String keyword)
    {
        ArrayList<String> al=new ArrayList<String>();

        al.add(0,sdate);
        al.add(1,edate);
        al.add(2,"");
        al.add(3,title);
        al.add(4,keyword);
        al.add(5,content);
        a_param=al;

        a_search_flag=true;
    }

    /**
     * A non-empty keyword searches title and content with the same text, kept in a_param so the
     * detail's Back asks for it again. An empty keyword reloads the default list, and clears
     * a_param, only when the list is empty or currently holds search results, so repeated
     * empty searches send no new requests.
     */
    private void RunSearchNews(String keyword)
    {
        if(keyword.compareToIgnoreCase("")!=0)
        {
            ArrayList<String> al=new ArrayList<String>();

            al.add(0,"");
            al.add(1,"");
            al.add(2,"");
            al.add(3,keyword);
            al.add(4,"");
            al.add(5,keyword);
            // RequestQuery only queues a message, so on this main-thread path the rows are cleared
            // before the query is actually sent.
            a_command_handler.RequestQuery(al);
            a_param=al;
            a_data_adapter.RemoveAllRows();

            a_search_flag=true;
        }
        else
        {
            if(a_data_adapter.getCount()==0 || a_search_flag==true)
            {
                a_command_handler.RequestQuery(null);
                a_param.clear();
                a_data_adapter.RemoveAllRows();

                a_search_flag=false;
            }
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
	{
		// Inflating with a null root means the layout params of the top view in news_layout are
		// not applied.
		View v=LayoutInflater.from(getActivity()).inflate(R.layout.news_layout,null);

		ListView lv=(ListView)v.findViewById(R.id.LV_NL_DATA);
		lv.setAdapter(a_data_adapter);
		lv.setOnItemClickListener(a_item_click);

		InitMenuBar(v,R.id.VS_NL_DEFAULT_MENU);

		ImageButton ib=(ImageButton)v.findViewById(R.id.IB_NL_SEARCH);

		if(ib!=null)
		{
			ib.setOnClickListener(a_click);
		}

		
		ImageButton ib1=(ImageButton)v.findViewById(R.id.IB_NL_FILTER);

		if(ib1!=null)
		{
			ib1.setOnClickListener(a_click);
		}
		
		a_keyword=(EditText)v.findViewById(R.id.ET_NL_KEYWORD);

        // When all five intent extras are present, they overwrite a_param each time the view is
        // created.
        Init();

		return(v);
	}

    private void Init()
    {
        try
        {
            // getStringExtra yields null for a missing extra, so trim throws and the catch leaves
            // a_param as it was; all five extras must be present for any of them to be used.
            String sdate=getActivity().getIntent().getStringExtra("SDATE").trim();
            String edate=getActivity().getIntent().getStringExtra("EDATE").trim();
            String title=getActivity().getIntent().getStringExtra("TITLE").trim();
            String content=getActivity().getIntent().getStringExtra("CONTENT").trim();
            String keyword=getActivity().getIntent().getStringExtra("KEYWORD").trim();

            a_param.clear();
            a_param.add(0,sdate);
            a_param.add(1,edate);
            a_param.add(2,"");
            a_param.add(3,title);
            a_param.add(4,keyword);
            a_param.add(5,content);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Fills a_param in place, so a list handed in earlier through the other overload is changed as
     * well.
     */
    public void SetSearchParam(String keyword)
    {
        a_param.clear();
        a_param.add(0,"");
        a_param.add(1,"");
        a_param.add(2,"");
        a_param.add(3,keyword);
        a_param.add(4,"");
        a_param.add(5,keyword);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits on either side are shared.
     */
    public void SetSearchParam(ArrayList<String> al)
    {
        a_param=al;
    }

    @Override
    protected int GetWindowID() 
    {
        // Fixed window id passed along with this fragment to KeepFragment.
        return(35651641);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set before the thread starts so that its checks see the fragment as running; the field
        // is volatile so that thread reads the latest value.
        a_started=true;

        // The wait for the service and the login runs off the main thread because it can sleep for
        // minutes.
        new JoinToService().start();
        KeepFragment(this,GetFragmentID(),GetWindowID());
    }

    @Override
    public void onStop()
    {
        try
        {
            // Takes the same lock as the join thread's registration block, so a command registered
            // there is either seen and removed here or not registered at all once a_started is
            // false.
            synchronized(this)
            {
                a_started=false;

                if(a_main_service!=null)
                {
                    if(a_news_id!=0)
                    {
                        a_main_service.RemoveCommand(a_news_id);
                        a_news_id=0;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        RemoveFragment(GetFragmentID());

        super.onStop();
    }

    /**
     * Id of the live news command, 0 when there is none; it is read and written only under the
     * fragment's lock.
     */
    private int a_news_id=0;
    private volatile boolean a_started=false;
    /**
     * Built on the main looper, so query requests from any thread are handled on the UI thread.
     */
    private CommandHandler a_command_handler=new CommandHandler(Looper.getMainLooper());
    private final int LIVE_NEWS=13;
    private static final int ID_COMMAND_REQUEST_QUERY=2162689;

    private class JoinToService extends Thread
    {
        @Override
        public void run()
        {
            int n=0;
            boolean exit_flag=false;
            // The activity is fetched once; if the fragment has no activity at that point, nothing
            // is requested.
            adBaseActivity act=(adBaseActivity)getActivity();

            if(act==null)
            {
                return;
            }

            // Polls the service status once a second; after 121 sleeps it stops waiting and goes
            // on anyway, relying on the null check below.
            while(act.GetServiceStatus()==false)
            {
                if(exit_flag==true)
                {
                    return;
                }
                else
                {
                    if(n>120)
                    {
                        break;
                    }
                    else
                    {
                        try
                        {
                            sleep(1000);
                            n++;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            a_main_service=act.GetMainService();

            if(a_main_service!=null)
            {
                try
                {
                    n=0;

                    boolean status;

                    // Polls the login every 2 seconds for up to 120 tries, about four minutes, and
                    // leaves early if the application's exit_flag is set.
                    do
                    {
                        status=a_main_service.GetUserLoginStatus();

                        if(status==true)
                        {
                            break;
                        }
                        else
                        {
							adMainApplication app=(adMainApplication)act.getApplication();

							if(app.exit_flag==true)
							{
								return;
							}
                        }

                        n++;
                        sleep(2000);
                    }
                    while(n<120);

                    // a_started is checked again because the fragment may have stopped during the
                    // waits.
                    if(status==true && a_started==true)
                    {
                        // Posting the clear to a_command_handler queues it ahead of the
                        // RequestQuery message on the same handler, so old rows go before new ones
                        // are asked for.
                        a_command_handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                a_data_adapter.RemoveAllRows();
                            }
                        });

                        // An empty a_param means the default list, which is requested with null.
                        if(a_param.size()==0)
                        {
                            a_command_handler.RequestQuery(null);
                        }
                        else
                        {
                            a_command_handler.RequestQuery(a_param);
                        }

                        synchronized(adNewsFragment.this)
                        {
                            // A command left over from an earlier start is removed before a new
                            // one is registered, so at most one stays active.
                            if(a_news_id!=0)
                            {
                                a_main_service.RemoveCommand(a_news_id);
                                a_news_id=0;
                            }

                            if(a_started==true)
                            {
                                a_news_id=a_main_service.RequestCommand(a_message,LIVE_NEWS,null);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * The service calls MessageCallback on a binder thread, so the list is handed to
     * a_message_handler instead of touching views here.
     */
    private adMessageService a_message=new adMessageService.Stub()
    {
        @Override
        public void MessageCallback(List<String> list) throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>)list);
        }
    };

    private class CommandHandler extends Handler
    {
        public CommandHandler(Looper l)
        {
            super(l);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // When the service is not ready, the message is dropped and not retried.
            if(((adBaseActivity)getActivity()).GetServiceStatus()==true)
            {
                a_main_service=((adBaseActivity)getActivity()).GetMainService();

                switch(msg.what)
                {
                    case ID_COMMAND_REQUEST_QUERY:
                        try
                        {
                            if(a_main_service!=null)
                            {
                                if(a_main_service.GetUserLoginStatus()==true)
                                {
                                    ArrayList<String> al=(ArrayList<String>)msg.obj;

                                    // A null list, as RunSearchNews and the join thread send for
                                    // the default case, is passed to the service unchanged.
                                    a_main_service.RequestQuery(a_message,8,al);
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

        public void RequestQuery(ArrayList<String> al)
        {
            sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY,al));
        }
    }

    @Override
    protected void BroadcastMessage(ArrayList<String> al)
    {
        // Dispatches on the first character of the header field: 'G' records with more than four
        // fields and a 'j' command go to the query path, 'L' records go to live news, and anything
        // else is ignored.
        if(al.size()>=1)
        {
            char ch=al.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);

            switch(ch)
            {
                case 'G':
                    if(al.size()>4)
                    {
                        char sc=al.get(adQueryBody.CMD).charAt(0);

                        switch(sc)
                        {
                            case 'j':
                                ProcessNewsQuery(al);
                                break;
                        }
                    }
                    break;
                case 'L':
                    ProcessNewsMessage(al);
                    break;
            }
        }
    }

    private MessageHandler a_message_handler=new MessageHandler(Looper.getMainLooper());

    private boolean a_news_flag=false;

    private void ProcessNewsQuery(ArrayList<String> al)
    {
        int sz=al.size();

        // BroadcastMessage only calls this with more than four fields, so a record shorter than
        // adNewsListRecord.LENGTH sets a_news_flag and each full-length one becomes a row.
        if(sz>4 && sz<adNewsListRecord.LENGTH)
        {
            a_news_flag=true;
        }
        else
        {
            String dt=al.get(adNewsListRecord.DATE);
            String tm=al.get(adNewsListRecord.TIME);
            String src=al.get(adNewsListRecord.SOURCE);
            String no=al.get(adNewsListRecord.NUMBER);
            String ttl=al.get(adNewsListRecord.TITLE);

            DataList dl=new DataList();
            dl.date.setText(dt);
            dl.time.setText(tm);
            dl.source.setText(src);
            dl.no=no;
            dl.title.setText(ttl);

            // Index 0 is not negative, so AddInfo appends, and query rows keep their arrival
            // order.
            a_data_adapter.AddInfo(0,dl);
        }
    }

    private void ProcessNewsMessage(ArrayList<String> al)
    {
        // Live rows are added only after a short query record has set a_news_flag, and live
        // records shorter than adLiveNewsRecord.LENGTH are dropped.
        if(a_news_flag==true)
        {
            int sz=al.size();

            if(sz>=adLiveNewsRecord.LENGTH)
            {
                String dt=al.get(adLiveNewsRecord.SDATE);
                String tm=al.get(adLiveNewsRecord.STIME);
                String src=al.get(adLiveNewsRecord.SOURCE);
                String no=al.get(adLiveNewsRecord.MSG_NO);
                String ttl=al.get(adLiveNewsRecord.TITLE);

                DataList dl=new DataList();
                dl.date.setText(dt);
                dl.time.setText(tm);
                dl.source.setText(src);
                dl.no=no;
                dl.title.setText(ttl);

                // A negative index puts live news at the top, above the queried rows.
                a_data_adapter.AddInfo(-1,dl);
            }
        }
    }

    private class DataAdapter extends BaseAdapter
    {
        /**
         * Rows and their views; this list changes only through AddInfo and RemoveAllRows, which
         * both notify the ListView.
         */
        private ArrayList<DataList> sl=new ArrayList<DataList>();
        
        @Override
        public int getCount() 
        {
            return(sl.size());
        }

        @Override
        public Object getItem(int pos) 
        {
            return(null);
        }

        @Override
        public long getItemId(int pos) 
        {
            return 0;
        }

        @Override
        public View getView(int pos,View v,ViewGroup vg)
        {
           // Each row returns the view it inflated itself, so the recycled view argument is
           // ignored and every row keeps its own view.
           return(sl.get(pos).GetStockView());
        }
        
        private void AddInfo(int idx,DataList dl)
        {
            if(idx<0)
            {
                sl.add(0,dl);
            }
            else
            {
                sl.add(dl);
            }

            // runOnUiThread runs the notify at once when already on the UI thread and posts it
            // otherwise; getActivity must not be null here.
            getActivity().runOnUiThread(a_update_adapter);
        }
        
    	private void RemoveAllRows()
    	{
    		sl.clear();

    		getActivity().runOnUiThread(a_update_adapter);
    	}
    }

    private class DataList
    {
    	private String no="";
        private View v;
        private TextView date;
        private TextView time;
        private TextView source;
        private TextView title;
        
        DataList()
        {
        	// Each row inflates its own view when created, so a DataList can only be built while
        	// the fragment has an activity.
        	v=LayoutInflater.from(getActivity()).inflate(R.layout.news_list,null);

        	date=(TextView)v.findViewById(R.id.TV_NL_DATE);
        	time=(TextView)v.findViewById(R.id.TV_NL_TIME);

        	source=(TextView)v.findViewById(R.id.TV_NL_SOURCE);
        	title=(TextView)v.findViewById(R.id.TV_NL_TITLE);
        }
        
        private View GetStockView()
        {
        	return(v);
        }
    }
}
