/*
 * Shows fragments as popovers layered over a shared container view, keyed by caller tags that are
 * stored with a fixed prefix as the fragment tag, the back stack entry name and the outer view
 * tag. add commits a fragment that has no container of its own. When the back stack changes, the
 * listener wraps each unattached fragment view in a hidden outer layout with margins and an
 * optional shadow, and show makes it visible. The back stack decides what exists: outer views
 * whose tag no longer has an entry are destroyed, so popping an entry also removes its view.
 * Per-tag layout params are kept so a view built later gets the frame it was given.
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {
    /**
     * The prefix marks fragment tags, back stack names and outer view tags as belonging to this
     * manager; getTagFromPrefixed returns null for anything without it.
     */
    private static final String tagPrefix = "PP_POPOVER_";

    private final AppCompatActivity activity;
    private final ViewGroup container;
    /**
     * Layout params last given for each unprefixed tag, read when the listener builds the outer
     * view after the fragment's commit has run.
     */
    private Map<String,FrameLayout.LayoutParams> tagLayoutParams = new HashMap<String, FrameLayout.LayoutParams>();

    public PPPopoverManager(AppCompatActivity activity, final ViewGroup container) {
        this.activity = activity;
        this.container = container;

        // Animates children as they are added, shown and hidden; hide reads this transition's
        // disappearing duration to delay hiding the fragment until the animation ends.
        container.setLayoutTransition(new LayoutTransition());

        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                Map<String,Fragment> fragments = fragments();

                for (String tag:fragments.keySet()) {
                    Fragment fragment = fragments.get(tag);

                    // Only views with no parent are wrapped, so a fragment already placed in an
                    // outer view is not added again on a later stack change.
                    if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == null) {
                        addView(createPopoverView(fragment, tag, getLayoutParams(tagLayoutParams.get(tag))));
                    }
                }

                // Walks backwards because destroy removes children from the container, which would
                // shift the indices still ahead of a forward loop.
                for (int i=container.getChildCount()-1;i>=0;--i) {
                    View view = container.getChildAt(i);

                    String tag = (String)view.getTag();
                    tag = getTagFromPrefixed(tag);

                    // A null tag means the child was not created by this manager and is left
                    // alone; a prefixed child whose entry was popped, for example by the back
                    // button, is torn down.
                    if (tag != null && !fragments.containsKey(tag)) {
                        destroy(tag);
                    }
                }
            }
        });
    }

    //region Private

    private void removeFragment(Fragment fragment) {
        // Hides rather than removes the fragment, and allows state loss because this runs from a
        // delayed post that may fire after state is saved; a destroyed activity is skipped.
        if (activity != null && !activity.isDestroyed()) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .hide(fragment)
                    .commitAllowingStateLoss();
        }
    }

    private void addView(View view) {
        container.addView(view);
    }

    private void showDeferred(String tag) {
        show(tag);
    }

    private RelativeLayout createPopoverView(final Fragment fragment, final String tag, FrameLayout.LayoutParams layoutParams) {
        View fragmentView = fragment.getView();

        RelativeLayout popoverContainer = new RelativeLayout(activity);
        popoverContainer.setTag(tagPrefix+tag);

        // Android calls a view's touch listener only for events its children did not consume, so
        // this sees touches on the outer layout around the content; a PPPopover decides what to
        // do, and any other fragment is destroyed.
        popoverContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (fragment instanceof PPPopover) {
                    return ((PPPopover)fragment).onOutsideTouch(event);
                }

                destroy(tag);

                return true;
            }
        });

        /* documentPaddedContainer wraps the fragment view so that a drop shadow can be drawn
         * around it
         */
        FrameLayout documentPaddedContainer = new FrameLayout(activity);

        // Other kinds of background drawable are not copied, and the wrapper is then left without
        // a background.
        if( fragmentView.getBackground() instanceof ColorDrawable) {
            // Use the background color of the fragment if possible
            documentPaddedContainer.setBackgroundColor(((ColorDrawable) fragmentView.getBackground()).getColor());
        }

        documentPaddedContainer.setId(R.id.documentPaddedContainer);
        FrameLayout.LayoutParams paddedContainerLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        paddedContainerLP.setMargins(0, 0, 0, 0);
        fragmentView.setLayoutParams(paddedContainerLP);
        documentPaddedContainer.addView(fragmentView);

        popoverContainer.addView(documentPaddedContainer);
        // Starts hidden; show, or the deferred call made by present, makes it visible.
        popoverContainer.setVisibility(View.GONE);
        drawShadowIfNeeded(popoverContainer, layoutParams);

        return popoverContainer;
    }

    /**
     * A drop shadow is drawn when the popover has a fixed width; the margins are set according to
     * the frame so the same shadow offset is kept when orientation changes
     */
    private void drawShadowIfNeeded(ViewGroup popoverContainerView, FrameLayout.LayoutParams layoutParams) {
        FrameLayout documentPaddedContainer = popoverContainerView.findViewById(R.id.documentPaddedContainer);
        // Only a fixed pixel width gets a shadow: MATCH_PARENT and WRAP_CONTENT are negative
        // constants, so a full-width popover has none.
        boolean useDropShadow = layoutParams.width > 0;
        if (useDropShadow) {
            PPTheme theme = PPTheme.currentTheme();
            documentPaddedContainer.setClipToPadding(false); //need this to allow shadow offset
            documentPaddedContainer.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            // An elevation of 10, scaled by display density, casts the shadow from the wrapper's
            // bounds as given by the outline provider.
            documentPaddedContainer.setElevation(theme.scaleToDisplayDensity(10));
        }

        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        /* left margin for when a drop shadow draws a shadow to the left of the fragment - we
            maintain the same shadow offset by adding a margin when the popover is stuck to the right
            edge of the reader */
        int leftMargin = useDropShadow ? 30 : layoutParams.leftMargin;
        int topMargin = layoutParams.topMargin;
        int rightMargin = layoutParams.rightMargin;
        int bottomMargin = layoutParams.bottomMargin;
        localLayoutParams.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
        // The wrapper is pinned to the right edge of the outer layout, so a width narrower than
        // the container leaves open space on the left, where touches reach the outer layout's
        // listener.
        localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        documentPaddedContainer.setLayoutParams(localLayoutParams);
    }

    /**
     * Returns the unprefixed tags of this manager's back stack entries in stack order, bottom
     * first; entries made by other code are skipped.
     */
    private List<String> fragmentTags() {
        List<String> tags = new ArrayList<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        int fragmentCount = fragmentManager.getBackStackEntryCount();

        for (int fragmentIndex=0;fragmentIndex<fragmentCount;++fragmentIndex) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentIndex);

            String tag = getTagFromPrefixed(backStackEntry.getName());

            if (tag != null) {
                tags.add(tag);
            }
        }

        return tags;
    }

    /**
     * Maps each back stack tag to its fragment; tags whose fragment can no longer be found are
     * left out, so the listener destroys their views.
     */
    private Map<String,Fragment> fragments() {
        Map<String,Fragment> map = new HashMap<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        for (String tag:fragmentTags()) {
            Fragment fragment = fragmentManager.findFragmentByTag(tagPrefix+tag);

            if (fragment != null) {
                map.put(tag, fragment);
            }
        }

        return map;
    }

    private Fragment getFragmentByTag(String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        return fragmentManager.findFragmentByTag(tagPrefix+tag);
    }

    /**
     * A null value falls back to the popover_width dimension, full height and right gravity;
     * params that are given are returned unchanged.
     */
    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (layoutParams == null) {
            Resources resources = Application.context().getResources();

            int width = resources.getDimensionPixelSize(R.dimen.popover_width);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            int alignment = Gravity.RIGHT;

            return new FrameLayout.LayoutParams(width, height, alignment);
        }

        return layoutParams;
    }

    /**
     * For example PP_POPOVER_abc yields abc, while a null or unprefixed string yields null.
     */
    private String getTagFromPrefixed(String tag) {
        if (tag != null && tag.startsWith(tagPrefix)) {
            return tag.substring(tagPrefix.length());
        }

        return null;
    }

    /**
     * Searches the container's direct children in order for the outer view with the prefixed tag;
     * returns null when none has been built yet.
     */
    private View getView(String tag) {
        if (tag != null) {
            String tagTest = tagPrefix+tag;

            for (int i=0,count=container.getChildCount();i<count;++i) {
                View view = container.getChildAt(i);

                if (tagTest.equals(view.getTag())) {
                    return view;
                }
            }
        }

        return null;
    }

    //endregion

    //region Public

    public String add(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams layoutParams, String tag) {
        // An empty or null tag gets a random UUID, so each such call creates a separate popover.
        if (tag == null || tag.isEmpty()) {
            tag = UUID.randomUUID().toString();
        }

        Fragment fragment = getFragmentByTag(tag);

        // If a live fragment already has this tag, the new fragment is ignored and the same tag is
        // returned; a fragment that is being removed is replaced.
        if (fragment == null || fragment.isRemoving()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added without a container id, so the fragment's view is created but not attached;
            // the back stack listener wraps and attaches it once this commit runs.
            fragmentTransaction.add(popoverFragment,tagPrefix+tag);
            // The back stack entry carries the same prefixed name, which fragmentTags reads and
            // destroy pops.
            fragmentTransaction.addToBackStack(tagPrefix+tag);
            // commit is asynchronous, which is why present shows the popover from a later main
            // thread post.
            fragmentTransaction.commit();

            // Stored after resolving, so a null argument still records the default frame for the
            // listener.
            tagLayoutParams.put(tag, getLayoutParams(layoutParams));

            if (popoverFragment instanceof PPPopover){
                final String popoverTag = tag;

                ((PPPopover) popoverFragment).setDelegate(new PPPopoverDelegate() {
                    @Override public void destroy() {
                        PPPopoverManager.this.destroy(popoverTag);
                    }

                    @Override public void hide() {
                        PPPopoverManager.this.hide(popoverTag);
                    }

                    @Override public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                        PPPopoverManager.this.setLayoutParams(popoverTag,layoutParams);
                    }

                    @Override public void show() {
                        PPPopoverManager.this.show(popoverTag);
                    }
                });
            }
        }

        return tag;
    }

    public void destroy(String tag) {
        // Hiding first starts the disappear animation and schedules the fragment to be hidden.
        hide(tag);

        FragmentManager fragmentManager = activity != null && !activity.isDestroyed() ? activity.getSupportFragmentManager() : null;

        if (fragmentManager != null) {
            try {
                // The inclusive pop removes this entry and every entry added after it; the
                // exception, thrown for example once state is saved, is swallowed and the view is
                // still removed below.
                fragmentManager.popBackStack(tagPrefix+tag,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ex) {}
        }

        View view = getView(tag);

        // The explicit fragment removal only runs when an outer view existed; the pop above also
        // fires the listener, which may call destroy for the same tag.
        if (view != null) {
            container.removeView(view);

            Fragment fragment = getFragmentByTag(tag);

            if (fragment != null && fragmentManager != null) {
                fragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    public void destroyAll() {
        // Iterates a list taken before any pop, so tags already popped by an earlier inclusive pop
        // are still passed to destroy.
        for (String tag:fragmentTags()) {
            destroy(tag);
        }
    }

    public void hide(String tag) {
        View view = getView(tag);

        if (view != null) {
            // Setting GONE lets the container's layout transition animate the view out.
            view.setVisibility(View.GONE);
        }

        Fragment fragment = getFragmentByTag(tag);

        if (fragment != null) {
            // After the disappearing animation the fragment is hidden only if its view is absent
            // or still not visible, so a show called in the meantime cancels this.
            new Handler(Looper.getMainLooper()).postDelayed(()->{
                View current = getView(tag);
                if (current == null || current.getVisibility() != View.VISIBLE) {
                    removeFragment(fragment);
                }
            },container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
        }
    }

    public String present(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams layoutParams, String tag) {
        tag = add(popoverFragment, layoutParams, tag);

        String popoverTag = tag;

        // Posted to the main thread after add's commit is queued, so the transaction and the
        // listener that builds the outer view can run before show looks the view up.
        new Handler(Looper.getMainLooper()).post(() -> {showDeferred(popoverTag);});

        return tag;
    }

    public void setDocument(Document document) {
        // Forwards the document to each popover fragment on the back stack; fragments that are not
        // PPPopover are skipped.
        for (String tag:fragmentTags()) {
                Fragment fragment = getFragmentByTag(tag);

                if (fragment instanceof PPPopover) {
                    ((PPPopover)fragment).setDocument(document);
                }
        }
    }

    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        // A null value is resolved to the defaults before it is stored and applied.
        layoutParams = getLayoutParams(layoutParams);

        tagLayoutParams.put(tag, layoutParams);

        View view = getView(tag);

        if (view != null) {
            // Applies the frame to the outer view, then recomputes the wrapper's shadow, margins
            // and right alignment from the same params.
            view.setLayoutParams(layoutParams);
            drawShadowIfNeeded((ViewGroup) view, layoutParams);
        }
    }

    public void setPageToken(PPUniquePageToken pageToken) {
        // Forwards the page token the same way as setDocument, to PPPopover fragments only.
        for (String tag:fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);

            if (fragment instanceof PPPopover) {
                ((PPPopover)fragment).setPageToken(pageToken);
            }
        }
    }

    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);

        // The fragment show transaction is skipped until the fragment has a view; the outer view
        // is made visible either way if it exists.
        if (fragment != null && fragment.getView() != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragment)
                    .commit();
        }

        View view = getView(tag);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    //endregion
}
