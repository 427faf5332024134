package com.mivatec.services.export.util;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbWaypoint;
import com.mivatec.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

public class BackupZipUtilities {

    private static final String TAG;
	
 
	
    
    /**
     * Logs the step and status at verbose level, then records them for getPriorisizedMessage.
     * Success statuses are recorded the same way as errors. resultList must not be null, because
     * it is added to unconditionally.
     */
    public static void setErrorResult(Context context, ArrayList<Integer[]> resultList, int positionID, int statusID, String extrainfo){
        if (extrainfo != null)
        	Log.v(TAG, getPosition(positionID) + ": " + getMessage(context, statusID) + " Extra:" + extrainfo );
        else
        	Log.v(TAG, getPosition(positionID) + ": " + getMessage(context, statusID) );
    	// Index 0 holds the position code and index 1 the status code. getPriorisizedMessage reads
    	// the pair in exactly this order, so the layout must not change.
    	Integer[] dieresult = new Integer[2];
		dieresult[0] = positionID;
		dieresult[1] = statusID;
		resultList.add(dieresult);
    }
    

    /**
     * Identifies the step where a result was recorded. Each value used as a case in getPosition
     * must be distinct, or that switch will not compile.
     */
    public static class GdsPositioCodes {

        public static final int INITIAL = 0;	
        public static final int SYNCHRONIZE = 1;
        public static final int RESYNC = 2;
        public static final int INIT_FOLDERS = 3;
        public static final int INITIAL_SYNC = 4;
        public static final int GENERATE_WORKOUTS_FOLDER = 5;
        public static final int QUERY_WORKOUTS_FOLDER = 6;
        public static final int GENERATE_TRAININGS_FOLDER = 7;
        public static final int QUERY_TRAININGS_FOLDER = 8;
        public static final int GENERATE_ZALRETEC_FOLDER = 9;
        public static final int QUERY_ZALRETEC_FOLDER = 10;
        public static final int GENERATE_SETTINGS_FOLDER = 11;
        public static final int QUERY_SETTINGS_FOLDER = 12;

        public static final int EXPORT_CREATE_HEADER_FILE = 20;
        public static final int EXPORT_CREATE_DELETE_FILE = 21;
        public static final int EXPORT_CREATE_RECORDING_FILE = 22;
        public static final int EXPORT_SEARCH_NEWEST_HEADER = 23;
        public static final int EXPORT_UPDATE_HEADER_FILE = 24;
        public static final int EXPORT_UPDATE_DELETE_FILE = 25;

        public static final int IMPORT_SEARCH_DELETE_FILE = 30;
        public static final int IMPORT_SEARCH_HEADER_FILE = 31;
        public static final int IMPORT_READ_HEADER_FILE = 32;
        public static final int IMPORT_UPDATE_HEADER_FILE = 33;
        public static final int IMPORT_READ_RECORDING_FILE = 34;
        public static final int IMPORT_SEARCH_RECORDING_FILE = 35;
        public static final int IMPORT_OPEN_WORKOUT_FOLDER = 36;

        public static final int FINAL_CATCH = 37;
        public static final int FINAL_SUCCESS = 40;

        public static final int BM_READLOCAL_INCONSISTENCY = 50;
        public static final int BM_READREMOTE = 51;
        public static final int BM_EXPORT_DATA = 52;
        public static final int BM_EXPORT_DRIVECONTENTS = 53;
        public static final int BM_EXPORT_DELETE = 54;
        
        public static final int LOADJSON_JOSNEXEPTION = 55;
        public static final int LOADJSON_CHARSETEXCEPTION = 56;
        public static final int LOADJSON_FILE = 57;
        
        
        public static final int POS_BACKUP_ALL = 60;
        public static final int POS_BACKUP_ZALRETEC = 61;
        public static final int POS_BACKUP_WORKOUT = 62;
        public static final int POS_BACKUP_TRAINING = 63;
        public static final int POS_BACKUP_BADGE = 64;
        public static final int POS_BACKUP_CLOSE_ZIPSTREAM = 65;
        public static final int POS_BACKUP_CLOSE_FILEOUTPUTSTREAM = 66;
        
        public static final int POS_RESTORE_INDEX = 67;
        public static final int POS_RESTORE_HEADER = 68;
        
