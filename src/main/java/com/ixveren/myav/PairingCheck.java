/*
 * Pairs with a TV over HTTP using the SecurePairingApi handshake and leaves the results in
 * StringsAndThings for ConnectWebSocket. The constructor does all the work on the calling thread,
 * blocking on each AsyncTask with get(). Without a saved PIN it opens the TV's PIN page, sets
 * MyAV.showPinInput to 1 and polls until that flag leaves 1 and 2. The PIN then drives pairing
 * steps 0 to 3, after which the session key and id, the device id and the socket URL are stored.
 * On a PIN mismatch the check starts over with no PIN.
 */
package com.ixveren.myav;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.samsung.smartview.service.PairingParam;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PairingCheck {
	
	


	/**
	 * Sent as request_id in steps 1 and 2. It is reset at the start of every check and raised once
	 * per attempt.
	 */
	public static int requestCount=0;
	
	public PairingCheck(final Context context, final String ip, final int tn, final String savedPin, final String macAddy){
		StringsAndThings.pairingCheckIsRunning=true;
		
		requestCount=0;
		Bundle paramBundle = new Bundle();
		System.out.println("IP==="+ip);
		String reply = null;
		String body = "pin4";
		
		// A fresh SecurePairingApi is created and loaded on each check, so steps 1 to 3 below all
		// run against this one instance.
		StringsAndThings.securePairingApi = null;
		StringsAndThings.securePairingApi= new SecurePairingApi();
		StringsAndThings.securePairingApi.load();
		
		System.out.println("savedPin=="+(savedPin!=null));
		if(savedPin==null)
		{
			requestCount=0;
			
			try {
				// Waits at most 4 s. On timeout the exception is printed and no PIN request is
				// posted.
				String queryPinPage = new httpread().execute("http://"+ip+":8080/ws/apps/CloudPINPage","", null,"4000").get(4000, TimeUnit.MILLISECONDS);
				System.out.println("queryPinPage="+queryPinPage);
				
				if(queryPinPage!=null && (queryPinPage.contains("") || queryPinPage.contains("<state>stopped</state>"))){
					
					try {
						// The PIN request body is posted twice, with 1.5 s and 2.5 s timeouts.
						// Only the second reply is kept, and it is only printed.
						reply = new HttpPostWithReply().execute("http://"+ip+":8080/ws/apps/CloudPINPage", body, "content-type,@text/plain; charset=ISO-8859-1", "1500").get();
						reply = new HttpPostWithReply().execute("http://"+ip+":8080/ws/apps/CloudPINPage", body, "content-type,@text/plain; charset=ISO-8859-1", "2500").get();
						
					}catch (InterruptedException e) {
							e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
					
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			}  catch (TimeoutException e1) {
				e1.printStackTrace();
			}
			
			
			System.out.println("REPLY="+reply);
			// This thread keeps waiting while showPinInput is 1 or 2. It leaves once another
			// thread changes the value or startui becomes 1 or 9, re-fetching the PIN page about
			// every 600 ms.
			MyAV.showPinInput=1;
			
			
			// wait for the user to enter the PIN shown on the TV
			while((MyAV.showPinInput==1 || MyAV.showPinInput==2) && StringsAndThings.startui!=1 && StringsAndThings.startui!=9 ){
	
				try { Thread.sleep(600); } catch (InterruptedException e1) { e1.printStackTrace(); }
				
				try {
					new httpread().execute("http://"+ip+":8080/ws/apps/CloudPINPage","", null,"4000").get(4000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
				
			}
		}else{
			MyAV.pinCode= savedPin;
			PairingParam.setPinCode(paramBundle, savedPin);
		}
		
	
		
		PairingParam.setHostIp(paramBundle, ip);
		
		// The PIN comes from MyAV.pinCode, whether saved or entered. A null PIN or one of 3 chars
		// or fewer skips pairing and sets showPinInput back to 1.
		String pin = MyAV.pinCode;
		System.out.println("pinCode======"+(pin!=null));
		
		
		if(pin!=null && pin.length()>3)
		{
			MyAV.showPinInput = 0;
			
			
			
				try {
					String pairingPath=":8080/ws/pairing?step=";
					
					
					if(savedPin==null)
					{	
						// Step 0 is sent only on a fresh pairing, not when reusing a saved PIN.
						new httpread().execute("http://"+ip+pairingPath+"0&app_id=12345&device_id="+MyAV.android_id+"&type=1","", null,"2000").get(2000, TimeUnit.MILLISECONDS);
					} 
					
					String step1Body = StringsAndThings.securePairingApi.clientstep1(pin);
					String step1Reply = null;
					// A TV slower than 4 s counts as a bad reply, which asks for the PIN again.
					try { step1Reply = new HttpPostWithReply().execute("http://"+ip+pairingPath+"1&app_id=12345&device_id="+MyAV.android_id+"&type=1&request_id="+requestCount, step1Body, "content-type,@text/plain; charset=ISO-8859-1", "4000").get(4000, TimeUnit.MILLISECONDS); }
					catch (TimeoutException e) { e.printStackTrace(); }
					String step2Body=null;
					if(step1Reply!=null){
						// Replies carry their headers after "%@" separators, so the text before
						// the first one is the body. Backslashes are stripped for step 2, while
						// the library content keeps them.
						String step1ReplyBody = step1Reply.split("%@")[0];
						String unescapedBody = step1ReplyBody.replace("\\","");
						
						PairingParam.setPinCode(paramBundle, pin);
						PairingParam.setLibraryContent(paramBundle, step1ReplyBody);
						if(pin!=null)
						{
							step2Body = StringsAndThings.securePairingApi.clientstep2(unescapedBody,pin);
						}
					}
					
					// A step-2 message containing ServerAckMsg means the PIN matched. The PIN is
					// saved under AUTHCOOKIE keyed by macAddy and copied to column 38, which
					// ConnectWebSocket passes back as savedPin.
					if(step2Body!=null && step2Body.contains("ServerAckMsg"))
					{
						upsettings(context, "AUTHCOOKIE", macAddy, pin);
						MyAV.productsPICKED[tn][38]=pin;
						
						String step2Reply = new HttpPostWithReply().execute("http://"+ip+pairingPath+"2&app_id=12345&device_id="+MyAV.android_id+"&type=1&request_id="+requestCount,step2Body,"content-type,@text/plain; charset=ISO-8859-1","1500").get();
						
						if(step2Reply!=null)
						{
							String[] replyParts= step2Reply.split("%@");
							
							if(replyParts.length>1 && replyParts[0]!=null)
							{
								String step2ReplyBody=replyParts[0];
									   step2ReplyBody=step2ReplyBody.replace("\\","");
								if(step2ReplyBody!=null){		   
									String step3 = StringsAndThings.securePairingApi.clientstep3(step2ReplyBody);
									for (int pp=0; pp<replyParts.length;pp++){
										String secure = replyParts[pp];
										if(secure!=null && secure.contains("Secure-Mode: true")){break;}
									}
									
									// The patterns select the text between session_key":" (or
									// session_id":") and the next quote in the step-3 result.
									StringsAndThings.samsungPairingKey= MyAV.regEX("(?<=session_key\":\")(.*?(?=\"))", step3);
									StringsAndThings.samsungPairingId= MyAV.regEX("(?<=session_id\":\")(.*?(?=\"))", step3);
									URL url;
									HttpURLConnection httpCon;
									try {
										// Two identical DELETE requests go to the PIN page's run
										// URL. Each response code is read so the request
										// completes, and failures are only printed.
										url = new URL("http://"+ip+":8080/ws/apps/CloudPINPage/run");
										httpCon = (HttpURLConnection) url.openConnection();
										httpCon.setDoOutput(true);
										httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
										httpCon.setRequestMethod("DELETE");

										httpCon.getResponseCode();
										httpCon.disconnect();
										httpCon = null;
										
										
										httpCon = (HttpURLConnection) url.openConnection();
										httpCon.setDoOutput(true);
										httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
										httpCon.setRequestMethod("DELETE");

										httpCon.getResponseCode();
										httpCon.disconnect();
										httpCon = null;
										
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} 
									
									
									
									String startServicePath = "8000/common/1.0.0/service/startService?appID=com.samsung.companion";
									new httpread().execute("http://"+ip+":"+startServicePath,"", null,"4000").get(4000, TimeUnit.MILLISECONDS);
									
									
									// 8001/api/v2/ SHOULD GET UID
									String getUid = new httpread().execute("http://"+ip+":8001/api/v2/","", null,"4000").get(4000, TimeUnit.MILLISECONDS);
									if(getUid!=null){
										 	// A reply that is not JSON or has no "id" throws
										 	// JSONException, caught at the end. That skips the
										 	// socket handshake, so samsungSocketUrl keeps whatever
										 	// value it had.
										 	JSONObject json = new JSONObject(getUid.trim());
									        StringsAndThings.samsungDuid= json.getString("id");
									        
											String socketIO = new httpread().execute("http://"+ip+":8000/socket.io/1/","", null,"4000").get(4000, TimeUnit.MILLISECONDS);
											if(socketIO!=null && socketIO.contains(":"))
											{
												// The text before the first ':' becomes the socket
												// URL part. A reply of "abc123:60:60:websocket"
												// gives "abc123", which ConnectWebSocket puts in
												// place of its placeholder.
												StringsAndThings.samsungSocketUrl = socketIO.split(":")[0];
											}
										 
									}
									
								}
							}
						}
					}else if(step1Reply==null && pin!=null)
					{
						// Reached when step 1 timed out or failed. step2Body is then also null,
						// but this branch is checked first, so the page is not cleared and no
						// nested check starts.
						System.out.println("bad reply from TV, trying again");
						StringsAndThings.samsungSocketUrl=null;
						MyAV.showPinInput=1;
						StringsAndThings.pairingCheckIsRunning=false;
					}else if(step2Body==null)
					{
						StringsAndThings.samsungSocketUrl=null;
						
						
						
						try {
							URL url = new URL("http://"+ip+":8080/ws/apps/CloudPINPage/run");
							HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
							httpCon.setDoOutput(true);
							httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							httpCon.setRequestMethod("DELETE");

							httpCon.getResponseCode();
							httpCon.disconnect();
							httpCon = null;
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} 
						MyAV.showPinInput=1;
						pin=null;
						
						// A nested check runs with a null PIN, so the user is asked again. This
						// call returns only after that check finishes.
						new PairingCheck(context, ip, tn,pin,macAddy);
						
						System.out.println("PIN DID NOT MATCH, SO LAUNCHING AGAIN!!");
					}
					requestCount++;
					StringsAndThings.pairingCheckIsRunning=false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
		}else{
			MyAV.showPinInput=1;
		}
		
		// Cleared on every exit, including paths that skip pairing or end in a caught checked
		// exception.
		StringsAndThings.pairingCheckIsRunning=false;	
		
		
	}
	protected void upsettings(Context context, String settingname, String model, String sett) {
		
		if(model!=null){
			SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			String settingsstring = settings.getString(settingname, "");
			
			if(settingsstring!=null && settingsstring.length()>3){
				
				//SAVED + MODEL + NEW SETTING 
				if(settingsstring!=null && settingsstring.contains(model)){
					int endpos=settingsstring.indexOf(model)-2;
					int pos=settingsstring.lastIndexOf("----",endpos-1)+4;
					if(pos<=4){pos=0;}
					String oldsett = settingsstring.substring(pos,endpos);
					settingsstring=settingsstring.replace(oldsett+"%@"+model, sett+"%@"+model);
				}else{
					settingsstring=settingsstring+"----"+sett+"%@"+model;
				}
			}else{
				settingsstring=sett+"%@"+model;
			}
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(settingname, settingsstring);
			editor.commit();
			
		}
	}
	public class HttpPostWithReply extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			
			String resstring = null;
			String posturl = uri[0];
			String body=uri[1];
			String headers = uri[2];
			System.out.println("POSTURL"+posturl);
			
			int timeout=Integer.parseInt(uri[3]);
			
			HttpResponse responsePOST = null;
			HttpClient client = null;
			try { 
				HttpParams httpParams = new BasicHttpParams();
		        
		        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		        HttpConnectionParams.setSoTimeout(httpParams, timeout);
		        client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(posturl); 
			    
				StringEntity se = new StringEntity(body,"UTF-8"); 
				post.setEntity(se);

				// headers are "name,@value" pairs separated by "%@"
				if(headers!=null && headers.length()>1){
					if(headers.contains("%@"))
					{
						String[] bits=headers.split("%@");
						for(int i = 0, max=bits.length; i<max; i++)
						{
							String[] parts=bits[i].split(",@");
							post.addHeader(parts[0], parts[1]);
						}
					}else{
						String[] parts=headers.split(",@");
						post.addHeader(parts[0], parts[1]);
					}
				}
				
			    responsePOST = client.execute(post);
				resstring= EntityUtils.toString(responsePOST.getEntity());
				Header[] replyheaders = responsePOST.getAllHeaders();
				
				if(resstring!=null){
					for (int i = 0; i < replyheaders.length; i++) {
						resstring +="%@"+replyheaders[i].toString();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(client!=null){client.getConnectionManager().shutdown();}
			}
			return resstring;
		}
	}
	}
