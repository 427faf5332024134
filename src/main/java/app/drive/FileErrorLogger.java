/*
 * Collects sync log lines in memory, writes them to a timestamped text file under the app's
 * errorfiles directory, and uploads the filtered files there to a server address read from
 * preferences. Logging calls append "E:" or "V:" lines to messages, and only error lines set
 * hasErrors, which together with uploadMode decides whether uploadErrorFiles writes a new file.
 * Result codes also raise the authFailed and quotaExceeded flags and keep the first forbidden
 * message. A file is removed only after the server's reply confirms it by name, so a failed upload
 * is tried again on the next call.
 */
package app.drive;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import app.files.FileListFilter;
import app.prefs2.ProviderPreferences;
import app.sync.SyncResult;

import logging.AppLogger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.google.api.client.http.HttpResponseException;

public final class FileErrorLogger extends AppLogger
{
	public final ArrayList<String> messages;
	public final String errorDir;
	public boolean hasErrors;
	public final ProviderPreferences prefs;
	public final int uploadMode;

	public final String instId;
	public final String appVersion;
	public final String osVersion;
	public boolean authFailed;
	public boolean quotaExceeded;
	public String forbiddenMessage;

	public FileErrorLogger( Context context, String instId, String osVersion, String appVersion )
	{
		super( 0 );
		this.messages = new ArrayList<>();

		// Ends in a separator so file names can be appended directly; mkdir creates only this last
		// directory level.
		errorDir = context.getFilesDir() + File.separator + "errorfiles" + File.separator;
		File log = new File( errorDir );
		if ( !log.exists() )
		{
			log.mkdir();
		}

		prefs = ProviderPreferences.getInstance( context );

		this.instId = instId;
		this.appVersion = appVersion;
		this.osVersion = osVersion;

		hasErrors = false;
		// 0 writes no log file, 1 writes one only when an error was logged, and 2 always writes
		// one; any other value behaves like 0.
		uploadMode = prefs.getInt( "bemll", 0 );
	}

	@Override
	public void logStackOverflow( StackOverflowError error )
	{
		String stackDump;
		try
		{
			stackDump = error.getMessage();
		}
		catch ( Exception e  )
		{
			try
			{
				stackDump = e.getMessage();
			}
			catch ( Exception e1 )
			{
				e1.printStackTrace();
				stackDump = "";
			}
		}
		logError( "b", "StackOverflowError: " + stackDump );
	}

	@Override
	public void logResultError( String tag, SyncResult<?> result )
	{
		// Codes 1, 2, 10 and 11 are logged as verbose so they do not set hasErrors; code 11, for
		// example, yields a V: line yet still marks authFailed below.
		if ( result.code == 1 || result.code == 2 || result.code == 11 || result.code == 10 )
		{
			logVerbose( tag, result.message + " (" + result.code + ")" );
		}
		else
		{
			logError( tag, result.message + " (" + result.code + ")" );
		}

		if ( result.code == 11 || result.code == 10 )
		{
			authFailed = true;
		}
	}

	@Override
	public void logException( String tag, SyncResult<?> result, Exception e )
	{
		// The labeled block lets each path skip the JSON step with break parse, so json ends up as
		// either the flattened exception text or the HTTP response body.
		String json = "";
		parse:
		{
			try
			{
				if ( !( e instanceof HttpResponseException ) )
				{
					json = e.toString();
					// Collapses every line break style into "; " so the exception stays on one log
					// line.
					json = json.replaceAll( "\\r\\n|\\r|\\n", "; " );
					break parse;
				}
				json = ( (HttpResponseException) e ).getContent();
			}
			catch ( Exception e1 )
			{
				try
				{
					json = e1.getMessage();
				}
				catch ( Exception ignored ) {}
				break parse;
			}
			// only the server's response body is parsed as JSON
			try
			{
				// A body such as {"code":403,"message":"x"} gets " 403 x" appended and, unless a
				// message is already stored, sets forbiddenMessage to "(403) x"; a body that is
				// not a JSON object throws here and is logged unchanged.
				JSONObject obj = new JSONObject( json );
				int code = obj.optInt( "code", 0 );
				String message = obj.optString( "message", "" );
				json = json + " " + code + " " + message;
				if ( code == 403 )
				{
					if ( forbiddenMessage == null || forbiddenMessage.isEmpty() )
					{
						forbiddenMessage = "(" + code + ") " + message;
					}
				}
			}
			catch ( Exception ignored ) {}
		}
		logError( tag, result.message + " (" + result.code + ")" );
		logError( tag, json );

		if ( result.code == 11 || result.code == 10 )
		{
			authFailed = true;
		}
		// Code 314 sets quotaExceeded here; logResultError does not check this code.
		if ( result.code == 314 )
		{
			quotaExceeded = true;
		}
	}

	@Override
	public void logError( String method, String message )
	{
		messages.add( "E: " + method + ": " + message );
		hasErrors = true;
	}

	@Override
	public void logVerbose( String method, String message )
	{
			messages.add( "V: " + method + ": " + message );
	}

