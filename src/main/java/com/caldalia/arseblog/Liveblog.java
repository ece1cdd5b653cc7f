/*
 * Shows a live match commentary feed. On resume it downloads a web page on a background task and
 * pulls the teams, kick-off, score, past entries and a channel id out of the HTML with regular
 * expressions. It then subscribes to that channel for new entries. Live messages arrive on a
 * worker thread and are posted as JSON text to a Handler, which parses them on the UI thread and
 * puts them at the top of the list. Entries live in a static Vector that the static list adapter
 * reads directly, and the score line follows the newest entry.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pubnub.Pubnub;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Liveblog extends BaseActivity {

	/**
	 * Intent extra keys written by launchMe.
	 */
	private static final String KEY_COMP = "COMP";
	private static final String KEY_KO = "KO";
	private static final String KEY_AWAY = "AWAY";
	private static final String KEY_HOME = "HOME";
	private static final String KEY_BLOGID = "BLOGID";
	
	/**
	 * One feed entry; the constructor turns the raw minute label into a short display form and
	 * parses the text as HTML.
	 */
	class Comment {
		Spanned text;
		String minutes;
		String score;
		
		public Comment(String minutesValue, String text, String scoreValue) {
			this.minutes = minutesValue;
			this.score = scoreValue; 
			
			// Spaces and hyphens are stripped and case is folded before matching, so "Pre-match",
			// "pre match" and "PREMATCH" all compare equal.
			String compMin = minutes.replaceAll(" ","").replaceAll( "-","" ).toUpperCase();
			String newMinutes = null;
			if( compMin.compareTo( "PREMATCH" ) == 0 )
				newMinutes = "";
			if( compMin.compareTo( "FULLTIME" ) == 0 )
				newMinutes = "FT";
			if( compMin.compareTo( "HALFTIME" ) == 0 )
				newMinutes = "HT";
			if( minutes.toUpperCase().endsWith( " TEAM" ) )
				newMinutes = "team";			
			// Stoppage time keeps only the added part, so "45+2" becomes "+2". When several checks
			// match, the later one wins.
			if( compMin.startsWith( "45+" ) || compMin.startsWith( "90+" ) )
				newMinutes = compMin.substring( 2 );
			// A recognised label replaces minutes. Otherwise a label that is not only digits and
			// '+' is moved into the text, so label "Goal" with text "Wow" gives text "Goal: Wow"
			// and an empty minute. An empty label passes validTime and stays empty.
			if( newMinutes != null )
				minutes = newMinutes;
			else if( validTime( minutes ) == false )
			{
				text = minutes +": "+text;
				minutes = "";
			}
					
			
			// Uses the text parameter, possibly prefixed above, and renders it as HTML so links
			// and markup show in the row.
			this.text = Html.fromHtml( text );
		}
		
	}
	/**
	 * Static so that the static EfficientAdapter can read it. Index 0 is the newest entry and
	 * supplies the score line.
	 */
	static Vector<Comment> commentaryData;
	
	public String channelId;
	
	ListView commentaryList;
	TextView txtScore, txtHome, txtAway;
	AdView adBottom;
	DownloadFile hist;
	private LinearLayout adBottomContainer,emptyLayout;
	private boolean showAds = true;
	/**
	 * Last known emptiness. It starts false, so the first invalidateViews on an empty list still
	 * reveals the empty layout.
	 */
	private boolean empty = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ArseblogAppPreferences.loadPreferences(this);
		Helper.setRotateMode( this, ArseblogAppPreferences.rotateMode);
		
		setContentView(R.layout.liveblog);

		adBottomContainer = (LinearLayout) this.findViewById(R.id.adViewBottom);
		adBottom = new AdView(this, AdSize.BANNER, Helper.getAdId() );
		adBottomContainer.addView(adBottom);
		checkAdVisibility();

		commentaryList = (ListView) this.findViewById(R.id.commentaryList);
		txtScore = (TextView) this.findViewById(R.id.txtScore);
		txtHome = (TextView) this.findViewById(R.id.txtHome);
		txtAway = (TextView) this.findViewById(R.id.txtAway);
		// Recreated on each onCreate with room for 100 entries, growing by 50 at a time.
		commentaryData = new Vector<Comment>(100,50);
		commentaryList.setAdapter(new EfficientAdapter(this));
		
		emptyLayout = (LinearLayout)findViewById( R.id.linEmpty );
		
		Helper.loadAds(adBottom);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		
		// History is downloaded only while no live listener exists and no download is under way.
		// Once listenToPubnub has run, a later resume keeps the current list.
		if( pubList == null && ( hist == null || hist.getStatus() == AsyncTask.Status.FINISHED ) )
		{
			// Cleared first so the downloaded history does not stack on entries from an earlier
			// load.
			commentaryData.clear();
			hist = new DownloadFile();
			hist.execute("http://portal.matchfeed.example/liveblog");
		}	
		
		
	}
	
	private void checkAdVisibility() {
		if (adBottomContainer != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Ads show only in portrait, when the display is taller than wide; a square display
			// hides them.
			showAds = display.getHeight() > display.getWidth();

			if (showAds) {
				adBottomContainer.setVisibility(View.VISIBLE );
			} else {
				adBottomContainer.setVisibility( View.GONE );
			}

		}
	}
	
	/**
	 * True when the label, ignoring spaces, holds only digits and '+', such as "90+3". An empty
	 * label is also true, since no character fails.
	 */
	private boolean validTime( String what )
	{
		what = what.replaceAll( " ","");
	
		boolean valid = true;
		for( int i = 0; i < what.length(); i++ )
		{
			if( ( what.charAt(i) < '0' || what.charAt(i) > '9' ) && what.charAt(i) != '+' )
				valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Parses a minutes/text/score message and inserts it at the top. A message missing any of the
	 * three keys is dropped silently. Passing false for invalidate adds the entry without
	 * redrawing.
	 */
	public void showCommentary( JSONObject jobj, boolean invalidate )
	{
		try {
			Comment comm = new Comment( jobj.getString("minutes"), jobj.getString("text"), jobj.getString("score") );			
			commentaryData.add(0, comm);		
			if( invalidate )
				invalidateViews();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Copies the newest entry's score to the score line and redraws the list. The empty layout is
	 * only toggled when emptiness actually changes.
	 */
	private void invalidateViews()
	{
		boolean newEmpty = true;
		if( commentaryData != null && commentaryData.size() > 0 )
		{
			txtScore.setText( commentaryData.get(0).score );	
			newEmpty = false;
		}
		
		if( empty != newEmpty )
		{
			empty = newEmpty;
			checkEmptiness();
		}		
		
		commentaryList.invalidateViews();
		txtScore.invalidate();
	}

	/**
	 * Non-null from the end of the history load until onDestroy; while it is set, onResume does
	 * not reload.
	 */
	private PubNubListener pubList;
	/**
	 * Starts the live listener on the given channel; it is called once the history has loaded.
	 */
	private void listenToPubnub( String subChannelId )
	{
		channelId = subChannelId;
		pubList = new PubNubListener(subChannelId);
		pubList.execute(new String[] { subChannelId });
		
	}
	
	/**
	 * Starts this activity with the match details packed as Intent extras under the KEY_
	 * constants.
	 */
	public static void launchMe( Context ctx, String home, String away, String competition, String ko, String blogid )
	{
		Intent i = new Intent( ctx, Liveblog.class );
		i.putExtra(KEY_HOME, home );
		i.putExtra(KEY_AWAY, away );
		i.putExtra(KEY_KO, ko );
		i.putExtra(KEY_COMP, competition );
		i.putExtra( KEY_BLOGID, blogid );
		
		ctx.startActivity( i );
	}
	

	/**
	 * Fetches the page on a worker thread, then on the UI thread fills in the header and history
	 * before starting the live listener.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		private boolean running;

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected String doInBackground(String... pUrl) {
			String s = null;
			try {
				URL url = new URL(pUrl[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.getContentLength();

				// Reads in 20 KB chunks into pageData, which grows by one chunk's length whenever
				// the next chunk would overflow it. For example, with 15000 bytes held and 10000
				// more read, 25000 exceeds 20480, so the buffer grows to 40960.
				byte[] pageData = new byte[20 * 1024];
				byte[] readBuffer = new byte[pageData.length];
				BufferedInputStream istream = new BufferedInputStream(connection.getInputStream());
				int bytesRead = 0;
				int offset = 0;
				while (bytesRead != -1) {
					bytesRead = istream.read(readBuffer, 0, readBuffer.length);
					if (bytesRead != -1) {
						if ((bytesRead + offset) > pageData.length) {
							byte[] newbuffer = new byte[pageData.length + readBuffer.length];
							System.arraycopy(pageData, 0, newbuffer, 0, pageData.length);
							pageData = newbuffer;
						}

						for (int i = 0; i < bytesRead; i++) {
							pageData[i + offset] = readBuffer[i];
						}

						offset += bytesRead;
					}
				}
				istream.close();
				connection.disconnect();

				// Trims to the bytes actually read and decodes them with the platform default
				// charset.
				byte[] newbuffer = new byte[offset];
				System.arraycopy(pageData, 0, newbuffer, 0, offset);
				s = new String(newbuffer);

			} catch (IOException e) {
			}

			// Null after any IOException. onPostExecute then does nothing, so the loading layout
			// stays shown.
			return s;
		}

		@Override
		protected void onPostExecute(String result) {

			if( result != null )
			{
				// Defaults used when the header pattern finds nothing.
				String home = "unknown";
				String away = "unknown";
				String score = "";
				String ko = "";
				String subChannelId = "";
				
				Pattern patternChannel = Pattern.compile( "channel\\s*:\\s*['\"]([0-9a-f]*)[\"']" );
				
				Pattern patternHistory = Pattern.compile( "<p><b>([^<]*)</b> - (.*)</p>" );
				Pattern patternTeams = Pattern.compile( "<div class=\"liveblog-updates-header\">\\s*(.*) v (.*)\\s\\((.*)\\)\\s\\(<div class=\"liveblog-event-score\">(.*)</div>\\)" );
				
				Matcher m2 = patternTeams.matcher( result );
				// Each header match overwrites the previous one, so the last match in the page
				// wins.
				while (m2.find())
				{
					home = m2.group(1);
					away = m2.group(2);
					ko = m2.group(3);
					score = m2.group(4);
				}		
					
				// the channel id is taken from the second match in the page
				m2 = patternChannel.matcher( result );
				// The first match is skipped. With fewer than two matches the id stays empty, and
				// that empty id is still passed to listenToPubnub.
				if (m2.find())
				{
					if( m2.find() )
						subChannelId = m2.group(1);
				}			
				
				// History entries are appended in page order, each carrying the header score.
				// Entries whose label starts with "' + strip" are skipped.
				Matcher m = patternHistory.matcher( result );
				while (m.find()) {   
					if( m.group(1).startsWith( "' + strip" ) == false )
						commentaryData.add( new Comment( m.group(1), m.group(2), score ) );
				}		
				
				txtHome.setText( home );
				txtAway.setText( away );
				// Kick-off text is shown first; invalidateViews below replaces it with the newest
				// entry's score whenever any history was found.
				txtScore.setText( ko );
				
				LinearLayout lay = (LinearLayout)findViewById( R.id.linLoading );
				lay.setVisibility( View.GONE );
				
				// Redraws before the listener starts, so live entries land above the loaded
				// history.
				invalidateViews();
				listenToPubnub(subChannelId);
				running = false;
			}
		}
		
		
		
	}
	
	/**
	 * Created with the activity on the UI thread, so messages sent from the listener thread are
	 * handled there. A message with what set to 99 only redraws; any other carries a JSON string
	 * under "MSG".
	 */
	class RefreshHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 99)
				invalidateViews();
			else {
				JSONObject jobj;
				
				try {
					// Malformed JSON or a missing MSG string is swallowed by the catch below.
					jobj = new JSONObject(msg.getData().getString("MSG") );
					showCommentary( jobj, true );
				}
				catch( Exception e )
				{
					
				}
			}
		}
	};
	RefreshHandler r = new RefreshHandler();
	
	/**
	 * Subscribes to the live channel on a worker thread and forwards each message to the handler
	 * r.
	 */
	class PubNubListener extends AsyncTask<String, Void, Boolean> {

		String channel;
		
	    public PubNubListener( String channel )
	    {
	    	this.channel = channel;
	    }
	    
	    volatile Pubnub pubnub;
	    
	    
	    /**
	     * Volatile because stop runs on the UI thread while doInBackground and the receiver read
	     * it on other threads.
	     */
	    volatile boolean stopping = false;
	    
	    // Before doInBackground has made the client there is nothing to leave yet; it leaves at
	    // once when it sees stopping.
	    public void stop()
	    {
	    	stopping = true;
	    	if( pubnub != null )
	    		pubnub.unsubscribe();
	    }
	    
	    @Override
	    protected Boolean doInBackground(final String... params) {
	        try
	        {
	            pubnub
	           	=
	    	    new Pubnub( null, "YOUR_PUBNUB_SUBSCRIBE_KEY");
	        
	        
        	    // Each message is re-serialised to text and sent to r, so only the UI thread
        	    // touches views. The return value turns false once stopping is set.
        	    class Receiver implements com.pubnub.Callback {
	                
	                @Override
	                public boolean execute( JSONObject message ) {
	                	Message msg = new Message();
	                	Bundle bundle = new Bundle();
	                	bundle.putString("MSG",message.toString());
	                	msg.setData(bundle);
	                	r.sendMessage(msg);
	                	return !stopping;
	                }
	            }
	            
	            Receiver message_receiver = new Receiver();
	            pubnub.subscribe(channel, message_receiver);
	            // Covers a stop that came after pubnub was assigned but before subscribe, when
	            // stop's unsubscribe ran too early to end this subscription.
	            if( stopping )
	            	pubnub.unsubscribe();
	        }
	        catch( Exception e )
	        {
	        	e.printStackTrace();
	        }
	        
	        // The result is ignored, since onPostExecute is empty.
	        return true;
	    }
	    
	
	    @Override
	    protected void onPreExecute() {}

	    @Override    
	    protected void onPostExecute(Boolean result) {}
	}

	/**
	 * Static adapter that reads the outer static commentaryData directly, so it shows additions as
	 * soon as the list is redrawn.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * comments in commentaryData.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return commentaryData == null ? 0 : commentaryData.size();
		}

		/**
		 * Returns the position itself as the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liveblog_row, null);
				holder.text = (TextView) convertView.findViewById(R.id.txtText);
				// Makes links inside the HTML text clickable.
				holder.text.setMovementMethod( LinkMovementMethod.getInstance() );
				holder.minutes = (TextView) convertView.findViewById(R.id.txtTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Positions past the end of the data get a blank row instead of an index error.
			if (position < commentaryData.size() ) {
				Comment comm = commentaryData.get(position);
				holder.text.setText(comm.text);
				holder.minutes.setText(comm.minutes);
			} else {
				holder.text.setText("");
				holder.minutes.setText("");
			}
			return convertView;
		}

		static class ViewHolder {
			TextView text;
			TextView minutes;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A history download still under way is dropped, so it starts no listener.
		if( hist != null )
			hist.cancel(true);
		// stop unsubscribes the live client, and clearing the field drops the reference.
		if( pubList != null )
		{
			pubList.stop();
			pubList = null;
		}	
		
	}
	
	/**
	 * Also resets the empty flag so that it matches what is shown.
	 */
	private void checkEmptiness() {
		if (commentaryData == null || commentaryData.size() == 0 ) {
			emptyLayout.setVisibility(View.VISIBLE);
			empty = true;
		} else {
			empty = false;
			emptyLayout.setVisibility(View.GONE);
		}
	}
}