        /**
         * These restore codes take values 13 to 19 from the gap below 20, so the numbers do not
         * follow the order of the declarations. Check the whole class before reusing a number.
         */
        public static final int POS_RESTORE_READLOCAL = 18;
        public static final int POS_RESTORE_ZALRETEC = 13;
        public static final int POS_RESTORE_TRAINING = 14;
        public static final int POS_RESTORE_BADGE = 15;
        
        public static final int POS_RESTORE_FILESTERAM = 17;
        public static final int POS_RESTORE_FILENNOTFOUND = 19;
        public static final int POS_RESTORE_ALL_IO = 16;
        
        public static final int POS_EXPORT_WRITE_ZIP = 70;
        public static final int POS_EXPORT_FINALYZE = 71;
        public static final int POS_EXPORT_OPEN_DRIVE = 72;
        public static final int POS_EXPORT_WRITE = 73;
        
        
        public static final int POS_IMPORT_READ_ZIPS = 74;
        public static final int POS_IMPORT_PARSE_ZIP = 75;
        public static final int POS_IMPORT_READ_ZIP = 76;
        public static final int POS_IMPORT_READ_PARTS = 77;
        public static final int POS_IMPORT_PARSEIO_ZIP = 78;
    
        public static final int POS_IMPORTHEADER_JSON = 80;
        public static final int POS_IMPORTHEADER_IO = 81;
       
        public static final int POS_READLOCALWO_ALL = 82;
        public static final int POS_READLOCALBM_ALL = 83;
        public static final int POS_LOADJSONFILE_READ = 84;
        public static final int POS_LOADJSONFILE_ALL = 85;
        
        public static final int POS_MAKEDATA_WPCLOSE = 86;
        public static final int POS_MAKEDATA_DPCLOSE = 87;
        public static final int POS_READLOCALTR_ALL = 88;
        
        
        public static final int POS_RESTORE_ALL = 99;
                
        public static final int POS_IMPORT_HEADERWRAP = 90;
        public static final int POS_IMPORT_BODYMEASURWRAP = 91;
        public static final int POS_IMPORT_DELETE = 92;
        public static final int POS_IMPORT_TRAININGWRAP = 93;
        public static final int POS_IMPORT_BADGESWRAP = 94;
        
        
        
        public static final int POS_BACKUP_CLOSE_CIPHEROUTPUTSTREAM = 96;

	
    }
    
    /**
     * Status codes stored as the second element of each result pair.
     * setErrorResultForExecutionException stores ApiException.getStatusCode() here directly. The
     * values shared with that API, those below 100 and the 15xx values, must therefore keep the
     * numbers it reports. The values 100 to 104 are this class's own.
     */
    public static class GdsStatusCodes {
	    /**
	     * Negative, and it has no priority in getPrio. getPriorisizedMessage uses it when no
	     * results were collected at all.
	     */
	    public static final int SUCCESS_CACHE = -1;
	    public static final int SUCCESS = 0;
	    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	    public static final int SERVICE_DISABLED = 3;
	    public static final int SIGN_IN_REQUIRED = 4;
	    public static final int INVALID_ACCOUNT = 5;
	    public static final int RESOLUTION_REQUIRED = 6;
	    public static final int NETWORK_ERROR = 7;
	    public static final int INTERNAL_ERROR = 8;
	    public static final int DEVELOPER_ERROR = 10;
	    public static final int ERROR = 13;
	    public static final int INTERRUPTED = 14;
	    public static final int TIMEOUT = 15;
	    public static final int CANCELED = 16;
	    public static final int API_NOT_CONNECTED = 17;
        /**
         * These numbers are out of order (104 comes before 103), and switches match on value, not
         * position. Add any new code to getMessage and getPrio as well.
         */
        public static final int INIT_FOLDERS_ERROR = 100;
        public static final int SYNCHRONIZE_NOTCONECTED = 101;
        public static final int STOPPED_WITH_INTENT = 102;
        public static final int APP_RESTART_WITH_INTERNET_NEEDED = 104;
        public static final int EXECUTION_EXCEPTION = 103;
	    public static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;
	    public static final int DRIVE_EXTERNAL_STORAGE_REQUIRED = 1500;
	    public static final int SYNC_REQUEST_RATE_LIMIT_EXCEEDED = 1507;
	    public static final int DRIVE_CONTENTS_TOO_LARGE = 1508;
    }
    
