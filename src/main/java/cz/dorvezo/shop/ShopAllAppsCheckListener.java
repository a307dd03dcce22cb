package cz.dorvezo.shop;

import java.util.List;

/**
 * Receives the shop server's answer to Shop.checkAllServer.
 */
public interface ShopAllAppsCheckListener {
	/**
	 * Both lists are null when the server could not be asked.
	 * @param bought requested product ids that were bought
	 * @param notBought the other requested product ids
	 */
	public void onCheckServerResult(List<String> bought, List<String> notBought);
}
