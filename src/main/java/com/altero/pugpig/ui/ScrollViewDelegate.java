/*
 * Receives a scroll view's gesture events in order: drag begins, scrolls, drag ends, then
 * deceleration begins and ends if motion follows.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate {
    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidScroll(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
