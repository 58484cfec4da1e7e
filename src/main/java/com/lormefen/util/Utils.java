package com.lormefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lormefen.aaps_2012.R;
import com.lormefen.swiftnav.activities.VenueMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	//check whether or not database file exists
	//for the free version, this is SWIFTNAV.db
	//and for premium, it is PREMIUM.db
	public static boolean dataBaseExists() {
		File dbFile = new File("/data/data/com.lormefen.aaps_2012/databases/swiftnav.db");
		return dbFile.exists();	
	}
	
	public static boolean premDataBaseExists() {
		File dbFile = new File("/data/data/com.lormefen.aaps_2012/databases/premium.db");
		return dbFile.exists();	
	}
	
	//copies database from the assets into the app's databases folder
	//the premium database is split into numbered pieces (name.001, name.002, ...)
	//which are joined into one output file
	public static boolean copyDatabaseFile(Context ctx, boolean premium) {
		boolean copied = false;
		try {
			AssetManager am = ctx.getAssets();
			InputStream in;
			OutputStream out;
			String filename = null;
			int parts = 1;
			if (premium) {
				parts = 5;
				filename = "premium.db";
				// FileOutputStream truncates any existing file. The databases folder must already
				// exist, or this throws FileNotFoundException, which is only logged.
				out = new FileOutputStream(new File("/data/data/com.lormefen.aaps_2012/"+"databases/"+"premium.db"));
			} else {
				filename = "swiftnav.db";
				out = new FileOutputStream(new File("/data/data/com.lormefen.aaps_2012/"+"databases/"+"swiftnav.db"));
			}
			//single file, not split
			if (parts == 1) {
				in = am.open(filename);
				//if both have objects
				if ((in != null) && (out != null)) {
					//create a buffer and read all of the input file
					byte[] buffer = new byte[1024];
					while (true) {
						int lenIn = in.read(buffer);
						if (lenIn <= 0) {
							break;
						}
						//write that buffer to the output file
						out.write(buffer, 0, lenIn);
					}
					in.close();
					out.close();
				}
			} else if (parts > 1) {
				byte[] buffer = new byte[1024];
				//create a buffer for copy
				int index = 1;
				
				while (index <= parts) {
					// Pieces are appended in order .001 to .005, so "premium.db.003" is the third.
					// A changed order or count changes the joined file. Locale.US keeps the digits
					// ASCII.
					String partName = String.format(Locale.US, "%s.%03d", filename, index);
					Log.d("AAPS2012", "copying database piece " + partName);
					in = am.open(partName);
					while (true) {
						int lenIn = 0;
						
						//read part then write to output
						if ((lenIn = in.read(buffer)) == -1)
							break;  //no more in input stream
						else
							out.write(buffer, 0, lenIn);
						
					}
					in.close();
					//move on to next file
					index++;
				}
				out.close();
			}
			copied = true;
		} catch(FileNotFoundException fnex) {
			Log.e("AAPS2012", "file not found: " + fnex.getMessage());
		} catch(IOException ioex) {
			Log.e("AAPS2012", "error while copying dataabse: " + ioex.getMessage());
		}
		
		// A copy that failed part-way is deleted, so the result tells whether this database was
		// copied whole.
		if (!copied) {
			new File("/data/data/com.lormefen.aaps_2012/databases/" + (premium ? "premium.db" : "swiftnav.db")).delete();
		}
		return premium ? premDataBaseExists() : dataBaseExists();		
	}
	
	//write string data into file from private app space
	//return success as boolean
	public static boolean writeStringToFile(Context ctx, 
											String filename, 
											String data) {
		//make sure file is deleted
		ctx.deleteFile(filename);
		// Deleting first means the file holds only the new data, which is encoded in the platform
		// default charset.
		boolean success = false;
		//check whether or not we were able to
		//create the file we want to ouput to
		try {
			//open file
			FileOutputStream fosb = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			//write bytes
			fosb.write(data.getBytes());
			//close file
			fosb.close();
			// Reached only after both write and close succeed.
			success = true;
		} catch (FileNotFoundException e) {
			Log.e("AAPS2012", "temp file not found: "+filename);	
		} catch (java.io.IOException ex) {
			Log.e("AAPS2012", "temp file IOException");
		}
		return success;
	}
	
	//determine whether or not it is time to get updated data from the server
	public static boolean updateTimeHasCome(Context ctx, String dataType, long timeout) {
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		long lastTimestamp = settings.getLong(dataType, 0);
		// timeout is in seconds: 3600 makes this true once more than 3,600,000 ms have passed
		// since the saved time. A stored 0 always forces an update; that is the value when nothing
		// was saved or after resetUpdateTime.
		if ((lastTimestamp == 0) || (lastTimestamp + (timeout * 1000) < System.currentTimeMillis())) {
			return true;
		} else {
			return false;
		}
	}
	
	//save update time
	public static void saveUpdateTime(Context ctx, String dataType) {
		if (dataType != null) {
			SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(dataType, System.currentTimeMillis());
			if (!editor.commit()) {
				Log.e("AAPS2012", "error in Utils.saveUpdateTime for "+dataType);
			}
		}
	}
	
	//clear update time
	public static void resetUpdateTime(Context ctx,  String dataType) {
		if (dataType != null) {
			SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(dataType, 0);
			if (!editor.commit()) {
				Log.e("AAPS2012", "error in Utils.resetUpdateTime for "+dataType);
			}
		}
	}
	
	//get last update time
	public static long getLastUpdateTime(Context ctx, String dataType) {
		SharedPreferences settings = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		long result =  settings.getLong(dataType, 0);
		// 0 means the time was never saved or was reset, so it is logged as missing.
		if (result == 0L) Log.e("AAPS2012", "no saved timestamp for "+dataType);
		return result;
	}
	
	//return true if there is a network connection
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		// A connection still being set up also counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	//convert inputStream to String object
	public static String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is), 1024);

        // Read response until the end
        while ((line = rd.readLine()) != null) { 
            // Every line gets "\n", including the last, so line endings become "\n" and the result
            // always ends with one. Empty input gives "". Closing the reader also closes the given
            // stream.
            total.append(line + "\n"); 
        }
        //read in everything and close the reader
        rd.close();

        // Return full string
        return total.toString();
    }
	
	//take from server timestamp and convert to readable time
	public static String toSessionTime(long lastTimestamp) {
		String result;
		if (lastTimestamp <= 0) {
			result = "unknown time";
		} else {
			//get the date from the timestamp
			Date sessionDate = new Date(lastTimestamp);
			//find the timezone offset from UTC for the current date and convert
			//the hour of the output to adjust
			TimeZone thisZone = TimeZone.getDefault();
			// Integer division drops part-hour offsets: a +5:30 zone gives 19,800,000 / 3,600,000
			// = 5. Daylight time adds exactly one hour.
			int hourOffset = thisZone.getRawOffset()/3600000;
			if (thisZone.inDaylightTime(sessionDate)) {
				hourOffset++;
			}
			//use this calendar as a temp convert variable
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			//set the calendar day, adjust hours
			cal.set(sessionDate.getYear() + 1900, sessionDate.getMonth(), 
					sessionDate.getDate(), sessionDate.getHours() - hourOffset, sessionDate.getMinutes(), 0);
			//get convert format and apply UTC timezone
			DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			//and return
			result = timeFormat.format(cal.getTime());
		}
		return result;
	}

	//turns long date into string that server can understand 
	//format= yyyy-MM-dd'T'kk:mm:00Z, seconds are always 00
	public static String toServerDate(long lastTimestamp) {
		String result;
		//default date if there is no timestamp
		if (lastTimestamp <= 0) {
			// Every timestamp of 0 or below maps to this one fixed date.
			result = "2009-01-01T08:05:00Z";
		} else {
			Calendar sessionDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			sessionDate.setTimeInMillis(lastTimestamp);
			// The fields are rendered in UTC, which the literal "00Z" names.
			result = android.text.format.DateFormat.format("yyyy-MM-dd'T'kk:mm:'00Z'", sessionDate).toString();
		}
		return result;
	}
	
	//takes server date string and returns
	//timestamp in long format (msec since Jan 1 1970)
	public static long fromServerDate(String s, DateFormat df) {
		long timestamp = 0L;
		// A null string throws here. An empty or unparseable string returns 0, the same value as
		// "no timestamp".
		if (s.length() != 0) {
			try {
				//parse the server date as UTC
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				timestamp = df.parse(s).getTime();
			} catch (ParseException e) {
				Log.e("AAPS2012", "fromServerDate() parse error: "+e.getMessage());
			}
		}
		return timestamp;
	}
	
	//take from server timestamp and convert to readable date
	public static String toEventDate(long lastTimestamp, boolean addTime) {
		String result;
		if (lastTimestamp <= 0) {
			result = "Unknown";
		} else {
			//get the date from the timestamp
			Date sessionDate = new Date(lastTimestamp);
			//build a UTC calendar for the day after the local date
			//and format it in UTC
			if (addTime) {
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.set(sessionDate.getYear() + 1900, sessionDate.getMonth(), 
						sessionDate.getDate() + 1, sessionDate.getHours(), sessionDate.getMinutes(), 0);
				DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				//now format to output date
				result = dateFormat.format(cal.getTime());
			} else {
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.set(sessionDate.getYear() + 1900, sessionDate.getMonth(), 
						sessionDate.getDate() + 1, 0, 0, 1);
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				result = dateFormat.format(cal.getTime());
			}
		}
		return result;
	}
	
	//take from server timestamp and convert to short day name
	public static String toEventDay(long lastTimestamp) {
		String result;
		if (lastTimestamp <= 0) {
			result = "Unknown";
		} else {
			//get the date from the timestamp
			Date sessionDate = new Date(lastTimestamp);
			//build a UTC calendar for the day after the local date
			//and format it in UTC
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.set(sessionDate.getYear() + 1900, sessionDate.getMonth(), 
						sessionDate.getDate() + 1, 0, 0, 1);
			DateFormat dateFormat = new SimpleDateFormat("EEE");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = dateFormat.format(cal.getTime());
		}
		return result;
	}	
	
	//creates a readable date for headers
	public static String toSessionHeaderDate(long lastTimestamp) {
		String result;
		if (lastTimestamp <= 0) {
			result = "Unknown";
		} else {
			//get the date from the timestamp
			Date sessionDate = new Date(lastTimestamp);
			//build a UTC calendar for the day after the local date
			//and format it in UTC
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// This gives the same output as toEventDate with addTime false.
			cal.set(sessionDate.getYear() + 1900, sessionDate.getMonth(), 
						sessionDate.getDate() + 1, 0, 0, 1);
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			result = dateFormat.format(cal.getTime());
		}
		return result;
	}
	
	//parse yyyy-MM-dd date string to get date object
	public static Date parseEventDate(String eventDate) {
		String[] dateArray = eventDate.split("-");
		Date result = null;
		// Any string that does not split into exactly three parts yields null.
		if (dateArray.length == 3) {
			Calendar cal = new GregorianCalendar(
					Integer.parseInt(dateArray[0]), 
					Integer.parseInt(dateArray[1]) - 1, 
					Integer.parseInt(dateArray[2]));
			result = cal.getTime();
		}
		return result;
	}
	
	//return timestamp from yyyy-MM-dd string
	public static long parseEventDateToTimestamp(String eventDate, boolean endOfDay) {
		String[] dateArray = eventDate.split("-");
		long result = 0;
		// Any string that does not split into exactly three parts returns 0.
		if (dateArray.length == 3) {
			Calendar cal = null;
			if (endOfDay) {
				// endOfDay gives 23:59:00, so the last minute of the day lies after the returned
				// time.
				cal = new GregorianCalendar(
						Integer.parseInt(dateArray[0]),
						Integer.parseInt(dateArray[1]) - 1,
						Integer.parseInt(dateArray[2]),
						23,
						59,
						0);
			} else {			
				cal = new GregorianCalendar(
						Integer.parseInt(dateArray[0]),
						Integer.parseInt(dateArray[1]) - 1,
						Integer.parseInt(dateArray[2]));
			}
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = cal.getTimeInMillis();
		}
		return result;
	}

	//turns a twitter date into a relative time, null if it cannot be parsed
	public static String parseTwitterDate(String dateString) {
		// No locale is given, so day and month names are parsed in the device's default locale.
		// Any failure, including a null argument, ends in the catch and returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ");
		dateFormat.setLenient(false);
		
		try {
			Date timeDate = dateFormat.parse(dateString);
			Date currentDate = new Date();
			Long timeDifference = currentDate.getTime() - timeDate.getTime();
			
			int sec = 1000,
			min = sec*60,
			hour = min*60,
			day = hour*24;
			
			
			// A timestamp in the future gives a negative difference, so it also reads as "right
			// now".
			if (timeDifference < 7000) {
				return "right now";
			} else if (timeDifference < min) {
				int time = (int) Math.floor(timeDifference/sec);
				return time+" seconds ago";
			} else if (timeDifference < (120000)) {
				return "about 1 minute ago";
			} else if (timeDifference < hour) {
				int time = (int) Math.floor(timeDifference/min);
				return time+" minutes ago";
			} else if (timeDifference < 7200000) {
				return "about 1 hour ago";
			} else if (timeDifference < day) {
				int time = (int) Math.floor(timeDifference/hour);
				return time+" hours ago";
			} else if (timeDifference > day && timeDifference < (day*2)) {
				return "yesterday";
			} 
			// day * 365L must stay long: 86,400,000 × 365 = 31,536,000,000, which is past the int
			// maximum of 2,147,483,647.
			if (timeDifference < (day*365L)) {
				int time = (int) Math.floor(timeDifference/day);
				return time+" days ago";
			} 
			else {
		      	return "over a year ago";
			}
		} catch (Exception e) {
	            return null;
	     }
	}
	
	//returns content wrapped in html to fit screen for div
	public static String webViewContent(String content, String filename) {
		// content and filename are inserted verbatim, so content is taken as raw HTML.
		return "<html><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"/>\n"
				+"<link href=\"file:///android_asset/css/"
				+ filename + "\" rel=\"stylesheet\" type=\"text/css\" /></head><body>"
				+ content +
				"</body></html>";
	}
	
	//send page view to google analytics if possible
	public static void trackPageViews(String pageUrl) {
		try {
			// Analytics exceptions are swallowed so that tracking never breaks the caller.
			GoogleAnalyticsTracker.getInstance().trackPageView(pageUrl);
		} catch (Exception ex) {
			
		}
	}

	//send event to google analytics if possible
	public static void trackEvents(String category, String action, String label) {
		try {
			// -1 is passed as the event value.
			GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, -1);
		} catch (Exception ex) { 
			
		}
	} 
	
	//get token and secret from prefs
	//or null if either is missing
	public static HashMap<String, String> getTwitterToken (Context ctx) {
		HashMap<String, String> result = null;
		SharedPreferences prefs = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		String token = prefs.getString("twitterToken", null);
		String secret = prefs.getString("twitterSecret", null);
		// Both values must be present; one alone yields null.
		if ((token != null) && (secret != null)) {
			result = new HashMap<String, String>();
			result.put("token", token);
			result.put("secret", secret);
		}
		return result;
	}
	
	//get token and secret from prefs
	//or null if either is missing
	public static HashMap<String, String> getLinkedinToken (Context ctx) {
		HashMap<String, String> result = null;
		SharedPreferences prefs = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		String token = prefs.getString("linkedinToken", null);
		String secret = prefs.getString("linkedinSecret", null);
		if ((token != null) && (secret != null)) {
			result = new HashMap<String, String>();
			result.put("token", token);
			result.put("secret", secret);
		}
		return result;
	}
	
	//save token and secret
	public static boolean saveTwitterToken(Context ctx, HashMap<String, String> tokenSet) {
		SharedPreferences fp = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		SharedPreferences.Editor e = fp.edit();
		// A missing key puts null, which Android treats as removal, so the getter then returns
		// null for the pair.
		e.putString("twitterToken", tokenSet.get("token"));
		e.putString("twitterSecret", tokenSet.get("secret"));
		return e.commit();
	}
	
	//save token and secret
	public static boolean saveLinkedinToken(Context ctx, HashMap<String, String> tokenSet) {
		SharedPreferences fp = ctx.getSharedPreferences("aaps_2012_prefs", 0);
		SharedPreferences.Editor e = fp.edit();
		e.putString("linkedinToken", tokenSet.get("token"));
		e.putString("linkedinSecret", tokenSet.get("secret"));
		return e.commit();
	}
	
	//return the url in the string, or null if there is none
	public static String findUrlInString(String desc) {
		String result = null;
		// A null desc throws; an empty one returns null.
		if (desc.length() > 0) {  
			int start = desc.indexOf("http://");
			int end;
			if (start < 0) {
				start = desc.indexOf("www");
				if (start >= 0) {
					end = desc.indexOf(" ", start + 8);
					if (end < 0) {
						result = desc.substring(start);
					} else {
						result = desc.substring(start, end);
					}
				}
			} else {
				end = desc.indexOf(" ", start + 8);
				if (end < 0) {
					result = desc.substring(start);
				} else {
					result = desc.substring(start, end);
				}
			}
		}
		return result;
	}
	
	//true if email
	public static boolean findEmailInString(String address) {
		
		String regex = ".+@.+\\.[a-z]+";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(address);
		return m.matches();
		
	}
	
	//display location in the venue map
	public static void showVenueLocation(Activity ctx, int floor, int mapX, int mapY) {
		//want to launch the venue map with pin coordinates
		Intent venueMapSelector = new Intent(ctx, VenueMap.class);
		
		//set data
		venueMapSelector.setData(Uri.parse(
				"content://venue/view_pin?floor="+floor+"&x="+mapX+"&y="+mapY));
		//call intent
		ctx.startActivity(venueMapSelector);
		//and finish this activity
		ctx.finish();
	}
	
	//sees if an app is installed
	public static boolean isAppInstalled(Activity ctx, String appToFind) {
	    PackageManager pm = ctx.getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(appToFind, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       // Only a missing package gives false.
	       installed = false;
	    }
	    return installed;
	}

	public static boolean floatApproxEqual(float f1, float f2) {
        if (f1 == 0) {
                return Math.abs(f2) <= 1e-7;
        } else if (f2 == 0) {
                return Math.abs(f1) <= 1e-7;
        } else {
                // The relative tolerance of 1e-7 is below the float spacing at 1.0 (about
                // 1.19e-7), so 1.0f and the next float above it compare unequal. The zero branches
                // keep the divisor nonzero. Any NaN gives false.
                return (Math.abs(f1-f2) / Math.max(Math.abs(f1), Math.abs(f2))) <= 1e-7;
        }
	}  
	
	//creates the dialog if offline shows
	public static Dialog createOfflineDialog(final Context caller) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
	        builder.setTitle(caller.getString(R.string.dialog_offline_title));
	        builder.setMessage(caller.getString(R.string.dialog_offline_msg))
	        	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	                	// OK only cancels the dialog and triggers nothing else.
	                	dialog.cancel();
	               }
	        	});
	        return builder.create();
	}

}
