package com.telverio.epglib;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Representation of a single remotely-accessible value on an EPG.</h1>
 * <h3>This is intended entirely for internal use with the EPGLib module.</h3>
 */
public class EPGValue<T> implements IEPGValue {
    public interface IUpdateListener<T> {
        void onUpdateCompleted(T value, EPGData epg);
    }

    public interface IGenericUpdateDelegate<T> {
        void onUpdateRequested(T value, EPGData epg, IEPG.IRequestDelegate delegate);
    }

    @Override
    public void setUpdateDelegate(IEPGValue.IUpdateDelegate delegate) {
        updateDelegate = delegate;
    }

    @Override
    public IEPGValue.IUpdateDelegate getUpdateDelegate() {
        return updateDelegate;
    }

    @Override
    public void setTag(int tag) { this.tag = tag; }

    @Override
    public int getTag() { return tag; }

    /**
     *
     * @param initialValue Initial value of this EPGValue, assumed to be current.
     * @param epgData Reference to the Epg this value belongs to.
     */
    public EPGValue(T initialValue, EPGData epgData) {
        // Value and pending value start equal, so a new value reports no pending change.
        value = initialValue;
        pendingValue = initialValue;
        this.epgData = epgData;
    }

    /**
     *
     * @return The current value for this value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Set the current value for this value.
     * Calling this method will also update the pending value to ensure they match.  Direct access has been blocked
     * on this value to prevent accidental errors caused by setting the value and pending value inconsistently.
     * @param newValue The new value for the current value.
     */
    public void setValue(T newValue) {
        value = newValue;
        this.pendingValue = newValue;
    }

    /**
     * Returns the currently-set "pending value".  This is the value that the EPG will contain *IF* all current changes are applied successfully.
     * If no changes are pending, this value will be equal to the "current value".
     * @return The currently-set pending value.
     */
    public T getPending() {
        return pendingValue;
    }

    /**
     * Sets the "pending value"
     * @param pending
     */
    public void setPending(T pending) {
        pendingValue = pending;
    }

    /**
     * Tell this value that an update is being requested.
     * The genericUpdateDelegate and the updateDelegate, when set, are asked to send the corresponding messages
     * to the EPG.  The updateDelegate also receives a callback that sets the pending value.
     * Use genericUpdateDelegate when the same delegate can be used to perform multiple write updates.
     * Use updateDelegate when the delegate is only required/designed to support this EPGValue instance specifically.
     * @param pendingValue
     */
    public void requestUpdate(T pendingValue, IEPG.IRequestDelegate requestDelegate) {
        // Both delegates may be set, and the generic one is always called first. Neither call
        // changes pendingValue by itself.
        if(genericUpdateDelegate != null) {
            genericUpdateDelegate.onUpdateRequested(pendingValue, epgData, requestDelegate);
        }
        if(updateDelegate != null) {
            // pendingValue changes only if the specific delegate runs the supplied Runnable. With
            // neither delegate set, the request does nothing.
            updateDelegate.onUpdateRequested(tag, epgData, requestDelegate, () -> {
                this.pendingValue = pendingValue;
            });
        }
    }

    /**
     * Called when an update is completed.
     * Sets the value to newValue and calls the listeners with the new value.
     * For example, this could be called after an EPG's acknowledgement to a write request that was executed.
     * @param newValue The value received.
     */
    public void updateComplete(T newValue) {
        // setValue runs before the listeners, so they see getValue() and getPending() both equal
        // to newValue. Any other pending value is discarded.
        setValue(newValue);
        // The list is iterated directly, so a listener that adds or removes listeners during this
        // callback causes a ConcurrentModificationException.
        for(IUpdateListener<T> listener : updateListeners) {
            listener.onUpdateCompleted(newValue, epgData);
        }
    }

    /**
     * Use this to be called when the value is updated.
     * This value does not trigger an actual update request, but only notifies listeners at the conclusion of the update request
     * when the new value is confirmed back from the EPG.  Use the update delegates (generic and specific) to actually send the request to the EPG
     * to request a new value.
     * @param listener
     */
    public void addListener(IUpdateListener<T> listener) {
        // Duplicates (by equals) are ignored, so each listener is notified once per completion.
        if(!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    /**
     * Removes the specified listener.
     * @param listener
     */
    public void removeListener(IUpdateListener<T> listener) {
        updateListeners.remove(listener);
    }

    private T value;
    private T pendingValue;

    private final List<IUpdateListener<T>> updateListeners = new ArrayList<>();
    /**
     * These public fields bypass the setters; the delegates and tag can be changed at any time.
     */
    public IGenericUpdateDelegate<T> genericUpdateDelegate = null;
    public IEPGValue.IUpdateDelegate updateDelegate = null;
    public int tag = 0;

    public final EPGData epgData;
}
