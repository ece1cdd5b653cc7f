/*
 * Holds one feed article's fields and converts its pubDate between several date string patterns.
 * pubDate is kept in the TWITTER_DATE pattern, and niceDate, niceDateD and niceDateMMM derive
 * display strings from it through SimpleDateFormat instances that are built on first use and
 * shared by all instances. arseblogDateToTwitter converts into that pattern and getYYYYMMDDHHMMSS
 * converts out of it. Parse exceptions inside these helpers are caught and turned into a marker
 * string, null, zero or a fixed default. setNiceDates must run after pubDate is set, and blank
 * resets most fields so an instance can be refilled.
 */
package com.caldalia.arseblog;

import android.content.Context;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** An article, plus a variety of methods for converting date related things */
class Article
{
   /**
    * Both default to zero; ArticleView passes them to markArticleRead and derives a comment feed
    * id from articleId.
    */
   public int feedId=0, articleId=0;
   public String title = null;
   public URL url = null;
   /**
    * pubDate is expected in the TWITTER_DATE pattern, because every parse here except the one in
    * arseblogDateToTwitter uses that format.
    */
   public String pubDate = null, article = null, textOnly=null, guid;
   public String commentURL;
   public String category, author;
   public int commentCount;
   public String commentIdx,
         sortidx;
   public int unread=0;
   public boolean thumbExists;
   public int primaryImage=0;
   public int keep,inUse;
   /**
    * Each is created lazily by its getter below, made lenient and given Locale.ENGLISH, so English
    * day and month names parse and print whatever the device language.
    */
   private static SimpleDateFormat niceDateFormat, twitterDateFormat, arseblogDateFormat, niceDateFormatMMM, niceDateFormatD, yyyymmddDateFormat;
   
   private static final String
      ARSEBLOG_DATE = "HH.mm | MMM d, yyyy",
      TWITTER_DATE = "EEE, dd MMM yyyy HH:mm:ss ZZZZZ",
      NICE_DATE = "EEE, dd MMM HH:mm",
      NICE_DATE_MMM = "MMM",
      NICE_DATE_D = "d",
      YYYYMMDD_DATE = "yyyyMMddHHmmss";
   
   /**
    * guid is not reset here, and commentIdx and sortidx become empty strings rather than null.
    */
   public void blank()
   {
      articleId = 0;
      feedId=0;
      title = null;
      url = null;
      pubDate = null;
      article = null;
      textOnly = null;
      keep = 0;
      inUse = 0;
      commentURL = null;
      category =null;
      author =null;
      unread = 0;
      thumbExists = false;
      primaryImage = 0;
      commentIdx = "";
      commentCount = 0;
      sortidx="";
      niceDate = null;
      niceDateD = null;
      niceDateMMM = null;
   }
   
   public String niceDate;
   public String niceDateD, niceDateMMM;
   
   /**
    * Each display string is parsed from pubDate, so pubDate must be filled first; for a null or
    * malformed pubDate, niceDateD and niceDateMMM get a "??" marker instead of an exception.
    */
   public void setNiceDates(Context ctx)
   {
      niceDateD = niceDateD(ctx, pubDate);
      niceDateMMM = niceDateMMM(ctx, pubDate);
      niceDate = niceDate(ctx, pubDate);
   }
   
   public static String niceDate(Context ctx, String d)
   {
      String nice;
      // With relative time on, the parsed timestamp (zero when unparsable) goes to DateTimeUtils;
      // otherwise the date is reprinted as NICE_DATE in the device's default zone, dropping the
      // year and seconds.
      if (ArseblogAppPreferences.relativeTime)
      {
         DateTimeUtils dtu = DateTimeUtils.getInstance(ctx);
         nice = dtu.getTimeDiffString(Article.getTimestampFromTwitter(d));
      }
      else
      {
         try
         {
            Date D = Article.getTwitterSimpleDateFormat().parse(d);
            nice = Article.getNiceSimpleDateFormat().format(D);
         }
         catch (Exception e)
         {
            // The marker carries both the raw input and the exception text, so a bad date shows on
            // screen instead of failing silently.
            nice = "??"+d+", "+e.toString();
         }
      }
      return nice;
   }
   
   public static String niceDateD(Context ctx, String d)
   {
      String nice;
      try
      {
         Date D = Article.getTwitterSimpleDateFormat().parse(d);
         // The "d" pattern gives the day of month with no leading zero, so a date on the 5th gives
         // "5" and on the 15th gives "15".
         nice = Article.getNiceSimpleDateDFormat().format(D);
      }
      catch (Exception e)
      {
         nice = "??"+d+", "+e.toString();
      }
      return nice;
   }
   public static String niceDateMMM(Context ctx, String d)
   {
      String nice;
      try
      {
         Date D = Article.getTwitterSimpleDateFormat().parse(d);
         // The "MMM" pattern with Locale.ENGLISH gives a three-letter English month abbreviation.
         nice = Article.getNiceSimpleDateMMMFormat().format(D);
      }
      catch (Exception e)
      {
         nice = "??"+d+", "+e.toString();
      }
      return nice;
   }
   
