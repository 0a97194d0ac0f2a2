/*
 * Plain TCP client that rotates over three server address and port pairs and reads lines that may
 * arrive across several timed-out reads. The constructor fills the pairs from
 * adGlobal.service_control. OpenSocket connects to the current pair and moves on to the next one
 * after a failure. ReadSocket and WriteSocket then exchange CRLF-ended text, and a_partial carries
 * an unfinished line across timeouts until a new connection clears it.
 */
package ipot.android.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class adSocket
{
	private Socket		a_socket;
	private PrintWriter	a_out;
	private BufferedReader	a_in;
	private String		a_read;
	/**
	 * a_partial holds the chars of a line not yet ended. a_skip_lf remembers a CR so the LF of a
	 * CRLF pair is dropped even when it arrives in a later read.
	 */
	private StringBuilder	a_partial = new StringBuilder();
	private boolean		a_skip_lf = false;
	
	/**
	 * Three address and port pairs; a_index picks the pair OpenSocket tries.
	 */
	private String a_addr_port[][] = new String[3][2];
	private int a_index;

	adSocket()
	{
		super();
		a_socket		= null;
		a_out			= null;
		a_in			= null;
		a_read			= "";
		a_index			= 0;

		if (adGlobal.service_control!=null)
		{
			ArrayList<String> result=new ArrayList<String>();
			result=adGlobal.service_control.GetConnectionInfo();
			if (result!=null)
			{
				if(result.size()==6)
				{
					a_addr_port[0][0]=result.get(0).toString().trim();
					a_addr_port[0][1]=result.get(1).toString().trim();

					a_addr_port[1][0]=result.get(2).toString().trim();
					a_addr_port[1][1]=result.get(3).toString().trim();
					
					a_addr_port[2][0]=result.get(4).toString().trim();
					a_addr_port[2][1]=result.get(5).toString().trim();
				}
				else				{
					a_addr_port[0][0]="203.0.113.1";
					a_addr_port[0][1]="1682";
	
					a_addr_port[1][0]="203.0.113.2";
					a_addr_port[1][1]="1682";
	
					a_addr_port[2][0]="203.0.113.3";
					a_addr_port[2][1]="1682";
				}
			}
			else
			{
				a_addr_port[0][0]="203.0.113.1";
				a_addr_port[0][1]="1682";

				a_addr_port[1][0]="203.0.113.2";
				a_addr_port[1][1]="1682";
		
				a_addr_port[2][0]="203.0.113.3";
				a_addr_port[2][1]="1682";
			}
		}
		else
		{
			for (int i=0; i<3; i++)
			{
				a_addr_port[i][0]="0.0.0.0";
				a_addr_port[i][1]="0";				
			}
		}
		
		a_index= 0;
	}

	public boolean OpenSocket()
	{		
		boolean result=true;
		
		try
		{
			a_socket = new Socket();
			
			// a_index rises after each failure, so it wraps here: failures at 0, 1 and 2 lead to a
			// retry at 0.
			if (a_index > 2)
			{
				a_index = 0;
			}
			
			int port;
			
			try
			{
				// A blank or non-numeric port falls back to adGlobal.PLAIN_PORT.
				port = Integer.parseInt(a_addr_port[a_index][1]);
			}
			catch(Exception e)
			{
				port = adGlobal.PLAIN_PORT;
			}
			InetSocketAddress sockadr = new InetSocketAddress(a_addr_port[a_index][0],port);
			// Connect waits at most 5000 ms; the read timeout comes from adGlobal.SOCKET_TIMEOUT.
			a_socket.connect(sockadr,5000);
			a_socket.setSoTimeout(adGlobal.SOCKET_TIMEOUT);
			result=true;
			a_in  = new BufferedReader(new InputStreamReader(a_socket.getInputStream()));
			// Any partial line left from an earlier connection is dropped, along with a pending
			// CR.
			a_partial.setLength(0);
			a_skip_lf = false;
			a_out = new PrintWriter(a_socket.getOutputStream(), true);
			
		} 
		catch (Exception ce)
		{
			// try the next server on the following attempt
			a_index ++;
			a_socket = null;
			a_in = null;
			a_out = null;
			result=false;
		}
		
		return(result);
	}

	/**
	 * Closes the writer, the reader, then the socket. It stops and returns false at the first
	 * close that throws.
	 */
	public boolean CloseSocket()
	{
		boolean	result = false;
		try
		{
			if(a_out != null)	{ a_out.close();	a_out	= null;	}
			if(a_in != null)	{ a_in.close();		a_in	= null;	}

			if(a_socket != null){ a_socket.close();a_socket = null;}
			
			result = true;
		} 
		catch (Exception e)
		{
			result = false;
		}
		
		return(result);
	}
	
	/**
	 * Builds a line char by char until CR or LF and returns it without the terminator. If "AB"
	 * arrives and the read times out, "" is returned and "AB" is kept; when "C\r\n" follows, the
	 * next call returns "ABC". An empty line also returns "". At end of stream it returns any
	 * buffered text, otherwise null, and other errors give "-1".
	 */
	public String ReadSocket()
	{
		a_read  = "";
		
		String result = "-1";
		
		try
		{
			// Characters of an unfinished line are kept across timeouts until the line ends.
			int c;
			while ((c = a_in.read()) != -1)
			{
				// Drops the LF that follows a CR seen just before, even when that CR ended the
				// previous call.
				if (a_skip_lf && c == '\n') { a_skip_lf = false; continue; }
				a_skip_lf = false;
				if (c == '\n' || c == '\r')
				{
					a_skip_lf = (c == '\r');
					break;
				}
				a_partial.append((char) c);
			}
			// c is -1 only when the loop reached end of stream; a break leaves c as CR or LF.
			if (c == -1 && a_partial.length() == 0)
			{
				a_read = null;
			}
			else
			{
				a_read = a_partial.toString();
				a_partial.setLength(0);
			}
			result =a_read;
		}
		
		// a read timeout yields an empty string
		catch(SocketTimeoutException e)
		{
			result = a_read ;
		}
		
		catch(Exception e)
		{
			result = "-1" ;
		}
		
		return(result);
	}
	
	/**
	 * Appends CRLF and flushes. It returns -1 only when an exception escapes, such as when a_out
	 * is still null because OpenSocket has not succeeded.
	 */
	public int WriteSocket(String command)
	{
		int	result = -1;
		try
		{
			a_out.write(command + "\r\n");
			a_out.flush();
			result = 1;
		}
		catch (Exception e)	{	result = -1;	}
		
		return(result);		
	}
	
}
