/*
 * Plain enum of four status constants with no fields or behaviour.
 */
package com.ixnotec.speechanywhere.internal;

public enum Info
{
	OK,
	TooNoisy,
	TooSoft,
	TooLoud;
}
