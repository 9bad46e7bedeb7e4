/*
 * Builds a row of buttons from a list of drawable resource ids and keeps one of them marked as
 * selected. setItems creates the buttons and sizes each from its decoded bitmap, then tints and
 * positions them through updateButtonImages and layoutItems. A click goes through buttonSelected
 * to setSelectedItem, which swaps which button is clickable, re-tints every button and sends
 * control event 2 to the listeners registered on eventManager. The colour setters also run
 * updateButtonImages, which reads items, so they expect setItems to have run with a non-null list.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control {
    
    /**
     * Holds the target and action registrations that the add, remove and send methods forward to.
     */
    private final Control.EventManager eventManager = new Control.EventManager(this);

    /**
     * Null until a selection is made; selectedItem() reads null as 0, so the first button is
     * tinted as selected from the start and setSelectedItem(0) on a fresh control does nothing.
     */
    private Integer _selectedItem;
    private ArrayList <Integer> items;
    private ArrayList <Button> buttons;
    /**
     * Gap that layoutItems adds after each button.
     */
    public int spacerWidth;

    /**
     * All three colours start at 0 until their setters run.
     */
    private int _normalColor;
    private int _selectedColor;
    private int _highlightedColor;

    public PPSegmentedControl(Context context) {
        super(context);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
    Utility methods
     */

    private void buttonSelected (final Button sender) {
        // indexOf gives the button's position in buttons, which matches its position in items
        // because both lists are filled in the same loop.
        setSelectedItem(buttons.indexOf(sender));
    }

    private int highlightedColor () {
        return _highlightedColor;
    }

    private void layoutItems() {
        // Places buttons left to right: each keeps its current size and y, and x advances by its
        // width plus spacerWidth, so with widths 40 and 50 and spacerWidth 4 the buttons land at x
        // 0 and 44.
        float runningX = 0;
        float maxHeight = 0;

        for (Button button : buttons) {
            Rect rect = new Rect(button.getLeft(), button.getTop(), button.getWidth(), button.getHeight());
            rect.origin.x = runningX;
            ViewUtils.setViewFrame(button, rect);

            runningX += rect.size.width + spacerWidth;
            float height = rect.size.height;
            if (height > maxHeight) maxHeight = height;
        }
    }

    private int normalColor() {
        return _normalColor;
    }

    private int selectedColor () {
        return _selectedColor;
    }

    private void updateButtonImages () {
        for (int itemIndex=0; itemIndex<items.size(); itemIndex++) {
            Button button = buttons.get(itemIndex);
            // The old filter is cleared before the new one is set, so a button leaving the
            // selected state loses its selected tint.
            button.getBackground().clearColorFilter();
            // SRC_ATOP paints the colour only over the background's opaque pixels, keeping the
            // image's shape.
            if (itemIndex == selectedItem()) {
                button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(selectedColor(), BlendModeCompat.SRC_ATOP));
            } else {
                button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(normalColor(), BlendModeCompat.SRC_ATOP));
            }
            button.setHighlightColor(highlightedColor());
            button.invalidate();
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        eventManager.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        eventManager.removeActionForControlEvents(target, action, controlEvents);
    }

    public Integer selectedItem() {
        return (_selectedItem==null) ? 0 : _selectedItem;
    }

    public void sendActionsForControlEvent(int event, Object data) {
        eventManager.sendActionsForControlEvents(event, data);
    }

    @Override
    public void sendActionsForControlEvents(int event) {
        eventManager.sendActionsForControlEvents(event, this);
    }

    public void setHighlightedColor(int color) {
        if (color != highlightedColor()) {
            _highlightedColor = color;
            updateButtonImages();
        }
    }

    public void setItems(final ArrayList<Integer> newItems) {
        // Compares by reference, so passing the same list again after editing it does not rebuild
        // the buttons.
        if (newItems != items) {

            // Old buttons are detached from their parent before the list is replaced, so a new
            // list does not leave the previous buttons on screen.
            if (buttons != null) {
                for (Button button : buttons) {
                    ViewGroup parent = (ViewGroup) button.getParent();
                    parent.removeView(button);
                }
                buttons = null;
            }

            items = newItems;

            if (items != null) {
                buttons = new ArrayList<Button>();
                for (int id : items) {
                    final Button button = new Button(getContext());
                    // The same id serves as the button background and, decoded as a bitmap, as the
                    // source of the button's initial width and height.
                    button.setBackgroundResource(id);
                    Bitmap image = BitmapFactory.decodeResource(this.getResources(), id);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PPSegmentedControl.this.buttonSelected((Button) view);
                        }
                    });

                    buttons.add(button);
                    // Each button is added at the origin; layoutItems below moves them into a row.
                    ViewUtils.addSubview(this, button, new Rect(0, 0, image.getWidth(), image.getHeight()));
                }
            }

            if (buttons != null) {
                updateButtonImages();
                layoutItems();
            }
        }
    }

    public void setNormalColor (int color) {
        if (color != normalColor()) {
            _normalColor = color;
            updateButtonImages();
        }
    }

    public void setSelectedColor (int color) {
        if (color != selectedColor()) {
            _selectedColor = color;
            updateButtonImages();
        }
    }

    public void setSelectedItem(int index) {
        // Setting the current index again is ignored, so no event is sent for a repeated
        // selection.
        if (index != selectedItem()) {

            // The previous button becomes clickable again; the range check lets an index outside
            // the list, such as -1, stand for no selection without an indexing error.
            if (selectedItem() >= 0 && selectedItem() < buttons.size()) buttons.get(selectedItem()).setClickable(true);

            _selectedItem = index;

            // The newly selected button stops taking clicks, so tapping it again cannot fire
            // another selection.
            if (selectedItem() >= 0 && selectedItem() < buttons.size()) buttons.get(selectedItem()).setClickable(false);

            updateButtonImages();
            sendActionsForControlEvents(2);
        }
    }
}
