/*
 * Connects a game to the separately installed PlanetArcade app by binding to its remote service.
 * It validates the app's id, key, signing-key hash and package name, then forwards score
 * submissions. Calling validate with no service connected starts the binding; onServiceConnected
 * then calls validate again with the stored callback. A successful remote validation stores the
 * returned token in mSalt, which is sent with each score submission. The integer failure codes
 * reach the caller through its callbacks, and destroy ends the remote session and releases the
 * binding.
 */
package jp.co.jalnedor.planetarcade.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteValidateCallBack;

public final class PlanetArcadeSDKHelper {
	/**
	 * FAILURE CODES
	 */
	/** Application Id key is not exist */
	public final static int FAILURE_APP_ID_KEY_NOT_EXIST = 0x1;
	/** The key hash is invalid. */
	public final static int FAILURE_KEY_HASH_INVALID = 0x2;
	/** The key hash is incorrect. */
	public final static int FAILURE_KEY_HASH_INCORRECT = 0x3;
	/** Package name is invalid. */
	public final static int FAILURE_PACKAGE_NAME_INVALID = 0x4;
	/** Package don't exist or is not installed. */
	public final static int FAILURE_PACKAGE_NAME_NOT_INSTALL = 0x5;
	/** Connect issue occured */
	public final static int FAILURE_CONNECT_ERROR = 0x6;
	/** Can't validate. */
	public final static int FAILURE_VALIDATE_FAI = 0x7;
	/** Token is invalid. */
	public final static int FAILURE_TOKEN_INVALID = 0x8;
	/** Token has expired. */
	public final static int FAILURE_TOKEN_EXPIRED = 0x9;
	/** Client Id is empty. */
	public final static int FAILURE_CLIENT_ID_EMPTY = 0xa;
	/** MainScore is empty. */
	public final static int FAILURE_MAIN_SCORE_EMPTY = 0xb;
	/** Application is not associated with user. */
	public final static int FAILURE_USER_NOT_FOUND = 0xc;
	/** Base application is not found. */
	public final static int FAILURE_BASE_APP_NOT_FOUND = 0xd;
	
	
	/**
	 * base package name of PlanetArcade
	 */
	private final static String ORIGINAL_PACKAGENAME = "net.planetarcade";

	/**
	 * Service class inside the base app package; combined with the package chosen by
	 * getPackageNameOriginal to build the explicit bind intent.
	 */
	private final static String SERVICE_CLASS = "jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService";
	private final static String TAG = "PlanetArcadeSDKHelper";

	private Context mContext;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while null, no remote call
	 * can be made.
	 */
	private IRemoteService mRemoteService;

	private String mAppId;
	private String mAppKey;
	/**
	 * Token returned by a successful remote validation; sent with each score and with disconnect,
	 * and must be non-empty for isValidated.
	 */
	private String mSalt;

	/**
	 * Static, so the setting is shared by every helper instance.
	 */
	private static boolean mDebugMode = false;
	
	/**
	 * True from the moment a bind is requested until destroy or a failed base-app lookup, so
	 * repeated validate calls before the connection arrives do not bind twice.
	 */
	private boolean isStarted;

	private OnValidateCallback onValidateCallback;

	/**
	 * Reads the id and key once from manifest meta-data; either is null or empty when missing (see
	 * getMetaData), and both are sent unchanged in each remote call.
	 */
	public PlanetArcadeSDKHelper(final Context context) {
		mContext = context;
		mAppId = getMetaData(mContext, "planet_arcade_app_id");
		mAppKey = getMetaData(mContext, "planet_arcade_app_key");
	}

	public boolean isValidated() {
		// Needs both a live binding and a stored token; after a service disconnect this turns
		// false even though mSalt is kept.
		return (mRemoteService != null && !TextUtils.isEmpty(mSalt));
	}

