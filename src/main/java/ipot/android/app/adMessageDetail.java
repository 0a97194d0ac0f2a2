/*
 * Shows one conversation as a list of row views rebuilt from a message cursor, and lets the user
 * save the counterparty as a contact, open the full compose screen, or send a short reply. onStart
 * starts a thread that waits for the main service and the user login and then registers a binder
 * callback. Incoming packets reach BroadcastMessage, and matching ones ask the process handler to
 * fetch the thread again, which lands in FetchMessage. onStop removes the registration under the
 * same lock the thread takes, so a registration cannot be added once the activity has stopped.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread of messages with one counterparty, read from the database. The name comes as the
 * extra NAME (row tap) or SENDER (long-press menu). A reply typed below the list goes out with the
 * thread's last subject.
 */
public class adMessageDetail extends adBaseMessageActivity
{
	private adMainService a_main_service;
	/**
	 * The adapter holds views that were inflated in advance. getView returns the stored view and
	 * ignores convertView, so rows are never recycled.
	 */
	private MessageAdapter a_madp=new MessageAdapter();
	private String a_name="";
	/**
	 * Set by FetchMessage from the last row it reads. It stays empty until a thread has loaded,
	 * and an empty subject blocks sending.
	 */
	private String a_subject="";
	private EditText a_content;
	
	private class MessageAdapter extends BaseAdapter
	{
		private ArrayList<View> al=new ArrayList<View>();
		
		@Override
		public int getCount()
		{
			return al.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return al.get(position);
		}
	}
	
	private View.OnClickListener a_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.B_MDL_ADD:
				{
					// When the application already holds a contact screen, it is filled in place
					// and no new activity is started.
					final adContact ac=((adMainApplication)getApplication()).acontact;
					if(ac!=null)
					{
						ac.SetNameInfo(a_name,a_name);
						break;
					}
					Intent i=new Intent(adMessageDetail.this,adContact.class);
					// REORDER_TO_FRONT brings an existing instance of the target activity forward
					// instead of stacking a second one.
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("NAME",a_name);
					i.putExtra("INFO",a_name);
					startActivity(i);
					break;
				}
				case R.id.B_MDL_COMPOSE:
				{
					Intent i=new Intent(adMessageDetail.this,adCompose.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("NAME",a_name);
					startActivity(i);
					break;
				}
				case R.id.B_MDL_SEND:
				{
					String content=a_content.getText().toString().trim();
					// compareToIgnoreCase with "" returns 0 only for the empty string. Because
					// content was trimmed, a reply of spaces only counts as empty.
					if(content.compareToIgnoreCase("")==0 || a_subject.compareToIgnoreCase("")==0)
					{
						(new AlertDialog.Builder(adMessageDetail.this))
							.setCancelable(true)
							.setMessage("Check empty field!")
							.setNegativeButton("CLOSE",null)
							.create()
							.show();
						break;
					}
					// Field order is counterparty name, subject, then content.
					ArrayList<String> al=new ArrayList<String>();
					al.add(a_name);
					// Carriage return, line feed and the pipe character are swapped for the
					// control characters 0x11, 0x12 and 0x13, so none of those three characters
					// reaches the service inside a field.
					al.add(a_subject.replace((char)0x0d,(char)0x11).replace((char)0x0a,(char)0x12).replace((char)0x7c,(char)0x13));
					al.add(content.replace((char)0x0d,(char)0x11).replace((char)0x0a,(char)0x12).replace((char)0x7c,(char)0x13));
					adMainService ms=GetMainService();
					// When no service is available nothing is sent, but the input box is still
					// cleared below.
					if(ms!=null)
					{
						try
						{
							// A null callback is passed, so no reply is routed back to this
							// activity.
							ms.RequestCommand(null,MESSAGE_COMPOSE,al);
						}
						catch(Exception e)
						{
							(new AlertDialog.Builder(adMessageDetail.this))
								.setCancelable(true)
								.setMessage("Failed to send message!")
								.setNegativeButton("CLOSE",null)
								.create()
								.show();
							// Breaking here skips the clear below, so the typed text stays for
							// another try.
							break;
						}
					}
					a_content.setText("");
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail_layout);
		
		ListView lv=(ListView)findViewById(R.id.LV_MDL_DATA);
		if(lv!=null)lv.setAdapter(a_madp);
		
		a_content=(EditText)findViewById(R.id.ET_MDL_CONTENT);
		
		Button btn=(Button)findViewById(R.id.B_MDL_ADD);
		if(btn!=null)btn.setOnClickListener(a_click);
		btn=(Button)findViewById(R.id.B_MDL_COMPOSE);
		if(btn!=null)btn.setOnClickListener(a_click);
		btn=(Button)findViewById(R.id.B_MDL_SEND);
		if(btn!=null)btn.setOnClickListener(a_click);
		
		// Any trimming and fallback of the counterparty name happens before the first fetch in
		// onStart.
		InitIntent(getIntent());
		
		// When the base class reports the service is not running, a thread is started to bring it
		// up.
		if(!GetServiceStatus())(new StartService(true)).start();
		SaveAct(this,adWindowID.ID_MSG_DETAIL_ACTIVITY);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later calls to getIntent see the newest intent rather than the one that
		// first created the activity.
		setIntent(intent);
		InitIntent(intent);
		// Reloads the conversation for the name the new intent carried.
		a_phandler.FetchMessage(a_name);
	}
	
