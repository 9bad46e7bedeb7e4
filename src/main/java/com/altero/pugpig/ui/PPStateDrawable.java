/*
 * A state list drawable that tints one image by view state (pressed, enabled or neither), with an
 * optional separate image for the selected and default entries. Colours are stored by setColors,
 * and onStateChange picks one from the current state set and applies it as an alpha plus a
 * SRC_ATOP colour filter. setSelected injects state_selected into the state set, so the selection
 * can be forced from code instead of coming from the hosting view.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPStateDrawable extends StateListDrawable {
    /**
     * Last colour applied; onStateChange skips rebuilding the filter when the chosen colour has
     * not changed.
     */
    private int chosenColor = ColorUtils.NO_COLOR_PROVIDED;
    private int normalColor = 0xFF000000;
    private int pressedColor = 0xFF000000;
    private int disabledColor = 0xFF888888;
    private boolean isSelected = false;

    public PPStateDrawable(int resourceId, int color) {
        init(DeprecatedUtils.getDrawable(Application.context(), resourceId),
                color,
                PPColorUtils.disabledColorForColor(color),
                PPColorUtils.highlightColorForColor(color), null);
    }
    /**
     * A disabledResourceId of 0 means there is no separate image, so every entry uses the main
     * drawable.
     */
    public PPStateDrawable(int resourceId, int color, int disabledResourceId) {
        init(DeprecatedUtils.getDrawable(Application.context(), resourceId),
                color,
                PPColorUtils.disabledColorForColor(color),
                PPColorUtils.highlightColorForColor(color),
                disabledResourceId == 0? null : DeprecatedUtils.getDrawable(Application.context(), disabledResourceId));
    }

    public PPStateDrawable(Drawable drawable, int color, int disabledColor, int highlightColor) {
        init(drawable, color, disabledColor, highlightColor, null);
    }

    private void init (Drawable drawable, int color, int disabledColor, int highlightColor, Drawable disabledDrawable) {
        // Colours are set before any states are added, so the first onStateChange runs while the
        // drawable has no entries yet.
        setColors(color,disabledColor,highlightColor);

        // A state list drawable uses the first entry that matches, so selected wins over enabled
        // and pressed, and the empty set at the end catches every other state.
        addState(new int[] { android.R.attr.state_selected }, disabledDrawable != null ? disabledDrawable : drawable);
        addState(new int[] { android.R.attr.state_enabled }, drawable);
        addState(new int[] { android.R.attr.state_pressed }, drawable);
        addState(new int[] { }, disabledDrawable != null ? disabledDrawable : drawable);
    }

    @Override
    public boolean isStateful() {
        // Always reporting stateful makes the hosting view push its state changes here.
        return true;
    }

    private void setColors(int color, int disabledColor, int highlightColor) {
        normalColor = color;
        this.disabledColor = disabledColor;
        pressedColor = highlightColor;
        onStateChange(super.getState());
    }


    /**
     * Returns the same array when the state is already present, otherwise a copy with the state
     * appended; {enabled} plus selected gives {enabled, selected}.
     */
    private static int[] setState(int[] states, int state) {
        // Check if requested state already exists in the passed states
        ArrayList<Integer> newStates = new ArrayList<Integer>();
        for (int s: states) {
            if (s == state) return states;
            newStates.add(s);
        }
        
        // The state requested doesn't exist so create a new array with it appended
        newStates.add(state);
        int[] returnStates = new int[newStates.size()];
        for (int i = 0; i < returnStates.length; i++) returnStates[i] = newStates.get(i);
        return returnStates;
    }
    
    @Override
    protected boolean onStateChange(int[] states) {
        // The disabled colour is the fallback when neither enabled nor pressed is present.
        int newColor = disabledColor;

        if (isSelected) states = setState(states, android.R.attr.state_selected);
        for (int state : states) {
            // Pressed ends the scan, so it beats enabled in either order; for {enabled, pressed}
            // the loop first picks normalColor, then pressedColor.
            if (state == android.R.attr.state_pressed) {
                newColor = pressedColor;
                break;
            }
            else if (state == android.R.attr.state_enabled) {
                newColor = normalColor;
            }
        }

        if (newColor != chosenColor) {
            // The colour's own alpha sets the drawable's transparency, while the filter colour
            // below is passed through PPColorUtils.colorWithAlpha with 255.
            super.setAlpha(Color.alpha(newColor));
            chosenColor = newColor;
            super.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(PPColorUtils.colorWithAlpha(newColor, 255), BlendModeCompat.SRC_ATOP));
        }

        return super.onStateChange(states);
    }
    
    public void setColor (int color) {
        setColors(color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color));
    }

    public void setSelected(boolean selected) {
        if (selected!=isSelected) {
            // The state set is re-run at once because flipping only this flag brings no state
            // change from the view.
            isSelected = selected;
            onStateChange(this.getState());
            invalidateSelf();
        }
    }
}
