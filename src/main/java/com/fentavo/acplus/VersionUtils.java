package com.fentavo.acplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.fentavo.acplus.billing.IabHelper;
import com.fentavo.acplus.billing.IabResult;
import com.fentavo.acplus.billing.Inventory;
import com.fentavo.acplus.billing.Purchase;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;

public class VersionUtils {
	public interface AppFeatures {

		boolean isShowUpgrade();

		boolean isShowAD();

		int getMaxItemNum();

		int getMaxInstanceNum();

		int getMaxGroupNum();

		int getMaxSPDGroupNum();

		boolean isLegacy();
	}

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	// SKU for our product: the premium version
	private static final String SKU_PREMIUM = "premium";

	// Base64-encoded public key used to verify purchase signatures
	private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private static final String ALARM_CALENDAR_PACKAGE = "com.fentavo.alarmcalendar";

	private static class FreeFeatures implements AppFeatures {

		@Override
		public boolean isShowUpgrade() {
			return true;
		}

		@Override
		public boolean isShowAD() {
			return true;
		}

		@Override
		public int getMaxItemNum() {
			return 10;
		}

		@Override
		public int getMaxInstanceNum() {
			return 10;
		}

		@Override
		public int getMaxGroupNum() {
			return 3;
		}

		@Override
		public boolean isLegacy() {
			return false;
		}

		@Override
		public int getMaxSPDGroupNum() {
			return 3;
		}

	}

	private static class PremiumFeatures implements AppFeatures {

		@Override
		public boolean isShowUpgrade() {
			return false;
		}

		@Override
		public boolean isShowAD() {
			return false;
		}

		@Override
		public int getMaxItemNum() {
			return 0; // no limit
		}

		@Override
		public int getMaxInstanceNum() {
			return 0; // no limit
		}

		@Override
		public int getMaxGroupNum() {
			return 0; // no limit
		}

		@Override
		public boolean isLegacy() {
			return false;
		}

		@Override
		public int getMaxSPDGroupNum() {
			return 0; // no limit
		}

	}

	private static class LegacyFeatures extends PremiumFeatures {
		private LegacyFeatures() {
			super();
		}

		@Override
		public boolean isLegacy() {
			return true;
		}

	}

	private static class DefaultFeatures implements AppFeatures {

		private AppFeatures mAppFeatures;

		public DefaultFeatures(Context context) {
			if (AboutPreferences.isPremiumVersion(context)) {
				mAppFeatures = new PremiumFeatures();
			} else if (isAlarmCalendarPackageInstalled(context)) {
				mAppFeatures = new LegacyFeatures();
			} else {
				mAppFeatures = new FreeFeatures();
			}
		}

		@Override
		public boolean isShowUpgrade() {
			return mAppFeatures.isShowUpgrade();
		}

		@Override
		public boolean isShowAD() {
			return mAppFeatures.isShowAD();
		}

		@Override
		public int getMaxItemNum() {
			return mAppFeatures.getMaxItemNum();
		}

		@Override
		public int getMaxInstanceNum() {
			return mAppFeatures.getMaxInstanceNum();
		}

		@Override
		public int getMaxGroupNum() {
			return mAppFeatures.getMaxGroupNum();
		}

		@Override
		public boolean isLegacy() {
			return mAppFeatures.isLegacy();
		}

		@Override
		public int getMaxSPDGroupNum() {
			return mAppFeatures.getMaxSPDGroupNum();
		}

	}

	private static volatile AppFeatures currentFeatures = null;

	public static AppFeatures getAppFeatures(Context context) {
		return (currentFeatures != null) ? currentFeatures : new DefaultFeatures(context);
	}

	// The helper object
	private IabHelper mHelper;

	private Handler mHandler = new Handler();

	private Context mContext;

	public VersionUtils(Context context) {
		mContext = context;
		mHelper = null;
	}

	public void startSetupWithQuery(final Runnable postQuery) {
		dispose();
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContext, PUBLIC_KEY);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e("Problem setting up in-app billing: " + result);
					currentFeatures = null;
					if (postQuery != null)
						mHandler.post(postQuery);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper == null)
							return;

						// Is it a failure?
						if (result.isFailure()) {
							Log.e("Failed to query inventory: " + result);
							currentFeatures = null;
						} else {
							Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
							boolean isPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
							if (isPremium) {
								AboutPreferences.setPremiumVersion(mContext, true);
								currentFeatures = new PremiumFeatures();
							} else {
								AboutPreferences.setPremiumVersion(mContext, false);
								currentFeatures = new DefaultFeatures(mContext);
							}
						}

						// Run postQuery Runnable
						if (postQuery != null)
							mHandler.post(postQuery);
					}
				});
			}
		});
	}

	// Disposes of the billing helper, if any.
	public void dispose() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception e) {
			}

			mHelper = null;
		}
	}

	/** Developer payload verification is not implemented; every purchase is accepted. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	public void startSetupWithPurchase(final Activity activity, final Runnable sucessRunnable) {
		dispose();
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContext, PUBLIC_KEY);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e("Problem setting up in-app billing: " + result);
					InfoDialogFragment.showInfo(activity, activity.getFragmentManager(),
							activity.getString(R.string.info_purchase_error, result.getMessage()), null, 0, null);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully setup. Now, let's launch the purchase flow
				mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper == null)
							return;

						// Is it a failure?
						if (result.isFailure()) {
							// 7: item already owned
							if (result.getResponse() == 7) {

								AboutPreferences.setPremiumVersion(mContext, true);

								currentFeatures = new PremiumFeatures();

								// update main menu
								activity.invalidateOptionsMenu();

								// Update UI
								if (sucessRunnable != null)
									mHandler.post(sucessRunnable);

								InfoDialogFragment.showInfo(activity, activity.getFragmentManager(), "already_purchased", null, 0,
										null);

							// 1: user canceled
							} else if (result.getResponse() != 1) {
								InfoDialogFragment.showInfo(activity, activity.getFragmentManager(),
										activity.getString(R.string.info_purchase_error, result.getMessage()), null, 0, null);
							}
							return;
						} else if (!verifyDeveloperPayload(info)) {
							return;
						}

						// successful purchase
						AboutPreferences.setPremiumVersion(mContext, true);

						currentFeatures = new PremiumFeatures();

						// update main menu
						activity.invalidateOptionsMenu();
						// Update UI

						if (sucessRunnable != null)
							mHandler.post(sucessRunnable);

						showSucessDialog(activity);
					}
				}, "AlarmCalendarPlus");
			}
		});
	}

	public void showSucessDialog(final Activity activity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.show_message_title))
				.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.done, null)
				.setNegativeButton(R.string.rate_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.favoriteApp(activity);
					}
				})
				.setMessage(activity.getString(R.string.info_thanks_purchase) + "\n\n"
						+ activity.getString(R.string.rate_now_to_support_us));

		WidgetUtils.brandAlertDialog(builder.show());
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// ==========================ALARM
	// CALENDAR==========================================================

	public static boolean isAlarmCalendarPackageInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(ALARM_CALENDAR_PACKAGE, PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				if (packageInfo.applicationInfo != null && !packageInfo.applicationInfo.enabled) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
