/**
 * Holds message texts as public final instance fields, so each use needs an instance: a product
 * name, two messages starting with a colon separator, and a dialog title with user ID and password
 * labels.
 */
public class mristr11 {

final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

// msg resources
public final String product 				= "Desktop On-Call";
public final String detectMessage 			= " :  JDK 1.1.x optimized applet was loaded.";
public final String disconnectMessage 		= " :  disconnected with remote machine.";
public final String dialogTitle 			= "Input user ID, password";
public final String dialogUserId 			= "user ID  :";
public final String dialogPassword 			= "password :";

}
