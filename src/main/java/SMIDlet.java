/*
 * Runs as the MIDlet entry point. On first start it asks TrialOnLaunches whether the trial has
 * expired, and only if not does it build the display and game canvas, which setScreen later
 * switches between states and shows. It also bundles a text reader: open stores a stream and an
 * encoding code, and the first read, readLine or readAll call pulls the whole stream into text
 * through loadText. A shared readPos cursor then advances through that text. Static helpers
 * convert little-endian ints and UTF-16 strings to and from byte arrays, and wrapText splits a
 * message into lines that fit a width in the canvas font.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SMIDlet extends MIDlet {

	static
	{
		System.gc();	
	}
	 /**
	  * Static, so the trial check happens once per class load, not once per startApp call.
	  */
	 private static boolean isMasTrialStarted = false;	   
	 /**
	  * Index in text of the next character to hand out; open resets it to 0.
	  */
	 private int readPos;
	 /**
	  * Holds the decoded stream contents; null means loadText has not yet run since the last open.
	  */
	 public String text;
	 private InputStream stream;
	 /**
	  * Either 10 (UTF8) or 20 (Unicode), as set by open.
	  */
	 private int encoding;
	 /**
	  * Shared by the static setScreen, so initGame must have run before any screen switch.
	  */
	 private static SeaTradeCanvas screens;
	 public static Display display;

	 protected void startApp() throws MIDletStateChangeException {
		
		if(!isMasTrialStarted)
		{
			isMasTrialStarted = true;
			// When the check reports expiry, startApp returns before initGame, so no canvas is
			// built. Later startApp calls skip the check and run initGame again, creating a fresh
			// canvas each time.
			if(TrialOnLaunches.expirationOnLaunches(this))
			{
				return;
			}
			TrialOnLaunches.setIsCheckedExpiration();
		}
		initGame();
	}
	
	/**
	 * Reads the whole stream into memory. Encoding 10 decodes it with readUTF and 20 as UTF-16
	 * with an optional byte order mark. A stream that can't be read or decoded throws IOException.
	 */
	public void loadText() throws IOException {
		try
		{
		
		byte[] buf = new byte[4096];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// two bytes reserved for the length prefix read by readUTF
		bos.write(0);
		bos.write(0);

		int count = stream.read(buf);
		while (count > 0) {
			bos.write(buf, 0, count);
			count = stream.read(buf);
		}
		bos.close();

		byte[] bytes = bos.toByteArray();
		// readUTF expects a big-endian 16-bit byte count in front of the data. For example, 300
		// payload bytes give bytes[0]=1 and bytes[1]=44.
		bytes[0] = (byte)((bytes.length - 2 & 0xFF00) >> 8);
		bytes[1] = (byte)(bytes.length - 2 & 0xFF);

		switch (encoding) {
		    case 10:    
			    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			    text = dis.readUTF();
			    dis.close();
			    break;
		    case 20:
			    StringBuffer buffer = new StringBuffer();

			    // The first UTF-16 unit decides byte order: 0xFEFF is dropped and big-endian is
			    // kept, 0xFFFE swaps to little-endian, and anything else is real text. For
			    // example, FF FE 41 00 sets t1=1 and t2=0, so the loop builds 0x0041, 'A'.
			    char c = (char)((bytes[2] << 8) & 0xFF00 | bytes[3] & 0xFF);
			    int t1 = 0, t2 = 1;
			    switch (c) {
			        case 65279:
				        break;
			        case 65534:
				        t1 = 1;
				        t2 = 0;
				        break;
			        default:
				        buffer.append(c);
			    }

			    for ( int i = 4; i < bytes.length; i += 2)
				buffer.append((char)((bytes[i + t1] << 8) & 0xFF00 | bytes[i + t2] & 0xFF));
			    text = buffer.toString();
		}

		// Skip byte order mark
		if (text.length() > 0 && 0xFEFF == text.charAt(0)) {
			text = text.substring(1);
		}
		}catch(Exception ex)
		{
			// Any failure during reading or decoding, including runtime errors, reaches the caller
			// as an IOException carrying the original exception's text.
			throw new IOException(ex.toString());
		}
	}
	public void closeStream() throws IOException {
		stream.close();
	}

	public int read(char[] buf, int offset, int length) throws IOException {
		if (text == null) loadText();

		// Clamps the request to what remains, so at the end it returns 0 rather than -1.
		if (length > text.length() - readPos) length = text.length() - readPos;
		text.getChars(readPos, readPos + length, buf, offset);
		readPos = readPos + length;

		return length;
	}

	public String readAll() throws IOException {
		if (text == null) loadText();

		// Returns null once everything has been consumed. Otherwise it drains the rest, skipping
		// empty lines and ending each kept line with '\n'.
		if (readPos >= text.length()) return null;

		StringBuffer t = new StringBuffer();
		String line;
		while ((line = readLine()) != null) {
			if(!line.equals("")){
				t.append(line);
				t.append('\n');
			}
		}
		return t.toString();
	}

	public String readLine() throws IOException {
		if (text == null) loadText();

		if (readPos >= text.length()) return null;

		String line;
		int i = text.indexOf('\n', readPos);
		if (i == -1) {
			line = text.substring(readPos);
			readPos = text.length();

			return line;
		}

		line = text.substring(readPos, i);
		readPos = i + 1;

		// A trailing '\r' is removed only from lines ended by '\n'. A final line with no '\n'
		// keeps it.
		return line.endsWith("\r") ?
				line.substring(0, line.length() - 1) : line;
	}

	public void open(InputStream stream, String encoding)
			throws UnsupportedEncodingException {

		this.stream = stream;
		// Names are matched exactly and case-sensitively.
		if ("UTF8".equals(encoding))
			this.encoding = 10;
		else if ("Unicode".equals(encoding))
			this.encoding = 20;
		else throw new UnsupportedEncodingException(encoding);

		text = null;
		readPos = 0;
	}

	// bytes to little-endian int	
	public static int readIntLE(byte[] buf, int offset) {	
		// The first three bytes are lifted to 0..255. The top byte is left signed so the shift
		// sets the sign. For example, 01 02 00 00 gives 1+512=513, and FF FF FF FF gives -1.
		int x3;
		int x2;
		int x1 = buf[offset];
		if(x1<0){
			x1 +=256;
		}
		x2 = buf[offset+1];
		if(x2<0){
			x2 +=256;
		}
		x2 = (x2 << 8);
		x3 = buf[offset+2];
		if(x3<0){
			x3 +=256;
			}
		x3 = (x3 << 16);
		x3 = (x1 + x2 + x3 + (buf[offset+3] << 24));
		return x3;
	}

	// int to little-endian bytes
	public static void writeIntLE(byte[] buf, int offset, int i) {
		buf[offset] = (byte)(i & 0xFF);
		buf[offset + 1] = (byte)(i >> 8 & 0xFF);
		buf[offset + 2] = (byte)(i >> 16 & 0xFF);
		buf[offset + 3] = (byte)(i >> 24);
	}

	// String to unicode bytes
	public static byte[] toUnicodeBytes(String text) {
		// Writes two bytes per char, low byte first, with no byte order mark. For example, "A"
		// becomes 41 00.
		int length = text.length();
		byte[] bytes = new byte[length << 1];
		for (int i = 0, s = 0; i < length; i++) {
			char c = text.charAt(i);
			bytes[s++] = (byte)(c & 0xFF);
			bytes[s++] = (byte)(c >> 8);
		}
		return bytes;
	}

	// read unicode string from little-endian bytes
	public static String readUnicodeString(byte[] buf, int start, int end) {
		StringBuffer buffer = new StringBuffer();
		
		// end is the offset of the last pair's first byte. Reading stops early at a 00 00 pair.
		// For example, 41 00 42 00 00 00 with start 0 and end 4 gives "AB".
		for (int i = start; i <= end; i += 2) {
			if(buf[i] != 0 || buf[i+1]!=0){
				buffer.append((char)((buf[i] & 0xFF) | buf[i+1] << 8));
}
			   else{
				   break;
			   }
		}
	
		return new String(buffer);
	}

	// finds where to break "text" so that it fits "width" in font "f";
	// with wordEdges set the break moves back to the last character
	// below '0' or outside ASCII
	public static int findLineBreak(String text, Font f, int width, boolean wordEdges) {
		// Returns the count of leading characters to take. For example, with width 20 and 6-unit
		// characters, "abcd" overflows at index 3 and returns 3. A '\n' at index i returns i+1, so
		// the newline is included. A string that fits entirely returns 0. At least one character
		// is always taken on overflow.
		int wspaceIndex = 0;
		for (int i = 0, c = 0, w = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if ( c == '\n')return wspaceIndex + (i == 0 ? 1 : 2);
			w += f.charWidth((char) c);
			if (w > width) {
				if (wordEdges) {
					for (int s = wspaceIndex; s >= 0; s--) {
						if ((c = text.charAt(s)) < 48 || c >= 128) {
							wspaceIndex = s;
							break;
						}
					}
				}
				return wspaceIndex + 1;
			}
			wspaceIndex = i;
		}
		return 0;
	}
	
	public static void wrapText(String text, int width) {

		SeaTradeCanvas.messageLines = null;
		// Replaces the canvas's shared line list on every call.
		SeaTradeCanvas.messageLines = new Vector<String>();
		while (true) {
			int newline = findLineBreak(text, SeaTradeCanvas.gameFont, width, false);
			// A result of 0 means the remainder fits, so it becomes the last line and the loop
			// ends. An empty string adds one empty line.
			if (newline == 0) {
				SeaTradeCanvas.messageLines.addElement(text);
				return;
			}
			String line;
			// Drops the newline that findLineBreak counted in the break.
			if(text.charAt(newline -1) == '\n'){
			 line = text.substring(0, newline -1);}
			else{
			 line = text.substring(0, newline);}
			SeaTradeCanvas.messageLines.addElement(line);
			text = text.substring(newline, text.length());
		}
	}

	public static void wrapTextDefault(String text) {
		wrapText(text, 113);
	}
	
	public static void setScreen ( int screenType )
    {
        switch ( screenType )
        {
            case 1:
            	// Cases 2 to 4 also set a 1000 ms frame interval. Case 1 leaves it unchanged.
            	screens.state = 60;
                break;
            case 2:
                screens.frameIntervalMs = 1000;
                screens.state = 61;
                break;
            case 3:
            	screens.frameIntervalMs = 1000;
                screens.state = 62;
                break;
            case 4:
            	screens.frameIntervalMs = 1000;
                screens.state = 64;
                break;
            default:
                // The title image is loaded once and reused on later default switches.
                if ( screens.backgroundImage == null )
                {
                	screens.backgroundImage = screens.loadImage( "/title.png" );
                }
                screens.state = 2;
                break;
        }
    	display.setCurrent(screens);
        
    }
	
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
	
    protected void pauseApp() {
    }
	
	protected void initGame() {
		// setScreen relies on both static fields assigned here.
		display = Display.getDisplay(this);
		screens = new SeaTradeCanvas( this );
	}
}
