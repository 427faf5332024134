/*
 * Finds services that answer the ACTION_PICK_PLUGIN intent, records each one's package, class,
 * actions and categories, and binds to it. start() registers a receiver for package changes and
 * runs the first scan. Every later install, replace or removal reruns fillPluginList, which
 * rebuilds the lists from scratch and binds again. stop() undoes both the registration and the
 * binding, so it must follow start().
 */
package com.mivatec.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.plugin.IMivatecGoalPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PluginManager {
	static final String TAG = "PluginManager";
    public final static String ACTION_PICK_PLUGIN = "mivatec.intent.action.PICK_PLUGIN";
    static final String KEY_PKG = "pkg";
    static final String KEY_SERVICENAME = "servicename";
    static final String KEY_ACTIONS = "actions";
    static final String KEY_CATEGORIES = "categories";

    static final String BUNDLE_EXTRAS_CATEGORY = "category";

	private IMivatecGoalPlugin mMivatecGoalPlugin;
	/**
	 * Holds one map per discovered service, keyed by KEY_PKG, KEY_SERVICENAME, KEY_ACTIONS and
	 * KEY_CATEGORIES; index i matches mCategories at index i.
	 */
	private ArrayList<HashMap<String, String>> mServices;
	/**
	 * Holds the first category of each service's filter, or "" if it has none; this is the
	 * category put on that service's bind intent.
	 */
	private ArrayList<String> mCategories;
	private Context mContext;
	private IntentFilter mIntentFilter;
	private PackageBroadcastReceiver mPackageBroadcastReceiver;

	
	/**
	 * One connection object serves every bind, so mMivatecGoalPlugin holds whichever plugin
	 * connected last.
	 */
	private ServiceConnection mPluginServiceConnection =  new ServiceConnection () {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in the AIDL proxy, so getName() below is a remote call
			// that can throw RemoteException.
			mMivatecGoalPlugin  = IMivatecGoalPlugin.Stub.asInterface(service);
			
			try {
				Toast.makeText(mContext, mMivatecGoalPlugin.getName() + "Connected", Toast.LENGTH_SHORT).show();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
	};
	
	private class PackageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(mContext, "Plugin canged detected", Toast.LENGTH_SHORT).show();
			fillPluginList();
		}
		
	}
	
	public PluginManager(Context context){
		mContext = context;

		mPackageBroadcastReceiver  = new PackageBroadcastReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		mIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		mIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Package broadcasts carry a package: URI as their data, so without this scheme the filter
		// would match none of the three actions.
		mIntentFilter.addDataScheme("package");
	}

	public void start() {
		mContext.registerReceiver(mPackageBroadcastReceiver, mIntentFilter);
		
		fillPluginList();
		
	}

	public void stop() {
		// Throws if start() was not called first, because the receiver would not be registered.
		mContext.unregisterReceiver(mPackageBroadcastReceiver);
		if (mPluginServiceConnection != null) {
				try
				{
					// Caught because unbindService throws when no bind took place, for instance
					// when the scan found no plugin.
					mContext.unbindService(mPluginServiceConnection);
				    
				} catch(Exception e)
				{
				    Log.v(TAG, e.getMessage());
				}
			}
	}

	public Dialog_MenuItem[] getPluginNames() {
		// Returns one fixed entry with id 0, whatever fillPluginList found.
		Dialog_MenuItem[] elements = new Dialog_MenuItem[1];
		Dialog_MenuItem elem = new Dialog_MenuItem(0, "goals comming soon - sorry", 0, false);
		elements[0] = elem;
		return elements;
	}
	
	private void fillPluginList() {

    	// Creates new lists on each call, so a rescan replaces the earlier results instead of
    	// appending to them.
    	mServices = new ArrayList<HashMap<String, String>>();
    	mCategories = new ArrayList<String>();
    	PackageManager pm = mContext.getPackageManager();
        Intent queryIntent = new Intent(ACTION_PICK_PLUGIN);
        queryIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        List<ResolveInfo> services = pm.queryIntentServices(queryIntent,
        		PackageManager.GET_INTENT_FILTERS);

        for (int i = 0; i < services.size(); i++) {
            ResolveInfo rinfo = services.get(i);
            ServiceInfo info = rinfo.serviceInfo;
            IntentFilter filter = rinfo.filter;

            // Skips results without serviceInfo entirely, which keeps mServices and mCategories
            // the same length.
            if (info != null) {
            	String category = null;
                HashMap<String, String> miinfo = new HashMap<String, String>();
            	miinfo.put(KEY_PKG, info.packageName);
            	miinfo.put(KEY_SERVICENAME, info.name);

                if (filter != null) {
                	StringBuilder sb = new StringBuilder();
                	
                    Iterator<String> ait = filter.actionsIterator();
                    while (ait.hasNext()) {
                        String action = ait.next();
                        if (sb.length() > 0)
                            sb.append(",");
                        sb.append(action);
                    }
                    
                    StringBuilder sbCategories = new StringBuilder();
                    Iterator<String> cit = filter.categoriesIterator();
                    while (cit.hasNext()) {
                        String cat = cit.next();
                        // Keeps only the first category for binding; categories "a" then "b" give
                        // KEY_CATEGORIES "a,b" and category "a".
                        if(category == null){
                        	category = cat;
                        }
                        if (sbCategories.length() > 0)
                            sbCategories.append(",");
                        sbCategories.append(cat);
                    }
                    miinfo.put(KEY_ACTIONS, new String(sb));
                    miinfo.put(KEY_CATEGORIES, new String(sbCategories));
                } else {
                	// Stores marker text when the result has no filter; such a service still gets
                	// an entry and is bound with category "".
                	miinfo.put(KEY_ACTIONS, "<null>"); //$NON-NLS-1$
                	miinfo.put(KEY_CATEGORIES, "<null>"); //$NON-NLS-1$
                }

                if(category == null){
                	category = "";
                }
                
                mCategories.add(category);
                mServices.add(miinfo);
                
                Intent intent = new Intent(ACTION_PICK_PLUGIN);
                intent.addCategory(category);
                // Names the component explicitly, so the bind targets exactly this service, with
                // the category carried along in the intent.
                intent.setClassName(info.packageName, info.name);
                
    			// BIND_AUTO_CREATE starts the service if needed; each rescan binds again through
    			// the same connection.
    			mContext.bindService(intent, mPluginServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}
