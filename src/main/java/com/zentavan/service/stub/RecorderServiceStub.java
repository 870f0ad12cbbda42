/*
 * Adds nothing to the inbox widget provider and inherits all its behavior.
 */
package com.zentavan.service.stub;

import com.zentavan.callrecordercore.widget.InboxWidgetProvider;

public class RecorderServiceStub extends InboxWidgetProvider {
}
