/*
 * Classifies an operating system from free text such as a browser user-agent and gives each result
 * a fixed numeric code. getInstance lowercases the text and tests substrings in a fixed order, so
 * earlier, more specific checks win over later, broader ones. getVarIncDescription turns the same
 * codes into label lines for data writing.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ParserTools;

/**
 * enum for operating systems
 */
public enum OS
{
	/**
	 * Codes are grouped by family: 1xx Android by major version, 2xx Windows, 3xx Apple and other,
	 * 401 Unix-like, 997 for no input and 999 for unrecognised input.
	 */
	ANDROID1(101),
	ANDROID2(102),
	ANDROID3(103),
	ANDROID4(104),
	ANDROID5(105),
	ANDROID6(106),
	ANDROID7(107),
	ANDROID_OTHER(199),
	WINNT(201),
	WINXP(202),
	WIN2000(203),
	WIN2003(204),
	WINVISTA(205),
	WIN7(206),
	WIN8(207),
	WIN8_1(208),
	WIN10(210),
	WIN_CE(280),
	WIN_PHONE(281),
	WIN_PHONE10(282),
	WIN_OTHER(299),
	OS_X(301),
	I_OS(351),
	OS_OTHER(399),
	UNIX(401),
	NA(997),
	OTHER(999);

	public int getValue()
	{
		return value;
	}

	private final int value;
	OS(int value)
	{
		this.value = value;
	}

	public static OS getInstance(String s)
	{
		OS os;
		try
		{
			// Null or empty input gives NA, which differs from OTHER; OTHER marks text that
			// matched nothing or threw while parsing.
			if (s == null || s.length()==0)
				return NA;

			s = s.trim().toLowerCase();

			// OS
			int i=s.indexOf("android");
			// Android is tested first, so an Android string that also names Linux is not classed
			// as UNIX.
			if (i!=-1)
			{
				s = s.substring(i+8); // skip "android " and take the major version up to the first '.'
				// Takes the text up to the first dot as the major version. For example, "android
				// 7.1.2" leaves "7.1.2" and gives 7, so ANDROID7. With no dot, indexOf returns -1,
				// substring throws and the catch returns OTHER.
				String ss = s.substring(0, s.indexOf('.'));
				int is = ParserTools.parseInt(ss);
				switch (is)
				{
					case 1:
						os = ANDROID1;
						break;
					case 2:
						os = ANDROID2;
						break;
					case 3:
						os = ANDROID3;
						break;
					case 4:
						os = ANDROID4;
						break;
					case 5:
						os = ANDROID5;
						break;
					case 6:
						os = ANDROID6;
						break;
					case 7:
						os = ANDROID7;
						break;
					default:
						os = ANDROID_OTHER;
						break;
				}
			}
			else if (s.contains("windows nt 4") || s.contains("winnt4.0"))
			{
				os = WINNT;
			}
			else if (s.contains("windows nt 5.0") || s.contains("windows 2000"))
			{
				os = WIN2000;
			}
			else if (s.contains("windows nt 5.1") || s.contains("windows xp"))
			{
				os = WINXP;
			}
			else if (s.contains("windows nt 5.2"))
			{
				os = WIN2003;
			}
			else if (s.contains("windows nt 6.1") || s.contains("windows 7"))
			{
				os = WIN7;
			}
			else if (s.contains("windows nt 6.2") || s.contains("windows 8"))
			{
				os = WIN8;
			}
			else if (s.contains("windows nt 6.3"))
			{
				os = WIN8_1;
			}
			else if (s.contains("windows nt 6") || s.contains("windows vista"))
			{
				// Reached only after the 6.1, 6.2 and 6.3 checks fail, so this broad prefix
				// catches NT 6.0 and any other 6.x.
				os = WINVISTA;
			}
			else if (s.contains("windows nt 10.0"))
			{
				os = WIN10;
			}
			else if (s.contains("windows ce"))
			{
				os = WIN_CE;
			}
			else if (s.contains("windows phone 10.0"))
			{
				os = WIN_PHONE10;
			}
			else if (s.contains("windows phone"))
			{
				os = WIN_PHONE;
			}
			else if (s.contains("windows"))
			{
				os = WIN_OTHER;
			}
			else if (s.contains("ipad") || s.contains("iphone") || s.contains("ipod"))
			{
				// iOS is checked before "mac os x", so a string naming an iPhone, iPad or iPod
				// that also contains that phrase gives I_OS.
				os = I_OS;
			}
			else if (s.contains("mac os x"))
			{
				os = OS_X;
			}
			else if (s.contains("macintosh") || s.contains("powerpc"))
			{
				os = OS_OTHER;
			}
			else if (s.contains("linux") || s.contains("ubuntu") || s.contains("red hat") || s.contains("fedora") || s.contains("chromiumos") || s.contains("chromeos")
				|| s.contains("openbsd") || s.contains("freebsd") || s.contains("netbsd"))
			{
				os = UNIX;
			}
			else
			{
				os = OTHER;
			}
		}
		catch (Exception e)
		{
			os = OTHER;
		}

		return os;
	}

	// variable description to be used in data writing
	public static List<String> getVarIncDescription()
	{
		List<String> result = new LinkedList<>();
		result.add("labels=");
		for (OS os : values())
			result.add(String.format("%d \"%s\"", os.value, os.name()));
		result.add(";");
		return result;
	}

	@Override
	public String toString()
	{
		return this.name();
	}
}
