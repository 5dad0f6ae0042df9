/**
 * Text helpers for the report rows.
 */
public final class Util {

	/**
	 * The text right-aligned in width characters, padded with leading spaces. Longer text is
	 * returned unchanged. Example: ("12",3) gives " 12".
	 */
	static String format(String text, int width) {
		return String.format("%" + width + "s", text);
	}
}
