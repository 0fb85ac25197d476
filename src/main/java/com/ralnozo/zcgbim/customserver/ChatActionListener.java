/*
 * Callbacks for deleting a chat and setting its pinned state.
 */
package com.ralnozo.zcgbim.customserver;

public interface ChatActionListener {
	public void onDelete();
	public void onTopChanged(boolean top);
}
