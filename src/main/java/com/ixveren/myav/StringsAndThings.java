/*
 * Holds static state shared across the app: sockets, flags that keep background tasks from
 * starting twice, the colour last chosen in the picker, line buffers and pairing values.
 */
package com.ixveren.myav;

import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.net.DatagramSocket;
import java.net.MulticastSocket;

public class StringsAndThings {
	
	public static DatagramSocket geeklinkdgram=null;
	public static DatagramSocket orvibodgram=null;
	/**
	 * MdnsShoutouts sends only while this is non-null.
	 */
	public  static MulticastSocket mdnssocket=null;
	
	
	/**
	 * SonyAuth stops waiting for a PIN once this is 1.
	 */
	public static int startui=0;
	/**
	 * BackgroundColourMenu saves this value when Update is clicked.
	 */
	public static String currentPickerColour=null;
	
	public static boolean pairingCheckIsRunning=false;
	public static boolean connectWebSocketRunning=false;
	public static boolean resizeChanisRunning=false;
	
	   public static StringBuilder[] lines = new StringBuilder[20];
	   public static String[] lastLine = new String[20];
	   
	   
	   //samsung pairing
	   public static SecurePairingApi securePairingApi=null;
	   public  static String samsungPairingKey=null;
	   public  static String samsungPairingId=null;
	   public static String samsungDuid;
	   public static String samsungSocketUrl=null;
	
}
