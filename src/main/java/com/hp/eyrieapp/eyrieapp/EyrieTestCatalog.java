/*
 * Builds the fixed paths of printer test files under the device's external storage and, for each
 * instance, the localized labels for every interface and test, grouped into per-interface arrays.
 * getInterfaceName maps an index in interfaceNames to its label. getTestList maps the same index
 * to a fresh list of test labels by matching that label against the interface label fields. The
 * arrays are filled from label fields during instance initialization, so a label must be declared
 * above any array that uses it. WifiTestTask picks a test by comparing the chosen label with
 * printWifi using string equality, so a label's text also serves as the test's identity.
 */
package com.hp.eyrieapp.eyrieapp;

import android.os.Environment;

import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the file paths under external storage and the localized test labels for the Eyrie
 * interfaces. Each instance looks up every label through ResourceStrings when it is built, so the
 * strings follow the locale that is active at construction.
 */
public class EyrieTestCatalog
{
	//	FILE PATHS
	public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Quorra" + File.separator + "EyrieFiles" + File.separator;

	//	FW FILES
	private static final String baseFwFile = baseDir + "FirmwareFiles/base_FDP1CN1416AR.ful";
	/**
	 * Each path appends a relative part to baseDir, which already ends with File.separator, so the
	 * parts start without a separator and use '/' inside. For example, baseDir is <storage
	 * root>/Quorra/EyrieFiles/, so this path becomes <storage
	 * root>/Quorra/EyrieFiles/FirmwareFiles/FDP1CN1416AR.ful. baseDir is computed once, when the
	 * class is loaded, so a storage root that changes later is not picked up by any of these
	 * constants.
	 */
	private static final String midHighFwFile = baseDir + "FirmwareFiles/FDP1CN1416AR.ful";
	private static final String highFwFile = baseDir + "FirmwareFiles/NLM2CN1503CR.fhx";

	//	WIFI PRINT FILES
	private static final String wifiPrintFile = baseDir + "PrintFiles/WiFiPrintFile.prn";

	//	LANPRINT FILES
	public static final String print4x6File = baseDir + "PrintFiles/4x6PrintFile.prn";	
	public static final String skewPrintFile = baseDir + "PrintFiles/SkewPrintFile.prn";
	public static final String imqsLtrMonoFile = baseDir + "PrintFiles/IMQS_No.3_v2.5_LTR_Mono.prn";
	public static final String imqsA4MonoFile = baseDir + "PrintFiles/IMQS_No.3_v2.5_A4_Mono.prn";
	public static final String pickKickFile = baseDir + "PrintFiles/pick_kick_r2.prn";

	//	PCLM FILE
	private static final String pclmFile = baseDir + "PrintFiles/ASSY_1_4_JADE_N3_T.pclm";

	//	PXL FILES
	private static final String colorTableFile = baseDir + "PrintFiles/ColorTable_rgb2cmyklinearcxf.pxl";
	private static final String colorTableResetFile = baseDir + "PrintFiles/ColorTableReset_pjl.pxl";

	//	PJL FILES
	private static final String duplexA4File = baseDir + "PrintFiles/duplex_A4.pjl";
	public static final String lanPrintFile = baseDir + "PrintFiles/lanprint.prn";

