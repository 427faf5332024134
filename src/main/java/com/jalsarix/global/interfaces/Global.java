/*
 * Holds app-wide constants: a debug switch, the name that also labels the storage folder,
 * broadcast command codes, external-storage folder paths, message codes, preference keys, a
 * minimum speed for pace, a map limit and notification channel ids. Every folder path hangs off
 * the external storage root inside a folder named by DATENBANK_NAME, except the photo folder,
 * which sits under DCIM.
 */
package com.jalsarix.global.interfaces;

import android.os.Environment;

import java.io.File;

public class Global {

	// Debugging

	public static final boolean DEBUG = false;

	// Datenbank Name

	public static final String DATENBANK_NAME = "Mivatec";

	//Broadcastreceiver

	public static final String BDR_ON_SETTTINGS = "bdros";

	//BDR Commands

	public static final int BDR_COMMAND_HEADERSTART = 10;
	/**
	 * Each command code is distinct, and the group mixes a tens series with low values from 3 to
	 * 14 and with 95 and 96; a new code must avoid all of them.
	 */
	public static final int BDR_COMMAND_HEADEREND = 20;
	public static final int BDR_COMMAND_START = 30;
	public static final int BDR_COMMAND_STOP = 40;
	public static final int BDR_COMMAND_PAUSE = 50;
	public static final int BDR_COMMAND_AUTOPAUSE = 51;
	public static final int BDR_COMMAND_RESUME = 60;
	public static final int BDR_COMMAND_AUTORESUME = 61;
	public static final int BDR_COMMAND_UPDATEOVERALLDURATION = 70;
	public static final int BDR_COMMAND_ADDWAYPOINT = 80;
	public static final int BDR_COMMAND_ADDDATAPOINT = 90;
	public static final int BDR_COMMAND_WRITENMEARECEIVED = 3;
	public static final int BDR_COMMAND_WRITEMATGPSSTATUS = 4;
	public static final int BDR_COMMAND_WRITEMATGPSSTATUS30 = 14;
	public static final int BDR_COMMAND_WRITEGPSSTATUSCHANGED = 5;
	public static final int BDR_COMMAND_WRITEGPSLOCATIONCHANGED = 6;
	public static final int BDR_COMMAND_WRITESENSORSTATE = 7;
	public static final int BDR_COMMAND_WRITESENSORDATASET = 8;
	public static final int BDR_COMMAND_ADDSINTERNALENSORDATA = 95;
	public static final int BDR_COMMAND_WRITEGPSFILTEREDLOCATIONCHANGED = 96;


	//Folderstructure

	public static final String WORKOUT_DIRECTORY_STRING = Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "workout";
	/**
	 * Each path is computed once, when Global is first loaded, from the external storage root at
	 * that moment; new File only builds a path and creates no folder on disk.
	 */
	public static final File ROOT_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME );
	public static final File RAWDATA_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "rawdata" );

	public static final File GPXIMPORT_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "gpximport" );
	/**
	 * The string and File forms of the export, tempfile and backup folders are built separately
	 * from the same parts, so a change to one must be copied to the other; WORKOUT_DIRECTORY and
	 * PHOTO_DIRECTORY instead wrap their strings.
	 */
	public static final String GPXEXPORT_DIRECTORY_STRING = Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "gpxexport";
	public static final File GPXEXPORT_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "gpxexport" );
	public static final File WORKOUT_DIRECTORY = new File( WORKOUT_DIRECTORY_STRING );
	public static final File THUMBS_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "thumbs" );
	public static final String TEMPFILE_DIRECTORY_STRING = Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "tempfile";
	public static final File TEMPFILE_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "tempfile" );

	/**
	 * Unlike the other folders, photos go under the DCIM folder, in a subfolder named by
	 * DATENBANK_NAME.
	 */
	public static final String PHOTO_DIRECTORY_STRING = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + DATENBANK_NAME;
	public static final File PHOTO_DIRECTORY = new File( PHOTO_DIRECTORY_STRING );


	public static final File BACKUP_DIRECTORY = new File( Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "backup" );
	public static final String BACKUP_DIRECTORY_STRING = Environment.getExternalStorageDirectory() + File.separator + DATENBANK_NAME + File.separator + "backup";

	// HgtFileLoader

	public static final String WEBSUN = "YOUR_USERNAME";
	public static final String WEBSPW = "YOUR_PASSWORD";

	//Message Kommunikation

	public static final int MSG_FILESELECTOR_FILELIST_LOADED = 1000;
	public static final int MSG_BACKUPDATARECORDER_RESTOREREADY = 1100;

	//Preferences
	public static final String SHOWENERGYMANAGERWARNINGTIMESTAMP = "SHOWENERGYMANAGERWARNINGTIMESTAMP";
	/**
	 * Each preference key and channel id is the same text as its constant name.
	 */
	public static final String SHOWENERGYMANAGERWARNING_KEY = "SHOWENERGYMANAGERWARNING_KEY";
	public static final String GOALRESTORE = "GOALRESTORE";

	//Smoothing
	public static final double MIN_SPEED_FOR_PACE = 0.2777777777; //1km/h

	//Map
	public static final int MAX_DISPLAYED_WAYPOINTS = 5000;

	//notification channel ids
	public static final String NOTIFICATION_CHANNEL_ID_RECORDING = "NOTIFICATION_CHANNEL_ID_RECORDING";
	public static final String NOTIFICATION_CHANNEL_ID_EXPORTIMPORT = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";
}
