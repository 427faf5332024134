/*
 * Defines integer status codes for backup and restore outcomes and position codes for where they
 * occurred, and turns a list of recorded [position, status] pairs into one message for the user.
 * Callers clear a list with resetErrorResult, append pairs with setErrorResult while work runs,
 * and finally call getPriorisizedMessage. That method keeps only the pair whose status ranks
 * highest in getPrio and renders it with getMessage. The two code sets share numbers, e.g. 13 is
 * both ERROR and POS_IMPORTTRAINING, so a value's slot in the pair decides its meaning.
 */
package com.mivatec.utils;

import android.content.Context;

import com.mivatec.R;

import java.util.ArrayList;

public class FileBackupErrorCodes {
	private static final String TAG = "FileBackupErrorCodes";
	private static final boolean DEBUG = false;

	// Status
	public static class Status {
		/**
		 * Numeric values are not in priority order; getPrio holds the ranking, and a new code
		 * needs a case there or it ranks 0 like SUCCESS.
		 */
		public static final int SUCCESS = 0;
		public static final int CANCELED = 2;
		public static final int ERROR = 13;
		
		public static final int EX_READLOCAL = 30;
		public static final int EX_FILENOTFOUND = 31;
		public static final int EX_IO = 32;
		public static final int EX_RESTOREFILEBACKUP_ALL = 33;
		
		public static final int JSONINITHEADER = 34;
		public static final int JSONINITDATA = 35;
		public static final int EX_CLOSECIPHERIPUTSTREAM = 36;
		public static final int EX_CLOSEFILEIPUTSTREAM = 37;
		public static final int EX_CLOSEBUFFEREDINPUTSTREAM = 38;
		public static final int EX_PARSECONTENT = 39;
		public static final int EX_QUERY1 = 40;
		public static final int EX_QUERY2 = 41;
		public static final int IMPORT = 42;
		public static final int REMOTEIDNULL = 43;
		public static final int EX_ERROR = 44;
		
		public static final int EX_CLOSEGZIPSTREAM = 26;
		public static final int EX_CLOSEJSONGENERATOR = 25;
		public static final int EX_WRITEFILEBACKUP_ALL = 24;
		public static final int EX_WRITEBADGE = 23;
		public static final int EX_WRITETRAINING = 22;
		public static final int EX_WRITEBODYMEASURE = 21;
		public static final int EX_WRITEWORKOUT = 20;
		
		public static final int EX_CLOSEBUFFEREDOUTPUTSTREAM = 28;
		public static final int EX_CLOSECIPHEROUTPUTSTREAM = 27;
		public static final int EX_CLOSEFILEOUTPUTSTREAM = 29;


		public static final int EX_BACKUP = 50;
		public static final int EX_RESTORE = 51;

		public static final int MISSINGPARAMETER = 52;
		
	}
		
	// Methoden
	public static class Position {
		/**
		 * Identifiers of the step that reported a status, stored in slot 0 of each pair.
		 */
		public static final int POS_ONHANDLEINTENT = 10;

		public static final int POS_WRITEFILEBACKUP = 11;
		
		public static final int POS_RESTOREFILEBACKUP = 12;
		public static final int POS_IMPORTTRAINING = 13;
		public static final int POS_RESTOREBODYMEASURE = 14;
		public static final int POS_IMPORTBADGE = 15;
		
		public static final int POS_READLOCALWORKOUTS = 16;
		public static final int POS_READLOCALBODYMEASURE = 17;
		public static final int POS_READLOCALTRAININGS = 18;
		public static final int POS_MAKEDATA = 19;
		public static final int POS_PARSEDATA = 20;
	}
	
	/**
	 * Empties the caller's list in place so it can be reused for the next run.
	 */
	public static void resetErrorResult(ArrayList<Integer[]> errorResultList) {
		errorResultList.clear();
	}

