/*
 * A target/action wiring contract keyed by bit flags, together with EventManager, a reusable
 * implementation of it. EventManager stores one Target entry per target, action and single event
 * bit. Adding splits the mask into bits and skips exact duplicates. Removing deletes every entry
 * matching a bit, with a null target or action acting as a wildcard. Sending fires each entry
 * whose bit is in the given mask. It resolves the action method by name through Dispatch and
 * caches it per sender class.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Interfaces a View behaviour regarding Action connection to external objects via addActionForControlEvents()
 *
 */

public interface Control {
    // ******************************************************************************** addActionForControlEvents (public)
    public void addActionForControlEvents(Object target, String action, int triggerControlEvents);

    // ******************************************************************************** removeActionForControlEvents (public)
    public void removeActionForControlEvents(Object target, String action, int triggerControlEvents);

    // ******************************************************************************** sendActionsForControlEvents (public)
    public void sendActionsForControlEvents(int controlEvent);

    /**
     * Registering for mask 0x05 creates two entries, one for 0x01 and one for 0x04.
     */
    public static class EventManager {
        private static class Target {
            private Object target;				// Target of the action
            private String action;				// Name of the action
            private int controlEvent;			// Control event that triggers the call

            /**
             * These three fields are refreshed together whenever an action is sent by a sender of
             * a different class than last time.
             */
            private Class cachedSender;			// Cached class of the last object used to send an action
            private int cachedParmCount;		// Cached number of parameters for the current method
            private Method cachedMethod;		// Cached Method object for the last time an action was sent

            // ***************************************************************************** Target (private)
            private Target(Object target, String action, int controlEvent) {
                this.target = target;
                this.action = action;
                this.controlEvent = controlEvent;
            }

            // ******************************************************************************** matches (private)
            private boolean matches(Target rhs, boolean matchAction) {
                // Entries always hold a single bit, so events are compared for equality rather
                // than by mask overlap.
                if(this.controlEvent != rhs.controlEvent) return false;

                if(matchAction) {
                    // Exact matching calls equals on the stored target and action, so entries must
                    // be added with a non-null target and action.
                    return this.target.equals(rhs.target) && this.action.equals(rhs.action);
                } else {
                    // Without matchAction, a null action in rhs matches any action. A null target in rhs
                    // matches every entry for that event, so removing with a null target clears
                    // them all.
                    return (rhs.target == null || this.target.equals(rhs.target))
                            && (rhs.action == null || rhs.action.equals(this.action));
                }
            }

            // ******************************************************************************** sendAction (private)
            private void sendAction(Object sender) {
                // On the first send cachedSender is null, so the method is always resolved then.
                if(cachedSender != sender.getClass()) {
                    cachedSender = sender.getClass();

                    Method method = Dispatch.method(this.target.getClass(),
                            this.action,
                            cachedSender,
                            true);

                    this.cachedMethod = method;
                    this.cachedParmCount = this.cachedMethod.getParameterTypes().length;
                }
                // A zero-parameter action method is called without arguments; otherwise the sender
                // is passed as its only argument.
                if (cachedParmCount == 0) {
                    Dispatch.invokeMethod(this.cachedMethod, this.target);
                }
                else {
                    Dispatch.invokeMethod(this.cachedMethod, this.target, sender);
                }
            }
        }

        /**
         * The default sender used when sendActionsForControlEvents is given null.
         */
        private Object sender;
        private ArrayList<Target> targets;

        // ******************************************************************************** EventManager (public)
        public EventManager(Object sender) {
            this.targets = new ArrayList<>();
            this.sender = sender;
        }

        // ******************************************************************************** findTarget (private)
        private int findTarget(Target target, boolean matchAction) {
            int size = this.targets.size();

            // Scans from the end and returns the highest matching index, or -1 when the list is
            // empty or nothing matches.
            while(size-- > 0)
                if(this.targets.get(size).matches(target, matchAction)) return size;

            return -1;
        }

        // ******************************************************************************** addActionForControlEvents (public)
        public void addActionForControlEvents(Object target, String action, int triggerControlEvents) {
            // flag walks all 32 bits. Shifting 0x80000000 left gives 0, which ends the loop.
            int flag = 0x01;
            while(flag != 0) {
                if ((triggerControlEvents & flag) != 0) {
                    Target curTarget = new Target(target, action, flag);

                    // An identical target, action and event is stored once, however many times it
                    // is added.
                    if (this.findTarget(curTarget, true) == -1)
                        this.targets.add(curTarget);
                }

                flag = flag << 1;
            }
        }

        // ******************************************************************************** removeActionForControlEvents (public)
        public void removeActionForControlEvents(Object target, String action, int triggerControlEvents) {
            int flag = 0x01;
            while(flag != 0) {
                if((triggerControlEvents & flag) != 0) {
                    Target curTarget = new Target(target, action, flag);

                    int foundAt = -1;
                    // Wildcards can match several entries, so the search repeats until none is
                    // left.
                    while((foundAt = this.findTarget(curTarget, false)) != -1) {
                        this.targets.remove(foundAt);
                    }
                }

                flag = flag << 1;
            }
        }

        // ******************************************************************************** sendActionsForControlEvents (public)
        public void sendActionsForControlEvents(int controlEvent, Object sender) {
            if (sender == null) sender = this.sender;

            // Iterates over a shallow copy, so actions that add or remove targets during dispatch
            // do not disturb this loop; such changes apply from the next send.
            @SuppressWarnings("unchecked") ArrayList<Target> targetList = (ArrayList<Target>)targets.clone();

            for(Target cur : targetList) {
                // Any overlap fires the entry, e.g. controlEvent 0x03 fires entries registered for
                // 0x01 and for 0x02.
                if((cur.controlEvent & controlEvent) != 0) {
                    cur.sendAction(sender);
                }
            }
        }
    }
}