	private void connectService() {
		if (isStarted) {
			PlanetArcadeSDKLog.d("RemoteService not yet started");
			return;
		}

		// Set before binding so the early return above catches calls made while the connection is
		// still pending.
		isStarted = true;

		boolean isInstallBaseApp = packageNameExists(mContext, getPackageNameOriginal(mContext));
		if (isInstallBaseApp) {
			Intent intentService = new Intent(IRemoteService.class.getName());
			intentService.setClassName(getPackageNameOriginal(mContext), SERVICE_CLASS);
			// Binding completes asynchronously; the result arrives in
			// mServiceConnection.onServiceConnected, which resumes validation.
			mContext.bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
			PlanetArcadeSDKLog.d("RemoteService start connecting....");
		} else {
			// Reset so a later validate can retry once the base app is installed.
			isStarted = false;
			if (onValidateCallback != null) {
				onValidateCallback.onFailure(FAILURE_BASE_APP_NOT_FOUND, "PlantArcade not install.");
			}
		}
	}

	public void validate(OnValidateCallback pOnValidateCallback) {
		// Stored in a field so onServiceConnected can reuse it after the asynchronous bind; a
		// newer call replaces the callback of an earlier pending one.
		onValidateCallback = pOnValidateCallback;
		if (mRemoteService == null) {
			PlanetArcadeSDKLog.d("RemoteService not connect.");
			// Only starts binding here; the remote validation runs when validate is called again
			// from onServiceConnected.
			connectService();
		} else {
			try {
				PlanetArcadeSDKLog.d("RemoteService validating...");
				// Credentials, signing-key hash and package name are sent together for the remote
				// side to check; the hash is null if getHashKey failed.
				mRemoteService.validate(mAppId, mAppKey, getHashKey(mContext),
						mContext.getPackageName(), new IRemoteValidateCallBack.Stub() {

					public void onSuccess(String token) throws RemoteException {
						PlanetArcadeSDKLog.d("IRemoteValidateCallBack onSuccess");
						// Saved before notifying the caller so isValidated already returns true
						// inside onSuccess.
						mSalt = token;
						if (onValidateCallback != null) {
							onValidateCallback.onSuccess();
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) throws RemoteException {
						PlanetArcadeSDKLog.d("IRemoteValidateCallBack onFailure errorCode -> " + errorCode
								+ " errorMessage " + errorMessage);
						if (onValidateCallback != null) {
							onValidateCallback.onFailure(errorCode, errorMessage);
						}

					}

				});
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
				if (onValidateCallback != null) {
					// A failed binder call is reported as FAILURE_CONNECT_ERROR rather than with a
					// code from the remote side.
					onValidateCallback.onFailure(PlanetArcadeSDKHelper.FAILURE_CONNECT_ERROR, e.getMessage());
				}
			}
		}
	}

	/*
	 * Submits a score with entry level 0.
	 */
	public void submitScore(final String clientId, final int mainScore, final int subScore,
			final OnScoreCallback callback) {
		submitScoreBasic(clientId, mainScore, subScore, 0, callback);
	}

	/*
	 * Submits a score with the given entry level.
	 */
	public void submitScoreWithLevel(final String clientId, final int mainScore, final int subScore,
			final int entryLevel, final OnScoreCallback callback) {
		submitScoreBasic(clientId, mainScore, subScore, entryLevel, callback);
	}

	private void submitScoreBasic(final String clientId, final int mainScore, final int subScore,
			final int entryLevel, final OnScoreCallback callback) {
		PlanetArcadeSDKLog.d("submitScoreBasic clientId " + clientId);
		// Unlike validate, no connection is started here, so validate must have bound the service
		// first.
		if (mRemoteService == null) {
			if (callback != null) {
				callback.onFailure(PlanetArcadeSDKHelper.FAILURE_CONNECT_ERROR, "RemoteService not connect.");
			}
			return;
		}
		try {
			// mSalt is the token from the last successful validation on this instance, or null if
			// none has succeeded.
			mRemoteService.submitScore(mAppId, mAppKey, getHashKey(mContext), mContext.getPackageName(), mSalt,
					clientId, mainScore, subScore, entryLevel, new IRemoteScoreCallback.Stub() {

						@Override
						public void onSuccess() throws RemoteException {
							PlanetArcadeSDKLog.d("IRemoteScoreCallback onSuccess");
							if (callback != null) {
								callback.onSuccess();
							}

						}

						@Override
						public void onFailure(int errorCode, String errorMessage) throws RemoteException {
							PlanetArcadeSDKLog.d("IRemoteScoreCallback onFailure errorCode -> " + errorCode
									+ " errorMessage " + errorMessage);
							if (callback != null) {
								callback.onFailure(errorCode, errorMessage);
							}

						}

					});

		} catch (RemoteException e) {
			e.printStackTrace();
			PlanetArcadeSDKLog.e(TAG, e.getMessage());
			if (callback != null) {
				callback.onFailure(PlanetArcadeSDKHelper.FAILURE_CONNECT_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Utility function to get the key hash (Base64 of the SHA-1 of the signing certificate) of the application.
	 * @param context The application's context.
	 * @return The hash key of current application. <code>null</code> if an error occurs.
	 */
	public static String getHashKey(Context context) {
		try {
			
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed; a package signed with several
			// certificates gives the hash of the first one alone.
			md.update(pInfo.signatures[0].toByteArray());
			// SHA-1 gives 20 bytes, which Base64 turns into 28 characters ending in one '='; the
			// DEFAULT flag appends a newline, which trim removes.
			return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (EmptyStackException e) {
			e.printStackTrace();
		}
		// Each of the caught failures ends up here with null.
		return null;
	}

	/**
	 * Enable debug mode.<br>
	 * @param b true to set on, false to set off
	 */
	public static void setDebugMode(boolean b) {
		mDebugMode = b;
	}

	/**
	 * If the debug mode is on or off.<br>
	 * @see {@link #setDebugMode(boolean)}.
	 * @return status of debug mode
	 */
	public static boolean isDebugMode() {
		return mDebugMode;
	}

	/**
	 * Receives the result of the binding started in connectService and keeps mRemoteService in
	 * step with the connection state.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRemoteService = null;
			PlanetArcadeSDKLog.d("RemoteService Binding - Service disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRemoteService = IRemoteService.Stub.asInterface(service);
			PlanetArcadeSDKLog.d("RemoteService Binding is done - Service connected");
			// Re-enters validate now that mRemoteService is set, so the pending request continues
			// with the callback saved earlier.
			validate(onValidateCallback);
		}
	};

	private String getMetaData(Context context, String key) {
		// Stays empty when the package lookup fails or the app has no meta-data bundle (caught as
		// NullPointerException below); a bundle without the key yields null instead.
		String value = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			value = bundle.getString(key);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			PlanetArcadeSDKLog.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			PlanetArcadeSDKLog.e("Failed to load meta-data, NullPointer: " + e.getMessage());
		} catch (Exception e) {
			PlanetArcadeSDKLog.e(e.getMessage());
		}

		return value;
	}

	private String getPackageNameOriginal(Context context) {
		// Suffixes are tried in this order and the first installed variant wins; for example, with
		// both net.planetarcade.dev and net.planetarcade.prod installed, the .dev package is used.
		String[] listDebug = { ".dev", ".dev.sandbox", ".prod", ".prod.sandbox", ".stag", ".stag.sandbox", ".sandbox" };

		for (String id : listDebug) {
			final String packageName = ORIGINAL_PACKAGENAME + id;
			if (packageNameExists(context, packageName)) {
				return packageName;
			}
		}

		// Returned even when not installed; connectService checks installation separately.
		return ORIGINAL_PACKAGENAME;
	}

	private static boolean packageNameExists(final Context context, final String packageName) {
		final PackageManager pm = context.getPackageManager();

		// A package with no launcher activity has no launch intent and so counts as not installed
		// here.
		final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		return launchIntent != null;
	}
	
	public void destroy() {
		Log.d(TAG, "RemoteService destroy");
		if (mRemoteService != null) {
			try {
				// Ends the remote session with the stored token before the binding is dropped.
				mRemoteService.disconnect(mSalt);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Guarded by isStarted so a second destroy, or one after a failed base-app lookup, does
		// not unbind a connection that was never bound or is already released.
		if (isStarted) {
			mContext.unbindService(mServiceConnection);
			
			// Cleared so a later validate can bind again.
			isStarted = false;
		}
	}

}
