/**
 * Decodes a run-length coded stream, read a byte at a time through input, in units of whole bytes,
 * 4-bit nibbles or 2-bit pairs. Each decode method first serves any open run: a literal run reads
 * a fresh unit for each call, and a repeat run returns its saved value. With no run open, it reads
 * a header of one to three nibbles plus count nibbles, whose low bits choose the run type and its
 * length range, then calls itself to return the first value. getNibble and getPair share byteData,
 * fNibbleLeft and pairLeft so they can split one input byte, while getByte drops any part left
 * over. All three decoders share decodeMode.
 */
public class decode {

 private  final String copyright=
  "Licensed Materials - Property of Example Vendor   "+
  "26L4430 (C) Copyright Example Vendor Ltd. 1997, 1998   "+
  "All rights reserved.   "+
  "US Government Users Restricted Rights "+
  "Use, duplication or disclosure   "+
  "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

 /**
  * Supplies the raw bytes through getByte.
  */
 receiv  input;
 sender  output;
 // 0 = no run active, 1 = run of literal values, 2 = run of one repeated value
 int     decodeMode;
 /**
  * Units left in the open run, counting the one about to be returned.
  */
 int     byteCount;
 /**
  * Value returned for every unit of a mode 2 run; it is read right after the header.
  */
 int     serialByte;
 int     nibbleCount;
 int     serialNibble;
 int     pairCount;
 int     serialPair;
 /**
  * Last byte read by getNibble or getPair; later calls slice further bits from it.
  */
 byte    byteData;
 /**
  * True when the high nibble of byteData is still unread and can be returned without reading a new
  * byte.
  */
 boolean fNibbleLeft;
 /**
  * 0 means a new byte is needed; 3, 2 and 1 mean the next pair sits at bits 2-3, 4-5 and 6-7 of
  * byteData.
  */
 int     pairLeft;

 public void initialize(receiv in, sender out) {
  input=in;
  output=out;
  resetDecoder();
 }

 /**
  * Drops any open run and any partly used byte, so the next call starts on a fresh header. It runs
  * after invalid headers, which makes -1 leave no stale state.
  */
 public void resetDecoder() {
  decodeMode=0;
  fNibbleLeft=false;
  pairLeft=0;
 }