	public void uploadErrorFiles()
	{
		String dir = this.errorDir;
		String instId = this.instId;
		String version = this.appVersion;
		String osv = this.osVersion;

		// The file gets up to three header lines (appVersion, osVersion, instId, each skipped when
		// null) followed by every buffered message in order.
		if ( uploadMode == 2 || ( uploadMode == 1 && hasErrors ) )
		{
			Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
			// The name is the current time down to milliseconds with its zone offset, placed
			// directly in errorDir.
			String outFileName = dir + sdf.format( cal.getTime() ) + ".txt";

			BufferedWriter bwout = null;

			try
			{
				File outFile = new File( outFileName );
				bwout = new BufferedWriter( new FileWriter( outFile ) );

				String nl = System.getProperty( "line.separator" );

				if ( version != null )
				{
					bwout.write( "V: " + version );
					bwout.write( nl );
				}
				if ( osv != null )
				{
					bwout.write( "V: " + osv );
					bwout.write( nl );
				}
				if ( instId != null )
				{
					bwout.write( "V: " + instId );
					bwout.write( nl );
				}
				for ( String message : messages )
				{
					bwout.write( message );
					bwout.write( nl );
				}
				bwout.close();
			}
			catch ( Exception e )
			{
				// ignore
			}
			finally
			{
				if ( bwout != null )
				{
					try
					{
						bwout.close();
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Uploading runs even when no new file was written, so files left from earlier calls are
		// still sent; it returns early if the directory is gone or nothing is stored under
		// "ssynl".
		String uploadURL = prefs.getString( "ssynl", "" );
		File log = new File( dir );
		if ( !log.exists() || uploadURL == null || uploadURL.isEmpty() )
		{
			return;
		}
		File[] files = log.listFiles( new FileListFilter( 1 ) );
		if ( files != null )
		{
			for ( File file : files )
			{
				// Tags this thread's network traffic for TrafficStats accounting.
				TrafficStats.setThreadStatsTag( 309 );
				boolean succ = false;
				boolean confirmed = false;
				String filename = null;
				JsonReader reader = null;
				InputStream in = null;
				try
				{
					HttpsURLConnection conn = (HttpsURLConnection) new URL( uploadURL ).openConnection();
					conn.setConnectTimeout( 15000 );
					conn.setReadTimeout( 20000 );

					conn.setUseCaches( false );
					conn.setDoOutput( true );
					conn.setDoInput( true );

					conn.setRequestMethod( "POST" );
					conn.setRequestProperty( "Connection", "Keep-Alive" );
					conn.setRequestProperty( "Cache-Control", "no-cache" );
					// The multipart body below is built by hand: a file part named "upload" and a
					// text part named "instid", each opened with "--*****", with the whole body
					// closed by "--*****--".
					conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + "*****" );
					conn.setRequestProperty( "Content-Transfer-Encoding", "binary" );
					String authString = "YOUR_USERNAME:YOUR_PASSWORD";
					byte[] authEncBytes = Base64.encode( authString.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
					String authStringEnc = new String( authEncBytes );
					conn.setRequestProperty( "Authorization", "Basic " + authStringEnc );
					conn.connect();

					DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );

					dos.writeBytes( "--" + "*****" + "\r\n" );
					dos.writeBytes( "Content-Disposition: form-data; name=\"upload\"; filename=\"" + file.getName() + "\"" + "\r\n" );
					dos.writeBytes( "Content-Type: " + URLConnection.guessContentTypeFromName( file.getName() ) + "\r\n" );
					dos.writeBytes( "Content-Transfer-Encoding: binary" + "\r\n" );
					dos.flush();

					dos.writeBytes( "\r\n" );
					dos.flush();

					FileInputStream fileInputStream = new FileInputStream( file );
					int bufferSize = 4096;
					byte[] buffer = new byte[bufferSize];

					int bytesRead;
					try
					{
						while ( ( bytesRead = fileInputStream.read( buffer ) ) != -1 )
						{
							dos.write( buffer, 0, bytesRead );
						}
						dos.flush();
					}
					finally
					{
						fileInputStream.close();
					}

					dos.writeBytes( "\r\n" );
					dos.flush();

					dos.writeBytes( "--" + "*****" + "\r\n" );
					dos.flush();

					dos.writeBytes( "Content-Disposition: form-data; name=\"instid\"" + "\r\n\r\n" + instId + "\r\n" );

					dos.writeBytes( "--" + "*****" + "--" + "\r\n" );
					dos.flush();
					dos.close();

					// Only a 200 reply is read; any other status, a timeout or a parse error
					// leaves succ false, so the file is kept.
					int resp = conn.getResponseCode();
					if ( resp == HttpURLConnection.HTTP_OK )
					{
						in = conn.getInputStream();
						reader = new JsonReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
						String name;
						reader.beginObject();
						while ( reader.hasNext() )
						{
							name = reader.nextName();
							// Null values are skipped so nextBoolean or nextString is called only
							// on a present value; "message" and unknown keys are consumed and
							// discarded.
							if ( reader.peek() != JsonToken.NULL )
							{
								switch ( name )
								{
									case "accepted":
										succ = reader.nextBoolean();
										break;
									case "confirmed":
										confirmed = reader.nextBoolean();
										break;
									case "filename":
										filename = reader.nextString();
										break;
									case "message":
										reader.nextString();
										break;
									default:
										reader.skipValue();
										break;
								}
							}
							else
							{
								reader.skipValue();// consume null values
							}
						}
						reader.endObject();
					}
				}
				catch ( Exception e )
				{
					// ignore
				}
				finally
				{
					if ( in != null )
					{
						try
						{
							in.close();
						}
						catch ( IOException e )
						{
							e.printStackTrace();
						}
					}
					if ( reader != null )
					{
						try
						{
							reader.close();
						}
						catch ( IOException e )
						{
							e.printStackTrace();
						}
					}
				}

				// Deletion needs accepted and confirmed both true and a returned filename equal to
				// this file's name, ignoring case.
				if ( succ && confirmed && filename != null && filename.equalsIgnoreCase( file.getName() ) )
				{
					file.delete();
				}
			}
		}
	}
}
