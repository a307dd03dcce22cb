package cz.dorvezo.softphone;

/**
 * Describes the EULA to show and the activity to start.
 */
public interface EulaInterface {

	/**
	 * Text of the EULA.
	 */
	public String getEula();
	
	/**
	 * Activity class to start.
	 */
	public Class<?> getActivity();
	
	/**
	 * Text of the accept button.
	 */
	public String getAccept();
}
