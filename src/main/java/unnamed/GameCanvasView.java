/*
 * Runs a full-screen game canvas with its own render thread. All drawing, except the world in
 * state 3, goes into a fixed 240x400 back buffer. Each frame copies that buffer to the canvas,
 * centred, and turned 270 degrees when the canvas is wider than tall and not at least 240x400.
 * Other threads call requestState and setTransition, which store a pending value and block until
 * the render loop applies it and calls notifyAll on the matching lock. Each frame the loop waits
 * out frameDelay, draws according to state, flushes, and then handles key repeat, pending state,
 * pending transition and orientation, in that order. While hidden, the thread waits on this object
 * until showNotify wakes it. Key and pointer events either go straight to the world in state 3 or
 * are mapped into buffer coordinates and posted to the controller.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * super(false) keeps the keyPressed and keyReleased callbacks active. The Runnable body is the
 * render thread started by the constructor, and commands are forwarded to the controller as
 * events.
 */
public final class GameCanvasView extends GameCanvas implements Runnable, CommandListener
{

   // Control
   public final GameMidlet controller;
   public final Display display;

   // Graphics
   private int canvasWidth, canvasHeight, shortSide, longSide;
   /**
    * visible is written by showNotify and hideNotify on the system thread and read by the render
    * loop. The constructor sets paused to true, and while it is true no key or pointer event is
    * posted outside state 3.
    */
   public volatile boolean visible, paused;
   /**
    * Fixed at 240x400 whatever the screen size. It is copied to the canvas every frame except in
    * state 3.
    */
   public Image backBuffer = null;
   /**
    * Sprite transform used both to copy the buffer and to map pointer coordinates back.
    * applyLayout only ever sets it to TRANS_NONE or TRANS_ROT270.
    */
   public int rotation;
   private Graphics bufferGraphics;
   /**
    * Canvas position of the buffer's top-left corner, centred. It is negative on each axis where
    * the canvas is smaller than the laid-out buffer.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Each assignment makes a new Boolean, so the render loop's identity test against lastLandscape
    * notices every sizeChanged call that matched the expected sizes.
    */
   private volatile Boolean landscape;
   /**
    * Starts null, so the first visible frame always differs from landscape and redoes the layout.
    */
   private Boolean lastLandscape;

   // Game state: 0 = loading dots, 1 = screens and transitions, 3 = world drawn straight to the canvas
   public int state = 1;
   /**
    * -1 means no request is waiting. Any other value is copied into state by the render loop.
    */
   private volatile int pendingState  = -1;
   private final Object stateLock = new Object();
   public volatile GameScreenBase activeScreen;

   // Time tracking
   long animStartTime;

   // Flags
   boolean dirty;
   public Command okCommand;

   public TextBox textBox;

   // Spinner animation - the | / - \ you see during loading
   private final static String[] spinnerFrames = { "-", "\\", "|", "/" };
   /**
    * Minimum milliseconds between frames, about 33 frames a second.
    */
   private int frameDelay = 30;

   // Loading dots animation config
   private final int[] dotColors =
   {
      0xF8F8F8, 0xD8D8D8, 0xBABABA, 0x9B9B9B,
      0x7C7C7C, 0x5E5E5E, 0x3F3F3F, 0x000000
   };
   private int dotIndex;
   private long nextDotTime;

   // Dot pattern drawn over the background
   private static int[] dotPattern;
   private static int patternSize;

   private Object transitionLock = new Object();
   /**
    * Only the render thread assigns currentTransition. Other threads set pendingTransition through
    * setTransition and wait until the two match.
    */
   volatile Dialog currentTransition;
   public volatile Dialog pendingTransition;
   /**
    * True when the render thread started the screen itself as a transition began, so it also stops
    * the screen when the transition is cleared.
    */
   boolean transitionStarted;
   public Image   transitionImage;
   public final static Dialog EMPTY_TRANSITION = Dialog.create(null, 0, 0, 0, null, null, 0);

