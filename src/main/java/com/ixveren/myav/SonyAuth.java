/*
 * Registers this app with a networked device over HTTP and keeps the auth cookie it returns. The
 * constructor does all the work and waits on each request with get(). It posts an actRegister JSON
 * body to /sony/accessControl on the host in column 3 of the device's MyAV.productsPICKED row.
 * Rows whose column 7 is 2012 or lower also get a call to /cers/api/register through httpread. If
 * the reply contains "Unauthorized", the constructor asks for a PIN through MyAV.showPinInput,
 * waits, and repeats the request with a Basic Authorization header. Any auth cookie found in the
 * final reply goes into column 38.
 */
package com.ixveren.myav;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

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

public class SonyAuth  {
	
	
	public SonyAuth(Context context, int tn) {
		
		String devicemac = MyAV.devicemac;
		String devicename=MyAV.devicename;
		
		String body="{\"id\":18,\"method\":\"actRegister\",\"version\":\"1.0\",\"params\":[{\"clientid\":\"MyAV:"+devicemac+"\",\"nickname\":\""+devicename+" (MyAV)\"},[{\"clientid\":\"MyAV:"+devicemac+"\",\"value\":\"yes\",\"nickname\":\""+devicename+" (MyAV)\",\"function\":\"WOL\"}]]}";
		String reply=null;
	     try {
	    	 
			// Headers are name,@value pairs joined by %@, and the last argument is the timeout in
			// milliseconds. get() blocks until the task ends; an interruption or failure leaves
			// reply null.
			reply = new HttpPostWithReply().execute("http://" + MyAV.productsPICKED[tn][3] + "/sony/accessControl",body,"content-type,@application/json%@Connection,@Keep-Alive%@Accept-Encoding,@gzip","2500").get();
			
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}		
	    
	    System.out.println("REPLY="+reply);
	    
	    // A non-null column 7 must be numeric, or parseInt throws NumberFormatException; for
	    // example, 2011 qualifies and 2013 does not. The httpread result is not awaited.
	    if(MyAV.productsPICKED[tn][7]!=null&&Integer.parseInt(MyAV.productsPICKED[tn][7])<=2012&&devicemac!=null){

	    	 // Colons become hyphens for the deviceId parameter and headers, so "aa:bb" gives
	    	 // "aa-bb".
	    	 String macid=devicemac.replaceAll(":", "-");   		
	    	   new httpread().execute("http://"+MyAV.productsPICKED[tn][3]+"/cers/api/register?name=Nexus+7&registrationType=initial&deviceId=MyAV%3A"+macid,"","X-CERS-DEVICE-ID,@MyAV:"+macid+"%@X-CERS-DEVICE-INFO,@Android/MyAV/"+devicename+"%@Connection,@Keep-Alive%@Accept-Encoding,@gzip");

	    	
	      }
	    
	    if(reply!=null){
	    	
	    	if(reply.contains("Unauthorized")){
	    	    
	    	    //ask the user for the PIN shown on the device, then register again with it
	    	    MyAV.showPinInput=1;
	    	   
		    	// Waits in 600 ms steps while showPinInput is 1 or 2, and leaves early once
		    	// StringsAndThings.startui is 1.
		    	while(MyAV.showPinInput==1||MyAV.showPinInput==2){
	    		
		    		   if(StringsAndThings.startui !=1){
	    		   try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}}else{break;}
	    		}
	    	  
	    	  String pin=MyAV.pinCode;
	    	  // Only a PIN of exactly four characters is used. Anything else skips the retry and
	    	  // leaves column 38 unchanged.
	    	  if(pin!=null&&pin.length()>3&&pin.length()<5){
	    		  
	    		  String pinText="%b64l%:"+pin+"%/b64l%";
	    		   
	    		   // The first two characters of StringtoChar's output are dropped, and the rest
	    		   // is used as the Basic credential.
	    		   String encodedPin=MyAV.StringtoChar(pinText,tn);
			   		   		  
		    	   encodedPin=encodedPin.substring(2).trim();
	    		 
	    	   // The retry body matches the first request; only the Authorization header and the
	    	   // shorter 1500 ms timeout differ.
	    	   body="{\"id\":18,\"method\":\"actRegister\",\"version\":\"1.0\",\"params\":[{\"clientid\":\"MyAV:"+devicemac+"\",\"nickname\":\""+devicename+" (MyAV)\"},[{\"clientid\":\"MyAV:"+devicemac+"\",\"value\":\"yes\",\"nickname\":\""+devicename+" (MyAV)\",\"function\":\"WOL\"}]]}";
	    	   reply=null;
		     try {
		    	 
		    	 
	   			reply = new HttpPostWithReply().execute("http://" + MyAV.productsPICKED[tn][3] + "/sony/accessControl",body,"Authorization,@Basic "+encodedPin+"%@Content-type,@application/json%@Connection,@Keep-Alive%@Accept-Encoding,@gzip","1500").get();
	   			
	   		} catch (InterruptedException e1) {
	   			e1.printStackTrace();
	   		} catch (ExecutionException e1) {
	   			e1.printStackTrace();
	   		}		
		     if(reply!=null){
				 // The regex takes the text between "Set-Cookie: auth=" and the next ";". It can
				 // match because HttpPostWithReply appends the response headers to the body.
				 String auth=MyAV.regEX("(?<=Set-Cookie: auth=)(.*?(?=;))", reply);	 
				 if(auth!=null){
				  MyAV.productsPICKED[tn][38]=auth;
				 }
			 }
	    		   
	    	   
	    	   
	    	    }
		    
	    	   
	    	  
	    	}else{
	    	   
  		   // A reply without "Unauthorized" is searched for the cookie directly, with no retry.
  		   String auth=MyAV.regEX("(?<=Set-Cookie: auth=)(.*?(?=;))", reply);
	   
  		   if(auth!=null){
  		 MyAV.productsPICKED[tn][38]=auth;
		  
  		}
  	   	  
	    	}
   		   	}
	  
	
	   System.out.println("FINproductsPICKED[prod][38]="+MyAV.productsPICKED[tn][38]);
		
	}
	
	
	/**
	 * HttpPost with reply
	 */
	public class HttpPostWithReply extends AsyncTask<String,String,String>{
		
		/**
		 * Expects four strings: URL, body, encoded headers and timeout. "2500" sets both the
		 * connect and read timeouts to 2.5 s. The result is the body text, or null if anything
		 * throws.
		 */
		@Override
		protected String doInBackground(String... uri) {
			
			String resstring=null;
			
			String posturl=uri[0];
			String body=uri[1];  
			String headers=uri[2];  
			int timeout=Integer.parseInt(uri[3]);  
			
			
			HttpClient client = null;
			try {
			
			     HttpParams httpParams = new BasicHttpParams();

			    
			     HttpConnectionParams.setConnectionTimeout(httpParams,timeout);
			     HttpConnectionParams.setSoTimeout(httpParams,timeout);
			     
			     
			     
			     client = new DefaultHttpClient(httpParams);
			     
			     HttpPost post= new HttpPost(posturl);

			     StringEntity se = new StringEntity(body,"UTF-8");
			     post.setEntity(se);


			     //headers are "name,@value" pairs separated by "%@"
			     if(headers!=null&&headers.length()>1){
			    	 
				     // A header string holding a single pair has no %@ and is split directly.
				     if(headers.contains("%@")){
				    	 String [] bits=headers.split("%@");
				    	 for(String item:bits){
				      	   
				      	   // Each item must contain ",@", e.g. "Connection,@Keep-Alive". Otherwise
				      	   // header[1] throws, and the catch makes the result null.
				      	   String [] header=item.split(",@");
							  post.addHeader(header[0],header[1]);   
				         }      	   
				       }else{
				    	   String [] header=headers.split(",@");
						  post.addHeader(header[0],header[1]);
				    	   
				       }
					 
			    }
				
				 HttpResponse responsePOST = client.execute(post);
				 
				 resstring=EntityUtils.toString(responsePOST.getEntity());
				 
				 
                 Header[] headerall=responsePOST.getAllHeaders();
			     // Each response header is appended after "%@" in Name: value form, e.g.
			     // "{}%@Set-Cookie: auth=x; path=/".
			     if(resstring!=null){
			     for (int i=0;i<headerall.length;i++) {
			    		 
			    	  resstring=resstring+"%@"+headerall[i].toString();
			    	}
			    }

			   }  
		    catch (Exception e) {  
		       e.printStackTrace();  
		    } finally {
		       // Shuts down the connection manager in finally, so each call opens and closes its
		       // own client.
		       if(client!=null){client.getConnectionManager().shutdown();}
		    }

			
			
			return resstring;
		}

	}
	
}
