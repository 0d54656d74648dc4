/*
 * Converts a Pronto hex IR code into a framed UDP packet and sends it, on a background thread, to
 * port 9001 on the host in MyAV.productsPICKED[irtn][3]. geeksender first claims the geeksending
 * flag. It then converts the code's durations with GEEKprontohex2dec, turns the hex text into
 * bytes with hex2Byte, and wraps them with convertByte, which adds a two-byte head and a tail made
 * of the doCRC checksum and two more bytes. Packets go out through the socket held in
 * StringsAndThings.geeklinkdgram, which is opened on local port 9100 when absent and closed and
 * cleared after the repeat loop.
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


public class GeeSend {
	public static volatile boolean geeksending = false;
	public static String orvKey = "a2abec0b";
	public static int orvMsgId1 = 0;
	public static int orvMsgId2 = 122;
		
	 /**
	  * Returns at once, and the work runs on a new thread. With repeats of zero or less nothing is
	  * sent, but the code is still converted and the shared socket is still opened and then
	  * closed.
	  */
	 public void geeksender(final int repeats, final int msdelay, final String prontohex, final int irtn) {
		   Thread thread = new Thread() {  @Override  public void run() {

		       // A call made while another send is still running is dropped, not queued.
		       // The test and the set are one step, so two sends close together can't both pass.
		       boolean free;
		       synchronized (GeeSend.class) { free = !geeksending; geeksending = true; }
		       if(free){
		    	   System.out.println("geeklink sending==");
		       try {
		       
		       // Reused when an earlier send left it open. It is closed only after the repeat loop
		       // completes.
		       if(StringsAndThings.geeklinkdgram == null){
						try { StringsAndThings.geeklinkdgram = new DatagramSocket(9100); } catch (SocketException e1) {e1.printStackTrace();	}
		       }
		       
		       String macFound = MyAV.productsPICKED[irtn][31].replace(":", "");
		       
		       String hexs = GEEKprontohex2dec(prontohex);
		      
		      
		       
				// Seven fixed bytes lead the durations, so n durations give a packet of 7 + n + 5
				// bytes after framing.
				byte[] rawHex = hex2Byte("d1710000000000" + hexs);
				byte[] packet = convertByte(rawHex);

					System.out.println("geeklink==" + hexs);
				String buffer = "ffeed17100000000002e049c054e005c002e0018001403d404031323240601212212302301123243331250112324333125011232433312501beffe";
				System.out.println("geeklink==buffer==" + buffer);
			   int destPort = 9001;
		   try {
			   
			   InetAddress iAddr = InetAddress.getByName(MyAV.productsPICKED[irtn][3]);

			 
			 for(int ih = 0; ih < repeats;ih++){
				 DatagramPacket dp = new DatagramPacket(packet, packet.length, iAddr, destPort);	       
			
			 
			 StringsAndThings.geeklinkdgram.send(dp);
			 // No pause follows the last packet, so three repeats at msdelay 40 wait 80 ms in all.
			 if(ih < repeats - 1){try {Thread.sleep(msdelay);} catch (InterruptedException e) {e.printStackTrace();}}
		      
		     

			     
			 }//repeat for loop
			 if(StringsAndThings.geeklinkdgram != null){StringsAndThings.geeklinkdgram.close(); StringsAndThings.geeklinkdgram = null; }
		   } catch (SocketException e) {geeksending = false;	e.printStackTrace();} 
		   catch (UnsupportedEncodingException e) {geeksending = false;e.printStackTrace();} 
		   catch (UnknownHostException e) {geeksending = false;e.printStackTrace();} 
		   catch (IOException e) {
			   geeksending = false;
			e.printStackTrace();}
		       // A bad code or a missing field, or no socket on port 9100, ends this send only.
		       } catch (RuntimeException e) {e.printStackTrace();}
		   // Reached after every handled outcome because no handler rethrows, so the flag is
		   // released even when a send fails.
		   geeksending = false;
		     }
		   }};thread.start();//thread
 
	 }////////////////////////////////////commands
	 
		/**
		 * Reads two characters at a time as one hex byte, and an odd trailing character is
		 * ignored. A non-hex pair throws NumberFormatException. Pairs above 7f become negative
		 * bytes, so ff is stored as -1.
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
		  * The result is ff ee, then the data, then the checksum, then ef fe. The checksum covers
		  * the data only, not the head.
		  */
		 private byte[] convertByte(byte[] data) {
		    byte[] sendData = new byte[data.length + 5];

		    byte[] tail = { doCRC(data, data.length), (byte) 0xef, (byte) 0xfe };
		    System.out.println("geeklink==tailr==" + ByteToHex(tail));
		    byte[] head = { (byte)0xff, (byte)0xee };

		    System.arraycopy(head, 0, sendData, 0, head.length);
		    System.arraycopy(data, 0, sendData, head.length, data.length);
		    System.arraycopy(tail, 0, sendData, sendData.length - tail.length, tail.length);

		    return sendData;
		  }
		 /**
		  * Adds the bytes as unsigned values and keeps the low eight bits, so d1 + 71 = 0x142
		  * gives 42. buf must hold at least one byte, since buf[0] is read first.
		  */
		 private byte doCRC(byte[] buf, int len) {
		   byte ret = buf[0];
		   for (int i = 1; i < len; i++)
		     ret = (byte)((ret & 0xFF) + (buf[i] & 0xFF));
		   return ret;
		 }
		 
		 
			/**
			 * Skips the four Pronto header words and makes each later word one byte: word*25/16 in
			 * integer arithmetic, capped at 255. For example, 0016 (22) gives 550/16 = 34, written
			 * 22, and 0100 gives 400, which is capped to ff. A doubled space leaves an empty token
			 * that parseInt rejects.
			 */
			protected static String GEEKprontohex2dec(String irData){
				
				String[] list = irData.split(" ");
				String finalIR = "";


			for(int i=4;i<list.length;i++){
					
					int duration = (Integer.parseInt(list[i], 16)*25);
					
					
					duration = duration/16;
					
					if(duration > 255){duration = 255;}
					
					System.out.println("geeklink=== numberr==" + duration);
					
					finalIR = finalIR + IntToHex(duration);
			}
				
				return finalIR;
				
				}
			
			 /**
			  * Masking with 0xFF prints a negative byte as two digits, so -17 becomes ef.
			  */
			 protected static String ByteToHex(byte[] incoming)
			  {
			    String total = "";
			   
			    int len = incoming.length;

			    for (int i=0;i<len;i++) {	     
			      String hex = Integer.toHexString(incoming[i] & 0xFF);
			      
			      if(hex.length() == 1){hex = "0" + hex;}
			   
			    
			      total += hex;
			    }
			    
			    
			    return total;
			  }////////////////////////////////////////////////////////////////////////////byteToHex
			
			 protected static String IntToHex(int value){
	
				 String hex = Integer.toHexString(value);
			      
			      if(hex.length() == 1){hex = "0" + hex;}
			   
			     return hex;
			 }
			
}
