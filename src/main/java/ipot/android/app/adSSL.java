/*
 * Wraps one TLS client socket to adGlobal.SSL_ADDRESS and SSL_PORT, with line-based and byte-based
 * read and write calls. OpenSSL must succeed before any read or write, since the streams stay null
 * until then, and CloseSSL releases them. Failures come back as return values (false, -1 or "-1")
 * rather than as exceptions.
 */
package ipot.android.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class adSSL
{
	private SSLSocket	a_ssl;
	private PrintWriter	a_out;
	private BufferedReader	a_in;
	private String		a_read;
	private OutputStream	a_os;
	private InputStream	a_is;
	
	public adSSL()
	{
		a_ssl				= null;
		a_out				= null;
		a_in				= null;
		a_read				= "";
		a_os				= null;
		a_is				= null;
	}
	
	/**
	 * Builds a TLS context with the default key and trust managers, connects with a one-second
	 * connect timeout, then sets the read timeout. On any failure every field is reset to null and
	 * false is returned.
	 */
	public boolean OpenSSL()
	{
		boolean	status = false;
				
		SSLContext	ctx;
		try
		{
			ctx = SSLContext.getInstance("TLS");
			// default trust managers: the server certificate is verified
			ctx.init(null,null,new SecureRandom());
		}
		catch(Exception e) { return(status); }
		
		SSLSocketFactory	sslSocketFactory = ctx.getSocketFactory();
		InetSocketAddress	bindPoint;
		
		bindPoint = new InetSocketAddress(adGlobal.SSL_ADDRESS, adGlobal.SSL_PORT);
		
		try
		{
			// The socket is created unconnected so that connect can be given a timeout.
			a_ssl = (SSLSocket) sslSocketFactory.createSocket();
			a_ssl.connect(bindPoint,1000);
			a_ssl.setSoTimeout(adGlobal.SSL_TIMEOUT);
			a_in = new BufferedReader(new InputStreamReader(a_ssl.getInputStream()));
			a_out = new PrintWriter(a_ssl.getOutputStream(), true);
			// a_in buffers ahead from the same input stream that a_is reads, so a session should
			// use only one of ReadSSL and ReadSSL2, or bytes already buffered by a_in are not seen
			// by ReadSSL2.
			a_os = a_ssl.getOutputStream();
			a_is = a_ssl.getInputStream();
			status = true;
		}
		catch (Exception e)
		{
			a_ssl = null;
			a_in = null;
			a_out = null;
			a_os = null;
			a_is = null;
			status = false;
		}
		
		return(status);
	}
	
	/**
	 * Closes the output side first, then the input streams, then the socket. If a close throws,
	 * false is returned and the fields after it keep their values.
	 */
	public boolean CloseSSL()
	{
		boolean	status = false;
		try
		{
			if(a_os != null)    { a_os.close();     a_os = null;    }
			if(a_out != null)   { a_out.close();    a_out  = null;  }
			if(a_is != null)	{ a_is.close();		a_is	= null;	}
			if(a_in != null)    { a_in.close();     a_in   = null;  }

			if(a_ssl != null)   { a_ssl.close();    a_ssl  = null;  }
			
			status = true;
		} 
		catch (Exception e)
		{
			status = false;
		}
		
		return(status);
	}
	
	/**
	 * Returns the next line without its terminator, or null at end of stream. It returns "-1" on
	 * other errors, including when OpenSSL never succeeded and a_in is null.
	 */
	public String ReadSSL()
	{
		a_read  = "";
		
		String result = "-1";
		
		try
		{
			a_read = a_in.readLine();
			result = a_read;
		}
		
		// a read timeout yields an empty string
		catch(SocketTimeoutException e)	{ result = a_read;	}
		catch(Exception e)				{ result = "-1";	}
		
		return(result);
	}
	
	/**
	 * Appends CRLF and sends through the PrintWriter. PrintWriter records I/O errors instead of
	 * throwing, so -1 mainly signals a missing writer.
	 */
	public int WriteSSL(String command)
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
	/**
	 * Sends the command plus CRLF as ISO-8859-1 bytes on the raw stream, one byte per char, so
	 * chars above 0xFF cannot be sent as they are. Returns true once the bytes are written and
	 * flushed.
	 */
	public boolean WriteSSL2(String command)
	{
		boolean	status = false;
		command += "\r\n";
		
		byte[]	buffer;
		try
		{
			buffer = command.getBytes("ISO-8859-1");
		}
		catch(Exception e)	{ return(status); }

		try
		{
			a_os.write(buffer); 
			a_os.flush();
			
			status = true;
		}
		catch (IOException e)
		{	 
			status = false;	
		}
		
		return(status);
	}
	/**
	 * Reads one raw byte as 0 to 255, or gives -1 at end of stream or on an IOException, which
	 * includes a read timeout.
	 */
	public int ReadSSL2()
	{
		int result = -1;
		try
		{
			result = a_is.read();
		}
		catch (IOException e)
		{	 
			result = -1;	
		}
		
		return(result);
	}
}
