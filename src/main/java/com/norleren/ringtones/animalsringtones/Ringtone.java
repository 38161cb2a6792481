package com.norleren.ringtones.animalsringtones;

/**
 * A sound as RingtoneProvider seeds it: its row id, its raw sound, its picture and its name.
 */
public class Ringtone {

    private final int id;

    // R.raw id of the sound
    private final int ringtoneId;

    // R.drawable id of the picture
    private final int imageId;

    private final String title;

    public Ringtone(int id, int ringtoneId, int imageId, String title) {
        this.id = id;
        this.ringtoneId = ringtoneId;
        this.imageId = imageId;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getRingtoneId() {
        return ringtoneId;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whether the sound is flagged new; a ringtone made with these four values is not.
     */
    public boolean isNew() {
        return false;
    }

    @Override
    public String toString() {
        return "Ringtone [id=" + id + ", ringtoneId=" + ringtoneId + ", imageId=" + imageId
                + ", title=" + title + "]";
    }
}
