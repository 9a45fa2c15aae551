/*
 * Holds one parse of a SHOUTcast /7.html status page. parse strips the markup and splits the rest
 * into seven comma-separated fields: six integer counters and the song title. A shared empty
 * instance stands in when there is no parse.
 */
package com.melreren;

/**
 * A SHOUTcast station's status: the seven fields of its /7.html page.
 */
public class StreamInfo {
  /**
   * All counters are zero and the title is empty; empty() hands this same object to every caller.
   */
  private static final StreamInfo EMPTY = new StreamInfo();

  public int currentListeners;
  /** 0 when the station is offline. */
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /** The one instance that stands for no info. */
  public static StreamInfo empty() {
    return EMPTY;
  }

  /**
   * Reads the page's text: current listeners, status, peak, max and unique listeners, bitrate
   * and the song title, which may itself hold commas.
   * @return null when the text is not in that format
   */
  public static StreamInfo parse(String text) {
    // For example, "<body>5,1,10,100,4,128,Artist - Song, Live</body>" loses its tags, and the
    // split limit of 7 keeps "Artist - Song, Live" whole in fields[6].
    String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    StreamInfo info = new StreamInfo();
    // Any counter that is not a plain integer rejects the whole page.
    try {
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    // Unlike the counters, the title is kept untrimmed.
    info.songTitle = fields[6];
    return info;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
