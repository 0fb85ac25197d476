/*
 * Holds one member's media state: a user id plus three int flags, where 0 means audio on, video
 * on, or no mute request and any other value means the opposite. toKey joins all four into one
 * string, so two states give the same key only when every field matches.
 */
package com.ralnozo.zcgbim.customserver.allchat.holder;

/**
 * 成员选择状态
 */
public class MemberSelectState {
    private String userId = "";
    /**
     * Zero means audio is on; isAudioOn tests exactly that.
     */
    private int audioOff = 0;
    private int videoOff = 0;
    private int muteRequest = 0;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isAudioOn() {
        return this.audioOff == 0;
    }

    public void setAudioOff(int audioOff) {
        this.audioOff = audioOff;
    }

    public boolean isVideoOn() {
        return this.videoOff == 0;
    }

    public void setVideoOff(int videoOff) {
        this.videoOff = videoOff;
    }

    public boolean hasNoMuteRequest() {
        return this.muteRequest == 0;
    }

    public void setMuteRequest(int muteRequest) {
        this.muteRequest = muteRequest;
    }

    /**
     * Example: user "u1" with video off (1) and the other flags 0 gives "u1_0_1_0".
     */
    public String toKey() {
        return this.userId + "_" + this.audioOff + "_" + this.videoOff + "_"
                + this.muteRequest;
    }
}