   /** Date format for "tues, 16 april 15:23" format */
   public static SimpleDateFormat getNiceSimpleDateFormat()
   {
      if (niceDateFormat == null)
      {
         niceDateFormat = new SimpleDateFormat(NICE_DATE, Locale.ENGLISH);
         niceDateFormat.setLenient(true);
      }
      return niceDateFormat;
   }

   /** Date format for "d" format */
   public static SimpleDateFormat getNiceSimpleDateDFormat()
   {
      if (niceDateFormatD == null)
      {
         niceDateFormatD = new SimpleDateFormat(NICE_DATE_D, Locale.ENGLISH);
         niceDateFormatD.setLenient(true);
      }
      return niceDateFormatD;
   }

   /** Date format for "MMM" format */
   public static SimpleDateFormat getNiceSimpleDateMMMFormat()
   {
      if (niceDateFormatMMM == null)
      {
         niceDateFormatMMM = new SimpleDateFormat(NICE_DATE_MMM, Locale.ENGLISH);
         niceDateFormatMMM.setLenient(true);
      }
      return niceDateFormatMMM;
   }
   
   /** Date format for "Mon, 01 Dec 2008 17:03:31 +0000" format */
   public static SimpleDateFormat getTwitterSimpleDateFormat() 
   {
      if (twitterDateFormat == null)
      {
         twitterDateFormat = new SimpleDateFormat(TWITTER_DATE, Locale.ENGLISH);
         twitterDateFormat.setLenient(true);
      }
      return twitterDateFormat;
   }

   /** Date format for "23.15 | Apr 15, 2011" format */
   public static SimpleDateFormat getArseblogSimpleDateFormat()
   {
      if (arseblogDateFormat == null)
      {
         arseblogDateFormat = new SimpleDateFormat(ARSEBLOG_DATE, Locale.ENGLISH);
         // The arseblog pattern has no zone field, so parsed times are read as London local time
         // instead of the device zone.
         arseblogDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
         arseblogDateFormat.setLenient(true);
      }
      return arseblogDateFormat;
   }
   
   /** Date format for "20110518200005" format */
   public static SimpleDateFormat getYYYYMMDDSimpleDateFormat()
   {
      if (yyyymmddDateFormat == null)
      {
         yyyymmddDateFormat = new SimpleDateFormat(YYYYMMDD_DATE, Locale.ENGLISH);
         // Output in this pattern is London local time, so the same instant gives the same string
         // on any device.
         yyyymmddDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
         yyyymmddDateFormat.setLenient(true);
      }
      return yyyymmddDateFormat;
   }
   
   public static Date parseTwitterDate(String date)
   {
      Date d = null;
      try
      {
         // A null or unparsable date is caught and null is returned, so callers must check for
         // null.
         d = getTwitterSimpleDateFormat().parse(date);
      }
      catch (Exception e)
      {
      }
      return d;
   }

   public static long getTimestampFromTwitter(String date)
   {
      Date d = parseTwitterDate(date);
      // Zero on failure is the same value as the epoch, so a bad date sorts as the oldest
      // possible.
      return (d == null) ? 0 : d.getTime();
   }
   
   /** convert twitter date into yyyyMMddhhmmss format*/
   public static String getYYYYMMDDHHMMSS(String date)
   {
      String yyyymmddhhmmss;
      try
      {
         // Parses TWITTER_DATE and reprints as 14 digits in London time; fixed-width year-first
         // digits compare in time order as plain strings.
         yyyymmddhhmmss = Article.getYYYYMMDDSimpleDateFormat().format(Article.getTwitterSimpleDateFormat().parse(date));
      }
      catch (Exception e)
      {
         Helper.logE("failed to convert date "+date,e);
         // Failures are logged and a fixed 14-digit fallback is used, so the result keeps the same
         // length and still sorts.
         yyyymmddhhmmss = "19700101000000";
      }
      return yyyymmddhhmmss;
   }

   public static String arseblogDateToTwitter(String date)
   {
      // The fallback is already in the TWITTER_DATE pattern, so whatever parses this result later
      // will still succeed.
      String twitter = "Mon, 01 Jan 1970 00:00:00 +0000";
      try
      {
         // The London time is reprinted with twitterDateFormat, which has no zone set, so the
         // output is in the device zone with its numeric offset.
         twitter = Article.getTwitterSimpleDateFormat().format(Article.getArseblogSimpleDateFormat().parse(date));
      }
      catch (Exception e)
      {
      }
      return twitter;
   }
}
