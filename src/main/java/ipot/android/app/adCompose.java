/*
 * Screen for writing a message with a recipient, a subject and a body. The recipient is prefilled
 * from the "NAME" intent extra. The screen registers itself as the application's compose field, so
 * SetName can replace the recipient, and it clears that field in onDestroy. Send checks that all
 * three fields are filled and escapes the subject and the body. It then hands the list to the main
 * service as command 19 and closes the screen. Find brings up adContact.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ipot.android.service.adMainService;

import java.util.ArrayList;

public class adCompose extends adBaseMessageActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose_layout_v2);
		
		Init();
	}
	
	private void Init()
	{
		// The service is started in the background when it is not running, so that Send can reach
		// it later.
		if(GetServiceStatus() == false)
			(new StartService(true)).start();
		
		Button button = (Button)findViewById(R.id.B_MCL_SEND);
		if(button != null)
			button.setOnClickListener(a_click);
		button = (Button)findViewById(R.id.B_MCL_CLEAR);
		if(button != null)
			button.setOnClickListener(a_click);
		button = (Button)findViewById(R.id.B_MCL_FIND);
		if(button != null)
			button.setOnClickListener(a_click);
		a_to 		= (EditText)findViewById(R.id.ET_MCL_TO);
		a_subject 	= (EditText)findViewById(R.id.ET_MCL_SUBJECT);
		a_content 	= (EditText)findViewById(R.id.ET_MCL_CONTENT);
		
		Intent intent = getIntent();
		String user = "";
		// A missing extra makes getStringExtra return null and trim throw; the catch turns that
		// into an empty recipient.
		try
		{
			user = intent.getStringExtra("NAME").trim();
		}
		catch(Exception e)
		{
			user = "";
		}
		if(a_to != null)
		{
			a_to.setText("");
			// A comparison result other than zero means the trimmed name is not empty, so only a
			// real name replaces the blank field.
			if((user != null) && (user.compareToIgnoreCase("") != 0))
				a_to.setText(user);
		}
		
		((adMainApplication)getApplication()).compose = this;
		SaveAct(this, 0x2200028);
	}
	
	/**
	 * Overwrites whatever recipient is typed; it does nothing when the layout has no recipient
	 * field.
	 */
	public void SetName(String name)
	{
		if(a_to != null)
			a_to.setText(name);
	}

	/**
	 * Bound in Init and null-checked before use, except a_content in the Clear branch.
	 */
	private EditText a_to;
	private EditText a_subject;
	private EditText a_content;
	
	@Override public void onStart()
	{
		super.onStart();
	}
	
	@Override public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Drops the application's reference, so compose no longer points at a destroyed screen.
	 */
	@Override public void onDestroy()
	{
		((adMainApplication)getApplication()).compose = null;
		super.onDestroy();
	}
	
	/**
	 * Command code that RequestCommand receives for a composed message.
	 */
	private final int MESSAGE_COMPOSE = 19;
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.B_MCL_SEND:
				{
					String to = "";
					String subject = "";
					String content = "";
					
					if(a_to != null)
						to = a_to.getText().toString().trim();
					if(a_subject != null)
						subject = a_subject.getText().toString().trim();
					if(a_content != null)
						content = a_content.getText().toString().trim();
					
					// The values are already trimmed, so a field holding only spaces counts as
					// empty and blocks sending.
					if((to.compareToIgnoreCase("") == 0) || (subject.compareToIgnoreCase("") == 0) || (content.compareToIgnoreCase("") == 0))
					{
						(new AlertDialog.Builder(adCompose.this))
						.setCancelable(true)
				    	.setMessage("Check empty field!")
				    	.setNegativeButton("CLOSE", new DialogInterface.OnClickListener()
				    	{
				    		@Override
				    		public void onClick(DialogInterface dialog, int button_id)
				    		{
				    		}
						})
						.create()
						.show();
						
						return;
					}
					else
					{
						// The list is positional: index 0 is the recipient, 1 the subject and 2
						// the body. The recipient is added unescaped.
						ArrayList<String> al = new ArrayList<String>();
						int idx = 0;
						
						al.add(idx++, to);
						
						// CR, LF and '|' are replaced by control characters before sending
						subject = subject.replace((char)0x0d, (char)0x11).replace((char)0x0a, (char)0x12).replace((char)0x7c, (char)0x13);
						al.add(idx++, subject);
						
						content = content.replace((char)0x0d, (char)0x11).replace((char)0x0a, (char)0x12).replace((char)0x7c, (char)0x13);
						al.add(idx++, content);
						
						adMainService ms = GetMainService();
						// When no service is available, nothing is sent, but the screen still
						// reaches finish below and closes.
						if(ms != null)
						{
							try
							{
								// A failure is reported and the screen stays open so the message is kept.
								ms.RequestCommand(null, MESSAGE_COMPOSE, al);
							}
							catch(Exception e)
							{
								(new AlertDialog.Builder(adCompose.this))
								.setCancelable(true)
								.setMessage("Failed to send message!")
								.setNegativeButton("CLOSE", null)
								.create()
								.show();
								
								return;
							}
						}
						
						finish();
					}
				}
				break;
				case R.id.B_MCL_CLEAR:
				{
					// Clear empties only the body; the recipient and the subject are kept.
					a_content.setText("");
				}
				break;
				case R.id.B_MCL_FIND:
				{
					Intent intent = new Intent(adCompose.this, adContact.class);
					// REORDER_TO_FRONT brings an existing adContact instance forward instead of
					// stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				break;
			}
		}
	};
}
