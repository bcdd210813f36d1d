/**
 * Holds user-facing texts as static constants: browser and control-panel messages, status labels
 * and indicators, status button captions, and the ID/password panel's title and labels. idpass11
 * reads the last group through an mrimain instance; Java resolves static fields reached that way
 * by their declared class.
 */
public class mrimain {

static final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

// string resources
static final String strMsgNotFirstPanel1 = "Control panel is already running.";
static final String strMsgNotFirstPanel2 = "This window doesn't control Desktop On-Call.";
static final String strMsgNoLiveConnect = "This browser doesn't support JavaScript or LiveConnect.";

/**
 * Captions for the session status display and its two activities.
 */
static final String strStatLabelTitle 		= "Desktop On-Call Session";
static final String strStatLabelControl 	= "Remote Control";
static final String strStatLabelFile		= "File Transfer";
static final String strStatIndicatorInfinite	= "";
/**
 * Indicator texts for connection states; some entries share identical wording.
 */
static final String strStatIndicatorLogon 	= "Connecting";
static final String strStatIndicatorLogonSSL = "Connecting with SSL";
static final String strStatIndicatorLogoff 	= "Disconnect";
static final String strStatIndicatorLogonFail 	= "Connection Failure";
static final String strStatIndicatorExpire 	= "Password Expired";

static final String strStatIndicatorNotExist	= "Not shown";
static final String strStatIndicatorRunning	= "Connecting";
static final String strStatIndicatorFail	= "Connection Failure";
static final String strStatIndicatorInhibit	= "Inhibit";

/**
 * Captions for the logon, logoff, start and stop buttons.
 */
static final String strStatButtonLogon 		= "Logon";
static final String strStatButtonLogoff		= "Logoff";
static final String strStatButtonStart 		= "Start";
static final String strStatButtonStop		= "Stop";

static final String strIdPassTitle 			= "User ID, Password";
static final String strIdPassUserId			= "User ID :";
static final String strIdPassPassword		= "Password:";

}