 public int decodeByte() {
  if (decodeMode==1) {
   // The count is decremented before the value is returned, so a count of 1 ends the run on this
   // call.
   if (--byteCount==0)  decodeMode=0;
   return getByte();
  }
  else if (decodeMode==2) {
   if (--byteCount==0)  decodeMode=0;
   return serialByte;
  }
  // Literal and repeat lengths form contiguous ranges: 1-8, 9-24, 25-88 and so on for both. Each
  // wider header starts its range where the one before it stops.
  int nibble0=getNibble();
  // An odd nibble gives a literal run of 1 to 8 bytes, e.g. 5 gives (5>>1)+1 = 3.
  if ((nibble0&1)!=0) {
   decodeMode=1;
   byteCount=(nibble0>>1)+1;
  }
  else if ((nibble0&2)!=0) {
   decodeMode=2;
   byteCount=(nibble0>>2)+5;
   serialByte=getByte();
  }
  else if ((nibble0&12)!=0) {
   int subcode=nibble0>>2;
   if (subcode==1) {
    decodeMode=1;
    byteCount=getNibble()+9;
   }
   else if (subcode==2) {
    decodeMode=2;
    byteCount=getNibble()+9;
    serialByte=getByte();
   }
   else {
    resetDecoder();
    return -1;
   }
  }
  else {
   int nibble1=getNibble();
   // Low bits 1 or 2 give a literal or repeat run of 25 to 88. For example, nibble1=6 followed by
   // 3 gives (6>>2)+(3<<2)+25 = 38 repeats. Low bits 3 give a literal run of 89 to 1112.
   if ((nibble1&3)!=0) {
    if ((nibble1&3)==1) {
     decodeMode=1;
     byteCount=(nibble1>>2)+(getNibble()<<2)+25;
    }
    else if ((nibble1&3)==2) {
     decodeMode=2;
     byteCount=(nibble1>>2)+(getNibble()<<2)+25;
     serialByte=getByte();
    }
    else {
     decodeMode=1;
     byteCount=(nibble1>>2)+(getNibble()<<2)+89;
     byteCount+=(getNibble()<<6);
    }
   }
   else if ((nibble1&12)!=0) {
    int subcode=nibble1>>2;
    if (subcode==1) {
     decodeMode=2;
     byteCount=getNibble()+89;
     byteCount+=(getNibble()<<4);
     serialByte=getByte();
    }
    else if (subcode==2) {
     decodeMode=2;
     byteCount=getNibble()+345;
     byteCount+=(getNibble()<<4);
     byteCount+=(getNibble()<<8);
     serialByte=getByte();
    }
    else {
     decodeMode=1;
     byteCount=getNibble()+1113;
     byteCount+=(getNibble()<<4);
     byteCount+=(getNibble()<<8);
    }
   }
   else {
    int nibble2=getNibble();
    // Low bits 1, 2 and 3 give a repeat run of 4441-20824, a literal run of 5209-21592 and a
    // repeat run of 20825 upward, in that order.
    if ((nibble2&3)!=0) {
     if ((nibble2&3)==1) {
      decodeMode=2;
      byteCount=(nibble2>>2)+4441;
      byteCount+=(getNibble()<<2);
      byteCount+=(getNibble()<<6);
      byteCount+=(getNibble()<<10);
      serialByte=getByte();
     }
     else if ((nibble2&3)==2) {
      decodeMode=1;
      byteCount=(nibble2>>2)+5209;
      byteCount+=(getNibble()<<2);
      byteCount+=(getNibble()<<6);
      byteCount+=(getNibble()<<10);
     }
     else {
      decodeMode=2;
      byteCount=(nibble2>>2)+20825;
      byteCount+=(getNibble()<<2);
      byteCount+=(getNibble()<<6);
      byteCount+=(getNibble()<<10);
      byteCount+=(getNibble()<<14);
      serialByte=getByte();
     }
    }
    else if ((nibble2&12)!=0) {
     int subcode=nibble2>>2;
     if (subcode==1) {
      decodeMode=1;
      byteCount=getNibble()+21593;
      byteCount+=(getNibble()<<4);
      byteCount+=(getNibble()<<8);
      byteCount+=(getNibble()<<12);
     }
     else if (subcode==2) {
      decodeMode=1;
      byteCount=getNibble()+87129;
      byteCount+=(getNibble()<<4);
      byteCount+=(getNibble()<<8);
      byteCount+=(getNibble()<<12);
      byteCount+=(getNibble()<<16);
     }
     else {
      decodeMode=2;
      byteCount=getNibble()+282969;
      byteCount+=(getNibble()<<4);
      byteCount+=(getNibble()<<8);
      byteCount+=(getNibble()<<12);
      byteCount+=(getNibble()<<16);
      serialByte=getByte();
     }
    }
    else {
     // Three zero nibbles in a row do not form a header, so the decoder resets and returns -1.
     resetDecoder();
     return -1;
    }
   }
  }
  // A run of at least one unit is now open, so this call returns at once from the top of the
  // method.
  return decodeByte();
 }

