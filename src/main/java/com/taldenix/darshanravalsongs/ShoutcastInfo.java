package com.taldenix.darshanravalsongs;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no stream data; callers compare by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the 7.html body, whose text is
     * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle;
     * the song title may hold commas. Null when the text is not in that form.
     */
    static ShoutcastInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            info.songTitle = fields[6].trim();
        }
        return info;
    }
}
