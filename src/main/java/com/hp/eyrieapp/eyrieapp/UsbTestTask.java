package com.hp.eyrieapp.eyrieapp;

import android.os.Build;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.HttpUtil.Base64AuthEncoder;
import com.hp.eyrieapp.CommandIds.TagExtractor;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.QuorraGlobalClass;
import com.hp.eyrieapp.usb.PrinterChannel;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * The fields used throughout (channel, listener, log, dialogTitle) and the static selection are
 * inherited from AppTask; this class only adds the command catalog and the action methods that use
 * them.
 */
public class UsbTestTask extends AppTask {
	/**
	 * Instance whose fields hold the command names doInBackground compares against; the file paths
	 * come from static members of the same class instead.
	 */
	EyrieTestCatalog commands = new EyrieTestCatalog();

	/**
	 * Every action method calls channel methods without a null check, so chan must be non-null and
	 * open before the task runs.
	 */
	public UsbTestTask(BaseDrawerActivity act, PrinterChannel chan) {
		// Stores into inherited fields; the channel is closed in onPostExecute or onCancelled.
		listener = act;
		channel = chan;
	}

	/*
	 *  runResets test call for /DevMgmt/...ManufacturingConfigDyn.xml file, Preset code = resetToFactoryDefaults
	 */
	private void runResetsTest() {
		// Three steps in a fixed order: a GET to obtain a reply from which the Authorization
		// header is built, a PUT that asks for a general reset, then the user dialogs. The PUT
		// needs the header from the first reply, so the GET must come first.
		try {
			// Mode 2 is set before every HTTP exchange in this class; most raw file sends use mode
			// 1 instead.
			channel.setMode(2, true);
			String headerPayload = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = headerPayload.getBytes();
			// Only this reply is kept; it is handed to basicAuthHeader and its content is not
			// checked in any other way.
			String HeaderResponse = channel.request(HeaderBytes, 0);
			// set up http authorization header
			String authHeader;
			// The leading crlf is needed because the PUT request line below is concatenated
			// directly with authHeader; without it the Authorization header would run onto the
			// request line.
			authHeader = Base64AuthEncoder.crlf + Base64AuthEncoder.basicAuthHeader(HeaderResponse);
			// send the factory defaults reset
			String payload =
					"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + authHeader + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:600" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- THIS DATA SUBJECT TO DISCLAIMER(S) " +
					"INCLUDED WITH THE PRODUCT OF ORIGIN.  " + Base64AuthEncoder.crlf +
					" --><mcdyn:ManufacturingConfigDyn " +
					"xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" " +
					"xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 " +
					"../schemas/ManufacturingConfigDyn.xsd\">" +
					"<mcdyn:PrinterGeneralReset>resetToFactoryDefaults</mcdyn:PrinterGeneralReset></mcdyn:ManufacturingConfigDyn>";
			byte[] payloadBytes = payload.getBytes();
			// The reply to the reset PUT is not read or checked; the completion dialogs are shown
			// whatever the printer answers.
			channel.request(payloadBytes, 0);
			// The two dialogs run one after the other, and progress reaches 100 only after both
			// calls have returned.
			showResult (ResourceStrings.getString2(R.string.test_complete), ResourceStrings.getString2(R.string.wait_printer_reset));
			showResult(ResourceStrings.getString2(R.string.turn_off), ResourceStrings.getString2(R.string.turn_off_resets));
			publishProgress("100");
		}  catch (Exception e) {
			try {
				// showResult can throw InterruptedException. When it does, the error text goes
				// only into log.
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runResetsTest()\n";
			}
			// An entry of e's stack trace is logged here rather than its message, so the log shows
			// where the failure happened, not why.
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runResetsTest()\n";
			// Every handler ends the task with cancel(true) after recording the error in log.
			cancel(true);
		}
	}


	/*
	 * find value string of the entry with the given id (searches the first 99 entries)
	 */
	private static String findValueById(String xml, String id) {
		// i counts entries from 1. The loop stops at the first <mcdyn:ID> whose text equals id
		// exactly, then returns the <mcdyn:ValueString> with the same index. Example: if "15" is
		// the 3rd ID, the 3rd ValueString is returned. IDs and value strings must therefore appear
		// in matching order. The comparison is exact, so "015" would not match "15".
		int i=1;
		while (TagExtractor.extractTagValue(xml, "<mcdyn:ID>", i).equals(id)==false) {
			// The pre-increment means indexes 1 to 99 are tried; when i reaches 100 the literal
			// "not found" is returned instead of null. Callers that parse the result as a number
			// then get a NumberFormatException.
			if (++i>=100) {
				return "not found";
			}
		}
		return TagExtractor.extractTagValue(xml, "<mcdyn:ValueString>", i);
	}

	/*
	 * gives the request with its Content-Length set to the byte length of the body after the blank line
	 */
	private static String withContentLength(String request) {
		// The body starts after the first blank line (two crlf). Example: a body of "<a/>" is 4
		// bytes, so "Content-Length: 1099" becomes "Content-Length: 4". Each crlf inside the body
		// counts as 2 bytes.
		String blankLine = Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
		String body = request.substring(request.indexOf(blankLine) + blankLine.length());
		// Only the first header spelled exactly "Content-Length: " followed by digits is replaced;
		// a request without such a header comes back unchanged. The length uses getBytes with the
		// default charset, the same call the callers use to send, so the count matches the bytes
		// that go out.
		return request.replaceFirst("Content-Length: \\d+", "Content-Length: " + body.getBytes().length);
	}


	/* reset to NVRAM
	 * */
	private void resetToNvram() {

		// The request is split across two writes: a header sent here with channel.send, then a
		// file streamed by sendFile. The reply is read afterwards with an empty request.
		try {

			String payload;

			channel.setMode(2, true);
			String headerPayload = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = headerPayload.getBytes();
			String HeaderResponse = channel.request(HeaderBytes, 0);
			// set up http authorization header
			String authHeader;
			// As in runResetsTest, the crlf in front of the header lets it follow the request line
			// directly.
			authHeader = Base64AuthEncoder.crlf + Base64AuthEncoder.basicAuthHeader(HeaderResponse);

			publishProgress("40");

			// Send payload header
			payload = "PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + authHeader + Base64AuthEncoder.crlf;
			byte[] payloadBytes = payload.getBytes();
			// send writes without collecting a reply; the reply is read later by the empty
			// request.
			channel.send(payloadBytes);

			// send command resetToNVRAM
			sendFile(EyrieTestCatalog.resetNvramFile, false, false);

			// An empty request after the file collects the printer's answer, and the raw text is
			// shown to the user without being parsed.
			showResult("resetToNVRAM Result:", channel.request("".getBytes(), 0));
			// Progress jumps from 60 to 80 with no work in between; only the switch back to mode 1
			// separates 80 from 100.
			publishProgress("60");
			publishProgress("80");
			// The channel goes back to mode 1 after the HTTP exchange, before the final dialog.
			channel.setMode(1, true);
			publishProgress("100");
			showResult (ResourceStrings.getString2(R.string.test_complete), ResourceStrings.getString2(R.string.turn_off_resets));
		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runResetsTest()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runResetsTest()\n";
			cancel(true);
		}
	}


