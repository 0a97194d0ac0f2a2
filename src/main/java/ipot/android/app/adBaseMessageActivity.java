/*
 * Base activity that runs the message store's database, contact, message and alias requests
 * through a Handler, one at a time in the order they are sent. ProcessHandler's public methods
 * post a request code with its payload. handleMessage unpacks the request and calls
 * adMessageHolder to open, close or set up the database, or adMessageHandler to work through the
 * ContentResolver on the Contact, Messages and Alias URIs. Fetch results come back as cursors
 * through the Fetch* hooks, which do nothing here and which a subclass overrides to read them.
 */
package ipot.android.app;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ipot.android.app.adMessageUri.Alias;
import ipot.android.app.adMessageUri.Contact;
import ipot.android.app.adMessageUri.Messages;

import java.util.ArrayList;

public class adBaseMessageActivity extends adBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Each hook receives the cursor from the matching fetch request on the handler's thread; the
	 * base versions ignore it.
	 */
	protected void FetchAllContact(Cursor a_cs) {
		
	}
	
	protected void FetchMessage(Cursor a_cs) {
		
	}
	
	protected void FetchAllMessage(Cursor a_cs) {
		
	}
	
	protected void FetchAlias(Cursor a_cs) {
		
	}
	
	/**
	 * Built without a Looper, so it binds to the Looper of the thread that constructs it, and
	 * every request, content provider calls included, runs on that thread. Payload lists and
	 * strings are passed by reference, not copied, so a caller must not change a list after
	 * sending it.
	 */
	protected class ProcessHandler extends Handler {
		/**
		 * Request codes; they only need to differ from each other, since this handler alone sends
		 * and reads them.
		 */
		private final int ID_OPEN_DB = 0x210001;
		private final int ID_CLOSE_DB = 0x210002;
		private final int ID_INIT_TABLE = 0x210003;
		private final int ID_STORE_CONTACT = 0x210004;
		private final int ID_UPDATE_CONTACT = 0x210005;
		private final int ID_DELETE_CONTACT = 0x210006;
		private final int ID_DELETE_ALL_CONTACT = 0x210007;
		private final int ID_FETCH_ALL_CONTACT = 0x210008;
		private final int ID_STORE_MESSAGE = 0x210009;
		private final int ID_FETCH_MESSAGE = 0x21000A;
		private final int ID_DELETE_MESSAGE = 0x21000B;
		private final int ID_DELETE_ALL_MESSAGE = 0x21000C;
		private final int ID_FETCH_ALL_MESSAGE = 0x21000D;
		private final int ID_ALIAS = 0x21000E;
		private adMessageHolder a_mholder;
		private adMessageHandler a_mhandler;
		
		protected ProcessHandler() {
			a_mholder = new adMessageHolder(adBaseMessageActivity.this);
			a_mhandler = new adMessageHandler();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message a_msg) {
			switch (a_msg.what) {
			case ID_OPEN_DB:
				a_mholder.OpenDB();
				break;
			case ID_CLOSE_DB:
				a_mholder.CloseDB();
				break;
			case ID_INIT_TABLE:
				a_mholder.InitAllTable();
				break;
			case ID_STORE_CONTACT:
				{
					ArrayList <String> a_array = (ArrayList <String>) a_msg.obj;
					// Expects name, then info. A shorter list is dropped without notice, and
					// entries past the second are ignored.
					if (a_array.size() >= 2) {
						String a_name, a_info;
						a_name = a_array.get(0).trim();
						a_info = a_array.get(1).trim();
						a_mhandler.StoreContact(getContentResolver(), Contact.CONTENT_URI, a_name, a_info);
					}
				}
				break;
			case ID_UPDATE_CONTACT:
				{
					ArrayList <String> a_array = (ArrayList <String>) a_msg.obj;
					// Entries are old name, new name and info; a list with fewer than three
					// entries is dropped.
					if (a_array.size() >= 3) {
						String a_oname, a_nname, a_info;
						a_oname = a_array.get(0).trim();
						a_nname = a_array.get(1).trim();
						a_info = a_array.get(2).trim();
						a_mhandler.UpdateContact(getContentResolver(), Contact.CONTENT_URI, a_oname, a_nname, a_info);
					}
				}
				break;
			case ID_DELETE_CONTACT:
				{
					// The name is trimmed here just as it is when stored, so surrounding spaces do
					// not stop a match.
					String a_name = ((String) a_msg.obj).trim();
					a_mhandler.DeleteContact(getContentResolver(), Contact.CONTENT_URI, a_name);
				}
				break;
			case ID_DELETE_ALL_CONTACT:
				a_mhandler.DeleteAllContact(getContentResolver(), Contact.CONTENT_URI);
				break;
			case ID_FETCH_ALL_CONTACT:
				{
					Cursor a_cs = a_mhandler.FetchAllContact(getContentResolver(), Contact.CONTENT_URI);
					adBaseMessageActivity.this.FetchAllContact(a_cs);
				}
				break;
			case ID_STORE_MESSAGE:
				{
					ArrayList <String> a_array = (ArrayList <String>) a_msg.obj;
					// Entries are type, date, time, contact id, subject, message and a status
					// flag. The two numbers are parsed without trimming, so " 1" or "x" throws,
					// and the break then leaves the switch with nothing stored.
					if (a_array.size() >= 7) {
						int a_stype, a_fstat;
						try {
							a_stype = Integer.parseInt(a_array.get(0));
							a_fstat = Integer.parseInt(a_array.get(6));
						} catch (Exception e) {
							break;
						}
						String a_date, a_time, a_cid, a_subj, a_mess;
						a_date = a_array.get(1).trim();
						a_time = a_array.get(2).trim();
						a_cid = a_array.get(3).trim();
						a_subj = a_array.get(4).trim();
						a_mess = a_array.get(5).trim();
						a_mhandler.StoreMessage(getContentResolver(), Messages.CONTENT_URI, a_stype, a_date, a_time, a_cid, a_subj, a_mess, a_fstat);
					}
				}
				break;
			case ID_FETCH_MESSAGE:
				{
					String a_id = ((String) a_msg.obj).trim();
					Cursor a_cs = a_mhandler.FetchMessage(getContentResolver(), Messages.CONTENT_URI, a_id);
					adBaseMessageActivity.this.FetchMessage(a_cs);
				}
				break;
			case ID_DELETE_MESSAGE:
				{
					String a_id = ((String) a_msg.obj).trim();
					a_mhandler.DeleteMessage(getContentResolver(), Messages.CONTENT_URI, a_id);
				}
				break;
			case ID_DELETE_ALL_MESSAGE:
				a_mhandler.DeleteAllMessage(getContentResolver(), Messages.CONTENT_URI);
				break;
			case ID_FETCH_ALL_MESSAGE:
				{	
					Cursor a_cs = a_mhandler.FetchAllMessage(getContentResolver(), Messages.CONTENT_URI);
					adBaseMessageActivity.this.FetchAllMessage(a_cs);
				}
				break;
			case ID_ALIAS:
				{
					Cursor a_cs = a_mhandler.FetchAlias(getContentResolver(), Alias.CONTENT_URI);
					adBaseMessageActivity.this.FetchAlias(a_cs);
				}
				break;
			default:
				super.handleMessage(a_msg);
				break;
			}
		}
		
		/**
		 * Each sender only queues its request and returns at once; fetch results arrive later
		 * through the Fetch* hooks.
		 */
		public void OpenDB() {
			sendMessage(obtainMessage(ID_OPEN_DB));
		}
		
		public void CloseDB() {
			sendMessage(obtainMessage(ID_CLOSE_DB));
		}
		
		public void InitTable() {
			sendMessage(obtainMessage(ID_INIT_TABLE));
		}

		public void StoreContact(ArrayList <String> a_array) {
			sendMessage(obtainMessage(ID_STORE_CONTACT, a_array));
		}
		
		public void UpdateContact(ArrayList <String> a_array) {
			sendMessage(obtainMessage(ID_UPDATE_CONTACT, a_array));
		}
		
		public void DeleteContact(String a_name) {
			sendMessage(obtainMessage(ID_DELETE_CONTACT, a_name));
		}
		
		public void DeleteAllContact() {
			sendMessage(obtainMessage(ID_DELETE_ALL_CONTACT));
		}
		
		public void FetchAllContact() {
			sendMessage(obtainMessage(ID_FETCH_ALL_CONTACT));
		}
		
		public void StoreMessage(ArrayList <String> a_array) {
			sendMessage(obtainMessage(ID_STORE_MESSAGE, a_array));
		}
		
		public void FetchMessage(String a_cid) {
			sendMessage(obtainMessage(ID_FETCH_MESSAGE, a_cid));
		}

		public void DeleteMessage(String a_id) {
			sendMessage(obtainMessage(ID_DELETE_MESSAGE, a_id));
		}

		public void DeleteAllMessage() {
			sendMessage(obtainMessage(ID_DELETE_ALL_MESSAGE));
		}
		
		public void FetchAllMessage() {
			sendMessage(obtainMessage(ID_FETCH_ALL_MESSAGE));
		}
		
		public void FetchAlias() {
			sendMessage(obtainMessage(ID_ALIAS));
		}
	}
}
