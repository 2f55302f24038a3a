/*
 * Scrolls one line of text horizontally across the view as a marquee, using a linear Scroller that
 * computeScroll restarts each time a pass ends. startScroll begins a pass with the text just off
 * the right edge. pauseScroll stops it and records the position. resumeScroll continues from that
 * position, with a duration scaled to the distance left. The paused flag and xPaused carry the
 * state between these calls, and the view stays invisible until the first pass starts.
 */
package com.selnevo.solakuten.activities.classes;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends androidx.appcompat.widget.AppCompatTextView {
  private Scroller sScroller;
  /**
   * Milliseconds for one full pass, from off the right edge until the text has left on the left.
   */
  private int scrollTime = 5000;
  private int xPaused = 0;
  private boolean paused = false;

  public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setSingleLine();
    setEllipsize(null);
    setVisibility(INVISIBLE);
  }

  public ScrollTextView(Context context) {
    this(context, null);
    setSingleLine();
    setEllipsize(null);
    setVisibility(INVISIBLE);
  }

  public ScrollTextView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
    setSingleLine();
    setEllipsize(null);
    setVisibility(INVISIBLE);
  }

  //Start Scrolling Again
  public void startScroll(){
    // A scroll x of minus the width puts the start of the text just past the right edge. paused
    // must be true here because resumeScroll does nothing otherwise.
    xPaused = getWidth()*-1;
    paused = true;
    resumeScroll();
  }
  private void resumeScroll() {

    if(!paused){
      return;
    }

    setHorizontallyScrolling(true);

    sScroller = new Scroller(getContext(), new LinearInterpolator());
    setScroller(sScroller);

    // init progress depending on text length
    int scrollingLen = calculateScrollingLength();
    // Example: width 400 and text 600 wide give scrollingLen 1000. From xPaused -400 the distance
    // is 1000, ending at x 600 with the text gone. After a pause at x 100 the distance is 500.
    int distance = scrollingLen - (getWidth() + xPaused);
    // The duration is scaled so the speed stays the same: 5000 * 500 / 1000 = 2500 ms for the
    // remaining half.
    int duration = Double.valueOf(scrollTime * distance * 1.00000 / scrollingLen).intValue();
    setVisibility(VISIBLE);
    sScroller.startScroll(xPaused, 0, distance, 0, duration);
    invalidate();
    paused = false;
  }

  private int calculateScrollingLength() {
    TextPaint tp = getPaint();
    Rect rect = new Rect();
    String strTxt = getText().toString();
    tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
    int scrollingLen = rect.width() + getWidth();
    return scrollingLen;
  }
  public void pauseScroll(){

    if(null == sScroller){
      return;
    }

    if(paused){
      return;
    }

    paused = true;
    xPaused = sScroller.getCurrX();
    sScroller.abortAnimation();
  }
  @Override
  public void computeScroll() {
    super.computeScroll();

    if(sScroller == null){
      return;
    }

    // A finished pass that was not paused starts the next one, so the text loops. abortAnimation
    // in pauseScroll also finishes the scroller, and the paused flag keeps that from restarting
    // it.
    if (sScroller.isFinished() && !paused) {
      startScroll();
    }
  }

  public int getScrollTime(){
    return this.scrollTime;
  }
  public void setScrollTime(int millis){
    this.scrollTime = millis;
  }
  public boolean isPaused(){
    return paused;
  }
}
