package unnamed;

/**
 * This class implements data transformations to hexadecimal numbers.
 *
 */
public final class HexCodec {

	/**
	* Translates a regular text to its hexadecimal transformation: two hex digits a character,
	* or "u" and four hex digits for a character above 255.
	*/
	public static String toHex(String p_value) {
		int l_DataLength = p_value.length();
		StringBuffer l_buffer = new StringBuffer(l_DataLength * 2);
		int l_charAt = 0;

		for (int l_loop = 0; l_loop < l_DataLength; l_loop++) {
			l_charAt = p_value.charAt(l_loop);
			if (l_charAt > 255) {
				l_buffer.append("u").append(StringUtil.padString(Integer.toString(l_charAt, 16),
						4, "D", "0"));
			} else {
				l_buffer.append(StringUtil.padString(Integer.toString(l_charAt, 16),
						2, "D", "0"));
			}
		}
		return l_buffer.toString();
	}

	/**
	* Translates a hexadecimal string into its regular text code.
	*/
	public static String fromHex(String p_value) {
		// Reads two hex digits at a time, or four after a "u"; an odd length throws at the last pair.
		int l_limit = p_value.length();
		StringBuffer l_buffer = new StringBuffer(l_limit / 2);
		Character l_char = null;
		int l_size = 2;

		for (int l_loop = 0; l_loop < l_limit; l_loop += l_size) {
			l_size = 2;
			if (p_value.charAt(l_loop) == 'u') {
				l_loop++;
				l_size = 4;
			}
			l_char = new Character((char) Integer.parseInt(p_value.substring(
					l_loop, l_loop + l_size), 16));
			l_buffer.append(l_char.toString());
		}
		return l_buffer.toString();
	}
}
