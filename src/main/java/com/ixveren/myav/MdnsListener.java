/*
 * Runs as a started service whose worker thread listens on the mDNS multicast group at port 5353
 * and turns answer packets into discovery entries. The thread waits until MyAV.multicastallow is
 * 0, then opens and joins the socket and receives packets. It skips packets from this device's own
 * IP and pulls a device name out of each answer at fixed character offsets. Each name found is
 * appended to MyAV.xmllist as "MDNS======/ip======name". When the loop ends the socket is closed
 * and the service stops itself.
 */
package com.ixveren.myav;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class MdnsListener extends Service {
 
	public static WifiManager.WifiLock mcwLock = null;
	public static InetAddress mdnsAddress;
	public static ArrayList<List<String>> upnpxmllist;
  
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("MDNS");
        return null;
    }
 

	/**
	 * Returns at once with START_NOT_STICKY, so the platform does not restart the service by
	 * itself after its process is killed. All work happens on the thread.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
			System.out.println("Mdns Service starting");
			

			    Thread mdns = new Thread(new Runnable() {
					
					@Override
					public void run() {
				    	
				    	while(MyAV.multicastallow!=0){
				    		try { Thread.sleep(300); }catch (InterruptedException e) { e.printStackTrace(); }
				    	}
					    try { Thread.sleep(300); }catch (InterruptedException e) { e.printStackTrace(); }
						
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
						
				    	try {
							StringsAndThings.mdnssocket = new MulticastSocket(5353);
							mdnsAddress = InetAddress.getByName(MyAV.mdnsgroup);
							StringsAndThings.mdnssocket.joinGroup(mdnsAddress);
				    	} catch (IOException e) {
				    		if(MyAV.forcewifion<2){ e.printStackTrace();}
						}
				    	
				    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
						
				    	// The loop ends when startui is 1 or mdnsAutoSearch is 999. While
				    	// multicastallow is non-zero, or once the socket has failed, it sleeps 1 s
				    	// instead of receiving.
				    	while(StringsAndThings.startui!=1 && MyAV.mdnsAutoSearch!=999)
				    	{
				    		if(MyAV.multicastallow==0 && StringsAndThings.mdnssocket!=null){
					    		byte[] buffer = new byte[512];
					    		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, mdnsAddress, 5353);
					    		try {StringsAndThings.mdnssocket.receive(packet);
					    		}catch (IOException e) {
					    			// No packet came; the socket is dropped so the loop does not spin.
					    			StringsAndThings.mdnssocket.close();
					    			StringsAndThings.mdnssocket=null;
					    			continue;
					    		}
					    	       // InetAddress.toString gives "/a.b.c.d" for an address without
					    	       // a host name, hence the "/" prefix in the comparison with
					    	       // deviceip.
					    	       String ip=packet.getAddress()+"";
					    	       String datain = new String(buffer)+"\r\n";
					    	     
					    	       if (ip != null && ip.equals("/"+MyAV.deviceip)==false & datain!=null && datain.length() > 56) 
					    	       {
					    	          // The char at index 7 lines up with the low byte of the DNS
					    	          // header's answer count when each byte decodes to one char.
					    	          // A non-zero value marks the packet as an answer.
					    	          int isAnswer = datain.codePointAt(7);
					    	          if (isAnswer > 0) 
					    	          {
					    	        	  	// The record type is read from index 13. For
					    	        	  	// _workstation the name runs from index 48 up to the
					    	        	  	// first '['. For _services it runs from index 54 up to
					    	        	  	// the char with code 4. A terminator found at offset 0
					    	        	  	// or 1 yields no name.
					    	        	  	String wName = datain.substring(13);
					    	        	     String aName =null;
					    	        	     if(wName.startsWith("_workstation")){
					    		        	     String dName = datain.substring(47);
					    		        	     int pos = dName.indexOf("[");
					    		        	     if(pos>1) aName = dName.substring(1,pos);	
						 		        	 }
					    	        	     if(wName.startsWith("_services")){
					    		        	     String dName = datain.substring(53);
					    		        	     int pos = dName.indexOf(4);
					    		        	     if(pos>1) aName = dName.substring(1,pos);	
						 		        	 }
					    	        	     if(wName.startsWith("_tivo-remote")){ 
					    	        	    	 aName="TIVOREMOTE";
					    	        	     }
					    	          		
					    	        	     
					    	        	     if(aName!=null && aName.startsWith("workstation")==false)
					    	        		 {	
					    		        	     // \W removes every char that is not a letter, digit
					    		        	     // or underscore, so "Den-TV 2" becomes "DenTV2".
					    		        	     aName=aName.replaceAll("\\W", "");
						    	        	     if(aName!=null){
						    	        	    	 MyAV.xmllist.add("MDNS======"+ip+"======"+aName);
						    	        	     }
					    	        		 }
					    	            }
					    	       	}
						}else{
							try { Thread.sleep(1000); }catch (InterruptedException e) { e.printStackTrace(); }
						}
				    		
				    	}
				    	if(StringsAndThings.mdnssocket!=null){StringsAndThings.mdnssocket.close();}
				    	System.out.println("SERVICEENDING-MDNS ");
				    	stopSelf();
				    	stopForeground(true);
					}
				});mdns.start();
			
			return START_NOT_STICKY;
    	
	}
    /**
     * Joins the hex digits of each byte and pads one-digit values with a zero: {10, 63} gives
     * "0a3f".
     */
    protected static String ByteToHex(byte[] incoming )
    {
    	String total="";
    	int len = incoming.length;
        for (int i = 0; i < len; i++) 
	    {
        	String hexByte = Integer.toHexString(incoming[i]);
        	if(hexByte.length()==1){hexByte="0"+hexByte;}
        	total+=hexByte;
        }
    	return total;
    }
   
    @Override
    public void onDestroy() {
        System.out.println("MDNS onDestroySERVICE");
    }
    
    public class switchButtonListener  extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent) {
        System.out.println("BUTTON BROADCAST RECEIVER");
      }
    }
}
