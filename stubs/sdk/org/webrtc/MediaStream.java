// Stand-in for the WebRTC Android library class org.webrtc.MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
	private final String label;

	MediaStream(String label) {
		this.label = label;
	}

	String label() {
		return label;
	}

	public boolean addTrack(AudioTrack track) {
		return track != null && audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return track != null && videoTracks.add(track);
	}

	public boolean removeTrack(VideoTrack track) {
		return videoTracks.remove(track);
	}

	public void dispose() {
		for (AudioTrack track : audioTracks) {
			track.dispose();
		}
		for (VideoTrack track : videoTracks) {
			track.dispose();
		}
		audioTracks.clear();
		videoTracks.clear();
	}
}
