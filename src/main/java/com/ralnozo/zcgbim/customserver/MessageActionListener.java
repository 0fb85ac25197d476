package com.ralnozo.zcgbim.customserver;

/**
 * What the long-press menu of a chat message (MessageLongClickDialog) asks of the chat that opened
 * it, one method per menu entry; the dialog closes itself after the call.
 */
public interface MessageActionListener {
	/** Save the video (or received file) of the message. */
	void saveVideo();

	/** Play the voice messages in order, from this one on. */
	void orderPlay();

	/** Save the message to the cloud disk. */
	void cloudDisk();

	/** Add the message to the collection. */
	void collect();

	/** Forward the message to other chats. */
	void forward();

	/** Copy the text of the message. */
	void copy();

	/** Recall a sent message. */
	void back();

	/** Delete the message locally. */
	void delete();
}
