/*
 * Sends a request string to the game server and returns the reply body as text, either by writing
 * raw HTTP over a socket or through HttpConnection, each routed via the operator gateway or
 * straight to the server. fetch and fetchWithMode retry up to eight times, two seconds apart, and
 * pick postBySocket when the mode is 100 and postByHttp otherwise. Failures in those two methods
 * change connectState, networkMode and the shared AppState mode, so later attempts take another
 * route. A reply is accepted only when its Server header carries the expected value. After the
 * last failed attempt, ErrorReporter receives the param and "NETERR".
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class OnlineFetcher
{
	// host:port of the operator's WAP gateway proxy
	public static String gatewayAddress = "10.0.0.172:80";

	// 0 or 1: through the WAP gateway proxy, 3: direct connection
	private int connectState;

	// 100: raw socket, otherwise HTTP
	private int networkMode;

	/**
	 * Failure counter shared by both transports: the socket path resets it on success and falls
	 * back to gateway HTTP after two failures in a row, while the HTTP path falls back to direct
	 * mode after six.
	 */
	private int socketErrors;

	/**
	 * Stays null when the platform reports no profiles, and is then sent as the literal text
	 * "null" in the socket headers.
	 */
	private String userAgent;

	/**
	 * The final networkMode is AppState's mode when that is set, and 300 when it is -1, so the
	 * device-string checks above that point only matter through what they write into AppState.
	 */
	public OnlineFetcher()
	{
		StringBuffer buf = new StringBuffer(60);
		connectState = 1;
		if (!"sony_002".startsWith("nokia"))
		{
			if ("sony_002".startsWith("sony"))
				networkMode = 100;
		}
		else
		{
			networkMode = 100;
			if ("sony_002".startsWith("nokia"))
				AppState.instance().networkMode = 100;
		}
		if (!"sony_002".startsWith("nokia")
				&& !"sony_002".startsWith("sony"))
		{
			networkMode = 300;
			AppState.instance().networkMode = networkMode;
		}
		// A mode already stored in AppState overrides the value chosen above, so every instance
		// follows the shared setting.
		if (AppState.instance().networkMode != -1)
		{
			networkMode = AppState.instance().networkMode;
			System.out.println("上网方式：" + networkMode);
		}
		else
		{
			networkMode = 300;
		}
		socketErrors = 0;

		// Builds a user agent such as "Configuration/CLDC-1.1 Profile/MIDP-2.0 Profile/MIDP-1.0",
		// with one Profile entry per space-separated word in microedition.profiles.
		buf.append("Configuration/");
		buf.append(System.getProperty("microedition.configuration"));
		String profiles = System.getProperty("microedition.profiles");
		if (profiles != null)
		{
			int start = 0;
			int end;
			while ((end = profiles.indexOf(' ', start)) != -1)
			{
				buf.append(" Profile/");
				buf.append(profiles.substring(start, end));
				start = end + 1;
			}
			buf.append(" Profile/");
			buf.append(profiles.substring(start));
			userAgent = buf.toString();
		}
	}

	/**
	 * Returns the trimmed reply body, or null after a failed connect, a failed read or an
	 * unexpected server.
	 */
	private String postBySocket(String url, String param)
	{
		String html = null;
		SocketConnection socketConnection = null;
		int tryTimes = 0;
		byte[] contentBytes = null;
		if (param != null)
			try
			{
				contentBytes = param.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		// A first connect failure switches to a direct connection and tries again. A second one
		// moves the object to gateway HTTP (mode 300, state 1) and gives up.
		while (socketConnection == null)
		{
			try
			{
				if (connectState == 1)
					socketConnection = (SocketConnection) Connector
							.open("socket://" + gatewayAddress);
				else if (connectState == 3)
					socketConnection = (SocketConnection) Connector.open("socket://"
							+ GameClient.serverAddress);
			}
			catch (Exception e)
			{
				socketConnection = null;
				tryTimes++;
				if (tryTimes > 1)
				{
					networkMode = 300;
					connectState = 1;
					return null;
				}
				if (tryTimes > 0)
					connectState = 3;
			}
		}
		if (socketConnection != null)
		{
			DataInputStream socketReader = null;
			try
			{
				DataOutputStream socketOutputStream = socketConnection.openDataOutputStream();
				// An absolute URI in the request line lets the gateway proxy forward the request,
				// and X-Online-Host names the real target.
				String requestLine = "POST http://" + url + " HTTP/1.1\r\n";
				String headers = "X-Online-Host: " + GameClient.serverAddress + "\r\n" + "Host: "
						+ GameClient.serverAddress + "\r\n" + "User-Agent: " + userAgent
						+ "\r\n" + "Content-length: " + contentBytes.length + "\r\n\r\n";
				socketOutputStream.write(requestLine.getBytes());
				socketOutputStream.write(headers.getBytes());
				socketOutputStream.write(contentBytes);
				socketOutputStream.flush();
				// The output stream is closed before the reply is read, which finishes the request
				// on the socket.
				socketOutputStream.close();
				socketReader = socketConnection.openDataInputStream();
				html = readServerResponse(socketReader);
				socketReader.close();
				socketErrors = 0;
			}
			catch (Exception e)
			{
				System.out.println("读数据发生异常");
				close(socketReader, socketConnection);
				socketErrors++;
				if (socketErrors > 1)
				{
					AppState.instance().networkMode = 300;
					networkMode = 300;
					connectState = 1;
				}
				return null;
			}
		}
		try
		{
			socketConnection.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * Returns the decoded body, or null on any exception. A blank or whitespace-only param sends
	 * no body, so the request keeps HttpConnection's default method.
	 */
	private String postByHttp(String url, String param)
	{
		String html = null;
		InputStream httpInputStream = null;
		HttpConnection httpConnection = null;
		byte[] contentBytes = null;
		byte[] content = null;
		try
		{
			content = param.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Splits "host:port/path" at the first slash, so "a/b/c" gives host "a" and file "/b/c".
		// The URL needs at least one slash.
		String file = url.substring(url.indexOf("/"));
		String host = url.substring(0, url.indexOf("/"));
		// States 0 and 1 both go through the gateway: the URL names the gateway, and X-Online-Host
		// carries the real host.
		if (connectState == 0 | connectState == 1)
			try
			{
				String targetURL = "http://" + gatewayAddress + file;
				httpConnection = (HttpConnection) Connector.open(targetURL, Connector.READ_WRITE, true);
				if (httpConnection != null)
				{
					httpConnection.setRequestProperty("X-Online-Host", host);
					httpConnection.setRequestProperty("User-Agent", userAgent);
					httpConnection.setRequestProperty("Content-Language", "zh-cn");
					httpConnection.setRequestProperty("Accept", "*/*");
					if (param.trim().length() > 0)
					{
						httpConnection.setRequestMethod("POST");
						httpConnection.setRequestProperty("Content-Length", String
								.valueOf(content.length));
						DataOutputStream dos = httpConnection.openDataOutputStream();
						dos.write(content);
						dos.close();
					}
					if (httpConnection.getResponseCode() == 200)
					{
						httpInputStream = httpConnection.openDataInputStream();
						String serverHeader = httpConnection.getHeaderField("server");
						// Other servers leave contentBytes unset, so no body is taken from them.
						if (serverHeader.equals("YellZoneServer"))
						{
							int len = (int) httpConnection.getLength();
							if (len == -1)
							{
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								int ch;
								while ((ch = httpInputStream.read()) != -1)
									os.write(ch);
								contentBytes = os.toByteArray();
								os.close();
							}
							else
							{
								contentBytes = readBody(httpInputStream, len);
							}
						}
						// A successful exchange through the gateway keeps gateway routing and
						// clears the shared failure count.
						connectState = 1;
						socketErrors = 0;
					}
					httpInputStream.close();
					httpConnection.close();
					html = new String(contentBytes, "UTF-8");
				}
			}
			catch (Exception e)
			{
				close(httpInputStream, httpConnection);
				socketErrors++;
				// After six failures counted together with the socket path, later calls go
				// straight to the server.
				if (socketErrors > 5)
					connectState = 3;
				return null;
			}
		else if (connectState == 3)
			try
			{
				// The direct branch changes no fallback state on failure. It only gives up this
				// attempt.
				String fullURL = "http://" + url;
				httpConnection = (HttpConnection) Connector.open(fullURL,
						Connector.READ_WRITE, true);
				httpConnection.setRequestProperty("User-Agent", userAgent);
				httpConnection.setRequestProperty("Content-Language", "zh-cn");
				httpConnection.setRequestProperty("Accept", "*/*");
				if (param.trim().length() > 0)
				{
					httpConnection.setRequestMethod("POST");
					httpConnection.setRequestProperty("Content-Length", String
							.valueOf(content.length));
					DataOutputStream dos = httpConnection.openDataOutputStream();
					dos.write(content);
					dos.close();
				}
				if (httpConnection.getResponseCode() == 200)
				{
					httpInputStream = httpConnection.openDataInputStream();
					String serverHeader = httpConnection.getHeaderField("server");
					if (serverHeader.equals("YellZoneServer"))
					{
						int len = (int) httpConnection.getLength();
						if (len == -1)
						{
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							int ch;
							while (-1 != (ch = httpInputStream.read()))
								os.write(ch);
							contentBytes = os.toByteArray();
							os.close();
						}
						else
						{
							contentBytes = readBody(httpInputStream, len);
						}
					}
					connectState = 3;
				}
				httpInputStream.close();
				httpConnection.close();
				html = new String(contentBytes, "UTF-8");
			}
			catch (Exception e)
			{
				close(httpInputStream, httpConnection);
				return null;
			}
		return html;
	}

	/**
	 * Uses the AppState mode when one is set and newNetworkMode only when AppState holds -1. On
	 * success the mode that worked is stored back into AppState.
	 */
	public final String fetchWithMode(String url, String param, int newNetworkMode)
	{
		String html = null;
		int connectErrors = 0;
		int mode = 0;
		if ((mode = AppState.instance().networkMode) == -1)
			mode = newNetworkMode;
		do
		{
			if (mode == 100)
				html = postBySocket(url, param);
			else
				html = postByHttp(url, param);
			try
			{
				Thread.sleep(2000L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Rereads the shared mode after each attempt, because a failing socket attempt can set
			// it to 300 and move the next attempt to HTTP.
			if (AppState.instance().networkMode != -1)
				mode = AppState.instance().networkMode;
			connectErrors++;
		} while ((html == null) && (connectErrors <= 7));
		if (html == null)
		{
			ErrorReporter.instance().lastUrl = param;
			ErrorReporter.instance().errorMessage = "NETERR";
		}
		else
		{
			AppState.instance().networkMode = mode;
		}
		return html;
	}

	/**
	 * Same retry loop as fetchWithMode but keyed on this object's own networkMode, which
	 * postBySocket may lower to 300 between attempts.
	 */
	public final String fetch(String url, String param)
	{
		String html = null;
		int connectErrors = 0;
		do
		{
			if (networkMode == 100)
				html = postBySocket(url, param);
			else
				html = postByHttp(url, param);
			try
			{
				Thread.sleep(2000L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			connectErrors++;
		} while ((html == null) && (connectErrors <= 7));
		if (html == null)
		{
			ErrorReporter.instance().lastUrl = param;
			ErrorReporter.instance().errorMessage = "NETERR";
		}
		return html;
	}

	// Skips the HTTP headers and returns the body, or null if the server is not the expected one
	private static String readServerResponse(DataInputStream socketReader)
			throws Exception
	{
		StringBuffer buf = new StringBuffer("");
		boolean isHeaderBegin = false;
		char c;
		String line;
		byte[] contentBytes;
		String content;
		// Reads one byte at a time until a line starting with "Server" is checked, then treats the
		// first line shorter than three characters after trimming, such as the "\r\n" ending the
		// headers, as the start of the body. Header lines before the Server line are never tested
		// for the end of the headers.
		for (boolean readerEnd = false; !readerEnd;)
		{
			c = (char) socketReader.read();
			// read() returns -1 at end of stream, and the cast to char turns that into 65535.
			if (c == 65535)
				readerEnd = true;
			buf.append(c);
			if (c == '\n')
			{
				line = buf.toString();
				line = line.trim();
				buf = new StringBuffer("");
				if (line.startsWith("Server"))
					if (!line.endsWith("YellZoneServer"))
						return null;
					else
						isHeaderBegin = true;
				if (isHeaderBegin)
					if (line.length() < 3)
					{
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						int ch;
						while ((ch = socketReader.read()) != -1)
							os.write(ch);
						contentBytes = os.toByteArray();
						content = new String(contentBytes, "UTF-8");
						content = content.trim();
						socketReader.close();
						return content;
					}
			}
		}
		return null;
	}

	// Reads exactly len bytes, growing the buffer only as data actually arrives
	private static byte[] readBody(InputStream in, int len) throws IOException
	{
		if (len < 0)
			throw new IOException("Invalid content length: " + len);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int total = 0;
		while (total < len)
		{
			// Never asks for more than is still owed, so a len of 2500 is read as 1024, 1024 and
			// 452 bytes at most. A short read just loops again.
			int n = in.read(chunk, 0, Math.min(chunk.length, len - total));
			if (n == -1)
				throw new EOFException();
			os.write(chunk, 0, n);
			total += n;
		}
		byte[] bytes = os.toByteArray();
		os.close();
		return bytes;
	}

	/**
	 * Returns null when the request or image decoding fails, and releases the stream and
	 * connection in every case.
	 */
	public final Image loadImage(String url)
	{
		Image image = null;
		InputStream imageInputStream = null;
		HttpConnection httpConnection = null;
		try
		{
			// Gateway mode sends a plain GET to the gateway with X-Online-Host, and direct mode
			// opens the image URL itself.
			if (connectState == 1)
			{
				String file = url.substring(url.indexOf("/"));
				String host = url.substring(0, url.indexOf("/"));
				String fullURL = "http://" + gatewayAddress + file;
				httpConnection = (HttpConnection) Connector.open(fullURL);
				httpConnection.setRequestProperty("X-Online-Host", host);
				imageInputStream = httpConnection.openInputStream();
			}
			if (connectState == 3)
			{
				String fullURL = "http://" + url;
				httpConnection = (HttpConnection) Connector.open(fullURL,
						Connector.READ_WRITE, true);
				httpConnection.setRequestProperty("User-Agent", userAgent);
				httpConnection.setRequestProperty("Content-Language", "zh-cn");
				imageInputStream = httpConnection.openInputStream();
			}
			// A length of -1 means the server gave none, so the stream is read to its end.
			int len = (int) httpConnection.getLength();
			byte[] contentBytes;
			if (len == -1)
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int ch;
				while (-1 != (ch = imageInputStream.read()))
					os.write(ch);
				contentBytes = os.toByteArray();
				os.close();
			}
			else
			{
				contentBytes = readBody(imageInputStream, len);
			}
			image = Image.createImage(contentBytes, 0, contentBytes.length);
		}
		catch (Exception e)
		{
			System.out.println("图片载入错误!!" + e.getMessage());
		}
		close(imageInputStream, httpConnection);
		return image;
	}

	// Releases what a request opened; either may be null
	private static void close(InputStream in, Connection connection)
	{
		try
		{
			if (in != null)
				in.close();
			if (connection != null)
				connection.close();
		}
		catch (IOException e)
		{
		}
	}

	public final Player loadMusic(String url)
	{
		Player player = null;
		try
		{
			// The argument is a resource path inside the application package and is not fetched
			// over the network. Any exception yields null.
			player = Manager.createPlayer(getClass().getResourceAsStream(url),
					"audio/midi");
		}
		catch (Exception e)
		{
			System.out.println("建立背景音乐异常!!");
		}
		return player;
	}
}
