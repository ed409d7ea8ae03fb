/*
 * Fills a wizard screen according to the wizard's stage: stage 3 asks for a service host and port
 * with Next and Back, stage 5 greets the user and shows a phone number, editable or read-only,
 * with Next and Cancel, and any other stage leaves only the brand title icon.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

public final class LoginForm extends ItemListScreen {

  public LoginForm(ProvisioningWizard pwiz, Hashtable params) {
    super(ScreenController.getCurrentDisplayable());
    Z7Socrates.getPlatform();
    setTitleIcon(UiUtil.getBrandTitleImage());
    ProvisioningWizard wiz = pwiz;
    switch(pwiz.stage) {
      case 3: {
        String serviceHost = (String)params.get("host");
        // The port entry must be present and an Integer, or the unboxing throws; a missing host is
        // shown as an empty field instead.
        int servicePort = ((Integer)params.get("port")).intValue();
        int width = getContentWidth();
        WrappedTextItem catTime = new WrappedTextItem(width, null, "Enter your" 
          + " service details", -1);
        putItem(0, catTime);
        putItem(1, new InputField(width, 
          "Host", serviceHost != null ? serviceHost : "", 2, 4, -5, true));
        putItem(2, new InputField(width, 
          "Port", Integer.toString(servicePort), 2, 2, -5, true));
        addCommand(CommandScreen.cmdNext);
        addCommand(CommandScreen.cmdBack);
        break;
      }
      case 5: {
        String phoneNumber = (String)params.get("phone");
        boolean enableChange = ((Boolean)params.get("editable")).booleanValue();
        int width = getContentWidth();
        WrappedTextItem catTime = new WrappedTextItem(width, null, "Welcome to Northwind.", 
          -1, CommandScreen.font);
        putItem(0, catTime);
        WrappedTextItem header;
        InputField phone;
        // The "editable" flag picks the prompt text and whether the phone field accepts input; it
        // too must be present.
        if(enableChange) {
          header = new WrappedTextItem(width, null, "Please enter" 
            + " your mobile number", -1);
          phone = new InputField(width, "Phone number", phoneNumber, 
            2, 3, -5, true);
        } else {
          header = new WrappedTextItem(width, null, "Your mobile"
            + " number is", -1);
          phone = new InputField(width, "Phone number", phoneNumber,
            2, 3, -5, false);
        }
        putItem(1, header);
        putItem(2, phone);
        addCommand(CommandScreen.cmdNext);
        addCommand(CommandScreen.cmdCancel);
        break;
      }
      default:
        break;
    }
	}

  /**
   * Returns the text of the item registered under the given id.
   */
  public final String measureItemsBefore(int index) {
    return getItemById(index).text;
  }
}
