package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.settings.Settings;

import java.util.Map;

/**
 * Default hooks with no effect. Behaviour changes only where a subclass overrides them.
 */
public class AccountManagement {
	/**
	 * Hook to save value as is
	 */
	public String saveValue(String tag, String val) { return val; }

	/**
	 * Hook to load value to GUI
	 */
	public String loadValue(String tag, String val) { return val; }
	
	/**
	 * Hook run when an account is saved
	 */
	public void changeAccountSave(Map<String, Node> account) { }
	
	/**
	 * Modification to number of accounts that can be edited on account list. 
	 * @return -1 for unlimited or number of maximum accounts
	 */
	public int getMaxAccountCount(){
		// Whitelabel builds allow exactly one account. Otherwise the count is unlimited.
		return Settings.whitelabel ? 1 : -1;
	}
	
	/**
	 * Returns true if allowed switching accounts (/change default account)
	 */
	public boolean allowSwitchAccounts() {
		// With a maximum of 1 there is nothing to switch to. -1 (unlimited) allows switching.
		return getMaxAccountCount() != 1;
	}
}
