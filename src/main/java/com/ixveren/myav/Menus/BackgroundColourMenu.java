/*
 * Builds a full-screen menu for choosing a device's background colour and saves the choice.
 * ColourBack clears the given layout and fills it with three parts. The first is a header row with
 * a back circle, a title and a close circle. The second is a ColorPickerDialog.ColorPickerView
 * seeded with the colour in column 49 of the device's MyAV.productsPICKED row. The third is an
 * Update button beside a colour swatch. settingslistener handles the button tags. Update copies
 * StringsAndThings.currentPickerColour into the row and into the BACKCOL preference, close resets
 * the layer and recreates the activity, and back sends a Back key. ColourBack must run before any
 * click, because it sets tn, mContext and activity, which the listeners use.
 */
package com.ixveren.myav.Menus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.StringsAndThings;
import com.ixveren.myav.canvaselements.DrawCircle;
import com.ixveren.myav.canvaselements.DrawRoundedButton;

public class BackgroundColourMenu {
	
	/**
	 * Set by ColourBack, and used by settingslistener to recreate the activity or dispatch key
	 * events to it.
	 */
	public Activity activity;
	
	Context mContext;
	
	/**
	 * Row of MyAV.productsPICKED being edited. It is copied from ColourBack's layout argument and
	 * read when Update is clicked.
	 */
	int tn=999;
	
