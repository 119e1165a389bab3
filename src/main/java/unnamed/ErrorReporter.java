package unnamed;

/**
 * Holds the last error that a request met, for the screens to show.
 */
public final class ErrorReporter
{
	private static final ErrorReporter INSTANCE = new ErrorReporter();

	public String title;

	public String detail;

	public String lastUrl;

	public String errorMessage;

	public static ErrorReporter instance()
	{
		return INSTANCE;
	}
}
