/*
 * Relays lock, unlock, GET and POST work to another component through broadcast intents and turns
 * each reply into a return value. Every waiting method registers a fresh ResultReceiver for its
 * reply action before sending, then blocks in getResult until the reply arrives or time runs out.
 * It unregisters the receiver afterwards. Callers pair lockBeforeHttpRequest with
 * unlockAfterHttpRequest around the GET or POST call, as RxspServlet does.
 */
package com.velralio.rxop.app.rxspServletSop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

/**
 * 送信管理クラスです
 */
public class TransmissionManager {

	/**
	 * Extra key under which the authorization string travels with GET and POST requests.
	 */
	private static final String MACHINE_ADMIN_CRED = "MDUP";
	/** リクエスト: HTTP リクエストのロックを依頼するアクション */
	private static final String ACTION_WEBAPP_REQ_LOCK = "com.velralio.rxop.app.rxspServletSop.req.LOCK";
	/** レスポンス: HTTP リクエストのロックを依頼した結果通知するアクション */
	private static final String ACTION_WEBAPP_RES_LOCK = "com.velralio.rxop.app.rxspServletSop.res.LOCK";
	/** リクエスト: HTTP リクエストのアンロックを依頼するアクション */
	private static final String ACTION_WEBAPP_REQ_UNLOCK = "com.velralio.rxop.app.rxspServletSop.req.UNLOCK";

	/** リクエスト: GET メソッドの HTTP リクエストを依頼するアクション */
	private static final String ACTION_WEBAPP_REQ_GET = "com.velralio.rxop.app.rxspServletSop.req.GET";
	/** レスポンス: GET メソッドの HTTP リクエストを依頼した結果通知するアクション */
	private static final String ACTION_WEBAPP_RES_GET = "com.velralio.rxop.app.rxspServletSop.res.GET";
	/** リクエスト: POST メソッドの HTTP リクエストを依頼するアクション */
	private static final String ACTION_WEBAPP_REQ_POST = "com.velralio.rxop.app.rxspServletSop.req.POST";
	/** レスポンス: POST メソッドの HTTP リクエストを依頼した結果通知するアクション */
	private static final String ACTION_WEBAPP_RES_POST = "com.velralio.rxop.app.rxspServletSop.res.POST";

	/** 結果格納用の{@link Bundle}のExtraキー名。結果 */
	private static final String EXTRA_KEY_RESULT = "RESULT";

	/** 結果格納用の{@link Bundle}のExtraキー名。詳細情報 */
	private static final String EXTRA_KEY_REASON = "REASON";

	private static String TAG = "RXSPServlet";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static TransmissionManager transmissionManager = new TransmissionManager();

	/**
	 * デフォルトコンストラクタです 外部クラスのインスタンス化を制限しています
	 */
	private TransmissionManager() {
	}

	public static TransmissionManager getInstance() {
		return transmissionManager;
	}

	/**
	 * HTTP リクエスト発行前に、アプリケーション側の状態をロックします この結果を受けるまで、処理待ちになります
	 *
	 * @param context
	 * @return HTTP リクエストを発行可能な場合は true
	 */
	public boolean lockBeforeHttpRequest(Context context) {
		// ロックの結果を待機するレシーバの準備
		ResultReceiver resultReceiver = new ResultReceiver();
		// Registering before the broadcast goes out means a quick reply cannot be missed; a reply
		// that lands before getResult starts waiting is kept in the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_LOCK);
		context.registerReceiver(resultReceiver, filter);
		// ロック要求
		Intent intent = new Intent();
		intent.setAction(ACTION_WEBAPP_REQ_LOCK);
		context.sendBroadcast(intent);

		boolean result = false;
		// A timeout yields null extras, which counts as a refused lock.
		Bundle extras = resultReceiver.getResult();
		if (extras != null) {
			result = extras.getBoolean(EXTRA_KEY_RESULT);
		}

		context.unregisterReceiver(resultReceiver);

		Log.d(TAG, "lockBeforeHttpRequest result: " + result);
		return result;
	}

