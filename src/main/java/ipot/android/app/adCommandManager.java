package ipot.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class adCommandManager
{
  private WriteSSLHandler      a_write_ssl_handler = new WriteSSLHandler();
  private ArrayList<adMemberId> a_member						   = new ArrayList<adMemberId>();
  private adServiceControl     a_sctrl;
  private adMessageManager     a_mmgr;

  final class adMemberId
  {
    int id;
    int cmd;
    adMessageService ms;
  };

  final private int ORDER_BUY						 =  0;
  final private int ORDER_SELL					 =  1;
  final private int AMEND_BUY						 =  2;
  final private int AMEND_SELL					 =  3;
  final private int WITHDRAW_BUY				 =  4;
  final private int WITHDRAW_SELL			   =  5;

  final private int ORDER_PLACED		 =  6;
  final private int ORDER_MATCHED		 =  7;

  private final int PORTFOLIO            =  9;

  final private int COMPOSITE				     = 10;
  final private int REGIONAL_INDEX       = 11;
  final private int FOREIGN_EXCHANGE     = 12;
  final private int LIVE_NEWS            = 13;
  final private int SECTOR               = 14;

  final private int MESSAGE_LISTENER           = 15;
  final private int MESSAGE_LOGIN              = 16;
  final private int MESSAGE_LOGOUT             = 17;
  final private int MESSAGE_INIT               = 18;
  final private int MESSAGE_COMPOSE            = 19;
  final private int MESSAGE_FRIEND             = 20;
  final private int MESSAGE_GROUP              = 21;
  final private int MESSAGE_MEMBER             = 22;

  final private int BANK_INFO                  = 23;
  final private int CASH_DEPOSIT               = 24;
  final private int CASH_WITHDRAW              = 25;

  final private int ATM_ADD_EDIT               = 26;
  final private int ATM_QUERY                  = 27;
  final private int ATM_DELETE                 = 28;
  final private int ATM_STOP                   = 29;
  final private int ATM_REACTIVATE             = 30;
  final private int ATM_LISTENER               = 31;

  final private int ORDER_REJECT               = 32;

  private int       a_ID                       = 13;

  adCommandManager(adServiceControl sc)
  {
    a_lhandler = new LauncherHandler();
    a_sctrl    = sc;
    a_mmgr     = new adMessageManager(sc);
  }

  public int RequestCommand(adMessageService ms,int id,ArrayList<String> al)
  {
    switch(id)
    {
      case ORDER_BUY:
      	RequestOrderBuy(ms,al);
        break;

      case ORDER_SELL:
        RequestOrderSell(ms,al);
        break;

      case AMEND_BUY:
        RequestAmendBuy(ms,al);
        break;

      case AMEND_SELL:
        RequestAmendSell(ms,al);
        break;

      case WITHDRAW_BUY:
        RequestWithdrawBuy(ms,al);
        break;

      case WITHDRAW_SELL:
        RequestWithdrawSell(ms,al);
        break;

      case ORDER_PLACED:     /* Return Valur : ID */
        return RequestOrderPlaced(ms,al);

      case ORDER_MATCHED:    /* Return Valur : ID */
        return RequestOrderMatched(ms,al);

      case PORTFOLIO:        /* Return Valur : ID */
        return RequestPortfolio(ms,al);

      case COMPOSITE:        /* Return Valur : ID */      
      	return RequestComposite(ms,al);

      case REGIONAL_INDEX:   /* Return Valur : ID */      
        return RequestRegionalIndex(ms,al);

      case FOREIGN_EXCHANGE: /* Return Valur : ID */
        return RequestForeignExchange(ms,al);

      case LIVE_NEWS:        /* Return Valur : ID */

        return RequestLiveNews(ms,al);

      case SECTOR:           /* Return Valur : ID */
        return RequestSector(ms,al);

      case MESSAGE_LISTENER:
        return RequestMessageListener(ms,al);

      case MESSAGE_LOGIN:
        RequestMessageLogin(ms,al);
        break;

      case MESSAGE_LOGOUT:
        RequestMessageLogout(ms,al);
        break;

      case MESSAGE_INIT:
        RequestMessageInit(ms,al);
        break;

      case MESSAGE_COMPOSE:
        RequestMessageCompose(ms,al);
        break;

      case MESSAGE_FRIEND:
        RequestMessageFriend(ms,al);
        break;

      case MESSAGE_GROUP:
        RequestMessageGroup(ms,al);
        break;

      case MESSAGE_MEMBER:
        RequestMessageMember(ms,al);
        break;

      case BANK_INFO:
      	return RequestBankInfo(ms,al);

      case CASH_DEPOSIT:
        RequestCashDeposit(ms,al);
        break;

      case CASH_WITHDRAW:
        RequestCashWithdraw(ms,al);
        break;

      case ATM_ADD_EDIT:
        RequestAtmAddEdit(ms,al);
        break;

      case ATM_QUERY:
        return RequestAtmQuery(ms,al);

      case ATM_DELETE:
        RequestAtmDelete(ms,al);
        break;

      case ATM_STOP:
        RequestAtmStop(ms,al);
        break;

      case ATM_REACTIVATE:
        RequestAtmReactivate(ms,al);
        break;

      case ATM_LISTENER:
        return RequestAtmListener(ms,al);

      case ORDER_REJECT:
        RequestReject(ms,al);
        break;
    }

    return -1;
  }

  public void RemoveCommand(int id)
  {
    for(int i=0;i<a_member.size();i++)
    {
      if(a_member.get(i).id == id)
        a_member.remove(i);
    }
  }

  private void RequestOrderBuy(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 5)return;

    String stock,price,vol,no,id;

    stock = al.get(0).toString().trim();
    if(stock == null || stock.compareToIgnoreCase("") == 0)return;

    price = al.get(1).toString().trim();
    if(price == null || price.compareToIgnoreCase("") == 0)return;

    vol = al.get(2).toString().trim();
    if(vol == null || vol.compareToIgnoreCase("") == 0)return;

  	try
    {
      int v = Integer.valueOf(vol);
      v = v * adGlobal.LOT;
      vol = (new Integer(v)).toString();
    }
    catch(Exception e)
    {
      return;
    }

    no = al.get(3).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)return;

    id = al.get(4).toString().trim();
    if(id == null || id.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "T|O|B|" + stock + "|RG|" + price + "|" + vol + "|" + no + "|" + id + "||D||D||1||1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestOrderSell(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 5)return;

    String stock,price,vol,no,id;

    stock = al.get(0).toString().trim();
    if(stock == null || stock.compareToIgnoreCase("") == 0)return;

    price = al.get(1).toString().trim();
    if(price == null || price.compareToIgnoreCase("") == 0)return;

    vol = al.get(2).toString().trim();
    if(vol == null || vol.compareToIgnoreCase("") == 0)return;

    try
    {
      int v = Integer.valueOf(vol);
      v = v * adGlobal.LOT;
      vol = (new Integer(v)).toString();
    }
    catch(Exception e)
    {
      return;
    }

    no = al.get(3).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)return;

    id = al.get(4).toString().trim();
    if(id == null || id.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "T|O|S|" + stock + "|RG|" + price + "|" + vol + "|" + no + "|" + id + "||D||D||1||1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestAmendBuy(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 3)return;

    String relid,price,qty;

    relid = al.get(0).toString().trim();
    if(relid == null || relid.compareToIgnoreCase("") == 0)return;

    price = al.get(1).toString().trim();
    if(price == null || price.compareToIgnoreCase("") == 0)return;

    qty = al.get(2).toString().trim();
    if(qty == null || qty.compareToIgnoreCase("") == 0)return;

    try
    {
      int q = Integer.valueOf(qty);
      q = q * adGlobal.LOT;
      qty = (new Integer(q)).toString();
    }
    catch(Exception e)
    {
      return;
    }

    String cmd;

    cmd = "T|O|AP|" + relid + "|" + price + "|" + qty + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestAmendSell(adMessageService ms,ArrayList<String> al)
  {
    RequestAmendBuy(ms,al);
  }

  private void RequestWithdrawBuy(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 1)return;

    String relid;

    relid = al.get(0).toString().trim();
    if(relid == null || relid.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "T|O|WS|" + relid + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestWithdrawSell(adMessageService ms,ArrayList<String> al)
  {
    RequestWithdrawBuy(ms,al);
  }

  /* request buy and sell order placed transactions */

  private int RequestOrderPlaced(adMessageService ms,ArrayList<String> al)
  {
    if(al == null)
    {
      String cmd;

      cmd = "T|Q|O|" + (++a_ID) + "|" + "*" + "|" + "*" + "||1";
      a_write_ssl_handler.PostMessage(cmd);

      adMemberId mi = new adMemberId();
      mi.cmd = this.ORDER_PLACED;
      mi.id  = a_ID;
      mi.ms  = ms;
      a_member.add(mi);

      return a_ID;
    }
    else if(al.size() < 2)
    {
      return -1;
    }

    String no,opt;

    no = al.get(0).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)
      return -1;

    opt = al.get(1).toString().trim();
    if(opt == null || opt.compareToIgnoreCase("") == 0)
      return -1;

    String cmd;

    cmd = "T|Q|O|" + (++a_ID) + "|" + no + "|" + opt + "||1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.ORDER_PLACED;
    mi.id  = a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  /* request buy and sell order matched transactions */

  private int RequestOrderMatched(adMessageService ms,ArrayList<String> al)
  {
    if(al == null)
    {
      String cmd;

      cmd = "T|Q|D|" + (++a_ID) + "|" + "*" + "|" + "*" + "||1";
      a_write_ssl_handler.PostMessage(cmd);

      adMemberId mi = new adMemberId();
      mi.cmd = this.ORDER_MATCHED;
      mi.id  = a_ID;
      mi.ms  = ms;
      a_member.add(mi);

      return a_ID;
    }
    else if(al.size() < 2)
    {
      return -1;
    }

    String no,opt;

    no = al.get(0).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)
      return -1;

    opt = al.get(1).toString().trim();
    if(opt == null || opt.compareToIgnoreCase("") == 0)
      return -1;

    String cmd;

    cmd = "T|Q|D|" + (++a_ID) + "|" + no + "|" + opt + "||1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.ORDER_MATCHED;
    mi.id  = a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  /* request portfolio transactions */

  private int RequestPortfolio(adMessageService ms,ArrayList<String> al)
  {
    if(al.size() < 2)return -1;

    String no,id;

    no = al.get(0).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)
      return -1;

    id = al.get(1).toString().trim();
    if(id == null || id.compareToIgnoreCase("") == 0)
      return -1;

    String cmd;

    cmd = "T|Q|P|" + (++a_ID) + "|" + no + "|" + id + "|1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.PORTFOLIO;
    mi.id  = a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestComposite(adMessageService ms,ArrayList<String> al)
  {
    String cmd;

    cmd = "E|COMPOSITE" + "|1" + "|1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.COMPOSITE;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestRegionalIndex(adMessageService ms,ArrayList<String> al)
  {
    adMemberId mi = new adMemberId();
    mi.cmd = this.REGIONAL_INDEX;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestForeignExchange(adMessageService ms,ArrayList<String> al)
  {
    adMemberId mi = new adMemberId();
    mi.cmd = this.FOREIGN_EXCHANGE;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestLiveNews(adMessageService ms,ArrayList<String> al)
  {
    adMemberId mi = new adMemberId();
    mi.cmd = this.LIVE_NEWS;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestSector(adMessageService ms,ArrayList<String> al)
  {
    String cmd;

    cmd = "E|AGRI|1|1";            a_write_ssl_handler.PostMessage(cmd); // Agriculture
    cmd = "E|MINING|1|1";          a_write_ssl_handler.PostMessage(cmd); // Mining
    cmd = "E|PROPERTY|1|1";        a_write_ssl_handler.PostMessage(cmd); // Property
    cmd = "E|INFRASTRUC|1|1";      a_write_ssl_handler.PostMessage(cmd); // Infrastructure
    cmd = "E|FINANCE|1|1";         a_write_ssl_handler.PostMessage(cmd); // Financial
    cmd = "E|TRADE|1|1";           a_write_ssl_handler.PostMessage(cmd); // Trade
    cmd = "E|MANUFACTUR|1|1";      a_write_ssl_handler.PostMessage(cmd); // Manufacturing
    cmd = "E|CONSUMER|1|1";        a_write_ssl_handler.PostMessage(cmd); // Consumer
    cmd = "E|BASIC-IND|1|1";       a_write_ssl_handler.PostMessage(cmd); // Basic Industrial
    cmd = "E|MISC-IND|1|1";        a_write_ssl_handler.PostMessage(cmd); // Miscellaneous Industry

    adMemberId mi = new adMemberId();
    mi.cmd = this.SECTOR;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private int RequestMessageListener(adMessageService ms,ArrayList<String> al)
  {
    adMemberId mi = new adMemberId();
    mi.cmd = this.MESSAGE_LISTENER;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private void RequestMessageLogin(adMessageService ms,ArrayList<String> al)
  {
    String cmd;

    cmd = "S|2|0|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageLogout(adMessageService ms,ArrayList<String> al)
  {
    String cmd;

    cmd = "S|2|1|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageInit(adMessageService ms,ArrayList<String> al)
  {
    String cmd;

    cmd = "S|2|N|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageCompose(adMessageService ms,ArrayList<String> al)
  {
    int sz = al.size();
    String cmd;

    if(sz == 3)
    {
      String rcpt,sbj,cnt;

      rcpt = al.get(0).trim();
      if(rcpt == null || rcpt.compareToIgnoreCase("") == 0)return;

      sbj = al.get(1).trim();
      if(sbj == null || sbj.compareToIgnoreCase("") == 0)return;

      cnt = al.get(2).trim();
      if(cnt == null || cnt.compareToIgnoreCase("") == 0)return;

      cmd = "S|2|3|" + rcpt + "|" + sbj + "|" + cnt + "|1";
    }
    else if(sz == 4)
    {
      String mode,rcpt,sbj,cnt;

      mode = al.get(0).trim();
      if(mode == null || mode.compareToIgnoreCase("") == 0)return;

      rcpt = al.get(1).trim();
      if(rcpt == null || rcpt.compareToIgnoreCase("") == 0)return;

      sbj = al.get(2).trim();
      if(sbj == null || sbj.compareToIgnoreCase("") == 0)return;

      cnt = al.get(3).trim();
      if(cnt == null || cnt.compareToIgnoreCase("") == 0)return;

      cmd = "S|2|4|" + mode + "|" + rcpt + "|" + sbj + "|" + cnt + "|1";

    }
    else return;

    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageFriend(adMessageService ms,ArrayList<String> al)
  {
    int sz = al.size();
    String cmd;

    if(sz < 1)return;

    char option = al.get(0).charAt(0);

    switch(option)
    {
      case '0':
      {
        if(sz < 3)return;

        String mid,info;

        mid = al.get(1).trim();
        info = al.get(2).trim();
        cmd = "S|2|6|" + mid + "|" + info + "|1";
      }
      break;

      case '1':
      {
        if(sz < 4)return;

        String lmid,nmid,info;

        lmid = al.get(1).trim();
        nmid = al.get(2).trim();
        info = al.get(3).trim();
        cmd = "S|2|7|" + lmid + "|" + nmid + "|" + info + "|1";
      }
      break;

      case '2':
      {
        if(sz < 2)return;

        String mid;

        mid = al.get(1).trim();
        cmd = "S|2|8|" + mid + "|1";
      }
      break;

      default:
        return;
    }

    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageGroup(adMessageService ms,ArrayList<String> al)
  {
    int sz = al.size();
    String cmd;

    if(sz < 1)return;

    char option = al.get(0).charAt(0);

    switch(option)
    {
      case '\0':
      {
        if(sz < 3)return;

        String mode,grp;

        mode = al.get(1).trim();
        grp = al.get(2).trim();
        cmd = "S|2|9|" + mode + "|" + grp + "|1";
      }
      break;

      case '\u0001':
      {
        if(sz < 4)return;

        String mode,lgrp,ngrp;

        mode = al.get(1).trim();
        lgrp = al.get(2).trim();
        ngrp = al.get(3).trim();
        cmd = "S|2|A|" + mode + "|" + lgrp + "|" + ngrp + "|1";
      }
      break;

      case '\u0002':
      {
        if(sz < 3)return;

        String mode,grp;

        mode = al.get(1).trim();
        grp = al.get(2).trim();
        cmd = "S|2|B|" + mode + "|" + grp + "|1";
      }
      break;

      default:
        return;
    }

    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestMessageMember(adMessageService ms,ArrayList<String> al)
  {
    int sz = al.size();
    String cmd;

    if(sz < 1)return;

    char option = al.get(0).charAt(0);

    switch(option)
    {
      case '\0':
      {
        if(sz < 4)return;

        String mode,grp,mid;

        mode = al.get(1).trim();
        grp = al.get(2).trim();
        mid = al.get(3).trim();
        cmd = "S|2|C|" + mode + "|" + grp + "|" + mid + "|1";
      }
      break;

      case '\u0001':
      {
        if(sz < 5)return;

        String mode,grp,lmid,nmid;

        mode = al.get(1).trim();
        grp = al.get(2).trim();
        lmid = al.get(3).trim();
        nmid = al.get(4).trim();
        cmd = "S|2|D|" + mode + "|" + grp + "|" + lmid + "|" + nmid + "|1";
      }
      break;

      case '\u0002':
      {
        if(sz < 4)return;

        String mode,grp,mid;

        mode = al.get(1).trim();
        grp = al.get(2).trim();
        mid = al.get(3).trim();
        cmd = "S|2|E|" + mode + "|" + grp + "|" + mid + "|1";
      }
      break;

      default:
        return;
    }

    a_write_ssl_handler.PostMessage(cmd);
  }

  private int RequestBankInfo(adMessageService ms,ArrayList<String> al)
  {
    if(al.size() < 2)return -1;

    String no,id;

    no = al.get(0).toString().trim();
    if(no == null || no.compareToIgnoreCase("") == 0)
      return -1;

    id = al.get(1).toString().trim();
    if(id == null || id.compareToIgnoreCase("") == 0)
      return -1;

    String cmd;

    cmd = "T|Q|B|" + (++a_ID) + "|" + no + "|" + id + "|1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.BANK_INFO;
    mi.id  = a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private void RequestCashDeposit(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 8)return;

    String rcpt,sbj,msg,uid,ac,val,bank,dt;

    rcpt = al.get(0).toString().trim();
    if(rcpt == null || rcpt.compareToIgnoreCase("") == 0)return;

    sbj = al.get(1).toString().trim();
    if(sbj == null || sbj.compareToIgnoreCase("") == 0)return;

    msg = al.get(2).toString().trim();
    if(msg == null || msg.compareToIgnoreCase("") == 0)return;

    uid = al.get(3).toString().trim();
    if(uid == null || uid.compareToIgnoreCase("") == 0)return;

    ac = al.get(4).toString().trim();
    if(ac == null || ac.compareToIgnoreCase("") == 0)return;

    val = al.get(5).toString().trim();
    if(val == null || val.compareToIgnoreCase("") == 0)return;

    bank = al.get(6).toString().trim();
    if(bank == null || bank.compareToIgnoreCase("") == 0)return;

    dt = al.get(7).toString().trim();
    if(dt == null || dt.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "S|2|J|" + rcpt + "|" + sbj + "|" + msg + "|" + uid + "|" + ac + "|" + val + "|" + bank + "|" + dt + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestCashWithdraw(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 8)return;

    String rcpt,sbj,msg,uid,ac,val,bank,dt;

    rcpt = al.get(0).toString().trim();
    if(rcpt == null || rcpt.compareToIgnoreCase("") == 0)return;

    sbj = al.get(1).toString().trim();
    if(sbj == null || sbj.compareToIgnoreCase("") == 0)return;

    msg = al.get(2).toString().trim();
    if(msg == null || msg.compareToIgnoreCase("") == 0)return;

    uid = al.get(3).toString().trim();
    if(uid == null || uid.compareToIgnoreCase("") == 0)return;

    ac = al.get(4).toString().trim();
    if(ac == null || ac.compareToIgnoreCase("") == 0)return;

    val = al.get(5).toString().trim();
    if(val == null || val.compareToIgnoreCase("") == 0)return;

    bank = al.get(6).toString().trim();
    if(bank == null || bank.compareToIgnoreCase("") == 0)return;

    dt = al.get(7).toString().trim();
    if(dt == null || dt.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "S|2|K|" + rcpt + "|" + sbj + "|" + msg + "|" + uid + "|" + ac + "|" + val + "|" + bank + "|" + dt + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestAtmAddEdit(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 8)return;

    int i = 0;

    String trigid,ccode,tlid,trigprm,
           actprm,notprm,ltime,status;

    trigid  = al.get(i++).trim();
    ccode   = al.get(i++).trim();
    tlid    = al.get(i++).trim();
    trigprm = al.get(i++).trim();
    actprm  = al.get(i++).trim();
    notprm  = al.get(i++).trim();
    ltime   = al.get(i++).trim();
    status  = al.get(i++).trim();

    String cmd;

    cmd = "N|A|P|A|" + trigid + "|" + ccode + "|" + tlid + "|" + trigprm + "|" + actprm + "|" + notprm + "|" + ltime + "|" + status + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private int RequestAtmQuery(adMessageService ms,ArrayList<String> al)
  {
    int i = 0;
    String trigid,ccode,swlid,ttype,vdate,fired;
    int sz;

    trigid = ""; ccode = ""; swlid = ""; ttype = ""; vdate = ""; fired = "";

    if(al != null)
    {
      sz = al.size();
      if(sz > 0)trigid = al.get(i++).trim();
      if(sz > 1)ccode  = al.get(i++).trim();
      if(sz > 2)swlid  = al.get(i++).trim();
      if(sz > 3)ttype  = al.get(i++).trim();
      if(sz > 4)vdate  = al.get(i++).trim();
      if(sz > 5)fired  = al.get(i++).trim();
    }

    String cmd;

    cmd = "N|A|P|Q|" + (++a_ID) + "|" + trigid + "|" + ccode + "|" + swlid + "|" + ttype + "|" + vdate + "|" + fired + "|1";
    a_write_ssl_handler.PostMessage(cmd);

    adMemberId mi = new adMemberId();
    mi.cmd = this.ATM_QUERY;
    mi.id  = a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private void RequestAtmDelete(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 2)return;

    int i = 0;

    String refid,trigid;

    refid = al.get(i++).trim();
    trigid= al.get(i++).trim();

    String cmd;

    cmd = "N|A|P|D|" + refid + "|" + trigid + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestAtmStop(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 2)return;

    int i = 0;

    String refid,trigid;

    refid = al.get(i++).trim();
    trigid= al.get(i++).trim();

    String cmd;

    cmd = "N|A|P|S|" + refid + "|" + trigid + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private void RequestAtmReactivate(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 2)return;

    int i = 0;

    String refid,trigid;

    refid = al.get(i++).trim();
    trigid= al.get(i++).trim();

    String cmd;

    cmd = "N|A|P|R|" + refid + "|" + trigid + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  private int RequestAtmListener(adMessageService ms,ArrayList<String> al)
  {
    adMemberId mi = new adMemberId();
    mi.cmd = this.ATM_LISTENER;
    mi.id  = ++a_ID;
    mi.ms  = ms;
    a_member.add(mi);

    return a_ID;
  }

  private void RequestReject(adMessageService ms,ArrayList<String> al)
  {
    if(al == null || al.size() < 1)return;

    String relid;

    relid = al.get(0).toString().trim();
    if(relid == null || relid.compareToIgnoreCase("") == 0)return;

    String cmd;

    cmd = "T|O|RS|" + relid + "|1";
    a_write_ssl_handler.PostMessage(cmd);
  }

  /* Broadcasting message from service */

  public void BroadcastMessage(ArrayList<String> al)
  {
    int sz = al.size();
    if(sz < 1)return;

    char rth = al.get(0).charAt(0);

    if(rth == 'd' || rth == 'e')
    {
      for(int i=0;i<a_member.size();i++)
      {
        if(a_member.get(i).cmd == PORTFOLIO)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
      }
    }
    else if(rth == 'T')
    {
      if(sz < 3)return;

      char cmd0 = al.get(adOrderListRecord.SUB_CMD_0).charAt(0);
      char cmd1 = al.get(adOrderListRecord.SUB_CMD_1).charAt(0);

      if(cmd0 == 'Q' && cmd1 == 'O')
      {
        for(int i=0;i<a_member.size();i++)
        {
          if(a_member.get(i).cmd == ORDER_PLACED)
          {
            try
            {
              a_member.get(i).ms.MessageCallback(al);
            }
            catch(Exception e){}
          }
        }
      }
      else if(cmd0 == 'Q' && cmd1 == 'D')
      {
        for(int i=0;i<a_member.size();i++)
        {
          if(a_member.get(i).cmd == ORDER_MATCHED)
          {
            try
            {
              a_member.get(i).ms.MessageCallback(al);
            }
            catch(Exception e){}
          }
        }
      }
      else if(cmd0 == 'Q' && cmd1 == 'B')
      {
        for(int i=0;i<a_member.size();i++)
        {
          if(a_member.get(i).cmd == BANK_INFO)
          {
            try
            {
              a_member.get(i).ms.MessageCallback(al);
            }
            catch(Exception e){}
          }
        }
      }
    }
    else if(rth == 'E')
    {
      for(int i=0;i<a_member.size();i++)
      {
        if(a_member.get(i).cmd == COMPOSITE)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
        else if(a_member.get(i).cmd == SECTOR)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
      }
    }
    else if(rth == 'R')
    {
      for(int i=0;i<a_member.size();i++)
      {
        if(a_member.get(i).cmd == REGIONAL_INDEX)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
        else if(a_member.get(i).cmd == FOREIGN_EXCHANGE)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
      }
    }
    else if(rth == 'L')
    {
      for(int i=0;i<a_member.size();i++)
      {
        if(a_member.get(i).cmd == LIVE_NEWS)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
      }
    }
    else if(rth == 'S')
    {
      if(sz < 2)return;

      rth = al.get(1).charAt(0);

      if(rth == '0')
      {
        rth = al.get(2).charAt(0);
        String msg = al.get(3).trim();
        CallPopupDialog(rth,msg);
      }
      else if(rth == '1')
      {
        ;
      }
      else
      {
        // message process to calling message manager

        a_mmgr.ProcessMessage(al);

        sz   = al.size();

        if(sz >= 3)
        {
          char scmd0 = al.get(1).charAt(0);
          char scmd1 = al.get(2).charAt(0);

          if(scmd0 == '2' && scmd1 == '3')
          {
          	if(sz < 8)return;

            CharSequence from;
            String content;

            from    = al.get(5).toString().trim();
            content = al.get(7).toString().trim();

            if(content.length() > 30)
              content = content.substring(0,30) + "...";

            Context ctx = a_sctrl.getApplicationContext();

            Intent i = new Intent(ctx,adMessage.class);

            i.putExtra("NAME",from);

            PendingIntent pi = PendingIntent.getActivity(ctx,(int)System.currentTimeMillis(),i,0);

            Notification n = new Notification(R.drawable.message,
                                              content,
                                              System.currentTimeMillis());

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.setLatestEventInfo(ctx, from, content, pi);

            NotificationManager nm = (NotificationManager)a_sctrl.getSystemService(Context.NOTIFICATION_SERVICE);

            String name = from.toString();

            nm.notify(name,1313,n);
          }

          for(int i=0;i<a_member.size();i++)
          {
            if(a_member.get(i).cmd == MESSAGE_LISTENER)
            {
              try
              {
                a_member.get(i).ms.MessageCallback(al);
              }
              catch(Exception e){}
            }
          }
        }
      }
    }
    else if(rth == 'N')
    {
      for(int i=0;i<a_member.size();i++)
      {
        if(a_member.get(i).cmd == ATM_LISTENER)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }

        if(a_member.get(i).cmd == ATM_QUERY)
        {
          try
          {
            a_member.get(i).ms.MessageCallback(al);
          }
          catch(Exception e){}
        }
      }
    }
  }

  //
  //  SSLWriteThread
  //

  private class SSLWriteThread extends Thread
  {
    private String a_msg;

    public SSLWriteThread(String s)
    {
      a_msg = s;
    }

    @Override
    public void run()
    {
      adGlobal.service_control.WriteSSL(a_msg);
    }
  };

  //
  //  WriteSSLHandler
  //

  private class WriteSSLHandler extends Handler
  {
    private final int ID_WRITE_SSL_MESSAGE = 0x220000 + 1;
    private final ExecutorService a_writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        case ID_WRITE_SSL_MESSAGE:
          if(adGlobal.service_control != null)
          {
            SSLWriteThread writer = new SSLWriteThread(msg.obj.toString());
            a_writer.execute(writer);
          }
          break;

        default:
          super.handleMessage(msg);
      }
    }

    public void PostMessage(String str)
    {
      sendMessage(obtainMessage(ID_WRITE_SSL_MESSAGE,str));
    }
  };

  private LauncherHandler a_lhandler;

  private class LauncherHandler extends Handler
  {
    private static final int ID_LAUNCHER_HANDLER= 0x330000 + 1;

    @Override
    public void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        case ID_LAUNCHER_HANDLER:
        {
          adServiceControl sc = a_sctrl;
          adMainApplication application = (adMainApplication)(sc.getApplication());

          adPopupDialog pd = application.popup_dialog;
          ArrayList<String> al = (ArrayList<String>)msg.obj;
          String title,content;

          if(al.size() < 2)return;

          title   = al.get(0);
          content = al.get(1);

          if(pd != null)
          {
            pd.SetTitleContent(title,content);
          }
          else
          {
            Intent i = new Intent(sc.getApplicationContext(),adPopupDialog.class);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("TITLE",title);
            i.putExtra("CONTENT",content);
            sc.startActivity(i);
          }
        }
        break;

        default:
          super.handleMessage(msg);
      }
    }

    public void PostMessage(ArrayList<String> al)
    {
      sendMessage(obtainMessage(ID_LAUNCHER_HANDLER,al));
    }
  }

  private void CallPopupDialog(char id,String msg)
  {
    String ttl = "INFO";
    ArrayList<String> al = new ArrayList<String>();

    al.add(0,ttl);
    al.add(1,msg);

    a_lhandler.PostMessage(al);
  }

};


/* EOF */
