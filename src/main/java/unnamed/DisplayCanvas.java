/*
 * Full-screen MIDP canvas that draws an ARGB frame buffer and forwards key, pointer, resize and
 * menu events to a message queue. It also hosts two text boxes for text entry. showTextInput
 * switches the display to a text box and stores the result target. commandAction then returns to
 * the canvas through activate and sends the entered string only on Done. Hiding and showing the
 * canvas pause and resume the lifecycle's active object, and the decode methods turn encoded image
 * bytes into pixels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DisplayCanvas extends Canvas
   implements ImageDecoder, CommandListener
{
   /**
    * Menu command types indexed by the bytes given to setMenuCommands: 0 is SCREEN and 1 is BACK;
    * any other index throws ArrayIndexOutOfBoundsException.
    */
   private static final int[] commandTypes =
   {
      Command.SCREEN, Command.BACK
   };

   private final Session session;
   private final Display display;
   private long lastActionTime = 0L;
   private final ErrorReporter errorReporter;
   private Command[] menuCommands = null;
   private final Command cancelCommand =
      new Command("Cancel", Command.CANCEL, 2);
   private final Command doneCommand =
      new Command("Done", Command.OK, 1);
   private final TextBox shortTextBox =
      new TextBox("", "", 200, TextField.ANY);
   private final TextBox longTextBox =
      new TextBox("", "", 200, TextField.SENSITIVE);
   private final Lifecycle lifecycle;
   /**
    * Set by showTextInput; commandAction ignores text-box commands while this is null.
    */
   private ResultTarget pendingTarget = null;
   private final MessageQueue inputController;
   private FrameBuffer frameBuffer;

   public DisplayCanvas(MessageQueue inputController, 
      ErrorReporter errorReporter, Lifecycle lifecycle, Display display, 
      Session session)
   {
      this.session = session;
      this.errorReporter = errorReporter;
      this.inputController = inputController;
      this.lifecycle = lifecycle;
      this.display = display;

      shortTextBox.addCommand(cancelCommand);
      shortTextBox.addCommand(doneCommand);
      shortTextBox.setCommandListener(this);

      longTextBox.addCommand(cancelCommand);
      longTextBox.addCommand(doneCommand);
      longTextBox.setCommandListener(this);

      setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable)
   {
      // Command.equals is identity here, so only the canvas's own Cancel and Done objects match;
      // menu commands come from the canvas itself.
      if(
         ((displayable == shortTextBox) || (displayable == longTextBox)) && 
            (pendingTarget != null))
      {
         final boolean isDone = command.equals(doneCommand);
         final boolean isCancel = command.equals(cancelCommand);

         if(isDone || isCancel)
         {
            // Time of leaving the text box, checked in sizeChanged.
            lastActionTime = System.currentTimeMillis();

            // Leaving the text box makes the canvas current again in full-screen mode, which can
            // trigger sizeChanged; lastActionTime is set first so that call sees the fresh time.
            activate();
            frameBuffer.setDirty(true);
            
            if(isDone)
            {
               inputController.sendText(pendingTarget, 
                  ((TextBox)displayable).getString());
            }
         }
      }
      else if(menuCommands != null)
      {
         int i = menuCommands.length;

         // Each menu command is a distinct object, so at most one index matches and is sent as the
         // menu choice.
         while(--i >= 0)
         {
            if(command.equals(menuCommands[i]))
            {
               inputController.menuCommand(i);
            }
         }
      }
   }

   public final boolean decodeRgb(byte[] data, int length, int width, 
      int x, int y, int height, int[] rgb)
   {
      try
      {
         // Any exception from decoding, such as undecodable bytes, is logged under code 58 and
         // reported as false instead of propagating.
         return decodeImage(data, length, width, x, y, height, rgb);
      }
      catch(Exception e)
      {
         errorReporter.logError((short) 58, null, e);
         return false;
      }
   }

   public final void showTextInput(String text, String title, ResultTarget target, 
      boolean allowMultiLine, int maxLength)
   {
      final TextBox box = allowMultiLine ? longTextBox : shortTextBox;
      // Clamps the requested length, e.g. 3000 gives 2500, 0 or -5 gives the default 200, and 150
      // stays 150.
      final int wantedMaxLength =
         (maxLength > 2500) 
         ? 2500 
         : (
            (maxLength > 0) 
            ? maxLength 
            : 200);
      // Truncates the initial text to the limit, because TextBox.setString rejects text longer
      // than the box's maximum size.
      final String wantedString =
         (text.length() > wantedMaxLength) 
         ? text.substring(0, wantedMaxLength) 
         : text;

      box.setMaxSize(wantedMaxLength);
      box.setString(wantedString);
      box.setTitle(title);

      pendingTarget = target;

      display.setCurrent(box);
   }

   public final void activate()
   {
      setFullScreenMode(true);

      display.setCurrent(this);
   }

   /**
    * Decodes the image and copies the given region of its pixels into pixels.
    */
   public final boolean decodeImage(byte[] imageData, int length, int width, 
      int x, int y, int height, int[] pixels)
   {
      Image image;

      if(
         (image = Image.createImage(imageData, 0, length)) == null)
      {
         errorReporter.logCode((short) 2, (short) 58);

         return false;
      }

      // Reads a width-by-height region starting at (x, y) with scanline width, so pixels must hold
      // at least width * height entries.
      image.getRGB(pixels, 0, width, x, y, width, height);

      return true;
   }

   public final void hideNotify()
   {
      session.canvasHidden();

      if(lifecycle.getActive() != null)
      {
         lifecycle.getActive().pause();
      }
   }

   public final void flushFrame()
   {
      repaint();
      // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
      // this returns.
      serviceRepaints();
   }

   /**
    * Replaces the menu commands; each entry of types indexes the command type table.
    */
   public final void setMenuCommands(String[] commands, byte[] types)
   {
      // Remove old menu commands.
      if(menuCommands != null)
      {
         // Old commands must be removed from the canvas before new ones are added, or both sets
         // would stay in the menu.
         for(int i = 0; i < menuCommands.length; i++)
         {
            removeCommand(menuCommands[i]);
         }
      }

      if((commands != null) && (commands.length > 0))
      {
         menuCommands = new Command[commands.length];

         for(int i = 0; i < commands.length; i++)
         {
            final Command command =
               new Command(commands[i], commandTypes[types[i]], 1);

            menuCommands[i] = command;

            addCommand(command);
         }
      }
   }

   /**
    * Ignores the title, so the canvas never shows one.
    */
   public final void setTitle(String title)
   {
   }

   public final void setFrameBuffer(FrameBuffer buffer)
   {
      frameBuffer = buffer;
   }

   public final void showNotify()
   {
      if(lifecycle.getActive() != null)
      {
         lifecycle.getActive().resume();
      }
   }

   protected final void keyPressed(final int code)
   {
      try
      {
         inputController.keyPressed(code);
      }
      catch(Throwable e)
      {
         // Any Throwable from the queue is discarded so it never reaches the platform's event
         // thread; the other input handlers do the same.
         ;
      }
   }

   protected final void keyReleased(int keyCode)
   {
      try
      {
         inputController.keyReleased();
      }
      catch(Throwable e)
      {
         ;
      }
   }

   protected final void keyRepeated(int keyCode)
   {
      try
      {
         inputController.keyRepeated(keyCode);
      }
      catch(Throwable e)
      {
         ;
      }
   }

   protected final void paint(Graphics graphics)
   {
      int[] pixels;

      if(
         (frameBuffer != null) && 
            ((pixels = frameBuffer.getPixels()) != null))
      {
         final int width = getWidth();
         final int height = getHeight();

         // Draws only when the buffer matches the canvas area (a 240x320 canvas needs 76800
         // pixels); otherwise, e.g. right after a resize, the previous contents stay.
         if(frameBuffer.getPixelCount() == width * height)
         {
            graphics.setClip(0, 0, width, height);
            graphics.drawLine(0, 0, width, height);
            graphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);
         }
      }
   }

   protected final void pointerDragged(final int mouseX, final int mouseY)
   {
      try
      {
         inputController.pointerDragged(mouseX, mouseY);
      }
      catch(Throwable e)
      {
         ;
      }
   }

   protected final void pointerPressed(final int mouseX, final int mouseY)
   {
      try
      {
         inputController.pointerPressed(mouseX, mouseY);
      }
      catch(Throwable e)
      {
         ;
      }
   }

   protected final void pointerReleased(int mouseX, int mouseY)
   {
      try
      {
         inputController.pointerReleased(mouseX, mouseY);
      }
      catch(Throwable e)
      {
         ;
      }
   }

   protected final void sizeChanged(int width, int height)
   {
      // Reports whether more than a second has passed since leaving the text box.
      if(frameBuffer.needsResize())
      {
         frameBuffer.clearResize();
         // Passes true only if more than 1000 ms have passed since the text box was left;
         // lastActionTime starts at 0, so a resize before any text entry reports true.
         inputController.sizeChanged(
            (
               System.currentTimeMillis() - lastActionTime > 1000L) 
            ? true 
            : false);
      }
   }
}
