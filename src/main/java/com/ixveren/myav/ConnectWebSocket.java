/*
 * Opens a WebSocket for device slot tn on a background thread and keeps per-slot state in the
 * static arrays, which other code reads by the same index. For products whose column 0 equals the
 * brand string and whose year is 2014–2016, it first runs PairingCheck on that thread, then puts
 * the socket URL that pairing stored in place of the <samsungsocketurl> placeholder. After
 * connecting, an optional init string is sent. Incoming text frames are decrypted and appended to
 * StringsAndThings.lines[tn]. A 25-second idle watchdog disconnects a socket that falls silent.
 */
package com.ixveren.myav;

import android.content.Context;

import com.samsung.smartview.service.PairingSecureContext;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import websocketClient.WebSocketClient;

public class ConnectWebSocket {
	
	/**
	 * Twenty slots indexed by tn, so tn must lie in 0..19 or any access here throws.
	 */
	public static WebSocketClient[] mConnection = new WebSocketClient[20];
	public static Boolean[] WebSocketConnected = new Boolean[20];
	public static int[] WebSocketEchoCount = new int[20];
	protected final SecurePairingApi securePairingApi = new SecurePairingApi();
	
	
	public ConnectWebSocket(final Context context, final String url, final int tn, final String intConn) {
		// Cleared before the thread starts, so the slot reads as disconnected until onConnect.
		WebSocketConnected[tn] = false;
		 
		Thread thread = new Thread() {
	             public void run() {
	            	 StringsAndThings.connectWebSocketRunning=true;
	            	
	            	 // A missing year (column 7 null) defaults to 9999, which falls outside
	            	 // 2014–2016 and skips pairing. A non-numeric year throws
	            	 // NumberFormatException and ends the thread.
	            	 int year=9999;
	            	 if(MyAV.productsPICKED[tn][7]!=null){year=Integer.parseInt(MyAV.productsPICKED[tn][7]);}
	            	 
	            	 if(MyAV.productsPICKED[tn][0].equals("SAMSUNG") && year>=2014 && year<=2016){
	            		 // Column 3 is passed as the host IP, column 38 as the saved PIN and
	            		 // column 31 as the key for storing a new PIN. The constructor blocks this
	            		 // thread until pairing ends.
	            		 new PairingCheck(context,MyAV.productsPICKED[tn][3], tn, MyAV.productsPICKED[tn][38],MyAV.productsPICKED[tn][31]);
	            	 }
	            	
					String wsurl=url;
					if(wsurl!=null && wsurl.contains("<samsungsocketurl>"))
					{ 
						// Polls every 100 ms while a pairing check reports running, and stops
						// early when startui becomes 1 or 9.
						while(StringsAndThings.pairingCheckIsRunning==true && StringsAndThings.startui!=1 && StringsAndThings.startui!=9)
						{
							System.out.println("waiting for pairing check to finish=="+StringsAndThings.pairingCheckIsRunning);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						
						// If pairing produced no socket URL, the placeholder stays in wsurl and
						// the check below skips connecting.
						if(StringsAndThings.samsungSocketUrl!=null){
							wsurl=wsurl.replace("<samsungsocketurl>", StringsAndThings.samsungSocketUrl);
						}
					}
					
					
	            	if(wsurl!=null && wsurl.contains("<samsungsocketurl>")==false)
	            	{
	            		List<BasicNameValuePair> extraHeaders = Arrays.asList(new BasicNameValuePair("Cookie", "session=abcd"));
					 
		     	        mConnection[tn] = new WebSocketClient(URI.create(wsurl), new WebSocketClient.Listener() {
				            @Override
				            public void onConnect() {
				            	WebSocketConnected[tn]=true;
				            	new Thread() {
						             public void run() {    
						           	    if(MyAV.productsPICKED[tn][15]!=null)
						            	{
						           	    	 int buffersize =Integer.parseInt(MyAV.productsPICKED[tn][15]) ;
						           	    	 // Sized from column 15 plus 100 chars, so "4000"
						           	    	 // gives capacity 4100. Replacing the builder drops
						           	    	 // text kept from an earlier connection on this slot.
						           	    	 StringsAndThings.lines[tn] = new StringBuilder(buffersize+100);	
							            } 
						           	    if(intConn!=null)
					            		{
					            			WebSocketEchoCount[tn]=0;
					            			// intConn has the form
					            			// delay----message[----delay----message], with delays
					            			// in milliseconds. For "500----hello----1000----bye"
					            			// it waits 500 ms and sends hello, then waits 1000 ms
					            			// and sends bye only if the slot is still connected.
					            			String[] parts=intConn.split("----");
					            			int delay=Integer.parseInt(parts[0]);
					            			try {
												Thread.sleep(delay);
											} catch (InterruptedException e1) { e1.printStackTrace();}
					            		 	try { mConnection[tn].send(parts[1]); }
											catch (NullPointerException e) {}
					            			if(parts.length>2)
					            			{
					            				delay=Integer.parseInt(parts[2]);
					            				try { Thread.sleep(delay); } catch (InterruptedException e) {e.printStackTrace();}
					            				if(WebSocketConnected[tn]==true){
					            					try { mConnection[tn].send(parts[3]); }
					            					catch (NullPointerException e) {}
					            				}
					            			}
					            			
					        				MyAV.questions[tn][0][11]="1";
					            			WebSocketConnected[tn]=true;
					            			StringsAndThings.connectWebSocketRunning=false;
					            		}
				            	 
						        }
						      }.start();
				            	
				            }

				            
				            @Override
				            public void onMessage(final String payload) {
				               
	            	            new Thread() {
						             public void run() {    
						            	 // Each message runs on its own thread. Bumping the
						            	 // counter first tells any older watchdog that traffic
						            	 // continued.
						            	 WebSocketEchoCount[tn]=WebSocketEchoCount[tn]+1;
						            	 int lastCount=WebSocketEchoCount[tn];
						            	 
						            	 if(payload!=null && payload.contains("receiveCommon"))
						            	 { 
						            		 // Strips the prefix, then takes the third
						            		 // ':'-separated field with quotes and closing braces
						            		 // removed: for x:y:"abc"} that gives abc. The result
						            		 // is decrypted with this object's SecurePairingApi
						            		 // and appended.
						            		 String incoming=payload.replace("5::/com.samsung.companion:","");
						            		 if(incoming!=null && incoming.contains(":"))
						         			{
						            			 String[] parts = incoming.split(":");
						         				if(parts.length>2)
						         				{
							         					String args = parts[2].replace("\"","").replace("}","");
							         					
							         					if(args.equals("[{\\plugin\\")==false){
							         						String reply = new PairingSecureContext(securePairingApi).decrypt(args);
							         						if(StringsAndThings.lines[tn]!=null)
										       		  		{
								         						StringsAndThings.lines[tn].append(reply);
								         					}
								         				}
							         
						         				}
						         			}
						         			
						            	 }
						            	 long timenow = new Date().getTime();
						            	 // wait up to 25 seconds for another message before dropping the connection
						            	 while(StringsAndThings.startui!=1 && StringsAndThings.startui!=9 && ((25000+timenow) > new Date().getTime()) && lastCount==WebSocketEchoCount[tn])
						            	 {
						            		 try { Thread.sleep(1000); }
						            		 catch (InterruptedException e) { e.printStackTrace(); }
						            	 }
						            	 // Only a watchdog whose snapshot still matches the
						            	 // counter disconnects, so while messages keep arriving no
						            	 // thread closes the socket. A startui of 1 or 9
						            	 // suppresses the disconnect.
						            	 if(lastCount==WebSocketEchoCount[tn] && WebSocketConnected[tn]==true && StringsAndThings.startui!=9 && StringsAndThings.startui!=1)
						            	 {
						            		 if(mConnection!=null){
						            			 mConnection[tn].disconnect();
						            		 }
						            		 WebSocketConnected[tn]=false;	
						            		 StringsAndThings.connectWebSocketRunning=false;
						            	 }
					            	 
						        }
						      }.start();
				            	
				            	
				            	
				            }
		
				            @Override
				            public void onMessage(byte[] data) {
				            }
				
				            @Override
				            public void onDisconnect(int code, String reason) {
				            	// Only the flag is cleared here. The client object stays in
				            	// mConnection[tn].
				            	WebSocketConnected[tn]=false;	
				                System.out.println("Socket Closed"+tn);
				            	
				            }
				
				            @Override
				            public void onError(Exception error) {
				                
				            }
				        }, extraHeaders);
		     	        
		     	        mConnection[tn].connect();
	            	}
				 	
	            	 StringsAndThings.connectWebSocketRunning=false;	
	             }
		      };
		      thread.start();
		 
		}
}