	/**
	 * HTTP リクエスト実施後に、アプリケーション側のロック状態を解除します
	 *
	 * @param context
	 */
	public void unlockAfterHttpRequest(Context context) {
		// アンロック要求
		Intent intent = new Intent();
		// No reply is awaited, so the caller cannot tell whether unlocking took effect.
		intent.setAction(ACTION_WEBAPP_REQ_UNLOCK);
		context.sendBroadcast(intent);
	}

	/**
	 * GETのHTTPメソッドの処理をブロードキャストで依頼し、結果を受け取ります
	 *
	 * @param context
	 * @param body 送信するJSON文字列
	 * @param authorization 認証情報
	 * @return 通信結果
	 */
	public String sendGetRequest(Context context, String body, String authorization) {
		Log.d(TAG, "sendGetRequest start");
		ResultReceiver resultReceiver = new ResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_GET);
		context.registerReceiver(resultReceiver, filter);

		Intent intent = new Intent();
		intent.setAction(ACTION_WEBAPP_REQ_GET);
		intent.putExtra("sp", body);
		intent.putExtra(MACHINE_ADMIN_CRED, authorization);
		// A null receiver permission means no permission is required to receive this broadcast.
		context.sendBroadcast(intent, null);

		Bundle extras = resultReceiver.getResult();
		String result = "";
		// Success returns the "sp" extra, failure returns the REASON extra, and no reply at all
		// returns an empty string.
		if (extras != null && extras.getBoolean(EXTRA_KEY_RESULT)) {
			result = extras.getString("sp");
		} else if (extras != null) {
			result = extras.getString(EXTRA_KEY_REASON);
		}
		Log.d(TAG, "sendGetRequest receive result= " + result);
		context.unregisterReceiver(resultReceiver);
		return result;
	}

	/**
	 * POSTのHTTPメソッドの処理をブロードキャストで依頼し、結果を受け取ります
	 *
	 * @param context
	 * @param body 送信するJSON文字列
	 * @param authorization 認証情報
	 * @return 成功時は通信結果、それ以外は送信した内容
	 */
	public String sendPostRequest(Context context, String body, String authorization) {
		Log.d(TAG, "sendPostRequest start");
		ResultReceiver resultReceiver = new ResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_POST);
		context.registerReceiver(resultReceiver, filter);

		Intent intent = new Intent();
		intent.setAction(ACTION_WEBAPP_REQ_POST);
		intent.putExtra("sp", body);
		intent.putExtra(MACHINE_ADMIN_CRED, authorization);
		context.sendBroadcast(intent);

		Bundle extras = resultReceiver.getResult();
		// Defaults to the request body, so on failure or timeout the caller gets its own JSON back
		// instead of an error text.
		String result = body;
		if (extras == null || !extras.getBoolean(EXTRA_KEY_RESULT)) {
			if (extras != null) {
				extras.getString(EXTRA_KEY_REASON);
			}
		} else {
			result = extras.getString("sp");
		}

		Log.d(TAG, "sendPostRequest receive post result: " + result);
		context.unregisterReceiver(resultReceiver);

		return result;
	}

	/**
	 * 他アプリケーションからの結果のブロードキャストを待ち受けるレシーバクラスです。
	 */
	private static class ResultReceiver extends BroadcastReceiver {
		/**
		 * Written by onReceive and read by getResult, always under lockObj.
		 */
		private Bundle mResultExtras = null;
		private final Object lockObj = new Object();

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (lockObj) {
				mResultExtras = intent.getExtras();
				// Wakes a waiting getResult at once instead of letting it sleep out its one-second
				// wait.
				lockObj.notifyAll();
			}
		}

		public Bundle getResult() {

			synchronized (lockObj) {
				// 1秒ずつ最大100回待機します
				for (int i = 0; i < 100; i++) {
					if (mResultExtras != null) {
						return mResultExtras;
					}
					try {
						lockObj.wait(1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and gives up, returning null just as on
						// timeout.
						Thread.currentThread().interrupt();
						break;
					}
				}

				Log.w(TAG, "cannot receive broadcast result");
				return null;
			}

		}
	}
}
