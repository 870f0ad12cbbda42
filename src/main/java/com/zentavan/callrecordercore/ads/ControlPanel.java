/*
 * Contract for a panel that callers can show, hide, start, stop and bind to a ServiceUtil screen
 * type.
 */
package com.zentavan.callrecordercore.ads;

import com.zentavan.callrecordercore.ServiceUtil;

public interface ControlPanel {
    void show();

    void setListener(ServiceUtil.ScreenType screen);

    void hide();

    void start();

    void stop();
}
