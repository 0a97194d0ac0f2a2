/*
 * Shows a pop-up screen whose title and body come from the "TITLE" and "CONTENT" intent extras.
 * While the screen is started, it registers itself as popup_dialog in the shared
 * adMainApplication, so other code can reach it and replace the text through SetTitleContent.
 */
package ipot.android.app;

import android.os.Bundle;
import android.widget.TextView;

public class adPopupDialog extends adBaseActivity
{
	private TextView a_content;
	private TextView a_title;
	
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		setContentView(R.layout.pop_up_dialog);
		Init();
	}
	
	private void Init()
	{
		String title = "";
		String content = "";
		try
		{
			// If either extra is absent, trim() throws, and the catch sets both strings to "". A
			// missing CONTENT therefore also drops a valid TITLE.
			title = getIntent().getStringExtra("TITLE").trim();
			content = getIntent().getStringExtra("CONTENT").trim();
		}
		catch (Exception e)
		{
			content = "";
			title = content;
		}
		
		a_title = (TextView)findViewById(R.id.TV_PDL_TITLE);
		a_content = (TextView)findViewById(R.id.TV_PDL_CONTENT);
		
		// Blank text leaves the layout's own default text in place.
		if (a_title != null)
		{
			if (title != null)
				if (title.compareToIgnoreCase("") != 0)
					a_title.setText(title);
		}
		
		if (a_content != null)
		{
			if (content != null)
				if (content.compareToIgnoreCase("") != 0)
					a_content.setText(content);
		}
	}
	
	/**
	 * Does nothing until Init has looked the views up in onCreate.
	 */
	public void SetTitleContent(String title, String content)
	{
		if (a_title != null)
			a_title.setText(title);
		if (a_content != null)
			a_content.setText(content);
	}
	
	public void onStart()
	{
		super.onStart();
		adMainApplication application = (adMainApplication)getApplication();
		application.popup_dialog = this;
	}
	
	public void onStop()
	{
		super.onStop();
		adMainApplication application = (adMainApplication)getApplication();
		application.popup_dialog = null;
	}
}
