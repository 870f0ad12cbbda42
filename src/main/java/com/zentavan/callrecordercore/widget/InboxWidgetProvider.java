package com.zentavan.callrecordercore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.UtilsIntentService;

/**
 * Home-screen widget whose buttons open AppSettings.mainActivityClass with different actions.
 */
public class InboxWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        // Stays ahead of the loop, which reads AppSettings.mainActivityClass and
        // AppSettings.layoutRes.
        AppSettings.selectEdition(context);

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            Intent inbox = new Intent(context, AppSettings.mainActivityClass);
            inbox.setAction("com.callrecorder.widget.inbox");
            // getActivity launches the target as an activity. Each button has its own request code
            // (0, 1, 2) and action, so under FLAG_UPDATE_CURRENT their PendingIntents never match
            // and overwrite one another.
            PendingIntent pendingInbox = PendingIntent.getActivity(context, 0, inbox, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent list = new Intent(context, AppSettings.mainActivityClass);
            list.setAction("com.callrecorder.widget.saved");
            PendingIntent pendingList = PendingIntent.getActivity(context, 1, list, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent search = new Intent(context, AppSettings.mainActivityClass);
            search.setAction("com.callrecorder.widget.search.saved");
            PendingIntent pendingSearch = PendingIntent.getActivity(context, 2, search, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button

            RemoteViews views = new RemoteViews(context.getPackageName(), AppSettings.layoutRes);
            views.setOnClickPendingIntent(R.id.widgetSearchIcon,pendingSearch);
            views.setOnClickPendingIntent(R.id.widgetInboxText, pendingInbox);
            views.setOnClickPendingIntent(R.id.widgetSavedText, pendingList);
            // The widget icon and the inbox text both open the inbox.
            views.setOnClickPendingIntent(R.id.widgetIcon, pendingInbox);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Runs once per update, after all widgets are refreshed, with action extra 1.
        startUtilsService(context);
    }

    private void startUtilsService(Context context) {
        Intent serviceIntent = new Intent(context, UtilsIntentService.class);
        serviceIntent.putExtra("action", 1);
        context.startService(serviceIntent);
    }
}
