package com.zentavan.callrecorder.widget;

import com.zentavan.callrecordercore.widget.InboxWidgetProvider;

/**
 * The free edition's home-screen widget. Adds no members; all behaviour comes from
 * InboxWidgetProvider.
 */
public class CallRecorderWidgetProvider extends InboxWidgetProvider {
}