    /**
     * Turns a position code into its constant name for the log. Codes without a case here are
     * logged as "UNKNOWN POSITIONCODE: " followed by the number. Among them are the POS_BACKUP_*,
     * POS_RESTORE_* and POS_BACKUP_CLOSE_CIPHEROUTPUTSTREAM values.
     */
    public static String getPosition(int positionCode) {
        switch (positionCode) {
            case GdsPositioCodes.INITIAL:
                return "INITIAL";

            case GdsPositioCodes.SYNCHRONIZE:
                return "SYNCHRONIZE";

            case GdsPositioCodes.RESYNC:
                return "RESYNC";

            case GdsPositioCodes.INIT_FOLDERS:
                return "INIT_FOLDERS";

            case GdsPositioCodes.INITIAL_SYNC:
                return "INITIAL_SYNC";

            case GdsPositioCodes.GENERATE_WORKOUTS_FOLDER:
                return "GENERATE_WORKOUTS_FOLDER";

            case GdsPositioCodes.QUERY_WORKOUTS_FOLDER:
                return "QUERY_WORKOUTS_FOLDER";

            case GdsPositioCodes.GENERATE_TRAININGS_FOLDER:
                return "GENERATE_TRAININGS_FOLDER";

            case GdsPositioCodes.QUERY_TRAININGS_FOLDER:
                return "QUERY_TRAININGS_FOLDER";

            case GdsPositioCodes.GENERATE_ZALRETEC_FOLDER:
                return "GENERATE_ZALRETEC_FOLDER";

            case GdsPositioCodes.QUERY_ZALRETEC_FOLDER:
                return "QUERY_ZALRETEC_FOLDER";

            case GdsPositioCodes.GENERATE_SETTINGS_FOLDER:
                return "GENERATE_SETTINGS_FOLDER";

            case GdsPositioCodes.QUERY_SETTINGS_FOLDER:
                return "QUERY_SETTINGS_FOLDER";

            case GdsPositioCodes.EXPORT_CREATE_HEADER_FILE:
                return "EXPORT_CREATE_HEADER_FILE";

            case GdsPositioCodes.EXPORT_CREATE_DELETE_FILE:
                return "EXPORT_CREATE_DELETE_FILE";

            case GdsPositioCodes.EXPORT_CREATE_RECORDING_FILE:
                return "EXPORT_CREATE_RECORDING_FILE";

            case GdsPositioCodes.EXPORT_SEARCH_NEWEST_HEADER:
                return "EXPORT_SEARCH_NEWEST_HEADER";

            case GdsPositioCodes.EXPORT_UPDATE_HEADER_FILE:
                return "EXPORT_UPDATE_HEADER_FILE";

            case GdsPositioCodes.EXPORT_UPDATE_DELETE_FILE:
                return "EXPORT_UPDATE_DELETE_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_DELETE_FILE:
                return "IMPORT_SEARCH_DELETE_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_HEADER_FILE:
                return "IMPORT_SEARCH_HEADER_FILE";

            case GdsPositioCodes.IMPORT_READ_HEADER_FILE:
                return "IMPORT_READ_HEADER_FILE";

            case GdsPositioCodes.IMPORT_UPDATE_HEADER_FILE:
                return "IMPORT_UPDATE_HEADER_FILE";

            case GdsPositioCodes.IMPORT_READ_RECORDING_FILE:
                return "IMPORT_READ_RECORDING_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_RECORDING_FILE:
                return "IMPORT_SEARCH_RECORDING_FILE";

            case GdsPositioCodes.IMPORT_OPEN_WORKOUT_FOLDER:
                return "IMPORT_OPEN_WORKOUT_FOLDER";

            case GdsPositioCodes.FINAL_CATCH:
                return "FINAL_CATCH";

            case GdsPositioCodes.FINAL_SUCCESS:
                return "FINAL_SUCCESS";

            case GdsPositioCodes.BM_READLOCAL_INCONSISTENCY:
                return "BM_READLOCAL_INCONSISTENCY";

            case GdsPositioCodes.BM_READREMOTE:
                return "BM_READREMOTE";

            case GdsPositioCodes.BM_EXPORT_DATA:
                return "BM_EXPORT_DATA";

            case GdsPositioCodes.BM_EXPORT_DRIVECONTENTS:
                return "BM_EXPORT_DRIVECONTENTS";

            case GdsPositioCodes.BM_EXPORT_DELETE:
                return "BM_EXPORT_DELETE";

            case GdsPositioCodes.LOADJSON_JOSNEXEPTION:
                return "LOADJSON_JOSNEXEPTION";

            case GdsPositioCodes.LOADJSON_CHARSETEXCEPTION:
                return "LOADJSON_CHARSETEXCEPTION";

            case GdsPositioCodes.LOADJSON_FILE:
                return "LOADJSON_FILE";

            case GdsPositioCodes.POS_EXPORT_WRITE_ZIP:
                return "POS_EXPORT_WRITE_ZIP";

            case GdsPositioCodes.POS_EXPORT_FINALYZE:
                return "POS_EXPORT_FINALYZE";

            case GdsPositioCodes.POS_EXPORT_OPEN_DRIVE:
                return "POS_EXPORT_OPEN_DRIVE";

            case GdsPositioCodes.POS_EXPORT_WRITE:
                return "POS_EXPORT_WRITE";

            case GdsPositioCodes.POS_IMPORT_READ_ZIPS:
                return "POS_IMPORT_READ_ZIPS";

            case GdsPositioCodes.POS_IMPORT_PARSE_ZIP:
                return "POS_IMPORT_PARSE_ZIP";

            case GdsPositioCodes.POS_IMPORT_READ_ZIP:
                return "POS_IMPORT_READ_ZIP";

            case GdsPositioCodes.POS_IMPORT_READ_PARTS:
                return "POS_IMPORT_READ_PARTS";

            case GdsPositioCodes.POS_IMPORT_PARSEIO_ZIP:
                return "POS_IMPORT_PARSEIO_ZIP";

            case GdsPositioCodes.POS_IMPORTHEADER_JSON:
                return "POS_IMPORTHEADER_JSON";

            case GdsPositioCodes.POS_IMPORTHEADER_IO:
                return "POS_IMPORTHEADER_IO";

            case GdsPositioCodes.POS_READLOCALWO_ALL:
                return "POS_READLOCALWO_ALL";

            case GdsPositioCodes.POS_READLOCALBM_ALL:
                return "POS_READLOCALBM_ALL";

            case GdsPositioCodes.POS_LOADJSONFILE_READ:
                return "POS_LOADJSONFILE_READ";

            case GdsPositioCodes.POS_LOADJSONFILE_ALL:
                return "POS_LOADJSONFILE_ALL";

            case GdsPositioCodes.POS_MAKEDATA_WPCLOSE:
                return "POS_MAKEDATA_WPCLOSE";

            case GdsPositioCodes.POS_MAKEDATA_DPCLOSE:
                return "POS_MAKEDATA_DPCLOSE";

            case GdsPositioCodes.POS_READLOCALTR_ALL:
                return "POS_READLOCALTR_ALL";

            case GdsPositioCodes.POS_IMPORT_HEADERWRAP:
                return "POS_IMPORT_HEADERWRAP";

            case GdsPositioCodes.POS_IMPORT_BODYMEASURWRAP:
                return "POS_IMPORT_BODYMEASURWRAP";

            case GdsPositioCodes.POS_IMPORT_DELETE:
                return "POS_IMPORT_DELETE";

            case GdsPositioCodes.POS_IMPORT_TRAININGWRAP:
                return "POS_IMPORT_TRAININGWRAP";

            case GdsPositioCodes.POS_IMPORT_BADGESWRAP:
                return "POS_IMPORT_BADGESWRAP";

            // An unknown code still yields a readable line that carries the number.
            default:
                return "UNKNOWN POSITIONCODE: " + positionCode;
        }
    }
        
