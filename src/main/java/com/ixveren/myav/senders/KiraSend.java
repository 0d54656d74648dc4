/*
 * Turns a Pronto hex code into a space-separated line of four-digit hex words and sends it as one
 * UDP datagram to port 65432 on the host in MyAV.productsPICKED[irtn][3]. kirasender converts the
 * code on the caller's thread through Pronto2kira and may append a repeat count and gap. It then
 * hands the finished text to a new thread, which opens a socket on local port 38999, sends, and
 * closes it. kirasending is set while that thread sends.
 */
package com.ixveren.myav.senders;

import com.ixveren.myav.MyAV;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;


public class KiraSend {
	 public static boolean kirasending = false;
	 private static int[] Burst_Time = new int[512];
	 
	 public void kirasender( final int repeats, final int msdelay, String prontohex, final int irtn){
		   // The conversion runs on the caller's thread. An unparseable code gives an empty
		   // buffer, and nothing is sent.
		   String buffer = Pronto2kira(prontohex);
		   if(buffer.length() == 0){System.out.println("Kira: not a Pronto code: " + prontohex); return;}

		   // Only one datagram is sent whatever repeats is; above 1, the count and the gap travel
		   // inside the text. For msdelay 40, 40000 is 0x9c40, so three repeats append " 00 9c40
		   // 3". The gap is lowercase hex and the count is decimal.
		   if(repeats > 1){
			   String startnum = Integer.toHexString(msdelay*1000);
			   if(startnum.length() == 3){startnum = "0" + startnum;}if(startnum.length() == 2){startnum = "00" + startnum;}if(startnum.length() == 1){startnum = "000" + startnum;}
			   buffer = buffer + " 00 " + startnum + " " + repeats;
		   }
		   final String kiracode = buffer;
		
		     Thread thread = new Thread() {  @Override  public void run() {
		    	 kirasending = true;
		    
		    	
		   int destPort = 65432;
		   DatagramSocket udpsock = null;
		   try {
			// The local port is fixed, so a send that overlaps this one fails to bind and lands in
			// the SocketException handler.
			udpsock = new DatagramSocket(38999);
				InetAddress iAddr = InetAddress.getByName(MyAV.productsPICKED[irtn][3]);
		 
		     
		     byte[] bytes = kiracode.getBytes("ISO-8859-1");
		
		       DatagramPacket dp = new DatagramPacket(bytes, bytes.length, iAddr, destPort);	       

		       udpsock.send(dp);
		     
		       kirasending = false;


		   } catch (SocketException e) {kirasending = false;	e.printStackTrace();} 
		   catch (UnsupportedEncodingException e) {kirasending = false;e.printStackTrace();} 
		   catch (UnknownHostException e) {kirasending = false;e.printStackTrace();} 
		   catch (IOException e) {
			   kirasending = false;
			e.printStackTrace();}
		   // A failed lookup or send still lets go of port 38999.
		   finally {if(udpsock != null){udpsock.close();}}
		     }};thread.start();//thread		
		    
	 }////////////////////////////////////end send command

		/**
		 * Expects four-character hex words separated by one space. The first four are the Pronto
		 * header: format, frequency word, once-pair count and repeat-pair count. Any exception,
		 * such as a zero frequency word, uneven spacing or more than 512 words, makes it return
		 * the empty string; otherwise the result starts with "K ".
		 */
		private static  String Pronto2kira(String ProntoHex) {
		      // ProntoHex is space delimited set of pronto hex data
		      String Big_Word = "";
		      int Carrier_kHz;
		      int Pair_Count;
		      int x;
		      boolean error = true;

		      ProntoHex = ProntoHex.trim();
		      int int_Code_Len = ProntoHex.length();

		      try {

		    	  int y = 0;
			      for (x = 0; x < 255; x++) {
			        Burst_Time[x] = 0;
			      }

			      for (x = 0; x < int_Code_Len; x += 5) {
			        String Hex_Word = ProntoHex.substring(x, x + 4);
			        Burst_Time[y] = Integer.parseInt(Hex_Word, 16);
			        y++;
			      }

			     int i = y / 2;

			      // Integer division: a frequency word of 006D (109) gives 4145/109 = 38, and
			      // cycle_time then becomes 1000/38 = 26.
			      Carrier_kHz = 4145 / Burst_Time[1];
			      Pair_Count = Burst_Time[2];

			      if (Pair_Count == 0)
	
			        Pair_Count = Burst_Time[3];

			      Integer[] Kira_Words = new Integer[y];
			      for (x = 0; x < y;x++){
			    	  Kira_Words[x] = 0;
			      }
			      
			      
			      Kira_Words[0] = Carrier_kHz * 256 + Pair_Count;
			      int cycle_time = 1000 / Carrier_kHz;
			      Kira_Words[1] = Burst_Time[4] * cycle_time;
			      Kira_Words[2] = Burst_Time[5] * cycle_time;
			      
			
			      // The first pair already filled words 1 and 2, so one fewer pair is copied,
			      // starting at word 6.
			      Pair_Count--;
			      for (x = 0; x < Pair_Count * 2; x++) {
			    	  Kira_Words[x+3] = Burst_Time[x + 6] * cycle_time;
			      }
			      // After the loop x is Pair_Count*2, so this overwrites the last copied duration.
			      // It becomes the final word printed below, as 2000.
			      Kira_Words[x+2] = 8192;
			  
			      
			      
			      Big_Word = "";

			      for (x = 0; x < Pair_Count * 2 + 3;x++){
			    	  Big_Word = Big_Word + Integer2HexString(Kira_Words[x]) + " ";
			      }
			      
			      error = false;
		      } catch (Exception e) {
		    	  e.printStackTrace();
		      }
		      return (error) ? "" : "K " + Big_Word.trim();
		    }///////////////////////////////////////////////////////////pronto2kira
		
			  private String Integer2HexString(int Intg) {
				    return formatHex(Integer.toHexString(Intg));
				  }////////////////////////////////////////////////////////////Integer2HexString
			  
			  private static String Integer2HexString(Integer Intg) {
				    return (Intg != null) ? formatHex(Integer.toHexString(Intg)) : "null ";
				  }////////////////////////////////////////////////////////////Integer2HexString
				  private static String formatHex(String hex) {
				    while (hex.length() < 4)
				      hex = "0" + hex;
				    return hex.toUpperCase(Locale.US);
				  }/////////////////////////////////////////////////////////formatHex
	 
}
