/*
 * Runs a multi-page account sign-in wizard on one item-list screen, plus a separate text viewer
 * for the plain info pages, and collects the user's entries into a connector Record. The integer
 * step records which page is shown. Each show method clears the list, sets step, adds items under
 * numeric ids, and replaces the soft-key commands. commandAction then handles Next, Back, Sign In,
 * OK and Cancel according to step. Item values reach the connector only through saveField or
 * explicit puts, so a page has to be on screen before its fields are saved. Long operations are
 * submitted as scheduled tasks with this screen set as callback, and onFlagChanged opens the page
 * that follows their result.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class AccountSetupScreen extends ItemListScreen implements
  AttachmentSource, EventHandler, FlagListener, CommandListener {

  /**
   * Separate viewer for the info pages at steps 2, 6 and 12. A new one is built each time, and its
   * commands come back to this screen's commandAction because showInfoScreen makes this screen its
   * listener.
   */
  private TextViewer infoForm;

  /**
   * Set by the second constructor. The cancel branch removes it from the store when it is non-null
   * and step is not 11.
   */
  Account account;
  
  /**
   * Page id read by the switches in commandAction and onEvent. showCredentials and showDisclaimer
   * do not set it, so after the first constructor it can stay 0, and the Sign In branch treats 0
   * the same as 17.
   */
  private int step = 0;
  /**
   * 0 selects the POP wording in the summary and ports 110/995; any other value selects IMAP
   * wording and ports 143/993. Only constructor cases 2 and 3 assign it.
   */
  private int protocol;
  /**
   * When true the wizard starts at the staged info page. The user name and connector id fields are
   * built with their trailing flag cleared, and Sign In saves only the password.
   */
  private boolean existingConnector = false;
  /**
   * Derived from key 70 in the first constructor. When true, password fields show the placeholder
   * "tempPassword", Sign In stores an empty string under key 15, and Back is not offered on the
   * credential pages.
   */
  private boolean passwordSet = false;
  /**
   * Records that the sign-in info page was reached from step 12, so Back from step 2 returns to
   * step 12 rather than to the get-started page.
   */
  private boolean signInOnly = false;
  /**
   * Two-phase flag for the brand singled out in showDisclaimer. The first call sets it and skips
   * the disclaimer. Sign In then shows the disclaimer, and okCommand clears the flag and connects.
   */
  private boolean msnAccount = false;

  /**
   * Recreated by every showDisclaimer call. commandAction compares commands by identity, so only
   * the latest pair is recognised; cancelCommand is handled exactly like cmdCancel.
   */
  private Command okCommand;
  private Command cancelCommand;

  /**
   * Holds every collected value. Item ids double as record keys, so saveField(id) copies the item
   * with that id into the key of the same number.
   */
  private Record connector;
  /**
   * Stack of get-started choices: Next at step 1 pushes the focused index and showGetStarted pops
   * it, so going Back restores the earlier selection.
   */
  private Stack stepHistory;

  /**
   * Reads the password-set state for existing connectors and fills in a default brand. It then
   * picks the first page from the existing flag, the key 10 type (default 1) and the key 50 flow
   * selector (default 1).
   */
  public AccountSetupScreen(Record connector, boolean existing) {
    super(currentScreen());
    Log.info("CONNECTOR:" + connector);
    setTitle(connector.getString(11, ""));
    stepHistory = new Stack();
    this.connector = connector;
    existingConnector = existing; 
    
    if(existingConnector) {
      //existing connector
      Object o = this.connector.get(70);
      if(o==null) {
        Log.debug("PROVISION_PASSWORD_SET not defined");
      }
      else if(o instanceof Boolean) {
        passwordSet = ((Boolean)o).booleanValue();
      }
      else if(o instanceof Integer) {
        passwordSet = ((Integer)o).intValue()!=0;
      }
      else if(o instanceof String) {
        passwordSet = ((String)o).equals("true");
      }
      else {
        Log.error("PROVISION_PASSWORD_SET unknown class type: " + o.getClass().getName());
      }
    }//existingConnector

    short type = connector.getShort(10, (short) 1);
    
    //take care of connectors which does not have a specified brand
    if(connector.getString(1052675, null)==null){
      if( type==0 ||type==3 ||type==1 ||
          connector.getString(49, null)==null) {
        Log.info("WORK BRAND:"+connector.getString(49, null)
            +" "+type);
        connector.put(49, "work");
      }
    }
    // The brand string prefixes the icon name, as in brand + "_title.png", and is also the lookup
    // context for every StringTable call below.
    setTitleIcon(ImageUtil.loadImage(connector.getString(49, null), "_title.png", false));
    Log.info("Connector brand:"+connector.getString(49,null));
    setCommandListener(this);

    short connectorType = this.connector.getShort(10, (short) 1);
    // Clears the list before the first page; every show method clears it again, through initialize
    // or reset.
    initialize();
    if (existingConnector) {
      // Existing connectors always begin at the staged page (step 19) and return before any
      // progress indicator is set.
      showStagedInfo();
      return;
    }
    if (connectorType != 0 && connectorType != 1) {
      if (connectorType == 3) {
        // The text resource is requested here so that, when Next is pressed on showOwaInfo,
        // resourceText can be checked to decide whether the charge notice (step 15) comes before
        // address entry.
        ClientCore.getDataHandler().requestResource("charge.notification", "text/plain");
        showOwaInfo();
        return;
      }
      // Key 50 picks the flow: 1 gives credentials, possibly preceded by the disclaimer; 2 gives
      // mail credentials with protocol 0; 3 gives them with protocol 1. Any other value leaves the
      // list empty but still sets progress.
      switch (this.connector.getInt(50, 1)) {
        case 1:
          // showDisclaimer returns true only when it placed disclaimer text; that path returns
          // without setProgress. A false result falls through to the credentials page.
          if (!showDisclaimer()) {
            showCredentials();
            break;
          }
          return;
        case 2:
          protocol = 0;
          showMailCredentials();
          break;
        case 3:
          protocol = 1;
          showMailCredentials();
          break;
        default:
          break;
      }
      setProgress(3, 3);
      return;
    }
    // Types 0 and 1 start at the get-started choice page.
    showGetStarted();
    setProgress(3, 2);
  }
  
  
  /**
   * Re-sign-in form for an existing Account at step 11. OK hands the password field to
   * ProvisioningContentHandler.setAccountName, while Cancel or Back clears the account's busy flag
   * and leaves.
   */
  public AccountSetupScreen(UniqueId accountId, Account account) {
    super(currentScreen());

    step = 11;
    this.account = account;
    this.account.address = accountId;
    // The account is added to the store before anything is shown. The cancel branch does not
    // remove it at step 11; it only resets busy.
    ClientCore.getStore().addAccount(account);
    setTitle(account.accountName);
    setTitleIcon(ImageUtil.loadImage(account.locale, "_title.png", false));

    Account a = account;
    Log.debug("initReauthenticate()  " + a.accountName
        + " un:" + a.host + " pw:" + (a.displayName != null) );

    int marginRight = getContentWidth();

    // The connector field has no value in this constructor, so an empty Record is created. Brand
    // lookups then pass null, and StringTable falls back to the given defaults.
    if (connector == null) {
      connector = new Record();
    }

    putItem(20, 
            new InputField(marginRight,
                StringTable.getStringOrDefault("", connector.getString(49,null),
                "User Name"),  
                a.host, 
                2, 
                524288, 
                -5,
                false));
    // Prefills the password from a.displayName only when a.connected is true; otherwise the field
    // starts empty.
    InputField passwordInputField = new InputField(
        marginRight, StringTable.getStringOrDefault("credentials_page.lb.password",
            connector.getString(49, null), "Password"),
        a.connected ? a.displayName : "", 
        2, 65536, -5, true);

    putItem(15, passwordInputField);
    // Focus starts on the password because the user name field (id 20) is already prefilled from
    // a.host.
    selectById(15);

    // Item 3 exists only when a.syncing is true. cmdOk at step 11 null-checks it before copying
    // its state into account.connected.
    if(a.syncing) {    
      CheckItem saveCheckItem = new CheckItem(marginRight, "Save password", a.connected);
      putItem(3, saveCheckItem);
    }    

    // Only OK and Cancel remain; commandAction handles both at step 11.
    clearCommands();
    addCommand(cmdOk);
    addCommand(cmdCancel);
    setCommandListener(this);
  }

  // Makes sure the client is set up and returns the screen currently shown
  private static Displayable currentScreen() {
    Z7Socrates.getPlatform();
    return Display.getDisplay(Z7Socrates.activeApp).getCurrent();
  }

  /**
   * Returns whether disclaimer text was added. For the "msn" brand, the first call only sets
   * msnAccount and returns false. Later calls fill two template parameters from keys 64 and 65,
   * falling back to built-in values.
   */
  private boolean showDisclaimer() {
      // initialize runs first, so the list is emptied even on paths that return false.
      initialize();
      
      // Stays null for other brands, so the template is formatted without parameters.
      String[] format = null; 
      if(!this.msnAccount && "msn".equals(connector.getString(49,null))){
          this.msnAccount = true;
          return false;
      }
      
      if(this.msnAccount) {
          String url=connector.getString(64,null);
          String p1 = "http://tou.live.com/en-us/default.aspx";
          String p2 = "http://privacy.microsoft.com/en-us/fullnotice.aspx";
          if(url!=null) {
              p1 = url;
          }
          
          url = connector.getString(65,null);
          if(url!=null) {
              p2 = url;
          }
          format = new String[]{p1,p2}; 
      }
      
      String text = StringTable.getStringOrDefault("isp.disclaimer.text",
              connector.getString(49, null), null);
      // A brand with no disclaimer string gets false, and nothing is added to the emptied list.
      if(text==null){
          return false;
      }
      text = MessageFormatter.formatTemplate(text,
              format);
      String ok = StringTable.getString("isp.disclaimer.textok", 
              connector.getString(49, null));
      okCommand = new Command(ok, Command.OK, 1);
      String cancel = StringTable.getString("isp.disclaimer.textcancel", 
              connector.getString(49, null));
      cancelCommand = new Command(cancel, Command.CANCEL, 1);
      // The disclaimer text goes in as item 6 with this page's own OK and Cancel commands.
      WrappedTextItem continueText = new WrappedTextItem(getContentWidth(), null, text,-1);
      putItem(6, continueText);
      clearCommands();
      addCommand(okCommand);
      addCommand(cancelCommand);
      return true;
  }
  /**
   * a staged connector:
   * tells the user the account is ready and leads to the credentials page
   */
  private void showStagedInfo() {
    Log.debug("ShowStagedInfo()");
    // Step 19: Next at this step routes by connector type to the username form, the work login
    // form or the credentials page.
    step = 19;
    initialize();
    
    // {0} is the connector name from key 11 and {1} is the localized user-name label. For example,
    // name "Work" with the default label gives "You have Work email account ready for sign in...".
    String [] parameters = {
        connector.getString(11,null),
        StringTable.getStringOrDefault("credentials_page.lb.user_name",
            connector.getString(49, null), "User Name")};
    String text = "You have {0} email account ready for sign in. " +
    "You will be forwarded to the {1} " +
    "and password entry page for this account.";
    
    text = MessageFormatter.formatTemplate(text, parameters);
    WrappedTextItem textItem = new WrappedTextItem(getContentWidth(), null, text, -1);
    putItem(0, textItem);
    clearCommands();
    addCommand(cmdNext);
    // Back is offered only without a preset password; the same rule appears on every credentials
    // page.
    if (!passwordSet) addCommand(cmdBack);
  }

  /**
  * Single field for username and single field for password.
  * If multiple servers are configured a server choice is shown too.
  */
  private void showCredentials() {
      // Does not set step. Sign In therefore runs with whatever step was current: 0 from the
      // constructor or 19 from the staged page. Existing connectors take the password-only branch.
      initialize();

    String text = StringTable.getStringOrDefault("credentials_page.lb.user_name",
        connector.getString(49, null), "User Name");
    int marginRight = getContentWidth();
    String domain = "";

    /* Setup Domain Choice list */
    if (((Bundle) connector.get(46)) != null &&
        ((Bundle) connector.get(46)).size() > 1) {

      Bundle list = ((Bundle) connector.get(46));
      String[] choices = new String[list.size()];
      Enumerator enu = list.enumerate();
      String userNameDomain = connector.getString(20, null);
      int index = 0;
      int selectedServer = 0;
      if (null != userNameDomain) {
        int splitIndex = userNameDomain.indexOf('@');
        if (splitIndex >= 0) {
          userNameDomain = userNameDomain.substring(splitIndex + 1);
        } else {
          userNameDomain = null;
        }
      }

      // Each record contributes its key 52 string as an option. If several options equal the
      // domain, the last one wins the preselection.
      while (enu.hasNext()) {
        Record r = (Record)enu.next();
        choices[index] = r.getString(52, null);
        if (choices[index].equals(userNameDomain)) {
          selectedServer = index;
        }
        index++;
      }
      
      String sstr = StringTable.getString("credentials_page.server_selection_text", 
          connector.getString(49, null));

      ChoiceItem serverList = new ChoiceItem(sstr, choices, getContentWidth(), (short) 4, selectedServer, this);

      // For this brand the user-name default becomes "@" plus the first option, such as "@a.com".
      // It is used only when key 20 is absent, and onEvent then rewrites the user name on each
      // selection.
      if("msn".equals(connector.getString(49,null))){
        domain = "@" + serverList.options[0];
          serverList.setListener(this);
      }
      putItem(4, serverList);
    }

    putItem(20, 
            new InputField(marginRight, text, 
                   connector.getString(20, domain), 
                   2, 
                   524288, -5, 
                   !existingConnector)
            );

    text = StringTable.getStringOrDefault("credentials_page.lb.password",
        connector.getString(49, null), "Password");
        
    // With passwordSet the field shows "tempPassword". Sign In then stores "" rather than this
    // text.
    InputField passwordInputField = new InputField(
        marginRight, text, passwordSet ? "tempPassword" : connector.getString(15,""),
        2, 65536, -5, !passwordSet);

    putItem(15, passwordInputField);
    
    // An extra email field appears when key 68 is true.
    if (connector.getBoolean(68,false)) {
          String displayString = connector.getString(69,"");
      // A bare domain gets an '@' prefix, so "b.org" becomes "@b.org". Values that already contain
      // '@', or an empty value, are left unchanged.
      if (displayString.indexOf('@') == -1 && displayString.length()>0) {
          displayString = "@" + displayString;
      }
          InputField emailInput = new InputField(marginRight,
                  "Email Address",
                  displayString,
                  2,
                  1,
                  -5,       
                  true);
          // The field uses id 1052676, so the Sign In branch for step 0/17 finds it with
          // getItemById and validates the saved address.
          putItem(1052676, emailInput);
    }

    clearCommands();
    addCommand(cmdSignIn);
    if (!passwordSet) addCommand(cmdBack);
  }

  private void showMailCredentials() {
    // Step 7. The fields are prefilled from the connector, so going Back from step 8 shows the
    // earlier entries again.
    step = 7;
    // Stores the protocol as an Integer under key 1052675. In the first constructor, a set 1052675
    // suppresses the brand defaulting.
    this.connector.put(1052675, new Integer(protocol));
    this.initialize();
    String text;

    InputField inputField;

    text = "Email Address";
    String str = this.connector.getString(1052676, "");
    int marginRight = getContentWidth();
    
    WrappedTextItem textItem = new WrappedTextItem(marginRight, null, 
            "Enter your email address and password", -1);
    putItem(0, textItem);

    inputField = new InputField(marginRight, 
        text, str, 
        2, 1, -5, true);
    putItem(1052676, inputField);

    
    str = this.connector.getString(1052679, "");
    inputField = new InputField(marginRight,
            "Password",
            str,
            2,
            65536, -5, true);
    inputField.setInputMode("MIDP_LOWERCASE_LATIN");
    putItem(1052679, inputField);


    String s = this.connector.getString(1052685, "");
    inputField = new InputField(marginRight, 
        "User Name", s, 
        2, 524288, -5, true);
    inputField.setInputMode("MIDP_LOWERCASE_LATIN");
    putItem(1052685, inputField);
    
    // The mail credentials page reports progress 3 of 3.
    setProgress(3, 3);
    clearCommands();
    addCommand(cmdSignIn);
    addCommand(cmdBack);
  }

  private void showIncomingServer() {
    // Step 8: suggests a server name built from the email domain.
    step = 8;
    initialize();

    String servername, username, text;
    int      port;

    username = this.connector.getString(1052676, "");

    if(this.connector.getInt(50, 1)==3){
      servername = "imap." + username.substring(username.indexOf('@')+1); 
    } else {
      servername = "pop." + username.substring(username.indexOf('@')+1);
    }
    
    // The suggestion is stored only while key 1052677 is empty. Sign In at step 7 resets it to "",
    // so a changed address produces a new suggestion.
    if (this.connector.getString(1052677, "").length() == 0) {
      this.connector.put(1052677, servername);
    }

    int marginRight = getContentWidth();

    servername = this.connector.getString(1052677, "");
    InputField inputField = new InputField(marginRight, 
        "Incoming Mail Server", servername, 
        2, 524288, -5, true);
    putItem(1052677, inputField);

    // The default port is 110 for protocol 0 and 143 otherwise. onEvent replaces it when SSL is
    // toggled.
    port = this.connector.getInt(1052686, 
                     protocol == 0 ? 110 : 143);
    text = port + "";
    inputField = new InputField(marginRight,
        "Port", text, 
        2, 2, -5, true);
    putItem(1052686, inputField);

    CheckItem checkItem = new CheckItem(marginRight, "Use SSL", 
        this.connector.getBoolean(1052683, false));
    checkItem.setListener(this);
    putItem(1052683, checkItem);

    // The NTLM box exists only when key 50 is 3. Otherwise saveField(1052688) on Next finds no
    // item and stores nothing.
    if(this.connector.getInt(50, 1)==3){
      checkItem = new CheckItem(marginRight,"Use NTLM Authentication",this.connector.getBoolean(1052688, false));    
      putItem(1052688, checkItem);
    }
    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);
  }

  private void showOutgoingServer() {
    // Step 9: outgoing server settings; Next validates and saves them, then shows the summary.
    step = 9;
    initialize();

    String servername, text;
    int      port;
    WrappedTextItem tipText;
    InputField  inputField;

    int marginRight = getContentWidth();

    String emailAddress = this.connector.getString(1052676, "");
    this.connector.put(1052678,  
        "smtp." + emailAddress.substring(emailAddress.indexOf('@') + 1));
    servername = this.connector.getString(1052678, "");
    inputField = new InputField(marginRight, 
        "Outgoing SMTP Server", servername, 
        2, 
        524288, -5, true);
    putItem(1052678, inputField);

    port = this.connector.getInt(1052687, 25);
    text = "" + port;
    inputField = new InputField(marginRight,
            "Port", text, 2, 
            2, -5, true);
    putItem(1052687, inputField);

    CheckItem checkItem = new CheckItem(marginRight, "Use SSL", 
        this.connector.getBoolean(1052684, false));
    // The listener lets onEvent switch the port between 465 and 25 when SSL is toggled.
    checkItem.setListener(this);
    putItem(1052684, checkItem);
    
    checkItem = new CheckItem(marginRight, "Requires Authentication", 
            this.connector.getBoolean(1052682, false));
    putItem(1052682, checkItem);

    // The SMTP authentication section appears only when key 50 is 3.
    if(this.connector.getInt(50, 1)==3){
      tipText = new WrappedTextItem(marginRight, null, "SMTP Authentication Details", -1);
      putItem(5, tipText);
    
      // Item 6 starts checked when no SMTP user name is stored. When it is checked, Next copies
      // the incoming user name and password into the SMTP keys.
      checkItem = new CheckItem(marginRight,"Use same settings as my incoming server",this.connector.get(1052681)==null);
      putItem(6, checkItem);
  
      tipText = new WrappedTextItem(marginRight, null, "Or use:", -1);
      putItem(7, tipText);
      
      text = this.connector.getString(1052681, "");
      inputField = new InputField(
          marginRight,"User Name", text, 2, 524288, -5, true);
      putItem(1052681, inputField);
  
      text = this.connector.getString(1052680, "");
      inputField = new InputField(marginRight,
              "Password", text,
              2,
              65536,
              -5, true);
      putItem(1052680, inputField);
    }    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);
  }

  private void showAccountSummary() {
      // Step 10: read-only text items only. Sign In at this step saves nothing more and goes
      // straight to the duplicate check and connection.
      step = 10;
      initialize();

      // summary items use descending negative keys
      int index = -1;

      WrappedTextItem tipText;
      String p;
      String caption;
      int marginRight = getContentWidth() ;

      // Produces a caption such as "POP Account Details (3 of 3)". The counts are fixed values.
      String[] protoString = {protocol == 0 ? "POP" : "IMAP"};
      String[] numAccounts = {"3", "3"};
      
      caption = MessageFormatter.formatTemplate("{0} Account Details", protoString);
      caption = caption + " " + MessageFormatter.formatTemplate("({0} of {1})", numAccounts);
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      caption = "Email Address:\n" + 
              this.connector.getString(1052676, null);
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      // The password is masked as one asterisk per character. This depends on key 1052679 being
      // non-null, which Sign In at step 7 ensures through saveField.
      caption = "Password:\n" + 
              measureItemsBefore(this.connector.getString(1052679, null).length());
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);
      
      caption = "Account Name:\n" + 
              this.connector.getString(11, "");
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);
      
      tipText = new WrappedTextItem(marginRight, null, "Incoming Mail Server", -1, font);
      tipText.setListener(this);
      putItem(index--, tipText);

      caption = "Host:" + this.connector.getString(1052677, null);
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      // The port lines show -1 when the key is missing.
      tipText = new WrappedTextItem(marginRight, null, "Port:" + this.connector.getInt(1052686, -1), -1);
      tipText.setEnabled(true);
      tipText.setListener(this);
      putItem(index--, tipText);

      caption = "User Name:" + this.connector.getString(1052685, null);
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      // The incoming flags are joined on one line. Both flags set gives "Use SSL, Use NTLM
      // Authentication"; NTLM alone gives just "Use NTLM Authentication".
      if ( this.connector.getBoolean(1052683, false) ||
           this.connector.getBoolean(1052688, false) ) {

          p = this.connector.getBoolean(1052683, false) ? "Use SSL" : "";
          p += this.connector.getBoolean(1052688, false) ? (p.length() != 0 ? ", " : "") + "Use NTLM Authentication" : "";
          tipText = new WrappedTextItem(marginRight, null, p, -1);
          tipText.setListener(this);
          putItem(index--, tipText);
      }
      //--- OUTGOING SMTP
      
      tipText = new WrappedTextItem(marginRight, null, "Outgoing SMTP Server", -1, font);
      tipText.setListener(this);
      putItem(index--, tipText);

      caption = "Host:" + this.connector.getString(1052678, null);
      tipText = new WrappedTextItem(marginRight, null, caption, -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      tipText = new WrappedTextItem(marginRight, null, "Port:" + this.connector.getInt(1052687, -1), -1);
      tipText.setListener(this);
      putItem(index--, tipText);

      // if the authentication checkbox is selected
      if ( this.connector.getBoolean(1052682, false) )
      {
         // The SMTP user name line appears only when authentication is required.
         caption = "User Name:" + this.connector.getString(1052681, null);
         tipText = new WrappedTextItem(marginRight, null, caption, -1);
         tipText.setListener(this);
         putItem(index--, tipText);
      }

      if ( ( this.connector.getBoolean(1052684, false)) || ( this.connector.getBoolean(1052682, false)) ) {

          p = this.connector.getBoolean(1052684, false) ? "Use SSL" : "";
          p += this.connector.getBoolean(1052682, false) ? (p.length() != 0 ? ", " : "") + "Requires Authentication" : "";

          tipText = new WrappedTextItem(marginRight, null, p, -1);
          tipText.setListener(this);
          // The last item uses index without decrementing, because no item follows it.
          putItem(index, tipText);
      }

      clearCommands();
      addCommand(cmdSignIn);
      addCommand(cmdBack);
  }
  
  /**
   * Returns n asterisks. For example, n=4 gives "****", and n=0 or a negative n gives "".
   */
  private static String measureItemsBefore(int n){
      StringBuffer buf = new StringBuffer();
      for(int i = n-1; i>=0;--i){
          buf.append('*');
      }
      return buf.toString();
  }

  /**
   * Displays the choice between getting started and signing in on this device
   * SETS: step 1
   */
  private void showGetStarted() {
    // Step 1: Next reads the focused option from item 0.
    step = 1;
    
    int getStarted = 0;
    // Pops the index that Next at step 1 pushed; an empty stack selects 0, the first option.
    if(!stepHistory.empty()){
      getStarted = ((Integer)stepHistory.pop()).intValue();
    }
    
    initialize();
    int marginRight = getContentWidth();
    setTitle(connector.getString(11,null));
    setTitleIcon(ImageUtil.loadImage(connector.getString(49, null), "_title.png", false));
    
    String str[] = {"Get started", "Sign in on this device"};
    boolean[] itemChecked = {true,false};

    CheckableList choice = new CheckableList(str, itemChecked, marginRight, 3);
    choice.setSelectedIndex(getStarted);
    // The listener lets onEvent swap the hint in item 1 and treat item command 8 as pressing Next.
    choice.setListener(this);
    putItem(0, choice);

    WrappedTextItem tipText = new WrappedTextItem(marginRight, null,
        "I want Acme Connect to access my work email and contacts on this device.", -1);
    putItem(1, tipText);
    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);
    setProgress(3, 2);
  }

  /**
   * Show username/password/connector id form.
   * SETS: step 3
   */
  private void showUsernameForm() {
      // Step 3: Sign In validates ids 38, 20 and 15 in the work-login branch.
      step = 3;
      initialize();
     
      Log.info("USERNAME:"+StringTable.getStringOrDefault("credentials_page.lb.user_name",
          connector.getString(49, null), "User Name"));
      
      int marginRight = getContentWidth() ;

      String label = StringTable.getStringOrDefault("credentials_page.lb.user_name",
          connector.getString(49, null), "User Name");
      InputField inputField = new InputField(marginRight, label,
           connector.getString(20,""), 
            2, 524288, -5, !existingConnector);
    
      inputField.setInputMode("MIDP_LOWERCASE_LATIN");
      putItem(20, inputField);
      

      inputField = new InputField(marginRight, "Password", passwordSet?"tempPassword":connector.getString(15,""), 
              2, 65536, -5, !passwordSet);
      putItem(15, inputField);

      // Key 38 defaults to null for existing connectors and to "" for new ones.
      String connectorId;
      if (this.existingConnector) {
          connectorId = connector.getString(38, null);
      }
      else {
    	  connectorId = connector.getString(38, "");
      }
      inputField = new InputField(marginRight, "Connector ID", 
          connectorId, 
          2, 524288, -5, !existingConnector);
      inputField.setInputMode("MIDP_LOWERCASE_LATIN");
      putItem(38, inputField);
      setItemPosition(-1, -1);
      setProgress(3, 3);

      // For existing connectors focus moves to the password, because the other two fields were
      // built with their trailing flag cleared.
      if(existingConnector) {
        selectById(15);
      }
      clearCommands();     
      
      addCommand(cmdSignIn);

      if(!passwordSet) addCommand(cmdBack);
  }

  private void showEmailEntry() {
    // Step 5: item 2 holds the address. Both Next and showEmailSentInfo read it from this list.
    step = 5;
    setTitle(connector.getString(11,null));
    setTitleIcon(ImageUtil.loadImage(connector.getString(49, null), "_title.png", false));
    initialize();

    int marginRight = getContentWidth() ;

    String text1 = "Enter your work email address. An email message with sign-up instructions will be sent to you immediately.";
    
    WrappedTextItem tipText = new WrappedTextItem(marginRight, null, text1, -1);
    putItem(0, tipText);
    
    InputField inputField = new InputField(marginRight, "Email Address", connector.getString(12,""), 
            2, 1, -5, true);
    putItem(2, inputField);
    setItemPosition(3, 1);
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);
  }

  private void showOwaInfo() {
    Log.debug("ShowOWAInfo()You can access your work email with Outlook Web Access if your company's Exchange Server allows it. You will need the address of your Exchange Server. This is the same address you type into any Web browser to access your work email. Your IT manager can provide it to you.");      

    // Step 14: Next goes to the charge notice when resourceText has arrived, and to address entry
    // otherwise.
    step = 14;
    setTitle(connector.getString(11,null));

    initialize();

    WrappedTextItem tipText = new WrappedTextItem(getContentWidth(), null,
        "You can access your work email with Outlook Web Access if your company's Exchange Server allows it. You will need the address of your Exchange Server. This is the same address you type into any Web browser to access your work email. Your IT manager can provide it to you.",
        -1);
    putItem(0, tipText);    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);    
  }
  
  private void showChargeNotice2() {
    Log.debug("showChargeNotice()You can access your work email with Outlook Web Access if your company's Exchange Server allows it. You will need the address of your Exchange Server. This is the same address you type into any Web browser to access your work email. Your IT manager can provide it to you.");      

    // Step 15: shows the resource text requested in the first constructor. It is reached only
    // after resourceText was checked to be non-null.
    step = 15;
    setTitle(connector.getString(11,null));

    initialize();

    String payPerm = ClientCore.getDataHandler().resourceText;
    WrappedTextItem tipText = new WrappedTextItem(getContentWidth(), null, payPerm, -1);
    putItem(0, tipText);    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);    
  }
  
  private void showOwaAddressEntry() {
    // Step 18: item 20 here holds the server address, not a user name. Next stores it under key 24
    // and validates it.
    step = 18;
    setTitle(connector.getString(11,null));
    initialize();

    int marginRight = getContentWidth() ;

    InputField inputField = new InputField(marginRight, "OWA Server Address", 
            connector.getString(24,""), 2, 4, -5, true);
    
    putItem(20, inputField);
    
    WrappedTextItem tipText = new WrappedTextItem(marginRight, null,
        "Enter the address that you use to access OWA with your web browser and click Next:", -1);
    putItem(21, tipText);
    
    clearCommands();
    addCommand(cmdNext);
    addCommand(cmdBack);    
  }

  /**
   * Displays information about user name to be entered on the next screen
   * SETS: step 16
   */
  private void showUserNameHelp() {
      // Step 16: clears the list with reset(false) instead of initialize.
      step = 16;
      setTitle(connector.getString(11,null));
      reset(false);
      
      String[] params = {"User Name", "\\"};
      String text = "Enter your {0} and Password on the next screen.\nThe {0} and Password are those you use to access your work email. You may need to enter your domain as part of your user name, for example 'domain{1}username'.";
      text = MessageFormatter.formatTemplate(text, params);
      WrappedTextItem tipText = new WrappedTextItem(getContentWidth(), null, text, -1);
      putItem(0, tipText);

      clearCommands();
      addCommand(cmdNext);
      addCommand(cmdBack);
  }

  /**
  * Single field for username and single field for password
  */
  private void showWorkLoginForm() {
      
      // Step 17: Sign In at this step takes the same branch as step 0.
      step = 17;
      setTitle(connector.getString(11,null));
      initialize();

      int marginRight = getContentWidth() ;

      InputField inputField = new InputField(marginRight, "User Name",           
          connector.getString(20,""), 
          2, 
          524288, -5, !existingConnector);
      putItem(20, inputField);

      inputField = new InputField(marginRight, "Password", passwordSet?"tempPassword":connector.getString(15,""), 2, 
          65536, -5, !passwordSet);
      putItem(15, inputField);

      clearCommands();
      addCommand(cmdSignIn);
      if(!passwordSet) addCommand(cmdBack);
  }


  /**
   * Displays embedded message item
   * SETS: step 2
   */
  private void showSignInInfo() {
    // Step 2: shown in infoForm, so Next at this step must call Z7Socrates.setCurrent(this) to
    // bring the list back.
    step = 2;
    infoForm = new TextViewer(false);
    infoForm.setTitle(connector.getString(11,null));
    String text = "Enter your User Name and Password on the next screen. The User Name and Password are those you use to access your email at work. You selected the connector ID when you set up your service, or it is shown in your welcome email."; 
    showInfoScreen(text,
        cmdNext,
        cmdBack);
  }
  /**
   * Displays embedded message item
   * SETS: step 6
   */
  private void showEmailSentInfo() {
    // Step 6: reads item 2 of this list. Because info pages live in infoForm, the step 5 items are
    // still present when Back from step 12 calls this again.
    step = 6;

    String emailAddress = getItemById(2).text;
                                                     
    String[] values = {
          emailAddress,
        };

    infoForm = new TextViewer(false);
    infoForm.setTitle(connector.getString(11,null));
    infoForm.setProgress(3, 2);
    infoForm.setItemPosition(3, 2);

    String text = MessageFormatter.formatTemplate("An email has been sent to {0}", values) + "\n\n" +
          "On your PC, please follow the instructions in the email you just received to connect the Acme service to your email account.";

    showInfoScreen(text,
        cmdNext,
        cmdBack);

  }

  /**
   * SETS: step 12
   */
  private void showDeviceSignInInfo() {
    // Step 12: Next continues to showSignInInfo with signInOnly set.
    step = 12;
    infoForm = new TextViewer(false);
    infoForm.setTitle(connector.getString(11,null));
    infoForm.setProgress(3, 2);
    infoForm.setItemPosition(3, 3);
    String text = "You can sign in on this device.\n"+
    "\n"+
    "You cannot sign in until the Acme service is connected to your email account.";
    showInfoScreen(text,
        cmdNext,
        cmdBack);

  }

  /**
   * Makes this screen the viewer's command listener, so Next and Back on the viewer reach
   * commandAction with the step the caller just set.
   */
  private void showInfoScreen(String text, Command next, Command back) {
    infoForm.setTitleIcon(ImageUtil.loadImage(connector.getString(49, null), "_title.png", false));
    infoForm.setText(text, false);
    infoForm.addCommand(next);
    infoForm.addCommand(back);
    infoForm.setCommandListener(this);

    Z7Socrates.setCurrent(infoForm);
  }
  
  public final Displayable handleLeftSoftKey() {
      Displayable leftSoftKeyScreen = super.handleLeftSoftKey();
      
      // Leaving to MainSettingsScreen removes keys 20 and 15, so the entered user name and
      // password do not stay in the connector.
      if(leftSoftKeyScreen instanceof MainSettingsScreen) {
          this.connector.remove(20);
          this.connector.remove(15);
      }
      return leftSoftKeyScreen;
  }
  
  /**
   * Handles user input on task result via a modal message dialog box
   * 
   */
  public final void handleCommand(Command command, InfoDialog taskResultDialog) {

      Short dialogId = (Short) taskResultDialog.getUserData();
      
      if (dialogId != null ) {
          dialogId.shortValue();
      }
      
      //ignore any aborted task dialogs
      boolean cancelled = command == cmdCancel && taskResultDialog.type == 256;
      if (cancelled){

         // This applies only when the dialog carries a task id that TaskScheduler no longer
         // returns. In that case an authenticated current account with status 1 is moved to status
         // 5.
         if(taskResultDialog.getActionId()!=0 && 
              TaskScheduler.getTask(taskResultDialog.getActionId()) ==null ){
            ProvisioningContentHandler mh = ClientCore.getMessageHandler();

            Account wa = mh.currentAccount;
            if(wa!=null && wa.authenticated && wa.accountStatus==1){
              wa.setAccountStatus((byte) 5);
            }
         }  
        // Re-shows the same dialog and returns without touching step.
        taskResultDialog.showDialog();
        return;
      }
      
      // certificate problem question is pending
      if (extraHeight == 3) {

        // Cleared before the answer is evaluated, so a later command is not treated as the
        // certificate answer.
        extraHeight = 0;
        if (command == taskResultDialog.primaryCommand) {
        
          // Accepting stores true under key 59, then provisions again with a fresh progress dialog
          // tied to the new task id.
          connector.put(59, DateUtils.toBooleanObject(true));
        
          CommandScreen.dismissDialog(taskResultDialog);
          
          int taskId = ClientCore.getMessageHandler().provisionAccount(connector);
          CommandScreen.showDialog(new InfoDialog("Signing in...", 256, taskId));
          return;
        }
        CommandScreen.clearDialogs();
        return;
      }

    // At every step except 20 the result dialog is dismissed. At step 20, the primary command on a
    // dialog with targetId 1 for the "msn" brand sets account.syncing and leaves the dialog open.
    switch (step) {
    case 20: {
        if ("msn".equals(connector.getString(49,null)) &&
                command == taskResultDialog.primaryCommand && taskResultDialog.targetId ==1) {
            account.syncing = true;
          return;
        }
        break;
      }
    default:
      CommandScreen.dismissDialog(taskResultDialog);
      break;
    }
  }

  /**
   * Reacts to changes of the items on this screen.
   * itemCommand is the kind of change that happened to the item.
   */
  public final void onEvent(ItemListScreen source, BaseItem item, int itemCommand) {
      String node;

    // server choice changed: put the chosen domain into the user name
    if(itemCommand == 8 && item == getItemById(4)){
      // Runs when the server choice (item 4) reports command 8; disabled choices are ignored.
      ChoiceItem choice = ((ChoiceItem) item);
      /* Only act on non disabled sever domain */
      if (!choice.enabled) {
          return;
      }

      InputField usernameInputField = (InputField) getItemById(20);
      String username = usernameInputField.text.trim();

      int serverListIndex = choice.getSelectedIndex();
      node = choice.options[serverListIndex];
      String nodeStr;
      if (node.indexOf('.') < 0 ) { 
        nodeStr = "";
      } else {
        nodeStr = "@" + node; 
      }
      
      int splitIndex = username.indexOf('@');
      if (splitIndex >= 0) {
        username = username.substring(0, splitIndex);
      }
      usernameInputField.setValue(username + nodeStr);
      return;
    }

    int width = getContentWidth();

    // On the get-started page, item commands 1 and 6 replace the hint in item 1, and command 8
    // acts as Next.
    if(step == 1){
      if(itemCommand == 1){
        String str;
        if(step == 1){
            str = "I want Acme Connect to access my work email and contacts on this device.";
        }else{
            str = "My corporate Exchange Server allows Outlook Web Access.";
        }
        WrappedTextItem tipText = new WrappedTextItem(width, null, str, -1);
        putItem(1, tipText);
      } else if(itemCommand == 6){
        String str;
        if(step == 1){
          str = "I have installed the Acme on my PC or my administrator sent me an email inviting me to use Acme.";
        }else{
          str = "I want Acme Connect to access my work email and contacts on this device.";
        }
        WrappedTextItem tipText = new WrappedTextItem(width, null, str, -1);
        putItem(1, tipText);
      } else if(itemCommand == 8){
        commandAction(cmdNext, this);
      }
    }

    // On the incoming page, toggling SSL rebuilds the port field.
    if (step == 8) { 
      if (item == getItemById(1052683) && itemCommand == 8) {
        CheckItem mailUseSSLCheckItem = (CheckItem) item;
        boolean mailUseSSL = mailUseSSLCheckItem.checked;

        // SSL gives 995 for protocol 0 and 993 otherwise; without SSL the ports are 110 and 143.
        int serverPort = mailUseSSL ? (protocol==0?995:993) : 
                                      (protocol==0?110:143);

        // Replacing item 1052686 discards any port the user had typed.
        putItem(1052686, new InputField(width, "Port",
            new StringBuffer().append(serverPort).append("").toString(), 2, 2, -5, true));
        return;
      }
    }
    else if (step == 9 && item == getItemById(1052684) && itemCommand == 8) {
      CheckItem mailUseSSL2CheckItem = (CheckItem) item;
      boolean mailUseSSL2 = mailUseSSL2CheckItem.checked;

      // On the outgoing page, SSL gives port 465 and no SSL gives 25.
      putItem(1052687, new InputField(width, "Port",
          new StringBuffer().append(mailUseSSL2 ? 465 : 25).append("").toString(), 2, 2, -5, true));
    }
  }

  /**
   * Handles commands from this list, from infoForm and from onEvent's Next shortcut, by branching
   * on the command and then on step. Sign In, and OK after the disclaimer, set attempConnection,
   * which starts provisioning at the end.
   */
  public final void commandAction(Command command, Displayable nextScreen) {
    boolean attempConnection = false;
    
    //MSN NEXT should act like SIGNIN which then goes to the Disclaimer
    if(command == okCommand) {
        // After the disclaimer, OK clears msnAccount and flags the connection.
        if (this.msnAccount) {
            attempConnection = true;
            this.msnAccount = false;
        }
        // showCredentials rebuilds its fields from the connector, which the earlier Sign In
        // already filled.
        showCredentials();
        setProgress(3, 3);
    }
    else if (command == cmdExit) {
      ClientCore.shutdown(true);
    }
    else if (command == cmdSignIn) {      
      // Existing connectors save only the password, or "" when one is preset.
      if (existingConnector) {
        if (passwordSet) {
          connector.put(15, "");
        } else {
          saveField(15);
        }
      } else {
        Log.warn("Login w/connector " + connector+" isp server id:"+connector.getInt(34,-1));

        // Steps 0 and 17 take the credentials branch (else). Step 10 saves nothing. Step 7 is the
        // mail form, and any other step is the three-field work login.
        if (step != 0 && step != 17) {
          if (step != 10) {
            if (step == 7) {
              // The callback is registered before the connection request so that results reach
              // onFlagChanged.
              ClientCore.getMessageHandler().setCallback(this);
              String emailAddress = getItemById(1052676).text;
              // Clearing the incoming server makes showIncomingServer derive it again from this
              // address.
              connector.put(1052677, "");
              if (!DateUtils.isValidEmail(emailAddress)) {
                CommandScreen.showMessage("Check Email Address", 4096, null);
                return;
              }
              saveField(1052676);
              saveField(1052679);
              saveField(1052685);
              // Ports and security flags are reset on every step 7 Sign In. The incoming port is
              // stored as text: "110" for protocol 0, "143" otherwise.
              connector.put(1052686, new StringBuffer().append((protocol==0?110:143)).append("").toString());
              connector.put(1052687, "25");
              connector.put(1052683, BoolValue.FALSE);
              connector.put(1052684, BoolValue.FALSE);
              connector.put(1052682, BoolValue.FALSE);
              connector.put(1052688, BoolValue.FALSE);
              // This check runs after the fields were saved, so the values stay in the connector
              // even when the message is shown.
              if(emailAddress.trim().length() <= 0 || getItemById(1052685).text.trim().length() <= 0) {
                CommandScreen.showMessage("Please, fill in all values.", 4096, null);
                return;
              }
            } else {
              Log.debug("WORK LOGIN");
              // All three fields, connector id, user name and password, must be non-blank.
              if( getItemById(38).text.trim().length() <= 0 || 
                  getItemById(20).text.trim().length() <= 0 || 
                  getItemById(15).text.trim().length() <= 0) {
                CommandScreen.showMessage("Please, fill in all values.", 4096, null);
                return;
              }
              saveField(20);
              saveField(38);      
              if (passwordSet) {        
                connector.put(15, "");
              } else {
                saveField(15);
              }
            }
          }
        } else {
          Log.debug("OWA Login");

          // The user name must be non-empty before anything is saved in this branch.
          if( getItemById(20).text.trim().length() == 0) {
                  InfoDialog dlg = new InfoDialog("Please, fill in all values.",
                          4096);
                  dlg.setCommands(cmdOk, null);
                  CommandScreen.showDialog(dlg);
             return;

          }

          saveField(20);

          // The email field exists only when showCredentials added it because key 68 was true.
          if (getItemById(1052676) != null) {

              saveField(1052676);
              if (!DateUtils.isValidEmail(
                      connector.getString(1052676, ""))) {
                  CommandScreen.showMessage("Check Email Address", 4096, null);
                  return;
              }
          }

          Bundle emailConfigs = ((Bundle) connector.get(46));
          int serverIndex = 0;

          BaseItem serverChoiceItem = getItemById(4);
          if (serverChoiceItem != null) {
            String domain = connector.getString(20, "");

            // Append choosen domain if domain is not specified in the username
            if (domain.indexOf("@") == -1) { 
              ChoiceItem serverChoice = (ChoiceItem) serverChoiceItem;
              serverIndex = serverChoice.getSelectedIndex();
              domain = domain + "@" + serverChoice.getOption(serverIndex);
              connector.put(20, domain);
            }
            
            // Once a server choice exists, the resulting user name has to pass as an email
            // address.
            if (!DateUtils.isValidEmail(domain)) {
              CommandScreen.showMessage("Check Email Address", 4096, null);
              return;
            }
          }

          // Copies key 34 from the key 46 record at serverIndex into the connector.
          if (emailConfigs != null) {
            Record emailItem = (Record) emailConfigs.get(serverIndex);
            connector.put(34, emailItem.get(34));
          }
          
          if (passwordSet) {
            connector.put(15, "");
          } else {
            saveField(15);
          }
        }
      }
      // Re-sign-in at step 11 skips the duplicate check because its account is already in the
      // store.
      if (step != 11 && ClientCore.getStore().containsAccount(connector)) {
        CommandScreen.showMessage("The account is already provisioned", 4096, null);
        return;
      }
      // With msnAccount set, the disclaimer is shown instead of connecting; its OK command
      // connects later.
      if (msnAccount) {
        showDisclaimer();
      } else {
        attempConnection = true;
      }
    } else if (command != cancelCommand && command != cmdCancel) {
      if (command == cmdNext) {
        switch (step) {
        case 1: {
            // Uses the focused index of the list rather than its checked state, and pushes it so
            // showGetStarted can restore it.
            int idx = ((CheckableList)getItemById(0)).getFocusIndex();
            
            stepHistory.push(new Integer(idx));
            // With index 0, type 0 goes to email entry and type 3 to address entry. For other
            // types the page stays at step 1.
            if(idx == 0){
              if(connector.getShort(10, (short) 1) == 0){
                showEmailEntry();
                break;
              }
              if(connector.getShort(10, (short) 1)==3){
                showOwaAddressEntry();
              }
              break;
            }
            signInOnly = false;
            showSignInInfo();
            break;
        }

        case 2:
          // Both the step and the current displayable are switched back from infoForm to this
          // list.
          step = 3;
          showUsernameForm();
          Z7Socrates.setCurrent(this);
          break;

        case 5: { 
          String address_str = getItemById(2).text;
          
          InfoDialog dlg;
          
          if (DateUtils.isValidEmail(address_str)) {
            // Sends the mail as a task and registers the callback. onFlagChanged flag 3 then shows
            // the email-sent page.
            int taskId = TaskScheduler.submitMarketingMail(address_str);
            ClientCore.getMessageHandler().setCallback(this);
            dlg = new InfoDialog("Sending email...", 256, taskId);
          } else {
            dlg = new InfoDialog("The email address is invalid. Please provide a valid email address.",
                                   4096);
          }
          CommandScreen.showDialog( dlg );
          break;
        }

        case 6:
          showDeviceSignInInfo();
          break;

        case 8:
          saveField(1052677);
          // The server name is validated after it is saved, so an invalid name stays in the
          // connector while the page remains.
          if (!DateUtils.isValidDomain(connector.getStringOrNull(1052677))) {
            CommandScreen.showMessage("Invalid Server", 4096, null);
            break;
          }
          saveField(1052686);
          saveField(1052683);
          saveField(1052688);
          showOutgoingServer();
          break;

        case 9: {
          saveField(1052678);
         
          if (!DateUtils.isValidDomain(connector.getStringOrNull(1052678))) {
            CommandScreen.showMessage("Invalid Server", 4096, null);
            break;
          }

          saveField(1052687);
          saveField(1052684);
          saveField(1052682);
          saveField(1052681);        
          saveField(1052680);           
          if(connector.getBoolean(1052682,false)){
            Log.info("SMTP USERNAME:"+connector.getStringOrNull(1052681));            
            saveField(1052681);        
            saveField(1052680);
            // Parsed as null || (differs && protocol==0). A missing SMTP user always copies the
            // incoming credentials. A different user copies them only for protocol 0; for example,
            // with protocol 1 a distinct SMTP user is kept.
            if (connector.get(1052681) == null 
                    || !(connector.getStringOrNull(1052681).equals(connector.getStringOrNull(1052685))) && protocol==0) {          
              connector.put(1052681,connector.get(1052685));            
              connector.put(1052680,connector.get(1052679));
            }                    
          }

          // A checked "same settings" item 6 copies the incoming credentials regardless of the
          // test above.
          if (getItemById(6) != null && getItemById(6) instanceof CheckItem && ((CheckItem)getItemById(6)).isChecked()) {
            connector.put(1052681,connector.get(1052685));            
            connector.put(1052680,connector.get(1052679));
          }
          
          showAccountSummary();
          break;
        }

        case 12:
          signInOnly = true;
          showSignInInfo();
          break;

        case 14:
          if (ClientCore.getDataHandler().resourceText != null) {
            showChargeNotice2();
            break;
          }
          showOwaAddressEntry();
          break;

        case 15:
          showOwaAddressEntry();
          break;

        case 16:
          showWorkLoginForm();
          break;

        case 18: {
          String address = getItemById(20).text.trim();
          connector.put(24,address);
          
          InfoDialog resultDialog;
          // An address starting with "http", or one that passes isValidDomain, is submitted for
          // validation. onFlagChanged flag 2 then reports the outcome.
          if (!address.startsWith("http") && !DateUtils.isValidDomain(address)) {
              resultDialog = new InfoDialog("Verify that the URL is correct.", 4096); 
          } else {
              // Set the callback
              ClientCore.getMessageHandler().setCallback(this);
  
              int taskId = TaskScheduler.submitValidateUrl(connector);
              resultDialog = new InfoDialog("Validating...", 256, taskId);
          }
          CommandScreen.showDialog(resultDialog);
          break;
        }

        case 19:
          // A type other than 0 or 1 uses key 60 as the server address and the work login for type
          // 3, and the credentials page otherwise. Types 0 and 1 use the username form.
          if (connector.getShort(10, (short) 1) != 0 && connector.getShort(10, (short) 1) != 1) {
            if (connector.getInt(10, 1) == 3) {
              connector.put(24, connector.getStringOrNull(60));
              showWorkLoginForm();
              break;
            }
            showCredentials();
            break;
          }
          showUsernameForm();
          break;

        default:
          break;
        }
      }
      
      // handles all previous pages
      else if (command == cmdBack) {        
        // Back mostly reopens the page for the previous step. Pages shown after an info viewer
        // also call setCurrent(this).
        switch (step) {
          case 2:
            if (signInOnly) {
              showDeviceSignInInfo();
              break;
            }
            step = 1;
            showGetStarted();
            Z7Socrates.setCurrent(this);
            break;

          case 3:
            if (existingConnector) {
              showStagedInfo();
              break;
            }
            showSignInInfo();
            break;

          case 4:
            showDeviceSignInInfo();
            break;

          case 5:
            showGetStarted();
            Z7Socrates.setCurrent(this);
            break;

          case 6:
            showEmailEntry();
            Z7Socrates.setCurrent(this);
            break;

          case 8:     
            showMailCredentials(); 
            break;
            
          case 9: 
            showIncomingServer(); 
            break;
            
          case 10: 
            showOutgoingServer(); 
            break;

          // Leaving the re-sign-in form clears dialogs and the account's busy flag before
          // switching screens.
          case 11: {
            CommandScreen.clearDialogs();
            account.setBusy(false);
            Z7Socrates.setCurrent(handleLeftSoftKey());
            break;
          }

          case 12:
            showEmailSentInfo();
            break;

          case 14:
            Z7Socrates.setCurrent(handleLeftSoftKey());
            break;

          case 15:
            showOwaInfo();
            break;

          case 16:
            if (existingConnector) {
              Z7Socrates.setCurrent(handleLeftSoftKey());
            } else {
              showOwaAddressEntry();
            }
            break;

          case 17:
            if (existingConnector) {
              showStagedInfo();
            } else {
              showUserNameHelp();
            }
            break;

          case 18:
            if(ClientCore.getDataHandler().resourceText != null) {
                showChargeNotice2();
            } else {
                showOwaInfo();
            }
            break;

          // Any step without its own Back case leaves the wizard through handleLeftSoftKey.
          default:
            Z7Socrates.setCurrent(handleLeftSoftKey());
            break;
        }
      } else if (command == cmdOk) {
        switch (step) {
          // Stores the save-password choice, then passes the account and the password text to
          // setAccountName with this screen as callback.
          case 11: {
            if (getItemById(3) != null) {
              account.connected = ((CheckItem) getItemById(3)).isChecked();
            }
            ProvisioningContentHandler mh = ClientCore.getMessageHandler();
            mh.setCallback(this);
            ProvisioningContentHandler.setAccountName(account, getItemById(15).text);
            CommandScreen.showDialog(new InfoDialog("Signing in...", 256));
            break;
          }
          case 14:
            showOwaAddressEntry();
            break;
          default:
            break;
        }
      } else if (command == cmdInbox) {
        // Runs an ActionRunner for this screen as a scheduled task.
        TaskScheduler.submitRunnable(new ActionRunner(this), "LD.ca->ctMV");
      } else if (command == cmdAddAccount || command == cmdAddAccountAlt) {
        // Starts a profile sync task and shows a wait dialog tied to its id.
        int taskId = TaskScheduler.submitProfileSync();
        CommandScreen.showDialog(new InfoDialog("Please Wait...", 256, taskId));
      }
    } else {
      // Cancel outside step 11 removes any account from the store; at step 11 the account is kept
      // and only its busy flag is cleared.
      if (step != 11) {
        if(account != null) {
          ClientCore.getStore().removeAccount(account);
        }
      } else {
        account.setBusy(false);
      }
      Z7Socrates.setCurrent(handleLeftSoftKey());
    }

    // Shared ending for Sign In and the disclaimer's OK: provisions the connector and shows a
    // progress dialog. The dialog's listener is this screen, so its commands go to handleCommand.
    if (attempConnection) {
      ProvisioningContentHandler mh = ClientCore.getMessageHandler();
      mh.setCallback(this);
      int taskId = mh.provisionAccount(connector);
      InfoDialog dlg = new InfoDialog("Signing in...", 256, taskId);
      dlg.setListener(this);
      CommandScreen.showDialog(dlg);
    }
  }
  
  /**
   * Copies item id into connector key id. A missing item stores nothing.
   */
  private void saveField(int id) {
    BaseItem item = getItemById(id);
      
    if (getItemById(id) != null) {
      if (item instanceof InputField) {
        // A field reporting input type 2 whose text parses as an int, such as "995", is stored as
        // Integer 995. Other text, such as "abc", is stored unchanged.
        if (((InputField)item).getInputType() == 2) {
          try {
            int value = Integer.parseInt(item.text);
            connector.put(id, new Integer(value));
            return;
          }
          catch(NumberFormatException e) {
            connector.put(id, getItemById(id).text);
            return;
          }
        }
        connector.put(id, getItemById(id).text);
        return;
      }
      // Check items are stored as BoolValue.TRUE or BoolValue.FALSE.
      if (item instanceof CheckItem) {
        CheckItem checkItem = (CheckItem) item;          
        connector.put(id, (checkItem.checked ? BoolValue.TRUE : BoolValue.FALSE));
      }
    }
  }
  
  /**
   * Called with task results through the callback registered in commandAction. Open dialogs are
   * cleared first so progress dialogs do not linger over the next page.
   */
  public final void onFlagChanged(int flagId, boolean flagValue) {    
    // Dismiss any warnings that may have been up
    CommandScreen.clearDialogs();

    // Flag 2 reports URL validation, 3 the sent email, 4 opens the incoming server page, 5 leaves
    // the wizard, 6 asks about the certificate, and 7 returns to the mail credentials.
    switch(flagId) {
      case 2:
        if ( flagValue )  {
          showUserNameHelp();
          return;
        }
        CommandScreen.showDialog( 
                new InfoDialog("Verify that the URL is correct.", 
                               4096) );
        return;          
      case 3:      
        showEmailSentInfo();
        return;
      case 4:
        showIncomingServer();
        return;          
      case 5:
        Z7Socrates.setCurrent(handleLeftSoftKey());
        return;
      // Sets extraHeight to 3 so that handleCommand treats the next dialog answer as the
      // certificate decision. The message names the account description when available, and
      // otherwise the server address under key 24.
      case 6: {
        // ask whether the certificate problem may be ignored
        extraHeight = 3;
        String message = MessageFormatter.formatTemplate(
            "We encountered a problem with the security certificate on this site. To find out more visit {0} and look at the certificate. Do you want to ignore the certificate problem and continue?",
            new String[]{account != null && account.description != null ? account.description
                : connector != null ? connector.getString(24, "") : ""});
        CommandScreen.showMessage(message, 32, this);
        return;
      }
      case 7:
        showMailCredentials();
        break;
      default:
        break;
    }    
  }
}
