package com.cynovo.mina2.fragments;

/**
 * Callbacks through which fragments ask for the action bar to be refreshed.
 */
public interface FragmentRequestedListener
{
	void refreshActionBar (String title);
	void refreshActionBar (int position, boolean up, boolean down, int item);
	void refreshActionBar (boolean save, boolean video);
}