   // Key repeat
   private Object inputLock = new Object();
   /**
    * 0 means no key is being held. Otherwise it is the time of the press or of the last repeat;
    * holdDelay is 750 ms before the first repeat and 90 ms after it.
    */
   private long pressStartTime = 0;
   private long holdDelay;
   private int pressedKey;

   // Touch input
   private boolean pointerDown;
   private int lastX;
   private int lastY;
   private int pointerX;
   private int pointerY;


   public GameCanvasView(GameMidlet midlet)
   {
      super(false);

      setFullScreenMode(true);

      controller = midlet;
      display = Display.getDisplay(midlet);

      // The arguments assign shortSide and longSide before any swap, so canvasWidth and
      // canvasHeight keep the real width and height while the two sides get sorted.
      this.setDimensions(shortSide = this.getWidth(), longSide = this.getHeight());

      // Sorts the two sides so sizeChanged can recognise either orientation of the same screen.
      if (shortSide > longSide)
      {
         int temp = shortSide;
         shortSide = longSide;
         longSide = temp;
         landscape = new Boolean(true);
      }
      else
         landscape = new Boolean(false);

      // The buffer keeps this logical size on every device; applyLayout only moves and rotates
      // where it lands.
      backBuffer = Image.createImage(240, 400); // Get the backbuffer, store its graphics

      bufferGraphics = backBuffer.getGraphics();

      // Set the clipping region to fill the back buffer
      bufferGraphics.setClip(0, 0, 240, 400);

      paused = true;

      // The thread starts last, after every field run() needs has been set.
      new Thread(this).start();  // Get things started
   }


   /**
    * Rotation is chosen first, and the centring offsets come from it. A 360x640 canvas gets no
    * rotation and offsets 60,120. A 320x240 canvas is wider than tall and under 240x400, so it
    * gets TRANS_ROT270 with offsets (320-400)>>1 = -40 and (240-240)>>1 = 0.
    */
   private void applyLayout(Graphics graphics)
   {
      if (240 <= canvasWidth && 400 <= canvasHeight)
      {
         rotation = Sprite.TRANS_NONE;
      }
      else if (canvasWidth <= canvasHeight)
      {
         rotation = Sprite.TRANS_NONE;
      }
      else
      {
         rotation = Sprite.TRANS_ROT270;
      }

      offsetX = (canvasWidth - 240) >> 1;
      offsetY = (canvasHeight - 400) >> 1;

      if (rotation != Sprite.TRANS_NONE)
      {
         offsetX = (canvasWidth - 400) >> 1;
         offsetY = (canvasHeight - 240) >> 1;
      }

      // Reset the translation (as we assume that it might have been touched)
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

      // Clear the canvas and set the clip to fill it completely
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      // Clears the whole canvas to black, so the bars outside the buffer area stay black.
      graphics.setColor(0);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);

      // Apply the layout clip
      if (rotation != Sprite.TRANS_NONE)
      {
         graphics.setClip(offsetX, offsetY, 400, 240);
         return;
      }