	/* configure the printer for the customer: counters and logs, locale, cold reset paper size,
	 * media size and power save timeout */
	private void configForCustomer() {

		// Two pop-ups come first (paper size, then region option). Three PUTs follow in order
		// (ManufacturingConfigDyn, MediaDyn, ProductConfigDyn), each followed by an empty request
		// whose reply is checked for "200 OK".
		try {

			// After the title, the "2" gives the number of choices that follow and "pop-up" asks
			// for a selection dialog; the chosen text ends up in AppTask.selection.
			publishProgress(ResourceStrings.getString2(R.string.sel_paper_size_reset), "2", "pop-up",
					ResourceStrings.getString2(R.string.letter), ResourceStrings.getString2(R.string.a4));
			// Blocks until some thread calls notify on the "monitor" literal. String literals are
			// interned, so every class that uses this literal locks the same object. The pop-up's
			// choice must already be in AppTask.selection by then. If the wait is interrupted, the
			// error is logged and the printer is left as it is.
			synchronized ("monitor") {
				try {
					"monitor".wait();
				} catch (InterruptedException e) {
					log = log+"EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
							"In method: AppUSBTask.configForCustomer()\n";
					return;
				}
			}
			// Anything other than the exact letter string, including the A4 string or a stale
			// value, selects A4. Example: a selection of "Letter" (if that is the resource text)
			// gives "letter" and "na_letter_8.5x11in"; any other text gives "A4" and
			// "iso_a4_210x297mm".
			String selection="letter";
			String mediaSizeName="na_letter_8.5x11in";
			if (AppTask.selection.equals(ResourceStrings.getString2(R.string.letter))) {
				selection = "letter";
				mediaSizeName = "na_letter_8.5x11in";
			}else{
				selection = "A4";
				mediaSizeName = "iso_a4_210x297mm";
			}

			// Second pop-up, with the same handshake on "monitor" as the first; it overwrites
			// AppTask.selection, so the paper choice must already have been read above.
			publishProgress(ResourceStrings.getString2(R.string.select_option), "2", "pop-up",
					ResourceStrings.getString2(R.string.bgj_ab0), ResourceStrings.getString2(R.string.other_Option));
			synchronized ("monitor") {
				try {
					"monitor".wait();
				} catch (InterruptedException e) {
					log = log + "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
							"In method: AppUSBTask.configForCustomer()\n";
					return;
				}
			}
			// Only an exact match with the first option gives "localeUS"; any other selection
			// falls back to the world-wide code.
			String localeUS="";
			if (AppTask.selection.equals(ResourceStrings.getString2(R.string.bgj_ab0))) {
				localeUS = "localeUS";
			} else {
				//default - World Wide region code
				localeUS = "localeWorldWide";
			}

			String payload;
			channel.setMode(2, true);

			//get ProductConfigDyn for the authorization header and product number
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = httpHeader.getBytes();
			// One reply supplies both the Authorization header and the product number.
			String response = channel.request(HeaderBytes, 0);

			//define authHeader (without crlf)
			String authHeader = Base64AuthEncoder.basicAuthHeader(response);

			//skip wifi settings for the non-wifi product 9YF82A
			String productNumber = TagExtractor.extractTagValue(response, "<dd:ProductNumber>", 1);
			boolean Wifi=true;
			// The match is exact; any other product number, including an empty value when the tag
			// is missing, keeps Wifi true.
			if(productNumber.equals("9YF82A")) {
				Wifi = false;
			}
			// Progress marks are 25, 50, 75, 80, 90 and 100 as the three PUTs complete.
			publishProgress("25");

			// The body clears counters and error logs and sets the secure NVRAM items. The
			// Content-Length written here is only a placeholder; withContentLength rewrites it
			// before sending, because the body length depends on the Wifi lines and the chosen
			// locale and paper size.
			payload =
			"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"Accept: */*" + Base64AuthEncoder.crlf +
					"User-Agent: python-requests/2.13.0" + Base64AuthEncoder.crlf +
					"Content-type: text/xml" + Base64AuthEncoder.crlf +
					"Content-Length: 1099" + Base64AuthEncoder.crlf +
					authHeader + Base64AuthEncoder.crlf +
					"HOST: USB" + Base64AuthEncoder.crlf +
					Base64AuthEncoder.crlf +
					"<?xml version='1.0' encoding='UTF-8'?>" + Base64AuthEncoder.crlf +
					"<!--   THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN." + Base64AuthEncoder.crlf +
					" -->" + Base64AuthEncoder.crlf +
					"<mcdyn:ManufacturingConfigDyn xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 ../schemas/ManufacturingConfigDyn.xsd\">" + Base64AuthEncoder.crlf +
					"  <mcdyn:ClearAllCounters>true</mcdyn:ClearAllCounters>" + Base64AuthEncoder.crlf +
					"  <mcdyn:ErrorLogClear>true</mcdyn:ErrorLogClear>" + Base64AuthEncoder.crlf +
					"  <mcdyn:ServiceErrorLogClear>true</mcdyn:ServiceErrorLogClear>" + Base64AuthEncoder.crlf +
					"  <mcdyn:DeviceConfigure>" + Base64AuthEncoder.crlf +
					"    <mcdyn:InstallDate>INVALID</mcdyn:InstallDate>" + Base64AuthEncoder.crlf +
					"    <mcdyn:SecureNvramItems>" + Base64AuthEncoder.crlf +
					"      <mcdyn:DCCNvramRestore>enabled</mcdyn:DCCNvramRestore>" + Base64AuthEncoder.crlf +
					"      <mcdyn:ManufacturingModePreset>off</mcdyn:ManufacturingModePreset>" + Base64AuthEncoder.crlf +
					"    </mcdyn:SecureNvramItems>" + Base64AuthEncoder.crlf;

			// The Locale element sits inside this block, so when Wifi is false the region choice
			// from the second pop-up is not sent at all.
			if(Wifi==true) {
				payload = payload +
						"    <mcdyn:WifiDirectDefault>true</mcdyn:WifiDirectDefault>" + Base64AuthEncoder.crlf +
						"    <mcdyn:Locale>" + localeUS + "</mcdyn:Locale>" + Base64AuthEncoder.crlf;
			}

			// The body is closed only after the optional block, so the PaperConfig element always
			// follows DeviceConfigure.
			payload = payload +
					"  </mcdyn:DeviceConfigure>" + Base64AuthEncoder.crlf +
					"  <mcdyn:PaperConfig>" + Base64AuthEncoder.crlf +
					"    <mcdyn:ColdResetPaperSize>"+selection+"</mcdyn:ColdResetPaperSize>" + Base64AuthEncoder.crlf +
					"  </mcdyn:PaperConfig>" + Base64AuthEncoder.crlf +
					"</mcdyn:ManufacturingConfigDyn>";

			// send writes without reading; the printer's answer is collected by the empty request
			// that follows.
			channel.send(withContentLength(payload).getBytes());
			publishProgress("50");

			//Check ACK and send MediaDyn.xml
			if(channel.request("".getBytes(),0).indexOf("200 OK")==-1) {
				showResult ("MfgCfgDyn Reset", "ERROR: Reset unsuccessful");
			}
			// Unlike the first PUT, this request and the ProductConfigDyn one carry no
			// Authorization header.
			payload =
					"PUT /DevMgmt/MediaDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"Accept: */*" + Base64AuthEncoder.crlf +
					"User-Agent: python-requests/2.13.0" + Base64AuthEncoder.crlf +
					"Content-type: text/xml" + Base64AuthEncoder.crlf +
					"Content-Length: 572" + Base64AuthEncoder.crlf +
					"HOST: USB" + Base64AuthEncoder.crlf +
					Base64AuthEncoder.crlf +
					"<?xml version='1.0' encoding='UTF-8'?>" + Base64AuthEncoder.crlf +
					"<!--  THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN.  -->" + Base64AuthEncoder.crlf +
					"<mediadyn2:MediaDyn xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" xmlns:ledm=\"http://www.printvendor.example/schemas/imaging/con/ledm/2007/09/21\" xmlns:mediadyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/mediadyn/2007/11/28\" xmlns:mediadyn2=\"http://www.printvendor.example/schemas/imaging/con/ledm/mediadyn/2009/05/21\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + Base64AuthEncoder.crlf +
					"  <dd:MediaSizeName>"+mediaSizeName+"</dd:MediaSizeName>" + Base64AuthEncoder.crlf +
					"</mediadyn2:MediaDyn>";
			// As above, the placeholder length is replaced by the real byte count of the MediaDyn
			// body.
			channel.send(withContentLength(payload).getBytes());
			publishProgress("75");

			//Check ACK and send ProductConfigDyn.xml
			if(channel.request("".getBytes(),0).indexOf("200 OK")==-1) {
				showResult ("MediaDyn Reset", "ERROR: Reset unsuccessful");
			}
			// Sets the power-save timeout; its reply is checked in the same way as the other two.
			payload =
					"PUT /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"Accept: */*" + Base64AuthEncoder.crlf +
					"User-Agent: python-requests/2.13.0" + Base64AuthEncoder.crlf +
					"Content-type: text/xml" + Base64AuthEncoder.crlf +
					"Content-Length: 943" + Base64AuthEncoder.crlf +
					"HOST: USB" + Base64AuthEncoder.crlf +
					Base64AuthEncoder.crlf +
					"<?xml version='1.0' encoding='UTF-8'?>" + Base64AuthEncoder.crlf +
					"<!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN. -->" + Base64AuthEncoder.crlf +
					"<prdcfgdyn2:ProductConfigDyn " +
					"xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
					"xmlns:prdcfgdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05\" " +
					"xmlns:prdcfgdyn2=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2009/03/16\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/ dd/DataDictionaryMasterLEDM.xsd " +
					"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05 ProductConfigDyn.xsd " +
					"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2009/03/16 ledm2/ProductConfigDyn.xsd\">" + Base64AuthEncoder.crlf +
					"  <prdcfgdyn2:ProductSettings>" + Base64AuthEncoder.crlf +
					"    <dd:PowerSaveTimeout>1minute</dd:PowerSaveTimeout>" + Base64AuthEncoder.crlf +
					"  </prdcfgdyn2:ProductSettings>" + Base64AuthEncoder.crlf +
					"</prdcfgdyn2:ProductConfigDyn>";
			// Last of the three PUTs; the same withContentLength rewrite applies.
			channel.send(withContentLength(payload).getBytes());
			publishProgress("80");

			//Check ACK
			if(channel.request("".getBytes(),0).indexOf("200 OK")==-1){
				showResult("ProductCfgDyn Reset", "ERROR: Reset unsuccessful");
			}
			// 90 and 100 are published back to back; there is no work between them.
			publishProgress("90");

			publishProgress("100");

			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.turn_off_resets));
		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.configForCustomer()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.configForCustomer()\n";
			cancel(true);
		}
	}


	/***
	 * Base64 encoding used where java.util.Base64 is not available;
	 * encodes the first 21 bytes of the padded input
	 * @param unpaddedPass
	 * @return base64encoded String for auth header
	 */
	private static String toBase64(String unpaddedPass) {
		// Two NUL characters are appended so that the 7 groups of 3 characters can be cut without
		// running past the end for a 19-character input. An input shorter than 19 characters makes
		// substring throw.
		String password = unpaddedPass + "\0\0"; //add padding
		String encoded64 = "";
		int a = 0;
		int b = 3;

		//encode 7 groups of 3 bytes
		for(int i=0;i<7;i++) {
			String portion = password.substring(a,b);
			// Each 3-byte group becomes a number whose base-2 text is left-padded with zeros to
			// exactly 24 bits, so it splits into four 6-bit values.
			BigInteger input = new BigInteger(portion.getBytes());
			String binaryinput = input.toString(2); //base 2
			while(binaryinput.length()!=24) {
				binaryinput = ("0"+binaryinput); //pad 0's
			}
			a=a+3;
			b=b+3;
			int x=0;
			int y=6;
			// Each 6-bit slice indexes the standard Base64 alphabet. Example: "abc" is 0x61 0x62
			// 0x63, giving the bits 011000 010110 001001 100011, that is 24, 22, 9, 35, which
			// yields "YWJj".
			for(int j = 0; j<4;j++) {
				String byte6 = binaryinput.substring(x,y);
				int index = Integer.parseInt(byte6,2);
				encoded64 = encoded64 + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".substring(index,index+1);
				x=x+6;
				y=y+6;
			}
		}
		// For a 19-character input, the 7th group holds one data byte and two NULs. Its first two
		// characters are the same as in standard encoding and the last two are "A"; keeping 26
		// characters and adding "==" gives the same 28 characters java.util.Base64 produces for 19
		// bytes.
		encoded64 = (encoded64.substring(0,26))+"=="; //remove extra "A" + pad
		return encoded64;
	}


	//call for page count values
	private void displayPageCount() {

		try {

			// A single GET; the page count is taken from the reply and no Authorization header is
			// needed.
			channel.setMode(2, true);
			String payload =
					"GET /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;

			byte[] bodyBytes = payload.getBytes();
			String SNString = channel.request(bodyBytes,0);
			// Only the first <dd:MonochromeImpressions> tag is read.
			String BMString = TagExtractor.extractTagValue(SNString, "<dd:MonochromeImpressions>", 1);

			// A missing or non-numeric tag makes Integer.valueOf throw NumberFormatException,
			// which ends in the catch below.
			int pageCountMono = Integer.valueOf(BMString);
			// The colour count is fixed at 0, so the total shown always equals the monochrome
			// count.
			int pageCountColor = Integer.valueOf("0");
			int pageCount = pageCountMono + pageCountColor;
			showResult(ResourceStrings.getString2(R.string.disp_page_count), pageCount+ "");

			publishProgress("100");
		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.displayPageCount()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.displayPageCount()\n";
			cancel(true);
		}
	}


	/* drop boggy test - sends the drop boggy test file */
	private void dropBoggy() {

		try {

			// The test file is streamed in mode 1 with no HTTP exchange before or after it.
			channel.setMode(1, true);
			sendFile(EyrieTestCatalog.dropBoggyFile, true, false);
			showResult (ResourceStrings.getString2(R.string.test_complete), ResourceStrings.getString2(R.string.test_complete));
			publishProgress("100");
		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.dropBoggy()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.dropBoggy()\n";
			cancel(true);
		}
	}

	/*
	 * verify values returned by scanner after calibration for each resolution
	 */
	private void checkScanlineStats(String resolution){
		// The limits start at 40..255 but are overwritten by the switch, so only the table there
		// applies: 300 dpi 40..254, 600 and 1200 dpi 60..254, any other text 60..255.
		boolean error=false;
		int minRedTdioLimit=40;
		int minGreenTdioLimit=40;
		int minBlueTdioLimit=40;
		int maxRedTdioLimit=255;
		int maxGreenTdioLimit=255;
		int maxBlueTdioLimit=255;

		try {

			// A String switch; resolution must be non-null, which holds for the literals
			// scannerCalibration passes.
			switch (resolution) {

				case "300":
					minRedTdioLimit = 40;
					minGreenTdioLimit = 40;
					minBlueTdioLimit = 40;
					maxRedTdioLimit = 254;
					maxGreenTdioLimit = 254;
					maxBlueTdioLimit = 254;
					break;
				case "600":
					minRedTdioLimit = 60;
					minGreenTdioLimit = 60;
					minBlueTdioLimit = 60;
					maxRedTdioLimit = 254;
					maxGreenTdioLimit = 254;
					maxBlueTdioLimit = 254;
					break;
				case "1200":
					minRedTdioLimit = 60;
					minGreenTdioLimit = 60;
					minBlueTdioLimit = 60;
					maxRedTdioLimit = 254;
					maxGreenTdioLimit = 254;
					maxBlueTdioLimit = 254;
					break;
				default:
					minRedTdioLimit = 60;
					minGreenTdioLimit = 60;
					minBlueTdioLimit = 60;
					maxRedTdioLimit = 255;
					maxGreenTdioLimit = 255;
					maxBlueTdioLimit = 255;
					break;
			}

			String[] maxMin;
			//get /CIMation.xml to retrieve calibration table values (MaxRedValue, MinRedValue....)
			String httpHeader = "GET /DevMgmt/CIMation.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = httpHeader.getBytes();
			// This GET carries no Authorization header; the statistics are read from its reply.
			String HeaderResponse = channel.request(HeaderBytes, 0);

			// The first <cim:SCANNER-SCANLINE-STATISTICS> value is split on ';'. At least 17
			// fields are needed, because index 16 is read; fewer fields throw
			// ArrayIndexOutOfBoundsException, which is caught below.
			maxMin = TagExtractor.extractTagValue(HeaderResponse, "<cim:SCANNER-SCANLINE-STATISTICS>", 1)
					.split(";");
			// The fields used are 0 and 2 for red, 7 and 9 for blue, 14 and 16 for green, as
			// maximum and minimum in that order.
			String MaxRedValue = maxMin[0];
			String MinRedValue = maxMin[2];
			String MaxBlueValue = maxMin[7];
			String MinBlueValue = maxMin[9];
			String MaxGreenValue = maxMin[14];
			String MinGreenValue = maxMin[16];
			//Red color validation
			if (Integer.valueOf(MaxRedValue) > maxRedTdioLimit) {
				error=true;
				showResult("Error", "MaxRedValue " + MaxRedValue +
						ResourceStrings.getString2(R.string.greater_top_limit));
			}
			if (Integer.valueOf(MinRedValue) < minRedTdioLimit) {
				error=true;
				showResult("Error", "MinRedValue " + MinRedValue +
						ResourceStrings.getString2(R.string.less_low_limit));
			}
			//Blue color validation
			if (Integer.valueOf(MaxBlueValue) > maxBlueTdioLimit) {
				error=true;
				showResult("Error", "MaxBlueValue " + MaxBlueValue +
						ResourceStrings.getString2(R.string.greater_top_limit));
			}
			if (Integer.valueOf(MinBlueValue) < minBlueTdioLimit) {
				error=true;
				showResult("Error", "MinBlueValue " + MinBlueValue +
						ResourceStrings.getString2(R.string.less_low_limit));
			}
			//Green color validation
			if (Integer.valueOf(MaxGreenValue) > maxGreenTdioLimit) {
				error=true;
				showResult("Error", "MaxGreenValue " + MaxGreenValue +
						ResourceStrings.getString2(R.string.greater_top_limit));
			}
			if (Integer.valueOf(MinGreenValue) < minGreenTdioLimit) {
				error=true;
				showResult("Error", "MinGreenValue " + MinGreenValue +
						ResourceStrings.getString2(R.string.less_low_limit));
			}

			// The summary dialog is shown once, after all six checks, whatever the number of
			// limits that failed.
			if(error==true) {
				showResult("Error", ResourceStrings.getString2(R.string.error_scanner));
			}

		}catch(Exception e){
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.readScanlineStats()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.readScanlineStats()\n";
			cancel(true);
		}
	}

	/**
	 * Lines are joined with no separator. Example: lines "1.2" and "3" give "1.23". On an
	 * IOException the trace is printed and null is returned, so callers that compare the result
	 * will throw NullPointerException.
	 */
	private static String readFile(String file) {
		try {
			File file1 = new File(file);

			FileReader reader = new FileReader(file1);

			BufferedReader br = new BufferedReader(reader);

			String line = "";
			StringBuffer sb = new StringBuffer();

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}


	/*
	 * sends the file that enables wifi direct
	 */
	private void enableWifiDirect(){
		try {
			// The file is sent in mode 2, so its bytes go out on the HTTP channel; the printer's
			// answer is read by the empty request that follows.
			channel.setMode(2, true);

			//run command
			sendFile(EyrieTestCatalog.enableWifiDirectFile, false, false);
			// The raw reply text is shown without checking its status.
			showResult("Enable Wifi Direct Result:", channel.request("".getBytes(),0));
			publishProgress("60");
			publishProgress("80");
			// The channel is returned to mode 1 before progress reaches 100.
			channel.setMode(1, true);
			publishProgress("100");
			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.test_complete));
		}catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runResetsTest()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runResetsTest()\n";
			cancel(true);
		}
	}


