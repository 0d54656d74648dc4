/*
 * Declares only a private method with an empty body, so it has no effect.
 */
package com.ixveren.myav.DeviceDiscovery;

public class UpnpShoutout {

	private  void upnpshoutout(){
		
	}

}
