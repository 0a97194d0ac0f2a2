/*
 * Lets the user enter a start and end date, title, content and keyword for a news search. Both
 * dates default to today and are written as year/MM/dd. A tap on either date opens a picker that
 * rewrites the field in the same format. The filter button reads the trimmed fields, sends them to
 * the news fragment matched by the "FID" extra if there is one, or else to the application's news
 * object, and then closes the activity.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Collects news search criteria, hands them to the news fragment that opened it or else to the
 * application's news object, then closes.
 */
public class adNewsFilter extends adBaseActivity 
{
  private EditText a_title;
  private EditText a_content;
  private EditText a_keyword;

  private View.OnClickListener a_click = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        switch(v.getId())
        {
        case R.id.TV_NFL_SDATE:
             {
               Calendar c = Calendar.getInstance();
               // The picker always opens on today's date, not on the date the field currently
               // shows.
               DatePickerDialog s = new DatePickerDialog(adNewsFilter.this,
                    new DatePickerDialog.OnDateSetListener()
                    {
                      public void onDateSet(DatePicker view, int y, int m, int d) 
                      {
                        // DatePicker months are zero-based. For example, m=2, d=5 becomes "03" and
                        // "05", giving y/03/05.
                        String ms = String.valueOf(m+1);
                        String ds = String.valueOf(d);

                        if( m < 9 ) ms = "0" + ms;
                        if( d < 10 ) ds = "0" + ds;

                        ms = String.valueOf(y) + "/" + ms + "/" + ds;
                        a_sdate.setText(ms);
                      }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
               s.show();
             }
             break;

        case R.id.TV_NFL_EDATE:
           {
             Calendar c = Calendar.getInstance();
             DatePickerDialog s = new DatePickerDialog(adNewsFilter.this,
                    new DatePickerDialog.OnDateSetListener()
                    {
                      public void onDateSet(DatePicker view, int y, int m, int d) 
                      {
                        String ms = String.valueOf(m+1);
                        String ds = String.valueOf(d);

                        if( m < 9 ) ms = "0" + ms;
                        if( d < 10 ) ds = "0" + ds;

                        ms = String.valueOf(y) + "/" + ms + "/" + ds;
                        a_edate.setText(ms);
                      }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
             s.show();
           }
           break;

        case R.id.B_NFL_FILTER:
           {
             String sdate = "";
             String edate = "";
             String title = "";
             String content = "";
             String keyword = "";

             if( a_sdate != null ) 
               sdate = a_sdate.getText().toString().trim();

             if( a_edate != null ) 
               edate = a_edate.getText().toString().trim();

             if( a_title != null ) 
               title = a_title.getText().toString().trim();

             if( a_content != null ) 
               content = a_content.getText().toString().trim();

             if( a_keyword != null ) 
               keyword = a_keyword.getText().toString().trim();

             adNews n =
               ((adMainApplication)getApplication()).news;

             // The fragment takes priority over the application-wide news object. If neither
             // exists, the criteria are discarded, but the activity still closes.
             if( a_fragment != null )
               a_fragment.ExecuteSearch(sdate,edate,title,content,keyword);
             else if( n != null )
               n.ExecuteSearch(sdate,edate,title,content,keyword);

             adNewsFilter.this.finish();
           }
           break;
        }
      }
    };

   /**
    * These are used only by click handlers, which cannot fire until onCreate has assigned them.
    */
   private TextView a_sdate = null;
   private TextView a_edate = null;
   private adNewsFragment a_fragment = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.news_filter_layout);

     // A tablet news fragment passes its FID. It is still listed while its screen is only paused,
     // and it gets the criteria in place of the phone's news screen.
     int fid = getIntent().getIntExtra("FID", -1);
     // If several entries match, the last one wins. If none match, a_fragment stays null.
     for( adMainApplication.FragmentC fc : ((adMainApplication)getApplication()).GetFragmentList() )
       if( fc.fid == fid && fc.fragment instanceof adNewsFragment )
         a_fragment = (adNewsFragment)fc.fragment;

     Button btn = (Button)findViewById(R.id.B_NFL_FILTER);
     if( btn != null ) btn.setOnClickListener(a_click);

     Calendar c = Calendar.getInstance();
     // Calendar.MONTH is zero-based, so 1 is added to match the picker's output.
     int mx = c.get(Calendar.MONTH) + 1;
     int dx = c.get(Calendar.DATE);

     String month = String.valueOf(mx);
     String day = String.valueOf(dx);

     if( mx < 10 ) month = "0" + month;
     if( dx < 10 ) day = "0" + day;

     // Today's date in the same zero-padded year/MM/dd form the pickers produce, so both dates
     // start as today's search range.
     String nov = String.valueOf(c.get(Calendar.YEAR)) + "/" + month + "/" + day;
     a_sdate = (TextView)findViewById(R.id.TV_NFL_SDATE);
     if(a_sdate != null)
     {
       a_sdate.setOnClickListener(a_click);
       a_sdate.setText(nov);
     }

     a_edate = (TextView)findViewById(R.id.TV_NFL_EDATE);
     if(a_edate != null)
     {
       a_edate.setOnClickListener(a_click);
       a_edate.setText(nov);
     }

     // These fields may be null if the layout lacks them. The filter button then sends an empty
     // string for each missing field.
     a_title = (EditText)findViewById(R.id.TV_NFL_TITLE);
     a_content = (EditText)findViewById(R.id.TV_NFL_CONTENT);
     a_keyword = (EditText)findViewById(R.id.TV_NFL_KEYWORD);
   }
}
