/*
 * Plays a Pronto hex code through Android's consumer IR hardware on the caller's thread.
 * KKprontohex2dec parses the words and turns word 1 into the carrier frequency that transmit
 * takes. kitkatsender scales the durations into a pattern and transmits it reps times.
 */
package com.ixveren.myav.senders;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.ixveren.myav.MyAV;


public class KitKatSend {

	public void kitkatsender(Context mContext, int reps, int delay, String ircode, int tn) {
		
		ConsumerIrManager kkIR = (ConsumerIrManager) mContext.getSystemService(Context.CONSUMER_IR_SERVICE);
			
					
		int[] nums = KKprontohex2dec(ircode);
					
					double extraIRratio = 1;
					
					if(tn != 999 && MyAV.productsPICKED[tn][3] != null){
					
					if(MyAV.productsPICKED[tn][3].equals("IR")){
						extraIRratio = Double.parseDouble(MyAV.productsPICKED[tn][38]);
					
					}
					}

			System.out.println("ALLPOWER==IOB==" + ircode);

		if(nums != null){
			int pp;
			int diff = 4;
			
			// A non-zero first Pronto word is kept at pattern[0], ahead of the durations. Otherwise
			// pattern holds durations only.
			if(nums[0] != 0){
				diff = 3;
				
				
			}
			
			// For 10 words with a zero first word the pattern holds 6 durations. A non-zero first
			// word makes it 7, with that word first.
			int[] pattern = new int[nums.length-diff];
			
			
				if(nums[0] != 0){
					pattern[0] = nums[0];
						
				}
				
			for(pp = 4;pp < nums.length;pp++){
			
				// Scaled by both ratios and then truncated, so a product below 1 becomes 0 and is
				// lifted to 1 below.
				int thisnum = (int) (nums[pp]*MyAV.kkirratio*extraIRratio);
			
					if(thisnum < 1){thisnum = 1;}
					
					pattern[pp-diff] = thisnum;
					
					
			}//for pp
			
			// The sleep also follows the last transmit, so the call blocks for about reps*delay
			// ms.
			for(pp = 0;pp < reps;pp++){
				if(MyAV.htcWithLollipop){
					MyAV.mCIR.transmit(nums[1],pattern);
					
				}else{
					kkIR.transmit(nums[1],pattern);
				}
				
					try {Thread.sleep(delay);} catch (InterruptedException e) {	e.printStackTrace();}
			}//for pp
			
					
		}//if null
			
	}
	 
	 public static int[] KKprontohex2dec(String irData){
			
			String[] list = irData.split(" ");
			
			 int[] nums = new int[list.length];
			
			for(int i=0;i<list.length;i++){
				
				nums[i] = Integer.parseInt(list[i], 16);
			}
			
			// For word 1 of 006D (109), 1000000/(0.241246*109) truncates to 38028.
			nums[1] = (int) (1000000/(0.241246*nums[1]));
			
			return nums;
				}/////////////////////////////////////////////////////////////////////////KKprontohex2dec
	 
}
