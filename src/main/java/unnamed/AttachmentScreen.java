package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen displaying an attachment.
 */
public final class AttachmentScreen extends CommandScreen implements CommandListener
{
	private Image image = null;
	
	private int scrollX = 0;
	private int scrollY = 0;
	
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private String attachmentName;
	private Displayable returnScreen;
	private byte [] imageData;
	
	/**
	 * Constructor
	 * @param p_name The attachment name, also used as the screen title.
	 * @param p_parent The parent screen.
	 */
	public AttachmentScreen(String p_name, Displayable p_parent)
	{
		// Key repeat lets a held direction key keep scrolling.
		setKeyRepeatEnabled(true);
        setTitle(p_name);
        // This constructor leaves imageData null. loadImage reads the file by this name only when
        // file connections are available.
        attachmentName = p_name;
        returnScreen = p_parent;	
	}
	
	
	/**
	 * Constructor
	 * @param p_title The title for the screen.
	 * @param p_data The image data for the attachment.
	 * @param p_parent The parent screen.
	 */
	public AttachmentScreen(String p_title, byte [] p_data, Displayable p_parent)
	{
		setKeyRepeatEnabled(true);
        setTitle(p_title);
        // This constructor leaves attachmentName null, so the image must come from these bytes.
        imageData = p_data;
        returnScreen = p_parent;
	}
	
	
	/**
	 * Load the image for the screen
	 * @return true if successful, false otherwise
	 */
	public boolean loadImage()
	{
		try
		{
			// With file connection support and no image bytes given, the image is read from the
			// file named attachmentName. Otherwise it is decoded from imageData.
			if(PlatformInfo.hasFileConnection && imageData == null)
			{
				byte [] data = FileUtil.readFile(attachmentName);
				image = Image.createImage(data, 0, data.length);
			}
			else
			{
				image = Image.createImage(imageData, 0, imageData.length);
			}
		}
		catch(IOException ioe)
		{
			// On failure the method returns before the Back command is added, so the screen gets
			// no command listener.
			showAlert("Cannot open the attachment");
			return false;
		}
		catch(OutOfMemoryError e)
		{
			showAlert("Not enough memory, please free some to continue");
			return false;
		}		

		// The Back command and its listener are attached only after the image decodes
		// successfully.
		addCommand(backCommand);
		setCommandListener(this);
		return true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see unnamed.CommandScreen#drawContent(javax.microedition.lcdui.Graphics)
	 */
	public void drawContent(Graphics p_g)
	{
		//Make things look normal.
		p_g.setColor(0xeefefe);
		// Clears only the content area before drawing the image over it.
		p_g.fillRect(0,0,getWidth(),getContentHeight());
		p_g.setColor(0);
		
		if (image != null)
		{
			// Negative offsets shift the image so the scroll position appears at the top-left
			// corner.
			try
			{
				//Draw the image
				p_g.drawImage(image, -scrollX, -scrollY, Graphics.TOP|Graphics.LEFT);
			}
			catch(OutOfMemoryError e)
			{
				// If drawing runs out of memory, the parent screen is shown first and then the
				// alert.
				Z7Socrates.setCurrent(returnScreen);
				
				showAlert("Not enough memory, please free some to continue");
				return;
			}

			// A scroll bar is drawn only when the image is taller than the content area.
			if (image.getHeight()>getContentHeight())
			{
				UiUtil.drawScrollBar(p_g, image.getHeight(), getContentHeight(), scrollY, 0, getContentHeight());
			}
			if (image.getWidth()>getWidth())
			{
				UiUtil.drawProgressBar(p_g, image.getWidth(), getWidth(), scrollX, 0, getContentHeight(), getContentHeight());
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see unnamed.CommandScreen#handleKey(int)
	 */
	protected boolean handleKey(int p_keyCode)
	{		
		switch (getGameAction(p_keyCode))
        {
            case LEFT:
            {
                if (scrollX>0)
                {
                    // The step is a third of the screen width, so a width of 240 scrolls 80 pixels
                    // per key press. The result is clamped at 0.
                    scrollX-=getWidth()/3;
                }
                if (scrollX<0)
                {
                    scrollX=0;
                }
                break;
            }

            case RIGHT:
            {
                // The step is followed by a clamp to the image width minus the screen width. For
                // an image 500 wide on a 240 wide screen, scrollX goes 80, 160, 240, then stops at
                // 260.
                if (image.getWidth()-getWidth()>scrollX)
                {
                    scrollX+=getWidth()/3;
                }
                if (scrollX>image.getWidth()-getWidth())
                {
                    scrollX=image.getWidth()-getWidth();
                }
                break;
            }

            case UP:
            {
                if (scrollY>0)
                {
                    // The step is a third of the content height, clamped at 0.
                    scrollY-=getContentHeight()/3;
                }
                if (scrollY<0)
                {
                    scrollY=0;
                }
                break;
            }

            case DOWN:
            {
                // The same stepping as RIGHT, clamped to the image height minus the content
                // height.
                if (image.getHeight()-getContentHeight()>scrollY)
                {
                    scrollY+=getContentHeight()/3;
                }
                if (scrollY>image.getHeight()-getContentHeight())
                {
                    scrollY=image.getHeight()-getContentHeight();
                }
                break;
            }

            // Returning false leaves the key for the caller to handle.
            default:
            {
                // Key is not a scroll direction
                return(false);
            }
        }		
		
		return(true);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command p_command, Displayable p_source)
	{
        // The image reference is dropped and a collection is requested before going back, to
        // release the decoded bitmap.
        if (p_command == backCommand)
        {

        	//Free the memory
        	if (image!=null)
        	{
        		image = null;
        		System.gc();
        	}
        	
            Z7Socrates.setCurrent(returnScreen);
        }
	}
}
