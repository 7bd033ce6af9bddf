/**
 * Turns handset key codes into the action numbers the key handlers switch on.
 */
public final class KeyMapper
{

	public static int mapKey(int keyCode)
	{
		if (keyCode >= 48 && keyCode <= 57)
		{
			return keyCode - 48 + 10;
		}
		switch (keyCode)
		{
			case -1:
				return 2;
			case -2:
				return 8;
			case -3:
				return 4;
			case -4:
				return 6;
			case -5:
				return 5;
			case -6:
				return 7;
			case -7:
				return 3;
			case -8:
				return 22;
			default:
				return -100;
		}
	}
}
