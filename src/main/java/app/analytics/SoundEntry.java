/*
 * Holds one named sound's raw resource ID, volume and music flag, plus a volume that can be
 * rewritten after construction; the name is stored but nothing here reads it back.
 */
package app.analytics;

public class SoundEntry {
    private int resId;
    private String name;
    /**
     * Stays 0 until setStreamId stores an ID; no range is checked here.
     */
    private int streamId = 0;
    private int volume;
    private boolean music;

    public SoundEntry(String name, int resId, int volume, boolean music) {
        this.name = name;
        this.resId = resId;
        this.volume = volume;
        this.music = music;
    }

    public int getResId() {
        return resId;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isMusic() {
        return music;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
