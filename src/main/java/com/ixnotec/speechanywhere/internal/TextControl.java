package com.ixnotec.speechanywhere.internal;

/** Abstracts away the Android text input layer in Speech Anywhere.
 * This interface abstracts the basic attributes and methods of text controls.
 * 
 * You can implement this interface in order to support custom controls.
 * 
 * NOTE:  All methods should be thread-safe (no throws).
 */
public interface TextControl
{
	/** Gets the value of the control's SelectionStart property.
	 * This method should be thread-safe (no exceptions thrown).
	 * @return the value of the control's SelectionStart property.
	 */
	int SafeGetSelectionStart();
	/** Sets the value of the control's SelectionStart property.
	 * This method should be thread-safe (no exceptions thrown).
	 * @param value the value to set the control's SelectionStart property to.
	 */
	void SafeSetSelectionStart(int value);
	
	/** Gets the value of the control's SelectionLength property.
	 * This method should be thread-safe (no exceptions thrown).
	 * @return the value of the control's SelectionLength property.
	 */
	int SafeGetSelectionLength();
	/** Sets the value of the control's SelectionLength property.
	 * This method should be thread-safe (no exceptions thrown).
	 * @param value the value to set the control's SelectionLength property to.
	 */
	void SafeSetSelectionLength(int value);
	
	/** Gets the control's text value.
	 * @return the control's text value.
	 */
	String SafeGetText();

	/** Replaces text start at selectStart with length length, with value newText.
	 * This method should be thread-safe (no exceptions thrown).
	 * @param selectStart the position in the existing text where the replacement should start.
	 * @param length the length of the existing text which is to be replaced.  (If 0, the new value is simply inserted at the given position.)
	 * @param newText the new replacement text.
	 */
	void SafeReplaceText(int selectStart, int length, String newText);
}
