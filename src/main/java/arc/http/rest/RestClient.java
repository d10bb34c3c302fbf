package arc.http.rest;

/**
 * Holds a URL and port, set once in the constructor with no setters.
 */
public class RestClient
{
	private String url;
	private int port;
	
	public RestClient(String url, int port)
	{
		this.url = url;
		this.port = port;
	}

	public String getUrl()
	{
		return url;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		return url + ":" + port;
	}
	
}
