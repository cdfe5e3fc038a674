/**
 * The texts that GameCanvas draws, by id.
 */
public final class GameText {
	public static String getText(int id) {
		switch (id) {
		case 9:
			return "\u5173\u5361";

		case 10:
			return "\u6e38\u620f\u7ed3\u675f";

		case 11:
			return "\u606d\u559c\u5168\u90e8\u901a\u5173";

		case 12:
			return "\u8fc7\u5173";

		case 13:
			return "\u6309\u4efb\u610f\u952e";

		case 24:
			return "\u6682\u505c";
		}

		// Every id other than 9 to 13 and 24 falls through to the empty string, so a caller never
		// gets null back.
		return "";
	}
}
