package arc.http.rest;

/**
 * Holds a text and its kind, set once in the constructor with no setters.
 */
public class RestClient
{
	private String text;
	private int kind;
	
	public RestClient(String text, int kind)
	{
		this.text = text;
		this.kind = kind;
	}

	public String getText()
	{
		return text;
	}

	public int getKind()
	{
		return kind;
	}

	@Override
	public String toString()
	{
		return text + ":" + kind;
	}
	
}
