/*
 * Immutable holder for a studio's name, id and reader group. Its setters are private, so values
 * are fixed at construction.
 */
package com.selnevo.solakuten.activities.classes;

public class Studio {
  private String studioName;
  private String id;
  private int readergroup;

  /**
   * Name only: id stays null and readergroup stays 0.
   */
  public Studio(String studioName) {
    setStudioName(studioName);
  }

  public Studio(String studioName, String id, int readergroup) {
    setStudioName(studioName);
    setId(id);
    setReadergroup(readergroup);
  }

  public String getStudioName() {
    return studioName;
  }

  public String getId() {
    return id;
  }

  public int getReadergroup() {
    return readergroup;
  }

  private void setStudioName(String p_studioName) {
    studioName = p_studioName;
  }

  private void setId(String id) {
    this.id = id;
  }

  private void setReadergroup(int readergroup) {
    this.readergroup = readergroup;
  }
}
