package com.velvelin.utils;

import java.io.RandomAccessFile;

public class ReverseFileReader {
  private String filename;
  private RandomAccessFile randomfile;
  private long position;
  
  public ReverseFileReader(String fname) throws Exception {
    randomfile = new RandomAccessFile(fname,"r");
    position = randomfile.length();
    randomfile.seek(position);
    String s = randomfile.readLine();
    //this "blank check" is because last line might have newline char and perform "dummy read" to next line
    while (s==null || s.isEmpty()) {
       position --;
       randomfile.seek(position);
       s = randomfile.readLine();		
       randomfile.seek(position);
    }
  }
  
  public void close() throws Exception {
	randomfile.close();  
  }
  
  public String readLine() throws Exception {
     String s = "";
     if (position < 0) return null;
     while (position>= 0) {
	     randomfile.seek(position);
	     byte b = randomfile.readByte();
	     char c = (char)b;
	     //check if line ended with \n or \r
	     if ((b==13) || (b==10)) {
            //check if there are 2 (either way) char for new line
	    	if (position > 0) {
	    		randomfile.seek(position-1);
	    		byte c2 = randomfile.readByte();
	    		if ((b==10) && (c2==13)) position--;
	    		if ((b==13) && (c2==10)) position--;
	    	}
	        position--;
	        break;
	     } else {
	       s = c + s;
	       position--;
	     }
     }
     return s;
  }
}