 /**
  * Uses the same header layout as decodeByte, but counts nibbles, and both literal and repeated
  * values are single nibbles.
  */
 public int decodeNibble() {
  if (decodeMode==1) {
   if (--nibbleCount==0)  decodeMode=0;
   return getNibble();
  }
  else if (decodeMode==2) {
   if (--nibbleCount==0)  decodeMode=0;
   return serialNibble;
  }
  int nibble0=getNibble();
  if ((nibble0&1)!=0) {
   decodeMode=1;
   nibbleCount=(nibble0>>1)+1;
  }
  else if ((nibble0&2)!=0) {
   decodeMode=2;
   nibbleCount=(nibble0>>2)+5;
   serialNibble=getNibble();
  }
  else if ((nibble0&12)!=0) {
   int subcode=nibble0>>2;
   if (subcode==1) {
    decodeMode=1;
    nibbleCount=getNibble()+9;
   }
   else if (subcode==2) {
    decodeMode=2;
    nibbleCount=getNibble()+9;
    serialNibble=getNibble();
   }
   else {
    resetDecoder();
    return -1;
   }
  }
  else {
   int nibble1=getNibble();
   if ((nibble1&3)!=0) {
    if ((nibble1&3)==1) {
     decodeMode=1;
     nibbleCount=(nibble1>>2)+(getNibble()<<2)+25;
    }
    else if ((nibble1&3)==2) {
     decodeMode=2;
     nibbleCount=(nibble1>>2)+(getNibble()<<2)+25;
     serialNibble=getNibble();
    }
    else {
     decodeMode=1;
     nibbleCount=(nibble1>>2)+(getNibble()<<2)+89;
     nibbleCount+=(getNibble()<<6);
    }
   }
   else if ((nibble1&12)!=0) {
    int subcode=nibble1>>2;
    if (subcode==1) {
     decodeMode=2;
     nibbleCount=getNibble()+89;
     nibbleCount+=(getNibble()<<4);
     serialNibble=getNibble();
    }
    else if (subcode==2) {
     decodeMode=2;
     nibbleCount=getNibble()+345;
     nibbleCount+=(getNibble()<<4);
     nibbleCount+=(getNibble()<<8);
     serialNibble=getNibble();
    }
    else {
     decodeMode=1;
     nibbleCount=getNibble()+1113;
     nibbleCount+=(getNibble()<<4);
     nibbleCount+=(getNibble()<<8);
    }
   }
   else {
    int nibble2=getNibble();
    if ((nibble2&3)!=0) {
     if ((nibble2&3)==1) {
      decodeMode=2;
      nibbleCount=(nibble2>>2)+4441;
      nibbleCount+=(getNibble()<<2);
      nibbleCount+=(getNibble()<<6);
      nibbleCount+=(getNibble()<<10);
      serialNibble=getNibble();
     }
     else if ((nibble2&3)==2) {
      decodeMode=1;
      nibbleCount=(nibble2>>2)+5209;
      nibbleCount+=(getNibble()<<2);
      nibbleCount+=(getNibble()<<6);
      nibbleCount+=(getNibble()<<10);
     }
     else {
      decodeMode=2;
      nibbleCount=(nibble2>>2)+20825;
      nibbleCount+=(getNibble()<<2);
      nibbleCount+=(getNibble()<<6);
      nibbleCount+=(getNibble()<<10);
      nibbleCount+=(getNibble()<<14);
      serialNibble=getNibble();
     }
    }
    else if ((nibble2&12)!=0) {
     int subcode=nibble2>>2;
     if (subcode==1) {
      decodeMode=1;
      nibbleCount=getNibble()+21593;
      nibbleCount+=(getNibble()<<4);
      nibbleCount+=(getNibble()<<8);
      nibbleCount+=(getNibble()<<12);
     }
     else if (subcode==2) {
      decodeMode=1;
      nibbleCount=getNibble()+87129;
      nibbleCount+=(getNibble()<<4);
      nibbleCount+=(getNibble()<<8);
      nibbleCount+=(getNibble()<<12);
      nibbleCount+=(getNibble()<<16);
     }
     else {
      decodeMode=2;
      nibbleCount=getNibble()+282969;
      nibbleCount+=(getNibble()<<4);
      nibbleCount+=(getNibble()<<8);
      nibbleCount+=(getNibble()<<12);
      nibbleCount+=(getNibble()<<16);
      serialNibble=getNibble();
     }
    }
    else {
     resetDecoder();
     return -1;
    }
   }
  }
  return decodeNibble();
 }

