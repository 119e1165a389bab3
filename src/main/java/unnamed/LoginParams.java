package unnamed;

/**
 * The account fields that register and editProfile send.
 */
public final class LoginParams
{
	public String nickname;

	public String password;

	public String memberName;

	public String region;

	public String gender;

	public String bio;
}