	private void InitIntent(Intent intent)
	{
		String name=intent.getStringExtra("NAME");
		if(name==null)name=intent.getStringExtra("SENDER");
		// When neither extra is present, the previous name is kept.
		if(name!=null)a_name=name.trim();
	}
	
	/**
	 * Polls for the service, then for the user login, and registers the message listener so that
	 * new messages reload the thread.
	 */
	private class JoinToService extends Thread
	{
		@Override
		public void run()
		{
			// The first loop sleeps one second per pass and restarts the service every 20 passes.
			// After 121 passes, about two minutes, it stops waiting and still tries
			// GetMainService.
			int count=0;
			for(;;)
			{
				if(GetServiceStatus())break;
				else if(((adMainApplication)getApplication()).exit_flag)return;
				if(count>120)break;
				try
				{
					Thread.sleep(1000);
					count++;
					if(count%20==0)(new StartService(true)).start();
				}
				catch(Exception e){}
			}
			
			a_main_service=GetMainService();
			if(a_main_service==null)
			{
				SendLogMessage("Get service ..."+" [FAILED]");
				return;
			}
			try
			{
				// Up to 120 login checks two seconds apart, about four minutes, before the thread
				// gives up without registering.
				for(count=0;count<120;count++)
				{
					if(a_main_service.GetUserLoginStatus())
					{
						synchronized(adMessageDetail.this)
						{
							// The activity stopped while this thread was waiting, so no listener
							// is registered.
							if(!a_started)return;
							// Drops an earlier registration, for example from a previous onStart,
							// so that listeners do not pile up.
							if(a_mid!=0)a_main_service.RemoveCommand(a_mid);
							a_mid=a_main_service.RequestCommand(a_message,MESSAGE_LISTENER,null);
						}
						return;
					}
					else if(((adMainApplication)getApplication()).exit_flag)return;
					Thread.sleep(2000);
				}
			}
			catch(Exception e){}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		a_started=true;
		(new JoinToService()).start();
		
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted with this counterparty's name as tag and 1313 as id.
		nm.cancel(a_name,1313);
		
		// Reloads the conversation from the database on every start, even before the service
		// listener is in place.
		a_phandler.FetchMessage(a_name);
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// The same monitor as the join thread, so a_started and a_mid change together.
			synchronized(this)
			{
				a_started=false;
				if(a_mid!=0)
				{
					// a_mid is nonzero only after the join thread has set a_main_service, so the
					// service is not null here.
					a_main_service.RemoveCommand(a_mid);
					a_mid=0;
				}
			}
		}
		catch(Exception e){}
		
