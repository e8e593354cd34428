/*
 * Callbacks that a tab host calls when a tab is selected or reselected.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

public interface TabFragment {

	public void tabSelected();
	public void tabReSelected();
}