	/**
	 * Appends a new two-element array holding the position, then the status. Nothing removes
	 * duplicates, so repeated calls add repeated pairs, and only the two ints are stored.
	 */
	public static void setErrorResult(Context context,
			ArrayList<Integer[]> errorResultList, 
			int positionIdentifier, 
			int errorValue, 
			String errorMessageExtra) {
		
		Integer[] errorItem = new Integer[2];
		errorItem[0] = positionIdentifier;														// Position
		errorItem[1] = errorValue;
																									// Fehler Code
		errorResultList.add(errorItem);
	}
	/**
	 * Maps a position code to its constant name for logs; unknown values give "UNKNOWN
	 * POSITIONCODE: " plus the number, never null.
	 */
	public static String getPosition(int position) {
		String positionString = null;
		switch (position) {
		
			case Position.POS_ONHANDLEINTENT: {
				positionString = "POS_ONHANDLEINTENT";
				break;
			}
			
			case Position.POS_WRITEFILEBACKUP: {
				positionString = "POS_WRITEFILEBACKUP";
				break;
			}

			case Position.POS_RESTOREFILEBACKUP: {
				positionString = "POS_RESTOREFILEBACKUP";
				break;
			}
			
			case Position.POS_IMPORTTRAINING: {
				positionString = "POS_IMPORTTRAINING";
				break;
			}
			
			case Position.POS_RESTOREBODYMEASURE: {
				positionString = "POS_RESTOREBODYMEASURE";
				break;
			}
			
			case Position.POS_IMPORTBADGE: {
				positionString = "POS_IMPORTBADGE";
				break;
			}
			
			case Position.POS_READLOCALWORKOUTS: {
				positionString = "POS_READLOCALWORKOUTS";
				break;
			}
			case Position.POS_READLOCALBODYMEASURE: {
				positionString = "POS_READLOCALBODYMEASURE";
				break;
			}
			case Position.POS_READLOCALTRAININGS: {
				positionString = "POS_READLOCALTRAININGS";
				break;
			}
			case Position.POS_MAKEDATA: {
				positionString = "POS_MAKEDATA";
				break;
			}
			case Position.POS_PARSEDATA: {
				positionString = "POS_PARSEDATA";
				break;
			}
			
			default: {
				positionString = "UNKNOWN POSITIONCODE: " + position;
				break;
			}
		}

		return positionString;
	}

	/**
	 * Only SUCCESS, CANCELED and MISSINGPARAMETER have their own string resources. Any other
	 * value, including -1, becomes the Error string, a space and the number; for example, 33 gives
	 * the Error text followed by " 33".
	 */
	public static String getMessage(Context context, int errorValue) {

		String message = null;
		switch (errorValue) {
			case Status.SUCCESS:
				message = context.getString(R.string.Success);
				break;
			case Status.CANCELED:
				message = context.getString(R.string.Canceled);
				break;
			case Status.MISSINGPARAMETER:
				message = context.getString(R.string.App_restart_with_internet_needed);
				break;
			default:
				message = context.getString(R.string.Error) + " " + errorValue;
				break;
		}

		return message;
	}

	/**
	 * Returns two strings: the message for the highest-ranked status, and its position number in
	 * parentheses, not the name from getPosition.
	 */
	public static String[] getPriorisizedMessage(Context context, ArrayList<Integer[]> errorResultList) {
		String message = null;
		String positionString = null;
		String[] message2Values = new String[2];

		if (errorResultList != null && errorResultList.size() > 0) {

			int mostPrivilegedPosition = 0;
			int mostPrivilegedErrorCode = 0;
			int suc = Status.SUCCESS;
			
			// Starting from the rank of SUCCESS, which is 0, means pairs that rank 0 are never
			// chosen. A list holding only such pairs leaves code 0 and position 0, so the result
			// is the Success text with "(0)".
			int prio1 = getPrio(suc);
			int prio2 = 0;
			
			// Nur der schlimmste Fehler zaehlt
			for (Integer[] errorItem : errorResultList) {
				int position = errorItem[0];
				int errorCode = errorItem[1];
				prio2 = getPrio(errorCode);
				// The strict comparison keeps the earliest pair among equal ranks. Example:
				// statuses 20, 33 and 2 at positions 11, 12 and 13 rank 5, 18 and 30, so CANCELED
				// at 13 wins and "(13)" is returned.
				if (prio2 > prio1) {
					prio1 = prio2;
					mostPrivilegedErrorCode = errorCode;
					mostPrivilegedPosition = position;
				}
			}

			message = FileBackupErrorCodes.getMessage(context, mostPrivilegedErrorCode);
			positionString = "(" + mostPrivilegedPosition + ")";

		}
		else {
			// A null or empty list is reported as an error with code -1 and position "(0)".
			message = FileBackupErrorCodes.getMessage(context, -1);
			positionString = "(0)";
		}

		message2Values[0] = message;
		message2Values[1] = positionString;

		return message2Values;
	}