    /**
     * Looks up the localized text for a status. A Context is required because every branch reads a
     * string resource.
     */
    public static String getMessage(Context context, int statusID) {
        switch (statusID) {

            case GdsStatusCodes.SUCCESS:
                return context.getString(R.string.Success);

            case GdsStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
                return context.getString(R.string.Service_version_update_required);

            case GdsStatusCodes.SERVICE_DISABLED:
                return context.getString(R.string.Service_disabled);

            case GdsStatusCodes.SIGN_IN_REQUIRED:
                return context.getString(R.string.Sign_in_required);

            case GdsStatusCodes.INVALID_ACCOUNT:
                return context.getString(R.string.Invalid_account);

            case GdsStatusCodes.RESOLUTION_REQUIRED:
                return context.getString(R.string.Resolution_required);

            case GdsStatusCodes.NETWORK_ERROR:
                return context.getString(R.string.Network_error);

            case GdsStatusCodes.INTERNAL_ERROR:
                return context.getString(R.string.Internal_error);

            case GdsStatusCodes.DEVELOPER_ERROR:
                return context.getString(R.string.Developer_error);

            case GdsStatusCodes.ERROR:
                return context.getString(R.string.Error);

            case GdsStatusCodes.INTERRUPTED:
                return context.getString(R.string.Interrupted);

            case GdsStatusCodes.TIMEOUT:
                return context.getString(R.string.Timeout);

            case GdsStatusCodes.CANCELED:
                return context.getString(R.string.Canceled);

            case GdsStatusCodes.API_NOT_CONNECTED:
                return context.getString(R.string.API_not_connected);

            case GdsStatusCodes.SUCCESS_CACHE:
                return context.getString(R.string.Success_cache);

            case GdsStatusCodes.INIT_FOLDERS_ERROR:
                return context.getString(R.string.Init_folders_error);

            case GdsStatusCodes.SYNCHRONIZE_NOTCONECTED:
                return context.getString(R.string.Sync_not_connected);

            case GdsStatusCodes.STOPPED_WITH_INTENT:
                return context.getString(R.string.Stopped_with_intent);

            case GdsStatusCodes.APP_RESTART_WITH_INTERNET_NEEDED:
                return context.getString(R.string.App_restart_with_internet_needed);

            case GdsStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE:
                return context.getString(R.string.Drive_resource_not_available);

            case GdsStatusCodes.DRIVE_EXTERNAL_STORAGE_REQUIRED:
                return context.getString(R.string.Drive_external_storage_required);

            case GdsStatusCodes.SYNC_REQUEST_RATE_LIMIT_EXCEEDED:
                return context.getString(R.string.Sync_request_rate_limit_exceeded);

            case GdsStatusCodes.DRIVE_CONTENTS_TOO_LARGE:
                return context.getString(R.string.Drive_contents_too_large);

            // Unknown statuses keep their number after the generic text, so the code can still be
            // traced from a message.
            default:
                return context.getString(R.string.Unknown_error) + " " + statusID;
        }
    }

