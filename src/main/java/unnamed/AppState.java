package unnamed;

/**
 * State shared by the whole application: the chosen network mode and the client's identity.
 */
public final class AppState
{
	private static final AppState INSTANCE = new AppState();

	// 100: raw socket, 300: HTTP, -1 until a mode is chosen
	public int networkMode = -1;

	public int status;

	public String clientName;

	public String platform;

	public static AppState instance()
	{
		return INSTANCE;
	}
}
