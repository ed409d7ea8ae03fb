/*
 * Provides a Canvas base for the app's screens. When PlatformInfo.flags[6] is set it draws its own
 * title bar, subtitle or progress row, soft-key labels and a numbered pop-up command menu;
 * otherwise it passes commands to the platform. Subclasses paint the body in drawContent and get
 * the keys the menu, soft keys and dialogs do not take through handleKey. Commands are split
 * between one primaryCommand slot and a priority-sorted commandMenu. Screens share a static stack
 * of InfoDialogs: the top dialog gets the keys and the soft-key labels, and paint draws it above
 * the soft-key row. The lock and input flags are static too, so they apply to every screen at
 * once.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandScreen extends Canvas implements ScreenView
{
    /**
     * keyPressed compares against these two codes. A screen's first press of -22, -21, -20, 21 or
     * 22 overwrites them, and because they are static the new values apply to every screen.
     */
    private static int    softLeftKey           = -7;
    private static int    softRightKey          = -6;
    /**
     * keyPressed treats a key as the menu key only when its code equals this value, and then asks
     * getMenuCommand for a command.
     */
    private static final int menuKeyCode = PlatformInfo.sonyEricsson ? -8 : 0;
    /**
     * isCancelKey matches only this code, and keyReleased relies on it to pick a navigation
     * command.
     */
    private static final int cancelKeyCode = PlatformInfo.sonyEricsson ? -11 : -8;
    private static int    fontSize              = 8;
    /**
     * All three fonts share face and size and differ only in style, so the clock, item-position
     * text and title line up on the same line height.
     */
    public static final Font   smallFont             = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
    public static final Font   underlinedFont        = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, fontSize);
    public static final Font   font                  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
    /**
     * Height of the soft-key row at the bottom of the canvas. getContentHeight subtracts it, and
     * paint places the row at getHeight() - lineHeight.
     */
    public static final int    lineHeight            = font.getHeight()+2;
    
    /**
     * keyRepeated replays held direction keys as presses only while this is true.
     */
    private boolean                        keyRepeatEnabled;
    private String                         title;
    private String                         subtitle;
    /**
     * When set, and its selected tab is this screen, command changes are forwarded to it as well,
     * and getContentHeight subtracts its tabBarHeight.
     */
    public TabScreen                       tabContainer;
    public boolean                         needsRelayout;
    private Image                          titleIcon;
    /**
     * -1 means no icon. Any other value is drawn with ImageUtil.drawIcon to the left of the title
     * and makes the title bar at least 16 pixels high.
     */
    private int                            titleIconIndex        = -1;
    /**
     * Only stored by setSelectedIndex and returned by getSelection.
     */
    private int                            selectedIndex         = -1;
    /**
     * In full-screen mode this is the command on the right-hand soft key (the left one on
     * oldSonyEricsson). addCommand keeps the eligible command with the lowest priority number
     * here.
     */
    private Command                        primaryCommand;
    /**
     * In full-screen mode this list stays sorted by ascending priority through
     * insertCommandSorted. Outside it, commands are appended in the order they are added.
     */
    private Vector                         commandMenu;
    /**
     * Commands listed here are drawn grey, skipped by the menu cursor and ignored when chosen by
     * digit key. They stay in the primary slot or the menu.
     */
    private Vector                         disabledCommands;
    /**
     * Static, so every screen shows and answers to the same dialogs. The last element is the top
     * dialog, and pushDialog never adds the same dialog twice.
     */
    private static Stack                   dialogStack           = new Stack();
    public CommandListener                 commandListener;
    /**
     * Static. Once it is true, paint skips drawContent while a menu is open, so the body is drawn
     * only once under the menu. Opening a menu and showNotify reset it.
     */
    public static boolean                  firstPaintDone;
    public boolean                         menuOpen;
    /**
     * Index into commandMenu of the highlighted row. The openers set it to -1 just before
     * advancing it to the first enabled row.
     */
    private int                            menuCursor;
    /**
     * Width of the widest menu row measured so far. insertCommandSorted only ever widens it.
     */
    private int                            menuWidth;
    /**
     * Y of the highlighted row, written during paint and shifted into content coordinates when a
     * title is set.
     */
    private int                            menuHighlightY;
    /**
     * -1 means unset for these four values. The progress row is drawn only when both progress
     * values are set.
     */
    private int                            progressTotal         = -1;
    private int                            progressValue         = -1;
    private int                            itemPosition          = -1;
    private int                            itemCount             = -1;
    /**
     * While true, paint fills the background, draws the splash image and skips drawContent on
     * every screen.
     */
    public static boolean                  showSplash            = true;
    /**
     * When true, the soft-key row background is still painted but no labels are drawn on it.
     */
    public static boolean                  softKeysHidden        = false;
    /**
     * While true, keyPressed and keyReleased return before doing any command handling.
     */
    private static boolean                 inputLocked           = false;
    /**
     * In full-screen mode a command's type decides whether it may take the primary slot. Its
     * priority orders the menu, and a lower number wins the slot.
     */
    public static final Command            cmdAbout              = new Command("About", Command.SCREEN, 9);
    public static final Command            cmdAccept             = new Command("Accept", Command.OK, 1);
    public static final Command            cmdAddBcc             = new Command("Add Bcc", Command.SCREEN, 6);
    public static final Command            cmdAddRecipients      = new Command("Add Recipients", Command.SCREEN, 1);
    public static final Command            cmdAgree              = new Command("Agree", Command.OK, 1);
    public static final Command            cmdBack               = new Command("Back", Command.BACK, 1);
    public static final Command            cmdDontDeliver        = new Command("Don't deliver", Command.SCREEN, 9);    
    public static final Command            cmdCall               = new Command("Call", Command.SCREEN, 5);
    public static final Command            cmdCancel             = new Command("Cancel", Command.CANCEL, 10);
    public static final Command            cmdCheckUpgrade       = new Command("Check For Upgrade", Command.SCREEN, 5);
    public static final Command            cmdClearAttachments   = new Command("Clear Attachment(s)", Command.SCREEN, 5);
    public static final Command            cmdClose              = new Command("Close", Command.BACK, 1);
    public static final Command            cmdCloseDialog        = new Command("Close", Command.SCREEN, 1);
    public static final Command            cmdContacts           = new Command("Contacts", Command.SCREEN, 4);    
    public static final Command            cmdDecline            = new Command("Decline", Command.CANCEL, 2);
    public static final Command            cmdDelete             = new Command("Delete", Command.SCREEN, 2);
    public static final Command            cmdDeleteItem         = new Command("Delete", Command.SCREEN, 1);
    public static final Command            cmdDeleteMarked       = new Command("Delete marked", Command.SCREEN, 2);
    public static final Command            cmdDone               = new Command("Done", Command.OK, 2);
    public static final Command            cmdMailTo					 = new Command("Mail To", Command.SCREEN, 3);
    public static final Command            cmdMinimize				 = new Command("Minimize", Command.SCREEN, 98);
    public static final Command            cmdExit               = new Command("Exit", Command.EXIT, 99);
    public static final Command            cmdForward            = new Command("Forward", Command.SCREEN, 10);
    public static final Command            cmdGeneralSettings    = new Command("General Settings", Command.SCREEN, 4);
    public static final Command            cmdHelp               = new Command("Help", Command.SCREEN, 14);
    public static final Command            cmdHide               = new Command("Hide", Command.SCREEN, 1);
    public static final Command            cmdInfo               = new Command("Info", Command.SCREEN, 3);
    public static final Command            cmdManageAccount      = new Command("Manage Account", Command.SCREEN, 2);
    public static final Command            cmdSelectMore         = new Command("Select more", Command.SCREEN, 10);
    public static final Command            cmdMarkRead           = new Command("Mark Read", Command.SCREEN, 8);
    public static final Command            cmdMoveTo             = new Command("Move to...", Command.SCREEN, 9);
    public static final Command            cmdMoveMarkedTo       = new Command("Move marked to...", Command.SCREEN, 1);
    public static final Command            cmdNext               = new Command("Next", Command.SCREEN, 3);
    public static final Command            cmdNextPage           = new Command("Next", Command.SCREEN, 11);
    public static final Command            cmdNo                 = new Command("No", Command.CANCEL, 2);
    public static final Command            cmdOk                 = new Command("Ok", Command.SCREEN, 2);
    public static final Command            cmdPlay               = new Command("Play", Command.SCREEN, 1);
    public static final Command            cmdStop               = new Command("Stop", Command.SCREEN, 1);
    public static final Command            cmdPrevious           = new Command("Previous", Command.SCREEN, 12);
    public static final Command            cmdRefresh            = new Command("Refresh Data", Command.SCREEN, 3);
    public static final Command            cmdReply              = new Command("Reply", Command.SCREEN, 4);
    /**
     * A separate object from cmdReply with the same label and priority. removeCommand and
     * isCommandActive compare commands by reference, so the two stay distinct there.
     */
    public static final Command            cmdReplyCopy              = new Command("Reply", Command.SCREEN, 4);
    public static final Command            cmdReplyAll           = new Command("Reply All", Command.SCREEN, 9);
    public static final Command            cmdSave               = new Command("Save", Command.SCREEN, 6);
    public static final Command            cmdSaveToPhone        = new Command("Save in phone", Command.SCREEN, 4);
    public static final Command            cmdAddToContacts      = new Command("Add to Contacts", Command.SCREEN, 13);
    public static final Command            cmdSearch             = new Command("Search", Command.SCREEN, 1);
    public static final Command            cmdSend               = new Command("Send", Command.SCREEN, 5);
    public static final Command            cmdCheckMail              = new Command("Check Mail", Command.SCREEN, 11);
    public static final Command            cmdSendLog            = new Command("Send Log", Command.SCREEN, 2);
    public static final Command            cmdSettings           = new Command("Settings", Command.OK , 12);
    public static final Command            cmdDetails            = new Command("Details", Command.SCREEN, 1);
    public static final Command            cmdSignIn             = new Command("Sign In", Command.OK, 1);
    public static final Command            cmdSendSms             = new Command("Send SMS", Command.SCREEN, 6);
    public static final Command            cmdViewLog            = new Command("View Log", Command.SCREEN, 1);
    public static final Command            cmdYes                = new Command("Yes", Command.SCREEN, 2);
    public static final Command            cmdGoUrl              = new Command("Go URL", Command.SCREEN, 1);
    public static final Command            cmdDownload           = new Command("Download", Command.SCREEN, 2);
    public static final Command            cmdRetry           = new Command("Retry", Command.SCREEN, 1);
    public static final Command            cmdQuickResponses     = new Command("Quick responses", Command.SCREEN, 10);
    public static final Command            cmdUnlock             = new Command("Unlock", Command.OK, 1);
    public static final Command            cmdInbox              = new Command("Inbox", Command.SCREEN, 1);
    /**
     * Unlike cmdAddAccountScreen, its BACK type counts as a navigation command, so in full-screen
     * mode it can take the primary slot.
     */
    public static final Command            cmdAddAccount         = new Command("Add Account", Command.BACK, 1);
    public static final Command            cmdAddAccountScreen        = new Command("Add Account", Command.SCREEN, 1);
    public static final Command            cmdNewItemList        = new Command("New", Command.SCREEN, 1);
    public static final Command            cmdEdit               = new Command("Edit", Command.SCREEN, 2);
    public static final Command            cmdDeleteItemList     = new Command("Delete", Command.SCREEN, 3);
    public static final Command            cmdOpenItemList       = new Command("Open", Command.SCREEN, 2);
    public static final Command            cmdSettingsMenu			 = new Command("Settings", Command.SCREEN, 6);
    public static final Command            cmdBackSecondary			= new Command("Back", Command.CANCEL, 1);
    public static final Command			  	 cmdSyncNow						= new Command("Sync Now", Command.SCREEN, 3);
    public static final Command            cmdAbort							= new Command("Cancel", Command.CANCEL, 1);
    public static final Command            cmdNewItem						= new Command("New", Command.SCREEN, 4);
    /**
     * Priority 0 combined with the CANCEL type makes these win the primary slot over any
     * navigation command with a higher number.
     */
    public static final Command            cmdNewSecondary				= new Command("New", Command.CANCEL, 0);
    public static final Command            cmdOpenSecondary				= new Command("Open", Command.CANCEL, 0);
    public static final Command			  	 cmdDetailsMore					= new Command("Details...", Command.SCREEN, 2);		
    /**
     * getLabel returns the short first label, so menus and soft keys show "NextDay" and "PrevDay".
     */
    public static final Command			  	 cmdNextDay					  = new Command("NextDay","Next Day", Command.CANCEL, 0);
    public static final Command			  	 cmdPrevDay					  = new Command("PrevDay","Previous Day", Command.CANCEL, 1);        
    public static final Command			  	 cmdGoToToday				  = new Command("Go to Today", Command.SCREEN, 8);
    public static final Command			  	 cmdGoToDate					= new Command("Go to Date", Command.SCREEN, 9);
    public static final Command			  	 cmdGoTo					    = new Command("Go To...", Command.SCREEN, 7);
    public static final Command			  	 cmdEditSecondary      = new Command("Edit", Command.CANCEL, 0);
    public static final Command			  	 cmdDeleteSecondary    = new Command("Delete", Command.CANCEL, 1);     
    public static final Command            cmdCloseSecondary    = new Command("Close", Command.CANCEL, 0);
    public static final Command            cmdAttendees    			= new Command("Attendees", Command.SCREEN, 2);
    public static final Command            cmdNextAppt    				= new Command("Next Appt.", Command.SCREEN, 3);
    public static final Command            cmdPrevAppt    				= new Command("Previous Appt.", Command.SCREEN, 4);
    public static final Command			  	 cmdNextMonth				  = new Command("NextMth","Next Month", Command.CANCEL, 0);
    public static final Command			  	 cmdPrevMonth				  = new Command("PrevMth","Prev Month", Command.CANCEL, 1);        
    public static final Command            cmdTentative         = new Command("Tentative", Command.OK,1);
    public static final Command            cmdRemoveFromCalendar='R' == 82 ? new Command("Remove From Calendar", Command.OK, 1) : null;
    public static final Command            cmdLater             = new Command("Later", Command.CANCEL,2);
    public static final Command            cmdSaveDraft         = new Command("Save Draft", Command.SCREEN, 7);
    /**
     * The screen-type Add Account, used where non-navigation commands take the primary soft key.
     */
    public static final Command            cmdAddAccountAlt     = cmdAddAccountScreen;
    /**
     * The same object as cmdOpenItemList, so reference comparisons treat the two names as a single
     * command.
     */
    public static final Command            cmdOpen              = cmdOpenItemList;
    /**
     * Static clock text shared by all screens. It is set when the class loads and by
     * refreshTimeString, and drawTitleStatus draws it.
     */
    private static String                  timeString;
    private boolean                        showClock;
    public int extraHeight = 0;

    /**
     * While true, paint hides the body behind the background and pushes lockDialog. Only unlockApp
     * clears the flag.
     */
    public static boolean            appLocked = false;
    /**
     * Created by paint the first time the app is shown locked. Its type 32768 is one of the types
     * clearDialogs keeps.
     */
    static InfoDialog				 lockDialog;
        
    /**
     * Makes each screen report its painting thread to UiController only on its first paint.
     */
    private boolean                        threadLogged = false;
    /**
     * Stays false until a press matches one of the remap codes, so each press is checked until one
     * does.
     */
    private boolean								 keyMapped = false;

    static
    {
        // commands that are created but never referenced
        new Command("Back", Command.SCREEN, 1);
        new Command("Email Filter", Command.SCREEN, 6);
        new Command("Delete Local", Command.SCREEN, 5);
        new Command("Mark Unread", Command.SCREEN, 8);
        new Command("Sign in", Command.SCREEN, 1);
        new Command("Save Here", Command.SCREEN, 3);
        new Command("Contacts", Command.SCREEN, 3);
        new Command("View", Command.SCREEN, 2);
        new Command("Select", Command.SCREEN, 0);
        new Command("NextDay", Command.CANCEL, 0);
        new Command("NextMth", Command.CANCEL, 0);
        new Command("Back", Command.BACK, 9);
        new Command("Back", Command.SCREEN, 9);
        new Command("Compose", Command.SCREEN, 3);
        new Command("Mark Unread", Command.SCREEN, 8);

        // Gives timeString a value before any screen can paint the clock.
        timeString = DateFormatter.getInstance().formatTime(new Date(System.currentTimeMillis()), false);
        new ScreenInitializer();
    }

    /**
     * A final wrapper, so subclasses reach the body painter only through drawContent.
     */
    protected final void paintBody(Graphics g) 
    {     
        drawContent(g);
    }
    
    
    /**
     * Empty defaults for subclasses to override.
     */
    protected void onSelectionChanged (int previousSelectedIndex, boolean byPointer) {}
    protected void onShown () {}
    
    
    /**
     * paint calls this with the origin moved below the header whenever a header is shown. Any
     * Exception thrown is caught and logged, and the rest of the frame is still drawn.
     */
    protected abstract void drawContent (Graphics g);
    

    /**
     * The target's commands are cleared first, then the primary and the menu commands are re-added
     * in order through the target's own addCommand, so the target chooses its primary slot and
     * sort order by its own rules.
     */
    public final void copyCommandsTo (CommandScreen s)
    {
        s.clearCommands();

        if (primaryCommand != null) {
            s.addCommand(primaryCommand);
        }

        for (int i = 0; i < commandMenu.size(); ++i) {
            s.addCommand((Command)commandMenu.elementAt(i));
        }
    }


    public final void setKeyRepeatEnabled (boolean keyRepeatEnabled)
    {
        this.keyRepeatEnabled = keyRepeatEnabled;
    }
    
    
    /**
     * The full-screen flag is read here and again on every paint.
     */
    public CommandScreen ()
    {
        // option 6: full-screen mode
        if (PlatformInfo.flags[6])
        {
            this.setFullScreenMode(true);
        }

        commandMenu = new Vector();
        disabledCommands = new Vector();
    }
    
	public final void setSelectedIndex (int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	/**
	 * The argument is not used; the result is always a one-element array holding selectedIndex.
	 */
	public int[] getSelection (int selection)
	{
		return new int[] {
			selectedIndex
		};
	}
	
	
	/**
	 * Subclasses may override this; the base class always answers true.
	 */
	public boolean shouldShowStatusBar ()
	{
		return true;
	}
    
    /**
     * The value is always stored for paint to draw. Only outside full-screen mode is it also given
     * to the platform title.
     */
    public void setTitle (String title)
    {
        this.title = title;  
        if (!PlatformInfo.flags[6]) {
            super.setTitle(title);
        }
    }
    
    
    public final void setSubtitle (String subtitle)
    {
        this.subtitle = subtitle;  
    }
    
    
    public final void setTitleIcon (Image image)
    {
        this.titleIcon = image;
    }

    
    public final void setTitleIconIndex (int index)
    {
        this.titleIconIndex = index;
    }
    
    
    /**
     * Example: a 13-pixel font with a title and an icon index gives max(13, 16) + 3 = 19; without
     * the icon index it gives 16. A real title image of height 20 gives 23. The placeholder image
     * is treated as having no image.
     */
    private int getTitleBarHeight ()
    {
    	if (titleIcon != null && titleIcon != ImageUtil.placeholderImage) {
    		return titleIcon.getHeight() + 3;
    	} 
    	
    	int h = font.getHeight();
    	if (title != null && titleIconIndex != -1) {
    		h = h < 16 ? 16 : h;
    	}
    	
    	return h + 3;		    	
    }
    
    
    /**
     * Adds one text row for the subtitle or progress. Example: a 16-pixel title bar with a
     * 13-pixel font gives 16 + 13 + 1 = 30.
     */
    private int getHeaderHeight ()
    {
    	if (subtitle != null || progressTotal != -1) {
    		return getTitleBarHeight() + font.getHeight() + 1;
    	}
    	
    	return getTitleBarHeight();
    }
    
    
    /**
     * Nothing here turns the clock off again; drawTitleStatus also needs a non-null connection
     * state before it draws it.
     */
    public final void enableClock ()
    {
        showClock = true;
    }


    /**
     * Steps in order: reapply full-screen mode, background, splash, header offset, body, lock
     * dialog, top dialog. In full-screen mode paint then draws the header, the dialog image, and
     * either the open menu or the soft-key labels. Outside full-screen mode only the body and
     * background are drawn here.
     */
    protected final void paint (Graphics g) 
    {
        if (PlatformInfo.flags[6]) {
            this.setFullScreenMode(true);
        }
        // Done once per screen instance, on its first paint.
        if (!threadLogged) 
        {
            threadLogged = true;
            UiController.registerUiThread(Thread.currentThread().toString());
        }
        
        if (showSplash || appLocked)
        {
            g.setColor(0xEEFEFE);
            g.fillRect(0,0,getWidth(),getHeight());
        }
        
       
    	// Top of the soft-key row. Example: canvas height 320 and lineHeight 15 give 305. The
    	// dialog and the menu are placed relative to it.
    	int y = getHeight()-lineHeight;
    	
        if (showSplash) 
        {
        	Image splash = ImageUtil.loadImage("splash_image.png", "", false);
        	if (splash != null) 
        	{
        		// Centred on the content height rather than the canvas height, so the image sits
        		// above the soft-key row.
        		g.drawImage(splash, getWidth()/2, getContentHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
        		g.setFont(font);
        		g.setColor(0xbcbcbc);
        		g.fillRect (0, y, getWidth(), lineHeight);
        	}
        }
        int headerHeight = getHeaderHeight();
        // Same test as the header drawing below, so the body always starts directly under whatever
        // header is drawn.
        if (title != null || titleIcon != null && titleIcon != ImageUtil.placeholderImage || subtitle != null || progressTotal != -1) {
        	g.translate(0, headerHeight);
        }
        
        try {
        	// Skipped during the splash and while locked, and also once the menu has been painted
        	// over a finished body. Cursor moves then repaint only the overlays.
        	if (!showSplash && !appLocked && (!menuOpen||!firstPaintDone) )
        	{
        		//avoid double screen updating when menu is shown over the screen
        		drawContent(g);
        		firstPaintDone = true;
        	}
        }
        catch (Exception e) 
        {
        	Log.error("paintCanvas: ", e);
        }
        
        
        // The contains check keeps repeated paints from stacking the lock dialog more than once.
        // It stays on the stack until unlockApp dismisses it.
        if (appLocked) 
        {
        	if (lockDialog == null) 
    			lockDialog = new InfoDialog("Application locked", 32768);
			
			if (!dialogStack.contains(lockDialog)) 
				dialogStack.addElement(lockDialog);	
        }
        
        
        InfoDialog activeDialog = null;
        if (!dialogStack.empty()) {
            activeDialog = (InfoDialog)dialogStack.peek();
        }

        // Everything from here on is drawn by this class only in full-screen mode.
        if (PlatformInfo.flags[6]) 
        {
	        // Undoes the header offset and any clip set during drawContent, so the header, menu
	        // and soft keys use canvas coordinates.
	        g.translate(-g.getTranslateX(), -g.getTranslateY());
	        g.setClip(0, 0, getWidth(), getHeight());
	        g.setFont(font);

	        boolean drawTitleBar = titleIcon != null && titleIcon != ImageUtil.placeholderImage || title != null | subtitle != null || progressTotal != -1;

	        if (!showSplash && drawTitleBar)
	        { 
	            g.setColor(0xEEFEFE);
	            g.fillRect(0, 0, getWidth(), headerHeight);
	
	            if (titleIcon != null && titleIcon != ImageUtil.placeholderImage) {
	            	int x = (getWidth()-titleIcon.getWidth())/2;
	                g.drawImage(titleIcon, x, 1, Graphics.TOP|Graphics.LEFT);
	            }
	            else if (title != null) 
	            {
	                // Leaves room for the horizontal offset applied below, so the text stays
	                // within the screen width.
	                String truncatedTitle = UiUtil.truncate(title, getWidth()-(PlatformInfo.oldSonyEricsson ? 22 : 20), font);
	                int x, w = font.stringWidth(truncatedTitle);
	                // Example: width 240 and a 100-pixel title give 120 - 50 + 10 = 80, or 59 on
	                // oldSonyEricsson.
	                x = getWidth()/2 - w/2 + (PlatformInfo.oldSonyEricsson ? -11 : 10);
	                // The icon's 16 pixels are counted into the centred width. The icon is drawn
	                // at x and the text starts 18 pixels to its right.
	                if (titleIconIndex != -1) {
	                    w += 16;
	                    x = getWidth()/2 - w/2 + (PlatformInfo.oldSonyEricsson ? -11 : 10);
	                    ImageUtil.drawIcon(g, titleIconIndex, x, 1); 
	                    x += 18;
	                }
	                g.setColor(0x101010);
	                g.drawString(truncatedTitle, x, 1, Graphics.TOP|Graphics.LEFT);
	            }
	    
	            g.setColor(0x000000);
	            int titleBarHeight = getTitleBarHeight();
	            // A separator at the bottom of the title bar. The subtitle row starts one pixel
	            // below it.
	            g.drawLine(0, titleBarHeight, getWidth(), titleBarHeight);
	
	            // The locked screen shows only the title, without status, subtitle or progress.
	            if (!appLocked) {
	            	if (showClock || AccountList.isBusy())  
	            	{
	            		// The status icon goes at x 2 when PlatformInfo.notNokia is set and at 20
	            		// otherwise. The busy flag makes it show the receiving icon.
	            		drawTitleStatus(g, Z7Socrates.controller.getAutostartState(), 
	          					 		  PlatformInfo.notNokia ? 2 : 20, //x position of the status icon
	          					 		  AccountList.isBusy());
	            	}
	                if (subtitle != null || progressTotal != -1) 
	                {
	                    g.setColor(0xEEFEFE);
	                    g.fillRect(0, titleBarHeight + 1, getWidth(), font.getHeight() + 2);
	                    if (subtitle != null) {
	                        g.setColor(0x000000);
	                        g.drawString (subtitle, 2, titleBarHeight + 3, Graphics.TOP|Graphics.LEFT);
	                    }
	    
	                    if (progressTotal != -1) 
	                    {
	                        drawProgressIndicator(g);
	                    }
	                }
	            }
	        }
        
        
	        // Bottom-centred 2 pixels above the soft-key row, so the dialog never covers the
	        // labels.
	        if (activeDialog != null) {
	            g.drawImage(activeDialog.getImage(), 
	                        getWidth() / 2, y-2,
	                        Graphics.BOTTOM|Graphics.HCENTER);
	        }
	
	        // With no commands at all, neither the menu nor the soft-key row is drawn, not even
	        // the labels of a dialog.
	        if (commandMenu.size() == 0 && primaryCommand == null) {
	            return;
	        }
	        
	        g.setFont(font);

	        if (menuOpen) 
	        {
	            int ITEM_HEIGHT = font.getHeight();

	            // One row per command plus the "Menu" title row plus 2 pixels. Example: 4 commands
	            // and a 13-pixel font give 5 * 13 + 2 = 67.
	            int mh = (commandMenu.size() + 1) * ITEM_HEIGHT + 2;
	            // Right-aligned on oldSonyEricsson and left-aligned on other devices.
	            int mx = PlatformInfo.oldSonyEricsson ? getWidth() - menuWidth : 0;
	            
	            // The menu sits directly on top of the soft-key row.
	            int my = y - mh;
	
	            // menu background
	            g.setColor(0xCCCCEE);
	            g.fillRect(mx, my, menuWidth, mh);
	            g.setColor(0xffffff);
	            g.drawRect(mx+1, my+1, menuWidth-2, mh-1);
	            g.setColor(0x4D4D4D);
	            g.drawRect(mx, my, menuWidth-1, mh);
	            g.setColor(0xaaaaaa);
	            g.drawRect(mx, my, menuWidth, mh);

	            // menu title
	            g.setColor(0x000000);
	            g.drawString("Menu", mx+UiUtil.identity(menuWidth/2), my, Graphics.TOP|Graphics.HCENTER);
	            g.setColor(0x4D4D4D);
	            g.drawLine(mx+1, my+ITEM_HEIGHT, mx+menuWidth-2, my+ITEM_HEIGHT);
	            g.setColor(0xffffff);
	            g.drawLine(mx+1, my+ITEM_HEIGHT+1, mx+menuWidth-2, my+ITEM_HEIGHT+1);
	
	            // Width of the number column. The highlight bar and the labels start to its right.
	            int tw = g.getFont().stringWidth("X ") + 4;
	
	            int itemY = my + 2 + ITEM_HEIGHT;
	            // menu items
	            for (int i = 0; i < commandMenu.size(); ++i) 
	            {
	                Command c = (Command)commandMenu.elementAt(i);
	                
	                g.setColor(0);
	                // Numbers are shown 1-based so that they match the digit keys that keyPressed
	                // maps to rows.
	                g.drawString (Integer.toString(i+1), mx+UiUtil.identity(4), itemY, Graphics.TOP|Graphics.LEFT);
	
	                //menu cursor
	                if (i == menuCursor) {
	                    g.setColor(0x000000);
	                    menuHighlightY = itemY;
	                    g.fillRect(mx+tw, menuHighlightY, menuWidth - tw - 2, ITEM_HEIGHT);
	                    // Converts to content coordinates only when a title is set, since the body
	                    // is offset by headerHeight in that case.
	                    if (title != null) 
	                    {
	                    	//keep the highlight position relative to the content area
	                    	menuHighlightY -= headerHeight;
	                    }
	                    g.setColor(0xffffff);
	                }
	
	                // The grey overrides white, so a disabled row stays grey even under the
	                // cursor.
	                if (disabledCommands.contains(c)) {
	                    g.setColor(0x808080);
	                }
	
	                g.drawString (c.getLabel(), mx+UiUtil.identity(tw+4), itemY, Graphics.TOP|Graphics.LEFT);
	                itemY += ITEM_HEIGHT;
	            }

	            // soft keys while the menu is open
	            g.setColor(0xbcbcbc);
	            g.fillRect(0, y, getWidth(), lineHeight);
	            g.setColor(0x000000);
	            if (!PlatformInfo.oldSonyEricsson) {
	                g.drawString("Back", getWidth()-4, y, Graphics.TOP | Graphics.RIGHT);
	            }
	            g.drawString("Select", 4, y, Graphics.TOP | Graphics.LEFT);
	            // Returning here skips the normal soft-key labels, which would otherwise draw over
	            // the menu labels.
	            return;
	        }
        
	        // soft keys
	        g.setColor(0xbcbcbc);
	        g.fillRect(0, y, getWidth(), lineHeight);
	        
	        // The row background is still painted so the body never shows through the soft-key
	        // area.
	        if (softKeysHidden)
	        {
	        	return;
	        }
	        
	        g.setColor(0x000000);
	        String softKey1Label = "";
	        String softKey2Label = "";
	        // The top dialog's buttons replace the screen's own command labels. On oldSonyEricsson
	        // its secondary command sits on the left.
	        if (activeDialog != null) 
	        {
	        	 if (PlatformInfo.oldSonyEricsson)
	        	 {
	        		 softKey1Label = activeDialog.secondaryCommand != null ? activeDialog.secondaryCommand.getLabel() : "";
	        		 softKey2Label = activeDialog.primaryCommand != null ? activeDialog.primaryCommand.getLabel() : "";
	        	 }
	        	else
	        	{
	        		softKey1Label = activeDialog.primaryCommand != null ? activeDialog.primaryCommand.getLabel() : "";
	        		softKey2Label = activeDialog.secondaryCommand != null ? activeDialog.secondaryCommand.getLabel() : "";
	        	 }
	        }
	        else 
	        {
	            // Two or more menu commands collapse to a "Menu" label; a single one shows its own
	            // label directly.
	            if (commandMenu.size() > 1) 
	            {
	                softKey1Label = "Menu";
	            }
	            else if (commandMenu.size() == 1) 
	            {
	                softKey1Label = ((Command) commandMenu.elementAt(0)).getLabel();
	            }
	            if (primaryCommand != null) {
	                softKey2Label = primaryCommand.getLabel();
	            }
	        }

	        // oldSonyEricsson swaps the two labels between the left and right ends of the row.
	        g.drawString(PlatformInfo.oldSonyEricsson ? softKey2Label : softKey1Label, 4, y, Graphics.TOP | Graphics.LEFT);
	        g.drawString(PlatformInfo.oldSonyEricsson ? softKey1Label : softKey2Label, getWidth()-4, y, Graphics.TOP | Graphics.RIGHT);
        }
   }


    /**
     * The clock and the connection icon appear only when showClock is set and connected is
     * non-null. When busy, the receiving icon replaces the connection icon, even if the clock is
     * off.
     */
    private void drawTitleStatus (Graphics g, Boolean connected, int x, boolean busy)
    {
        if (showClock && connected != null) {
            g.setFont(smallFont);
            // The time is right-aligned, 22 pixels from the edge when PlatformInfo.notNokia is set
            // and 2 otherwise, which leaves room for other status drawn there.
            g.drawString(timeString, PlatformInfo.notNokia ? getWidth() - 22 : getWidth() - 2, 2, Graphics.TOP|Graphics.RIGHT);
            if (!busy) {
                // The image is chosen from the connection state each time it is painted.
                g.drawImage(ImageUtil.loadImage(connected.booleanValue() ? "connected.png" : "disconnected.png"), x, 4, Graphics.TOP|Graphics.LEFT);
            }
        }
        if (busy) {
            ImageUtil.drawIcon(g, StringTable.getIconId("receiving.png"), x, 0);
        }
    }


    private void drawProgressIndicator (Graphics g)
    {
        // Both values must be set. Boxes are 3/5 of the font height: a 13-pixel font gives size 7,
        // and with 3 boxes the row starts at width - 30.
        if (progressTotal != -1 && progressValue != -1) {
            int size = font.getHeight() * 3/5;
            int x = getWidth() - (size + 3) * progressTotal;
            int top = getTitleBarHeight() + 2;
            // The item-position text is drawn only from here, so it appears only while progress is
            // shown. Its returned width is not used.
            drawItemPosition(g, x, top - size / 2);
            for (int i = 0; i < progressTotal; ++i) {
                g.setColor(0x000000);
                int boxX = x + i * (size + 3);
                g.fillRect(boxX, top, size, size);
                // Only the first progressValue boxes get the light fill; the rest stay solid
                // black.
                if (i < progressValue) {
                    g.setColor(0xF0F0A0);
                    g.fillRect(boxX + 1, top + 1, size - 1, size - 1);
                }
            }
        }
    }


    /**
     * Draws "(position of count)" left of the given x and returns the width used.
     */
    private int drawItemPosition (Graphics g, int right, int top)
    {
        // Both values must have been set with setItemPosition; otherwise nothing is drawn and 0 is
        // returned.
        if (itemPosition != -1 && itemCount != -1) {
            String text = "(" + itemPosition + " " + "of" + " " + itemCount + ")";
            g.setColor(0x101010);
            g.setFont(smallFont);
            g.drawString(text, right - smallFont.stringWidth(text) - 4, top, Graphics.TOP|Graphics.LEFT);
            // Measured from the text's left edge to the right edge of the canvas, not only the
            // text's own width.
            return getWidth() - (right - smallFont.stringWidth(text) - 4);
        }
        return 0;
    }
    
    
    
    public final void setProgress (int item, int total)
    {
        progressTotal = 3;
        progressValue = total;
    }
    
    
    /**
     * Static, so a single call updates the clock text for every screen. It also logs free memory
     * and flushes the UI sink.
     */
    public static void refreshTimeString ()
    {
    	final long time = System.currentTimeMillis();
        
        timeString = DateFormatter.getInstance ().formatTime(new Date(time), false);
        Log.debug ("updatedTimeString:" + timeString);
        LogBuffer.logFreeMemory();
        UiController.flushSink();
    }

    
    /**
     * The total comes first, then the position. The text is drawn as "(position of total)".
     */
    public final void setItemPosition (int total, int position)
    {
        itemCount = total;
        itemPosition = position;
    }


    /**
     * Example: canvas height 320, lineHeight 15 and a header of 30 give 275, minus the tab bar
     * when in a tab container. addCommand uses this for its fit check and paint uses it to centre
     * the splash.
     */
    public final int getContentHeight ()
    {
    	if (tabContainer != null) {
    		return getHeight() - lineHeight - getHeaderHeight() - tabContainer.tabBarHeight;
    	}
    	
        return getHeight() - lineHeight - getHeaderHeight();
    }


    public void setCommandListener (CommandListener l)
    {
        // Kept locally because full-screen mode dispatches commands itself from key handlers.
        commandListener = l;
        // outside full-screen mode the commands are the platform's, so its listener is needed too
        super.setCommandListener(l);
    }
    
    
    public void addCommand (Command c) 
    {
    	// A tab container whose getSelectedTab returns this screen also receives the command.
    	if (tabContainer != null 
    		&& tabContainer.getSelectedTab() == this) 
        {
    		tabContainer.addCommand(c);
    	}
    	
        // In full-screen mode commands are kept only in primaryCommand and commandMenu; the
        // platform is never given them.
        if (PlatformInfo.flags[6]) 
        {
            // Navigation commands compete for the primary slot; on oldSonyEricsson all other
            // commands do instead.
            if (isNavigationCommand(c) == !PlatformInfo.oldSonyEricsson) 
            {
                if (primaryCommand == null || primaryCommand.equals(c)) 
                {
                    primaryCommand = c;
                }
                else if (primaryCommand.getPriority() > c.getPriority()) 
                {
                    insertCommandSorted(primaryCommand);
                    primaryCommand = c;
                }
                else if (!commandMenu.contains(c)) 
                {
                    insertCommandSorted(c);
                }
            }
            else 
            {
                // Commands that cannot be primary always go to the sorted menu, which ignores
                // duplicates.
                insertCommandSorted(c);                
            }
            
        	// Only logs when the menu rows exceed the content height; the command stays added.
        	if (getContentHeight() - (commandMenu.size())*font.getHeight() < 0) 
            {
                Log.error("Commands won't fit to display");
                return;
            }
        }
        else if (!commandMenu.contains(c)) {
            commandMenu.addElement(c);
            
            super.addCommand(c);
        }
    }
    
    
    /**
     * The command is added normally and may even take the primary slot. removeCommand and
     * clearCommands do not take it off the disabled list, so it stays disabled if added again.
     */
    public final void addDisabledCommand (Command command)
    {
        addCommand(command);
        disabledCommands.addElement(command);
    }

    
    public final boolean isCommandActive (Command command)
    {
        // The primary slot is checked by reference, the menu with Vector.contains.
        if (primaryCommand == command || commandMenu.contains(command)) {
            return true;
        }
        return false;
    }


    /**
     * Equal priorities keep their insertion order, because the command goes in front of the first
     * strictly larger priority. Example: priorities [2, 5, 9] plus a new 5 gives [2, 5, new 5, 9].
     */
    private void insertCommandSorted (Command cmd)
    {
        if (commandMenu.contains(cmd)) {
            return;
        }
        
        // The width estimate adds the current menu size as digits, ". " and 13 pixels of padding
        // to the label width.
        if (font.stringWidth(cmd.getLabel() + commandMenu.size() + ". ") + 8 + 5 > menuWidth) {
                menuWidth = font.stringWidth(cmd.getLabel() + commandMenu.size() + ". ") + 8 + 5;
        }

        for (int i = 0; i < commandMenu.size(); ++i) {
            Command cmd2 = (Command)commandMenu.elementAt(i);
        
            if (cmd2.getPriority() > cmd.getPriority()) {
                commandMenu.insertElementAt(cmd, i);
                return;
            }
        }
        commandMenu.addElement (cmd);
    }


    public void removeCommand (Command c)
    {
		// Only the top dialog is checked, and its button is cleared when it is this exact command
		// object.
		if (!dialogStack.isEmpty()) 
        {
            //remove command from the dialog as well
            InfoDialog dialog = (InfoDialog)dialogStack.peek();
            if (dialog.primaryCommand == c) {
                dialog.primaryCommand = null;
            }
            if (dialog.secondaryCommand == c) {
                dialog.secondaryCommand = null;
            }
        }
		
		
    	if (tabContainer != null 
        		&& tabContainer.getSelectedTab() == this) 
        {
    		tabContainer.removeCommand(c);
    	}
    	
      
        // A command found in the menu is removed there only, so the primary check below is
        // skipped. The platform is told only outside full-screen mode.
        if (commandMenu.removeElement(c)) {
            if (!PlatformInfo.flags[6]) {
                super.removeCommand(c);
            }
            return;
        }

        // The first menu command eligible for the slot is moved up, or the slot is left empty.
        // Example: removing primary cmdBack with menu [cmdSave, cmdCancel] makes cmdCancel
        // primary.
        if (primaryCommand == c) 
        {
            //promote the first navigation command from the menu
            Command primary = null;
            for (int i = 0; i < commandMenu.size(); ++i) 
            {
                Command c2 = (Command)commandMenu.elementAt(i);
                if (isNavigationCommand(c2) == !PlatformInfo.oldSonyEricsson)
                {
                    primary = c2;
                    commandMenu.removeElement(c2);
                    break;
                }
            }
            primaryCommand = primary;
        }
    }
    
    public final void clearCommands()
    {
        if (tabContainer != null 
    		&& tabContainer.getSelectedTab() == this) 
        {
    		Log.info("TabContainer remove all commands");
    		tabContainer.clearCommands();
    	}
    	// Outside full-screen mode each command is removed through removeCommand, so the platform
    	// drops it too. Going from the end keeps the remaining indices valid as elements are
    	// removed.
    	if (!PlatformInfo.flags[6]) { 
	        for (int i = commandMenu.size() - 1; i >= 0; --i) 
	        {
	        	removeCommand((Command) commandMenu.elementAt(i));
	        }
	        menuWidth = 0;
    	}
    	
        // Clears both lists in every mode. In full-screen mode menuWidth keeps its old value.
        commandMenu.removeAllElements();
        primaryCommand = null;
    }


    private static boolean isNavigationCommand (Command command)
    {
        // These four types are the ones that count as navigation for the primary slot, for
        // promotion, and for the cancel key.
        switch (command.getCommandType()) {
        case Command.BACK:
        case Command.CANCEL:
        case Command.EXIT:
        case Command.STOP: return true;
        }
        return false;
    }


    /**
     * Called for softRightKey and for FIRE while the menu is open. With a dialog up, it only
     * dispatches the dialog's primary button.
     */
    private void handleLeftSoftKey()
    {
        // Returns early when the key's side has nothing on it: no primary on oldSonyEricsson, or
        // an empty menu elsewhere, and no dialog.
        if ((PlatformInfo.oldSonyEricsson && primaryCommand == null && !hasDialogs()) || //
           (!PlatformInfo.oldSonyEricsson && commandMenu.size() == 0 && !hasDialogs())) 
        {
            return;
        }
        
        
        if (!hasDialogs()) 
        {

            if (PlatformInfo.oldSonyEricsson) 
            {
                if (!menuOpen && primaryCommand != null && commandListener != null) 
                {
                    commandListener.commandAction(primaryCommand, this);
                    return;
                }
                
                else if (commandListener != null && menuOpen) 
                {
                    // On oldSonyEricsson an open menu is answered on this key with the highlighted
                    // command.
                    Command cmd = (Command)commandMenu.elementAt(menuCursor);
                    menuOpen = false;
                    commandListener.commandAction(cmd, this);
                    return;
                }
            } 
            else 
            {
                // With two or more commands a first press opens the menu on the first enabled row.
                // Clearing firstPaintDone lets the next paint draw the body once beneath it.
                if (commandMenu.size() > 1 && !menuOpen) 
                {
                    menuCursor = -1;
                    advanceMenuCursor();
                    menuOpen = true;
                    firstPaintDone = false;
                    return;
                } 
                else if (commandMenu.size() == 1 && commandListener != null) 
                {
                    commandListener.commandAction((Command)commandMenu.elementAt(0), this);
                    return;
                }
                
                else if (commandListener != null && commandMenu.size() > 0) //menuOpen
                {
                    // The menu is closed before dispatch, so anything the listener triggers sees
                    // it closed.
                    Command cmd = (Command)commandMenu.elementAt(menuCursor);
                    menuOpen = false;
                    commandListener.commandAction(cmd, this);
                    return;
                }
            }
        }
        else 
        {
            InfoDialog dialog = (InfoDialog)dialogStack.peek();
            if (dialog.primaryCommand != null) 
            {
                dialog.dispatchCommand(dialog.primaryCommand);
            }
        }
    }


    /**
     * Called for softLeftKey. An open menu is closed first. After that, oldSonyEricsson opens or
     * fires its menu and other devices fire the primary command.
     */
    private void handleBackSoftKey()
    {
        if (!hasDialogs()) 
        {
            if (menuOpen) 
            {
                menuOpen = false;
                return;
            }
            if (PlatformInfo.oldSonyEricsson && commandMenu.size() > 1) 
            {
                menuCursor = -1;
                advanceMenuCursor();
                menuOpen = true;
                firstPaintDone = false;
                return;
            }
            if (PlatformInfo.oldSonyEricsson && commandMenu.size() == 1) 
            {
                // These branches call commandListener without a null check, so a listener must be
                // set before this key arrives.
                commandListener.commandAction((Command)commandMenu.elementAt(0), this);
                return;
            }
            if (!PlatformInfo.oldSonyEricsson && primaryCommand != null) 
            {
                commandListener.commandAction(primaryCommand, this);
                return;
            }
        }
        else if (!dialogStack.empty()) 
        {
            InfoDialog dialog = (InfoDialog)dialogStack.peek();
            if (dialog.secondaryCommand != null) 
            {
                dialog.dispatchCommand(dialog.secondaryCommand);
            }
        }
    }
    
    
    /**
     * Moves forward with wrap-around, skipping disabled rows. It stops after coming back to the
     * starting row, which is the last index when starting from -1. Example: 4 rows, cursor -1,
     * rows 0 and 1 disabled gives 2. The menu must not be empty, because the index wraps with %
     * size.
     */
    private void advanceMenuCursor ()
    {
        Command cursorCmd = null;
        int s = commandMenu.size();
        int cursor = menuCursor;
        do 
        {
            cursor = (cursor + 1) % s;
            cursorCmd = (Command)commandMenu.elementAt(cursor);
        } while (cursor != (menuCursor < 0 ? s - 1 : menuCursor) && disabledCommands.contains(cursorCmd));
        
        menuCursor = cursor;
    }
    
    
    /**
     * Called by keyPressed() when the key was pressed and the menu was closed.
     * 
     * @param keyCode keyCode passed in keyPressed().
     * @return true if the keyEvent was handled.
     */
    protected abstract boolean handleKey (final int keyCode);
    
	/**
	 * Pointer input is not used: both handlers are empty and hasPointerEvents answers false.
	 */
	public void pointerPressed(int x, int y) { };
	public void pointerReleased(int x, int y) { };
	public boolean hasPointerEvents() { return false; }


    protected final void keyRepeated (int keyCode)
    {
        int gameAction = getGameAction(keyCode);

        // Only direction keys repeat, only with the menu closed and only when repeat is enabled.
        if (!menuOpen && keyRepeatEnabled &&
            (gameAction == UP ||
             gameAction == DOWN ||
             gameAction == LEFT ||
             gameAction == RIGHT)) 
        {
            // Flushes the pending repaint before replaying the press, so each repeated step is
            // shown.
            this.repaint();
        	this.serviceRepaints();
        	keyPressed(keyCode);
        }
    }
    
    
    public final int getGameAction (int keyCode)
    {
        int ga = 0;
        ga = super.getGameAction(keyCode);

        
        
        return ga;
    }
    
    
    /**
     * When a key is pressed, check which screen is currently shown and notify 
     * the dialogs and the screens.
     */
    protected final synchronized void keyPressed (int keyCode)
    {
        // Activity is recorded before the input-lock check, so even ignored keys count as
        // activity.
        ClientCore.getInstance().touchActivity();

        if (!keyMapped)
        {
        	keyMapped = true;
        	switch (keyCode)
        	{
	    		// Example: a first press of -20 maps the left soft key to -22 and the right one to
	    		// -21.
	    		case -22:
	    		case -21:
	    		case -20:
	        	{
	    			softLeftKey = -22;
	    			softRightKey = -21; break;
	    		}
	    		
	    		case 21:
	    		case 22:
	    		{
	    			softLeftKey = 22;
	    			softRightKey = 21;
	    			break;
	    		}
	    		
	    		// An unmatched code leaves keyMapped false, so the next press is checked again.
	    		default:
	    		{
	    			keyMapped = false; break;
	    		}
        	}
        	
        }
        
        if (inputLocked)     
        {
            return;
        }
        
        // handle soft keys
        if (keyCode == softLeftKey) 
        {
        		if (((PlatformInfo.oldSonyEricsson && commandMenu.size() != 0)  ||  (!PlatformInfo.oldSonyEricsson && primaryCommand != null))
            	|| hasDialogs()) {
                handleBackSoftKey();
            }
            return;
        } 
        else if (keyCode == softRightKey) 
        {
            handleLeftSoftKey();
            return;
        }
        else if (!dialogStack.empty()) 
        {            
            // allow the top dialog to handle the key
            ((InfoDialog)dialogStack.peek()).handleKey(keyCode);
            return;
        }

        boolean isMenuKey = keyCode == menuKeyCode;
        // getMenuCommand returns null by default, so the menu key does nothing unless a subclass
        // overrides it.
        if (isMenuKey && !menuOpen) {
            Command menuCommand = getMenuCommand(keyCode);
            if (menuCommand != null && commandListener != null) {
                commandListener.commandAction(menuCommand, this);
            }
            return;
        }

        if (menuOpen) 
        {
            // FIRE selects like the soft key, but KEY_NUM5 is excluded so that it falls through
            // and picks row 5 as a digit.
            if (getGameAction(keyCode) == FIRE && keyCode != Canvas.KEY_NUM5) 
            {
                handleLeftSoftKey();
                return;
            }
            
            // Digits 1 to 9 pick the matching row: KEY_NUM3 gives index 2. A disabled row is
            // ignored and the menu stays open.
            int i = keyCode - Canvas.KEY_NUM0;
            if (commandListener != null && i > 0 && i <= commandMenu.size()) 
            {
                Command command = (Command)commandMenu.elementAt(i - 1);
                if (!disabledCommands.contains(command)) 
                {
                    menuOpen = false;
                    commandListener.commandAction(command, this);
                }
            }
            else if (getGameAction(keyCode) == DOWN) {
                advanceMenuCursor();
            }
            else if (getGameAction(keyCode) == UP) {
                // Steps backwards with wrap-around and skips disabled rows. Example: 4 rows with
                // the cursor at 0 moves it to 3.
                Command cursorCmd = null;
                int s = commandMenu.size();
                int cursor = menuCursor;
                do {
                    cursor = (cursor + s - 1) % s;
                    cursorCmd = (Command)commandMenu.elementAt(cursor);
                } while (cursor != menuCursor && disabledCommands.contains(cursorCmd));
                menuCursor = cursor;
            }
            UiController.flushSink();
            return;
        }
        
        // Reached only with input unlocked, the menu closed, no dialog, and a key that is neither
        // a soft key nor the menu key.
        handleKey(keyCode);
    }
    
    
    public void showNotify ()
    {
        // Makes the first paint after the screen is shown draw the body even if a menu is open.
        firstPaintDone = false;
    }


    /**
     * Override this method to provide some commands to the global handling.
     * Return null if no command could be found.
     */
    protected Command getKeyCommand (int keyCode)
    {
        return null;
    }
    
    
    /**
     * Asked by keyPressed when the menu key is pressed with the menu closed; returning null
     * ignores the key.
     */
    protected Command getMenuCommand (int keyCode)
    {
        return null;
    }
    
    
    /**
     * Checks if keyCode is the device's cancel key.
     */
    public static final boolean isCancelKey (int keyCode)
    {
        if (keyCode == cancelKeyCode) {
            return true;
        }
        return false;
    }


    protected final synchronized void keyReleased (int keyCode)
    {
        if (inputLocked) {
            return;
        }

        // The cancel key acts on release. A command from getKeyCommand comes first; otherwise a
        // navigation primary, replaced by any navigation menu command with a strictly lower
        // priority. Example: primary cmdBack (1) and menu cmdNewSecondary (0) select
        // cmdNewSecondary.
        if (!menuOpen && dialogStack.empty() && isCancelKey(keyCode)) 
        {
            Command cancelCommand = getKeyCommand(keyCode);
            if (cancelCommand == null) 
            {
                if (primaryCommand != null && isNavigationCommand(primaryCommand)) 
                {
                    cancelCommand = primaryCommand;
                }

                if (commandMenu != null) 
                {
                    for (int i = 0; i < commandMenu.size(); ++i) 
                    {
                        Command c = (Command) commandMenu.elementAt(i);
                        if (isNavigationCommand(c) && (cancelCommand == null || c.getPriority() < cancelCommand.getPriority())) 
                        {
                            cancelCommand = c;
                        }
                    }
                }
            }
            if (cancelCommand != null && commandListener != null) 
            {
                Log.info("Calling command " + cancelCommand.getLabel());
                commandListener.commandAction(cancelCommand, this);
            }
        }
        else if (menuOpen && isCancelKey(keyCode)) {
            menuOpen = false;
        }
        // Flushes after every release that gets past the input lock, whether or not a command
        // fired.
        UiController.flushSink();
    }
    
    
    /**
     * Shows an alert dialog with the given message.
     */
    public static InfoDialog showAlert (String message)
    {
        // hasBlockingDialog counts only types above 4096, so an alert is not blocking, and
        // unlockApp dismisses an alert left on top.
        return showDialog(message, 4096, null);
    }


    /**
     * Shows a notice dialog with the given message.
     */
    public static InfoDialog showNotice (String message)
    {
        return showDialog(message, 512, null);
    }


    /**
     * Dismiss all header dialogs of the given target.
     */
    public static void dismissDialogsOf (int type)
    {
        InfoDialog dialog = null;
        Enumeration elements = dialogStack.elements();
        while (elements.hasMoreElements()) 
        {
            dialog = (InfoDialog)elements.nextElement();
            
            // Matches the targetId and type that showTargetedDialog sets.
            if (dialog.targetId == type && dialog.type == 2048) 
            {
                dismissDialog(dialog);
            }            
        }
    }

    
    /**
     * Shows a header dialog for the given target, reusing an existing one.
     */
    public static InfoDialog showTargetedDialog (String message, int targetId,  AttachmentSource listener)
    {
        InfoDialog dialog;
   
        // All type 128 dialogs are removed before the search.
        removeDialogsOfTypes(new int[] { 128 });

        Enumeration elements = dialogStack.elements();
        while (elements.hasMoreElements()) 
        {
            dialog = (InfoDialog)elements.nextElement();
            
            // An existing match is returned unchanged; the new message and listener are not
            // applied to it.
            if (dialog.targetId == targetId && dialog.type == 2048) 
            {
                return dialog;
            }            
        }
        
        dialog = showDialog(message, 2048, listener);
        // targetId is set after pushDialog, so it is not yet set while pushDialog runs.
        dialog.targetId = targetId;
        return dialog;
    }

    
    /**
     * Create a new dialog of the given type and show it.
     */
    public static InfoDialog showDialog (String message, int buttons, AttachmentSource listener)
    {     
        // Same as showDialogWithData with no user data.
        InfoDialog dialog = createDialog (message, buttons, null, listener);
        pushDialog(dialog);
        return dialog;
    }
    
    
    /**
     * Shows a dialog the caller has built.
     */
    public static void showDialog (InfoDialog dialog)
    {
        pushDialog(dialog);
    }


    // The other forms the screens call, all on the one dialog stack.

    public static InfoDialog showAlert (String message, int type, AttachmentSource listener)
    {
        // These forms all pass their type to showDialog unchanged, so they differ only in name.
        return showDialog(message, type, listener);
    }


    public static InfoDialog showMessage (String message, int type, AttachmentSource listener)
    {
        return showDialog(message, type, listener);
    }


    public static InfoDialog showConfirm (String message, int type, AttachmentSource listener)
    {
        return showDialog(message, type, listener);
    }


    public static InfoDialog showConfirmation (String message, int type, AttachmentSource listener)
    {
        return showDialog(message, type, listener);
    }


    public static InfoDialog showAlertWithFlags (String message, int type, AttachmentSource listener)
    {
        return showDialog(message, type, listener);
    }


    public static InfoDialog showTimedAlert (String message, int type, AttachmentSource listener)
    {
        return showDialog(message, type, listener);
    }


    public static void showInfoDialog (InfoDialog dialog)
    {
        pushDialog(dialog);
    }


    public static void hideInfoDialog (InfoDialog dialog)
    {
        dismissDialog(dialog);
    }


    public static void removeDialogOfType (int[] types)
    {
        removeDialogsOfTypes(types);
    }


    /**
     * Create a new dialog with the given user data and show it.
     */
    public static InfoDialog showDialogWithData (String message, int buttons, Object userData, AttachmentSource listener)
    {
        InfoDialog dialog = createDialog (message, buttons, userData, listener);
        pushDialog(dialog);
        return dialog;
    }
    
    
    
    /**
     * Builds the dialog without stacking it, so callers can change it before pushing.
     */
    public static InfoDialog createDialog (String message, int type, Object userData, AttachmentSource listener)
    {
        InfoDialog dialog = new InfoDialog(message, type);
        dialog.setUserData(userData);
        dialog.setListener(listener);
        
        return dialog;
    }
    
    /**
     * Pushes a dialog on the dialog stack and autodismisses it if necessary.
     */
    public static void pushDialog (InfoDialog dialog)
    {
        // A dialog whose shouldShow is false is never stacked; its primary command is dispatched
        // at once instead.
        if ( dialog.shouldShow() ) 
        {
            // A dialog already on the stack keeps its place and is not moved to the top.
            if ( !dialogStack.contains(dialog) ) 
            {
                dialogStack.push(dialog);
            }
        }
        else {
            dialog.dispatchCommand(dialog.primaryCommand);
        }
        
        Z7Socrates.getPlatform ();
        Displayable current = ScreenController.getCurrentDisplayable ();
        // Closes an open menu on the current screen, so the next keys go to the dialog instead of
        // the menu.
        if (current instanceof CommandScreen) {
            ((CommandScreen)current).menuOpen = false;
        }
        
        refreshCurrentScreen();
    }


    /**
     * Flushes only when the displayed screen is a CommandScreen.
     */
    private static void refreshCurrentScreen ()
    {
        Z7Socrates.getPlatform ();
        Displayable current = ScreenController.getCurrentDisplayable ();
        if (current instanceof CommandScreen) 
        {  
        	UiController.flushSink();
        }
        
    }

    
    public static boolean hasBlockingDialog ()
    {
        Enumeration elements = dialogStack.elements();
        while (elements.hasMoreElements()) {
            InfoDialog di = (InfoDialog)elements.nextElement();
            
            // Strictly greater: the lock dialog's 32768 counts as blocking, an alert's 4096 does
            // not.
            if (di.type > 4096) {
                return true;
            }
        }
        
        return false;
    }
    
    
    public static boolean hasDialogs ()
    {
        if (!dialogStack.empty()) {
            return true;
        }
        
        return false;
    }


    public static InfoDialog getTopDialog ()
    {
        // Returns null when no dialog is up; callers must check before use.
        if (!dialogStack.empty()) {
            return (InfoDialog)dialogStack.peek();
        }
        
        return null;
    }


    public void hideNotify ()
    {
        super.hideNotify ();
    }


    public static void dismissDialog (InfoDialog dialog)
    {
        // stopAnimation runs only if the dialog was on the stack. A dialog not on the stack, or
        // null, only causes a refresh.
        if (dialogStack.removeElement(dialog)) 
        {
        	dialog.stopAnimation();
        }
        
        refreshCurrentScreen();
    }


    public static void clearDialogs ()
    {
        // Walks from the top down and keeps dialogs of types 64 and 32768, including the lock
        // dialog.
        int i = dialogStack.size();
        while (i > 0) 
        {
            InfoDialog dialog = (InfoDialog)dialogStack.elementAt(--i);
            if (dialog.type == 64 
            		|| dialog.type == 32768) {
                continue;
            }
            if (dialogStack.removeElement(dialog)) {
            	dialog.stopAnimation();
            }
        }
        refreshCurrentScreen();
    }


    public static void removeDialogsOfTypes (int[] types)
    {
        // Walks backwards so that removing an element does not shift the entries still to be
        // visited. Each dialog is removed at most once, on its first matching type.
        for (int j = dialogStack.size() - 1; j >= 0; --j) 
        {
            InfoDialog dialog = (InfoDialog)dialogStack.elementAt(j);
            for (int i = 0; i < types.length; ++i) 
            {
                if (dialog.type == types[i]) 
                {
                    dialogStack.removeElement(dialog);
                    dialog.stopAnimation();
                    break;
                }
            }
        }

        refreshCurrentScreen();
    }


    public static synchronized void setInputLocked (boolean flag)
    {
        // Static, so the lock applies to key handling on every screen.
        inputLocked = flag;
    }
    
    
    public static void unlockApp () 
    {
    	// The flag is cleared before the dismissals, so later paints stop hiding the body and stop
    	// pushing the lock dialog again.
    	appLocked = false;
    	ClientCore.getInstance().touchActivity();
    	
    	dismissDialog(lockDialog);
    	// After the lock dialog goes, a type 4096 dialog left on top is dismissed too; only that
    	// one, not any below it.
    	if (dialogStack.size() != 0)
    	{
    		
    		InfoDialog dialog = (InfoDialog)dialogStack.peek();
    		if (dialog.type == 4096)
    		{
    			dismissDialog ( dialog );
    		}
    	}
    	
    	
    	UiController.flushSink();
    }
}
