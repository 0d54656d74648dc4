/*
 * Sends a Pronto IR code over UDP, from a background thread, to port 10000 on the host in
 * MyAV.productsPICKED[irtn][3]. orvsender claims the orvsending flag and sends one subscribe
 * packet built from the row's columns 31 and 23. It then sends repeats command packets, whose hex
 * text carries the durations from ORVprontohex2dec behind length fields built with IntToHex. The
 * socket in StringsAndThings.orvibodgram is bound to local port 10000 when absent and closed after
 * the loop. The static message IDs carry over from one call to the next.
 */
package com.ixveren.myav.senders;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.StringsAndThings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;


public class OrvSend {

	public static volatile boolean orvsending = false;
	public static String orvKey = "a2abec0b";
	public static int orvMsgId1 = 0;
	public static int orvMsgId2 = 122;
		
	 public void orvsender(final int repeats, final int msdelay, final String prontohex, final int irtn, final int tn){
		   Thread thread = new Thread() {  @Override  public void run() {

		       // The test and the set are one step, so two sends close together can't both pass.
		       boolean free;
		       synchronized (OrvSend.class) { free = !orvsending; orvsending = true; }
		       if(free){
		      
		    	 try {
		    	 
		       
		       String macFound = MyAV.productsPICKED[irtn][31].replace(":", "");
		       String uuid = MyAV.productsPICKED[irtn][23];
		      
		       double extraIRratio = 1;
					if(tn != 999 && MyAV.productsPICKED[tn][3] != null){
					
					if(MyAV.productsPICKED[tn][3].equals("IR")){
						extraIRratio = Double.parseDouble(MyAV.productsPICKED[tn][38]);
						
					}
					}
		       
		       int delay = msdelay;
				 // A positive gap gains 100 ms and a zero gap stays 0. A negative gap makes
				 // Thread.sleep throw, which ends the send after its first command.
				 if(delay > 0){delay = delay + 100;}  
		     
				byte[] subscribe = hex2Byte("6864001e636c"+macFound+"202020202020"+uuid+"202020202020");

			    int destPort = 10000;
			       
			    if(StringsAndThings.orvibodgram == null){
						try { StringsAndThings.orvibodgram = new DatagramSocket(10000); } catch (SocketException e1) {e1.printStackTrace();	}
			    }
		     
		   try {
			   InetAddress iAddr = InetAddress.getByName(MyAV.productsPICKED[irtn][3]);

			  // The two zero bytes appended here count toward irDataLen.
			  String hexs = ORVprontohex2dec(prontohex,extraIRratio) + "0000";
				
			   DatagramPacket dp = new DatagramPacket(subscribe, subscribe.length, iAddr, destPort);
				StringsAndThings.orvibodgram.send(dp);
				
				for(int ih = 0; ih < repeats;ih++){

				       orvMsgId1++;
				       orvMsgId2++;
				     
				       // Each ID stays within two hex digits: orvMsgId1 cycles through 1–254 and
				       // orvMsgId2 through 2–254.
				       if(orvMsgId1 == 255){orvMsgId1 = 1;}
				       if(orvMsgId2 == 255){orvMsgId2 = 2;}
				    
				    String msgId1Hex = Integer.toHexString(orvMsgId1);
				    String msgId2Hex = Integer.toHexString(orvMsgId2);
				   
				    if(msgId1Hex.length() == 1){msgId1Hex = "0" + msgId1Hex;}
				    if(msgId2Hex.length() == 1){msgId2Hex = "0" + msgId2Hex;}
					
				
				    int irDataLen = hexs.length()/2;
				    String irLen = IntToHex(irDataLen,true);

		    	    // length-prefixed IR data, built per send so repeats don't stack prefixes
		    	    String irHexs = irLen+hexs;
		    
		    	    irLen = IntToHex(irDataLen+16,true);
		 
				   // capIr is irDataLen + 18 bytes long. Its leading little-endian field,
				   // irDataLen + 16, counts every byte after itself.
				   String capIr = irLen+"00000000"+irLen+"0000000000000000"+irHexs;


				    // With a 12-digit MAC, the header bytes 2+2+2+6+6+4+2 plus capIr give 42 +
				    // irDataLen, so this big-endian field holds the total packet length. For 22
				    // data bytes it reads 0040.
				    String buffer = "6864"+IntToHex(42+irDataLen,false)+"6963"+macFound+"202020202020"+orvKey+msgId1Hex+msgId2Hex+capIr;

				
			       byte[] packet = hex2Byte(buffer);
				   
						       DatagramPacket dp1 = new DatagramPacket(packet, packet.length, iAddr, destPort);						       
							   StringsAndThings.orvibodgram.send(dp1);
		
								try {Thread.sleep(delay);} catch (InterruptedException e) {	e.printStackTrace();}
				}//repeat for loop

					if(StringsAndThings.orvibodgram != null){StringsAndThings.orvibodgram.close(); StringsAndThings.orvibodgram = null; }
			 
					
				} catch (SocketException e) {orvsending = false;	e.printStackTrace();} 
				   catch (UnsupportedEncodingException e) {orvsending = false;e.printStackTrace();} 
				   catch (UnknownHostException e) {orvsending = false;e.printStackTrace();} 
				   catch (IOException e) {orvsending = false;e.printStackTrace();}
		    	 // A bad code or a missing field, or no socket on port 10000, ends this send only.
		    	 } catch (RuntimeException e) {e.printStackTrace();}
		   orvsending = false;
		     }
		   }};thread.start();//thread
    
	 }////////////////////////////////////commands
	 