    /**
     * Reduces the collected [position, status] pairs to one user-facing message and returns
     * {message, "(position)"}. The entry whose status has the highest getPrio value wins. For
     * example, with {62, SUCCESS}, {73, NETWORK_ERROR} and {74, CANCELED}, the priorities are 1,
     * 18 and 22, so the result is the CANCELED text with "(74)".
     */
    public static String[] getPriorisizedMessage(Context context, ArrayList<Integer[]> resultList) {
        int maxPriority = 0;
        int code = 0;
        int position = 0;

        if ((resultList != null) && (resultList.size() > 0)) {
            for (Iterator<Integer[]> it = resultList.iterator(); it.hasNext(); ) {
                Integer[] result = it.next();
                int thisPosition = result[0];
                int thisCode = result[1];
                int thisPriority = getPrio(thisCode);
                // The comparison is strict, so on a tie the earliest entry in the list is kept.
                // Statuses with priority 0 can never be chosen. If every entry has priority 0,
                // code and position stay 0, and the method reports the SUCCESS text with "(0)".
                if (thisPriority > maxPriority) {
                    maxPriority = thisPriority;
                    code = thisCode;
                    position = thisPosition;
                 }
            }
        } else {
        	// A null or empty list means nothing was recorded. This is reported as SUCCESS_CACHE,
        	// with position 0.
        	code = GdsStatusCodes.SUCCESS_CACHE;
        }
        String[] result = new String[2];
        result[0] = getMessage(context, code);
        // The position is shown as its raw number, not through getPosition.
        result[1] = "(" + position + ")";
        return result; 
    }
    
    
    /**
     * this method analyses a Throwable ExecutionException and set a result in the list. If the Throwable is not a
     * ApiException you can not get a StatusCode. In this case the StatusCode EXECUTION_EXCEPTION is set.
     */
	public static void setErrorResultForExecutionException(ExecutionException e,
			Context context, ArrayList<Integer[]> resultList, int PositionCode) {
		// The real status sits in the cause of the ExecutionException, not in the wrapper itself.
		// A null cause also ends in the else branch.
		Throwable t = e.getCause();
		if ((t != null) && (t instanceof ApiException)){
			ApiException apiException = (ApiException) t;
			setErrorResult(context, resultList, PositionCode, apiException.getStatusCode(), null);
		}else{
			setErrorResult(context, resultList, PositionCode, GdsStatusCodes.EXECUTION_EXCEPTION , null);
		}
	}
    
