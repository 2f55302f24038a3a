/*
 * Immutable pair of left and right text strings. Both are fixed at construction because the
 * setters are private.
 */
package com.selnevo.solakuten.activities.classes;

public class SelectBayStatusItem {
  private String leftText;
  private String rightText;

  public SelectBayStatusItem(String p_leftText, String p_rightText) {
    setLeftText(p_leftText);
    setRightText(p_rightText);
  }

  public String getLeftText() {
    return leftText;
  }

  public String getRightText() {
    return rightText;
  }

  private void setLeftText(String leftText) {
    this.leftText = leftText;
  }

  private void setRightText(String rightText) {
    this.rightText = rightText;
  }
}
