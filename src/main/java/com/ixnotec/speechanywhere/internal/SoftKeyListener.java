/*
 * Callback contract for showing and hiding the soft keyboard and WCIS.
 */
package com.ixnotec.speechanywhere.internal;

public interface SoftKeyListener
{
	public void showSoftKeyboard();
	public void hideSoftKeyboard();

	public void showWCIS();
	public void hideWCIS();
}