    /**
     * Ranks a status for getPriorisizedMessage; a higher number outranks a lower one. The ranks 1
     * to 22 are each used once, so no two listed statuses tie. CANCELED (22) and
     * STOPPED_WITH_INTENT (21) beat every network or Drive error, and SUCCESS (1) loses to any
     * listed failure.
     */
    private static int getPrio(int  statusCode){
    	switch (statusCode) {
		case GdsStatusCodes.ERROR:
			return 4;
		case GdsStatusCodes.RESOLUTION_REQUIRED:
			return 5;
		case GdsStatusCodes.INTERRUPTED:
			return 6;
		case GdsStatusCodes.DEVELOPER_ERROR:
			return 2;
		case GdsStatusCodes.TIMEOUT:
			return 11;
		case GdsStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE:
			return 20;
		case GdsStatusCodes.DRIVE_CONTENTS_TOO_LARGE:
			return 9;
		case GdsStatusCodes.CANCELED:
			return 22;
		case GdsStatusCodes.SUCCESS:
			return 1;
		case GdsStatusCodes.SIGN_IN_REQUIRED:
			return 13;
		case GdsStatusCodes.SERVICE_DISABLED:
			return 15;
		case GdsStatusCodes.API_NOT_CONNECTED:
			return 16;
		case GdsStatusCodes.SYNCHRONIZE_NOTCONECTED:
			return 19;
		case GdsStatusCodes.SYNC_REQUEST_RATE_LIMIT_EXCEEDED:
			return 12;
		case GdsStatusCodes.NETWORK_ERROR:
			return 18;
		case GdsStatusCodes.STOPPED_WITH_INTENT:
			return 21;
		case GdsStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
			return 14;
		case GdsStatusCodes.INVALID_ACCOUNT:
			return 17;
		case GdsStatusCodes.INIT_FOLDERS_ERROR:
			return 8;
		case GdsStatusCodes.INTERNAL_ERROR:
			return 3;
		case GdsStatusCodes.DRIVE_EXTERNAL_STORAGE_REQUIRED:
			return 10;
		case GdsStatusCodes.EXECUTION_EXCEPTION:
			return 7;
		// SUCCESS_CACHE, APP_RESTART_WITH_INTERNET_NEEDED and every unlisted code fall here. At 0
		// they are never picked as the prioritized message.
		default:
			return 0;
		}
    }
    
    /**
     * Holds up to 1024 waypoints and 1024 datapoints. The two counters give how many leading slots
     * of each array are filled, so they must stay between 0 and 1024.
     */
    private static class DataBuffer {
    	MatDbWaypoint[] waypointbuffer;
    	int numberBufferedWaypoints = 0;
    	MatDbDatapoint[] datapointbuffer;
    	int numberBufferedDatapoints = 0;
    	
    	DataBuffer(){
    		// The arrays are fixed at this size. Anything that fills them must check the counter
    		// against the length first.
    		this.waypointbuffer = new MatDbWaypoint[1024];
    		this.datapointbuffer = new MatDbDatapoint[1024];
    	}
    }
    
    /**
     * Lets a long-running caller be asked, through getStop, whether to stop.
     */
    public interface StopSyncInterface {
    	public boolean getStop();
    }
}
