/*
 * Writes timestamped log lines to logcat and, unless logEnabled is false, appends each one as a
 * single-line XML <entry> element to two pairs of size-rotated files in the app's files directory.
 * The public msg, dbg, err and crash methods all go through log, which calls makeXml and then
 * appendToFile and appendToFiles. readLogs wraps the short pair in a <log> document, with an
 * optional severity filter, and sendMail attaches the complete pair to a share intent. Every file
 * access resolves paths through AgentApplicationContext.getInstance(), so that instance must exist
 * before logging to file. File reads, writes and clears lock on the LogFileName string.
 */
package com.belmevex.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import com.belmevex.device.DeviceData;
import com.prinolin.belmevex.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class Logger {
	/**
	 * Written verbatim into each entry's severity attribute; readLogs(severity) keeps only entries
	 * whose attribute equals the argument exactly.
	 */
	public static final String SEVERITY_MESSG = "MESSG";
	public static final String SEVERITY_DEBUG = "DEBUG";
	public static final String SEVERITY_ERROR = "ERROR";
	/**
	 * These codes land in the entry's code attribute; msg and dbg always write 0 there.
	 */
	public static final int ERROR_APP_CRASH = 34001;
	public static final int ERROR_ROAMING_MISMATCH = 34013;
	public static final int ERROR_CONFIRMANTION_RESPONSE_SENDING = 34134;
	
	public static final int ERROR_NETWORK_NOINTERNET = 31001;
	public static final int ERROR_NETWORK_ENROLLMENT = 31002;
	public static final int ERROR_NETWORK_GETAPITOKEN = 31003;
	public static final int ERROR_NETWORK_POSTDEVICEDATA = 31004;
	public static final int ERROR_NETWORK_UNREGISTER = 31005;
	public static final int ERROR_NETWORK_POSTAPPLOG = 31006;
	public static final int ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED = 31007;
	public static final int ERROR_NETWORK_ONPREMISEERROR = 31008;
	public static final int ERROR_NETWORK_RECREATECERTIFICATE = 31017;
	public static final int ERROR_OBTAINOTP_TOKEN = 31013;
	public static final int ERROR_CANCEL_FEDERATED_ENROLLMENT_FAILED = 31021;
	
	public static final int ERROR_INTERNAL_DATABASE = 32001;
	public static final int ERROR_INTERNAL_GOOGLEPLAY = 33001;
	public static final int ERROR_INTERNAL_GOOGLEPLAY_REGISTRATION = 33002;
	public static final int ERROR_INTERNAL_KEYSTORE_FAILURE = 33003;
	public static final int ERROR_INTERNAL_REGISTRATION = 33004;
	public static final int ERROR_INTERNAL_DATA_REPORTING = 33005;
	public static final int ERROR_INTERNAL_DATA_COLLECTING = 33006;
	public static final int ERROR_INTERNAL_POSTSENDLOGSPROCESSING = 33007;
	public static final int ERROR_INTERNAL_DEVICENOTAVAILABLE = 33008;
	public static final int ERROR_INTERNAL_CERTIFICATEEXTRACTION = 33009;
	public static final int ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED = 33013;
	public static final int ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED = 33014;
	public static final int ERROR_INTERNAL_NETSTAT_FAILED = 33019;
	
	
	/**
	 * Templates for String.format that callers fill in. The slot counts differ: ENROLLMENT takes
	 * two ints and a string, while DATA_REPORTING has no slot and ends in a line break so the
	 * caller can append text after it.
	 */
	public static final String ERROR_INTERNAL_NETSTAT_FAILED_MSG = "Failed to parse netstat output";
	public static final String ERROR_APP_CRASH_MSG = "Application crashed:\r\n%s";
	public static final String ERROR_NETWORK_NOINTERNET_MSG = "No internet connection available";
	public static final String ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED_MSG = "Certificate was not requested by onpremise server: %s";
	public static final String ERROR_NETWORK_ENROLLMENT_MSG = "Enrollment failed with web result %d, internal code %d: %s";
	public static final String ERROR_NETWORK_GETAPITOKEN_MSG = "GetApiToken failed with web result %d, internal code %d: %s";
	public static final String ERROR_NETWORK_POSTDEVICEDATA_MSG = "PostDeviceData failed with web result %d, internal code %d: %s";
	public static final String ERROR_NETWORK_UNREGISTER_MSG = "Unregister failed with web result %d, internal code %d: %s";
	public static final String ERROR_NETWORK_POSTAPPLOG_MSG = "PostAppLog failed with web result %d, internal code %d: %s";
	public static final String ERROR_NETWORK_ONPREMISEERROR_MSG = "Onpremise server returned unexpected result %d with response: %s";
	public static final String ERROR_NETWORK_RECREATECERTIFICATE_MSG = "RecreateCertificate failed with web result %d, internal code %d: %s";
	public static final String ERROR_INTERNAL_DATABASE_MSG = "Error using database: %s";
	public static final String ERROR_INTERNAL_GOOGLEPLAY_MSG = "Google play services error: %s";
	public static final String ERROR_INTERNAL_GOOGLEPLAY_REGISTRATION_MSG = "Google play registration failed: %s";
	public static final String ERROR_INTERNAL_KEYSTORE_FAILURE_MSG = "Error processing keystore: %s";
	public static final String ERROR_INTERNAL_REGISTRATION_MSG = "Unexpected error during registration: %s";
	public static final String ERROR_INTERNAL_DATA_REPORTING_MSG = "Exception during data reporting:\r\n";
	public static final String ERROR_INTERNAL_DATA_COLLECTING_MSG = "Exception during data collection:\r\n";
	public static final String ERROR_INTERNAL_POSTSENDLOGSPROCESSING_MSG = "Unexpected error during logs sending: %s";
	public static final String ERROR_INTERNAL_DEVICENOTAVAILABLE_MSG = "Application was not running from %s till %s";
	public static final String ERROR_INTERNAL_CERTIFICATEEXTRACTION_MSG = "Failed to exctract certificate from p12 file: %s";
	public static final String ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED_MSG = "Failed to save wifi configuration %s %s: %s";
	public static final String ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED_MSG = "Failed to delete wifi configuration %s %s: %s";
	public static final String ERROR_ROAMING_MISMATCH_MSG = "Roaming mismatch";
	public static final String ERROR_CONFIRMANTION_RESPONSE_SENDING_MSG = "PushToAccessConfirmation failed with web result %d, internal code %d: %s";
	public static final String ERROR_OBTAINOTP_TOKEN_MSG = "ObtainOtpToken failed with web result %d, internal code %d: %s";
	public static final String ERROR_CANCEL_FEDERATED_ENROLLMENT_FAILED_MSG = "Federated enrollment failed with web result %s, internal code %s: ";
	
	public static final String ERROR_INTERNAL_WIFICONFIGURATIONSAVEWARNING_MSG = "Screenlock not set";
	
	/**
	 * When false, log still prints to logcat but writes no file entry.
	 */
	public static boolean logEnabled = true;
	
	/**
	 * A scratch file that readLogs(severity) rebuilds on each call and deletes before returning.
	 */
	private static final String WholeLogFile = "logswhole.txt";
	/**
	 * Stored in the external cache dir, not the files dir, and rebuilt by each sendMail call.
	 */
	private static final String MailFileName = "agentplogs.txt";
	
	/**
	 * Each pair is a current file and the older file it rotated into; appendToFiles keeps at most
	 * these two per pair.
	 */
	private static final String LogFileName = "logs.txt";
	private static final String LogFileName2 = "logs2.txt";
	private static final String LogFileNameComplete = "logs_complete.txt";
	private static final String LogFileNameComplete2 = "logs_complete2.txt";
	
	/**
	 * Holds only the most recent crash text; crash replaces it and clearLogs leaves it alone.
	 */
	private static final String CrashFileName = "crash.txt";
	
	private static final String dateFormat = "yyyyMMdd kk:mm:ss";
	
	/**
	 * A size in bytes (1,048,576). It is checked before each append, so a file can grow past it by
	 * one entry before it rotates.
	 */
	public static int MAX_LOG_SIZE = 1024 * 1024;
	
	/**
	 * The logcat tag is the source's class name, or "BelmeVex" when source is null; the file entry
	 * uses the same name.
	 */
	private static void log(Object source, int error, String severity, String msg, boolean toFile){
		// A single Date feeds both the logcat line and the XML date attribute, so the two
		// timestamps match.
		Date now = new Date();
		String str = String.format("[%s] [%s]: %s",
				DateFormat.format(dateFormat, now).toString(), severity, msg);
		Log.d(source != null ? source.getClass().getName() : "BelmeVex", str);
		
		// Every caller in this class passes toFile as true.
		if(logEnabled && toFile)
			appendToFile(makeXml(source, error, severity, msg, now));
	}
	
	private static String makeXml(Object source, int error, String severity, String msg, Date now)
	{
		// No startDocument is written, so the output is one bare <entry> element with no XML
		// declaration. That lets entries from many calls be joined under one <log> root. The
		// serializer escapes msg, so '<' or '&' in it stays well-formed. Example: err code 31001
		// gives <entry severity="ERROR" source="..." date="..." code="31001">No internet
		// connection available...</entry>.
		XmlSerializer xmlWriter = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String xml = null;
		try
		{
			xmlWriter.setOutput(writer);
			
			xmlWriter.startTag("", "entry");
                xmlWriter.attribute("", "severity", severity);
                xmlWriter.attribute("", "source", source != null ? source.getClass().getName() : "BelmeVex");
                xmlWriter.attribute("", "date", DateFormat.format(dateFormat, now).toString());
                xmlWriter.attribute("", "code", String.valueOf(error));
                if(msg != null)
                	xmlWriter.text(msg);
	        xmlWriter.endTag("", "entry");
	        
			// endDocument closes the open tag and flushes into the StringWriter; without it,
			// toString could return a partial entry.
			xmlWriter.endDocument();
			
			xml = writer.toString();
		}
		catch (Exception e) { }
		return xml;
	}
	
	private static void appendToFile(String str){
		// The interned literal is the one lock for every read, write and clear of the log files.
		// Both pairs get the same entry, so the complete pair duplicates the short one until
		// clearLogs empties only the short pair.
		// makeXml gives null when the serializer fails; no entry is written then.
		if (str == null)
			return;
		synchronized (LogFileName) {
			appendToFiles(str, LogFileName, LogFileName2);
			appendToFiles(str, LogFileNameComplete, LogFileNameComplete2);
		}
	}
	
	/**
	 * The single source of the base directory for every log path in this class.
	 */
	private static File getFilesDir(){
		return AgentApplicationContext.getInstance().getFilesDir();
	}
	
	private static void appendToFiles(String str, String logFile, String logFile2){
		try{
			File log = new File(getFilesDir(), logFile);
			// rotate into the second file once the log grows past MAX_LOG_SIZE
			if(log.exists()) {
				if(log.length() > MAX_LOG_SIZE) {
					// Example: logs.txt at 1,048,700 bytes. logs2.txt is deleted, logs.txt is
					// renamed to logs2.txt, and an empty logs.txt is created below. Entries that
					// were in the old logs2.txt are lost.
					File log2 = new File(getFilesDir(), logFile2);
					if(log2.exists())
						log2.delete();
					log.renameTo(log2);
				}
			}
				
			// After a rename, log still names the original path, which no longer exists, so a
			// fresh file is created there.
			if(!log.exists())
				log.createNewFile();
			
			// Opened in append mode. The trailing newline keeps one entry per line.
			BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
			try{
				buf.append(str + "\n");
			}
			finally{
				buf.close();
			}
		}
		catch(Exception ex) {}
	}
	
	/**
	 * The rotated file comes first so entries read in time order. If both files are missing, the
	 * result is an empty <log> element.
	 */
	public static String readLogs() {
		String logs;
		synchronized (LogFileName) {
			String logs2 = readLog(LogFileName2);
			if(logs2 != null)
				logs = logs2 + readLog(LogFileName);
			else
				logs = readLog(LogFileName);
			if(logs == null)
				logs = "";
		}
		// The <log> wrapper supplies the single root element that the bare entries lack.
		return String.format("<?xml version=\"1.0\"?>\n<log>\n%s</log>", logs);
	}
	
	/**
	 * A missing file adds nothing to output.
	 */
	private static void combine(File output, String fileName) {
		String log = readLog(fileName);
		if(log != null)
			append(output, log);
	}
	
	/**
	 * Appends the text as given, with no added newline. Errors are printed rather than thrown.
	 */
	private static void append(File output, String log) {
		try{
			if(!output.exists())
				output.createNewFile();
			FileWriter stream = new FileWriter(output, true);
			BufferedWriter buf = new BufferedWriter(stream);
			try{
				buf.append(log);
			}
			finally{
				buf.close();
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Builds a parseable document in a scratch file: the current file, then the rotated one,
	 * between <log> tags. It then filters that document by severity. It returns null when
	 * extractLog fails or when an exception escapes.
	 */
	public static String readLogs(String severity) {
		try{
			synchronized (LogFileName) {
				// Deleting first stops text from an earlier call from being repeated.
				File output = new File(getFilesDir(), WholeLogFile);
				if(output.exists())
					output.delete();
				append(output, "<?xml version=\"1.0\"?>\n<log>\n");
				combine(output, LogFileName);
				combine(output, LogFileName2);
				append(output, "</log>");
				String log = extractLog(output, severity);
				output.delete();
				return log;
			}
		}
		catch(Exception e) { }
		return null;
	}
	
	/**
	 * Parses the whole file with DOM, drops entries of other severities, and serializes what
	 * remains. It returns null if parsing fails, for example on a malformed entry.
	 */
	private static String extractLog(File input, String severity) {
		String xml = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			FileReader reader = new FileReader(input);
			InputSource inputSource = new InputSource(reader);
			try {
				Document doc = db.parse(inputSource);
				doc.getDocumentElement().normalize();
				// getElementsByTagName gives a live list. Removing nodes while walking it would
				// shift indices, so the matches are collected first and removed afterwards.
				NodeList entries = doc.getDocumentElement().getElementsByTagName("entry");
				ArrayList<Node> remove = new ArrayList<Node>();
				for(int i = 0; i < entries.getLength(); i++){
					Node item = entries.item(i);
					String curSeverity = ((Element)item).getAttribute("severity");
					// getAttribute returns an empty string for a missing attribute, so entries
					// without a severity are dropped as well.
					if(curSeverity == null || !curSeverity.equals(severity))
						remove.add(item);
				}
				Element root = doc.getDocumentElement();
				// Entries are direct children of the <log> root, so removeChild on root is valid
				// for each one.
				for(Node node : remove)
					root.removeChild(node);
				DOMSource source = new DOMSource(doc);
				StringWriter stringWriter = new StringWriter();
				StreamResult result = new StreamResult(stringWriter);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.transform(source, result);
				xml = stringWriter.toString();
				stringWriter.close();
			}
			finally {
				reader.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return xml;
	}
	
	private static void clearFile(String fileName){
		File file = new File(getFilesDir(), fileName);
		if(file.exists())
			file.delete();
	}
	
	/**
	 * Only the short pair is removed. The complete pair used by sendMail and the crash file
	 * survive.
	 */
	public static void clearLogs(){
		try{
			synchronized (LogFileName) {
				clearFile(LogFileName);
				clearFile(LogFileName2);
			}
		}
		catch(Exception ex){ }
	}
	
	/**
	 * Returns the file's whole text, or null when the file is missing or reading fails.
	 */
	private static String readLog(String fileName){
		File logs = new File(getFilesDir(), fileName);
		if(logs.exists()){
			try{
				char[] buffer = new char[4096];
				StringBuffer result = new StringBuffer();
				FileReader reader = new FileReader(logs);
				try{
					int read = -1;
					// read returns -1 at end of file, which ends the loop; a 4096-char buffer
					// never yields 0.
					while((read = reader.read(buffer)) > 0){
						result.append(buffer, 0, read);
					}
				}
				finally{
					reader.close();
				}
				return result.toString();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Copies one log file's raw text onto the end of writeTo; a missing source adds nothing.
	 */
	private static void appendLog(String fileName, File writeTo){
		String text = readLog(fileName);
		if(text != null){
			try{
				if(!writeTo.exists())
					writeTo.createNewFile();
				BufferedWriter buffer = new BufferedWriter(new FileWriter(writeTo, true));
				try{
					buffer.append(text);
				}
				finally{
					buffer.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * msg and dbg record error code 0.
	 */
	public static void msg(Object source, String str){
		log(source, 0, SEVERITY_MESSG, str, true);
	}
	
	public static void dbg(Object source, String str){
	    log(source, 0, SEVERITY_DEBUG, str, true);
	}
	
	/**
	 * The message gets " - version X" appended, where X is the client version from the application
	 * settings.
	 */
	public static void err(int error, Object source, String str){
		String version = AgentApplicationSettings.clientVersion(AgentApplicationContext.getInstance());
		log(source, error, SEVERITY_ERROR, String.format("%s - version %s", str, version), true);
	}
	
	/**
	 * The stack trace follows the text after a CRLF. A null ex gives an empty trace. This overload
	 * adds no version suffix.
	 */
	public static void err(int error, Object source, String str, Exception ex){
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		if (ex != null) {
			ex.printStackTrace(printWriter);
		}
		String stacktrace = writer.toString();
		try {
			writer.close();
		}
		catch (IOException e) {}
		printWriter.close();
		
		log(source, error, SEVERITY_ERROR, str + "\r\n" + stacktrace, true);
	}
	
	/**
	 * Writes the crash text to crash.txt, replacing any earlier one, so sendMail can include it in
	 * the mail body, and also logs it as an ERROR entry.
	 */
	public static void crash(String crashMessage){
		File file = new File(getFilesDir(), CrashFileName);
		if(file.exists())
			file.delete();
		append(file, crashMessage);
		
		log(null, ERROR_APP_CRASH, SEVERITY_ERROR, String.format(ERROR_APP_CRASH_MSG, crashMessage), true);
	}
	
	public static void sendMail(AgentApplicationContext appContext){
		try {
			Activity context = appContext.getApplicationActivity();
			// getExternalCacheDir can return null when external storage is unavailable; the
			// resulting exception goes to the catch below.
			File file = new File(appContext.getExternalCacheDir().getPath(), MailFileName);
			if(file.exists())
				file.delete();
			// The older complete file goes first so the attachment reads in time order. The
			// entries are raw, with no <log> wrapper.
			appendLog(LogFileNameComplete2, file);
			appendLog(LogFileNameComplete, file);

			AgentApplicationSettings sett = AgentApplicationSettings.newSettings(context);
			DeviceData data = new DeviceData();
			data.detect(context);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			String[] to = new String[] { context.getResources().getString(R.string.MailLogRecepient) };

			sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Application logs", context.getResources().getString(R.string.AppName)));
			
			// The body carries the settings' device and organization ids plus the device type, OS
			// version and phone number detected just above.
			String message = String.format("Device GUID: %s\r\nDevice type %s\r\nOs Version %s\r\nPhone number %s\r\nOrganization %s", 
					sett.deviceId, data.DeviceType, data.OsVersion, data.PhoneNumber, sett.orgId);
			String crashData = readLog(CrashFileName);
			if(crashData != null){
				message += "\r\n\r\nLast crash data:\r\n\r\n" + crashData;
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);


			// FileProvider turns the cache file into a content URI that the chosen app can open;
			// the authority has to match a provider declared for this app.
			Uri uri = FileProvider.getUriForFile(context, "com.prinolin.belmevex.provider", file);

			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.setType("plain/text");
			
			context.startActivity(Intent.createChooser(sendIntent, String.format("Send %s logs using :", context.getResources().getString(R.string.AppName))));
		} catch (Exception e) {
			// Failure is logged as a debug entry and shown to the user in a message box.
			Logger.dbg(null, String.format("Mail send failed: %s", e.getMessage()));
			appContext.msgBox(e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static String emptyLog(){
		// Same shape as readLogs() returns when no entries exist.
		return "<?xml version=\"1.0\"?>\n<log>\n</log>";
	}
}
