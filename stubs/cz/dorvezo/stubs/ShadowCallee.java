// Stands in for the native engine libsoftphone-jni, which can't be had: number parsing via
// libphonenumber, country as the 3-letter code Code2flag knows.
package cz.dorvezo.stubs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.util.Code2flag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Callee.class)
public class ShadowCallee {
	/**
	 * Regions whose Code2flag code is not the ISO 3166 alpha-3 code (IOC-style codes, and Brunei
	 * whose alpha-3 is Bahrain's code there).
	 */
	private static final String CODES = "AE UAE AG ANT AO ANG AS ASA AW ARU BB BAR BD BAN BF BUR "
			+ "BG BUL BH BRN BM BER BN BRU BQ AHO BS BAH BT BHU BW BOT BZ BIZ CG CGO CH SUI CL CHI "
			+ "CR CRC CW AHO DE GER DK DEN DZ ALG FJ FIJ GD GRN GM GAM GN GUI GQ GEQ GR GRE GT GUA "
			+ "GW GBS HN HON HR CRO HT HAI ID INA IR IRI KH CAM KN SKN KW KUW KY CAY LB LIB LK SRI "
			+ "LS LES LV LAT LY LBA MC MON MG MAD MM MYA MN MGL MR MTN MU MRI MW MAW MY MAS NE NIG "
			+ "NG NGR NI NCA NL NED NP NEP OM OMA PH PHI PR PUR PS PLE PT POR PY PAR SA KSA SB SOL "
			+ "SC SEY SD SUD SG SIN SI SLO SV ESA SX AHO TD CHA TG TOG TO TGA TT TRI TW TPE TZ TAN "
			+ "UY URU VC VIN VI ISV VN VIE VU VAN WS SAM ZA RSA ZM ZAM ZW ZIM";
	private static final Map<String, String> sCodes = new HashMap<String, String>();

	static {
		String[] pairs = CODES.split(" ");
		for (int i = 0; i < pairs.length; i += 2) {
			sCodes.put(pairs[i], pairs[i + 1]);
		}
	}

	private String mNumber;
	private PhoneNumber mPhoneNumber;

	/**
	 * Returns the Code2flag code for an ISO 3166 region, or null if Code2flag has none.
	 */
	public static String flagCode(String region) {
		String code = sCodes.get(region);
		if (code == null) {
			try {
				code = new Locale("", region).getISO3Country();
			} catch (MissingResourceException e) {
				return null;
			}
			if (Code2flag.getFlagResource(code) == 0) {
				return null;
			}
		}
		return code;
	}

	/**
	 * Only numbers starting with + or 00 are parsed; null otherwise or when parsing fails.
	 */
	public static PhoneNumber parse(String number) {
		if (number == null) {
			return null;
		}
		if (number.startsWith("00")) {
			number = "+" + number.substring(2);
		}
		if (!number.startsWith("+")) {
			return null;
		}
		try {
			return PhoneNumberUtil.getInstance().parse(number, "ZZ");
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * The region of a number that is not (yet) valid is the main one of its country code.
	 */
	public static String region(PhoneNumber number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		String region = util.getRegionCodeForNumber(number);
		if (region == null) {
			region = util.getRegionCodeForCountryCode(number.getCountryCode());
		}
		return region;
	}

	@Implementation
	protected void init(String number) {
		mNumber = number;
		mPhoneNumber = parse(number);
	}

	@Implementation
	public String canonical() {
		if (mPhoneNumber == null) {
			return mNumber;
		}
		return PhoneNumberUtil.getInstance().format(mPhoneNumber, PhoneNumberFormat.E164);
	}

	@Implementation
	public CountryCodeRecord getCountryRecord() {
		if (mPhoneNumber == null) {
			return null;
		}
		String code = flagCode(region(mPhoneNumber));
		if (code == null) {
			return null;
		}
		return new CountryCodeRecord(code);
	}

	@Implementation
	public String humanReadable() {
		if (mPhoneNumber == null) {
			return mNumber;
		}
		return PhoneNumberUtil.getInstance().format(mPhoneNumber, PhoneNumberFormat.INTERNATIONAL);
	}

	@Implementation
	public void done() {
		mNumber = null;
		mPhoneNumber = null;
	}
}
