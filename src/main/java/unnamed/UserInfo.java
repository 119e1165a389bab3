package unnamed;

/**
 * One user as the LISTUSER, MOBINFO, USERINFO and FINDNICK replies describe it.
 */
public final class UserInfo
{
	public String name;

	public String userId;

	public String level;

	public String score;

	public String rank;

	public String wins;

	public String losses;

	public String country;

	public String avatar;

	public String points;

	private String extra;

	public void setExtra(String extra)
	{
		this.extra = extra;
	}
}
