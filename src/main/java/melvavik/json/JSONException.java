package melvavik.json;

/**
 * Malformed JSON text, or a value missing or of another type than asked for.
 */
public class JSONException extends RuntimeException
{
	private static final long serialVersionUID = 2541216429856702447L;

	public JSONException(String message)
	{
		super(message);
	}
	
	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