	//	LEDM FILES
	private static final String setMediaA4File = baseDir + "LEDMFiles/SetMediaToA4.ledm";
	private static final String setMediaLtrFile = baseDir + "LEDMFiles/SetMediaToLtr.ledm";
	private static final String setMediaHandlingA4File = baseDir + "LEDMFiles/SetMediaHandlingToA4.ledm";
	private static final String setCopyModeAutoFile = baseDir + "LEDMFiles/SetCopyModeToAuto.ledm";
	private static final String setCopyModeSimplexFile = baseDir + "LEDMFiles/SetCopyModeToSimplex.ledm";
	private static final String putStateEnabledFile = baseDir + "LEDMFiles/PutStateEnabled.ledm";
	private static final String putMemPresetProgResetFile = baseDir + "LEDMFiles/PutMemPresetProgReset.ledm";
	private static final String putMemPresetProgClearFile = baseDir + "LEDMFiles/PutMemPresetProgClear.ledm";
	public static final String resetFactoryDefaultsFile = baseDir + "LEDMFiles/ResetToFactoryDefaults.ledm";
	public static final String resetNvramFile = baseDir + "LEDMFiles/ResetToNVRAM.ledm";
	private static final String putFriendlyNameFile = baseDir + "LEDMFiles/PUTFriendlyName.ledm";
	private static final String putFriendlyNameNFile = baseDir + "LEDMFiles/PUTFriendlyNamen.ledm";
	private static final String putFriendlyNameDwFile = baseDir + "LEDMFiles/PUTFriendlyNamedw.ledm";
	private static final String putFriendlyNameC6File = baseDir + "LEDMFiles/PUTFriendlyNamec6.ledm";
	private static final String putFriendlyName3in1File = baseDir + "LEDMFiles/PUTFriendlyName3in1.ledm";
	private static final String configDefaultsLtrFile = baseDir + "LEDMFiles/ConfigureDefaultsLtr.ledm";
	private static final String configDefaultsA4File = baseDir + "LEDMFiles/ConfigureDefaultsA4.ledm";
	private static final String configDefaultsLtrBaseFile = baseDir + "LEDMFiles/ConfigureDefaultsLtrBase.ledm";
	private static final String configDefaultsA4BaseFile = baseDir + "LEDMFiles/ConfigureDefaultsA4Base.ledm";
	private static final String clearLogsFile = baseDir + "LEDMFiles/ClearLogs.ledm";
	public static final String enableWifiDirectFile = baseDir + "LEDMFiles/EnableWifiDirect.ledm";

	//	PJL FILES
	public static final String dropBoggyFile = baseDir + "PJLFiles/dropboggy.pjl";

	//	FW FILES
	public static final String apolloFile = baseDir + "FWFiles/apollo.rfu";
	public static final String auditManufFile = baseDir + "FWFiles/audit_manuf.rfu";
	public static final String tonerGaugeFile = baseDir + "FWFiles/TonerGauge_V06.signed.rfu";
	public static final String colossusFile = baseDir + "FWFiles/Colossus_CP_V12R.signed.rfu";
	public static final String latestFwRevFile = baseDir + "FWFiles/Latest_FW_Rev.txt";
	public static final String latestDccFwRevFile = baseDir + "FWFiles/Latest_DCC_FW_Rev.txt";
	public static final String latestTgFwRevFile = baseDir + "FWFiles/Latest_TG_FW_Rev.txt";
	public static final String latestCpFwRevFile = baseDir + "FWFiles/Latest_CP_FW_Rev.txt";
	public static final String dccFile = baseDir + "FWFiles/DCC.rfu";

	//	BOID FILES
	public static final String boidDwFile = baseDir + "BOIDFiles/eyrie_4QL26_boid_DW.rfu";	
	public static final String boidDw2File = baseDir + "BOIDFiles/eyrie_4QL26_boid_DW_2.rfu";
	public static final String boidBFile = baseDir + "BOIDFiles/eyrie_4QL27_boid_B.rfu";
	public static final String boidDw3File = baseDir + "BOIDFiles/eyrie_4QL26_boid_DW_3.rfu";

	/**
	 * Each of these lookups runs as a field initializer, once per instance, top to bottom and
	 * before any constructor body. The resulting strings are the entries of interfaceNames and the
	 * values that getTestList compares against.
	 */
	public String ethernetLabel = ResourceStrings.getString2(R.string.ethernet);
	public String faxLabel = ResourceStrings.getString2(R.string.fax);
	public String firmwareLabel = ResourceStrings.getString2(R.string.firmware);
	public String nvmWritesLabel = ResourceStrings.getString2(R.string.nvm_writes);
	public String queriesLabel = ResourceStrings.getString2(R.string.queries);
	public String testsLabel = ResourceStrings.getString2(R.string.tests);
	public String usbLabel = ResourceStrings.getString2(R.string.usb);
	public String wifiLabel = ResourceStrings.getString2(R.string.wifi);
	/**
	 * This is a fixed literal, not looked up through ResourceStrings, so its text is "Var" in
	 * every locale.
	 */
	public String variableLabel  = "Var";

