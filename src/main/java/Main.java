/*
 * Starts the game as a MIDlet and holds the static helpers the rest of the game calls:
 * record-store saving of the high-score table, raw and UTF-16 resource loading, text layout and
 * drawing, and random numbers. The constructor fills the static fields app, display, canvas,
 * controller and random, so any helper that reads them needs a Main instance to exist first. The
 * score table lives in one record store as 30 records, with names in records 1 to 15 and scores in
 * records 16 to 30.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet
{

	/**
	 * Set in the constructor; loadResource reads resources through this instance's class.
	 */
	public static Main app; //通过这个可以获取到资源文件 
	public static Display	  display;		//游戏的显示类
	public static GameScreen canvas; 
	public static Thread      gameThread;
	public static GameScene 	  controller;
	public static Random random;
  public Main()
  {
  	app = this;
  	display = Display.getDisplay(this);
  	canvas =  new GameScreen(this,display); //构造游戏画布
  	controller = new GameScene(canvas,display);
		random = new Random(); //随机数 整数
  }

  public final void startApp() 
  {
    // The first call creates the thread that runs the canvas; later calls are resumes after
    // pauseApp, so they clear the pause flag instead.
    if (gameThread == null)//开启线程
    {
      gameThread = new Thread(canvas);
      display.setCurrent(canvas); //设置显示
      gameThread.start();//开启线程
    }
    else
    {
    	canvas.paused = false;
			// On resume from state 1, 9 or 10, the current state is kept in returnState and state
			// 6 is queued as the next one.
			switch(controller.currentState)
			{
				case 1:
				case 9:
				case 10:
						controller.returnState = controller.currentState;
						controller.nextState = 6;
				break;
			}
    }
  }
  //点击退出的时候调用这个方法
  public final void destroyApp(boolean unconditional) 
  {
    notifyDestroyed();
  }
  //当来电了 最小化 暂停的时候
  public final void pauseApp() 
  {
    canvas.paused = true;
  }

  //返回保存成功的记录ID，失败则返回-1
  public static int saveRecord(String name,int id,byte[] data)
  {
		// setRecord is tried first and throws when the ID is absent, so a missing record falls
		// back to addRecord and the ID the store assigns is returned; a failure to open or close
		// the store returns -1.
		RecordStore rs		  = null;
		int			        ret	  = id;
			try
			{
				rs = RecordStore.openRecordStore(name,true);
				try
				{ // 如果已存在，则用这条数据覆盖原来的数据
					rs.setRecord(id, data, 0, data.length); 
				} 
				catch (Exception err)
				{//  如果不存在，则添加新的数据
					ret = rs.addRecord(data, 0, data.length);
				}

				rs.closeRecordStore();
			}
			catch (Exception err)
			{
				ret = -1;
			}

		return ret;
	}

  public static byte[] loadRecord(String name,int id)
  {
		RecordStore rs		= null;
		byte[]      data	= null;

			try
			{
				rs = RecordStore.openRecordStore(name,true);
				data = rs.getRecord(id);
				rs.closeRecordStore();
			}
			catch (Exception err)
			{
				data = null;
				// A missing record throws before the store is closed, so it is closed here.
				try { rs.closeRecordStore(); } catch (Exception e) {}
			}
		return data;
	}

  public static boolean recordStoreExists(String name)
  {
		RecordStore rs = null;
		boolean     ret;

			try
			{
				// Opening with creation turned off throws when the store is absent, which is what
				// makes the result false.
				rs = RecordStore.openRecordStore(name, false);
				rs.closeRecordStore();
				ret = true;
			}
			catch (Exception err)
			{	
				ret = false;
			}

		return ret;
	}

  public static void saveScores(String[] rankNames,int[] rankScores)

	{	 
		// Slots 0 to 14 are names, escaped so any character survives getBytes, and slots 15 to 29
		// are scores as decimal text; the record ID is the loop index plus one, e.g. index 20
		// writes rankScores[5] to record 21.
		for(byte i=0;i<30;i++)
		{
			if(i < 15) 
				saveRecord("Tomb_NokiaS60v1_score", i+1, escapeUnicode(rankNames[i]).getBytes());
			else
				saveRecord("Tomb_NokiaS60v1_score", i+1, ((rankScores[i-15])+"").getBytes());
		}

	} 

  public static void loadScores(String[] rankNames,int[] rankScores)
  {
	byte[] tmp;
	for(byte i=0;i<30;i++)
	{
		// A missing record reads as an empty name or a zero score; a score record that is not
		// decimal text makes parseInt throw out of this method.
		tmp = loadRecord("Tomb_NokiaS60v1_score",i+1);
		if(i < 15)
			rankNames[i] = tmp == null ? "" : unescapeUnicode(new String(tmp));
		else
			rankScores[i-15] = tmp == null ? 0 : Integer.parseInt(new String(tmp));
	}
  }


  public static void initScores()
  {
	  // On the first run the table is seeded with every name "Tomb" and scores falling by 50 from
	  // 1000 at rank 0 to 300 at rank 14, then saved so later runs load it instead.
	  if(!recordStoreExists("Tomb_NokiaS60v1_score"))
	  {
		  for(byte i=0;i<30;i++)
		  {
			  if(i < 15)
					GameScreen.rankNames[i] = "Tomb";
				else
					GameScreen.rankScores[i-15] = 1000 - (i-15)*50;
			  
		  }
		  
		  saveScores(GameScreen.rankNames,GameScreen.rankScores);//保存
	  }
	  else
	  {
		  loadScores(GameScreen.rankNames,GameScreen.rankScores); //如果存在则加载
	  }
  }

	
	public static byte[] loadResource(byte id,byte mode) 
	{
		try
		{
			InputStream in = null; 

			// mode picks the extension (0 png, 1 txt, 2 bin, 3 mid, 4 wav), with the file at the
			// jar root named by the numeric id; any other mode or a missing file leaves in null,
			// so the read throws and null is returned.
			switch (mode)
			{
			case 0:
				in = app.getClass().getResourceAsStream("/" + id + ".png");//read in raw
				break;

			case 1:
				in = app.getClass().getResourceAsStream("/" + id + ".txt");//read in raw
				break;

			case 2:
				in = app.getClass().getResourceAsStream("/" + id + ".bin");//read in raw
				break;

			case 3:
				in = app.getClass().getResourceAsStream("/" + id + ".mid");
				break;
			case 4:
				in = app.getClass().getResourceAsStream("/" + id + ".wav");
				break;
			}
			

			ByteArrayOutputStream data = new ByteArrayOutputStream(1024);

			byte[] block = new byte[128];
			int    n;

			// Copies in 128-byte blocks until read returns -1 at end of stream.
			while ((n = in.read(block)) != -1)
			{ 
			data.write(block, 0 , n);
			}

			byte[] ret = data.toByteArray();

				in.close();
				data.close();
		
			return ret;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	
	// text resources are stored as UTF-16LE; the first character is skipped
	public static String loadTextResource(byte id)
	{ 
		int    i;
		String ret  = null;
		byte[] data = loadResource(id, (byte)1);

		if (data != null)
		{
			int    ch, len = data.length;
			char   txt[] = new char[len>>1];
			 int tmp;
			// Each character is two bytes, low byte first, each taken as unsigned 0 to 255; e.g.
			// 0x41 0x00 gives 'A', 0x0A 0x00 gives a newline and a carriage return (13) becomes a
			// space.
			for (i=0;i<len;i+=2)
			{
				ch =  (data[i] < 0 ? data[i] + 256 : data[i]);
				tmp=(data[i+1] < 0 ? data[i+1] + 256 : data[i+1]);
				
				switch (ch + (tmp << 8))
				{
				case 10: 
					ch = '\n';
					break;

				case 13: 
					ch = ' ';
					break; //white space

				default:
					ch = ch + (tmp << 8);
					break;
				}
				
				txt[i>>1] = (char) ch;
			}

			ret = (new String(txt)).substring(1);
		}

		return ret;
	}
	
	
	public static void sleep(long t)
	{
		// An interruption just ends the sleep early.
		try{Thread.sleep(t);}catch (InterruptedException err){}
	}

	
	public static String escapeUnicode(String str) {
		char[] c=str.toCharArray();
		String s="";
		for (int i=0;i<c.length;i++) 
		{
			System.gc();
			String hexstr=Integer.toHexString((int)c[i]);
			if (hexstr.length()<=2) hexstr="00"+hexstr;
			s+="\\u"+hexstr;
		}
		return s;
	}

	
	public static String unescapeUnicode(String str) {
		int i=0,j=0;
		StringBuffer sb = new StringBuffer();
		String temp=null;
		char tmp;
		if (str!=null&&str.length()>0) {
			do {
				// Expects the text to start with a marker; each pass takes the hex digits between
				// the previous marker (j) and the next one (i), or to the end on the last pass. A
				// chunk that does not parse as hex becomes '\r', and null or empty input gives "".
				i=str.indexOf("\\u",i+2);
				if (i==-1) temp=str.substring(j+2,str.length());
				else temp=str.substring(j+2,i);
				try {
				tmp=(char)Integer.parseInt(temp,16);
				} catch (Exception e) {
					tmp='\r';
				}
				sb.append(tmp);
				j=i;
			} while (i>-1);
		}
		return sb.toString();
	}
	public  static String padLines(String text,byte length) 
	{
		int pos=0;
		// Each newline is replaced with the spaces that fill the rest of its row of length
		// characters, e.g. with length 10 a newline at index 13 (column 3) becomes 7 spaces, so
		// the next character lands at 20. pos steps back because the text was rebuilt, and the
		// search resumes just before the spot, which now holds only spaces.
		while( (pos=text.indexOf("\n",pos)) != -1) 
		{
			String spaces="";
			byte column=(byte) (pos%length); // of the line break within its row
			for(byte i=0;i < length - column ;i++) 
			{
				spaces+=" ";  
			}
			text=text.substring(0,pos) + spaces + text.substring(pos+1);
			pos--;
		}

		return text;
	}

	
	public static int countLines(String str) 
	{
		int  len=str.length();
		// A trailing newline counts as one more line, so "a\n" gives 2, while "" gives 0.
		int  ret=(len>0 ? 1 : 0); //if string contain no new lines but its not empty it has 1 line
		int  pos=0,tmp;
		
		while (pos<len && (tmp=str.indexOf("\n",pos))!=-1)
		{
			pos=tmp+1;
			ret++;
		}
			
		return ret;
	}

	
	public static int countRows(String str,byte max)
	{
		int len = str.length();
		
		// Rounds up, so 25 characters at 10 per row give 3 rows; an empty string gives 0.
		if ((len%max)==0)
			return len/max;
		else
			return len/max + 1;
	}

	
	public static int findLineStart(String str,int index)
	{
		int i,pos=0;
		
		// Returns the index just past the index-th newline: 0 for index 0, and -1 when the string
		// has fewer newlines than that.
		for (i=0;i<index;i++)
			if ((pos=str.indexOf("\n",pos))==-1)
				break;
			else
				pos++;
	
		return pos;
	}

	/**
	 * Each line takes a fixed 14 pixels.
	 */
	public static int rowPixels(int lines)
	{
		return lines * 14;
	}

	
	public static   void drawLabels(Graphics g, Font f, int textColor0, int textColor1, byte border, String left, String right) 
	{ 
		byte height = (byte)f.getHeight();

		g.setFont(f);

		// A negative outline colour means plain text; both labels sit on the bottom row, the left
		// one at border and the right one ending border pixels from the right edge.
		if (textColor1 >= 0)
		{
			drawOutlinedText(g, f, left, textColor0, textColor1, border, GameScreen.height - height - border);
			drawOutlinedText(g, f, right, textColor0, textColor1, GameScreen.width-f.stringWidth(right) - border, GameScreen.height - height - border);
		}
		else //no text border
		{
			g.setColor(textColor0);
			g.setClip(border, GameScreen.height - height - border, GameScreen.width-(border<<1), height + border);
			g.drawString(left, border, GameScreen.height - height - border,Graphics.TOP|Graphics.LEFT); 
			g.drawString(right, GameScreen.width-f.stringWidth(right) - border, GameScreen.height - height - border,Graphics.TOP|Graphics.LEFT);
		}
	}

	
	public static void drawOutlinedText(Graphics g, Font f, String str, int textColor, int borderColor, int x, int y)
	{
		g.setFont(f);
		// The clip is widened by one pixel on every side so the shifted outline copies are not cut
		// off.
		g.setClip(x - 1, y - 1,f.stringWidth(str) + 2,f.getHeight() + 2);//增加1像素边框
	 
		// The outline comes from four copies in the border colour, shifted one pixel left, right,
		// up and down; the text is then drawn over them in its own colour.
		g.setColor(borderColor);
		//给画的字体加上边框
		g.drawString(str,x-1,y, Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x+1,y, Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x,y-1, Graphics.LEFT | Graphics.TOP);
		g.drawString(str,x,y+1, Graphics.LEFT | Graphics.TOP);

		g.setColor(textColor);
		g.drawString(str,x,y, Graphics.LEFT | Graphics.TOP);
	}

	
	public static boolean drawWrappedText(Graphics g, Font f, String s, int textColor, byte maxLen, byte lineGap, int y, int maxY, int x_, int y_, int width_, int height_)
	{ 
		boolean ret = true;
		if (s == null)
			return ret;

		// The string is cut into fixed chunks of maxLen characters with no word breaking, and the
		// block is centred using maxLen times the cell width.
		int    lines = countRows(s, maxLen), i;//行数
		int    lineY  = y;
		String substr = null;
		int    x      = (GameScreen.width - (maxLen * GameScreen.cellWidth))>>1;
		g.setClip(x_, y_, width_, height_);
		g.setFont(f);
		g.setColor(textColor);

	
		for (i=0;i<lines;i++)
		{
			lineY = y + ((GameScreen.fontHeight+lineGap)*i);

			if (i < lines-1)
				substr = s.substring(i*maxLen, (i*maxLen)+maxLen);
			else
				substr = s.substring(i*maxLen);
			
			
			g.drawString(substr, x, lineY, Graphics.TOP|Graphics.LEFT);
		}

		// Returns false once the bottom of the last drawn line reaches maxY, telling the caller
		// the space is full; null text returns true without drawing.
		if (lineY + GameScreen.fontHeight >= maxY)
			ret = false;

		return ret;
	}
	public static void collectGarbage(Object obj)
	{
		 // Requests a collection and then pauses 20 ms.
		 System.gc();
			sleep(20);
	}  
	 public static int randomInt(int mode)//根据mode返回一个 随机数
	{ 
		int nRand;
		if(mode==0)
			return mode;

		nRand = random.nextInt();

		// The result lies in 0 to mode-1 for a positive mode, e.g. nextInt -17 with mode 5 leaves
		// -2, which is flipped to 2; mode 0 returns 0 without touching the generator.
		nRand%=mode;

		if(nRand < 0)
			nRand=-nRand;
		

		return nRand;
	}
}
