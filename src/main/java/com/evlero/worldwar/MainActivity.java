/*
 * Runs the game's activity: it draws a GameView over a full-screen bitmap, loads a packed resource
 * asset for the GamePlayer, and forwards touch and accelerometer tilt to the player as screen
 * coordinates. Around the game it places two banner ad views in one container and keeps whichever
 * one loads, depending on screen size and the preferred network. A background thread fetches a
 * line-based promo config; its lines reach the UI thread through the handler, which may show one
 * update, market, link or more-games dialog. Preferences named after the package hold the open
 * count, ad flags, fetch throttle and which promos were already shown. Lifecycle callbacks pause
 * and resume the player, the wake lock and the sensors together.
 */
package com.evlero.worldwar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlero.common.GamePlayer;
import com.evlero.common.GameView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity
{
	/**
	 * Options menu ids; onCreateOptionsMenu adds FEEDBACK, SUBMIT, QUIT and FEATURED, and
	 * onOptionsItemSelected also has a case for SHOWPRO.
	 */
	public static final int MENU_ID_FEEDBACK = 2;
	public static final int MENU_ID_SUBMIT = 3;
	public static final int MENU_ID_QUIT = 4;
	public static final int MENU_ID_REGISTER = 5;
	public static final int MENU_ID_SHOWPRO = 6;
	public static final int MENU_ID_FEATURED = 7;
	
	/**
	 * Keys in the package-named preferences file; newGameKeyPrefix is joined with a package name,
	 * so each promoted app gets its own shown flag.
	 */
	final String openTimeKey = "localopentime";
	final String proShownKey = "localshowedpro";
	final String featureShownKey = "localshowedfeature";
	final String newGameKeyPrefix = "localshowednewgame_";
	final String gotoUrlShownKey = "localshowedgotourl";
	final String gotoUrlValueKey = "localshowedgotourlvalue";
	
	/**
	 * Message codes for the handler; handleMessage ignores any code that has no case in its
	 * switch.
	 */
	public final int msgHighScore = 0x10001;
	public final int msgShowAd = 0x10002;
	public final int msgHideAd = 0x10003;
	public final int msgUnusedA = 0x10004;
	public final int msgPromo = 0x10005;
	public final int msgMobclixLoaded = 0x10006;
	public final int msgAdmobLoaded = 0x10007;
	public final int msgUnusedB = 0x10008;
	public final int msgUnusedC = 0x10009;	
	public final int msgShowMoreGames = 0x1000a;
	
	public static String mLeaderBoardServer = "http://api.scores.example/studio-userapi.php";
	/**
	 * Ends in "gameid=", so openFeaturedApps appends MYGAMEID and then further query parameters.
	 */
	public static String mFeaturedURL = "http://api.scores.example/featured-app-list.php?gameid=";
	public static String MYGAMEID = "worldwar";
	/**
	 * Filled in onCreate from GamePlayer.getUniqueId and sent with the featured-apps request.
	 */
	public static String mUserID;
	
	/**
	 * Static and set in onCreate; setTouchPosition, startSensors, the lifecycle callbacks and the
	 * Back dialog dereference it, so they depend on onCreate having run.
	 */
	public static GamePlayer mPlayer = null;
	
	public String pendingText = null;

	PowerManager.WakeLock wakeLock;
	/**
	 * True between onPause and onResume; the Back dialog's dismiss listener checks it so it does
	 * not resume the player while the activity is paused.
	 */
	boolean paused = false;

	private GameView gameView;

	/**
	 * currentAdType records which banner last reported a load, and the show/hide messages act only
	 * on that view.
	 */
	enum AD_TYPE
	{
		AD_TYPE_NONE,
		AD_TYPE_ADMOB,
		AD_TYPE_MOBCLIX,
		AD_TYPE_PONTIFLEX
	}

	/**
	 * Both fields refer to one array; loadResources fills them, onStart passes the buffer to
	 * mPlayer.init and then drops both references.
	 */
	ByteBuffer resourceBuffer = null;
	byte[] resourceBytes = null;

	/**
	 * Zero means the player is not initialised or its init failed; onStart only inits while it is
	 * zero, and onTouchEvent ignores input while it is zero.
	 */
	private int playerStatus;
	private int screenWidth, screenHeight;
	
	public MobclixMMABannerXLAdView mobclixAd;
	FrameLayout adContainer;
	AdView adView;
	
	public MainActivity(){}

	AD_TYPE currentAdType = AD_TYPE.AD_TYPE_NONE;
	/**
	 * Starts as Mobclix and changes to AdMob when adflag bit 1 is set; adflag bit 2 clears
	 * adsEnabled, which turns show/hide into no-ops.
	 */
	AD_TYPE preferredAdType = AD_TYPE.AD_TYPE_MOBCLIX;
	boolean adsEnabled = true;
	boolean adsForUsLocale = false;
	
	/**
	 * Carries one promo entry's parsed fields from processPromoList to the dialog helpers.
	 */
	class dialogData {
		String url;
		String marketId;
		String message;
		String title;
		Drawable icon;
		boolean cancelable;
		
		dialogData() {
		}
	}
	
	/**
	 * Opens data.url with ACTION_VIEW when the user taps OK.
	 */
	private void showLinkDialog(dialogData data) {
		Uri uri = Uri.parse(data.url);
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		showDialog(data,it);
	}
	
	/**
	 * Builds the promo alert, whose OK button starts the given intent. An entry lacking a title:
	 * or desc: line shows nothing. Any exception from startActivity, for example when no activity
	 * can handle the intent, is swallowed. The "Not Now" button is only added when the entry is
	 * cancelable.
	 */
	private void showDialog(dialogData data, final Intent it) {		
		if (null == data.title || null == data.message || null == it) {
			return;
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		
		b.setTitle(data.title)
        .setMessage(data.message)
        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(it);
				} catch (Exception e) {
				}
			}
		});
        
        if (data.cancelable) {
        	b.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	});
        }
        if (data.icon != null) {
        	b.setIcon(data.icon);
        }
		b.show();
	}
	
	/**
	 * Parses every line after the first as "key:value". The numeric keys adflag, timeout and
	 * showafteropens are saved to preferences for later launches, and the other keys fill locals.
	 * It then shows at most one dialog, chosen by the first branch that matches: bit 4
	 * update/market, bit 8 apps list, bit 32 link, bit 16 more games. Example: with flag 12, an
	 * id: line and the Play Store installed, the bit 4 branch runs and the url: line is not used.
	 */
	private void processPromoList(ArrayList<String>  promoList, int promoFlag) {
		dialogData data = null;
		String title = null;
		String desc = null;
		String pkgName = null;
		String pendingUrl = null;
		String locale = null;
		int versionCode = 0;
		String iconUrl = null;
		Boolean cancelable = true;
		
		SharedPreferences sp = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// Index 0 holds the flags line, which the handler has already read. A repeated key
		// overwrites the earlier value. A numeric line that fails to parse is logged and not
		// written.
		for (int i = 1; i < promoList.size(); i++) {
			String item = promoList.get(i);
			if (null == item) continue;
			
			if (item.startsWith("adflag:")) {
				try {
					editor.putInt("adflag:", Integer.parseInt(item.substring("adflag:".length())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (item.startsWith("title:")) {
				title = item.substring("title:".length());
			} else if (item.startsWith("desc:")) {
				desc = item.substring("desc:".length());
			} else if (item.startsWith("id:")) {
				pkgName = item.substring("id:".length());
			} else if (item.startsWith("timeout:")) {
				try {
					editor.putLong("timeout:", Long.parseLong(item.substring("timeout:".length())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (item.startsWith("when:")) {
				item.substring("when:".length());
			} else if (item.startsWith("locale:")) {
				locale = item.substring("locale:".length());
			} else if (item.startsWith("versioncode:")) {
				try {
					versionCode = Integer.parseInt(item.substring("versioncode:".length()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (item.startsWith("url:")) {
				pendingUrl = item.substring("url:".length());
			} else if (item.startsWith("cancelable:")) {
				String flag = item.substring("cancelable:".length());
				if ("false".equalsIgnoreCase(flag)) {
					cancelable = false;
				}
			} else if (item.startsWith("showafteropens:")) {
				try {
					editor.putInt("showafteropens:", Integer.parseInt(item.substring("showafteropens:".length())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (item.startsWith("icon:")) {
				iconUrl = item.substring("icon:".length());
			}
		}
		// Committed before the open-count gate, so the saved adflag and timeout apply on later
		// launches even when no dialog is shown here.
		editor.commit();
		
		// openCount is the stored count from before this launch's increment: launches one to three
		// read 0, 1 and 2 and return here, so promos start on the fourth launch.
		if (openCount < 3) {
			return;
		}
		
		// An absent or empty locale: line matches every device; otherwise it must equal
		// Locale.toString exactly, for example "en_US".
		String defaultLocale = Locale.getDefault().toString();
		if (locale != null && locale.length() > 0 && !locale.equals(defaultLocale)) {
			return;
		}
		
		data = new dialogData();
		data.cancelable = cancelable;
		data.message = desc;
		data.marketId = pkgName;
		data.url = pendingUrl;
		data.title = title;
		
		// When the id is this app, an update is offered only if versioncode: is positive and
		// greater than the installed versionCode. For any other id, the market page is offered
		// once per package, and only while that package is not installed.
		if ((promoFlag & 4) != 0 && pkgName != null && isPackageInstalled("com.android.vending")) {
			if (pkgName.equals(this.getPackageName())) {
				if (versionCode > 0) {					
					PackageManager pm = this.getPackageManager();
					
					try {
						PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(), 0);
						if (pinfo.versionCode < versionCode) {
							showUpdateDialog(getPackageName());
						}
					} catch (Exception e) { }
				}
			} else if (!isPackageInstalled(pkgName) && !isNewGameShown(pkgName)) {
				showMarketDialog(data);
				setNewGameShown(pkgName,true);
			}
		} else if ((promoFlag & 8) != 0 && pendingUrl != null && !isStoredGotoUrl(pendingUrl)) {
			showAppsListDialog(data);
			setGotoUrl(pendingUrl);
		} else if ((promoFlag & 32) != 0){
			if (pkgName != null && isPackageInstalled("com.android.vending") 
					&& pendingUrl != null && !isNewGameShown(pkgName) && !isPackageInstalled(pkgName)) {
				showLinkDialog(data);
				setNewGameShown(pkgName,true);
			}
		} else if ((promoFlag & 16) != 0 && isPackageInstalled("com.android.vending") && !isFeatureShown()) {
			showMoreGamesDialog();			
			setFeatureShown(true);			
		}
	}
	
	/**
	 * Passes the url to AppsList as an extra instead of opening it in a browser.
	 */
	private void showAppsListDialog(dialogData data) {
		if (data.url != null) {
			Intent it = new Intent(MainActivity.this,AppsList.class);
			it.putExtra("url", data.url);
			showDialog(data,it);
		}
	}

	/**
	 * getPackageInfo throws when the package is absent, so any exception is read as not installed.
	 */
	private boolean isPackageInstalled(String pkgName) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(pkgName,0);
			return true;
		} catch (Exception e) { }
		return false;
	}
	
	/**
	 * With storeResult, proShownKey is written as soon as the dialog is shown, whichever button
	 * the user later picks.
	 */
	private void showProDialog(final boolean storeResult) {
		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		b.setTitle("Support Developer")
	     .setMessage("Do you want to buy the ad remover from our partner to support the developer?")
	     .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	     	@Override
			public void onClick(DialogInterface dialog, int which) {
	     		try {
					Uri uri = Uri.parse("market://search?q=pname:com.example.adremover");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
	     		} catch (Exception e) { }
			}
		});
		b.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		b.show();
		
		if (storeResult) {
			try {
				SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean(proShownKey,true);
				e.commit();
			} catch (Exception e2) { }
		}
	}

	private void showMarketDialog(dialogData data) {
		String pkgName = data.marketId;
		if (pkgName != null) {
			Uri uri = Uri.parse("market://details?id="+pkgName);		
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			showDialog(data,it);
		}
	}

	/**
	 * The Update button runs a market search for the given package; failures to start it are
	 * ignored.
	 */
	final void showUpdateDialog(final String pkgName) {		
		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		b.setTitle("Update Available")
	     .setMessage("New version available,do you want to update?")
	     .setPositiveButton("Update",new DialogInterface.OnClickListener() {
	     	@Override
			public void onClick(DialogInterface dialog, int which) {
	     		try {
					Uri uri = Uri.parse("market://search?q=pname:"+pkgName);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
	     		} catch (Exception e) { }
			}
		});
		b.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		b.show();
	}	

	/**
	 * Runs on the background thread started by checkConfigOnline and does blocking network I/O. It
	 * reads the whole UTF-8 body as lines and posts the list as msgPromo, so all dialogs are built
	 * on the UI thread. An empty body posts nothing, and any failure is only logged.
	 */
	final void fetchPromoConfig(String aGameID) {
		if(aGameID == null) {
			return;
		}
		try {
			URL url = new URL("http://api.scores.example/studio-game-api-v2-dyn.php?action=geturl&extra=studio&gameid=" + aGameID);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "*/*");

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				String buf = reader.readLine();
				ArrayList<String> textlines = new ArrayList<String>();
				while(buf != null) {
					textlines.add(buf);
					buf = reader.readLine();
				}
				if(textlines.size() > 0) {
					Message msg = handler.obtainMessage(msgPromo,textlines);
					handler.sendMessage(msg);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getCurrentVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();
		String versionName = "";
		try {
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Parses the string SDK field; a non-numeric value gives 0. detectRotation compares this
	 * against 8.
	 */
	public static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			sdkVersion = 0;
		}
		return sdkVersion;
	}
	
	/**
	 * True only when the configuration locale's ISO3 country is "USA"; a missing context or locale
	 * gives false.
	 */
	public static boolean isUSLocale(Context ctx) {
		if (null == ctx || null == ctx.getResources() 
				|| null == ctx.getResources().getConfiguration()
				|| null == ctx.getResources().getConfiguration().locale) {
			return false;
		}
		
		String iso3 = ctx.getResources().getConfiguration().locale.getISO3Country();
		if (iso3.equals("USA")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor while the activity is built, so messages
	 * posted from ad callbacks or the fetch thread run on that thread.
	 */
	public final Handler handler = new Handler()  {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case msgHighScore: {
					Toast.makeText(MainActivity.this, "New highest score!" +
							"You can submit score to leaderboard!", Toast.LENGTH_LONG).show();
					break;
				}
				// Show and hide only touch the view that matches currentAdType, and they do
				// nothing while adsEnabled is false.
				case msgShowAd:{
					if(adsEnabled) {
						if(currentAdType == AD_TYPE.AD_TYPE_ADMOB) {
							if(adView != null) {
								adView.setVisibility(View.VISIBLE);
							}
						} else if(currentAdType == AD_TYPE.AD_TYPE_MOBCLIX){
							if(mobclixAd != null) {
								mobclixAd.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
				}
				case msgHideAd:{
					if(adsEnabled) {
						if(currentAdType == AD_TYPE.AD_TYPE_ADMOB) {
							if(adView != null) {
								adView.setVisibility(View.INVISIBLE);
							}
						} else if(currentAdType == AD_TYPE.AD_TYPE_MOBCLIX) {
							if(mobclixAd != null) {
								mobclixAd.setVisibility(View.INVISIBLE);
							}
						}
					}
					break;
				}
				// The first line must split into exactly two space-separated tokens, "<flag>
				// <package>", or the whole list is ignored. Example: "6 com.other.app" has bit 2
				// set and names another package, so only the update dialog appears and
				// processPromoList is skipped. With this app's own package name, flag 6 goes on to
				// processPromoList. A flag that is not a number throws and the message is dropped.
				case msgPromo: {
					try {
						ArrayList<String> textlines = (ArrayList<String>)msg.obj;
						String[] promoFlags = textlines.get(0).split(" ");
						
						if(promoFlags.length == 2) {
							int flag = Integer.parseInt(promoFlags[0]);
							String updatePkgName = promoFlags[1];
							
							if(updatePkgName != null && (flag & 2) != 0) {
								if(!updatePkgName.equals(getPackageName())) {
									showUpdateDialog(updatePkgName);
									break;
								}
							}
							processPromoList(textlines, flag);
						}
					} catch(Exception e) {
					}
					break;
				}
				// On a small screen without an AdMob preference, the AdMob view is removed.
				// msgAdmobLoaded uses the opposite condition, so for a given screen and preference
				// only one of the two cases removes the other view.
				case msgMobclixLoaded: {
					try {
						if(adView != null) {
							if(!isLargeScreen() && preferredAdType != AD_TYPE.AD_TYPE_ADMOB) {
								adContainer.removeView(adView);
								adView = null;
							}
							
						}
						currentAdType = AD_TYPE.AD_TYPE_MOBCLIX;
					} catch(Exception e) {
					}
					break;
				}
				case msgAdmobLoaded: {
					try {
						if(mobclixAd != null) {
							if(isLargeScreen() || preferredAdType == AD_TYPE.AD_TYPE_ADMOB) {
								adContainer.removeView(mobclixAd);
								mobclixAd = null;
							}
						}
						currentAdType = AD_TYPE.AD_TYPE_ADMOB;
					} catch(Exception e) {
					}
					break;
				}
				case msgShowMoreGames: {
					showMoreGamesDialog();
					break;
				}
			}
		}
	};
	
	/**
	 * Adds the Mobclix banner to the container and requests an ad. Its successful-load callback
	 * posts msgMobclixLoaded, so the view swap runs in the handler; failed loads are only logged.
	 */
	private void addMobclixAd() {
		try {
			mobclixAd = new MobclixMMABannerXLAdView(MainActivity.this);
			mobclixAd.setBackgroundColor(Color.WHITE);
			mobclixAd.addMobclixAdViewListener(new MobclixAdViewListener() {
				
				@Override
				public String keywords() {
					return null;
				}
				
				@Override
				public void onSuccessfulLoad(MobclixAdView view) {
					Log.d("Mobclix","onSuccessfulLoad");	
					handler.sendEmptyMessage(msgMobclixLoaded);
				}
				
				@Override
				public void onFailedLoad(MobclixAdView view, int code) {
					Log.d("Mobclix","ADFail");	
				}
				
				@Override
				public void onCustomAdTouchThrough(MobclixAdView view, String text) {
				}
				
				@Override
				public String query() {
					return "";
				}
				
				@Override
				public void onAdClick(MobclixAdView view) {
					Log.d("Mobclix","onAdClick:" + (adView != null));
				}
				
				@Override
				public boolean onOpenAllocationLoad(MobclixAdView view, int code) {
					Log.d("Mobclix","onOpenAllocationLoad");
					return false;
				}
			});
			
			adContainer.addView(mobclixAd);
			mobclixAd.getAd();
		}
		catch (Exception e){}
	}

	/**
	 * Either dimension at or above 1000 pixels counts as large: 800x1280 is large, 480x854 is not.
	 */
	final boolean isLargeScreen() {
		if(screenWidth >= 1000 || screenHeight >= 1000) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the IAB banner size on large screens and the standard banner otherwise; onReceiveAd
	 * posts msgAdmobLoaded so the swap runs in the handler.
	 */
	private void addAdmobAd() {
		if(isLargeScreen()) {
			adView = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		} else {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		}
		adContainer.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		adView.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad ad) {
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
			}

			@Override
			public void onLeaveApplication(Ad ad) {
			}

			@Override
			public void onPresentScreen(Ad ad) {
			}

			@Override
			public void onReceiveAd(Ad ad) {
				handler.sendEmptyMessage(msgAdmobLoaded);
			}
		});
	}
	
	final void showMoreGamesDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		b.setTitle("More Free Games")
	     .setMessage("Do you want to get more amazing free games?")
	     .setPositiveButton("Show Me",new DialogInterface.OnClickListener() {
	     	@Override
			public void onClick(DialogInterface dialog, int which) {
	     		openFeaturedApps();
			}
		});
		
		b.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		b.show();
	}

	/**
	 * Builds the featured-apps URL from the game id, user id, device model and ISO3 country. It
	 * then sets HadShowedFeatured, which stops onCreate's delayed more-games prompt; that flag is
	 * separate from featureShownKey, which processPromoList uses.
	 */
	final void openFeaturedApps() {
		Intent it = new Intent();
		it.putExtra("url", mFeaturedURL + MYGAMEID + "&i=" + mUserID + "&model="+Build.MODEL + "&l="+getCountryCode(this));
		it.setClass(MainActivity.this,AppsList.class);
		startActivity(it);
		SharedPreferences sp = getSharedPreferences(getPackageName(),MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("HadShowedFeatured", true);
		editor.commit();
	}
	
	/**
	 * Skips the fetch when a saved timeout is positive and the last check is less than that many
	 * milliseconds old. Example: with timeout 3600000 and a check 30 minutes ago, no fetch
	 * happens. The timestamp is written before fetching, so a failed fetch still counts as a
	 * check. A timeout of 0 or none fetches on every launch.
	 */
	private void checkConfigOnline() {
		try {
			SharedPreferences sp = getSharedPreferences(getPackageName(),MODE_PRIVATE);
			long timeout = sp.getLong("timeout:",0);
			if(timeout > 0) {
				long lastCheck = sp.getLong("LastCheckConfigTime", 0);
				if(lastCheck > 0 && timeout + lastCheck > System.currentTimeMillis()) {
					return;
				}
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("LastCheckConfigTime", System.currentTimeMillis());
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// The fetch blocks on the network, so it runs on its own thread; results come back through
		// the handler.
		new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					fetchPromoConfig(MYGAMEID);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, "DoJob").start();
	}

	/**
	 * Readings within the 0.6 dead zone return center unchanged. Otherwise the tilt is clamped to
	 * minTilt..maxTilt and scaled so a full tilt moves factor pixels. Example: center 240, factor
	 * 16, tilt 5.1 gives 5.1/10.2*16 = 8, so 248; tilt -20 clamps to -10.2 and gives 224. Callers
	 * pass the current touch position as center, so repeated readings keep moving the point.
	 */
	int tiltToPosition(double tilt, int center, double factor) {
		Log.d("calcMousePos","halfLen:" + center);
		if(tilt < 0.6 && tilt > -0.6) {
			return center;
		}	
		if(tilt <= 0) {
			if(tilt < minTilt) {
				tilt = minTilt;
			}
			return (int)(tilt / maxTilt * factor + center);
		} else {
			if(tilt > maxTilt) {
				tilt = maxTilt;
			}
			return (int)(tilt / maxTilt* factor + center);
		}
	}
	
	/**
	 * Returns the ISO3 country of the configuration locale, or null when any part of the chain is
	 * missing.
	 */
	public String getCountryCode(Context ctx) {
		if (null == ctx || null == ctx.getResources() || null == ctx.getResources().getConfiguration() 
				|| null == ctx.getResources().getConfiguration().locale) {
			return null;
		}
		return ctx.getResources().getConfiguration().locale.getISO3Country();
	}
		
	/**
	 * Posts to the handler, so the view change happens on the handler's thread whichever thread
	 * calls this.
	 */
	public void requestShowAd() {
		handler.sendEmptyMessage(msgShowAd);
	}

	/**
	 * Last position sent to the player, shared by real touches and tilt; tilt moves are computed
	 * relative to it.
	 */
	int touchX,touchY;
	/**
	 * Acts only when the player has tilt control on. An unchanged position is not resent.
	 * Coordinates are clamped to 0..width-1 and 0..height-1 before being stored and passed on as a
	 * move.
	 */
	void setTouchPosition(int x, int y) {
		if(!mPlayer.tiltControlEnabled) {
			return;
		}
		if(touchX == x && touchY == y) {
			return;
		}
		if(x >= screenWidth) {
			x = screenWidth - 1;
		}
		if(y >= screenHeight) {
			y = screenHeight - 1;
		}
		if(x < 0) {
			x = 0;
		}
		if(y < 0) {
			y = 0;
		}
		touchX = x;
		touchY = y;
		// 34: pointer moved
		mPlayer.handleTouch(touchX, touchY, 34);
	}

	void setNewGameShown(String pkgName,boolean showed) {
		if(pkgName == null) {
			return;
		}
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean(newGameKeyPrefix + pkgName, showed);
			e.commit();
		} catch(Exception e){}
	}

	void setFeatureShown(boolean showed) {
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean(featureShownKey, showed);
			e.commit();
		} catch(Exception e){}
	}

	/**
	 * A null package counts as not shown.
	 */
	boolean isNewGameShown(String pkgName) {
		if(pkgName == null) {
			return false;
		}
		boolean shown = false;
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			shown = sp.getBoolean(newGameKeyPrefix + pkgName, false);
		} catch (Exception e) {
		}

		return shown;
	}

	public void requestHideAd() {
		handler.sendEmptyMessage(msgHideAd);
	}

	void setGotoUrlValue(String value) {
		if(value == null) {
			return;
		}
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			SharedPreferences.Editor e = sp.edit();
			e.putString(gotoUrlValueKey, value);
			e.commit();
		} catch(Exception e){}		
	}

	/**
	 * sensorRegistered stops a second registration. This relies on initSensors having set
	 * sensorManager and the listener.
	 */
	public void startSensors() {
		if(mPlayer.sensorEnabled && !sensorRegistered) {
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorRegistered = true;
		}
	}

	/**
	 * A null url counts as stored, so callers treat it as already shown and skip it.
	 */
	boolean isStoredGotoUrl(String url) {
		if(url == null) {
			return true;
		}
		String value =getGotoUrlValue();
		if(value != null && value.equals(url)) {
			return true;
		}
		return false;
	}

	/**
	 * Unregisters only when registered, so repeated onPause calls are harmless.
	 */
	public void stopSensors() {
		if(sensorRegistered) {
			sensorManager.unregisterListener(sensorListener);
			sensorRegistered = false;
		}
	}

	void setGotoUrl(String url) {
		setGotoUrlValue(url);
	}

	/**
	 * Sets keep-screen-on on the window and takes a new bright wake lock on each resume; onPause
	 * releases it.
	 */
	void acquireWakeLock() {
		try {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "GamePlayer");
			wakeLock.acquire();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * If acquiring failed, release throws here and the exception is only logged.
	 */
	void releaseWakeLock() {
		try {
			wakeLock.release();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private SensorManager sensorManager;
	Sensor accelerometer;
	SensorEventListener sensorListener;
	/**
	 * Accelerometer values are in m/s², so this range is slightly more than one standard gravity
	 * in each direction.
	 */
	double maxTilt = 10.2;
	double minTilt = -10.2;
	boolean sensorRegistered = false;
	double sensitivityX = 0;
	double sensitivityY = 0;
	/**
	 * Starts the touch point at the screen centre and sets the per-event step to width/30 pixels,
	 * using integer division (480 gives 16). It needs the screen size, so onCreate calls it after
	 * reading the display metrics. In portrait, the negated x reading drives X and y drives Y; in
	 * landscape, the negated y drives X and x drives Y.
	 */
	void initSensors() {
		try {
			touchX = screenWidth / 2;
			touchY = screenHeight / 2;
			sensitivityX = screenWidth / 30;
			sensitivityY = sensitivityX;
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {	}

				@Override
				public void onSensorChanged(SensorEvent sensorEvent) {
					double x = sensorEvent.values[0];
					double y = sensorEvent.values[1];
					double horizontalValue = y;
					double verticalValue = x;
					if(rotation == Configuration.ORIENTATION_LANDSCAPE) {
						horizontalValue = x;
						verticalValue = y;
					}
					setTouchPosition(tiltToPosition(0 - verticalValue, touchX, sensitivityX),tiltToPosition(horizontalValue, touchY, sensitivityY));
				}
			}; 
		} catch(Exception e){}
	}

	boolean isFeatureShown(){
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		boolean shown = false;
		try {
			shown = sp.getBoolean(featureShownKey, false);
		} catch(Exception e){}		
		return shown;
	}

	/**
	 * Returns null when no goto URL has been stored.
	 */
	String getGotoUrlValue() {
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		String value = null;
		try {
			value = sp.getString(gotoUrlValueKey, null);
		} catch(Exception e){}		
		return value;
	}

	/**
	 * Holds a Configuration orientation constant, used by the sensor listener to choose axes.
	 */
	int rotation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * On SDK 8 or later, sets rotation to landscape when the current configuration is landscape.
	 * On older SDKs, or when the reflective lookup fails, it stays portrait.
	 */
	void detectRotation() {
		try {
			if(MainActivity.getSDKVersionNumber() >= 8) {
				Class<?> c = Class.forName("android.view.Display");
				Method method = c.getDeclaredMethod("getRotation");
				method.setAccessible(true);
				try {
					((Integer)method.invoke(getWindowManager().getDefaultDisplay())).intValue();
					Configuration config = getResources().getConfiguration();
					if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						this.rotation = Configuration.ORIENTATION_LANDSCAPE;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Count of earlier launches, read before this launch's increment is stored.
	 */
	int openCount = 0;
	void incrementOpenCount() {
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			openCount = sp.getInt(openTimeKey, 0);
			SharedPreferences.Editor e = sp.edit();
			e.putInt(openTimeKey, openCount + 1);
			e.commit();
		} catch (Exception e2) { }
	}

	/**
	 * Reads raw/resources.dat in one read into a heap ByteBuffer sized by available() and returns
	 * that size. A missing asset, an error or a short read clears both fields, finishes the
	 * activity and returns 0.
	 */
	int loadResources() {
		AssetManager asset = this.getAssets();
		String list[] = null;
		try {
			list = asset.list("raw");
		} catch (IOException e) {
		}
		// Logs the number of entries in the raw asset folder.
		Log.d("Fils", "" + list.length + "::" + list);
		InputStream stream = null;
		try {
			stream = asset.open("raw/resources.dat");
		} catch (IOException e) {
		}
		int contentSize = 0;
		if (stream != null) {
			try {
				contentSize = stream.available();
				this.resourceBuffer = ByteBuffer.allocate(contentSize);
				this.resourceBytes = this.resourceBuffer.array();
				int readed = stream.read(this.resourceBytes);
				if (readed != contentSize) {
					Log.d("READ", "read:" + readed);
					this.resourceBuffer = null;
					this.resourceBytes = null;
				}
			} catch (Exception ex) {
				this.resourceBuffer = null;
				this.resourceBytes = null;
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		} else {
			this.resourceBuffer = null;
			this.resourceBytes = null;
		}
		if (this.resourceBytes == null) {
			finish();
			contentSize = 0;
		}
		return contentSize;
	}

	/**
	 * Posts to the handler so the dialog is built on the handler's thread.
	 */
	public void requestMoreGames() {
		if (handler != null) {
			handler.sendEmptyMessage(msgShowMoreGames);
		}
	}
	
	/**
	 * Starts Ranking with the game id and the stored high score string, which is null if none was
	 * saved.
	 */
	public void openRanking() {

		try {
			Intent it = new Intent();			
			SharedPreferences sp = getSharedPreferences(getPackageName(),MODE_PRIVATE);
			String hs = sp.getString("highScore", null);
			it.setClass(MainActivity.this, Ranking.class);
			it.putExtra("mGameID", MYGAMEID);
			it.putExtra("mThisGameHighScore", hs);
			startActivity(it);
		}catch(Exception ex){ 
			ex.printStackTrace();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Screen size is read before detectRotation, initSensors and the bitmap, because each of
		// them uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.onError(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		detectRotation();
		initSensors();
		Bitmap bmp = Bitmap.createBitmap(screenWidth,screenHeight, Bitmap.Config.RGB_565);
		gameView = new GameView(this, screenWidth, screenHeight, bmp, 4);
		mPlayer = new GamePlayer(this, gameView);
		playerStatus = 0;
		adContainer = findViewById(R.id.adcontainer);
		// The game view goes into the same container as the banners, and the banners are added
		// after it.
		adContainer.addView(gameView);
		mUserID = GamePlayer.getUniqueId();
		Log.d("GamePlayer","generate uuid:"+mUserID);
		// Its result arrives as a handler message that runs after onCreate returns, so
		// incrementOpenCount has already updated openCount by then.
		checkConfigOnline();
		SharedPreferences sp = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		int flags = 0;
		
		// Uses the adflag saved by an earlier fetch, so a changed flag takes effect on the next
		// launch. Bit 1 prefers AdMob, bit 2 disables show/hide, and bit 4 together with a US
		// locale sets adsForUsLocale.
		try {
			flags = sp.getInt("adflag:", 0);
			if((flags & 1) != 0) {
				preferredAdType = AD_TYPE.AD_TYPE_ADMOB;
			}
			
			if((flags & 2) != 0) {
				adsEnabled = false;
			}
			
			if((flags & 4) != 0 && isUSLocale(this)) {
				adsForUsLocale = true;
			} else {
				if(flags != 0) {
					adsForUsLocale = false;
				}
			}
		} catch(Exception e) {
			
		}
		
		try {
			// Both banners are created whatever adsEnabled says. In a FrameLayout the view added
			// later is drawn on top, so large screens or an AdMob preference put AdMob above
			// Mobclix, and the reverse otherwise.
			if(isLargeScreen() || preferredAdType == AD_TYPE.AD_TYPE_ADMOB) {
				addMobclixAd();
				addAdmobAd();
			} else {
				addAdmobAd();
				addMobclixAd();				
			}
			
			// Bit 8 schedules the more-games prompt three seconds later unless the featured list
			// was opened before.
			if((flags & 8) != 0){
				if(!sp.getBoolean("HadShowedFeatured", false)) {
					handler.sendEmptyMessageDelayed(msgShowMoreGames, 3000);
				}
			}
		} catch(Exception e) {

		}

		// Runs last, so openCount holds the count from before this launch.
		incrementOpenCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items appear in insertion order; order++ numbers them 0 to 3.
		int order = 0;
		menu.add(0,MENU_ID_FEEDBACK, order++, this.getString(R.string.soundfags));
		menu.add(0,MENU_ID_SUBMIT, order++, this.getString(R.string.farmscores));
		menu.add(0,MENU_ID_QUIT, order++, this.getString(R.string.ricefarm));
		menu.add(0,MENU_ID_FEATURED, order++, this.getString(R.string.othermenu));
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Only the AdMob view is destroyed here.
			if(adView != null)
				adView.destroy();
		}catch(Exception ex){ }
	}
	
	/**
	 * For Back, it shows a dialog whose Exit button kills the process, and it pauses the player
	 * while the dialog is open. The dismiss listener resumes the player unless the activity is
	 * paused. super.onKeyDown is not called for Back, so the default key-down handling is skipped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("   quit game?  ")
			.setPositiveButton("More Games",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					openFeaturedApps();
				}
			})
			.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton){
				}
			})
			.create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mPlayer != null)
					{
						if(!paused) {
							mPlayer.resume();
						}
					}
				}
			});
			dialog.show();
			mPlayer.pause();
			
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, msg);
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SHOWPRO: {
			showProDialog(false);
			break;
		}
		case MENU_ID_QUIT: {
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}
		case (MENU_ID_FEEDBACK): {
			try {
				Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:feedback@mail.example"));
				email.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.shisha) + "+" + getCurrentVersionName(this) + "+" + android.os.Build.MODEL + "+" + MainActivity.getSDKVersionNumber());
				this.startActivity(email);
			} catch (Exception e) {
			}
			break;
		}
		case (MENU_ID_SUBMIT): {
			openRanking();
			break;
		}
		case MENU_ID_FEATURED: {
			openFeaturedApps();
			break;
		}
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mPlayer.pause();
		MobclickAgent.onPause(this);
		paused = true;
		
		try {
			releaseWakeLock();
			stopSensors();
		} catch(Exception e) {
		
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		// Resumes the player, re-acquires the wake lock and re-registers the sensor listener if
		// the player enables sensors.
		super.onResume();
		mPlayer.resume();
		MobclickAgent.onResume(this);
		paused = false;
		try {
			acquireWakeLock();
			startSensors();
		} catch(Exception e){
			
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playerStatus == 0) {
			int contentSize = 0;
			if (this.resourceBytes == null) {
				contentSize = this.loadResources();
			}
			playerStatus = mPlayer.init(resourceBuffer, contentSize);
		}

		if (resourceBuffer != null) {
			resourceBytes = null;
			resourceBuffer = null;
		}

		if (playerStatus == 0) {
			finish();
		} else {
			// Apply the saved sound setting to the player.
			try {
				SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				// Sound defaults to on when no setting has been saved.
				boolean sound = sp.getBoolean("sound", true);
				mPlayer.soundEnabled = sound;
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Touch types passed to the player: 32 press, 33 release, 34 move.
	public boolean onTouchEvent(MotionEvent event) {
		// Input is ignored until the player has initialised. Press, release and move each clamp
		// only the upper edge, to width-1 and height-1, before passing the matching type; other
		// actions go to the default handling.
		if (playerStatus != 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				if (touchX >= screenWidth) {
					touchX = screenWidth - 1;
				}
				if (touchY >= screenHeight) {
					touchY = screenHeight - 1;
				}
				mPlayer.handleTouch(touchX, touchY, 32);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				if (touchX >= screenWidth) {
					touchX = screenWidth - 1;
				}
				if (touchY >= screenHeight) {
					touchY = screenHeight - 1;
				}
				mPlayer.handleTouch(touchX, touchY, 33);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				if (touchX >= screenWidth) {
					touchX = screenWidth - 1;
				}
				if (touchY >= screenHeight) {
					touchY = screenHeight - 1;
				}
				mPlayer.handleTouch(touchX, touchY, 34);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
