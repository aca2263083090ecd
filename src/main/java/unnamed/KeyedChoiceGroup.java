/*
 * Shows a label for each choice and keeps a hidden key beside it in the values array, at the same
 * index as the item. A key is kept only when a separator is given. Each appended or set text is
 * then split on it: the part before goes on screen and the part after becomes the key.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class KeyedChoiceGroup extends ChoiceGroup {

	private String[] values = null;

	private String separator = null;

	public KeyedChoiceGroup(String label, int choiceType) {
		super(label, choiceType);
	}

	public KeyedChoiceGroup(String label, int choiceType, String[] stringElements,
			Image[] imageElements) {
		super(label, choiceType, stringElements, imageElements);
	}

	public KeyedChoiceGroup(String p_label, int p_choiceType, String p_separator) {
		super(p_label, p_choiceType);
		values = null;
		separator = p_separator;
	}

	/**
	 * The super constructor has already added the raw texts. When a separator is set, they are
	 * cleared and appended again so that each text is split into its label and key.
	 */
	public KeyedChoiceGroup(String label, int choiceType,
			String[] stringElements, Image[] imageElements, String p_separator) {

		super(label, choiceType, stringElements, imageElements);
		int l_numElements = 0;

		l_numElements = stringElements.length;
		separator = p_separator;

		if (separator != null) {
			deleteAll();
			for (int l_loop = 0; l_loop < l_numElements; l_loop++) {
				append(stringElements[l_loop], imageElements == null ? null
						: imageElements[l_loop]);
			}
		}
	}

	/**
	 * Returns the key at the selected index, or null when no keys are kept or nothing is selected.
	 */
	public final String getSelectedValue() {
		if (values != null && getSelectedIndex() >= 0)
			return values[getSelectedIndex()];
		else
			return null;
	}

	/**
	 * With separator "|", "Work | 12" shows "Work" and stores "12". The text must contain the
	 * separator, because part 1 of the split is read.
	 */
	public final int append(String p_temp, Image p_image) {
		String[] l_tempArray = null;
		int l_return = 0;

		if (separator != null) {
			if (values == null)
				values = new String[1];
			else
				values = StringUtil.copyArray(values, 1);

			l_tempArray = StringUtil.split(p_temp, separator, false);
			l_return = super.append(l_tempArray[0].trim(), p_image);
			values[values.length - 1] = l_tempArray[1].trim();
		}
		else
			l_return = super.append(p_temp, p_image);

		return l_return;
	}

	public final void set(int p_index, String p_temp, Image p_image) {
		String[] l_tempArray = null;

		if (separator != null) {
			l_tempArray = StringUtil.split(p_temp, separator, false);
			super.set(p_index, l_tempArray[0].trim(), p_image);
			values[p_index] = l_tempArray[1].trim();
		}
		else
			super.set(p_index, p_temp, p_image);
	}

	/**
	 * Resets the keys to an empty array so that they stay aligned with the now empty list.
	 */
	public final void deleteAll() {
		super.deleteAll();
		if (separator != null)
			values = new String[0];
	}
}
