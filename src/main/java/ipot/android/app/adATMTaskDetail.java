/*
 * Shows one task's details, read from the launching Intent's string extras, on a screen of
 * read-only labels. onCreate loads the layout, wires both buttons to one listener and looks up 21
 * TextViews, then calls GetIntentParam. GetIntentParam collects the extras in a fixed order into a
 * list and hands it to SetDetail. SetDetail either fills every label from the list in one colour
 * chosen from the BS value, or, when given null, fills every label with a dash. The view lookups
 * must finish before GetIntentParam runs, since SetDetail writes straight into those fields.
 */
package ipot.android.app;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity that only displays data: both buttons close it, and nothing is edited or sent back to
 * the caller.
 */
public class adATMTaskDetail extends adBaseATMActivity {
    
    /**
     * Label fields, each bound once in onCreate to one TextView of the layout; SetDetail writes
     * them in the same order that GetIntentParam reads the extras.
     */
    private TextView id;
    private TextView fire;
    private TextView bs;
    private TextView stock;
    private TextView period;
    private TextView cond;
    private TextView act;
    private TextView prc;
    private TextView qty;
    private TextView notif;
    private TextView creator;
    private TextView cstamp;
    private TextView estamp;
    private TextView fstamp;
    private TextView accno;
    private TextView accname;
    private TextView tolid;
    private TextView valdt;
    private TextView msg;
    private TextView state;
    private TextView ulabel;
    