	 /**
	  * An odd trailing character is ignored. A non-hex pair throws NumberFormatException, which
	  * the outer RuntimeException handler catches.
	  */
	 protected static byte[] hex2Byte(String buffer)
	  {
	    int bytelen = buffer.length() / 2;
	    byte[] bytes = new byte[bytelen];
	    int start = 0;
	    int end = start + 2;
	    for (int ih = 0; ih < bytelen; ih++) {
	      bytes[ih] = (byte)Integer.parseInt(buffer.substring(start, end), 16);
	      start += 2;
	      end += 2;
	    }
	    return bytes;
	  }//////////////////////////////////////////////////////////hex2Byte
	 
	
	  
	 /**
	  * Skips the four header words. Each later word becomes word*24.8*extraIRratio, truncated and
	  * capped at 65535, written as four hex digits with the low byte first. For 0016 (22) at ratio
	  * 1, 545.6 becomes 545 = 0x0221, written 2102.
	  */
	 protected static  String ORVprontohex2dec(String irData,double extraIRratio){
		
		String[] list = irData.split(" ");
		String finalIR = "";


	for(int i=4;i<list.length;i++){
			
			int duration = (int) (((Integer.parseInt(list[i], 16)*24.8))*extraIRratio);
			if(duration > 65535){duration = 65535;}
			finalIR = finalIR + IntToHex(duration,true);
	}
		
		return finalIR;
		
		} ////////////////////////////////////////////////////////ORVprontohex2dec
	 
	  /**
	   * Pads to four digits, and reverse swaps the two bytes. Longer hex is kept whole without
	   * reverse, but with reverse only its first four digits survive.
	   */
	  protected static String IntToHex(int value,boolean reverse){
			 String hex = Integer.toHexString(value);
		      
		      if(hex.length() == 3){hex = "0" + hex;}
		      if(hex.length() == 2){hex = "00" + hex;}
			   if(hex.length() == 1){hex = "000" + hex;}
			   
			   if(reverse){
				   String bit1 = hex.substring(0,2);
				   String bit2 = hex.substring(2,4);
				    hex = bit2+bit1;  
			   }
				
			     return hex;
		 }/////////////////////////////////////////////////////////////////////////////////IntToHex
	 
}
