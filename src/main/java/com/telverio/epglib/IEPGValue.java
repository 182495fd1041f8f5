/*
 * A value with an integer tag, and a delegate that sends its updates using a Runnable that sets
 * the pending value.
 */
package com.telverio.epglib;

public interface IEPGValue {
    interface IUpdateDelegate {
        void onUpdateRequested(int tag, EPGData epg, IEPG.IRequestDelegate requestDelegate, Runnable setPending);
    }
    void setUpdateDelegate(IUpdateDelegate delegate);
    IUpdateDelegate getUpdateDelegate();
    void setTag(int tag);
    int getTag();
}