	//	Ethernet
	private String readMac                 = ResourceStrings.getString2(R.string.read_mac);
	private String setMac                  = ResourceStrings.getString2(R.string.set_mac);
	public String testEthernet            = ResourceStrings.getString2(R.string.test_ethernet);

	//	Fax
	public String faxTest                 = ResourceStrings.getString2(R.string.fax_test);
	public String faxTestControlPanel     = ResourceStrings.getString2(R.string.fax_test_control_panel);

	//	Firmware
	public String readFwVersion           = ResourceStrings.getString2(R.string.read_fw_version);
	public String baseFw                  = ResourceStrings.getString2(R.string.base_fw);
	public String midHighFw               = ResourceStrings.getString2(R.string.mid_high_fw);

	//	NvmWrites	
	public String alterVerifySn           = ResourceStrings.getString2(R.string.alter_verify_sn);
	public String resetCountryLanguage    = ResourceStrings.getString2(R.string.reset_country_language);
	public String resetNetworkValues      = ResourceStrings.getString2(R.string.reset_network_values);
	public String changePageCount         = ResourceStrings.getString2(R.string.change_page_count);
	public String resetBluetooth          = ResourceStrings.getString2(R.string.reset_bluetooth);

	//	Queries
	public String readModelNumber         = ResourceStrings.getString2(R.string.read_model_number);
	public String readSerialNumber        = ResourceStrings.getString2(R.string.read_serial_number);
	public String totalPageCount          = ResourceStrings.getString2(R.string.total_page_count_2);
	public String getLtvg                 = ResourceStrings.getString2(R.string.get_ltvg);

	//	Tests
	public String test4x6                 = ResourceStrings.getString2(R.string.test_4x6);
	public String duplexTrayBin           = ResourceStrings.getString2(R.string.duplex_2nd_tray_bin);
	public String inputTapNo              = ResourceStrings.getString2(R.string.input_tap_no);
	public String led                     = ResourceStrings.getString2(R.string.led);
	public String ledScannerCal           = ResourceStrings.getString2(R.string.led_scanner_cal);
	public String moveScannerLeft         = ResourceStrings.getString2(R.string.move_scanner_left);
	public String moveScannerRight        = ResourceStrings.getString2(R.string.move_scanner_right);
	public String enterBarcode            = ResourceStrings.getString2(R.string.enter_barcode);
	public String packShip                = ResourceStrings.getString2(R.string.pack_ship);
	public String skewTest                = ResourceStrings.getString2(R.string.skew_test);
	public String techDiagnosticPage      = ResourceStrings.getString2(R.string.tech_diagnostic_page);

	//	USB
	public String dispPageCount           = ResourceStrings.getString2(R.string.disp_page_count);
	public String clrCtdgProt             = ResourceStrings.getString2(R.string.clr_ctdg_prot);
	public String inputSn                 = ResourceStrings.getString2(R.string.input_sn);
	public String usbTest                 = ResourceStrings.getString2(R.string.usb_test);

	public String  fmtFw             = ResourceStrings.getString2(R.string.fmt_fw);
	public String  dccFw             = ResourceStrings.getString2(R.string.dcc_fw);
	public String  tonerGaugeFw      = ResourceStrings.getString2(R.string.toner_gauge_fw);
	public String  ctrlPanelFw       = ResourceStrings.getString2(R.string.ctrl_panel_fw);
	public String  magicFrame        = ResourceStrings.getString2(R.string.magic_frame);
 	public String  pickKickTest      = ResourceStrings.getString2(R.string.pick_kick_test);
	public String  dropBoggy         = ResourceStrings.getString2(R.string.drop_boggy);
	public String  resetValues       = ResourceStrings.getString2(R.string.reset_values);
	public String  clearLogs         = ResourceStrings.getString2(R.string.clear_logs);
	/**
	 * This reads the same resource as faxTestControlPanel, so the two fields hold equal strings
	 * and are indistinguishable under equals.
	 */
	public String  faxTestPanel      = ResourceStrings.getString2(R.string.fax_test_control_panel);
	public String  scannerCal        = ResourceStrings.getString2(R.string.scanner_cal);
	public String  sendBoid          = ResourceStrings.getString2(R.string.send_boid);
	public String  getPrinterInfo    = ResourceStrings.getString2(R.string.get_printer_info);
	public String  inputPin          = ResourceStrings.getString2(R.string.input_pin);
	public String  configCustomer    = ResourceStrings.getString2(R.string.config_customer);

