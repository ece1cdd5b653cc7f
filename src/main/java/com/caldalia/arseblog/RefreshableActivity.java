/*
 * Base activity for screens that show one feed and refresh it through the bound UpdateService. It
 * binds in onResume and unbinds in onPause, onBackPressed and onDestroy. Once connected, it
 * registers its own Messenger so the service can send progress back. performUpdating sends the
 * refresh request, and IncomingHandler sends each reply to onStage and then to onProgress or
 * onRefreshComplete, which update the rotating refresh icon and progress widgets. A subclass must
 * call setFeed before onResume runs, because onResume reads feed.feedId. It must call
 * setRequiredAttributes after this class's onCreate has built the rotation, and before any
 * refresh.
 */
package com.caldalia.arseblog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public abstract class RefreshableActivity extends BaseActivity {
    /**
     * Set in onResume and read when the service connects, so an automatic refresh can start only
     * once the service is there to receive it.
     */
    private boolean performAutoRefreshIfNeeded = false;
    /**
     * Null until onServiceConnected and again after a disconnect. performUpdating reports "not
     * ready" while it is null.
     */
    Messenger mService = null;
    /**
     * Guards against binding twice, and makes the repeated doUnbindService calls from back, pause
     * and destroy do nothing after the first.
     */
    boolean mIsBound = false;
    /**
     * Set by pressedLogo just before it triggers back navigation, so onBackPressed can tell a logo
     * tap from the back key.
     */
    boolean logoTouched = false;
    private ListView list;
    private ImageView refreshImage;
    private ProgressBar progressBar;
    private TextView progressText;
    private Feed feed;
    private Animation rotate;
    /**
     * When true, onBackPressed returns BACK_TO_REFRESH_BLOG to the caller and shows a toast.
     */
    boolean refreshBlog = false;

    public void setRefreshBlog(boolean refresh) {
        this.refreshBlog = refresh;
    }

    public boolean getRefreshBlog() {
        return this.refreshBlog;
    }

    public boolean wasLogoTouched() {
        return logoTouched;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArseblogAppPreferences.loadPreferences(getBaseContext());
        Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
        // True when AppInfo reports this feed as not yet refreshed. Marking it refreshed straight
        // away means later resumes don't trigger the automatic refresh again.
        performAutoRefreshIfNeeded = !AppInfo.getRefreshed(feed.feedId);
        AppInfo.setRefreshed(feed.feedId);
        doBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doUnbindService();
    }

    /**
     * In modes 'H' and 'B' the tap acts as back navigation. In mode 'T' it scrolls the list to its
     * first row.
     */
    private void pressedLogo() {
        if (ArseblogAppPreferences.touchLogoModeIs('H')
                || ArseblogAppPreferences.touchLogoModeIs('B')) {
            logoTouched = true;
            onBackPressed();
        }
        if (ArseblogAppPreferences.touchLogoModeIs('T') && list != null) {
            list.setSelection(0);
        }
    }

    /**
     * Uses rotate, so it must run after onCreate. If the service is already updating, the icon
     * starts spinning at once.
     */
    public void setRequiredAttributes(ImageView refreshButton,
                                      ImageView logo, ListView list,
                                      View progressLayout) {
        this.list = list;
        this.progressBar = (ProgressBar) progressLayout
                .findViewById(R.id.barProgress);
        progressText = (TextView) progressLayout
                .findViewById(R.id.txtProgress);
        refreshImage = refreshButton;
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performUpdating();
            }
        });

        if (UpdateService.isUpdating()) {
            refreshImage.startAnimation(rotate);

        }

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedLogo();
            }
        });

    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);

            // Turns the view one full turn per 1000 ms around its own centre, and the linear
            // interpolator keeps the speed steady. It repeats until onRefreshComplete clears it.
            rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(1000);
            LinearInterpolator interpolator = new LinearInterpolator();
            rotate.setInterpolator(interpolator);

            ArseblogAppPreferences.loadPreferences(getBaseContext());
            Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
        } catch (Exception e) {
            Helper.logE(e.toString());
        }

    }

    /**
     * Registers this activity as a client as soon as the binder arrives, then starts the automatic
     * refresh if onResume asked for one and the refreshOnScreenEntry preference allows it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // register this client with the update service
                Message msg = Message
                        .obtain(null, UpdateService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                // Reached only after a successful registration send. A RemoteException skips the
                // automatic refresh.
                if (performAutoRefreshIfNeeded
                        && ArseblogAppPreferences.refreshOnScreenEntry)
                    performUpdating();
            } catch (RemoteException e) {
                Helper.logE("Failed To Send REFRESH Message");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * BIND_AUTO_CREATE creates the service if needed. mIsBound is set right away, before the
     * connection callback, so a second call before connection does nothing.
     */
    void doBindService() {
        if (!mIsBound) {
            bindService(new Intent(RefreshableActivity.this,
                    UpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        Helper.logD("In unbind service");
        if (mIsBound) {
            Helper.logD("... and unbinding");
            // The client is unregistered only while a binder is held. The service is told to drop
            // this messenger before the connection is released.
            if (mService != null) {
                try {
                    // unregister this client from the update service
                    Message msg = Message.obtain(null,
                            UpdateService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * refreshStarting is called only when no update is running, and the refresh goes ahead only if
     * the subclass returns true. The progress widgets are reset to 0 and shown before the request
     * is sent.
     */
    public void performUpdating() {
        if (!UpdateService.isUpdating() && refreshStarting()) {
            if (mService == null) {
                Toast.makeText(
                        getBaseContext(),
                        "background service not ready, please try later",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (progressText != null) {
                    progressText.setText("");
                    progressText.setVisibility(View.VISIBLE);
                }
                refreshImage.startAnimation(rotate);
                try {
                    // ask the update service to refresh this feed
                    Message msg = Message
                            .obtain(null, UpdateService.MSG_PERFORM_REFRESH);
                    msg.replyTo = mMessenger;
                    // The feed's bundle carries the request data, with an extra entry marking it
                    // as a manual refresh.
                    Bundle bundle = feed.getBundle();
                    bundle.putString(getString(R.string.why),
                            getString(R.string.manual));
                    msg.setData(bundle);

                    mService.send(msg);
                } catch (RemoteException e) {
                    Helper.logE("Failed To Send REFRESH Message");
                    // Resets the icon and progress widgets, since no reply will ever arrive for a
                    // request that failed to send.
                    onRefreshComplete();
                }
            }

        }

    }

    /**
     * Sets the text from why, with act and max as a count. For example, MSG_PROGRESS_GET_IMAGE
     * with act 3 and max 10 shows "downloading media 3/10". A negative pcnt switches the bar to
     * indeterminate, and any value of zero or more switches it back and sets that progress.
     */
    public void onProgress(int why, int pcnt, int act, int max) {
        if (progressText != null) {

            boolean leaveProgressText = false;
            String progTxt = "refreshing";

            // MSG_PROGRESS_RSS_DOWNLOADED and unknown codes show the plain "refreshing" text, and
            // MSG_PROGRESS_GET_IMAGE_SUB keeps whatever text is already there.
            switch (why) {
                case UpdateService.MSG_PROGRESS_RSS_DOWNLOADING:
                    progTxt = "downloading new items";
                    break;
                case UpdateService.MSG_PROGRESS_GET_IMAGE:
                    progTxt = "downloading media " + act + "/" + max;
                    break;
                case UpdateService.MSG_PROGRESS_COMMENT_PROCESSING:
                    progTxt = "reading comments " + act + "/" + max;
                    break;
                case UpdateService.MSG_PROGRESS_COMMENT_POSTING:
                    progTxt = "posting comment";
                    break;
                case UpdateService.MSG_PROGRESS_GET_THUMBNAIL:
                case UpdateService.MSG_PROGRESS_GOT_THUMBNAIL:
                    progTxt = "creating thumbnail " + act + "/" + max;
                    break;
                case UpdateService.MSG_PROGRESS_GET_IMAGE_SUB:
                    leaveProgressText = true;
                    break;
                default:
                    break;
            }
            if (!leaveProgressText)
                progressText.setText(progTxt);
        }
        if (progressBar != null) {
            if (pcnt < 0) {
                progressBar.setIndeterminate(true);
            } else {
                if (progressBar.isIndeterminate())
                    progressBar.setIndeterminate(false);
                progressBar.setProgress(pcnt);
            }
        }
        // Shows the widgets again in case a completed refresh hid them.
        setProgressVisibility(View.VISIBLE);
    }

    private void setProgressVisibility(int vis) {
        if (progressBar != null)
            progressBar.setVisibility(vis);
        if (progressText != null)
            progressText.setVisibility(vis);
    }

    /**
     * Used both for a reply from the service and after a local failure or delete, so subclass
     * refreshComplete runs in all three cases.
     */
    public void onRefreshComplete() {
        refreshImage.clearAnimation();
        setProgressVisibility(View.GONE);
        refreshComplete();
    }

    abstract void onStage(int stage);

    abstract void refreshComplete();

    abstract boolean refreshStarting();

    /**
     * Runs on the thread that created this handler. Every message, including unknown codes,
     * reaches onStage first. Missing "pcnt", "act" or "max" values read as 0.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            onStage(msg.what);
            Bundle b = msg.getData();
            int pcnt = b.getInt("pcnt", 0);
            int act = b.getInt("act", 0);
            int max = b.getInt("max", 0);
            switch (msg.what) {

                // refresh complete
                case UpdateService.MSG_REFRESH_COMPLETE:
                    onRefreshComplete();
                    break;
                // progress messages
                case UpdateService.MSG_PROGRESS_GET_THUMBNAIL:
                case UpdateService.MSG_PROGRESS_GOT_THUMBNAIL:
                case UpdateService.MSG_PROGRESS_GET_IMAGE:
                case UpdateService.MSG_PROGRESS_RSS_DOWNLOADING:
                case UpdateService.MSG_PROGRESS_RSS_DOWNLOADED:
                case UpdateService.MSG_PROGRESS_COMMENT_POSTING:
                case UpdateService.MSG_PROGRESS_COMMENT_PROCESSING:
                case UpdateService.MSG_PROGRESS_GET_IMAGE_SUB:
                    onProgress(msg.what, pcnt, act, max);
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed is only dispatched by the system from api level 5
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        // The event still goes on to the superclass after onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // 0 unless a case below applies. BACK_TO_REFRESH_BLOG is checked second and so wins over
        // BACK_TO_HOME when both apply.
        int result = 0;
        if (ArseblogAppPreferences.touchLogoModeIs('H') && logoTouched) {
            result = AppInfo.BACK_TO_HOME;
        }
        if (getRefreshBlog()) {
            result = AppInfo.BACK_TO_REFRESH_BLOG;
        }
        if (result == AppInfo.BACK_TO_REFRESH_BLOG) {
            Toast.makeText(getBaseContext(), "New Blog Detected, Refreshing",
                    Toast.LENGTH_LONG).show();
        }
        // Unbinding before finish stops service replies from reaching a finishing activity. Later
        // unbind calls from onPause and onDestroy then do nothing.
        doUnbindService();
        setResult(result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The two items get no ids, so onOptionsItemSelected tells them apart by comparing titles
        // with these same strings.
        MenuItem mi = menu.add(getString(R.string.ic_refresh));
        mi.setIcon(R.drawable.ic_menu_refresh);
        mi.setAlphabeticShortcut('R');
        mi = menu.add(getString(R.string.delete));
        mi.setIcon(R.drawable.ic_menu_delete);
        mi.setAlphabeticShortcut('D');
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.ic_refresh))) {
            performUpdating();
        }
        if (item.getTitle().equals(getString(R.string.delete))) {
            clearBlog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the feed's stored content in the background, then on the UI thread resets the refresh
     * UI and confirms with a toast.
     */
    private class DeleteDataTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... args)

        {
            // Comment feeds (COMMENT_FEED_OFFSET and above) are deleted outright. Lower ids have
            // their items marked unused and removed in one transaction. Runs off the UI thread.
            if (feed.feedId >= AppInfo.COMMENT_FEED_OFFSET) {
                RSSDB.getInstance(getBaseContext()).deleteFeed(feed.feedId);
            } else {
                // Items are marked unused before they are deleted. Both steps share one
                // transaction, and setTransactionSuccessful is called only after both have
                // returned.
                RSSDB.getInstance(getBaseContext()).startTransaction();
                RSSDB.getInstance(getBaseContext()).markAllUnused(feed.feedId);
                RSSDB.getInstance(getBaseContext()).DeleteUnused(feed.feedId);
                RSSDB.getInstance(getBaseContext()).setTransactionSuccessful();
                RSSDB.getInstance(getBaseContext()).endTransaction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onRefreshComplete();
            Toast.makeText(getBaseContext(), "content cleared",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation first. Only "Yes" starts DeleteDataTask, and "No" just closes the
     * dialog.
     */
    private void clearBlog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteDataTask().execute();
            }
        };
        new AlertDialog.Builder(RefreshableActivity.this)
                .setMessage("Do you want to clear this content? (it can take a long time)")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", null)
                .show();
    }

    @Override
	public void setAppTheme(int feedId) {
		super.setAppTheme(feedId);
	}

}
