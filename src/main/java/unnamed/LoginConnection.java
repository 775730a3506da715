/*
 * Sends a login query as an HTTP/1.0 GET over a raw socket and passes the reply body to a
 * listener. sendRequest joins two tables of name/value pairs into a query string and starts a
 * worker thread that runs run(). run() takes the host from url, connects on port 9980, writes the
 * request and hands the socket to readResponse. readResponse reads until the stream ends, strips
 * the headers and calls listener.onResponse with the bytes, or with null when nothing arrived. Any
 * exception in run() also ends in onResponse(null), so listener must be set before sendRequest.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class LoginConnection
	implements Runnable
{
	private String url;
	private String query;
	private Thread worker;
	private int state;
	
	/**
	 * When true, readResponse makes no listener call at all, not even with null.
	 */
	boolean cancelled;
	/**
	 * Becomes true once the first response byte is read.
	 */
	boolean hasData;
	
	public Vector requestHeaders;
	public EventListener listener;

	public LoginConnection(String server)
	{
		this.worker = null;
		this.url = server;
		this.state = 1;

		this.requestHeaders = new Vector();

		this.cancelled = false;
		this.hasData = false;
	}

	/**
	 * Builds "name=value" pairs joined by "&", parameters first and then cdata, e.g. {a=1} and
	 * {b=2} give "a=1&b=2". Order within each table follows Hashtable enumeration, values are not
	 * URL-encoded, and each call starts a new worker thread.
	 */
	public final void sendRequest(Hashtable parameters, Hashtable cdata)
	{
		StringBuffer b = new StringBuffer("");

		if (parameters.size() > 0)
		{
			Enumeration names = parameters.keys();
			while (names.hasMoreElements())
			{
				String name = names.nextElement().toString();

				b.append(name).append("=").append(parameters.get(name).toString());

				if (names.hasMoreElements()) b.append("&");
			}
		}
		else this.query = null;

		if (cdata.size() > 0)
		{
			Enumeration names = cdata.keys();

			// Adds the separator between the two groups only when both hold pairs.
			if (parameters.size() > 0) b.append("&");
			while (names.hasMoreElements())
			{
				String name = names.nextElement().toString();

				b.append(name).append("=").append(cdata.get(name).toString());

				if (names.hasMoreElements()) b.append("&");
			}

			this.query = b.toString();

			if (this.state != 1) { CryptoUtil.encode(this.query); }
		}
		else this.query = b.toString();

		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run()
	{
		String localQuery = this.query;

		SocketConnection connection = null;

		OutputStream os = null;

		boolean error = false;

		try
		{
			// a failed connect leaves os null, so the write below fails and reports the error
			try
			{
				int start = this.url.indexOf("http://") + 7;
				int end = this.url.indexOf("/login.php/gdc");

				String host = this.url.substring(start, end);

				connection = (SocketConnection) Connector.open("socket://" + host + ":9980");

				os = connection.openOutputStream();
			}
			catch (Exception e) { }

			// Uses localQuery, the copy read at the start of run, not the field.
			String request = "GET /login.php/gdc?" + localQuery + " HTTP/1.0\r\nHost: login.example\r\n\r\n";

			os.write(request.getBytes());

			os.flush();

			this.readResponse(connection);

			this.query = null;
		}
		catch (SecurityException e)
		{
			error = true;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			error = true;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			error = true;
			e.printStackTrace();
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Errors are reported here; a successful exchange already reported inside readResponse.
		if (error == true) this.listener.onResponse(null);
	}
	
	private void readResponse(SocketConnection connection) throws IOException
	{
		InputStream is = connection.openInputStream();
		DataInputStream data = new DataInputStream(is);
		StringBuffer buffer = new StringBuffer();
		
		// Started before the blocking read loop so it runs while bytes are still arriving.
		Thread timeout = new Thread(new TimeoutTask(this));
		timeout.start();
					
		int read = 0;
		
		// Reads until the server closes the stream; each byte becomes one char in the range 0–255,
		// which the ISO-8859-1 conversion below turns back into the same bytes.
		while ((read = data.read()) != -1)
		{
			buffer.append((char) read);
			
			if (this.hasData == false) this.hasData = true;
		}
		
		data.close();

		String response = buffer.toString();

		// Drops everything up to and including "octet-stream" (12 characters); if that text is
		// absent, the whole reply, headers included, is passed on.
		int start = response.indexOf("octet-stream");

		if (start != -1)
		{
			response = response.substring(start + 12);
		}

		if (!this.cancelled)
		{
			if (buffer.length() > 0) this.listener.onResponse(response.trim().getBytes("ISO-8859-1"));

			else this.listener.onResponse(null);
		}
	}
}
