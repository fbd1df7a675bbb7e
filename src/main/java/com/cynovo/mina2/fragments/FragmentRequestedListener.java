/*
 * Callbacks that a fragment calls on its host to set the action bar's title, colour or logo and
 * title visibility.
 */
package com.cynovo.mina2.fragments;

public interface FragmentRequestedListener
{
	void refreshActionBar (String title);
	void refreshActionBar (int backgroundColor, boolean logoVisible, boolean titleVisible, int title);
	void refreshActionBar (boolean logoVisible, boolean titleVisible);
}
