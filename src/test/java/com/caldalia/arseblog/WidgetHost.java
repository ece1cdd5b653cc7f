package com.caldalia.arseblog;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part: updateAppWidget(ComponentName, views) updates every widget of that
 * provider, as Android does (Robolectric's widget manager knows only updates by widget id).
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