 /**
  * Uses the same header layout, counting 2-bit pairs. Literal values come from getPair, while the
  * repeated value is read with getNibble.
  */
 public int decodePair() {
  if (decodeMode==1) {
   if (--pairCount==0)  decodeMode=0;
   return getPair();
  }
  else if (decodeMode==2) {
   if (--pairCount==0)  decodeMode=0;
   return serialPair;
  }
  int nibble0=getNibble();
  if ((nibble0&1)!=0) {
   decodeMode=1;
   pairCount=(nibble0>>1)+1;
  }
  else if ((nibble0&2)!=0) {
   decodeMode=2;
   pairCount=(nibble0>>2)+5;
   serialPair=getNibble();
  }
  else if ((nibble0&12)!=0) {
   int subcode=nibble0>>2;
   if (subcode==1) {
    decodeMode=1;
    pairCount=getNibble()+9;
   }
   else if (subcode==2) {
    decodeMode=2;
    pairCount=getNibble()+9;
    serialPair=getNibble();
   }
   else {
    resetDecoder();
    return -1;
   }
  }
  else {
   int nibble1=getNibble();
   if ((nibble1&3)!=0) {
    if ((nibble1&3)==1) {
     decodeMode=1;
     pairCount=(nibble1>>2)+(getNibble()<<2)+25;
    }
    else if ((nibble1&3)==2) {
     decodeMode=2;
     pairCount=(nibble1>>2)+(getNibble()<<2)+25;
     serialPair=getNibble();
    }
    else {
     decodeMode=1;
     pairCount=(nibble1>>2)+(getNibble()<<2)+89;
     pairCount+=(getNibble()<<6);
    }
   }
   else if ((nibble1&12)!=0) {
    int subcode=nibble1>>2;
    if (subcode==1) {
     decodeMode=2;
     pairCount=getNibble()+89;
     pairCount+=(getNibble()<<4);
     serialPair=getNibble();
    }
    else if (subcode==2) {
     decodeMode=2;
     pairCount=getNibble()+345;
     pairCount+=(getNibble()<<4);
     pairCount+=(getNibble()<<8);
     serialPair=getNibble();
    }
    else {
     decodeMode=1;
     pairCount=getNibble()+1113;
     pairCount+=(getNibble()<<4);
     pairCount+=(getNibble()<<8);
    }
   }
   else {
    int nibble2=getNibble();
    if ((nibble2&3)!=0) {
     if ((nibble2&3)==1) {
      decodeMode=2;
      pairCount=(nibble2>>2)+4441;
      pairCount+=(getNibble()<<2);
      pairCount+=(getNibble()<<6);
      pairCount+=(getNibble()<<10);
      serialPair=getNibble();
     }
     else if ((nibble2&3)==2) {
      decodeMode=1;
      pairCount=(nibble2>>2)+5209;
      pairCount+=(getNibble()<<2);
      pairCount+=(getNibble()<<6);
      pairCount+=(getNibble()<<10);
     }
     else {
      decodeMode=2;
      pairCount=(nibble2>>2)+20825;
      pairCount+=(getNibble()<<2);
      pairCount+=(getNibble()<<6);
      pairCount+=(getNibble()<<10);
      pairCount+=(getNibble()<<14);
      serialPair=getNibble();
     }
    }
    else if ((nibble2&12)!=0) {
     int subcode=nibble2>>2;
     if (subcode==1) {
      decodeMode=1;
      pairCount=getNibble()+21593;
      pairCount+=(getNibble()<<4);
      pairCount+=(getNibble()<<8);
      pairCount+=(getNibble()<<12);
     }
     else if (subcode==2) {
      decodeMode=1;
      pairCount=getNibble()+87129;
      pairCount+=(getNibble()<<4);
      pairCount+=(getNibble()<<8);
      pairCount+=(getNibble()<<12);
      pairCount+=(getNibble()<<16);
     }
     else {
      decodeMode=2;
      pairCount=getNibble()+282969;
      pairCount+=(getNibble()<<4);
      pairCount+=(getNibble()<<8);
      pairCount+=(getNibble()<<12);
      pairCount+=(getNibble()<<16);
      serialPair=getNibble();
     }
    }
    else {
     resetDecoder();
     return -1;
    }
   }
  }
  return decodePair();
 }

 /**
  * Masking turns the signed byte into 0-255. Any nibble or pairs left in byteData are abandoned.
  */
 public int getByte() {
  fNibbleLeft=false;
  pairLeft=0;
  return input.getByte()&255;
 }

 /**
  * Returns the low nibble of a new byte first, then its high nibble. Setting pairLeft to 2 lets a
  * following getPair continue at bits 4-5.
  */
 public int getNibble() {
  if (fNibbleLeft) {
   fNibbleLeft=false;
   pairLeft=0;
   // The mask is needed because a negative byte sign-extends when shifted.
   return (byteData>>4)&15;
  }
  else {
   byteData=input.getByte();
   fNibbleLeft=true;
   pairLeft=2;
   return byteData&15;
  }
 }

 /**
  * Returns the pairs of a byte from the lowest bits upward. fNibbleLeft is true only while bits
  * 4-7 are still unread, so a getNibble call can take them whole.
  */
 public int getPair() {
  switch (pairLeft) {
  case 0:
   byteData=input.getByte();
   fNibbleLeft=true;
   pairLeft=3;
   return byteData&3;
  case 1:
   fNibbleLeft=false;
   pairLeft=0;
   return (byteData>>6)&3;
  case 2:
   fNibbleLeft=false;
   pairLeft=1;
   return (byteData>>4)&3;
  case 3:
   fNibbleLeft=true;
   pairLeft=2;
   return (byteData>>2)&3;
  }
  return 0;
 }

}
