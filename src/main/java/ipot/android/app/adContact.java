/*
 * Shows the user's contacts in a list and lets the user add, edit and remove them by sending
 * string-list commands to the main service under MESSAGE_FRIEND, where element 0 is the opcode
 * "0", "1" or "2". Each start launches JoinToService, which waits for the service and for login
 * and then registers a_message as a listener; the id it gets back is kept in a_mid and removed
 * again in onStop. The list is filled by the FetchAllContact(Cursor) override and is reloaded on
 * start and when BroadcastMessage sees a matching packet. Tapping a row passes its name to the
 * compose screen. a_oname holds the edit state between a long-press Edit and the Update press.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adContact extends adBaseMessageActivity
{
	/**
	 * Set by JoinToService once the service is reachable, and used in onStop to drop the listener
	 * registration.
	 */
	private adMainService a_main_service;
	private EditText a_name;
	private EditText a_info;
	private Button a_add;
	private Button a_update;
	private Button a_cancel;
	/**
	 * Name of the contact chosen through the long-press Edit action, or empty when no edit is
	 * pending; Update sends it as the key of the record to change, so a contact can be renamed.
	 */
	private String a_oname;
	/**
	 * Holds one inflated row view per contact and is refilled only by FetchAllContact(Cursor).
	 */
	private ContactAdapter a_cadp = new ContactAdapter();
	private final int MESSAGE_FRIEND = 20;

	private View.OnClickListener a_click = new View.OnClickListener()
	{		
		// Both fields are read and trimmed first, giving "" for a field that is missing from the
		// layout, and then the handler branches on the id of the pressed button.
		public void onClick(View v) 
		{
			String n = "";
			String i = "";
			
			if(a_name != null)
				n = a_name.getText().toString().trim();
			
			if(a_info != null)
				i = a_info.getText().toString().trim();
			
			switch(v.getId())
			{
			case R.id.B_MCL_ADD:
				{
					// compareToIgnoreCase("") is 0 only for an empty string, so after the trim an
					// entry made only of spaces also counts as empty.
					if((n.compareToIgnoreCase("") == 0) || (i.compareToIgnoreCase("") == 0))
					{
						new AlertDialog.Builder(adContact.this)
						.setCancelable(true)
						.setMessage("Check empty field!")
						.setNegativeButton("CLOSE", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface d, int w) {}
						})
						.create()
						.show();
					}
					else
					{
						// The add command is [opcode, name, info]; for example a name of " Ann "
						// and info "x" are sent as ["0", "Ann", "x"].
						ArrayList<String> al = new ArrayList<String>();
						
						int idx = 0;
						al.add(idx++, "0"); // ADD COMMAND
						al.add(idx++, n);
						al.add(idx++, i);
					
						// When the service is not bound yet, ms is null, so no request is sent but
						// the form is still cleared.
						adMainService ms = GetMainService();
						if(ms != null)
						{
							try
							{
								// On a service failure the fields are kept so the user can retry.
								ms.RequestCommand(null, MESSAGE_FRIEND, al);
							} catch (Exception e) {
								Toast.makeText(adContact.this, "Request failed!", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						if(a_name != null)
							a_name.setText("");
					
						if(a_info != null)
							a_info.setText("");
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				break;
				
			case R.id.B_MCL_UPDATE:
				{
					// Update sends nothing unless an Edit choice has set a_oname first.
					if((a_oname != null) && (a_oname.compareToIgnoreCase("") != 0))
					{
						// The update command is [opcode, old name, new name, new info], for
						// example ["1", "Ann", "Anna", "x"].
						ArrayList<String> al = new ArrayList<String>();

						int idx = 0;
						al.add(idx++, "1"); // UPDATE COMMAND
						al.add(idx++, a_oname);
						al.add(idx++, n);
						al.add(idx++, i);

						adMainService ms = GetMainService();
						if(ms != null)
						{
							try
							{
								ms.RequestCommand(null, MESSAGE_FRIEND, al);
							} catch (Exception e) {
								Toast.makeText(adContact.this, "Request failed!", Toast.LENGTH_SHORT).show();
								return;
							}
						}					
					}
				}
				
			// There is no break above. Unless the request throws, control falls through to here, so the form
			// is cleared and the Add button restored just as with Cancel.
			case R.id.B_MCL_CANCEL:
				{
					if(a_name != null)
						a_name.setText("");

					if(a_info != null)
						a_info.setText("");

					if(a_add != null)
						a_add.setVisibility(View.VISIBLE);
					
					if(a_update != null)
						a_update.setVisibility(View.GONE);
					
					if(a_cancel != null)
						a_cancel.setVisibility(View.GONE);
					
					// Clearing a_oname ends edit mode, so a later Update sends nothing until Edit
					// is chosen again.
					a_oname = "";
										
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);					
				}
				break;				
			}
		}
	};	
	
	private AdapterView.OnItemClickListener a_icl = new AdapterView.OnItemClickListener()
	{
		// The name is read from the tapped row's own TextView because the adapter returns null for
		// items. When the application holds a compose activity, the name is handed to it and this
		// screen closes; otherwise compose is started with a NAME extra, and REORDER_TO_FRONT
		// brings an existing instance forward.
		public void onItemClick(AdapterView<?> av, View v, int pos, long id)
		{
			String n = ((TextView)v.findViewById(R.id.TV_MCL_NAME))
					.getText()
					.toString()
					.trim();
			
			adCompose c = ((adMainApplication)getApplication()).compose;
			if(c != null)
			{
				c.SetName(n);
				finish();
			}
			else
			{
				Intent i = new Intent(adContact.this, adCompose.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("NAME", n);
				startActivity(i);					
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener a_ilcl = new AdapterView.OnItemLongClickListener()
	{
		// The dialog passes the index of the chosen item, so cases 0, 1 and 2 follow the order of
		// m: compose, edit, remove.
		public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
		{
			String[] m = {"Compose Message", "Edit Contact", "Remove Contact"};

			new AlertDialog.Builder(adContact.this)
			.setTitle("Action")
			.setCancelable(true)
			.setItems(m, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int p) 				
				{
					String n = ((TextView)v.findViewById(R.id.TV_MCL_NAME))
						.getText()
						.toString()
						.trim();
					
					switch(p)
					{
					case 0:
						{
							// Unlike a plain tap, this path does not finish the activity.
							adCompose c = ((adMainApplication)getApplication()).compose;
							if(c != null)
								c.SetName(n);
							else
							{
								Intent i = new Intent(adContact.this, adCompose.class);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								i.putExtra("NAME", n);
								startActivity(i);					
							}							
						}
						break;
						
					case 1:
						{
							// Edit mode loads the row into the form, stores the original name and
							// swaps Add for the Update and Cancel buttons.
							String i = ((TextView)v.findViewById(R.id.TV_MCL_INFO))
									.getText()
									.toString()
									.trim();														
							
							SetNameInfo(n, i);
							a_oname = n;							

							if(a_add != null)
								a_add.setVisibility(View.GONE);							
							
							if(a_update != null)
								a_update.setVisibility(View.VISIBLE);

							if(a_cancel != null)
								a_cancel.setVisibility(View.VISIBLE);
						}
						break;
						
					case 2:
						{
							// The delete command is [opcode, name]; a failure is ignored without
							// any message. The list is not changed here; it only changes when a
							// later reload runs.
							ArrayList<String> al = new ArrayList<String>();
							
							int idx = 0;
							al.add(idx++, "2"); // DELETE COMMAND
							al.add(idx++, n);
							
							adMainService ms = GetMainService();
							if(ms != null)
							{
								try
								{
									ms.RequestCommand(null, MESSAGE_FRIEND, al);
								} catch (Exception e) {}
							}					
						}
						break;
					}
				}
			})
			.show();

			// Returning true consumes the long press, so the plain item click is not also
			// delivered.
			return true;
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_contact_layout);
		
		ListView lv = (ListView)findViewById(R.id.LV_MCL_DATA);
		if(lv != null)
		{
			lv.setAdapter(a_cadp);
			lv.setOnItemClickListener(a_icl);
			lv.setOnItemLongClickListener(a_ilcl);			
		}

		Init();
	}
	
	/**
	 * Starts the service if it is not running and prefills the form from the NAME and INFO extras.
	 * getStringExtra returns null for a missing extra and the trim then throws, so when either
	 * extra is missing both fields start empty. The activity then publishes itself in the
	 * application's acontact field.
	 */
	private void Init()
	{
		if(GetServiceStatus() == false)
			(new StartService(true)).start();

		String n;
		String i;

		Intent a = getIntent();
		try
		{
			n = a.getStringExtra("NAME").trim();
			i = a.getStringExtra("INFO").trim();
		} catch (Exception e) {
			n = i = "";
		}

		a_add = (Button)findViewById(R.id.B_MCL_ADD);
		if(a_add != null)
			a_add.setOnClickListener(a_click);

		a_update = (Button)findViewById(R.id.B_MCL_UPDATE);
		if(a_update != null)
		{
			a_update.setOnClickListener(a_click);
			// Update and Cancel stay hidden until the Edit action shows them.
			a_update.setVisibility(View.GONE);
		}
		
		a_cancel = (Button)findViewById(R.id.B_MCL_CANCEL);
		if(a_cancel != null)
		{
			a_cancel.setOnClickListener(a_click);
			a_cancel.setVisibility(View.GONE);
		}
		
		a_name = (EditText)findViewById(R.id.ET_MCL_NAME);
		if(a_name != null)
		{			
			a_name.setText("");
			if(n != null)
				if(n.compareToIgnoreCase("") != 0)
					a_name.setText(n);
		}
		
		a_info = (EditText)findViewById(R.id.ET_MCL_INFO);
		if(a_info != null)
		{
			a_info.setText("");
			if(i != null)
				if(i.compareToIgnoreCase("") != 0)
					a_info.setText(i);
		}		

		((adMainApplication)getApplication()).acontact = this;
		
		SaveAct(this, 35651623);
	}
	
	/**
	 * Public, so that code reaching this activity through the application's acontact field can
	 * fill the form.
	 */
	public void SetNameInfo(String n, String i)
	{
		if(a_name != null)
			a_name.setText(n);

		if(a_info != null)
			a_info.setText(i);		
	}

	/**
	 * a_started is set under the same monitor that JoinToService checks before it registers, so a
	 * registration that races with onStop is skipped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		synchronized(this)
		{
			a_started = true;
		}
						
		(new JoinToService()).start();
		a_phandler.FetchAllContact();
	}
	
	/**
	 * Clearing a_started and removing the registration under one lock means JoinToService cannot
	 * register after this point; resetting a_mid to 0 leaves nothing to remove later. Failures
	 * while removing are ignored.
	 */
	@Override
	public void onStop()
	{
		synchronized(this)
		{
			a_started = false;
		try
		{
			if(a_mid != 0)
			{
				a_main_service.RemoveCommand(a_mid);
				a_mid = 0;
			}			
		} catch (Exception e) {}

		}
		((adMainApplication)getApplication()).acontact = null;

		super.onStop();
	}
	
	/**
	 * A null cursor leaves the list unchanged. A non-null cursor always clears the list first, so
	 * an empty result shows an empty list. The column indexes are looked up once, each row becomes
	 * a ContactList, and the cursor is closed here.
	 */
	@Override
	protected void FetchAllContact(Cursor c)
	{
		if(c != null)
		{
			boolean res = c.moveToFirst();
			
			a_cadp.CleanAll();
			
			if(res)
			{
				int ncol = c.getColumnIndex("name");
				int icol = c.getColumnIndex("info");
				
				do
				{
					ContactList cl = new ContactList();

					cl.name.setText(c.getString(ncol));
					cl.info.setText(c.getString(icol));
												
					a_cadp.AddContact(cl);
					
				} while(c.moveToNext());
			}
			
			c.close();
		}
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		// The fields are read at the positions given by adDefaultPacketRecord, and only the first
		// character of each is compared. A reload happens only for header 'S', sub-command 0 equal
		// to '2' and sub-command 1 equal to '6', '7' or '8'; every other message is ignored.
		if(al.size() < 1)
			return;
		
		if(al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0) != 'S')
			return;
		
		if(al.get(adDefaultPacketRecord.SUB_CMD_0).charAt(0) != '2')
			return;
		
		// contact list changed on the server side: reload it
		switch(al.get(adDefaultPacketRecord.SUB_CMD_1).charAt(0))
		{
		case '6':
		case '7':
		case '8':
			a_phandler.FetchAllContact();
			break;
		}
	}

	/**
	 * The row view is inflated once, when the row is built, and that same view is returned for
	 * every display.
	 */
	private class ContactList
	{
		private View v;
		private TextView name;
		private TextView info;
		
		ContactList()
		{
			v = LayoutInflater.from(adContact.this).inflate(R.layout.message_contact_list, null);			
			name = (TextView)v.findViewById(R.id.TV_MCL_NAME);
			info = (TextView)v.findViewById(R.id.TV_MCL_INFO);
		}
		
		public View GetView()
		{
			return v;
		}
	}
	
	/**
	 * getView ignores the recycled view and returns the stored one, and the item and id methods
	 * return fixed values, so click handlers read data from the row's views.
	 */
	private class ContactAdapter extends BaseAdapter
	{
		private ArrayList<ContactList> al = new ArrayList<ContactList>();

		public int getCount() 
		{
			return al.size();
		}

		public Object getItem(int pos) 
		{
			return null;
		}

		public long getItemId(int pos) 
		{
			return 0;
		}

		public View getView(int pos, View cV, ViewGroup vg) 
		{
			return al.get(pos).GetView();
		}

		/**
		 * The list view is notified after every single add, so a reload of n rows sends n
		 * notifications.
		 */
		private void AddContact(ContactList cl)
		{
			al.add(cl);
			notifyDataSetChanged();

			return;
		}

		private void CleanAll()
		{
			al.clear();
			notifyDataSetChanged();
			
			return;
		}		
	}
	
	/**
	 * Polls the service status once a second and asks for a service start again every 20 polls. It
	 * then waits for login, checking every 2 seconds, and registers the message listener only once
	 * login is confirmed. It stops early whenever the application's exit_flag is set.
	 */
	private class JoinToService extends Thread
	{
		public void run()
		{
			int joinservice = 0;

			while(GetServiceStatus() == false)
			{
				if(((adMainApplication)getApplication()).exit_flag)
					return;
				
				// joinservice grows after each one-second sleep and is checked at the top of the
				// loop, so waiting ends once it reaches 121, and the code goes on even though the
				// service may still be down.
				if(joinservice > 120)
					break;
				
				try
				{
					sleep(1000);
					++joinservice;

					// A start is requested again at 20, 40, 60, 80, 100 and 120 seconds.
					if(joinservice % 20 == 0)
						(new StartService(true)).start();
					
				} catch (Exception e) {}
			}

			int count = 0;
			a_main_service = GetMainService();
			if(a_main_service != null)
			{
				try
				{
					boolean login;
					while(true)
					{
						login = a_main_service.GetUserLoginStatus();
						if(login)
							break;

						if(((adMainApplication)getApplication()).exit_flag)
							return;
						
						if(count == 0)
							SendLogMessage("Waiting for service ...");
						
						sleep(2000);
						// After 120 checks (about 240 seconds) the wait is abandoned; login is
						// then still false, so no listener is registered.
						if(++count >= 120)
						{
							SendLogMessage("Waiting for service too long ..." + "(" + count + " times)");
							break;
						}
					}

					if(login)
					synchronized(adContact.this)
					{
						// onStop may have run while this thread was waiting, in which case nothing
						// is registered.
						if(!a_started)
							return;
						// Any earlier registration is dropped first, so at most one listener id is
						// held.
						if(a_mid != 0)
						{
							a_main_service.RemoveCommand(a_mid);
							a_mid = 0;
						}
						
						a_mid = a_main_service.RequestCommand(a_message, MESSAGE_LISTENER, null);
					}						
				} catch (Exception e) {}
			}
			else
				SendLogMessage("Get service ... [FAILED]");
		}
	}	
	
	private final int MESSAGE_LISTENER = 15;
	
	/**
	 * Incoming lists are forwarded to a_message_handler rather than handled here; the cast assumes
	 * the service delivers an ArrayList.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		public void MessageCallback(List<String> m) throws RemoteException 
		{
			a_message_handler.PostMessage((ArrayList<String>)m);
		}		
	};
	
	private adBaseMessageActivity.ProcessHandler a_phandler = new adBaseMessageActivity.ProcessHandler();

	/**
	 * 0 means no listener is registered.
	 */
	private int a_mid = 0;
	private boolean a_started = false;
	private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
}
