package io.heirloom.app.forms;

import io.heirloom.app.common.ViewHolder;

/**
 * Checks if a particular field in the UI is valid.
 */
public interface IFieldValidator
{
	/**
	 * @param isCurrentFieldInInputForm Will show an error if this guy returns false.
	 */
	boolean isValid(ViewHolder viewHolder, int fieldResId, boolean isCurrentFieldInInputForm);
}
