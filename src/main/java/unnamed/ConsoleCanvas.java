/*
 * Drives a full-screen canvas that shows up to four capture sources as a 2x2 mosaic, as a single
 * view, or as a scrolling text log, and switches between them on key presses. A thread started by
 * the constructor repaints at a fixed interval until screenState becomes -1. Each paint first
 * turns raw key events into per-frame pressed and released bit masks. It then runs a small state
 * machine in drawScreen that reads midlet.settings and draws into an off-screen image. Commands
 * start or stop a CaptureService and append lines to the log.
 */
package unnamed;

import com.caltaza.WapcamLet.WCLet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConsoleCanvas extends Canvas implements Runnable, CommandListener{
   public WCLet midlet;
   private Form mForm = null;
   public int height = 0, width = 0;
   /**
    * Log lines already wrapped to the screen width by appendLog; never more than maxLines entries,
    * oldest dropped first.
    */
   private Vector Lines = new Vector();
   private Font font = null;
   /**
    * Number of log rows that fit; recomputed in the constructor as canvas height divided by font
    * height.
    */
   private int linesPerPage = 6;
   /**
    * Index in Lines of the top visible console row; the scroll keys in state 20 keep it between 0
    * and Lines.size() - linesPerPage.
    */
   private int firstLine = 0;

   public Command refreshCommand = new Command("Refresh", Command.ITEM, 1);
   public Command configCommand = new Command("Config", Command.ITEM, 1);
   public Command startCommand = new Command("Start", Command.ITEM, 1);
   public Command stopCommand = new Command("Stop", Command.ITEM, 1);
   public Command quitCommand = new Command("Quit", Command.BACK, 1);

   private Image refreshImage;
   private Image noCamImage, noSourceImage;

   private int counter = 0, selected = 0;
   private Image currentImage = null;
   private CaptureService streamer = null;
   private int maxLines = 25;

   // support for "mosaique" mode
   private boolean busy = false;
   private int tick = 0;
   private int layoutMode = 0; // 1=single view; 0, 2, 3, 4=mosaic view
   /**
    * One entry per slot, rewritten by countActiveSources: true when the slot's mode is 0 and it is
    * not paused.
    */
   private boolean[] slotActive = new boolean[4];

   // key state handling
   public static int keysPrev, keysPressed, keysReleased;
   /**
    * keyState holds flags of keys currently down; keysPendingRelease holds releases that came
    * before paint saw the press, so a quick tap still shows in keysPressed for one frame.
    */
   private static int keyState, keysPendingRelease;

   // basic finite state machine for the application
   public static int screenState = 0; // 0=initialising; 10=watching; 20=console; -1=quitting
   public static boolean repaintPaused = false; // true suspends repainting
   public static int frameDelay = 60; // number of ms between repaints

   public ConsoleCanvas(WCLet midlet, Form currentForm) {
      this.midlet = midlet;
      // Resetting the static state makes the first paint pass through state 0 even if an earlier
      // canvas left it at -1 or 20.
      screenState = 0;

      mForm = currentForm;
      
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                          Font.SIZE_SMALL);

      height = getHeight();
      width = getWidth();

      this.setCommandListener(this);
      this.addCommand(startCommand);
      this.addCommand(quitCommand);

      try {
	 refreshImage=Image.createImage("/res/refresh.png"); 
	 noCamImage=Image.createImage("/res/nocam.png"); 
	 noSourceImage=Image.createImage("/res/nosource.png"); 
      } catch (Exception e){System.out.println(e.toString());}
      // Start off in mosaic mode, default to first unpaused slot
      linesPerPage = (getHeight()/ font.getHeight());
      layoutMode = 0;
      countActiveSources();
      while (selected < 4 && (midlet.settings[selected].mode != 0 || midlet.settings[selected].paused)) selected++;
      if (selected == 4) selected = 0; // if all restricted we'll get at least the restricted image for first one
      
      resumeRepaint();
      new Thread(this).start();
      streamer = new CaptureService(this);
      appendLog("****** CONSOLE - WELCOME ******");
      appendLog("App correctly started");
   }

   /**
    * Counts slots whose mode is 0 and that are not paused, and stores the same test per slot in
    * slotActive as a side effect.
    */
   private int countActiveSources() {
      int n = 0;
      for (int i=0; i < midlet.settings.length; i++) {
	 if (midlet.settings[i].mode == 0 && !midlet.settings[i].paused) {
	    n++;
	    slotActive[i] = true;
	 } else {
	    slotActive[i] = false;
	 }
      }
      return n;
   }

   /**
    * Wraps a message into chunks that fit the canvas width: from each start position it tries the
    * rest of the string and shrinks the length until font.substringWidth fits, then continues
    * after that chunk. An empty message adds nothing. When the buffer already holds maxLines
    * lines, the oldest is removed before each append.
    */
   public void appendLog(String systemMessage) {
      int j = 0;
      int count = systemMessage.length();
      while (j < count) {
	 int length = count - j;
	 while (font.substringWidth(systemMessage, j, length) > width) {
	    --length;
	 }
	 if (Lines.size() == maxLines) {
	    Lines.removeElementAt(0);
	 }
	 Lines.addElement(systemMessage.substring(j, j + length));
	 j += length;
      }
   }

   // return Java ME's view of the size of the screen (for use in request params)
   public String sizeParams() {
      // Uses the width and height cached by the constructor or the latest drawScreen, e.g.
      // width=240&height=320.
      return "width=" + width + "&height=" + height;
   }

   /**
    * Renders one frame off-screen and copies it to the given Graphics at the end, advancing
    * screenState from this frame's keysPressed. State 0 only moves to 10 and draws a blank frame;
    * state 10 handles mosaic or single layout; state 20 scrolls and draws the log.
    */
   private void drawScreen(Graphics _graphic) {
      // Recalculate screen size each time to support rotation
      height = this.getHeight();
      width = this.getWidth();

      Image imgScreen = Image.createImage(width, height);
      Graphics gScreen = imgScreen.getGraphics();

      int j;
      int x, y;

      currentImage = null;

      switch(screenState) { // basic screen-handling FSA
      case 0: // 1st call
	 screenState = 10;
	 break;
      case 10: // watching
	 // Flag 0x40000 comes from KEY_STAR in keyToFlag; it toggles between watching and console.
	 if ((keysPressed & 0x40000) != 0) {
	    screenState = 20;
	    System.out.println("Watching->Console");
	 } else {
	    switch (layoutMode) {
	    case 0:
	    case 2:
	    case 3:
	    case 4: // mosaic
	       // KEY_NUM0 (flag 0x20000) with one or two active sources sets layoutMode to that count,
	       // so one source opens single view; with more, the layout is unchanged. The break skips
	       // drawing the cells this frame.
	       if ((keysPressed & 0x20000) != 0) {
		  if (countActiveSources() <= 2)    // switch to the layout for the number of active sources
		     layoutMode = countActiveSources();
		  System.out.println("Mosaique->Watching");
		  break;
	       } else if (((keysPressed & 0x8) != 0) || ((keysPressed & 0x2000) != 0)) {
		  // Selection walks cells 0..3 and wraps: plus or minus 1 steps through the cells, plus or
		  // minus 2 jumps to the other row, since cells 0 and 1 form the top row.
		  selected++;
		  if (selected > 3) {
		     selected = 0;
		  }
	       } else if (((keysPressed & 0x4) != 0) || ((keysPressed & 0x800) != 0)) {
		  selected--;
		  if (selected < 0) {
		     selected = 3;
		  }
	       } else if (((keysPressed & 0x1) != 0) || ((keysPressed & 0x200) != 0)) {
		  // Adding 4 on underflow keeps the column: 1 becomes 3, 0 becomes 2.
		  selected -= 2;
		  if (selected < 0) {
		     selected += 4;
		  }
	       } else if (((keysPressed & 0x2) != 0) || ((keysPressed & 0x8000) != 0)) {
		  selected += 2;
		  if (selected > 3) {
		     selected -= 4;
		  }
	       } else if (((keysPressed & 0x1000) != 0) || ((keysPressed & 0x10) != 0) ||
			  ((keysPressed & 0x20) != 0)) {
		  // switch to single view and mark the other slots for refresh
		  if (midlet.settings[selected].mode == 0) {
		     // Only a mode-0 slot opens in single view; every other slot gets refreshPending, so
		     // the single view's search skips them.
		     for (int i=0; i<4; i++) {
			if (i != selected) {
			   midlet.settings[i].refreshPending = true;
			}
		     }
		     layoutMode = 1;
		  }
	       } else if ((keysPressed & 0x100) != 0) {
		  // KEY_NUM1 flips the selected slot's mode between 0 and 1 and clears paused when the
		  // mode returns to 0.
		  midlet.settings[selected].mode = 1 - midlet.settings[selected].mode;
		  if (midlet.settings[selected].mode == 0) {midlet.settings[selected].paused=false;}
	       }
	       // draw the four cells of the mosaic
	       for (int j3 = 0; j3 < 4; j3++) {
		  x = 0; y = 0;

		  if ((midlet.settings[j3].mode == 0) && (!midlet.settings[j3].paused)) {
		     if ((midlet.settings[j3].cachedImage == null)) {
			currentImage = refreshImage; // no image received yet
		     } else {
			currentImage = midlet.settings[j3].cachedImage;
		     }
		  } else {
		     currentImage = noCamImage; // disabled or paused source
		  }

		  // only an image that is too wide gets rescaled
		  boolean fits = true;
		  // Each cell is half the canvas in each direction; an image that fits is centred in it,
		  // e.g. a 100-pixel-wide image on a 240-pixel canvas gets x = (120 - 100) / 2 = 10.
		  if (this.getWidth()/2 >= currentImage.getWidth()) {x = ((this.getWidth()/2) - currentImage.getWidth())/2;}
		  else {fits = false;}
		  if (this.getHeight()/2 >= currentImage.getHeight()) {y = ((this.getHeight()/2) - currentImage.getHeight())/2;}

		  if(!fits){
		     int resize_width = this.getWidth()/2;
		     int resize_height = this.getHeight()/2;
		     try {
			currentImage = ImageScaler.scale(currentImage, resize_width, resize_height, true);
			midlet.settings[j3].cachedImage = currentImage;	// cache the scaled image so it is not rescaled every time
		     } catch (Exception e){System.out.println(e.toString());}
		     if (this.getWidth()/2 > currentImage.getWidth()) {x = ((this.getWidth()/2) - currentImage.getWidth())/2;}
		     if (this.getHeight()/2 > currentImage.getHeight()) {y = ((this.getHeight()/2) - currentImage.getHeight())/2;}
		  }
		  // j3 % 2 picks the column and j3 < 2 the row, so cell 3 starts at half width and half
		  // height.
		  int cellX = (this.getWidth()/2)*(j3%2);
		  int cellY = (this.getHeight()/2)*(j3<2?0:1);
		  gScreen.drawImage(currentImage,x+cellX,y+cellY,Graphics.TOP|Graphics.LEFT);

		  if (j3 == selected) {
		     gScreen.setColor(0x55510567);
		     gScreen.drawRect(cellX, cellY, this.getWidth()/2, this.getHeight()/2);
		     gScreen.drawRect(cellX+1,cellY+1,this.getWidth()/2-2, this.getHeight()/2-2);
		  }
	       }
	       // Drawn centred on the whole canvas, over the four cells.
	       if (countActiveSources() == 0) { // nothing showing because all sources are paused or disabled
		  gScreen.drawImage(noSourceImage, (getWidth()-noSourceImage.getWidth())/2, (getHeight()-noSourceImage.getHeight())/2,
				    Graphics.TOP|Graphics.LEFT);
	       }
	       break;
	       
	    case 1: // show single
	       // Leaving single view clears refreshPending on the other slots and sets layoutMode 4,
	       // one of the mosaic cases.
	       if (((keysPressed & 0x20000) != 0) || ((keysPressed & 0x1000) != 0) ||
		   ((keysPressed & 0x10) != 0) || ((keysPressed & 0x20) != 0)) {
		  for (int i=0; i<4; i++) {
		     if (i != selected) {
			midlet.settings[i].refreshPending = false;
		     }
		  }
		  layoutMode = 4;
		  System.out.println("Watching->Mosaique");
	       } else {
		  if ((keysPressed & 0x100) != 0) {
		     midlet.settings[selected].mode = 1-midlet.settings[selected].mode;
		     if (midlet.settings[selected].mode == 0) {midlet.settings[selected].paused=false;}
		  }
		  
		  // show the first active slot that is not waiting for a refresh, else the selected one
		  j = 0;
		  while (j < 4 && (midlet.settings[j].mode != 0 || midlet.settings[j].paused || midlet.settings[j].refreshPending)) j++;
		  if (j == 4) {j = selected;} // i.e. didn't find one
		  if ((midlet.settings[j].mode == 0) && (!midlet.settings[j].paused)) {
		     if ((midlet.settings[j].cachedImage == null)) {
			currentImage = refreshImage;
		     } else {
			currentImage = midlet.settings[j].cachedImage;
		     }
		  } else {
		     currentImage = noCamImage; // disabled or paused source
		  }
		  x = 0; y = 0;
		  // only an image that is too wide gets rescaled
		  boolean fits = true;
		  // Same fit-and-centre rule as the mosaic, but against the full canvas, and scaling
		  // targets the whole canvas size.
		  if (this.getWidth() >= currentImage.getWidth()) {x = (this.getWidth() - currentImage.getWidth())/2;}
		  else {fits = false;}
		  if (this.getHeight() >= currentImage.getHeight()) {y = (this.getHeight() - currentImage.getHeight())/2;}
		  if(!fits) {
		     int resize_width = this.getWidth();
		     int resize_height = this.getHeight();
		     try {
			currentImage = ImageScaler.scale(currentImage, resize_width, resize_height, true);
			midlet.settings[j].cachedImage = currentImage;	// cache the scaled image so it is not rescaled every time
		     } catch (Exception e){System.out.println(e.toString());}
		     if (this.getWidth() > currentImage.getWidth()) {x = (this.getWidth() - currentImage.getWidth())/2;}
		     if (this.getHeight() > currentImage.getHeight()) {y = (this.getHeight() - currentImage.getHeight())/2;}
		  }
		  gScreen.drawImage(currentImage,x,y,Graphics.TOP|Graphics.LEFT);
	       }
	       break;
	    default:
	       break;
	    }
	 }
	 break;
      case 20: // console
	 if ((keysPressed & 0x2) != 0) {
	    // With 25 lines and linesPerPage 10, firstLine stops at 15, so the last page is never
	    // scrolled past.
	    if (Lines.size() > linesPerPage + firstLine) {
	       firstLine++;
	    }
	 }
	 if ((keysPressed & 0x1) != 0) {
	    if (firstLine > 0) {
	       firstLine--;
	    }
	 }
	 if ((keysPressed & 0x40000) != 0) {
	    screenState = 10;
	    System.out.println("Console->Watching");
	 }
	 
	 // Display console output
	 gScreen.setFont(font);
	 // Draws at most linesPerPage lines, one font height apart, starting one pixel in from the
	 // top-left.
	 for (j = firstLine; j < Lines.size() && j < firstLine + linesPerPage; j++) {
	    gScreen.drawString((String) Lines.elementAt(j),
			       1, font.getHeight() * (j - firstLine) + 1,
			       Graphics.TOP | Graphics.LEFT);
	 }
	 break;
      }
      _graphic.drawImage(imgScreen,0,0,Graphics.TOP|Graphics.LEFT);
      // Drops the per-frame image references before System.gc so that image can be reclaimed.
      imgScreen=null; gScreen=null;
      System.gc();
   }
   
   /**
    * Stops the streamer without clearing it, so a later Start reuses the same CaptureService; Stop
    * is swapped back to Start.
    */
   public void stopService() {
      System.out.println("WCConsole.stopService");
      if (streamer != null) {
	 streamer.stop();
      }
      this.removeCommand(stopCommand);
      this.addCommand(startCommand);
      appendLog("capture stopped");
   }
   
   /**
    * Marks the slot disabled (mode 1); once no slot is active, the whole capture is stopped.
    */
   public void stopSource(int streamId) {
      System.out.println("stopping source");
      midlet.settings[streamId].mode = 1;
      int n = countActiveSources();
      if (n == 0) stopService();      
   }
   
   public void commandAction(Command c, Displayable d) {
      if (c == configCommand) {
	 appendLog("login launched");
      } else if (c == startCommand) {
	 // streamer is null after Quit's stopCapture, and Start then builds a new CaptureService.
	 if (streamer == null) {
	    streamer = new CaptureService(this);
	 }
	 streamer.start();
	 this.removeCommand(startCommand);
	 this.addCommand(stopCommand);
	 appendLog("capture started");
      } else if (c == stopCommand) {
	 System.out.println("stopping service");
	 stopService();
      } else if (c == quitCommand) {
	 // stopCapture and requestExit end the repaint loop in run before control returns to the menu;
	 // mForm must be a MenuForm or the cast throws.
	 stopCapture();
	 requestExit();
	 // return directly to the main menu
       	 ((MenuForm)mForm).returnToMenu(20);
      }
   }

   /**
    * Presses and repeats only set bits; keyReleased or clearReleased clear them.
    */
   public void keyPressed(int keyCode) {
      // Save keypress states
      keyState |= keyToFlag(keyCode);
   }

   public void keyRepeated(int keyCode) {
      keyState |= keyToFlag(keyCode);
   }

   public void keyReleased(int keyCode) {
      // If was already pressed last tick, safe to unset here, else defer until clearReleased
      if ((keysPrev & keyToFlag(keyCode)) != 0) {
	 keyState &= ~keyToFlag(keyCode);
      } else {
	 keysPendingRelease |= keyToFlag(keyCode);
      }
   }
   
   /**
    * Gives each key one flag bit; -3 and -6 share 0x4, -4 and -7 share 0x8, and unknown codes give
    * 0, which changes no state.
    */
   private int keyToFlag(int keyCode) {
      switch (keyCode) {

      case Canvas.KEY_NUM0:
	 return 0x20000;
      case Canvas.KEY_NUM1:
	 return 0x100;
      case Canvas.KEY_NUM2:
	 return 0x200;
      case Canvas.KEY_NUM3:
	 return 0x400;
      case Canvas.KEY_NUM4:
	 return 0x800;
      case Canvas.KEY_NUM5:
	 return 0x1000;
      case Canvas.KEY_NUM6:
	 return 0x2000;
      case Canvas.KEY_NUM7:
	 return 0x4000;
      case Canvas.KEY_NUM8:
	 return 0x8000;
      case Canvas.KEY_NUM9:
	 return 0x10000;
      case Canvas.KEY_POUND:
	 return 0x80000;
      case Canvas.KEY_STAR:
	 return 0x40000;
      case -1:
	 return 0x1;
      case -2:
	 return 0x2;
      case -3:
	 return 0x4;
      case -4:
	 return 0x8;
      case -5:
	 return 0x10;
      case -6:
	 return 0x4;
      case -7:
	 return 0x8;
      case -10:
	 return 0x40;
      case -12:
	 return 0x80;
      default:
	 return 0;
      }
   }

   private void updateKeys() {
      // Bits set now but not last frame, e.g. prev 0x1 and state 0x3 give pressed 0x2, so a held
      // key acts only once per press.
      keysPressed = ~keysPrev & keyState;
      keysReleased = keysPrev & ~keyState;
      keysPrev = keyState;
   }

   private void clearReleased() {
      // Runs after drawScreen, so a deferred release is applied only after its press has been seen
      // for one frame.
      keyState &= ~keysPendingRelease;
      keysPendingRelease = 0;
   }
   
   /**
    * Clears the pause flag and requests one repaint; the loop in run then resumes periodic
    * repainting.
    */
   public void resumeRepaint() {
      if (repaintPaused) {
	 repaintPaused = false;
      }
      this.repaint();
   }

   public void stopCapture() {
      if (streamer != null) {
	 streamer.stop();
	 streamer = null;
      }
   }

   public void requestExit() {
      screenState = -1;
   }
   public void run() {
      // A count of 1 gives single view; 0, 2, 3 and 4 are mosaic values. The count is taken before
      // paused is reset below.
      layoutMode = countActiveSources();

      // start with no source paused
      for (int i=0; i < 4; i++) {
	 midlet.settings[i].paused = false;
      }

      // repaint periodically unless paused
      while (screenState != -1) { 
	 if (!repaintPaused) {
	    repaint();
	    // serviceRepaints blocks until the pending paint has run, so frames don't queue up, and
	    // frameDelay spaces them out.
	    serviceRepaints();
	 }
	 try {
	    Thread.sleep(frameDelay);
	 } catch (Exception e) {}
      }
      // Runs on the repaint thread once screenState is -1.
      onExit();
   }

   public void onExit() {
      // hook called when the repaint loop ends
   }

   // Update key states before they are used by the screenState FSA
   public void paint(Graphics g) {
      // updateKeys runs even while paused, so key edges during a pause are used up and not
      // replayed; clearReleased is skipped then.
      updateKeys();
      if (repaintPaused) return;
      drawScreen(g);
      clearReleased();
   }
   
}