	/**
	 * Every status except SUCCESS maps to its own rank from 1 to 30, so ties occur only between
	 * equal statuses. CANCELED ranks highest, ERROR lowest, and unknown codes fall to 0.
	 */
	private static int getPrio(int error) {
		int prio = 0;
		switch (error) {
			case Status.SUCCESS:
				prio = 0;
				break;
			case Status.CANCELED:
				prio = 30;
				break;
			case Status.ERROR:
				prio = 1;
				break;
			case Status.EX_CLOSECIPHEROUTPUTSTREAM:
				prio = 12;
				break;
			case Status.EX_CLOSEBUFFEREDOUTPUTSTREAM:
				prio = 13;
				break;
			case Status.EX_CLOSEFILEOUTPUTSTREAM:
				prio = 14;
				break;
			case Status.EX_READLOCAL:
				prio = 15;
				break;
			case Status.EX_FILENOTFOUND:
				prio = 16;
				break;
			case Status.EX_IO:
				prio = 17;
				break;
			case Status.EX_RESTOREFILEBACKUP_ALL:
				prio = 18;
				break;
			case Status.JSONINITDATA:
				prio = 20;
				break;
			case Status.JSONINITHEADER:
				prio = 19;
				break;
			case Status.EX_CLOSECIPHERIPUTSTREAM:
				prio = 21;
				break;
			case Status.EX_CLOSEFILEIPUTSTREAM:
				prio = 22;
				break;
			case Status.EX_CLOSEBUFFEREDINPUTSTREAM:
				prio = 23;
				break;
			case Status.EX_PARSECONTENT:
				prio = 24;
				break;
			case Status.EX_QUERY1:
				prio = 25;
				break;

			case Status.EX_QUERY2:
				prio = 26;
				break;

			case Status.IMPORT:
				prio = 27;
				break;
			case Status.REMOTEIDNULL:
				prio = 28;
				break;
			case Status.EX_ERROR:
				prio = 29;
				break;


		

			case Status.EX_CLOSEGZIPSTREAM:
				prio = 11;
				break;
			case Status.EX_CLOSEJSONGENERATOR:
				prio = 10;
				break;
			case Status.EX_WRITEFILEBACKUP_ALL:
				prio = 9;
				break;
			case Status.EX_WRITEBADGE:
				prio = 8;
				break;
			case Status.EX_WRITETRAINING:
				prio = 7;
				break;
			case Status.EX_WRITEBODYMEASURE:
				prio = 6;
				break;
			case Status.EX_WRITEWORKOUT:
				prio = 5;
				break;
				

			// Rettungslos
			case Status.EX_BACKUP:
				// These codes, with MISSINGPARAMETER, rank below every specific write, read and
				// close failure, so any of those in the same list takes precedence.
				prio = 3;
				break;
			case Status.EX_RESTORE:
				prio = 4;
				break;
			case Status.MISSINGPARAMETER:
				prio = 2;
				break;
				
			default:
				prio = 0;
				break;
		}
		return prio;
	}

}
