/*
 * Holds the state shared by all list headers. priority serves both as the sort key (compareTo) and
 * as the list view type (getViewType). level picks the background colour resource, and subclasses
 * call clickListener from their close buttons. The dismissed flag is read by isDismissed and
 * isHiddenWhenEmpty.
 */
package com.zentavan.callrecordercore.message;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zxx.tonghualuying.R;

public abstract class MessageHeaderBase implements Comparable
{
    protected Activity activity = null;
    protected Context context = null;

    protected boolean dismissed = false;
    protected int level = 0;
    protected int priority;
    protected View.OnClickListener clickListener;

    public MessageHeaderBase(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public int comparePriority(MessageHeaderBase other) {
        // Sorts by ascending priority: 10 compared with 30 gives -20, so 10 comes first. The
        // factory's priorities (1 to 60) are far too small for this subtraction to overflow.
        return this.priority - other.priority;
    }

    abstract public View createView(ViewGroup parent);

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable casts its argument, so comparing with anything other than a
        // MessageHeaderBase throws ClassCastException.
        return comparePriority((MessageHeaderBase)o);
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * A header marked dismissed (the multiselect hint) is left out while the list is empty.
     */
    public boolean isHiddenWhenEmpty() {
        return dismissed;
    }

    /**
     * The list's view type for this header: its priority, never 0, which is the recording row.
     */
    public int getViewType() {
        return priority;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    protected int getLevelColor() {
        int ret = R.color.userMsgInfo;
        // Because default shares the case 0 branch, any level outside 1 and 2 keeps the info
        // colour.
        switch(this.level) {
            default:
            case 0:
                break;
            case 1:
                ret = R.color.userMsgWarn;
                break;
            case 2:
                ret = R.color.userMsgErr;
                break;
        }
        return ret;
    }
}
