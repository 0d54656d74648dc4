/*
 * Sends repeating multicast DNS queries from a background thread so that devices on the local
 * network announce themselves. Mdnsshoutout starts one worker thread, guarded by the static
 * MdnsshoutoutRunning flag. The worker waits half a second, resolves the group address, then
 * cycles through three prebuilt query packets on the shared StringsAndThings.mdnssocket.
 * MyAV.multicastallow and MyAV.mdnsAutoSearch steer the loop: it sends only while multicastallow
 * is 0 and the socket exists, and otherwise idles in one-second steps. It stops when
 * multicastallow becomes 10, when mdnsAutoSearch reaches 999 or more, or when a timed search
 * expires. hex2Byte turns the hex query strings into packet bytes.
 */
package com.ixveren.myav.DeviceDiscovery;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.StringsAndThings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

public class MdnsShoutouts {
	
	/**
	 * Static, so it is shared by every instance. It is cleared when the worker's loop ends or when
	 * one of its caught exceptions ends the worker, which lets a later call start a fresh thread.
	 */
	public static boolean MdnsshoutoutRunning=false;
	
	 /**
	  * Resolved inside the worker thread rather than when the object is created.
	  */
	 InetAddress mdnsAddress;
	   /**
	    * Counts completed send cycles of this instance's worker threads.
	    */
	   int vtimes = 0;
	 
		public void Mdnsshoutout(){
			
		  if(!MdnsshoutoutRunning){
			  // Set before the thread starts, so a second call right after does not start another.
			  MdnsshoutoutRunning=true;
		  
     			   Thread t = new Thread(new Runnable() {

		             @Override
		             public void run() {
						 
			 try {
				// Half-second delay before the first query is built and sent.
				Thread.sleep(500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
						 
					
				
                        
                        try {
							// This is the standard mDNS group, used with port 5353 below. If the
							// lookup fails, mdnsAddress stays null.
							mdnsAddress = InetAddress.getByName(MyAV.mdnsgroup);
						} catch (UnknownHostException e3) {
							e3.printStackTrace();
						}
                       
                        try {
                        
                        // Hex query samples
                        String start="000000000001000000000000";
                        String end="000c0001";
                        
                        // Each name piece is placed between the same prefix and suffix, so the
                        // three queries differ only in the name asked for.
                        String servicesHex= "095f7365727669636573075f646e732d7364045f756470056c6f63616c00";
                        String workstationHex = "0c5f776f726b73746174696f6e045f746370056c6f63616c00";
                        String tivoHex = "0c5f7469766f2d72656d6f7465045f746370056c6f63616c00";
                        
                        //string tohex
                        byte[] tivoQuery = hex2Byte(start+tivoHex+end);
                        byte[] servicesQuery = hex2Byte(start+servicesHex+end);
                        byte[] workstationQuery = hex2Byte(start+workstationHex+end);
                        
                        //control alternation of hexes
                        int whichHex=0;
                        
                        
                        //for limited search
                        long startTime = new Date().getTime();
                        
					// Any multicastallow value other than 0 or 10 pauses sending without ending
					// the loop.
					while(MyAV.multicastallow!=10&&MyAV.mdnsAutoSearch<999){
 						
						// Sending needs multicastallow at 0 and a socket opened elsewhere;
						// otherwise the else branch polls every second.
						if(MyAV.multicastallow==0&&StringsAndThings.mdnssocket!=null){
						     StringsAndThings.mdnssocket .setBroadcast(true);
						     StringsAndThings.mdnssocket .setLoopbackMode(false);
						     StringsAndThings.mdnssocket .setTrafficClass(32);
						     StringsAndThings.mdnssocket .setTimeToLive(2);
                             StringsAndThings.mdnssocket.setReuseAddress(true);
                             
                            DatagramPacket dp = null;
                            
                            //choose whichhex to create packet and send
                            if(whichHex==0) dp  = new DatagramPacket(tivoQuery, tivoQuery.length,mdnsAddress,5353);
                            if(whichHex==1) dp  = new DatagramPacket(servicesQuery, servicesQuery.length,mdnsAddress,5353);
                            if(whichHex==2) dp  = new DatagramPacket(workstationQuery, workstationQuery.length,mdnsAddress,5353);
                         
                            StringsAndThings.mdnssocket.send(dp);
							
							
							 //limited time search unless mdnsAutoSearch is 1
	
							long timeNow = new Date().getTime();
							
							// A value other than 1 is read as a time limit in seconds. With 30,
							// the first send after 30000 ms since startTime sets it to 1000, which
							// also fails the outer condition, and then breaks. With 0, the loop
							// sends once and stops, because the check runs after the send.
							if(MyAV.mdnsAutoSearch!=1&&timeNow-startTime>MyAV.mdnsAutoSearch*1000){
								MyAV.mdnsAutoSearch=1000;
                              break; 
							}
					         
						    Thread.sleep(1500);
						    MdnsShoutouts.this.vtimes +=1 ;
						    // whichHex cycles 0, 1, 2, 0, so with the 1.5 s sleep each query type
						    // repeats every 4.5 seconds.
						    whichHex++;
						    if(whichHex==3)whichHex=0;
                            
						}else{try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}}}
                      
                    } catch (SocketException se) {
                        System.err.println(se);
                    } catch (IOException e) {
    					e.printStackTrace();
    				} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
				MdnsshoutoutRunning=false;
				
	     
				}
						
						
			
				});
			    
				
				// The method returns at once, and sending carries on in the new thread.
				t.start();
		    
		  }
		
    }
	
		
		 /**
		  * Reads the string two characters at a time as base-16 bytes, so "0a1f" gives {10, 31}.
		  * Pairs above 7f wrap to negative bytes ("ff" becomes -1). A trailing odd character is
		  * dropped by the integer halving, and a non-hex pair throws NumberFormatException.
		  */
		 protected static byte[] hex2Byte(String buffer){
		      int bytelen = (buffer.length()/2);
		      byte[] bytes = new byte[bytelen];
		       
		      int stop = 2;
		      int start = 0;
		       
		      for(int ih=0;ih<bytelen;ih++){
		          bytes[ih] = (byte)Integer.parseInt(buffer.substring(start,stop),16);
		          start +=2;
		          stop+= 2;
		      }
		      return bytes;
		     
	     }
	   
}
