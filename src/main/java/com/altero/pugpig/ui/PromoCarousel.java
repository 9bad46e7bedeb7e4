package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.promoslots.PromoSlot;

import java.util.ArrayList;

/**
 * The banner above the document picker: shows its promos one at a time, filling its width, and
 * moves on to the next one every few seconds. It counts as hidden when it has no promos.
 */
public class PromoCarousel extends FrameLayout {
    private static final long SlideInterval = 5000;
    private static final long FadeDuration = 300;

    /**
     * The height in pixels the picker reserves for the carousel when it shows.
     */
    public int desiredHeight;

    private boolean hidden;
    private int currentIndex;
    private final ArrayList<PromoSlot> promos = new ArrayList<>();

    private final Runnable nextPromo = new Runnable() {
        @Override
        public void run() {
            showPromoAtIndex((currentIndex + 1) % promos.size(), true);
            scheduleNextPromo();
        }
    };

    public PromoCarousel(Context context) {
        super(context);
    }

    public PromoCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHidden() {
        return hidden || promos.isEmpty();
    }

    public void setIsHidden(boolean hidden) {
        this.hidden = hidden;
        updateVisibility();
    }

    /**
     * Shows copies of the promos, so the slots the manager owns stay free for other views. A
     * copy reports its clicks as the original.
     */
    public void setPromos(ArrayList<PromoSlot> newPromos) {
        removeCallbacks(nextPromo);
        removeAllViews();
        promos.clear();
        if (newPromos != null) {
            for (PromoSlot promo : newPromos) {
                PromoSlot copy = promo.copy();
                copy.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                copy.setVisibility(View.GONE);
                addView(copy);
                promos.add(copy);
            }
        }
        currentIndex = 0;
        if (!promos.isEmpty()) {
            showPromoAtIndex(0, false);
        }
        updateVisibility();
        scheduleNextPromo();
    }

    private void showPromoAtIndex(int index, boolean animated) {
        View old = promos.get(currentIndex);
        final View next = promos.get(index);
        currentIndex = index;
        if (old != next) {
            old.setVisibility(View.GONE);
        }
        next.setVisibility(View.VISIBLE);
        if (animated) {
            next.setAlpha(0.0f);
            next.animate().alpha(1.0f).setDuration(FadeDuration);
        }
    }

    private void updateVisibility() {
        setVisibility(isHidden() ? View.GONE : View.VISIBLE);
    }

    private void scheduleNextPromo() {
        removeCallbacks(nextPromo);
        if (promos.size() > 1 && isAttachedToWindow()) {
            postDelayed(nextPromo, SlideInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextPromo();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPromo);
        super.onDetachedFromWindow();
    }
}
