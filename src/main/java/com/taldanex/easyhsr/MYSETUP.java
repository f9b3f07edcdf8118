package com.taldanex.easyhsr;

public class MYSETUP {
	
	// The app's own server; the setting easyhsr.server_IP (a system property) points it elsewhere.
	private final String server_IP = System.getProperty("easyhsr.server_IP", "203.0.113.10");
	private final int connect_TIME = 6000;
	private final int this_VER = 14;
	private final String show_soft_VER = "4.44";

	public 	String get_server_IP(){
	return server_IP;
	}
	
	public 	int get_connect_TIME(){
	return connect_TIME;
	}
	
	public 	String get_show_soft_VER(){
	return show_soft_VER ;
	}
	
	public 	int get_this_VER(){
	return this_VER ;
	}
	
}