	//	Wifi
	private String  readWifiMac      = ResourceStrings.getString2(R.string.read_wifi_mac);
	private String  setWifiMac       = ResourceStrings.getString2(R.string.set_wifi_mac);
	public String  testWifi          = ResourceStrings.getString2(R.string.test_wifi);
	public String  printWifi         = ResourceStrings.getString2(R.string.print_wifi);
	public String  enableWifiDirect  = ResourceStrings.getString2(R.string.enable_wifi_direct);

	/**
	 * This literal has the same text as the single entry of variableTests, and like variableLabel
	 * it is not localized.
	 */
	public String variableTest  = "Var_1";

	//	ARRAYS
 	public String [] interfaceNames = {
		usbLabel,
		ethernetLabel,
		wifiLabel
	};
	
	/**
	 * interfaceNames, declared just above, fixes the index order used by getInterfaceName and
	 * getTestList: 0 is USB, 1 is Ethernet and 2 is WiFi. Each array copies the current value of
	 * the label fields when it is initialized, so a label field declared below an array would
	 * appear in it as null.
	 */
	public String [] ethernetTests = {
		testEthernet
	};

	public String [] faxTests = {
		faxTestControlPanel
	};
																  
	/**
	 * There are nine entries, and this is the order of the list that getTestList returns for index
	 * 0 or -1.
	 */
	public String [] usbTests = {
		getPrinterInfo,
		dispPageCount,
		sendBoid,
		fmtFw,
		usbTest,
		inputSn,
		inputPin,
		resetValues,
		configCustomer
	};

	public String [] wifiTests = {
		printWifi
	};

	public String [] variableTests = {
		"Var_1"
	};

	/**
	 * There is no range check. An index outside 0 to 2, including -1, throws
	 * ArrayIndexOutOfBoundsException, whereas getTestList accepts -1.
	 */
	public String getInterfaceName(int interfaceIndex)
	{
		return interfaceNames[interfaceIndex];
	}

	/**
	 * Resolves the index to an interface label and returns a new ArrayList copied from the
	 * matching array, so a caller can change the list without touching the arrays. For example,
	 * index 0 gives usbLabel and a nine-entry list starting with getPrinterInfo, and index 2 gives
	 * wifiLabel and the single-entry list holding printWifi. An index above 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ArrayList<String> getTestList(int interfaceIndex)
	{
		ArrayList<String> tests = new ArrayList<String>(Arrays.asList(ethernetTests));

		// -1 is treated as the first interface, so it returns the same USB list as 0. Any other
		// negative index still throws.
		if (interfaceIndex == -1) interfaceIndex = 0;

		// The branches compare label text in the order Ethernet, fax, USB, WiFi, variable. If two
		// localized labels had the same text, the earlier branch would win.
		if (interfaceNames[interfaceIndex].equals(ethernetLabel))
		{
			tests = new ArrayList<String>(Arrays.asList(ethernetTests));
		}
		else if (interfaceNames[interfaceIndex].equals(faxLabel))
		{
			tests = new ArrayList<String>(Arrays.asList(faxTests));
		}
		else if (interfaceNames[interfaceIndex].equals(usbLabel))
		{
			tests = new ArrayList<String>(Arrays.asList(usbTests));
		}
		else if (interfaceNames[interfaceIndex].equals(wifiLabel))
		{
			tests = new ArrayList<String>(Arrays.asList(wifiTests));
		}
		else if (interfaceNames[interfaceIndex].equals(variableLabel))
		{
			tests = new ArrayList<String>(Arrays.asList(variableTests));
		}
		else
		{
			// A label that matches none of the branches yields null rather than an empty list, so
			// the result has to be checked before it is iterated.
			tests = null;
		}
		return tests;
	}
}
