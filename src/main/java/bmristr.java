public class bmristr {

final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

// help resources of the control buttons, indexed by key id (cbtns11.KEY_NONE .. KEY_EISU)
public final String[] buttonHelp = {
	"",										// KEY_NONE
	"Ctrl key",								// KEY_CONTROL
	"Alt key",								// KEY_ALT
	"Kanji key",							// KEY_KANJI
	"Zenkaku/Hankaku key",					// KEY_ZENHAN
	"Muhenkan key",							// KEY_MUKENKAN
	"Henkan key",							// KEY_HENKAN
	"Insert key",							// KEY_INSERT
	"Zoom in",								// KEY_LARGE
	"Zoom out",								// KEY_SMALL
	"Switch the screen reduction mode",		// KEY_RESIZE
	"Switch between 16 and 256 colors",		// KEY_256_COLOR
	"Swap the mouse buttons",				// KEY_MOUSE
	"File transfer",						// KEY_FILE
	"Disconnect from the remote machine",	// KEY_QUIT
	"GRPH key",								// KEY_GRAPH
	"Kana key",								// KEY_KANA
	"NFER key",								// KEY_NFER
	"XFER key",								// KEY_XFER
	"Option key",							// KEY_OPTION
	"Command key",							// KEY_COMMAND
	"Eisu key"								// KEY_EISU
};

}