	/**
	 * The layout argument is a device row index, not a layout resource, and it also becomes the
	 * back circle's content description. MyAV.currentlayer is incremented here, and the close
	 * button later resets it to 0.
	 */
	public void  ColourBack(Activity menuActivity,int menuType,Context context,LinearLayout main,int layout){
		
		tn=layout;
		mContext=context;
		activity=menuActivity;
       	
       	int screenheight = MyAV.screenheight;
	    int screenwidth = MyAV.screenwidth;
	    double screenratio=MyAV.screenratio;
		 MyAV.currentlayer++;
		 
		 // Everything previously in main is removed first, and the new tree is added as the last
		 // step.
		 main.removeAllViewsInLayout();
		 
		
		//main
		LinearLayout mainholder = new LinearLayout(mContext);
		mainholder.setOrientation(LinearLayout.VERTICAL);
		mainholder.setId(50051);
		mainholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mainholder.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		mainholder.setBackgroundColor(0xffdedcdc);
		
		
		LinearLayout midholder = new LinearLayout(mContext);
		midholder.setGravity(Gravity.CENTER);
		midholder.setOrientation(LinearLayout.VERTICAL);
		
		
		//horizontal button cell
		LinearLayout topCell = new LinearLayout(mContext);
		topCell.setOrientation(LinearLayout.HORIZONTAL);
		
		// The header height is 8% of the screen height, or 6% when screenratio is below 1.0. A
		// 1200 px tall screen gives 96 px, or 72 px.
		int layRatio=(int)(screenheight*0.08);
		
		if(screenratio<1.0)layRatio=(int)(screenheight*0.06);
		
		topCell.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, layRatio));
		
		
		int borderSize=(int)(screenheight*0.005);
		// For a 96 px header, the circle radius is 43 (43.2 truncated), and borderSize on a 1200
		// px screen is 6.
		int circleRadius=(int)(layRatio*0.45);
		
		
		//back button
		LinearLayout circleCell = new LinearLayout(mContext);
		circleCell.setOrientation(LinearLayout.VERTICAL);
		// Passing the listener makes addCircle attach both the click handler and the press-dimming
		// touch handler.
		addCircle(settingslistener, circleCell, layRatio,"back",null,"MENUBACK",""+layout,Color.WHITE,0xffb4acac,Color.BLACK,255,circleRadius,borderSize,"",0.55);
		
		topCell.addView(circleCell);
		
		
		//title
		LinearLayout titleCell = new LinearLayout(mContext);
		
		// The title width leaves room for the two header circles, each layRatio wide. On a 1920 px
		// wide screen with a 96 px header, that is 1920 - 192 = 1728 px.
		titleCell.setLayoutParams(new TableRow.LayoutParams(screenwidth-(layRatio*2), layRatio));
		TextView titleText = new TextView (mContext);
		
		titleText.setText("Please choose a new background colour for this device");
		titleText.setTextColor(Color.BLACK);
	
		titleText.setTypeface(MyAV.smarttf, Typeface.NORMAL);
		
		
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Text is 1.9% of the screen height when screenratio is below 1.0, otherwise 2.9%, e.g. 22
		// or 34 px on a 1200 px screen.
		if(screenratio<1.0)titleText.setTextSize( TypedValue. COMPLEX_UNIT_PX, (int)(screenheight*0.019));
		else titleText.setTextSize( TypedValue. COMPLEX_UNIT_PX, (int)(screenheight*0.029));
		
		titleCell.setGravity(Gravity.CENTER_HORIZONTAL);
		
		titleCell.addView(titleText);
		
		topCell.addView(titleCell);
		
		//close button
				
		LinearLayout circleCell1 = new LinearLayout(mContext);
		circleCell1.setOrientation(LinearLayout.VERTICAL);
		
		// This circle has text but no bitmap name, so addCircle skips the image cache lookup.
		addCircle(settingslistener, circleCell1, layRatio,null,"X","AVHOME","999",Color.WHITE,0xffb4acac,Color.BLACK,255,circleRadius,borderSize,"",0.55);
		
		circleCell1.setGravity(Gravity.RIGHT);
		
		topCell.addView(circleCell1);
		
		//put top cell in main holder
		mainholder.addView(topCell);
		
		
		
		// Column 49 holds the device's colour string, and null falls back to white.
		// Color.parseColor throws IllegalArgumentException for a string it does not recognise.
		String currCol = MyAV.productsPICKED[layout][49];
		
		if(currCol == null) currCol="#FFFFFF";
		
		
		int curCol = Color.parseColor(currCol);
		
		
		//colour picker, with the update button and colour indicator below it
		
			int mWidth =(int) (screenheight*.5);
			// The picker is square, half the screen height on each side, so 600 x 600 on a 1200 px
			// tall screen.
			int mHeight = (int) (screenheight*.5);
			
			// Both colour arguments start at the saved colour. The last argument is 50202, the
			// same id given to the swatch below.
			ColorPickerDialog.ColorPickerView picker = new ColorPickerDialog.ColorPickerView(activity, mContext, curCol, curCol, mWidth, mHeight,50202);
			
			midholder.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			midholder.addView(picker);
			midholder.setGravity(Gravity.CENTER);
	
			LinearLayout buttonRow = new LinearLayout(mContext);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			
			// layRatio is reused for the button width, 20% of the screen width; the header sizes
			// were already applied above.
			layRatio=(int)(screenwidth*0.2);
			int layHRatio=(int)(screenheight*0.1);
		
			
		//ok savettings
		RelativeLayout sqrButton = new RelativeLayout(mContext);
		
			sqrButton.setLayoutParams(new TableRow.LayoutParams( layRatio, layHRatio));
			
			sqrButton.addView(new DrawRoundedButton(mContext,(int)(layHRatio*0.05),255,Color.WHITE,Color.BLACK,35,(int) (layRatio*0.95),(int) (layHRatio*0.95),(int) (screenheight*0.015),"Update",Color.WHITE,MyAV.smarttf));
			
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			// alphalistener only dims the button and returns false, so the click listener set
			// below still receives the click.
			sqrButton.setOnTouchListener(alphalistener);
			sqrButton.setTag("CHANGEBACKGROUNDCOLOUR");
			sqrButton.setContentDescription("0");
			
			sqrButton.setLayoutParams(new TableRow.LayoutParams( layRatio, layHRatio));
			sqrButton.setOnClickListener(settingslistener);
			
			
		buttonRow.addView(sqrButton);		
		
		//colour indicator
		RelativeLayout indicator = new RelativeLayout(mContext);
			
			
			
			indicator.setId(50202);
			indicator.setBackgroundColor(curCol);
			indicator.setLayoutParams(new TableRow.LayoutParams( (int)(screenheight*0.18), (int)(screenheight*0.15)));
			
			indicator.setGravity(Gravity.CENTER);
			
			
			
			buttonRow.addView(indicator);
			
			buttonRow.setGravity(Gravity.CENTER);
			
			midholder.addView(buttonRow);
		
		
		mainholder.addView(midholder);
		
		
		
		//then put the whole main holder into the real main
		
		 main.addView(mainholder);

	}
	
	
	
	/**
	 * settings listener
	 */
   public View.OnClickListener settingslistener = new View.OnClickListener() {
	@Override
      public void onClick(View v) {
     	
          String tag = (String) v.getTag();
		     if(tag!=null){
		    	 
		    	 
		    	 if(tag.equals("CHANGEBACKGROUNDCOLOUR")){
		    		 
		    		// Stores whatever colour string currentPickerColour holds at click time,
		    		// unchanged, in both the row and the preferences.
		    		MyAV.productsPICKED[tn][49] = StringsAndThings.currentPickerColour;
		    		
		    		 //save updated colour to preferences, entries are "colour%@model" joined by "----"
		    		 
		    		String  model=MyAV.productsPICKED[tn][1];
		    		String settingname="BACKCOL";
		    		
		    		String sett = StringsAndThings.currentPickerColour;
		    		    
		    		 

		    		 int pos;
		    	   	
			    SharedPreferences settings=mContext.getSharedPreferences("UserInfo",Context.MODE_PRIVATE);  
				
			    String settingsstring=settings.getString(settingname,"");
				
				
				
				
				// A stored value of three characters or fewer is treated as empty and replaced by
				// a single entry.
				if(settingsstring!=null&&settingsstring.length()>3){
		 			
		 			
					
					// A model is matched as a whole entry name, so "TV" is not found in "TV-2".
					if(settingsstring!=null&&(settingsstring+"----").contains("%@"+model+"----")){
			
		 			
				     	// Example: a stored value of "#FF0000%@A----#00FF00%@B" with model B. With
				     	// "----" appended, "%@B----" is found at index 21, so endpos is 21.
				     	int endpos=(settingsstring+"----").indexOf("%@"+model+"----");
						  
			     	      // The entry starts just after the preceding "----". In the example,
			     	      // lastIndexOf finds index 10, giving pos 14 and an oldsett of "#00FF00".
			     	      // For the first entry lastIndexOf returns -1, giving 3, so pos is reset
			     	      // to 0.
			     	      pos=settingsstring.lastIndexOf("----",(endpos-1))+4;
			     		if(pos<=4)pos=0;
		 				String oldsett=settingsstring.substring(pos, endpos);
		 				
		 			    	
		 			    	// Replaces the old colour-and-model entry.
		 			    	settingsstring=(settingsstring+"----").replace(oldsett+"%@"+model+"----", sett+"%@"+model+"----");
		 			    	// Strips the "----" appended for matching. In the example with a new
		 			    	// colour of #0000FF, the result is "#FF0000%@A----#0000FF%@B".
		 			    	settingsstring=settingsstring.substring(0, settingsstring.length()-4);
		 			    
					}else{
		 				    
		 			 // A model not yet stored is appended as another entry after a "----"
		 			 // separator.
		 			 settingsstring=settingsstring+"----"+sett+"%@"+model;  
		 			    
		 		}
					
				}else{
					
					settingsstring= sett+"%@"+model;
					
				}
				 
				 SharedPreferences.Editor editor=settings.edit();     
		 		 editor.putString(settingname,settingsstring);   
		 		 // commit writes the preference synchronously on the click's thread.
		 		 editor.commit();
		 		 
		    	 }
		    	 
		    	 
		         
		         
		         
		         if(tag.equals("AVHOME")){
		        	 
		        	 // This undoes ColourBack's increment, and any earlier ones, before the
		        	 // activity is recreated.
		        	 MyAV.currentlayer=0;
		        	 
		        	 activity.recreate();
		        	 

		          }
		         
		    	 if(tag.equals("MENUBACK")){
		    		 
		    		 // A down event and then an up event are dispatched, so the activity sees a
		    		 // complete Back key press.
		    		 KeyEvent kdown = new KeyEvent( KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
		    	        activity.dispatchKeyEvent(kdown);
		    	        KeyEvent kup = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK);
		    	        activity.dispatchKeyEvent(kup);					    		 
		    		 
		    		 

		    	 }
		         
		         
		     }
     }
   };
    
   
