/*
 * Shows one news item's date, time, title and body, fetched from the main service once the
 * fragment's view is built. onCreateView starts a RequestQuery thread that polls until the
 * activity's service is bound and the user is logged in. It then posts the parameters from
 * NewsDetailParam to CommandHandler on the main looper, which sends the query with a_message as
 * the callback. Replies reach BroadcastMessage, and records with header 'G' and command 'k' fill
 * the text views. The back controls replace this fragment with a news list that reuses the search
 * parameters given through SetSearchParam.
 */
package ipot.android.app;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adNewsDetailFragment extends adBaseFragment
{
  private static final int ID_COMMAND_REQUEST_QUERY = 0x00210001;

  private TextView a_date;
  private TextView a_time;
  private TextView a_title;
  private TextView a_content;
  private adMainService a_main_service;

  private View.OnClickListener a_click = new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        // -1 means no container ID was set, so there is nothing to replace and the click is
        // ignored.
        int fid = GetFragmentID();
        if( fid == -1 ) return;

        switch(v.getId())
        {
        case R.id.IV_NDL_BACK:
        case R.id.TV_NDL_BACK:
             {
               adNewsFragment nf = new adNewsFragment();
               if( nf != null )
               {
                 nf.SetFragmentID(fid); 
                 // Hands the saved search criteria back so the list can show the same results
                 // again.
                 nf.SetSearchParam(a_param);

                 FragmentTransaction ft = getFragmentManager().beginTransaction();
                 ft.replace(fid,nf);
                 ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                 ft.commit();
               }
             }
             break;
        }
      }
    };

  /**
   * Holds date, m and id at indexes 0 to 2. The query thread keeps this same list, so
   * NewsDetailParam has to fill it before the command handler reads it.
   */
  ArrayList<String> a_nparam = new ArrayList<String>();
  ArrayList<String> a_param = new ArrayList<String>();

  /**
   * Both handlers run on the main looper, so view updates and service calls made from them happen
   * on the UI thread, not on the binder or polling thread.
   */
  private MessageHandler a_message_handler = 
          new MessageHandler(Looper.getMainLooper());
  private CommandHandler a_command_handler = 
          new CommandHandler(Looper.getMainLooper());

  private adMessageService a_message = new adMessageService.Stub()
    {
      public void MessageCallback(List<String> msg) throws RemoteException
      {
        // The service calls this on a binder thread, so the reply is passed to the main-looper
        // handler instead of touching views here.
        a_message_handler.PostMessage((ArrayList<String>)msg);
      }
    };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		           Bundle savedInstanceState) 
  {
    View v = LayoutInflater.from(getActivity()).inflate(R.layout.news_detail_layout,null);
    InitMenuBar(v,R.id.VS_NDL_DEFAULT_MENU);
    a_date = (TextView)v.findViewById(R.id.TV_NDL_DATE);
    a_time = (TextView)v.findViewById(R.id.TV_NDL_TIME);
    a_title = (TextView)v.findViewById(R.id.TV_NDL_TITLE);
    a_content = (TextView)v.findViewById(R.id.TV_NDL_CONTENT);

    ImageView iv = (ImageView)v.findViewById(R.id.IV_NDL_BACK);
    if( iv != null )
      iv.setOnClickListener(a_click);

    TextView tv = (TextView)v.findViewById(R.id.TV_NDL_BACK);
    if( tv != null )
      tv.setOnClickListener(a_click);

    // A new polling thread starts each time the view is created, so recreating the view sends the
    // query again.
    RequestQuery r = new RequestQuery(a_nparam);
    r.start();

    return(v);
  }

  public void NewsDetailParam(String date,String m,String id)
  {
    // Clearing first keeps the three add-at-index calls valid, since each index must equal the
    // current size.
    a_nparam.clear();

    a_nparam.add(0,date);
    a_nparam.add(1,m);
    a_nparam.add(2,id);
  }

  public void SetSearchParam(ArrayList<String> p)
  {
    a_param = p;
  }

  @Override
  protected void BroadcastMessage(ArrayList<String> msg)
  {
    if( msg.size() < 1 ) return;

    int rth = msg.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0);
    switch(rth)
    {
    case 'G':
         if( msg.size() > 4 )
         {
           int cmd = msg.get(adQueryBody.CMD).charAt(0);
           switch(cmd)
           {
           case 'k':
                ProcessNewsContentQuery(msg);
                break;
           }
         }
         break;

    default:
         break;
    }
  }

  private void ProcessNewsContentQuery(ArrayList<String> msg)
  {
    int idx = msg.size();

    // Callers pass only lists longer than four fields, so in practice the record is shown only
    // when it has at least adNewsContentRecord.LENGTH fields.
    if( !(idx <= 4 || idx >= adNewsContentRecord.LENGTH) ) 
      return;

    String date = msg.get(adNewsContentRecord.DATE);
    String time = msg.get(adNewsContentRecord.TIME);
    String title = msg.get(adNewsContentRecord.TITLE);
    String content = msg.get(adNewsContentRecord.CONTENT).toString();
    // The body uses "//" as a line break; for example, "a//b" is shown as "a" and "b" on two
    // lines.
    content = content.trim().replaceAll("//","\n");

    if( a_date != null ) a_date.setText(date);
    if( a_time != null ) a_time.setText(time);
    if( a_title != null ) a_title.setText(title);
    if( a_content != null ) a_content.setText(content);
  }

  private class CommandHandler extends Handler
  {
    public CommandHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
      // If the service is not bound yet, or the fragment has left its activity, the request is dropped rather than queued.
      adBaseActivity act = (adBaseActivity)getActivity();
      if( act == null || !act.GetServiceStatus() )
        return;

      // The service reference is fetched again on every command, because the binding may have
      // changed since the polling thread read it.
      a_main_service = act.GetMainService();

      switch(msg.what)
      {
      case ID_COMMAND_REQUEST_QUERY:
           try
           {
             if( a_main_service != null )
             {
               boolean status = a_main_service.GetUserLoginStatus();
	       // Without a login the query is dropped silently and is not retried here.
	       if( !status ) return;

               ArrayList<String> msgs = (ArrayList<String>)msg.obj;
               // Passing a_message makes the reply come back through MessageCallback.
               a_main_service.RequestQuery(a_message,
                                           9,
                                           msgs);
             }
           }
           catch( Exception ex )
           {
             act.SendLogMessage("Request query ... [FAILED] " + ex);
             return;
           }
           break;

      default:
           super.handleMessage(msg);
           break;
      }
    }

    public void RequestQuery(ArrayList<String> msgs)
    {
      // The list travels as the Message's obj and is cast back in handleMessage.
      sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY,msgs));
    }
  }

  private class RequestQuery extends Thread
  {
    private ArrayList<String> param;

    RequestQuery(ArrayList<String> p)
    {
      param = p;
    }

    @Override
    public void run()
    {
      int ntry = 0;
      adBaseActivity act;
      // Waits up to about 121 one-second sleeps for the service to bind. It stops early if the
      // fragment loses its activity or the application sets exit_flag.
      while( (act = (adBaseActivity)getActivity()) != null && !act.GetServiceStatus() )
      {
        if(((adMainApplication)act.getApplication()).exit_flag ) 
          return;

        if( ntry > 120 ) break;

        try { sleep(1000); ntry++; } catch( Exception ex ) {}
      }

      // The activity is read again because the loop can end with it detached, or can end on the
      // retry limit while the service is still unbound.
      act = (adBaseActivity)getActivity();
      if( act == null ) return;
      a_main_service = act.GetMainService();
      if( a_main_service == null ) return;

      try
      {
        ntry = 0;
        boolean status = false;
       
        // Polls the login status every two seconds, up to 120 times (about four minutes), before
        // giving up without sending the query.
        while( true )
        {
          status = a_main_service.GetUserLoginStatus();
          if( status ) break;

          if(((adMainApplication)getActivity().getApplication()).exit_flag ) 
            return;

          sleep(2000);
          ntry += 1;
          if( ntry >= 120 ) break;
        }

        if( status ) a_command_handler.RequestQuery(param);
      }
      catch( Exception ex ) { act.SendLogMessage("Get login status ... [FAILED] " + ex); }
    }
  }
}
