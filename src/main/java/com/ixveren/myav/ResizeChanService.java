/*
 * Downloads the logo for each channel row not yet marked scaled, fits it to a box sized from the
 * screen, saves it as a PNG and marks the row done. onStartCommand puts the service in the
 * foreground with a notification, reads the product index from the intent and hands all work to
 * one worker thread. The worker walks the rows with a cursor, fetches each logo over HTTP, writes
 * the file and updates the row, refreshing the same notification as it goes. Static fields on MyAV
 * supply the screen size, country code and file path, and receive the completion flags the worker
 * sets at the end.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ResizeChanService extends Service {
	NotificationManager mNotifyManager;
    /**
     * Shared by onStartCommand and the worker thread, and replaced by a newly built notification
     * at each progress step.
     */
    Notification noti;
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		System.out.println("Resize Chan Logos Service starting");
		
		Intent i = new Intent(ResizeChanService.this, MyAV.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(ResizeChanService.this, 0,
				i, 0);
		// Below Jelly Bean the legacy constructor is used, so that notification never shows
		// progress and the worker skips its per-row updates.
		if (MyAV.androidversion < Build.VERSION_CODES.JELLY_BEAN) {
			Notification note = new Notification(R.drawable.myav_logowhite,
					"Downloading Channel Logos for " + MyAV.countrycode, System.currentTimeMillis());
			note.setLatestEventInfo(ResizeChanService.this, "MyAV",
					"Downloading Channel Logos for " + MyAV.countrycode,
					pi);
			// Every notification here uses id 1338, so each later startForeground call replaces
			// the one already shown.
			ResizeChanService.this.startForeground(1338, note);
		}else{
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        noti = new Notification.Builder(ResizeChanService.this)
                        .setContentTitle("Downloading Channel Logos for " + MyAV.countrycode)
                        .setContentText("Downloading Channel Logos for " + MyAV.countrycode ).setSmallIcon(R.drawable.myav_logowhite)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setProgress(100, 0, false)
                        .build();
            startForeground(1338, noti);
		}

        // Precondition: the extras hold "prodnum" as a decimal string. If it is absent or not a
        // number, parsing throws here, before the worker starts.
        Bundle intentdata = intent.getExtras();
        String prod = intentdata.getString("prodnum");
        final int prodnum = Integer.parseInt(prod);
        System.out.println("prodnum===" + prodnum);

        // onStartCommand returns as soon as this thread starts. All database, network and file
        // work runs on this thread.
        Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {

                // chanloaded stays 0 while the worker runs and is set to prodnum at the end,
                // whether or not errors happened.
                MyAV.chanloaded = 0;
				boolean errorhappened= false;
				DatabaseOpenHelper dbOpenHelper = null;
				Cursor cursor = null;
				FileOutputStream out = null;
				try {
					MyAV.starttime=0;
					dbOpenHelper = new DatabaseOpenHelper(ResizeChanService.this.getBaseContext(), "user_channels",null,1 );
					// Only rows with scaled='0' are read. A row that fails keeps that value and is
					// picked up again on a later start.
					cursor = dbOpenHelper.getReadableDatabase().rawQuery("SELECT logo,type,_id,name FROM channels WHERE  scaled='0'",null);
					int rowCount = cursor.getCount();
					if (rowCount > 0) {
						if (cursor != null) {
							boolean erroronthis=false;

                            int bHeight, bWidth;
                            // The box height follows the shorter screen side. For example, on a
                            // 1920x1080 landscape screen bHeight = (int)(1080*0.18) = 194, and
                            // bWidth = (int)(194*1.3333…) = 258, which gives bratio ≈ 1.33.
                            if (MyAV.screenwidth > MyAV.screenheight) {
                                bHeight = (int) (MyAV.screenheight * 0.18);
                            } else {
                                bHeight = (int) (MyAV.screenwidth * 0.17);
                            }

                            bWidth = (int) (bHeight * 1.3333333333333333);
                            double bratio = (double) bWidth / bHeight;
							getApplicationContext().getAssets();
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inDensity = 1;
							bitmapOptions.inTargetDensity = 1;
							boolean swap=false;

								for (int rn = 0; rn < rowCount; rn++) {
									cursor.moveToPosition(rn);
								    erroronthis=false;
									String logoname = cursor.getString(0);
                                    String chname = cursor.getString(3);
                                    String logosavename =logoname;
                                    boolean httplogo = false;
                                    String sqlhttpadd = "";
                                    // Logos given as full http URLs are downloaded from that
                                    // address, after the "<controlip>" placeholder is replaced
                                    // with element 3 of the picked product row for prodnum.
                                    if (logoname!=null && logoname.startsWith("http://")) {
                                        logoname = logoname.replace("<controlip>", MyAV.productsPICKED[prodnum][3]);
                                        httplogo = true;

                                        // The save name comes from the channel name. For example,
                                        // "News 24+" becomes "news24+" and then "news24".
                                        logosavename=chname.toLowerCase(Locale.US).replace(" ", "");
                                        logosavename=logosavename.replace("+", "").replace(".jpg", "").replace(".gif", "");
                                        // This extra SET clause rewrites the row's logo column to
                                        // the save name, with single quotes doubled so it stays a
                                        // valid SQL string literal.
                                        sqlhttpadd = ", logo='" + logosavename.replace("'", "''") + "'";
                                    }
                                    int chid = cursor.getInt(2);

									if (logoname != null) {

										if (MyAV.androidversion >= Build.VERSION_CODES.JELLY_BEAN) {
                                            String artName ="country_"+MyAV.countrycode.toLowerCase(Locale.US);
                                            int avlogo = getResources().getIdentifier(artName, "drawable", getPackageName());
                                            if(avlogo==0){
                                                avlogo=R.drawable.myav_logowhite;
                                            }
                                            // The small icon alternates between the country
                                            // drawable and the second app logo on each row, which
                                            // makes the updates visible.
                                            if(swap==false){
                                                swap=true;
                                            }else{
                                                swap=false;
                                                avlogo=R.drawable.myav_logo_noti;
                                            }
											// This is the share of rows started so far. For
											// example, rn=5 of 20 gives 25%, so the loop never
											// reaches 100%. The final notification shows that
											// value.
											float percent = (float) rn / rowCount * 100;
											 noti = new Notification.Builder(ResizeChanService.this)
				                    		.setContentTitle("Downloading "+chname)
				                    		.setContentText("Downloading channel Logos for "+MyAV.countrycode+" "+(int)percent+"%").setSmallIcon(avlogo)
				                    		.setProgress(100, (int)percent, false).build();
				                    		startForeground(1338, noti);
										}
                                        // The output file is opened, and any existing file
                                        // truncated, before the download. If a fetch fails, the
                                        // file is closed while still empty.
                                        File destinationFile = new File(MyAV.filespath + "channellogos/" + logosavename + ".png");
                                        out = new FileOutputStream(destinationFile);
										URL url = null;
                                        String urlname = "http://logos.example/app/chan/"+logoname+".png";
                                        // For http logos, channel names that contain one of these
                                        // app keywords (after lowercasing and dropping "+", "_"
                                        // and spaces) are sent to a fixed logo URL instead. When
                                        // several keywords match, the last match wins.
                                        if(httplogo){
                                            urlname=logoname;
                                            String lowerurlname =chname.toLowerCase(Locale.US).replace("+","").replace("_","").replace(" ","");
                                            if(lowerurlname.contains("youtube")){
                                                urlname="http://logos.example/app/chan/app_youtube.png";
                                            }
                                            if(lowerurlname.contains("iplayer")){
                                                urlname="http://logos.example/app/chan/app_bbc_iplayer.png";
                                            }
                                            if(lowerurlname.contains("netflix")){
                                                urlname="http://logos.example/app/chan/app_netflix.png";
                                            }
                                            if(lowerurlname.contains("spotify")){
                                                urlname="http://logos.example/app/chan/app_spotify.png";
                                            }
                                            if(lowerurlname.contains("bbcsport")){
                                                urlname="http://logos.example/app/chan/app_bbc_sport.png";
                                            }
                                            if(lowerurlname.contains("nowtv")){
                                                urlname="http://logos.example/app/chan/app_now_tv.png";
                                            }
                                            if(lowerurlname.contains("demand5") || lowerurlname.contains("demandfive")){
                                                urlname="http://logos.example/app/chan/app_demand_five.png";
                                            }
                                            if(lowerurlname.contains("lovefilm") || lowerurlname.contains("amazoninstantvideo") ){
                                                urlname="http://logos.example/app/chan/app_amazon_instant_video.png";
                                            }
                                        }

										try {
											url = new URL(urlname);
										} catch (MalformedURLException e) {
											e.printStackTrace();
											System.out.println("error on :" + logoname);
											errorhappened=true;
											erroronthis=true;
										}

										HttpURLConnection connection = null;
										try {
											connection = (HttpURLConnection) url.openConnection();
											connection.setConnectTimeout(5250);
										} catch (IOException e) {
											e.printStackTrace();
										}

										InputStream is = null;
										try {
											is = connection.getInputStream();
										} catch (IOException e) {
											e.printStackTrace();
											System.out.println("error2 on :" + logoname);
											errorhappened=true;
											erroronthis=true;
										}
										// decodeStream returns null when the stream holds no
										// decodable image, and that is caught by the null check
										// below.
										Bitmap bmp = BitmapFactory.decodeStream(is);
										connection.disconnect();
										if (is != null) {
											try {
												is.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										// A logo that can't be fetched or decoded keeps its row
										// for the next run; the other channels go on.
										if (bmp == null) {
											out.close();
											errorhappened=true;
											continue;
										}
										int inheight = bmp.getHeight();
										int inwidth = bmp.getWidth();
										double inratio = (double) inwidth / inheight;
										bmp.setDensity(Bitmap.DENSITY_NONE);
										// fit the downloaded logo inside the target box, padding with a colour sampled from its left side
										if (bratio != inratio && httplogo ) {
											int toffset = 0;
											int loffset = 0;

											if (inratio < bratio) {
												int newwidth = (int) (bHeight * inratio);
												bmp = Bitmap.createScaledBitmap(bmp, newwidth, bHeight, true);
												loffset = (bWidth - newwidth) / 2;
											} else {
												double inratio2 = (double) inheight / inwidth;
												int newheight = (int) (bWidth * inratio2);
												bmp = Bitmap.createScaledBitmap(bmp, bWidth, newheight, true);
												toffset = (bHeight - newheight) / 2;
											}
											Bitmap bmOverlay = Bitmap.createBitmap(bWidth, bHeight, bmp.getConfig());
											Canvas canvas = new Canvas(bmOverlay);
                                            // The scaled bitmap must be at least 16 pixels wide,
                                            // or getPixel throws and the outer catch ends the
                                            // whole run.
                                            int pixel = bmp.getPixel(15, bmp.getHeight() / 4);
                                            canvas.drawColor(pixel);
											canvas.drawBitmap(bmp, loffset, toffset, null);
											bmp = Bitmap.createScaledBitmap(bmOverlay, bWidth, bHeight, true);
										} else {
											// Non-http logos, and http logos already at the box
											// ratio, are scaled straight to the box without
											// padding.
											bmp = Bitmap.createScaledBitmap(bmp, bWidth, bHeight, true);
										}

										bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.close();
										// A row is marked scaled only when this logo had no error,
										// so it is not fetched again on later runs.
										if(erroronthis==false) {
											dbOpenHelper.getWritableDatabase().execSQL("UPDATE channels SET scaled = '1'" + sqlhttpadd + " WHERE _id=" + chid);
										}
									}
								}
							}
						cursor.close();
						dbOpenHelper.close();
					}
					cursor.close();
					dbOpenHelper.close();
				} catch (Exception e) {
					// Any other exception ends the loop here; rows not yet reached keep
					// scaled='0', so the run counts as unfinished.
					e.printStackTrace();
					errorhappened=true;
					try {
						if (out != null) out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (cursor != null) cursor.close();
					if (dbOpenHelper != null) dbOpenHelper.close();
				}
                // Shows 100% as the final state even when some logos failed. Those failures show
                // up only through errorhappened.
                if(MyAV.androidversion >= Build.VERSION_CODES.JELLY_BEAN) {
                noti = new Notification.Builder(ResizeChanService.this)
		    		.setContentTitle("Finished ")
		    		.setContentText("Downloaded channel Logos for "+MyAV.countrycode+" "+100+"%")
		    		.setSmallIcon(R.drawable.myav_logowhite)
		    		.setProgress(100, 100, false)
		    		.setPriority(Notification.PRIORITY_MIN)
		    		.setAutoCancel(true)
		            .setOngoing(false)
		            .build();
		    		startForeground(1338, noti);
                }
				    // The stored RESIZECHANLOGOS value and the static flag are cleared only after
				    // a run with no errors at all. Otherwise they stay set, so another run can be
				    // triggered.
				    if(errorhappened==false){
				    MyAV.resizechanlogos=0;
						SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putInt("RESIZECHANLOGOS", MyAV.resizechanlogos);
				    MyAV.loadchans =1;
					editor.commit();
				    }
                MyAV.chanloaded = prodnum;
				// The service stops itself once the thread's work is done, and the notification is
				// removed with it.
				ResizeChanService.this.stopSelf();
				ResizeChanService.this.stopForeground(true);
			}

		});
		worker.start();
		System.out.println("Resize Chan Logos SERVICEENDING");
		// If the process is killed, the system does not restart the service, so the rows left at
		// scaled='0' wait for the next explicit start.
		return START_NOT_STICKY;

	}

	/**
	 * Returns null, so clients cannot bind to it and the service works only through startService.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		System.out.println("bobo");
		return null;
	}

	/**
	 * Stops the service and takes down its foreground notification, including when the system
	 * destroys the service before the worker finishes.
	 */
	@Override
	public void onDestroy() {
		ResizeChanService.this.stopSelf();
		ResizeChanService.this.stopForeground(true);
		System.out.println("Resize Chan Logos onDestroySERVICE");

	}

}
