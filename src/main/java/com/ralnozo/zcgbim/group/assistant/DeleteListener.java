/*
 * Callback that LongClickDeleteDialog runs when its delete entry is tapped.
 */
package com.ralnozo.zcgbim.group.assistant;

public interface DeleteListener
{
	public void onDelete();
}
