/*
 * Shows the message list screen, where conversation rows are read from a database cursor into a
 * list adapter. Tapping a row opens adMessageDetail, and a long press offers open, delete or
 * save-contact actions. On start it cancels notifications, asks a_phandler to fetch the alias and
 * all messages, and starts JoinToService. That thread waits for the main service and a logged-in
 * user, then registers a_message as a listener and keeps the returned ID in a_mid. onStop clears
 * a_started and removes that registration under the same lock the thread uses, and certain
 * incoming records in BroadcastMessage trigger a fresh fetch.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adMessage extends adBaseMessageActivity
{
	/**
	 * Set by JoinToService on its background thread and used by onStop to remove the listener
	 * registration.
	 */
	private adMainService a_main_service;
	private MessageAdapter a_madp=new MessageAdapter();
	
	/**
	 * Holds ready-built row views, and getView returns the stored view for a position without
	 * using convertView, so each row keeps its own inflated layout.
	 */
	private class MessageAdapter extends BaseAdapter
	{
		private ArrayList<MessageList> al=new ArrayList<MessageList>();
		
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
			return al.get(position).GetView();
		}
		
		/**
		 * Every add notifies the list, so a refetch of n rows sends n+1 change notifications once
		 * CleanAll is counted.
		 */
		private void AddMessage(MessageList ml)
		{
			al.add(ml);
			notifyDataSetChanged();
		}
		
		private void CleanAll()
		{
			al.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One inflated message_list row and its text views, filled in by FetchAllMessage before it is
	 * added to the adapter.
	 */
	private class MessageList
	{
		private View v;
		private TextView ft;
		private TextView name;
		private TextView subject;
		private TextView date;
		private TextView time;
		private TextView counter;
		
		MessageList()
		{
			v=LayoutInflater.from(adMessage.this).inflate(R.layout.message_list,null);
			ft=(TextView)v.findViewById(R.id.TV_ML_FT);
			name=(TextView)v.findViewById(R.id.TV_ML_NAME);
			subject=(TextView)v.findViewById(R.id.TV_ML_SUBJECT);
			date=(TextView)v.findViewById(R.id.TV_ML_DATE);
			time=(TextView)v.findViewById(R.id.TV_ML_TIME);
			counter=(TextView)v.findViewById(R.id.TV_ML_COUNTER);
		}
		
		public View GetView()
		{
			return v;
		}
	}
	
	private View.OnClickListener a_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.B_ML_ADD:
				{
					Intent i=new Intent(adMessage.this,adContact.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				}
				case R.id.B_ML_COMPOSE:
				{
					Intent i=new Intent(adMessage.this,adCompose.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				}
			}
		}
	};
	
	/**
	 * The sender name is read back from the tapped row's TV_ML_NAME text, trimmed, and passed as
	 * the NAME extra.
	 */
	private AdapterView.OnItemClickListener a_icl=new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> av,View v,int pos,long id)
		{
			final String name=((TextView)v.findViewById(R.id.TV_ML_NAME)).getText().toString().trim();
			Intent i=new Intent(adMessage.this,adMessageDetail.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("NAME",name);
			startActivity(i);
		}
	};
	
	private AdapterView.OnItemLongClickListener a_ilcl=new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> av,final View v,int pos,long id)
		{
			// The order of these items fixes the switch below: 0 opens the message, 1 deletes
			// after confirmation, 2 saves the name as a contact.
			final String[] m={"Open Message","Delete Message","Save Contact"};
			(new AlertDialog.Builder(adMessage.this))
				.setTitle("Action")
				.setCancelable(true)
				.setItems(m,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int p)
					{
						final String name=((TextView)v.findViewById(R.id.TV_ML_NAME)).getText().toString().trim();
						
						switch(p)
						{
							case 0:
							{
								Intent i=new Intent(adMessage.this,adMessageDetail.class);
								i.putExtra("SENDER",name);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(i);
								break;
							}
							case 1:
							{
								final AlertDialog.Builder adb=new AlertDialog.Builder(adMessage.this);
								adb.setMessage("Are you sure?");
								adb.setCancelable(false);
								adb.setPositiveButton("Yes",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int i)
									{
										// Deletes every message stored under this name, then
										// fetches the whole list again.
										a_phandler.DeleteMessage(name);
										a_phandler.FetchAllMessage();
									}
								});
								adb.setNegativeButton("No",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int i)
									{
										dialog.cancel();
									}
								});
								final AlertDialog ad=adb.create();
								ad.show();
								break;
							}
							case 2:
							{
								// When the application already holds an adContact, the name goes
								// straight into it and no activity starts. Otherwise adContact is
								// launched with the name as both NAME and INFO.
								final adContact ac=((adMainApplication)getApplication()).acontact;
								if(ac!=null)
								{
									ac.SetNameInfo(name,name);
									break;
								}
								
								Intent i=new Intent(adMessage.this,adContact.class);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								i.putExtra("NAME",name);
								i.putExtra("INFO",name);
								startActivity(i);
								break;
							}
						}
					}
				})
				.show();
			
			// Returning true consumes the long press, so the list does not also deliver a
			// normal item click.
			return true;
		}
	};
	
	private TextView a_alias;
	/**
	 * ID of the listener registration with the main service, 0 when there is none, and it is
	 * guarded by the activity's monitor together with a_started.
	 */
	private int a_mid=0;
	/**
	 * volatile because onStart and onStop change it on the UI thread while JoinToService reads it.
	 */
	private volatile boolean a_started=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_layout);
		
		ListView lv=(ListView)findViewById(R.id.LV_ML_DATA);
		if(lv!=null)
		{
			lv.setAdapter(a_madp);
			lv.setOnItemClickListener(a_icl);
			lv.setOnItemLongClickListener(a_ilcl);
		}
		
		InitMenuBar(R.id.VS_ML_DEFAULT_MENU);
		
		a_alias=(TextView)findViewById(R.id.TV_ML_ALIAS);
		if(a_alias!=null)a_alias.setText("-");
		
		Button btn=(Button)findViewById(R.id.B_ML_ADD);
		if(btn!=null)btn.setOnClickListener(a_click);
		
		btn=(Button)findViewById(R.id.B_ML_COMPOSE);
		if(btn!=null)btn.setOnClickListener(a_click);
		
		Init();
	}
	
	private void Init()
	{
		// Starts the service on a background thread when it is not yet running, then records this
		// activity with SaveAct.
		if(!GetServiceStatus())(new StartService(true)).start();
		
		SaveAct(this,35651621);
	}
	
	/**
	 * Waits for the service by polling once a second, restarting it at counts 20, 40 and so on up
	 * to 120, and giving up after 121 sleeps. It then polls every 2 seconds for a logged-in user,
	 * and either phase ends early when exit_flag is set.
	 */
	private class JoinToService extends Thread
	{
		@Override
		public void run()
		{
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
			
			// Reached both when the service came up and after the timeout; a null main service
			// here only logs a failure.
			a_main_service=GetMainService();
			if(a_main_service!=null)
			{
				count=0;
				try
				{
					boolean status;
					for(;;)
					{
						status=a_main_service.GetUserLoginStatus();
						if(status)break;
						else if(((adMainApplication)getApplication()).exit_flag)return;
						
						if(count==0)SendLogMessage("Waiting for service ...");
						
						Thread.sleep(2000);
						
						count++;
						// After 120 sleeps of 2 seconds, about four minutes, it logs the count and
						// stops without registering.
						if(count>=120)
						{
							SendLogMessage("Waiting for service too long ..."+"("+count+" times)");
							break;
						}
					}
					
					if(status)
					{
						// The lock and the a_started check stop a thread that finishes after
						// onStop from registering. Any earlier registration is removed first, so
						// at most one listener ID is held in a_mid.
						synchronized(adMessage.this)
						{
							if(!a_started)return;
							if(a_mid!=0)
							{
								a_main_service.RemoveCommand(a_mid);
								a_mid=0;
							}
							a_mid=a_main_service.RequestCommand(a_message,MESSAGE_LISTENER,null);
						}
					}
				}
				catch(Exception e){}
				return;
			}
			else SendLogMessage("Get service ..."+" [FAILED]");
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Set before the thread starts so its later check under the lock sees the screen as
		// started.
		a_started=true;
		(new JoinToService()).start();
		
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll clears every notification this app has shown once the list is on screen.
		nm.cancelAll();
		
		a_phandler.FetchAlias();
		a_phandler.FetchAllMessage();
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// Shares the monitor with JoinToService so that removal and registration cannot
			// interleave. Exceptions from RemoveCommand are swallowed so that super.onStop still
			// runs.
			synchronized(this)
			{
				a_started=false;
				if(a_mid!=0)
				{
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
	private ProcessHandler a_phandler=new ProcessHandler();
	private MessageHandler a_message_handler=new MessageHandler();
	
	/**
	 * AIDL callbacks arrive on a binder thread, so the records are cast to ArrayList and posted to
	 * a_message_handler rather than handled here.
	 */
	private adMessageService a_message=new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> message) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)message);
		}
	};
	
	/**
	 * Rebuilds the whole list from the cursor. The adapter is cleared even when the cursor has no
	 * rows, and the cursor is closed in both cases, while a null cursor leaves the current list as
	 * it was.
	 */
	@Override
	protected void FetchAllMessage(Cursor c)
	{
		if(c!=null)
		{
			boolean res=c.moveToFirst();
			a_madp.CleanAll();
			
			if(res)
			{
				final int sdate=c.getColumnIndex("sdate");
				final int stime=c.getColumnIndex("stime");
				final int name=c.getColumnIndex("name");
				final int subject=c.getColumnIndex("subject");
				final int total=c.getColumnIndex("total");
				final int type=c.getColumnIndex("type");
				
				for(;;)
				{
					final MessageList ml=new MessageList();
					
					// A type of 0 labels the row From and any other value labels it To.
					if(c.getInt(type)==0)ml.ft.setText("From: ");
					else ml.ft.setText("To: ");
					
					String tmp=c.getString(sdate);
					// sdate needs at least eight characters; the first four, the next two and the
					// next two are joined with slashes.
					final String date=tmp.substring(0,4)+"/"+tmp.substring(4,6)+"/"+tmp.substring(6,8);
					
					tmp=c.getString(stime);
					// stime is kept as a number, so before 01:00 the hour's digits go too: "4926" is 00:49:26.
					if(tmp.length()<5)tmp=("00000"+tmp).substring(tmp.length());
					// Six digits give HH:MM:SS, and anything else is read as five digits H:MM:SS:
					// 93015 becomes 9:30:15, and 4926, padded to 04926, becomes 0:49:26.
					final String time;
					if(tmp.length()==6)time=tmp.substring(0,2)+":"+tmp.substring(2,4)+":"+tmp.substring(4,6);
					else time=tmp.substring(0,1)+":"+tmp.substring(1,3)+":"+tmp.substring(3,5);
					
					ml.name.setText(c.getString(name));
					ml.date.setText(date);
					ml.time.setText(time);
					ml.counter.setText(String.valueOf(c.getInt(total)));
					ml.subject.setText(c.getString(subject));
					
					a_madp.AddMessage(ml);
					
					if(!c.moveToNext())break;
				}
			}
			c.close();
		}
	}
	
	////TAG:BROADCASTMESSAGE
	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		if(al.size()>=1)
		{
			// Only records whose header starts with S and whose sub-command 0 starts with 2 are
			// handled. A sub-command 1 of N, 3 or F triggers a full refetch, and any other value
			// is ignored.
			if(al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0)=='S' &&
				al.get(adDefaultPacketRecord.SUB_CMD_0).charAt(0)=='2')
			{
				switch(al.get(adDefaultPacketRecord.SUB_CMD_1).charAt(0))
				{
					case 'N':ProcessInit(al);break;
					case '3':ProcessInbox(al);break;
					case 'F':ProcessOutbox(al);break;
				}
			}
		}
	}
	
	private void ProcessInbox(ArrayList<String> al)
	{
		a_phandler.FetchAllMessage();
	}
	
	private void ProcessOutbox(ArrayList<String> al)
	{
		a_phandler.FetchAllMessage();
	}
	
	private void ProcessInit(ArrayList<String> al)
	{
		a_phandler.FetchAllMessage();
	}
	////MESSAGE:END
	
	@Override
	protected void FetchAlias(Cursor c)
	{
		// Shows the name column of the first row in the alias view; when there are no rows, the
		// dash set in onCreate stays.
		if(c!=null)
		{
			boolean res=c.moveToFirst();
			
			if(res)
			{
				final int name=c.getColumnIndex("name");
				if(a_alias!=null)a_alias.setText(c.getString(name));
			}
			c.close();
		}
	}
}