		super.onStop();
	}
	
	////MESSAGE
	private final int MESSAGE_LISTENER=15;
	private final int MESSAGE_COMPOSE=19;
	/**
	 * 0 means no listener is registered with the service.
	 */
	private int a_mid=0;
	/**
	 * Volatile because the join thread reads it outside the UI thread.
	 */
	private volatile boolean a_started=false;
	private ProcessHandler a_phandler=new ProcessHandler();
	private MessageHandler a_message_handler=new MessageHandler();
	
	private adMessageService a_message=new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> message) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)message);
		}
	};
	
	@Override
	protected void FetchMessage(Cursor c)
	{
		// A null cursor leaves the current rows on screen. A cursor with no rows empties the list.
		if(c==null)return;
		a_madp.al.clear();
		if(c.moveToFirst())
		{
			// Column indices are looked up once, before the loop over rows.
			final int type=c.getColumnIndex("type");
			final int sdate=c.getColumnIndex("sdate");
			final int stime=c.getColumnIndex("stime");
			final int name=c.getColumnIndex("name");
			final int subject=c.getColumnIndex("subject");
			final int content=c.getColumnIndex("content");
			do
			{
				View v=LayoutInflater.from(this).inflate(R.layout.message_detail_list,null);
				((TextView)v.findViewById(R.id.TV_MDL_FT)).setText(c.getInt(type)==0?"From: ":"To: ");
				((TextView)v.findViewById(R.id.TV_MDL_NAME)).setText(c.getString(name));
				
				// Date digits are split 4/2/2, so a YYYYMMDD value shows as YYYY/MM/DD.
				String tmp=c.getString(sdate);
				((TextView)v.findViewById(R.id.TV_MDL_DATE)).setText(tmp.substring(0,4)+"/"+tmp.substring(4,6)+"/"+tmp.substring(6,8));
				tmp=c.getString(stime);
				// stime is kept as a number, so before 01:00 the hour's digits go too: "4926" is 00:49:26.
				if(tmp.length()<5)tmp=("00000"+tmp).substring(tmp.length());
				// Six digits such as "134526" show as 13:45:26. Five digits such as "94526" show
				// as 9:45:26. "926" is padded to "00926" and shows as 0:09:26.
				if(tmp.length()==6)tmp=tmp.substring(0,2)+":"+tmp.substring(2,4)+":"+tmp.substring(4,6);
				else tmp=tmp.substring(0,1)+":"+tmp.substring(1,3)+":"+tmp.substring(3,5);
				((TextView)v.findViewById(R.id.TV_MDL_TIME)).setText(tmp);
				
				// The last row read wins, so a reply goes out with the subject of the final row in
				// cursor order.
				a_subject=c.getString(subject);
				((TextView)v.findViewById(R.id.TV_MDL_SUBJECT)).setText(a_subject);
				((TextView)v.findViewById(R.id.TV_MDL_CONTENT)).setText(c.getString(content));
				a_madp.al.add(v);
			}
			while(c.moveToNext());
		}
		a_madp.notifyDataSetChanged();
		// The cursor is closed here, so the caller must not use it after this call.
		c.close();
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		// The size check comes before reading the header and the two sub-command fields. Only
		// packets whose header starts with 'S' and whose first sub-command starts with '2' are
		// looked at further.
		if(al.size()>=3 && al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0)=='S' &&
			al.get(adDefaultPacketRecord.SUB_CMD_0).charAt(0)=='2')
		{
			switch(al.get(adDefaultPacketRecord.SUB_CMD_1).charAt(0))
			{
				case 'N':
				case '3':
				// Sub-commands 'N', '3' and 'F' reload the conversation; any other is ignored.
				case 'F':a_phandler.FetchMessage(a_name);break;
			}
		}
	}
	////MESSAGE:END
}
