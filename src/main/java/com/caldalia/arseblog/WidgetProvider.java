/*
 * Builds the home-screen widget's content: the newest article of the configured feed as title and
 * summary, a red or black background, and a tap action that opens Launcher on that feed. Both
 * onReceive and onUpdate push views made by buildViews, which UpdateService also calls after each
 * refresh; preferences are reloaded on every build, so changes show on the next redraw.
 */
package com.caldalia.arseblog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

/**
 * Widget to display the latest news / blogs
 * 
 * 
 */
public class WidgetProvider extends AppWidgetProvider {

	/* ----------------------------------------------------------------------- */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
        // On an update broadcast, views are pushed to every instance of this provider through its
        // ComponentName, and the base class then handles the same broadcast.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
		
        	AppWidgetManager manager;
        	
        	ComponentName compName = new ComponentName(context, WidgetProvider.class);
        	manager = AppWidgetManager.getInstance(context);
        	manager.updateAppWidget(compName,buildViews(context));
			
		}
		super.onReceive(context, intent);
	} // onReceive

	/* ----------------------------------------------------------------------- */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews views = buildViews(context);
		
	    appWidgetManager.updateAppWidget(appWidgetIds, views);
	    
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
	} // onUpdate

	/* ----------------------------------------------------------------------- */
	/**
	 * Build the views for the display
	 */
	public static RemoteViews buildViews(Context context) {
		
		boolean fillDisplayFields = false;
		
		ArseblogAppPreferences.loadPreferences(context);
		
	    final RemoteViews views = new RemoteViews(
			      context.getPackageName(), R.layout.widget);
	    
        // Get the database
        RSSDB db = RSSDB.getInstance(context);

        // Only the first returned article is shown; an empty list falls back to placeholder text
        // below.
        List<Article> articles = db.getArticles(
			context,
			ArseblogAppPreferences.widgetTarget, 
			fillDisplayFields, "1");
        
        // Only the first character of the style preference is checked; any value other than the
        // red style gives the black background.
        if (ArseblogAppPreferences.widgetStyle.charAt(0) == ArseblogAppPreferences.WIDGET_STYLE_RED) {
	        // Use the red widget
	        views.setImageViewResource(R.id.BlogBackground, R.drawable.widget_bg_red);
	        
        } else {
	        // Use the default black widget
	        views.setImageViewResource(R.id.BlogBackground, R.drawable.widget_bg_black);
        	
        } // if

		if (articles.size() > 0) {
			
			views.setTextViewText(R.id.BlogTitle, articles.get(0).title);
			views.setTextViewText(R.id.BlogSummary, articles.get(0).textOnly);
			
		} else {
			
			views.setTextViewText(R.id.BlogTitle, "No Blogs Loaded");
			views.setTextViewText(R.id.BlogSummary, "");
			
		} // if
		
		Intent i = new Intent(context, Launcher.class);
		i.putExtra("widget_feed", ArseblogAppPreferences.widgetTarget);
		i.putExtra("feedid", ArseblogAppPreferences.widgetTarget);
		i.putExtra("position", 0);

		// With request code 0 and FLAG_UPDATE_CURRENT, each rebuild replaces the extras of the
		// same pending intent, so a tap opens the currently configured feed.
		PendingIntent p = PendingIntent.getActivity(context, 0, i, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.BlogFrame, p);
		
		return views;
		
	} // buildViews
	
} // Widgetprovider
