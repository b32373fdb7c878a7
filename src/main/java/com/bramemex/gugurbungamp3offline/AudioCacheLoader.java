/*
 * Loads one saved audio cache map file per request on an IntentService worker thread, registers it
 * with AudioCacheService and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR by local
 * broadcast, each carrying the request's extras. A cancel request acts in onStartCommand through
 * the CancelToken of the load in progress, and onDestroy cancels that token as well.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	public static final String ACTION_CANCEL =
	    "com.bramemex.gugurbungamp3offline.AudioCacheLoader.action.CANCEL";
	
	public static final String EXTRA_FILENAME =
			"com.bramemex.gugurbungamp3offline.extra.FILENAME";

	  private LocalBroadcastManager broadcastManager;
	  
	  private CancelToken cancelToken;

	@Override
	public void onCreate() {
	  super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (cancelToken != null) {
		  cancelToken.cancel();
		  cancelToken = null;
		}
	  super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	  // A cancel was handled in onStartCommand and has no work of its own.
	  if (ACTION_CANCEL.equals(intent.getAction())) return;
	  boolean loadedFile = false;
	  String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
	  Intent result = null;
	  // A missing or empty filename skips loading entirely and falls through to the ERROR
	  // broadcast.
	  if ((filename != null) && (filename.length() > 0)) {
	    // Each request gets its own token, so onStartCommand and onDestroy cancel only the load in
	    // progress; the worker keeps its own reference, since onDestroy clears the field.
	    final CancelToken token = cancelToken = new CancelSignal();
	    try {
	      // The map is registered with AudioCacheService only after the load finishes uncancelled;
	      // a cancelled or failed load leaves it unregistered.
	      AudioCacheMap loadedMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
	        loadedMap.load(this, filename, token);
	        if (token.isCancelled()) {
	          result = new Intent();
	          result.setAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.CANCELLED");
	          result.addCategory(Intent.CATEGORY_DEFAULT);
	          if (intent != null) {
	            result.putExtras(intent);
	          }
	          result.putExtra(EXTRA_FILENAME, filename);
	          broadcastManager.sendBroadcast(result);
	          return;
	        }
	        AudioCacheService.registerCacheMap(filename, loadedMap);
	        loadedFile = true;
	        result = new Intent();
	        result.setAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.LOADED");
	        result.addCategory(Intent.CATEGORY_DEFAULT);
	        if (intent != null) {
	          result.putExtras(intent);
	        }
	        broadcastManager.sendBroadcast(result);
	    } catch (FileNotFoundException e) {
	      result = new Intent();
	      result.setAction
	          ("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	      result.addCategory(Intent.CATEGORY_DEFAULT);
	      if (intent != null) {
	        result.putExtras(intent);
	      }
	      broadcastManager.sendBroadcast(result);
	      return;
	    } catch (IOException e) {
		    // Other IO errors are only logged; loadedFile stays false, so the ERROR broadcast
		    // below is sent.
		    e.printStackTrace();
	    }
	  }
	  // Reached after an IOException or an empty filename, since the cancelled and not-found paths
	  // return and the loaded path sets loadedFile.
	  if (!loadedFile) {
	    result = new Intent();
	    result.setAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.ERROR");
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    if (intent == null) {
	      broadcastManager.sendBroadcast(result);
	    } else {
	      result.putExtras(intent);
	      broadcastManager.sendBroadcast(result);
	    }
	  }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
	    String action = intent.getAction();
	    if (action != null) {
	    	if (action.
	    			equals(AudioCacheLoader.ACTION_CANCEL)) {
	    		// Runs on the main thread as soon as the cancel arrives and reaches the token of
	    		// the load running on the worker; the cancel intent is still queued, and
	    		// onHandleIntent returns on it at once.
	    		if (cancelToken != null) {
	    			cancelToken.cancel();
	    		}
	    		this.stopSelf();
	    	}
	    }
	  }
	  return super.onStartCommand(intent, flags, startId);
	}

}