    /**
     * Shared listener for both buttons; each of the two known ids calls finish(), so the edit
     * button closes the screen the same way OK does, and any other id does nothing.
     */
    private OnClickListener a_click = new OnClickListener () {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.B_ATD_EDIT:
                    finish();
                    break;
                case R.id.B_ATD_OK:
                    finish();
                    break;
                default:
                    break;
            }
        }
        
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.atm_task_detail);
        
        // The null checks let the screen still open when the layout lacks either button; the
        // listener is then simply not attached.
        Button tmp = (Button)findViewById(R.id.B_ATD_EDIT);
        if (tmp != null) {
            tmp.setOnClickListener(a_click);
        }
        
        tmp = (Button)findViewById(R.id.B_ATD_OK);
        if (tmp != null) {
            tmp.setOnClickListener(a_click);
        }

        // findViewById can only find these after setContentView above, so this block must stay
        // after it.
        id      = (TextView) findViewById(R.id.TV_ATD_ID);
        fire    = (TextView) findViewById(R.id.TV_ATD_FIRE);
        bs      = (TextView) findViewById(R.id.TV_ATD_BS);
        stock   = (TextView) findViewById(R.id.TV_ATD_STOCK);
        period  = (TextView) findViewById(R.id.TV_ATD_PERIOD);
        cond    = (TextView) findViewById(R.id.TV_ATD_CONDITION);
        act     = (TextView) findViewById(R.id.TV_ATD_ACTION);
        prc     = (TextView) findViewById(R.id.TV_ATD_PRICE);
        qty     = (TextView) findViewById(R.id.TV_ATD_QTY);
        notif   = (TextView) findViewById(R.id.TV_ATD_NOTIF);
        creator = (TextView) findViewById(R.id.TV_ATD_CREATOR);
        cstamp  = (TextView) findViewById(R.id.TV_ATD_CSTAMP);
        estamp  = (TextView) findViewById(R.id.TV_ATD_ESTAMP);
        fstamp  = (TextView) findViewById(R.id.TV_ATD_FSTAMP);
        accno   = (TextView) findViewById(R.id.TV_ATD_ACC_NO);
        accname = (TextView) findViewById(R.id.TV_ATD_ACC_NAME);
        tolid   = (TextView) findViewById(R.id.TV_ATD_TO_LID);
        valdt   = (TextView) findViewById(R.id.TV_ATD_VALIDITY);
        msg     = (TextView) findViewById(R.id.TV_ATD_MESSAGE);
        state   = (TextView) findViewById(R.id.TV_ATD_STATE);
        ulabel  = (TextView) findViewById(R.id.TV_ATD_ULABEL);
        
        // Runs last because SetDetail uses every label field assigned above.
        GetIntentParam();
        
    }
    
    /**
     * Reads each extra with getStringExtra and trims it. A missing extra comes back null, so trim
     * throws a NullPointerException; the catch then shows a dash in every label rather than a
     * partial set.
     */
    private void GetIntentParam(){
        ArrayList<String> al = new ArrayList<String>();
        // cnt gives each value its list index from 0 to 20. The order of these adds defines the
        // index SetDetail reads, for example BS lands at index 2.
        int cnt = 0;
        
        try {
            al.add(cnt++, getIntent().getStringExtra("ID").trim());
            al.add(cnt++, getIntent().getStringExtra("FIRE").trim());
            al.add(cnt++, getIntent().getStringExtra("BS").trim());
            al.add(cnt++, getIntent().getStringExtra("STOCK").trim());
            al.add(cnt++, getIntent().getStringExtra("PERIOD").trim());
            al.add(cnt++, getIntent().getStringExtra("COND").trim());
            al.add(cnt++, getIntent().getStringExtra("ACT").trim());
            al.add(cnt++, getIntent().getStringExtra("PRC").trim());
            al.add(cnt++, getIntent().getStringExtra("QTY").trim());
            al.add(cnt++, getIntent().getStringExtra("NOTIF").trim());
            al.add(cnt++, getIntent().getStringExtra("CREATOR").trim());
            al.add(cnt++, getIntent().getStringExtra("CSTAMP").trim());
            al.add(cnt++, getIntent().getStringExtra("ESTAMP").trim());
            al.add(cnt++, getIntent().getStringExtra("FSTAMP").trim());
            al.add(cnt++, getIntent().getStringExtra("ACCNO").trim());
            al.add(cnt++, getIntent().getStringExtra("ACCNAME").trim());
            al.add(cnt++, getIntent().getStringExtra("TOLID").trim());
            al.add(cnt++, getIntent().getStringExtra("VALDT").trim());
            al.add(cnt++, getIntent().getStringExtra("MSG").trim());
            al.add(cnt++, getIntent().getStringExtra("STATE").trim());
            al.add(cnt++, getIntent().getStringExtra("ULABEL").trim());
         
            // SetDetail is inside the try, so an exception thrown while filling the views also
            // leads to the dash fallback.
            SetDetail(al);
        }
        catch (Exception e) {
            SetDetail(null);
        }
        
    }
    
    private void SetDetail(ArrayList<String> al){
        
        // Null means the extras could not be read; every label gets a dash and keeps its layout
        // colour, since setTextColor is not called in this branch.
        if (al == null) {
            id.setText("-");
            fire.setText("-");
            bs.setText("-");
            stock.setText("-");
            period.setText("-");
            cond.setText("-");
            act.setText("-");
            prc.setText("-");
            qty.setText("-");
            notif.setText("-");
            creator.setText("-");
            cstamp.setText("-");
            estamp.setText("-");
            fstamp.setText("-");
            accno.setText("-");
            accname.setText("-");
            tolid.setText("-");
            valdt.setText("-");
            msg.setText("-");
            state.setText("-");
            ulabel.setText("-");
        }
        else {
            int cnt = 0;
            // text colour depends on the buy/sell side
            int fg = -870393;

            // Index 2 holds the BS extra, following the add order in GetIntentParam.
            String tmpbs = al.get(2);
            
            // compareToIgnoreCase returns 0 for strings that are equal ignoring case, so "b" picks
            // the same colour as "B", and "s" the same as "S".
            if (tmpbs.compareToIgnoreCase("B")==0) {
                fg = -12995254;
            }
            else if (tmpbs.compareToIgnoreCase("S")==0) {
                fg = -1048536;
            }
            
            // Values are read in list order as cnt runs from 0 to 20, so this sequence must match
            // the add order in GetIntentParam one for one; every label gets the same colour fg.
            id.setText(al.get(cnt++));
            id.setTextColor(fg);
            fire.setText(al.get(cnt++));
            fire.setTextColor(fg);
            bs.setText(al.get(cnt++));
            bs.setTextColor(fg);
            stock.setText(al.get(cnt++));
            stock.setTextColor(fg);
            period.setText(al.get(cnt++));
            period.setTextColor(fg);
            cond.setText(al.get(cnt++));
            cond.setTextColor(fg);
            act.setText(al.get(cnt++));
            act.setTextColor(fg);
            prc.setText(al.get(cnt++));
            prc.setTextColor(fg);
            qty.setText(al.get(cnt++));
            qty.setTextColor(fg);
            notif.setText(al.get(cnt++));
            notif.setTextColor(fg);
            creator.setText(al.get(cnt++));
            creator.setTextColor(fg);
            cstamp.setText(al.get(cnt++));
            cstamp.setTextColor(fg);
            estamp.setText(al.get(cnt++));
            estamp.setTextColor(fg);
            fstamp.setText(al.get(cnt++));
            fstamp.setTextColor(fg);
            accno.setText(al.get(cnt++));
            accno.setTextColor(fg);
            accname.setText(al.get(cnt++));
            accname.setTextColor(fg);
            tolid.setText(al.get(cnt++));
            tolid.setTextColor(fg);
            valdt.setText(al.get(cnt++));
            valdt.setTextColor(fg);
            msg.setText(al.get(cnt++));
            msg.setTextColor(fg);
            state.setText(al.get(cnt++));
            state.setTextColor(fg);
            ulabel.setText(al.get(cnt++));
            ulabel.setTextColor(fg);
        }
        
    }

}