      graphics.setClip(offsetX, offsetY, 240, 400);
   }

   private final void setDimensions(int width, int height)
   {
      canvasWidth = width;
      canvasHeight = height;
   }

   /**
    * Only a size equal to the start-up size, in either orientation, changes landscape. For a
    * screen started at 240x320, a change to 320x240 sets landscape true, while any other size is
    * ignored.
    */
   public final void sizeChanged(int newWidth, int newHeight)
   {
      boolean properRotation = newWidth == longSide && newHeight == shortSide;

      if ((newWidth == shortSide && newHeight == longSide) || properRotation)
      { // Window is being changed
         landscape = new Boolean(properRotation);
      }
   }

   /**
    * Blocks the caller until the render loop applies the state and notifies. It must not be called
    * on the render thread, and while the view is hidden the loop does not run, so the caller waits
    * until the view is shown again. An interrupt ends the wait silently.
    */
   public final void requestState(int newState)
   {
      synchronized (stateLock)
      {
         pendingState = newState;

         try
         {
            stateLock.wait();  // Wait until the render thread has applied the new state
         }
         catch (InterruptedException ie)
         {
         }
      }
   }

   public final void stopGame()
   {
      if (activeScreen != null && dirty)
      {
         activeScreen.stop();
      }

      // Reset the dirty flag and make sure we get our request heard
      dirty = false;
      // Blocks until the render thread has switched to state 1.
      requestState(1);
   }

   public final void commandAction(Command c, Displayable s)
   {
      // Command and displayable travel together as event 16, to be handled on the controller's
      // side.
      controller.postEvent(16, new Object[]{c, s});
   }


   /**
    * Methods for when the view becomes hidden or visible
    */

   public final void showNotify()
   {
      if (!visible)
      {
         visible = true;

         // Drops any held-key record, so no stale repeat fires after returning.
         synchronized (inputLock)
         {
            pressStartTime = 0;
         }

         // Wakes the render thread parked in run() while the view was hidden.
         synchronized (this)
         {
            notifyAll();
         }
      }
   }

   public final void hideNotify()
   {
      // The render loop sees this at the top of its next frame or after its sleep, and drops into
      // its hidden wait.
      visible = false;

      synchronized (inputLock)
      {
         if (pressStartTime > 0)
         {
            pressStartTime = 0;
         }
      }
   }


   /**
    * Runs until an Exception escapes. Each pass of the outer loop lays out the canvas, renders
    * frames while visible, and then parks until shown again.
    */
   public final void run()
   {
      long time, lastTime = GameMidlet.currentTime();

      try
      {
         for (;;)
         {
            // Fetched again every time the thread wakes, then cleared and clipped by applyLayout.
            Graphics graphics = getGraphics();

            /**
             * clear our graphics and set
             * the offsets properly
             */
            applyLayout(graphics);

            /** LOOP WHILE WE'RE ACTIVE */
            while (visible)
            {
               time = GameMidlet.currentTime();

               int delay = frameDelay;

               // Sleeps only for the part of the delay not yet used. With delay 30 and 12 ms
               // elapsed it sleeps 18. If the clock went backwards or the frame already took 30 ms
               // or more, the frame runs at once.
               if (0 <= time - lastTime && time - lastTime < delay)
               {
                  try
                  {
                     Thread.sleep(delay - (time - lastTime));
                  }
                  catch (InterruptedException te)
                  {
                  }

                  time = GameMidlet.currentTime();
                  lastTime = time;

                  if (!visible) break;  // Could have gone invisible in multitasking OS
               }
               else
               {
                  lastTime = time;
               }

               // One play-time sample drives every animation in this frame.
               long playTime = controller.getPlayTime();

               // A local copy, so the whole frame works with one screen even if another thread
               // replaces activeScreen.
               GameScreenBase tmpScreen = activeScreen;

               /** RENDER INTO THE BUFFER */

               switch (state)
               {
                  case 0:
                     /** Spinning loading dots, once their start time has come */
                     if (playTime >= animStartTime)
                     {
                        // The ring advances one step every 150 ms of play time, wrapping dotIndex
                        // back into 0..7.
                        if (playTime >= nextDotTime)
                        {
                           nextDotTime = playTime + 150;
                           dotIndex++;

                           if (dotIndex >= 8)
                           {
                              dotIndex %= 8;
                           }
                        }

                        // Moves the origin to (120,379) so the eight 7x7 dots can sit around it
                        // with small offsets, and undoes the move afterwards.
                        bufferGraphics.translate(120, 379);
                        bufferGraphics.setColor(dotColors[(dotIndex + 1) % 8]);
                        bufferGraphics.fillRoundRect(0, -10, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 2) % 8]);
                        bufferGraphics.fillRoundRect(7, -7, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 3) % 8]);
                        bufferGraphics.fillRoundRect(10, 0, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 4) % 8]);
                        bufferGraphics.fillRoundRect(7, 7, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 5) % 8]);
                        bufferGraphics.fillRoundRect(0, 10, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 6) % 8]);
                        bufferGraphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 7) % 8]);
                        bufferGraphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
                        bufferGraphics.setColor(dotColors[(dotIndex + 8) % 8]);
                        bufferGraphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
                        bufferGraphics.translate(-120, -379);
                     }

                     break;

                  // Within state 1 the controller's own state picks what is drawn: 1 shows the
                  // loading text, 2 runs the fade, and anything else draws the transition or the
                  // screen.
                  case 1:


                     switch (controller.state)
                     {
                        case 1:
                        {
                           /** //////////////////////////////////////// */
                           /** A. LOADING TEXT WITH SPINNER */
                           /** //////////////////////////////////////// */
                           /** draw background */
                           bufferGraphics.setColor(0x0);
                           bufferGraphics.fillRect(0,0,240,400);
                           bufferGraphics.setColor(0xFFFFFF);

                           bufferGraphics.drawString(
                              "Please wait, loading",
                              240/2,400/2-20,
                              Graphics.BASELINE| Graphics.HCENTER);
                           // The frame follows controller.pendingTasks mod 4, so the spinner only
                           // moves when that count changes, not with time.
                           bufferGraphics.drawString(
                              spinnerFrames[controller.pendingTasks%4],
                              240/2,400/2,
                              Graphics.BASELINE| Graphics.HCENTER);

                           break;
                        }

                        case 2:
                        {
                           /** //////////////////////////////////////// */
                           /** A.2 FADE THE SLIDE IN AND OUT */
                           /** //////////////////////////////////////// */
                           GameMidlet midlet = controller;

                           // Clears the buffer at the two ends of the fade range.
                           if (midlet.fadeStep == 0 || midlet.fadeStep == 50)
                           {
                              bufferGraphics.setColor(0);
                              bufferGraphics.fillRect(0, 0, 240, 400);
                           }

                           // fadeStep goes up by one each frame. From the frame that brings it to
                           // 50 onward, every frame notifies waiters on fadeImage and leaves the
                           // switch without drawing.
                           if (++midlet.fadeStep >= 50)
                           {
                              // Fade finished, wake whoever waits on the slide
                              synchronized (midlet.fadeImage)
                              {
                                 midlet.fadeImage.notifyAll();
                                 break;
                              }
                           }

                           // Steps 0 and 50 use the last curve entry and step 25 uses the first,
                           // so the overlay runs back and forth through the curve. The entry is
                           // scaled by 255/1024 into the top byte: an entry of 512 gives 127, so
                           // every pixel becomes 0x7F000000, black at about half opacity.
                           int alpha = (midlet.fadeCurve[Math.abs(midlet.fadeStep - 25) * (midlet.fadeCurve.length - 1) / 25]
                              * 255 / 1024) << 24;

                           // Refills the overlay only when the alpha differs from its first pixel,
                           // so unchanged frames skip the loop.
                           if (alpha != midlet.fadePixels[0])
                           {
                              for (int i = 0; i < midlet.fadePixels.length; i++)
                              {
                                 midlet.fadePixels[i] = alpha;
                              }
                           }

                           bufferGraphics.drawImage(midlet.fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                           // Covers the 240x400 buffer with overlay tiles. fadeTileWidth and
                           // fadeTileHeight must be positive or these loops never end.
                           for (int x = 0; x < 240; x += midlet.fadeTileWidth)
                           {
                              for (int y = 0; y < 400; y += midlet.fadeTileHeight)
                              {
                                 WidgetRow.drawPixels(
                                    bufferGraphics,
                                    midlet.fadePixels,
                                    0,
                                    midlet.fadeTileWidth,
                                    x, y,
                                    midlet.fadeTileWidth, midlet.fadeTileHeight,
                                    true);
                              }
                           }

                           break;
                        }


                        // An active transition hides the screen. Only one of the two is rendered
                        // each frame.
                        default:
                        /** //////////////////////////////////// */
                        /** B. UPDATE SCREEN TRANSITION */
                        /** //////////////////////////////////// */

                        /** Render the transition screen. */
                           if (currentTransition != null)
                              currentTransition.render(playTime, bufferGraphics);

                           else
                           {
                              /** Otherwise render our screen. */
                              if (tmpScreen != null)
                                 tmpScreen.render(playTime, bufferGraphics);
                           }

                           break;
                     } /** end of switch (controller state) */

                     break;

                  case 3:
                  {
                     /** The world paints straight onto the canvas, keeping our clip and translation */
                     ControlHandler world = controller.world;

                     // Nothing is painted while the world is not running.
                     if (world.running)
                     {
                        try
                        {
                           // Saves the canvas clip and translation in world.savedClip, because the
                           // world paints with its own translation and clip at full canvas size.
                           world.savedClip[0] = graphics.getClipX();
                           world.savedClip[1] = graphics.getClipY();
                           world.savedClip[2] = graphics.getClipWidth();
                           world.savedClip[3] = graphics.getClipHeight();
                           world.savedClip[4] = graphics.getTranslateX();
                           world.savedClip[5] = graphics.getTranslateY();

                           graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                           graphics.setClip(0, 0, world.owner.canvas.getWidth(), world.owner.canvas.getHeight());

                           world.source.paint(graphics);

                           // translate is relative, so moving by the saved value minus the current
                           // one restores the exact saved translation.
                           graphics.translate(world.savedClip[4] - graphics.getTranslateX(),
                              world.savedClip[5] - graphics.getTranslateY());
                           graphics.setClip(world.savedClip[0], world.savedClip[1], world.savedClip[2], world.savedClip[3]);
                        }
                        catch (Throwable t) {}
                     }

                     break;
                  }

                  default:
                     break;
               }

               /**
                * DRAW OUR BACKBUFFER TO SCREEN
                */

               if (state != 3)
               {
                  // Copies the buffer with the layout's rotation and offsets. In state 3 the world
                  // has already painted the canvas, so the buffer is not copied.
                  graphics.drawRegion
                     (
                        backBuffer,
                        0, 0,
                        240, 400,
                        rotation,
                        offsetX, offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
               }

               flushGraphics();

               /**
                * LIGHTS
                */

               try
               {
                  // Keeps the backlight on every frame. Any error from this device-specific call
                  // is ignored so the loop goes on.
                  DeviceControl.setLights(0,100);
               }
               catch (Throwable t) {}


               /**
                * INPUT HANDLING (key repeat)
               */

               if (pressStartTime > 0 && time - pressStartTime >= holdDelay)
               {
                  // Checked once without the lock so most frames never lock, and again under it
                  // because a key release can clear the press in between. A key pressed at 1000
                  // repeats, as key event 2, at about 1750, 1840, 1930 and so on, limited by the
                  // frame timing.
                  synchronized (inputLock)
                  {
                     if (pressStartTime > 0 && time - pressStartTime >= holdDelay)
                     {
                        if (!(paused || !isShown()))
                        {
                           controller.postKey(2, pressedKey);

                           // Counts the next repeat from now, at the shorter 90 ms interval.
                           pressStartTime = time;
                           holdDelay = 90;
                        }
                     }
                  }
               }

               /**
                * STATE CHANGES HANDLER
                */

               if (pendingState != -1)
               {
                  // Same check-then-lock pattern as the key repeat above.
                  synchronized (stateLock)
                  {
                     if (pendingState != -1)
                     {
                        // State change
                        if (state == 3 && pendingState == 1 && (tmpScreen != null))
                        {
                           // Draw this badboy once so we don't have an empty backbuffer
                           tmpScreen.active = true;
                           // The buffer is not updated during state 3, so on the way back to state
                           // 1 the screen is drawn into it once. If a transition is active, the
                           // dot pattern is laid over that frame and the transition is marked
                           // visible.
                           tmpScreen.render(playTime, bufferGraphics);

                           if (currentTransition != null)
                           {
                              drawBackgroundImage(bufferGraphics);
                           }

                           if (currentTransition != null)
                           {
                              currentTransition.visible = true;
                           }
                        }

                        state = pendingState;
                        pendingState = -1;

                        // Every state except 0 announces itself to the controller with event 17.
                        if (state != 0)
                        {
                           controller.postEvent(17, Screen.SHOWN_MESSAGE);
                        }

                        // Releases the thread blocked in requestState.
                        stateLock.notifyAll();
                     }
                  }
               } // end of check for change in state

               /**
                * TRANSITION HANDLING
                */

               if (currentTransition != pendingTransition)
               {
                  synchronized (transitionLock)
                  {
                     if (currentTransition != pendingTransition)
                     {
                        // Three cases. A null pending transition means the transition ends, and
                        // the screen is stopped if this loop started it. A new transition over a
                        // running one re-renders the screen first. A first transition starts the
                        // screen if it was not already started and records that it did.
                        if (tmpScreen != null)
                        {
                           if (pendingTransition == null)
                           {
                              tmpScreen.active = true;
                              if (transitionStarted)
                              {
                                 tmpScreen.stop();
                              }
                           }
                           else if (currentTransition != null)
                           {
                              // We're occuring in the middle of an overlapping transition
                              tmpScreen.active = true;
                              tmpScreen.render(controller.getPlayTime(), bufferGraphics);
                           }
                           else
                           {
                              // We're beginning the transition process

                              if (transitionStarted = !tmpScreen.isStarted())
                                 tmpScreen.start();
                           }
                        }

                        // Darkens the frame under the dialog with the dot pattern before the
                        // dialog frame is captured.
                        drawBackgroundImage(bufferGraphics);

                        if (pendingTransition != null)
                        {
                           // The previous image is passed in and the returned one is kept for the
                           // new transition.
                           transitionImage = Dialog.renderFrame(pendingTransition, transitionImage);
                        }
                        else
                        {
                           // With no transition left, the image is dropped and a collection is
                           // requested to reclaim its memory.
                           transitionImage = null;

                           // Free the transition image
                           System.gc();
                        }

                        currentTransition = pendingTransition;

                        if (currentTransition != null)
                        {
                           // Each new transition is announced with event 17, as a state change is.
                           controller.postEvent(17, Screen.SHOWN_MESSAGE);
                        }

                        // Releases the thread blocked in setTransition.
                        transitionLock.notifyAll();
                     }
                  }
               } // end of check for changed transition

               /**
                * SCREEN ROTATION
                * Handles the changing of orientation
                */

               Boolean newLandscape = landscape;
               // Compares references, not values; each sizeChanged match assigns a new Boolean, so
               // it counts as a change here.
               if (lastLandscape != newLandscape)
               {
                  lastLandscape = newLandscape;

                  /** reset width and height */
                  if (newLandscape.booleanValue())
                  {
                     // Swaps the stored dimensions to the new orientation before applyLayout
                     // recomputes rotation and offsets.
                     setDimensions(longSide, shortSide);
                  }
                  else
                  {
                     setDimensions(shortSide, longSide);
                  }

                  /** clear our graphics and set the offsets properly */
                  applyLayout(graphics);
               }


               Thread.yield();
            }

            /** SCREEN SLEEP - let the JVM do what it needs to do */
            GameScreenBase sleepingScreen;
            // While hidden, an active screen that is not yet started gets started. After waking,
            // it is stopped again only if this code started it and it is still the active screen.
            boolean wasStarted = false;

            if ((sleepingScreen = this.activeScreen) != null)
            {
               if (wasStarted = sleepingScreen.isStarted())
               {
                  // already started
               }
               else
               {
                  sleepingScreen.start();
               }
            }

            synchronized (this)
            {
               try
               {
                  // Checked inside the same monitor showNotify uses to notify. If visible was set
                  // first, the wait is skipped, and otherwise the notify can only arrive once wait
                  // has released the monitor, so no wake-up is lost.
                  if (!visible)
                  {
                     wait();
                  }
               }
               catch (InterruptedException ie)
               {
               }
            }

            if (!wasStarted && sleepingScreen != null && sleepingScreen == this.activeScreen)
            {
               sleepingScreen.stop();
            }
         }
      }
      catch (Exception e)
      {
         // Any Exception ends the render thread, and nothing is drawn after that.
         return;
      }
   }


   /** Helper for the background */
   public  static void drawBackgroundImage(Graphics g)
   {
      // Built on the first call. 125 * 240 / 1000 = 30, already a multiple of three, so the tile
      // is 30x30.
      if (dotPattern == null)
      {
         // figure out pattern size

         patternSize = (125* Math.min(240, 400)) / 1000;

         // size must be divisible by three

         while ((patternSize % 3) != 0)
         {
            patternSize++;
         }

         dotPattern = new int[patternSize*patternSize];

         for (int i = 0, y = 0; y < patternSize; y++)
         {
            for (int x = 0; x < patternSize; x++)
            {
               // Each pixel where x + y is a multiple of three is opaque black and every other
               // pixel is transparent, giving diagonal lines of dots that repeat without a seam,
               // because 30 divides by three.
               dotPattern[i++] =  ((y+x) % 3) == 0 ? (0xFF << 24) : 0;
            }
         }
      }

      int lineSize = patternSize;

      // 30-pixel tiles give 8 columns and 14 rows over 240x400; the last row reaches past the
      // 400-pixel edge.
      for (int x = 0; x < 240; x += lineSize)
      {
         for (int y = 0; y < 400; y += lineSize)
         {
            WidgetRow.drawPixels(
               g,
               dotPattern,
               0,
               lineSize,
               x,y,
               lineSize, lineSize,
               true);
         }
      }
   }



   /**
    *
    *
    * Transition handling
    */

   public final void setTransition(Dialog nextTransition)
   {
      // Blocks until the render thread takes the transition and notifies; null ends the current
      // one. As with requestState, calling it on the render thread or while hidden keeps the
      // caller waiting.
      synchronized (transitionLock)
      {
         pendingTransition = nextTransition;

         try
         {
            transitionLock.wait();  // Wait until the render thread has taken the transition
         }
         catch (InterruptedException ie)
         {
         }
      }
   }


   public final boolean isTransitioning()
   {
      return currentTransition != null;
   }


   /**
    *
    *
    * Input listeners, pass to game thread if not paused from in-phone menu
    */

   public final void keyPressed(int key)
   {
      // In state 3 the key is mapped by controller.mapKey, and results -1 to -7 become codes 64 to
      // 70; everything else becomes -1, which is still handed to a running world.
      if (state == 3)
      {
         ControlHandler world = controller.world;
         int code;

         switch (controller.mapKey(key))
         {
            case -7: code = 70; break;
            case -6: code = 69; break;
            case -5: code = 68; break;
            case -4: code = 67; break;
            case -3: code = 66; break;
            case -2: code = 65; break;
            case -1: code = 64; break;
            default: code = -1; break;
         }

         if (world.running)
         {
            try
            {
               world.source.handleKey(code);
            }
            catch (Throwable t) {}
         }
      }
      else
      {
         // Outside state 3 a press is posted as key event 0, and the press is recorded for
         // repeating.
         if (!(paused || !isShown()))
         {
            synchronized (inputLock)
            {
               // Only the first held key is tracked for repeat; a second press while one is held
               // leaves the record alone.
               if (pressStartTime == 0)
               {
                  pressStartTime = GameMidlet.currentTime();
                  holdDelay = 750;
                  pressedKey = key;
               }
            }
            controller.postKey(0, key);
         }
      }
   }


   public final void keyReleased(int key)
   {
      if (state == 3)
      {
         ControlHandler world = controller.world;

         // The mapped value is not used here.
         controller.mapKey(key);

         if (world.running)
         {
            try
            {
               MainController.reset();
            }
            catch (Throwable t) {}
         }

      }
      else
      {
         // Any release clears the repeat, even for a different key than the one being repeated.
         synchronized (inputLock)
         {
            if (pressStartTime > 0)
            {
               pressStartTime = 0;
            }
         }

         if (!(paused || !isShown()))
         {
            // Posted as key event 1.
            controller.postKey(1, key);
         }
      }
   }

   public final void cancelKeyRepeat()
   {
      // Lets other code stop a repeat without a key release, for example when focus moves.
      synchronized (inputLock)
      {
         if (pressStartTime > 0)
         {
            pressStartTime = 0;
         }
      }
   }

   public final void pointerPressed(int x, int y)
   {
      if (state == 3)
      {
         ControlHandler world = controller.world;

         if (world.running)
         {
            try
            {
               world.source.handlePress(x,y);
            }
            catch (Throwable t) {}
         }
      }
      else
      {
         // Undoes the layout: subtracts the offsets, then reverses the rotation. With TRANS_ROT270
         // on a 320x240 canvas (offsets -40, 0), a touch at (100,120) becomes (140,120) and then
         // buffer point (120,140).
         x -= offsetX;
         y -= offsetY;

         switch (rotation)
         {
            case Sprite.TRANS_ROT90:
               int temp = y;
               y = 400 - x;
               x = temp;
               break;

            case Sprite.TRANS_ROT270:
               temp = x;
               x = 240 - y;
               y = temp;
               break;
         }

         pointerX = x;
         pointerY = y;

         // Only points inside the 240x400 buffer start a press.
         if (!(x < 0 || x >= 240 || y < 0 || y >= 400))
         {
            lastX = x;
            lastY = y;

            // A press while still down first releases the earlier one
            if (pointerDown && !paused && isShown())
            {
               // Posted as pointer event 2 for the earlier press, before event 0 for this one.
               controller.postPointer(2, x, y);
            }

            pointerDown = true;

            if (!paused && isShown())
            {
               controller.postPointer(0, x, y);
            }
         }
         else
         {
            // Marks a press outside the buffer, so the drags and release that follow are ignored
            // until the next in-range press.
            lastX = Integer.MIN_VALUE;
         }
      }
   }

   public final void pointerDragged(int x, int y)
   {
      if (state == 3)
      {

         ControlHandler world = controller.world;

         if (world.running)
         {
            try
            {
               world.source.handleDrag(x,y);
            }
            catch (Throwable t) {}
         }
      }
      else
      {
         if (lastX == Integer.MIN_VALUE)
         {
            return;
         }

         x -= offsetX;
         y -= offsetY;

         switch (rotation)
         {
            case Sprite.TRANS_ROT90:
               int temp = y;
               y = 400 - x;
               x = temp;
               break;

            case Sprite.TRANS_ROT270:
               temp = x;
               x = 240 - y;
               y = temp;
               break;
         }


         // Ignore if we havn't moved far enough to consider it as an event
         if ((x - pointerX) * (x - pointerX) + (y - pointerY) * (y - pointerY) < 25)
         {
            return;
         }

         // The reference point moves only when a drag passes the threshold, so small moves build
         // up until they reach five pixels.
         pointerX = x;
         pointerY = y;

         // A coordinate that left the buffer is held at its last in-range value, one axis at a
         // time, so posted drags stay inside 0..239 and 0..399.
         if (x < 0 || x >= 240)
         {
            x = lastX;
         }
         else
         {
            lastX = x;
         }

         if (y < 0 || y >= 400)
         {
            y = lastY;
         }
         else
         {
            lastY = y;
         }

         if (!paused && isShown() && pointerDown)
         {
            // Posted as pointer event 1, only between a posted press and its release.
            controller.postPointer(1, x, y);
         }
      }
   }


   public final void pointerReleased(int x, int y)
   {
      if (state == 3)
      {
         ControlHandler world = controller.world;

         if (world.running)
         {
            try
            {
               world.source.handleRelease(x,y);
            }
            catch (Throwable t) {}
         }
      }
      else
      {
         if (lastX == Integer.MIN_VALUE)
         {
            return;
         }

         x -= offsetX;
         y -= offsetY;

         switch (rotation)
         {
            case Sprite.TRANS_ROT90:
               int temp = y;
               y = 400 - x;
               x = temp;
               break;

            case Sprite.TRANS_ROT270:
               temp = x;
               x = 240 - y;
               y = temp;
               break;
         }

         // Posts pointer event 2 only when a press is open. The release point is not clamped, so
         // it may fall outside the buffer.
         if (pointerDown)
         {
            pointerDown = false;

            if (!paused && isShown())
            {
               controller.postPointer(2, x, y);
            }
         }

      }
   } // end of pointerReleased

}