	/*
	 * reads PIN from /SecureMfgDyn.xml and unit info from /ProductConfigDyn.xml and shows them
	 */
	private void getPrinterInfo() {

		try {

			// Two GETs in sequence: SecureMfgDyn for the PIN, then ProductConfigDyn for the other
			// values. Neither needs an Authorization header.
			channel.setMode(2, true);
			publishProgress("50");
			//get printer PIN (id 15) from /SecureMfgDyn.xml
            String httpHeader = "GET /DevMgmt/SecureMfgDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] bodyBytes = httpHeader.getBytes();
			String response = channel.request(bodyBytes, 0);
            // If ID 15 is not among the first 99 entries, the text "not found" is shown as the
            // PIN.
            String printerPIN = findValueById(response, "15");

			//get other parameters
			httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			bodyBytes = httpHeader.getBytes();
			// The same variable is reused for the second request, so the first reply is no longer
			// available after this line.
			response = channel.request(bodyBytes, 0);
			// Each value is the first occurrence of its tag; a missing tag gives whatever
			// extractTagValue returns for no match. The DCC revision shown is read from
			// <dd:ModelNumber>.
			String systemType = TagExtractor.extractTagValue(response, "<prdcfgdyn:DigitalEcosystemType>", 1);
			String productModel = TagExtractor.extractTagValue(response, "<dd:MakeAndModel>", 1);
			String firmwareRevisionDate = TagExtractor.extractTagValue(response, "<dd:Date>", 1);
			String productNumber = TagExtractor.extractTagValue(response, "<dd:ProductNumber>", 1);
			String DCCFirmwareRevison = TagExtractor.extractTagValue(response, "<dd:ModelNumber>", 1);
			String serialNumber= TagExtractor.extractTagValue(response, "<dd:SerialNumber>", 1);

			//show information available to user
			showResult(ResourceStrings.getString2(R.string.printer_info)
					, ResourceStrings.getString2(R.string.prod_number) + ": " + productNumber
							+ "\n" + ResourceStrings.getString2(R.string.product_model) + ": "
							+ productModel + "\n"
							+ ResourceStrings.getString2(R.string.serial_number) + ": "
							+ serialNumber + "\n"
							+ ResourceStrings.getString2(R.string.printer_pin) + ": "
							+ printerPIN + "\n"
							+ ResourceStrings.getString2(R.string.fw_rev_date) + ": "
							+ firmwareRevisionDate + "\n"
							+ ResourceStrings.getString2(R.string.dcc_fw_rev) + ": "
							+ DCCFirmwareRevison + "\n"
							+ ResourceStrings.getString2(R.string.system_type) + ": "
							+ systemType
			);
			publishProgress("100");

		}catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E){
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.getPrinterInfo()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.getPrinterInfo()\n";
			cancel(true);
		}
	}


	/*
	 * control panel test - guides the user through the control panel screens
	 * and polls the displayed screen after each step
	 */
	private void magicFrameTest() {

		try {

			// Flow: read the reply for auth and language, switch to English if needed, press Home,
			// then four guided steps. Each step polls the display string until it contains an
			// expected word or 30 seconds pass; the original language is restored at the end.
			channel.setMode(2, true);
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
            byte[] HeaderBytes = httpHeader.getBytes();

			// The reply gives both the Authorization header and the current device language.
			String response = channel.request(HeaderBytes, 0);

			//define authHeader (without crlf)
			String authHeader = Base64AuthEncoder.basicAuthHeader(response);

			//Check language
			String currentLanguage = TagExtractor.extractTagValue(response, "<dd:DeviceLanguage>", 1);
			//switch to English so the display strings can be matched
			if(currentLanguage.equals("en")==false) {
				String payload1 =
						"PUT /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
								"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:785" + Base64AuthEncoder.crlf +
								"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
								"<!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN. --><prdcfgdyn2:ProductConfigDyn xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" xmlns:prdcfgdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05\" xmlns:prdcfgdyn2=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2009/03/16\" xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/ dd/DataDictionaryMasterLEDM.xsd http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05 ProductConfigDyn.xsd\"><prdcfgdyn2:ProductSettings><prdcfgdyn:ProductLanguage><dd:DeviceLanguage>en</dd:DeviceLanguage></prdcfgdyn:ProductLanguage></prdcfgdyn2:ProductSettings></prdcfgdyn2:ProductConfigDyn>";
				byte[] payloadBytes1 = payload1.getBytes();
				channel.request(payloadBytes1, 0);
			}

			//press Home on the control panel
			String payload =
			"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf + authHeader + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:600" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED " +
					"WITH THE PRODUCT OF ORIGIN.  " + Base64AuthEncoder.crlf +
					" --><mcdyn:ManufacturingConfigDyn " +
					"xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" " +
					"xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 " +
					"../schemas/ManufacturingConfigDyn.xsd\">" +
					"<mcdyn:ControlPanelButtonPress>Home</mcdyn:ControlPanelButtonPress></mcdyn:ManufacturingConfigDyn>";
			channel.request(payload.getBytes(), 0);

			//request used to poll the control panel display string
			String displayRequest = "GET /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;

			//each step waits up to 30 seconds for the expected screen
			showResult(ResourceStrings.getString2(R.string.cp_instruction), ResourceStrings.getString2(R.string.scroll_msg));
			// Times are whole seconds from currentTimeMillis / 1000.
			long startTime = System.currentTimeMillis() / 1000L;
			long timeout;
			String display;
			// Polling has no delay between requests. The do-while body always runs once, which
			// also assigns timeout before the later loops read it.
			do {
				display = TagExtractor.extractTagValue(channel.request(displayRequest.getBytes(), 0),
						"<mcdyn:ControlPanelDisplayString>", 1);
				long elapsed = System.currentTimeMillis() / 1000L - startTime;
				timeout = 30;
				// elapsed must exceed 30, so the step fails once 31 whole seconds have passed.
				// Example: a start at 100 s fails at 131 s. A timeout only shows an error and
				// breaks; the test goes on to the next step.
				if (elapsed > timeout) {
					showResult(ResourceStrings.getString2(R.string.error), ResourceStrings.getString2(R.string.err_msg_scroll));
					break;
				}
			} while (!display.contains("Setup"));
			// Progress is 25, 50 and 75 after the first three steps; the fourth step is followed
			// directly by the language restore and the final 100.
			publishProgress("25");

			showResult(ResourceStrings.getString2(R.string.cp_instruction), ResourceStrings.getString2(R.string.press_setup_scroll));
			// Reuses the 30-second timeout assigned in the first loop.
			startTime = System.currentTimeMillis() / 1000L;
			do {
				display = TagExtractor.extractTagValue(channel.request(displayRequest.getBytes(), 0),
						"<mcdyn:ControlPanelDisplayString>", 1);
				// Matching uses contains, so any display string that includes the word ends the
				// wait.
				if (System.currentTimeMillis() / 1000L - startTime > timeout) {
					showResult(ResourceStrings.getString2(R.string.error), ResourceStrings.getString2(R.string.err_msg_setup));
					break;
				}
			} while (!display.contains("ServiceNetworkSetup"));
			publishProgress("50");

			showResult(ResourceStrings.getString2(R.string.cp_instruction), ResourceStrings.getString2(R.string.press_help));
			startTime = System.currentTimeMillis() / 1000L;
			do {
				display = TagExtractor.extractTagValue(channel.request(displayRequest.getBytes(), 0),
						"<mcdyn:ControlPanelDisplayString>", 1);
				if (System.currentTimeMillis() / 1000L - startTime > timeout) {
					showResult(ResourceStrings.getString2(R.string.error), ResourceStrings.getString2(R.string.err_msg_help));
					break;
				}
			} while (!display.contains("HelpMenu"));
			publishProgress("75");

			showResult(ResourceStrings.getString2(R.string.cp_instruction), ResourceStrings.getString2(R.string.press_home));
			startTime = System.currentTimeMillis() / 1000L;
			do {
				display = TagExtractor.extractTagValue(channel.request(displayRequest.getBytes(), 0),
						"<mcdyn:ControlPanelDisplayString>", 1);
				if (System.currentTimeMillis() / 1000L - startTime > timeout) {
					showResult(ResourceStrings.getString2(R.string.error), ResourceStrings.getString2(R.string.err_msg_home));
					break;
				}
			} while (!display.contains("Ready"));

			//restore the original language
			if(currentLanguage.equals("en")==false) {
				String payload2 =
						"PUT /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
								"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:785" + Base64AuthEncoder.crlf +
								"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
								"<!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN. --><prdcfgdyn2:ProductConfigDyn xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" xmlns:prdcfgdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05\" xmlns:prdcfgdyn2=\"http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2009/03/16\" xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/ dd/DataDictionaryMasterLEDM.xsd http://www.printvendor.example/schemas/imaging/con/ledm/productconfigdyn/2007/11/05 ProductConfigDyn.xsd\"><prdcfgdyn2:ProductSettings><prdcfgdyn:ProductLanguage><dd:DeviceLanguage>"
								+ currentLanguage
								+ "</dd:DeviceLanguage></prdcfgdyn:ProductLanguage></prdcfgdyn2:ProductSettings></prdcfgdyn2:ProductConfigDyn>";
				channel.request(payload2.getBytes(), 0);
			}

			showResult(ResourceStrings.getString2(R.string.test_complete), ResourceStrings.getString2(R.string.cp_test_complete));
			publishProgress("100");
		}catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log + "EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.magicFrameTest()\n";
			}
			log = log + "EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.magicFrameTest()\n";
			cancel(true);
		}
        }


    /*
     * sends the pick/kick test file
     */
    private void pickKickTest() {

        try {
			// Mode 1 and a single file send; the result is not read from the printer.
			channel.setMode(1, true);
	        //run command
            sendFile(EyrieTestCatalog.pickKickFile, false, false);
            publishProgress("90");
            // The wait dialog and the completion dialog are shown one after the other with no
            // check of the printer in between.
            showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_printer));
            showResult(ResourceStrings.getString2(R.string.test_complete), ResourceStrings.getString2(R.string.test_complete));
            publishProgress("100");


        }catch (Exception e) {
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
                        "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException E) {
                log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.pickKickTest()\n";
            }
            log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.pickKickTest()\n";
            cancel(true);
        }
    }

	//read file (cfg) with latest formatter FW revision
	private static String readFmtrFwVersion() {
		// Same reading as readFile but for the fixed path of the latest formatter revision. Lines
		// are concatenated and null is returned on an IOException.
		try {
			File cfgFile = new File(EyrieTestCatalog.latestFwRevFile);

			FileReader reader = new FileReader(cfgFile);

			BufferedReader br = new BufferedReader(reader);

			String line = "";
			StringBuffer sb = new StringBuffer();

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	//read file (cfg) with latest DCC FW revision
	private static String readDccFwVersion() {
		// Same as readFmtrFwVersion, for the latest DCC revision file.
		try {
			File cfgFile = new File(EyrieTestCatalog.latestDccFwRevFile);

			FileReader reader = new FileReader(cfgFile);

			BufferedReader br = new BufferedReader(reader);

			String line = "";
			StringBuffer sb = new StringBuffer();

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* reset to factory defaults
	 * */
	private void resetToFactoryDefaults() {

		try {

			String payload;

			// Header, then file, then an empty request for the reply, then a 10-second sleep
			// before the completion dialog.
			channel.setMode(2, true);
			//get header
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = httpHeader.getBytes();
			String HeaderResponse = channel.request(HeaderBytes, 0);
			// set up http authorization header
			String authHeader;
			// No leading crlf here, unlike runResetsTest, because the header lines below each end
			// with their own crlf.
			authHeader = Base64AuthEncoder.basicAuthHeader(HeaderResponse);
			publishProgress("25");
			// Send payload header
			payload =
					"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
							"User-Agent: python-requests/2.13.0" + Base64AuthEncoder.crlf +
							"Accept: */*" + Base64AuthEncoder.crlf +
							"Content-type: text/xml" + Base64AuthEncoder.crlf +
							"Content-Length: 608" + Base64AuthEncoder.crlf +
							authHeader + Base64AuthEncoder.crlf;
			byte[] payloadBytes = payload.getBytes();
			channel.send(payloadBytes);
			// send command
			sendFile(EyrieTestCatalog.resetFactoryDefaultsFile, false, false);
			publishProgress("50");

			// The reply is read so the request completes, but its content is discarded.
			channel.request("".getBytes(), 0);
			publishProgress("75");

			// Fixed 10-second pause before reporting completion; an interrupt here lands in the
			// catch below.
			TimeUnit.SECONDS.sleep(10);
			publishProgress("100");
			showResult (ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.turn_off_resets));
		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.resetToFactDef()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.resetToFactDef()\n";
			cancel(true);
		}
	}

	/*
	 *  runs the fax test from the control panel service menu on products with a fax modem
	 */
	private void runControlPanelFaxTest() {
		try {
			// The explanation dialog is shown before the channel mode is set or anything is sent.
			showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_msg));
			channel.setMode(2, true);
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = httpHeader.getBytes();
			String response = channel.request(HeaderBytes, 0);
			//define authHeader (without crlf)
			String authHeader = Base64AuthEncoder.basicAuthHeader(response);
			// The product number decides whether the fax sequence runs at all.
			String productNumber = TagExtractor.extractTagValue(response, "<dd:ProductNumber>", 1);

			String payLoadBF;
			// Only the two listed product numbers run the sequence; every other value, including a
			// missing tag, gets the no-fax message. Both paths then show the completion dialog and
			// publish 100.
			switch(productNumber) {
				case "T6B82A":
				case "T6B83A":
				 	// Shared opening of every command: request line, auth, headers and the XML
				 	// root start tag. Each BF entry adds one command and closes the root element.
				 	String payload =
						"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
							authHeader + Base64AuthEncoder.crlf +
							"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:600" + Base64AuthEncoder.crlf +
							"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- THIS DATA SUBJECT TO DISCLAIMER(S) " +
									"INCLUDED WITH THE PRODUCT OF ORIGIN.  " + Base64AuthEncoder.crlf +
									" --><mcdyn:ManufacturingConfigDyn " +
							"xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" " +
							"xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
							"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
							"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 " +
									"../schemas/ManufacturingConfigDyn.xsd\">";

					// Eight control panel commands sent in this order: Home, two scrolls, setup,
					// scroll, service menu, fax service menu, run fax test. Each step moves on
					// from the screen the previous one left, so the order must be kept.
					String[] BF = new String[8];
					BF[0] = "<mcdyn:ControlPanelButtonPress>Home</mcdyn:ControlPanelButtonPress></mcdyn:ManufacturingConfigDyn>";
					BF[1] = "<mcdyn:ControlPanelScroll>forward</mcdyn:ControlPanelScroll></mcdyn:ManufacturingConfigDyn>";
					BF[2] = "<mcdyn:ControlPanelScroll>forward</mcdyn:ControlPanelScroll></mcdyn:ManufacturingConfigDyn>";
					BF[3] = "<mcdyn:ControlPanelVirtualButtonPress>cSetupHomeTouchButton" +
							"</mcdyn:ControlPanelVirtualButtonPress></mcdyn:ManufacturingConfigDyn>";
					BF[4] = "<mcdyn:ControlPanelScroll>forward</mcdyn:ControlPanelScroll></mcdyn:ManufacturingConfigDyn>";
					BF[5] = "<mcdyn:ControlPanelVirtualButtonPress>cServiceMenu" +
							"</mcdyn:ControlPanelVirtualButtonPress></mcdyn:ManufacturingConfigDyn>";
					BF[6] = "<mcdyn:ControlPanelVirtualButtonPress>cFaxServiceMenu" +
							"</mcdyn:ControlPanelVirtualButtonPress></mcdyn:ManufacturingConfigDyn>";
					BF[7] = "<mcdyn:ControlPanelVirtualButtonPress>cRunFaxTest" +
							"</mcdyn:ControlPanelVirtualButtonPress></mcdyn:ManufacturingConfigDyn>";
					byte[] HeaderBytes2;
					//send test messages - no need to check CP display between commands
					int progress=10;
					publishProgress(Integer.toString(progress));
					progress=progress+10;
					for (int i = 0; i < BF.length; i++) {
						payLoadBF = payload + BF[i];
						HeaderBytes2 = payLoadBF.getBytes();
						channel.request(HeaderBytes2, 0);
						publishProgress(Integer.toString(progress));
						progress=progress+10;
					}
					// A fixed 15-second wait after the last command before telling the user to
					// wait for the fax result.
					TimeUnit.SECONDS.sleep(15);
					showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_wait));
					break;
				default:
					showResult(dialogTitle, ResourceStrings.getString2(R.string.no_fax_msg));
					break;
			}
			showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_complete));
			publishProgress("100");
		}catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppFaxTask.runControlPanelFaxTest()\n";
			}
			log = log+"EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
					"In method: AppFaxTask.runControlPanelFaxTest()\n";
			cancel(true);
		}
	}


	/*
	 * conduct scanner calibration
	 */
	private void scannerCalibration() {

		try {

			// Three calibrations in a row (300, 600, 1200 dpi); each sends one CIMation PUT,
			// sleeps 8 seconds, then checks the scanline statistics for that resolution.
			channel.setMode(2, true);
			//get connection header with authorization
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
            byte[] HeaderBytes = httpHeader.getBytes();
			// The reply is used only for the Authorization header.
			String headResponse = channel.request(HeaderBytes, 0);
			//define authHeader (without crlf)
			String authHeader = Base64AuthEncoder.basicAuthHeader(headResponse);

			//CIMation Post headers
			httpHeader = "PUT /DevMgmt/CIMation.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					authHeader + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:580" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
					"<!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT OF ORIGIN. --><cim:CIMation xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" xmlns:cim=\"http://www.printvendor.example/schemas/imaging/con/ledm/CIMATION/2014/05/20\" xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/ dd/DataDictionaryMasterLEDM.xsd http://www.printvendor.example/schemas/imaging/con/ledm/CIMATION/2014/05/20 CIMation.xsd\">";
			//send 300 dpi payload
			showResult(ResourceStrings.getString2(R.string.message_dialog),
					ResourceStrings.getString2(R.string.scan_cal_msg)+" 300dpi");
			String payload =
					"<cim:SCAN-CALIBRATION-DOWNLOAD-300-COLOR>512</cim:SCAN-CALIBRATION-DOWNLOAD-300-COLOR></cim:CIMation>";
			byte[] httpTotalBytes = (httpHeader + payload).getBytes();
			// The reply is discarded; the 8-second sleep gives the scanner time before its
			// statistics are read back.
			channel.request(httpTotalBytes, 0);
			TimeUnit.SECONDS.sleep(8);
			// checkScanlineStats handles its own errors and shows its own dialogs, so the next
			// resolution is still attempted unless an interrupt surfaces in a later sleep or
			// dialog.
			checkScanlineStats("300");
			publishProgress("33");
			//send 600 dpi payload
			showResult(ResourceStrings.getString2(R.string.message_dialog),
					ResourceStrings.getString2(R.string.scan_cal_msg)+" 600dpi");
			payload =
					"<cim:SCAN-CALIBRATION-DOWNLOAD-600>512</cim:SCAN-CALIBRATION-DOWNLOAD-600></cim:CIMation>";
			httpTotalBytes = (httpHeader + payload).getBytes();
			channel.request(httpTotalBytes, 0);
			TimeUnit.SECONDS.sleep(8);
			checkScanlineStats("600");
			publishProgress("66");
			//send 1200 payload
			showResult(ResourceStrings.getString2(R.string.message_dialog),
					ResourceStrings.getString2(R.string.scan_cal_msg)+" 1200dpi");
			payload =
					"<cim:SCAN-CALIBRATION-DOWNLOAD-1200>512</cim:SCAN-CALIBRATION-DOWNLOAD-1200></cim:CIMation>";
			httpTotalBytes = (httpHeader + payload).getBytes();
			channel.request(httpTotalBytes, 0);
			TimeUnit.SECONDS.sleep(8);
			checkScanlineStats("1200");
			publishProgress("100");
			showResult(ResourceStrings.getString2(R.string.message_dialog),
					ResourceStrings.getString2(R.string.scan_cal_completed));
		}catch(Exception e){
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.scannerCalibration()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.scannerCalibration()\n";
			cancel(true);
		}
	}

	/*
	 * sends boid file for the selected model to printer
	 */
	private void sendBoidFile() {

		try {

			// The "5" gives the number of model choices that follow; AppTask.selection is compared
			// against these exact strings below.
			publishProgress(ResourceStrings.getString2(R.string.select_model), "5", "pop-up",
					"6GW62E - LJ M209dw E",
					"6GW62F - LJ M209dw",
                    "6GW64A - LJ M208dw",
					"9YF82A - LJ M211d",
					"9YF83A - LJ M211dw");
			// Same handshake on "monitor" as in configForCustomer, but an interrupt is only
			// logged; the method carries on with whatever AppTask.selection holds.
			synchronized ("monitor") {
				try {
					"monitor".wait();
				} catch (InterruptedException e) {
					log = log+"EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
							"In method: AppUSBTask.runUSBTest()\n";
				}
			}
            String BoidFile="";
			// Mode 1 is set before the choice is examined, so it is set even when no file matches.
			channel.setMode(1, true);

            //send boid file for the selected model
			if (AppTask.selection.equals("6GW62E - LJ M209dw E")) {
                BoidFile = EyrieTestCatalog.boidDwFile;
				sendFile(BoidFile, false, false);
			}else if (AppTask.selection.equals("6GW62F - LJ M209dw")) {
                BoidFile = EyrieTestCatalog.boidDwFile;
				sendFile(BoidFile, false, false);
            }else if (AppTask.selection.equals("6GW64A - LJ M208dw")) {
                BoidFile = EyrieTestCatalog.boidDw2File;
				sendFile(BoidFile, false, false);
            }else if (AppTask.selection.equals("9YF82A - LJ M211d")) {
                BoidFile = EyrieTestCatalog.boidBFile;
				sendFile(BoidFile, false, false);
            }else if (AppTask.selection.equals("9YF83A - LJ M211dw")) {
                BoidFile = EyrieTestCatalog.boidDw3File;
				sendFile(BoidFile, false, false);
            }

			publishProgress("50");

			showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_printer));
			// Resetting to "NULL" means a later test that reads selection without a fresh pop-up
			// matches none of the option strings.
			AppTask.selection = "NULL";
			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.test_complete));
			publishProgress("100");

		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log + "EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.sendBoidFile()\n";
			}
			log = log + "EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.sendBoidFile()\n";
			cancel(true);
		}
	}

	/*
	 * sends control panel fw, with latest matched revision as variable
	 */
	private void sendCtrlPanelFw() {

		try {
			// Read before any channel work. If the file can't be read the result is null, and
			// compareTo below throws NullPointerException into the catch.
			String latestCpFwRev = readFile(EyrieTestCatalog.latestCpFwRevFile);
			channel.setMode(2, true);
			publishProgress("30");
			//get ManufacturingConfigDyn
			String httpHeader = "GET /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes = httpHeader.getBytes();
			String HeaderResponse = channel.request(HeaderBytes, 0);
			// The first <mcdyn:ControlPanelCodeVersion> is the control panel revision;
			// sendTonerGaugeFw reads the second occurrence of the same tag.
			String CP_FWRev = TagExtractor.extractTagValue(HeaderResponse, "<mcdyn:ControlPanelCodeVersion>", 1);
			showResult(ResourceStrings.getString2(R.string.ctrl_panel_fw_rev), CP_FWRev);
			publishProgress("60");

			String CPFwFile = EyrieTestCatalog.colossusFile;
			channel.setMode(1, true);
			//if current endpoint revision < current status file version
			if (CP_FWRev.compareTo(latestCpFwRev)<0) {
				showResult(ResourceStrings.getString2(R.string.fw_update_to), "Rev: " + latestCpFwRev +" filename: "+CPFwFile);
				// On this path progress is published as 100 twice, once here and once after the
				// if.
				sendFile(CPFwFile, true, true);
				publishProgress("100");
				showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_initialize));
			} else {
				showResult(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.no_fw_update) + latestCpFwRev);
			}
			publishProgress("100");
		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.sendCtrlPanelFW()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.sendCtrlPanelFW()\n";
			cancel(true);
		}
	}

	/*
	 * sends DCC fw if the printer revision is older than the latest one
	 */
	private void sendDccFwFile() {

		try {
			// null when the revision file can't be read, which makes compareTo throw below.
			String latestDccFwRev = readDccFwVersion();
			channel.setMode(2, true);
			publishProgress("30");
			//get ProductConfigDyn
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes1 = httpHeader.getBytes();
			String headResponse1 = channel.request(HeaderBytes1, 0);
			// The first <dd:ModelNumber> of ProductConfigDyn, the same value getPrinterInfo shows
			// as the DCC revision.
			String DCCFwRev = TagExtractor.extractTagValue(headResponse1, "<dd:ModelNumber>", 1);
			showResult(ResourceStrings.getString2(R.string.dcc_fw_rev), DCCFwRev);
			publishProgress("60");

			//if current endpoint revision < latest revision
			if (DCCFwRev.compareTo(latestDccFwRev)<0) {
				showResult(ResourceStrings.getString2(R.string.fw_update_to), latestDccFwRev);
				// The mode switch happens only on the update path; when no update is needed the
				// channel stays in mode 2.
				channel.setMode(1, true);
				sendFile(EyrieTestCatalog.dccFile, true, true);
				publishProgress("80");
				// Blocks the task for 121 seconds after the file is sent and before the wait
				// dialog; an interrupt here goes to the catch.
				TimeUnit.SECONDS.sleep(121);
				showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_initialize));
			} else {
				showResult(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.no_fw_update) + latestDccFwRev);
			}
			publishProgress("100");
		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.sendDCCFWFile()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.sendDCCFWFile()\n";
			cancel(true);
		}
	}


	/*
	 * sends formatter FW revision to printer
	 * call for /ProductConfigDyn.xml
	 */
	private void sendFmtrFwFile() {

		try {

			// null if the file can't be read; compareTo below then throws into the catch.
			String latestFwRev = readFmtrFwVersion();
			channel.setMode(2, true);
			publishProgress("30");
			//get header
			String payload = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] bodyBytes = payload.getBytes();
			String response = channel.request(bodyBytes, 0);
			// The formatter revision compared below is the first <dd:Date> value, so both sides
			// must use the same date text format for the lexical comparison to order them.
			String fmtrFWRev = TagExtractor.extractTagValue(response, "<dd:Date>", 1);
			String productNumber = TagExtractor.extractTagValue(response, "<dd:ProductNumber>", 1);
			showResult(productNumber+" - "+ResourceStrings.getString2(R.string.fw_rev_date), fmtrFWRev);
			publishProgress("60");

			String fmtrFwFile = EyrieTestCatalog.apolloFile;
			// Mode 1 is set before the comparison, on both the update and the no-update path.
			channel.setMode(1, true);
			//if current endpoint revision < latest revision
			if (fmtrFWRev.compareTo(latestFwRev)<0) {
				showResult(ResourceStrings.getString2(R.string.fw_update_to), latestFwRev+" filename: "+fmtrFwFile);
				sendFile(fmtrFwFile, true, true);
				publishProgress("100");
				showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_initialize));
			} else {
				showResult(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.no_fw_update) + latestFwRev);
			}
			publishProgress("100");
		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.sendFmtrFWFile()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.sendFmtrFWFile()\n";
			cancel(true);
		}
	}

	/*
	 * when called sends toner gauge fw
	 */
	private void sendTonerGaugeFw() {

		try {
			String latestTgFwRev = readFile(EyrieTestCatalog.latestTgFwRevFile);
			channel.setMode(2, true);
			publishProgress("30");
			//get ManufacturingConfigDyn
			String httpHeader = "GET /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes1 = httpHeader.getBytes();
			String headResponse1 = channel.request(HeaderBytes1, 0);
			// Uses the second <mcdyn:ControlPanelCodeVersion> in the reply; the first one is the
			// control panel revision read by sendCtrlPanelFw.
			String tonerGaugeRev = TagExtractor.extractTagValue(headResponse1, "<mcdyn:ControlPanelCodeVersion>", 2);
			showResult(ResourceStrings.getString2(R.string.toner_gauge_fw_rev), tonerGaugeRev);
			publishProgress("60");

			String tonerFwFile = EyrieTestCatalog.tonerGaugeFile;
			channel.setMode(1, true);
			//if current endpoint revision < latest revision
			if (tonerGaugeRev.compareTo(latestTgFwRev)<0) {
				showResult(ResourceStrings.getString2(R.string.fw_update_to), "Rev: "+latestTgFwRev+" filename: "+tonerFwFile);
				sendFile(tonerFwFile, true, true);
				publishProgress("100");
				showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_initialize));
			} else {
				showResult(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.no_fw_update) + latestTgFwRev);
			}
			publishProgress("100");
		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.sendTonerGaugeFW()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.sendTonerGaugeFW()\n";
			cancel(true);
		}
	}


	/*
	 * checks the audit counter, then sends the IMQS file for the selected paper size
	 */
	private void  runUsbTest() {
		try {
			// Paper size pop-up; the choice is read only at the IMQS step, after the audit check.
			publishProgress(ResourceStrings.getString2(R.string.select_paper_size), "2", "pop-up",
					ResourceStrings.getString2(R.string.letter), ResourceStrings.getString2(R.string.a4));
			// An interrupted wait logs the error and returns before the channel is touched.
			synchronized ("monitor") {
				try {
					"monitor".wait();
				} catch (InterruptedException e) {
					log = log+"EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
							"In method: AppUSBTask.runUSBTest()\n";
					return;
				}
			}
			channel.setMode(2, true);
			publishProgress("25");
			//get SecureMfgDyn
			String httpHeader = "GET /DevMgmt/SecureMfgDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] HeaderBytes1 = httpHeader.getBytes();
			// SecureMfgDyn supplies the audit flags (IDs 22 and 23) and the audit counter (ID 24).
			String response = channel.request(HeaderBytes1, 0);
			//check if id 22=1 or id 23=2, then audit counter (id 24) must be < 100
            String auditId22 = findValueById(response, "22");
            String auditId23 = findValueById(response, "23");
            // Either flag alone triggers the audit path. A missing ID yields "not found", which
            // equals neither "1" nor "2", so the audit step is skipped.
            if (auditId22.equals("1")||auditId23.equals("2")) {
				String auditLogCount = findValueById(response, "24");
				showResult(ResourceStrings.getString2(R.string.message_dialog)
						, ResourceStrings.getString2(R.string.audit_counter_msg) + " " + auditLogCount);
				// 99 passes and 100 stops the test. A counter value of "not found" or other
				// non-numeric text throws NumberFormatException into the catch.
				if (Integer.parseInt(auditLogCount) > 99) {
					showResult(ResourceStrings.getString2(R.string.error)
							, ResourceStrings.getString2(R.string.audit_counter_err));
					// Returning here skips the IMQS file and leaves AppTask.selection as the user
					// chose it.
					return;
				}
				channel.setMode(1, true);
				// The audit file goes out in mode 1, followed by a one-second pause before the
				// IMQS file.
				sendFile(EyrieTestCatalog.auditManufFile, false, false);
				TimeUnit.SECONDS.sleep(1);
			}

			//send IMQS files per defined paper size and finish test
			String imqsFile = "";
			// A selection that matches neither paper string, such as a stale "NULL", sends no IMQS
			// file, yet the test still reports complete.
			if (AppTask.selection.equals(ResourceStrings.getString2(R.string.letter))) {
				channel.setMode(1, true);
				imqsFile = EyrieTestCatalog.imqsLtrMonoFile;
				sendFile(imqsFile, false, false);
			} else if (AppTask.selection.equals(ResourceStrings.getString2(R.string.a4))){
				channel.setMode(1, true);
				imqsFile = EyrieTestCatalog.imqsA4MonoFile;
				sendFile(imqsFile, false, false);
			}
			publishProgress("50");
			showResult(ResourceStrings.getString2(R.string.wait), ResourceStrings.getString2(R.string.wait_printer));
			AppTask.selection = "NULL";
			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.test_complete));
			publishProgress("100");

		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runUSBTest()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[1] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runUSBTest()\n";
			cancel(true);
		}
	}


	/* shows the current PIN, writes the value entered by the user and shows the new PIN
	 */
	private void runInputPin() {

		try {
			// Steps: read the model number, read and show the current PIN, let the user enter a
			// value, PUT it under ID 80000012 with a Basic credential built from the model number,
			// then read back and show ID 15.
			channel.setMode(2, true);
			//get model number
			publishProgress("25");
			String productPayload = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] bodyBytes1 = productPayload.getBytes();
			String response = channel.request(bodyBytes1, 0);
			// The second <dd:ModelNumber> occurrence is used here, while getPrinterInfo and
			// sendDccFwFile read the first one.
			String modelNumber = TagExtractor.extractTagValue(response, "<dd:ModelNumber>", 2);

            //get current PIN (id 15)
			String httpHeader = "GET /DevMgmt/SecureMfgDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] bodyBytes = httpHeader.getBytes();
			response = channel.request(bodyBytes, 0);
			String pin = findValueById(response, "15");
			// Example: a value of abc"1234 splits into "abc" and "1234" and "1234" is shown. A
			// value with no quote is shown whole, and the length passed on is that of the full
			// string.
			String[] pinParts = pin.split("\"");//take the part after the last quote
			publishProgress("50");
			// The value written further down is whatever AppTask.selection holds once this call
			// returns.
			showInfoResult(QuorraGlobalClass.getAppContext().getResources().getString(R.string.input_pin)
					, pinParts[pinParts.length-1],String.valueOf(pin.length()));

			// The credential is a fixed prefix followed by the model number; it is Base64-encoded
			// below for the Authorization header instead of going through basicAuthHeader.
			String unpaddedPass = ":MFG_PASSWORD_PLACEHOLDER"+modelNumber;
			String paddedPass1;
			// java.util.Base64 exists only from API 26 (Android O); older devices use the local
			// toBase64, which gives the same text only for a 19-character input.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				byte[] encodedBytes = Base64.getEncoder().encode(unpaddedPass.getBytes());
				paddedPass1 = new String(encodedBytes);
			}else{
				paddedPass1 = toBase64(unpaddedPass);
			}
			String payload1 =
					"PUT /DevMgmt/SecureMfgDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
							"User-Agent: python-requests/2.13.0" + Base64AuthEncoder.crlf +
							"Accept: */*" + Base64AuthEncoder.crlf +
							"Content-type: text/xml" + Base64AuthEncoder.crlf +
							"Content-Length: 856" + Base64AuthEncoder.crlf +
							"Authorization:" + " Basic " + paddedPass1 + Base64AuthEncoder.crlf +
							"HOST: USB" + Base64AuthEncoder.crlf +
							Base64AuthEncoder.crlf +
							"<?xml version='1.0' encoding='UTF-8'?>" + Base64AuthEncoder.crlf +
							"<!-- THIS DATA SUBJECT TO DISCLAIMER(S) INCLUDED WITH THE PRODUCT" +
							" OF ORIGIN." + Base64AuthEncoder.crlf +
							" -->" + Base64AuthEncoder.crlf +
							"<smfgdyn:SecureMfgDyn xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
									" xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" " +
									"xmlns:smfgdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/securemfg/2020/02/09\" " +
									"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
									"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/ " +
									"dd/DataDictionaryMasterLEDM.xsd http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 " +
									"ManufacturingConfigDyn.xsd \">" + Base64AuthEncoder.crlf +
							"  <mcdyn:MfgSupport>" + Base64AuthEncoder.crlf +
							"    <mcdyn:ID>80000012</mcdyn:ID>" + Base64AuthEncoder.crlf +
							"    <mcdyn:ValueString>"+AppTask.selection+"</mcdyn:ValueString>" + Base64AuthEncoder.crlf +
							"  </mcdyn:MfgSupport>" + Base64AuthEncoder.crlf +
							"  <smfgdyn:EngineRegionCode>0</smfgdyn:EngineRegionCode>" + Base64AuthEncoder.crlf +
							"</smfgdyn:SecureMfgDyn>" + Base64AuthEncoder.crlf;


			// withContentLength replaces the written 856 with the real byte count, since the body
			// length depends on the entered value.
			byte[] HeaderBytes1 = withContentLength(payload1).getBytes();
			// The PUT reply is not checked; success is judged only by the PIN read back
			// afterwards.
			channel.request(HeaderBytes1, 0);

			// The same SecureMfgDyn GET as before; ID 15 is read again after the write.
			bodyBytes=httpHeader.getBytes();
			response = channel.request(bodyBytes, 0);
			//read back the new PIN
			String newPin = findValueById(response, "15");

			showResult(ResourceStrings.getString2(R.string.new_PIN), newPin);

			// Cleared so the entered value is not reused by a later test.
			AppTask.selection = "NULL";
			publishProgress("100");
			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.test_complete));
		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runInputPIN()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runInputPIN()\n";
			cancel(true);
		}
	}


	/*
	 * shows the current serial number, writes the value entered by the user and shows the new one
	 */
	private void runInputSerialNumber() {
		try {
			// Steps: read the auth header and current serial number, let the user enter a value,
			// PUT it, then read the serial number back and show it.
			channel.setMode(2, true);
			publishProgress("25");
			//get ProductConfigDyn for the auth header and current serial number
			String httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			byte[] bodyBytes = httpHeader.getBytes();
			String response = channel.request(bodyBytes, 0);
            //define authHeader (without crlf)
            String authHeader = Base64AuthEncoder.basicAuthHeader(response);
			String serialNumber = TagExtractor.extractTagValue(response, "<dd:SerialNumber>", 1);
			// As in runInputPin, the text after the last quote is shown, and the length passed is
			// that of the whole value.
			String[] splitDelimiter = serialNumber.split("\"");
			publishProgress("50");
			showInfoResult (QuorraGlobalClass.getAppContext().getResources().getString(R.string.enter_serial_number_laserjets)
					,splitDelimiter[splitDelimiter.length-1],String.valueOf(serialNumber.length()));

			// AppTask.selection is placed directly into the XML body as the new serial number;
			// this PUT does not go through withContentLength.
			String payload =
					"PUT /DevMgmt/ManufacturingConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
							authHeader + Base64AuthEncoder.crlf +
							"USER-AGENT:printvendor Proxy/3.0..CONTENT-LENGTH:600" + Base64AuthEncoder.crlf +
							"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf +
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- THIS DATA SUBJECT TO DISCLAIMER(S) " +
							"INCLUDED WITH THE PRODUCT OF ORIGIN.  " + Base64AuthEncoder.crlf +
							" --><mcdyn:ManufacturingConfigDyn " +
							"xmlns:mcdyn=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18\" " +
							"xmlns:dd=\"http://www.printvendor.example/schemas/imaging/con/dictionaries/1.0/\" " +
							"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
							"xsi:schemaLocation=\"http://www.printvendor.example/schemas/imaging/con/ledm/manufacturingconfig/2008/01/18 " +
							"../schemas/ManufacturingConfigDyn.xsd\">" +
							"<dd:SerialNumber>" + AppTask.selection +
							"</dd:SerialNumber></mcdyn:ManufacturingConfigDyn>";

			byte[] HeaderBytes1 = payload.getBytes();
			// The reply is discarded; the value is checked only by reading it back.
			channel.request(HeaderBytes1, 0);
            httpHeader = "GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1" + Base64AuthEncoder.crlf +
					"USER-AGENT:printvendor Proxy/3.0" + Base64AuthEncoder.crlf +
					"CONTENT-LENGTH:0" + Base64AuthEncoder.crlf +
					"HOST:localhost" + Base64AuthEncoder.crlf + Base64AuthEncoder.crlf;
			bodyBytes = httpHeader.getBytes();
			response = channel.request(bodyBytes, 0);
			// Shown as returned, without the quote splitting used for the current value.
			serialNumber = TagExtractor.extractTagValue(response, "<dd:SerialNumber>", 1);

			showResult(ResourceStrings.getString2(R.string.new_serial_number_laserjets), serialNumber);
			// Cleared so the entered value is not reused by a later test.
			AppTask.selection = "NULL";
			publishProgress("100");
			showResult(ResourceStrings.getString2(R.string.test_complete),
					ResourceStrings.getString2(R.string.test_complete));


		} catch (Exception e) {
			try {
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) +
						"\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			} catch (InterruptedException E) {
				log = log+"EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.runInputSN()\n";
			}
			log = log+"EXCEPTION: " + e.getStackTrace()[2] + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.runInputSN()\n";
			cancel(true);
		}
	}


	/**
	 * cmd[0] picks one action; the first catalog name it equals wins. A null command does nothing,
	 * and an empty cmd array throws ArrayIndexOutOfBoundsException, which the catch below handles.
	 * The return value is the accumulated log text.
	 */
	@Override
	protected String doInBackground(String... cmd) {

		try {

			String selectedTest;
			// With a null command no dialog is shown and the log is returned unchanged.
			if (cmd[0] != null) {
				selectedTest = cmd[0];
				if (selectedTest.equals(commands.sendBoid)) {
					sendBoidFile();
				} else if (selectedTest.equals(commands.getPrinterInfo)) {
					getPrinterInfo();
				} else if (selectedTest.equals(commands.tonerGaugeFw)) {
					sendTonerGaugeFw();
				} else if (selectedTest.equals(commands.ctrlPanelFw)) {
					sendCtrlPanelFw();
				} else if (selectedTest.equals(commands.dispPageCount)) {
					displayPageCount();
				} else if (selectedTest.equals(commands.clrCtdgProt)) {
					// The catalog names and the methods they start differ: clrCtdgProt runs
					// runResetsTest, clearLogs runs resetToNvram and resetValues runs
					// resetToFactoryDefaults.
					runResetsTest();
				} else if (selectedTest.equals(commands.inputSn)) {
					runInputSerialNumber();
				} else if (selectedTest.equals(commands.inputPin)) {
					runInputPin();
				} else if (selectedTest.equals(commands.fmtFw)) {
					//send formatter fw
					sendFmtrFwFile();
				} else if (selectedTest.equals(commands.dccFw)) {
					sendDccFwFile();
				} else if (selectedTest.equals(commands.usbTest)) {
					runUsbTest();
				} else if (selectedTest.equals(commands.magicFrame)) {
					magicFrameTest();
				} else if (selectedTest.equals(commands.pickKickTest)) {
					pickKickTest();
				}
				else if (selectedTest.equals(commands.dropBoggy)) {
					dropBoggy();
				} else if (selectedTest.equals(commands.resetValues)) {
					resetToFactoryDefaults();
				} else if (selectedTest.equals(commands.configCustomer)) {
					configForCustomer();
				}else if (selectedTest.equals(commands.clearLogs)) {
					resetToNvram();
				}else if (selectedTest.equals(commands.faxTestPanel)) {
					runControlPanelFaxTest();
				}else if (selectedTest.equals(commands.scannerCal)) {
					scannerCalibration();
				}else if (selectedTest.equals(commands.enableWifiDirect)) {
					enableWifiDirect();
				}
				else {
					// Any command string that matches no catalog name only shows a dialog; the
					// channel is not used.
					showResult (dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
				}
			}

		}  catch (Exception e) {
			try {
				showResult (dialogTitle, ResourceStrings.getString2(R.string.test_exception)+
						"\n>> "+e.getMessage()+" - "+e.getClass()+" <<");
			} catch (InterruptedException E) {
				log = log + "EXCEPTION: " + E.getMessage() + " ; " + E.getClass() + " ; " +
						"In method: AppUSBTask.doInBackground() - 1.1\n";
			}
			// Action methods catch their own exceptions, so this handler sees only what escapes
			// them or the dispatch, such as showResult failing in the not-implemented branch.
			log = log + "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; " +
					"In method: AppUSBTask.doInBackground() - 1.2\n";
			cancel(true);
		}
		// log holds every EXCEPTION line appended during this run.
		return log;
	}


	@Override
	protected void onPostExecute (String result) {
		super.onPostExecute(result);

		// super runs first, then the channel opened for this task is closed; onCancelled does the
		// same.
		channel.close();
	}

	@Override
	protected void onCancelled (String result) {
		super.onCancelled(result);
		// A test that failed and cancelled itself closes the channel too.
		channel.close();
	}
}