/**
 * addcircle
 */
   
   public void addCircle(View.OnClickListener listener, LinearLayout view,int layRatio, String bmpFilename,String text,String tag,String contDesc,int bgColour,int borderColour,int textcolour,int alpha, int radius,int borderSize,String borderText,double bendyStartPer) {
		
		// Builds one round button cell layRatio pixels square and appends it to view. An image is
		// loaded only when bmpFilename is non-null, from MyAV.filespath plus images/<name>.png via
		// MyAV.getBitmapFromMemCache. Without a listener, no click or touch handling is attached.
		RelativeLayout roundButton = new RelativeLayout(mContext);
		Bitmap filebitmap = null;
		if(bmpFilename!=null)
		{
	
		 filebitmap = MyAV.getBitmapFromMemCache(bmpFilename, MyAV.filespath+"images/"+bmpFilename+".png");
		}
		roundButton.setLayoutParams(new TableRow.LayoutParams(layRatio, layRatio));
		
		roundButton.addView(new DrawCircle(mContext,layRatio/2,alpha,borderColour,bgColour,radius,borderSize,text,textcolour,MyAV.smarttf,filebitmap,borderText,bendyStartPer));
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		roundButton.setTag(tag);
		roundButton.setContentDescription(contDesc);
		
		
		roundButton.setLayoutParams(new TableRow.LayoutParams(layRatio, layRatio));
		
		if(listener!=null)
		{
			roundButton.setOnClickListener(listener);
			roundButton.setOnTouchListener(alphalistener);
			
		}else{
			roundButton.setAlpha(200);
			
		}
        roundButton.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		view.addView(roundButton);
		
    }

  	//change the opacity to show being pressed
  	
  	public View.OnTouchListener alphalistener=new View.OnTouchListener(){
  		
  		@Override
  		  public boolean onTouch(View v, MotionEvent event) {
  		  
  			String tag=(String) v.getTag();
  			if(tag!=null){
  				
  			// Only tagged views react. A press drops alpha to 0.5, and a release or cancel
  			// restores it to 1.0.
  			switch (event.getAction()){
  		      case MotionEvent.ACTION_DOWN:
  		    	  v.setAlpha(0.5f);
  		    	      		      
  		      break;
  		      
  		      case MotionEvent.ACTION_UP:
  		    	  v.setAlpha(1.0f);
  		      break;
  		      
  		      case MotionEvent.ACTION_CANCEL:
  		    	  v.setAlpha(1.0f);
  		      break;
  		      
  		      default:
  		      break;
  		    }
  			}
  		    // Returning false leaves the event unconsumed, so the view's click listener still
  		    // fires.
  		    return false;
  		  }
  		};

}
