package com.ralvelor.lpcxpresso.debug.ui.views;

/**
 * Implemented by detail panes whose contents can be written to a file.
 */
public interface IDetailPaneSaver {
	/*
	 * Saves the contents of the detail pane.
	 */
	public void doSave();
}
