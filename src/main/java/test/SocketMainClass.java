/*
 * Bridges PBX call events to connected softphone or CRM clients over a jWebSocket token server.
 * main first derives the machine's hardware address, reads the PBX server list through
 * XMLManipulation and checks each server's CRM URL with a remote license service, exiting on a
 * rejection. It then starts the WebSocket server and listens on a raw socket for one-line HTTP
 * requests from the configured PBX hosts. Each request's query string becomes a ringing, answered
 * or hangup step, tracked in CurrentSynapseCall by job id. Clients register through processToken
 * into agent_map under "pbxIP/username", and the notify methods look that key up to push
 * hand-built JSON packets through tokenserver.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.asteriskjava.manager.ManagerConnection;
import org.json.JSONException;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.config.JWebSocketConfig;
import org.jwebsocket.factory.JWebSocketFactory;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.server.TokenServer;
import org.jwebsocket.token.Token;
import org.xml.sax.SAXException;

/**
 * Acts as the listener for jWebSocket token events, so processToken is the entry point for client
 * login, logout and client-originated call events, while the static methods serve the PBX side.
 */
public class SocketMainClass implements WebSocketServerTokenListener {

    static String phoneNumber;
    static String ext;
    static String asteriskIP;
    static String direction;
	
	static String uniqueID;
	static String status;
	static String duration;

    private static Object getTokenServer() {
        
    	throw new UnsupportedOperationException("Not supported yet.");
    }

	/**
	 * Passed to JWebSocketConfig.initForConsoleApp in init; it is empty, so no command-line
	 * options reach the WebSocket configuration.
	 */
	String[] args = new String[]{};

	/**
	 * Assigned only in init, from the server registered as "ts0". Every notify method sends
	 * through it, so init must run before any packet is sent; until then sends fail inside the
	 * callers' catch blocks and are only logged.
	 */
	static TokenServer tokenserver;

	/**
	 * Registry of connected clients keyed "pbxIP/username", for example "X/201". Each value is a
	 * small map whose "connector" entry holds the WebSocketConnector used for sends. It is a
	 * concurrent map because it is written from token callbacks and read while PBX requests are
	 * handled.
	 */
	static Map<String, Object> agent_map = new ConcurrentHashMap<String, Object>();

	public static Map<String, ManagerConnection> Manager_connection_WithIP = new HashMap<String, ManagerConnection>();

	static Map<String, Boolean> NotifyDisconnectONLogin = new HashMap<String, Boolean>();

	/**
	 * Raw map from PBX IP to the CRM URL read from the property file. Its keys are the only hosts
	 * whose call-event requests the accept loop in main processes.
	 */
	static Map Servers_map = new HashMap();
	static Map<String, ManagerConnection> ManagerConnectionRepositry = new HashMap<String, ManagerConnection>();
	public static Map<String, String> ExtensionStatusRepositry = new HashMap<String, String>();

	/**
	 * Per-instance map read by sendMessage, which matches its keys against a session id and takes
	 * a connector id from the value's text.
	 */
	Map map = new HashMap();

	/**
	 * Overwritten for every server read in main, so with several servers the last one processed
	 * wins. After a positive license reply it carries the full techExtension.php address that
	 * notifyCdr and MakeCallEntry build their requests on.
	 */
	public static String crmURL;
	public static ArrayList<String> dateStarted = null;
	/**
	 * Open calls keyed by the PBX job id, each holding {phone, direction, start, answer-or-start,
	 * extension} with times in "dd/MM/yyyy HH:mm:ss". A ringing event writes the start time into
	 * both time slots, an answered event rewrites slot 3, and hangup removes the entry.
	 */
	public static Map<String, String[]> CurrentSynapseCall = new HashMap<String, String[]>();

	/**
	 * Brings up the WebSocket side in two independent steps: start the jWebSocket engine, then
	 * attach this object as listener to server "ts0". Each step logs its own failure instead of
	 * throwing, so the second is still tried when the first fails.
	 */
	public void init() throws IOException {

		try 
		{
			LoggerClass.logging("INFO", "Creating instant of  Asterisk connector ");
			JWebSocketFactory.printCopyrightToConsole();
			JWebSocketConfig.initForConsoleApp(args);
			JWebSocketFactory.start();
			LoggerClass.logging("INFO", " Corvida Server started");
		}
		catch (Exception e) {
			LoggerClass.logging("ERROR", "Cannot start Corvida Server. Error Message : " + e.getMessage());
		}

		try 
		{
			LoggerClass.logging("INFO", " Corvida Server is adding watch to listen Phone client ");
			tokenserver = (TokenServer) JWebSocketFactory.getServer("ts0");
			// Without this registration processToken is never called and agent_map stays empty, so
			// every notify call only logs a warning.
			tokenserver.addListener(this);
			LoggerClass.logging("INFO", "Created watch with  Corvida Server  to listen Sip App clients ");
		} catch (Exception ex) {
			LoggerClass.logging("ERROR", "Cannot create watch to listen Sip clients.Error Message : " + ex.getMessage());
		}
	}
	/**
	 * Returns "1" when today falls after the end date and "0" otherwise. Exactly one branch of the
	 * second if/else chain always runs and reassigns flag, so the first comparison against the
	 * start date only prints a message. A ParseException leaves flag at "0".
	 */
	public static String validation()
	{
		String flag="0";
		try {
            // get todays date
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting and re-parsing with a date-only pattern cuts the time of day to midnight,
			// so a run on the boundary day compares as equal rather than greater.
			Date today = sdf.parse(sdf.format(date));
			Date tillDate = sdf.parse("5017-01-20");
			Date startDate = sdf.parse("2015-10-05");
			
			if (today.compareTo(startDate) > 0) {
				System.out.println("Valid Lisence");
				flag="0";
			}else if (today.compareTo(startDate) < 0) {
				System.err.println("Your Lisence is Expired..Please renew it From Corvida Team");
				flag="1";
			}else if (today.compareTo(startDate) == 0) {
				System.out.println("Date1 is equal to Date2");
				flag="0";
			}
			
			if (today.compareTo(tillDate) > 0) {
				System.err.println("Your Lisence is Expired..Please renew it From Corvida Team");
				flag="1";
			}else if (today.compareTo(tillDate) < 0) {
				System.out.println("Valid Lisence");
				flag="0";
			}else if (today.compareTo(tillDate) == 0) {
				System.out.println("Date1 is equal to Date2");
				flag="0";
			}

		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return flag;
	}
	/**
	 * Pushes an "Expired" packet to the client registered for SynapseIP/extention. When no client
	 * holds that key, only a warning is logged and nothing is sent.
	 */
	public static void notifyValidation(String CallerID, String extention, String uniqueid, String SynapseIP, String Direction)
			throws IOException {

		if (agent_map.containsKey(SynapseIP + "/" + extention)) {
			try {
				System.out.println("Notify Expiration Problem");
				LoggerClass.logging("INFO", "Expiration Problem");
				Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

				WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

				String json = "{\"action\":\"Expired\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\""
						+ uniqueid + "\",\"Direction\":\"" + Direction + "\"}";

				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);

			} catch (Exception ex) {
				LoggerClass.logging("ERROR",
						"Cannot send information to client for new call. Error Message : " + ex.getMessage());
			}

		} else {
			LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
		}

	}

	/**
	 * Picks one usable local address and returns the hardware address of the interface that owns
	 * it, formatted as dash-separated hex. It returns an empty string when the lookup fails with a
	 * caught exception, which main treats as fatal.
	 */
	public static String getMac() 
	{
		StringBuilder sb = new StringBuilder();
		String macs = "";
		String serverIP = "";
		try {

			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// The break below leaves only the inner address loop, so later interfaces are still
			// scanned and serverIP ends as the first qualifying address of the last interface that
			// has one.
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()
							&& !inetAddress.getHostAddress()
							.equals("127.0.0.1")) {
						serverIP = inetAddress.getHostAddress();
						break;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		System.out.println(" server IP : " + serverIP);
        InetAddress ip;
		try {
			// With no qualifying address found, the host's own local address is used instead.
			if (serverIP.isEmpty()) {
				ip = InetAddress.getLocalHost();
			} else {
				ip = InetAddress.getByName(serverIP);
			}

			System.out.println("Current IP address : " + ip.getHostAddress());
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network.getHardwareAddress();

	
			// Each byte becomes two upper-case hex digits and all but the last are followed by a
			// dash. Formatter treats a negative byte as unsigned, so bytes -1 and 10 give "FF-0A".
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-"
						: ""));		
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
        return sb.toString();
	}
	
/**
 * Runs the license request and concatenates all response lines without separators. It returns null
 * when the request or the read fails, including when executeUrl returned null; main then fails on
 * that null and skips the server in its per-server catch.
 */
public String response_Data(String mac, String URL)
{
	String data = null;
	HttpResponse executeUrl = executeUrl(mac, URL);
	try{
		BufferedReader in = new BufferedReader(new InputStreamReader(executeUrl.getEntity().getContent()));
		StringBuffer sb = new StringBuffer("");
        String l = "";
        while ((l = in.readLine()) != null) {
            sb.append(l);
        }
        in.close();
        data = sb.toString();
        System.out.println("Read Url : "+data);
	}catch(Exception e)
	{
		System.out.println("Response from server"+e.getMessage());
	}
	return data;
}
	/**
	 * Sends a GET to a fixed license-check address with the hardware address and CRM URL appended
	 * as query parameters without URL-encoding. It returns the response, or null after printing
	 * the exception.
	 */
	public static HttpResponse executeUrl(String mac, String URL) {
		
			System.out.println("URL SENDING BEFORE :"+URL);
		String BASE_URL ="http://licenseapi.corvida.example:81/checkLicense.php?mac="+mac+"&URL="+URL;
                
		try {
			// Creating a HTTP client
			HttpClient client = new DefaultHttpClient();
			// Creating URI
			   URI website = new URI(BASE_URL);
			   // creating HTTP Get request
			   HttpGet request = new HttpGet();
			   request.setURI(website);
			   //Executing request
			   HttpResponse response = client.execute(request);
			return response; 
		} catch (Exception e) {
			System.out.print("Exception caught from server:-->"
					+ e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param args the command line arguments
	 * @throws javax.xml.parsers.ParserConfigurationException
	 * @throws org.xml.sax.SAXException
	 * @throws java.io.IOException
	 * @throws java.text.ParseException
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, ParseException {
        
        try {

            // The logger setup is a no-op, and LoggerClass.logging writes straight to standard
            // output.
            LoggerClass.LoggerConfigure();
            LoggerClass.logging("INFO", "Reading Logger configuration file");

            SocketMainClass jw = new SocketMainClass();
            System.err.println("===starting===");
            
            // The hardware address is the identity sent to the license service for every server
            // read below.
            String macAddress = getMac();
            
            // A machine without a resolvable hardware address stops the process here with exit
            // status 0, before any configuration is read.
            if (macAddress.equalsIgnoreCase("")) {
        		System.err.println("Unable to find MAC Address Of System");
            	System.exit(0);
        	}
 
        String IP = "IP";
        String URL = "URL";
        LoggerClass.logging("INFO", "Reading Connection Property File");
        try {

            XMLManipulation xml = new XMLManipulation();
            // Each row describes one PBX server. Column 0 is its IP, 3 and 4 are logged as
            // internal and external channel, 5 is the CRM URL, and 6 to 8 are passed on to
            // InsertDataToCRM.
            String SynapseProperties[][] = xml.ReadXMLFile("TechExtension");
            int NoOfServers = SynapseProperties.length;
            LoggerClass.logging("DEBUG", "TOtal number of Asterisk server found from property file : " + NoOfServers);

            for (int i = 0; i < NoOfServers; i++) {
                try {
                    LoggerClass.logging("INFO", "Reading data for Asterisk  : " + i + " out of " + NoOfServers);
                    IP = SynapseProperties[i][0];
                    URL = SynapseProperties[i][5];
                    // Registering the IP here is what lets the accept loop below take call events
                    // from this host.
                    Servers_map.put(IP, URL);
                    crmURL = URL;
                    
                    // An empty CRM URL for any server ends the whole process, not just this
                    // iteration.
                    if (crmURL.equalsIgnoreCase("")) {
                    	
                		System.err.println("Unable to find URL Address Of Server");
                    	System.exit(0);
                	}
                    
                    System.out.println("Mac Address of  Server : " + macAddress);
                    System.out.println("CRM URL : " + crmURL);
                   
                    
                    String responseFromServer = jw.response_Data(macAddress, crmURL);

                    System.out.println("Responce From Server : " + responseFromServer);

                    // A body of exactly "0", ignoring case, means the license was refused and the
                    // process exits. Any other body, even an error page, counts as accepted.
                    if (responseFromServer.equalsIgnoreCase("0")) 
                    {
                    	System.err.println("Check Mac Id ,CRM URL and Expiry Date on https://license.corvida.example License Setting");
                    	System.err.println("Make Sure That You have CRM URL :  "+crmURL );
                    	System.out.println("Mac Address of  Server : " + macAddress);
                    	System.out.println(" Pleacse Check On https://license.corvida.example License Setting");
                    	System.out.println(" Pleacse Contact Corvida Sipport : support@corvida.example ");
                    	System.exit(0);
					}else {

						// Ensures one trailing slash before the fixed module path is appended, so
						// both "base" and "base/" become
						// "base/custom/modules/Asterisk/AsteriskServer/AsteriskManager/techExtension.php".
						if (crmURL.endsWith("/")) {
		                    crmURL = crmURL;

		                } else {
		                    crmURL = crmURL + "/";

		                }
		                crmURL = crmURL + "custom/modules/Asterisk/AsteriskServer/AsteriskManager/techExtension.php";
		                // Records the connection time for this IP in the configuration file before
		                // pushing the server's details to the CRM.
		                xml.saveConfig(XMLManipulation.CONNECTIONTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), IP);
		                xml.InsertDataToCRM(IP, SynapseProperties[i][6], SynapseProperties[i][7], SynapseProperties[i][8], jw);

					}
                    
                    LoggerClass.logging("DEBUG", "Asterisk IP : " + IP
                            + " CRM URL : " + URL + "External Channel : "
                            + SynapseProperties[i][4] + " InternalChannel : "
                            + SynapseProperties[i][3]);

                    LoggerClass.logging("INFO", "COMPLETED Reading data for Asterisk  : " + i + " out of " + NoOfServers);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR",
                            "Cannot read data for Asterisk  : " + i + " out of " + NoOfServers + ". Error message : "
                            + ex.getMessage());

                }

            }
            LoggerClass.logging("INFO", "Completed reading Asterisk property from file.");

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Faild in reading Asterisk property from file. Error message : " + ex.getMessage());

        }

        try {
		
            System.err.println("===started===");
                // The WebSocket server starts only after every server has been read and
                // license-checked.
                jw.init();
                LoggerClass.logging("INFO", "=started=");
                System.err.println("===started===");

        
        // Port 8082 receives call events; each accepted connection carries one request whose first
        // line is parsed.
        ServerSocket server = new ServerSocket(8082);
        System.out.println("Listening for connection on port 8082 ....");

        while (true) {
            Socket clientSocket = server.accept();
            String line;
            // Try-with-resources on the already-declared socket closes it on every path, including
            // the continue for unknown hosts.
            try (clientSocket) {
            InputStreamReader isr = new InputStreamReader(clientSocket.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            // Only the request line is read, for example "GET /?ip=X&DIALED_NUMBER=... HTTP/1.1";
            // headers and body are ignored.
            line = reader.readLine();
            // Call events are taken only from the Asterisk servers of the property file.
            if (!Servers_map.containsKey(clientSocket.getInetAddress().getHostAddress())) {
                LoggerClass.logging("WARNING", "Call event refused from host that is not an Asterisk server of the property file : " + clientSocket.getInetAddress().getHostAddress());
                continue;
            }
            
            // Requests from allowed hosts are acknowledged before parsing, so the PBX gets the
            // same 200 reply whether or not the event turns out to be usable.
            System.out.println("Request" + line);
            OutputStream output = clientSocket.getOutputStream();
            long time = System.currentTimeMillis();
            output.write(("HTTP/1.1 200 OK\n\n<html><body>"
                    + "Server: "
                    + time
                    + "</body></html>").getBytes());
            output.close();
            clientSocket.close();
            } catch (IOException ex) {
                LoggerClass.logging("ERROR", "Cannot read call event request. Error Message : " + ex.getMessage());
                continue;
            }
	    
          // Local duration shadows the static field; it stays "0" unless a hangup event computes
          // it.
          try {
                String duration = "0";

                Date st = null;
                Date at = null;
                Date et = null;
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // Call event fields are taken from the query string of the request line
                String ip = line.substring(line.indexOf("ip=") + 3, line.indexOf("&DIALED_NUMBER"));
                
                // The EVENT_TYPE value decides which branch below handles the request.
                String direction = line.substring(line.indexOf("EVENT_TYPE=") + 11, line.indexOf("&EXTENSION"));
                String unique = line.substring(line.indexOf("JOB_ID=") + 7, line.indexOf("&QUEUES"));
				String ext ;
				String status;
				String phone;
	               // Outgoing calls take the extension from CALLER_ID_NUMBER and the remote party
	               // from DIALED_NUMBER, the reverse of the incoming branch.
	               if (direction.equalsIgnoreCase("outgoing")) 
					{
						ext = line.substring(line.indexOf("CALLER_ID_NUMBER=")+17, line.indexOf("&EVENT_TYPE"));
						status="CALLING";

						phone = line.substring(line.indexOf("DIALED_NUMBER=")+14, line.indexOf("&CALLER_ID_NAME"));
						 unique = line.substring(line.indexOf("JOB_ID=") + 7, line.indexOf("&QUEUES"));

							System.out.println("New  EVENT : " + unique);
						System.out.println("Phone Number : " + phone);
						System.out.println("Extension Number : " + ext);
						System.out.println("Phone Direction : " + direction);
						System.out.println("Phone Call Status : " + status);
						
						// Renamed before it is stored and sent, so clients and the CRM only ever
						// see "outbound" or "inbound".
						direction= "outbound";
						// status was set to "CALLING" just above, so this branch is always taken.
						if (status.equalsIgnoreCase("CALLING")) 
						{
							st = new Date();
							System.out.println("New OUTBOUND  EVENT : " + unique);
							System.out.println("Phone Number : " + phone);
							System.out.println("Extension Number : " + ext);
							System.out.println("Phone Direction : " + direction);

							try {
								// The start time fills both time slots so that a call hung up
								// without an answer still has an answer time equal to its start.
								CurrentSynapseCall.put(unique, new String[]{phone, direction, dateFormat.format(st), dateFormat.format(st), ext});

							} catch (Exception ex) {
								LoggerClass.logging("ERROR", "PBX server was not able to send call detail information to  PBX connector for outbound call. Error Message : " + ex.getMessage());
							}
							// Sends a DialEvent packet to the client of this extension on this
							// PBX.
							notifyCall(phone, ext, unique, ip, direction);
							
						}
					}
	               else if(direction.equalsIgnoreCase("incoming")||direction.equalsIgnoreCase("route_to_exten"))
                  {     
						direction= "inbound";

	                   ext = line.substring(line.indexOf("EXTENSION=")+10, line.indexOf("&EXTENSION_TYPE"));
					
						status="CALLING";
						phone = line.substring(line.indexOf("CALLER_ID_NUMBER=")+17, line.indexOf("&EVENT_TYPE"));
						 unique = line.substring(line.indexOf("JOB_ID=") + 7, line.indexOf("&QUEUES"));
					
						System.out.println("New  EVENT : " + unique);
						System.out.println("Phone Number : " + phone);
						System.out.println("Extension Number : " + ext);
						System.out.println("Phone Direction : " + direction);
						System.out.println("Phone Call Status : " + status);
						if (status.equalsIgnoreCase("CALLING")) {
							st = new Date();
							System.out.println("New OUTBOUND  EVENT : " + unique);
							System.out.println("Phone Number : " + phone);
							System.out.println("Extension Number : " + ext);
							System.out.println("Phone Direction : " + direction);

							try {
								et = new Date();
								// The same job id seen again overwrites the earlier record and
								// resets its start time.
								CurrentSynapseCall.put(unique, new String[]{phone, direction, dateFormat.format(st), dateFormat.format(st), ext});

							} catch (Exception ex) {
								LoggerClass.logging("ERROR", "PBX server was not able to send call detail information to  PBX connector for outbound call. Error Message : " + ex.getMessage());
							}

							notifyCall(phone, ext, unique, ip, direction);
							
						} 
                   }	
					else if(direction.equalsIgnoreCase("answered")){
						if (CurrentSynapseCall.containsKey(unique)) {
							String[] data = CurrentSynapseCall.get(unique);
							System.out.println("Connected Event : ");

							at = new Date();
							// The start time comes back from text at whole-second precision, which
							// is what gets re-stored below.
							st = dateFormat.parse(data[2]);

							ext = data[4];
							phone = data[0];
							direction = data[1];
							System.out.println("New HANGUP EVENT : " + unique);
							System.out.println("Phone Number : " + phone);
							System.out.println("Extension Number : " + ext);
							System.out.println("Phone Direction : " + direction);
							// Phone, extension and direction come from the stored record, not the
							// request, so the CONNECTED packet matches what the ringing event
							// sent.
							notifyAnswering(phone, ext, direction, unique, ip);
							try {
								if (CurrentSynapseCall.containsKey(unique)) {
									data = CurrentSynapseCall.get(unique);
									CurrentSynapseCall.remove(unique);
									// Rewrites the record with the answer time in slot 3 while
									// keeping the original start time.
									CurrentSynapseCall.put(unique, new String[]{phone, direction, dateFormat.format(st), dateFormat.format(at), ext});

								}

							} catch (Exception ex) {
								LoggerClass.logging("ERROR", "PBX server was not able to send call detail information to  PBX connector for Hangup call. Error Message : " + ex.getMessage());
							}

						}
					}
					else if(direction.equalsIgnoreCase("hangup")){
						// The end time is taken before the lookup, so it marks when the hangup
						// request was processed.
						et = new Date();
						if (CurrentSynapseCall.containsKey(unique)) {
							String[] data = CurrentSynapseCall.get(unique);

							System.out.println("Hangup Event : ");
							phone = data[0];
							direction = data[1];
							ext = data[4];
	                            st = dateFormat.parse(data[2]);
	                            at = dateFormat.parse(data[3]);

	                            // Duration runs from the ringing event, not from the answer, in
	                            // whole seconds with the remainder dropped. A start of 10:00:00
	                            // and an end of 10:01:30.400 give 90400 ms, so "90".
	                            long diff = et.getTime() - st.getTime();
	                            long diffSeconds = diff / 1000;
	                            duration = Long.toString(diffSeconds);
							System.out.println("New HANGUP EVENT : " + unique);
							System.out.println("Phone Number : " + phone);
							System.out.println("Extension Number : " + ext);
							System.out.println("Phone Direction : " + direction);

							// notifyCdr can throw on a failed CRM request; the record is then left
							// in place because the removal below is skipped.
							notifyCdr(ext, phone, unique, ip, direction, duration,st, at, et);
				
                                                    try {
                                                        if (CurrentSynapseCall.containsKey(unique)) {
                                                             CurrentSynapseCall.remove(unique);
									}
                                                    } catch (Exception ex) {
                                                        LoggerClass.logging("ERROR", "PBX server was not able to send call detail information to  PBX connector for Hangup call. Error Message : " + ex.getMessage());

                                                    }
						}
					}
					
					else{
						// Any other EVENT_TYPE is only printed and changes no state.
						System.out.println("No EVENT : ");
					}

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "PBX server was not able to send call detail information to  PBX. Error Message : " + ex.getMessage());

        }
        }   
        } catch (Exception ex) {
            // Reached when the WebSocket start or the server socket fails, which ends the accept
            // loop and main with it.
            LoggerClass.logging("ERROR", "Fail to start   Connector. Error message : " + ex.getMessage());

        }

    } catch (Exception ex) {
    }
    }

	/**
	 * Looks up the client registered under SynapseIP/extention and sends it a DialEvent packet
	 * with number, unique id and direction. The values are placed in the JSON text as given. With
	 * no registered client, only a warning is logged.
	 */
	public static void notifyCall(String CallerID, String extention, String uniqueid, String SynapseIP, String Direction) throws IOException

	{

		LoggerClass.logging("INFO", " New call notification for Extension : " + extention);
		LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
		 System.out.println("Ringing Event Called.........");
		if (agent_map.containsKey(SynapseIP + "/" + extention)) // Check if extension array is available in agent_map.
		{
			try 
			{
				LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
				Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

				WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

				String json = "{\"action\":\"DialEvent\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";

				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);

			} 
			catch (Exception ex) 
			{
			LoggerClass.logging("ERROR","Cannot send information to client for new call. Error Message : " + ex.getMessage());
			}

		} else {
			LoggerClass.logging("WARNING","No information found in local Hash table for client to send notification.");
		}
	}

	/**
	 * Called for "Dial" tokens; the packet carries only the extension and the phone number, with
	 * no unique id or direction.
	 */
	public static void notifyDial(String CallerID, String extention, String SynapseIP) throws IOException {

		LoggerClass.logging("INFO", " New call notification for Extension : " + extention);
		LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
		 System.out.println("Ringing Event Called.........");
		if (agent_map.containsKey(SynapseIP + "/" + extention)) // Check if extension array is available in agent_map.
		{
			try 
			{
				System.out.println("Dial Event occured max");
				LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
				Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

				WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

				String json = "{\"action\":\"Dial\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\"}";

				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);

			} 
			catch (Exception ex) 
			{
			LoggerClass.logging("ERROR","Cannot send information to client for new call. Error Message : " + ex.getMessage());
			}

		} else {
			LoggerClass.logging("WARNING","No information found in local Hash table for client to send notification.");
		}

	}

	/**
	 * Sends a CONNECTED packet for an answered call. Its argument order, with Direction before
	 * uniqueid, differs from notifyCall.
	 */
	public static void notifyAnswering(String CallerID, String extention, String Direction, String uniqueid, String SynapseIP) throws IOException {

		LoggerClass.logging("INFO", " New call notification for Extension : " + extention);
		LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
		System.err.println("Connected Request Get");
		if (agent_map.containsKey(SynapseIP + "/" + extention)) // Check if extension array is available in agent_map.
		{
			try {
				System.out.println("Dial Event occured max");
				LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
				Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

				WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

				String json = "{\"action\":\"CONNECTED\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);
			} catch (Exception ex) {
			LoggerClass.logging("ERROR","Cannot send information to client for new call. Error Message : " + ex.getMessage());
			}
		 } else {
			LoggerClass.logging("WARNING","No information found in local Hash table for client to send notification.");
		}
	}

	/**
	 * Sends an OpenNewCall packet carrying the given call id to the client registered for this
	 * extension on this PBX.
	 */
	public static void CallToOpenNewTab(String CallID, String extention, String SynapseIP) {

                LoggerClass.logging("INFO", " New call to open in new tab notification for Extension : " + extention);
		LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
		if (agent_map.containsKey(SynapseIP + "/" + extention)) // Check if extension array
		// is available in agent_map.
		{
			LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
			try 
			{			
				Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

				WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
				String json = "{\"action\":\"OpenNewCall\",\"Extension\":\"" + extention + "\",\"CallID\":\"" + CallID + "\",\"uid\":\"" + "uniqueid" + "\"}";
				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);
			} 
			catch (Exception ex) 
			{
			LoggerClass.logging("ERROR","Cannot send information to client for new call. Error Message : " + ex.getMessage());
			}
		} else {
			LoggerClass.logging("WARNING","No information found in local Hash table for client to send notification.");
		}
	}

	/**
	 * Sends a DisconnectEvent either to every client of SynapseIP, when NotifyTO is "ALL" in any
	 * case, or to the single extension NotifyTO. The packet carries fixed CallerID and uid values.
	 */
	public static void notifyDisconnect(String NotifyTO, String SynapseIP) throws IOException {

		LoggerClass.logging("INFO", " Notification for Asterisk server connection lost to : " + NotifyTO);

		if (NotifyTO.equalsIgnoreCase("ALL")) {
			LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for ALL.");
			if (agent_map != null) {
				LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
				Iterator exist_check = agent_map.entrySet().iterator();
				LoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
				while (exist_check.hasNext()) {
					try {

						// An entry's text looks like "pbx/201={connector=...}", so splitting on
						// "=" and then "/" gives {"pbx","201"}. A username containing "=" or "/"
						// would split differently.
						String agentEntry = exist_check.next().toString();
						String[] agentKey = agentEntry.split("=")[0].split("/");
						String extension = agentKey[1];
						// Clients registered against other PBX servers are skipped, so only users
						// of the server that lost its connection are told.
						if (!agentKey[0].equals(SynapseIP)) continue;

						Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extension);

						WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
						String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + extension + "\",\"CallerID\":\"123456789\",\"uid\":\"123456789.123456\"}";
						LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

						WebSocketPacket wsPacket = new RawPacket(json);

						tokenserver.sendPacket(wsc, wsPacket);

						LoggerClass.logging("INFO", "Information sent to extension : " + extension);

					} catch (Exception ex) {
						LoggerClass.logging("ERROR", "Cannot send information to client for Asterisk server connection lost. Error Message : " + ex.getMessage());
					}
				}
			} else {
				LoggerClass.logging("WARNING", "No user of Asterisk connection were found to send notification for Asterisk server connection lost.");
			}
		} else {
			LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for Extension : " + NotifyTO);
			if (agent_map != null) {
				LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
				LoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
				try {
					// An unknown extension yields no client map, and the resulting failure is
					// caught and logged as a send error.
					Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + NotifyTO);

					WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
					String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + NotifyTO + "\",\"CallerID\":\"123456789\",\"uid\":\"123456789.123456\"}";
					LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

					WebSocketPacket wsPacket = new RawPacket(json);

					tokenserver.sendPacket(wsc, wsPacket);

					LoggerClass.logging("INFO", "Information sent to extension : " + NotifyTO);

				} catch (Exception ex) {
					LoggerClass.logging("ERROR", "Cannot send information to client for Asterisk server connection lost. Error Message : " + ex.getMessage());
				}
			} else {
				LoggerClass.logging("WARNING", "No such user of Asterisk connection were found to send notification for Asterisk server connection lost.");
			}
		}

	}

	/**
	 * Sends an UnregisterExtension packet with the extension and PBX address to the matching
	 * client, or only logs a warning when none is registered.
	 */
	public static void notRegisteredExtension(String extention, String SynapseIP) {

		LoggerClass.logging("INFO", " Synapse connector recived un-register Extension : " + extention);
		LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
		 
		if (agent_map.containsKey(SynapseIP + "/" + extention)) // Check if extension array is available in agent_map.
		{
			LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
			Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);

			WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
			try 
			{
				String json = "{\"action\":\"UnregisterExtension\",\"Extension\":\"" + extention + "\",\"AsteriskIP\":\"" + SynapseIP + "\",\"uid\":\"" + "" + "\"}";

				LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

				WebSocketPacket wsPacket = new RawPacket(json);

				tokenserver.sendPacket(wsc, wsPacket);

				LoggerClass.logging("INFO", "Information sent to extension : " + extention);

			} 
			catch (Exception ex) 
			{
			LoggerClass.logging("ERROR","Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
			}

		} else {
			LoggerClass.logging("WARNING", "No information found in local Hash table for client to send un-register extension notification.");
		}

	}

	/**
	 * Does two separate things for a finished call: it pushes a HANGUP packet to the registered
	 * client, then reports the call record to the CRM. A missing client only logs an error, and
	 * the CRM update still runs.
	 */
	public static void notifyCdr(String Extension, String PhoneNumber, String UniqueId, String SynapseIP, String Direction, String Duration, Date st, Date at, Date et) throws IOException,
			JSONException {

		String CDRStartTime = null;
		String EndTime = null;
		String AnsTime = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// All three times use the same pattern as CurrentSynapseCall, so an unanswered call
		// reports identical start and answer times.
		CDRStartTime = dateFormat.format(st);
		EndTime = dateFormat.format(et);
		AnsTime = dateFormat.format(at);
		System.out.println("IN CDR brfore hangup.........");
		try {

			Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + Extension);

			System.out.println("Asterisk IP : >>>>>>>>>> " + SynapseIP + "   Extension >>>>>>  " + Extension);

			WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

			try

			{
					String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"Extension\":\""
						+ Extension + "\"}";
					LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

					WebSocketPacket wsPacket = new RawPacket(json);

					tokenserver.sendPacket(wsc, wsPacket);

					LoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);

			}

			catch (Exception ex) {

				LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());

			}
		} catch (Exception ex) {
         ex.printStackTrace();
			LoggerClass.logging("ERROR",
					"Cannot send information to client for Hangup. For Extension " + Extension + " AsteriskIP " + SynapseIP + "Error Message : " + ex.getMessage());
		}

		try {
                    // crmURL normally already ends in techExtension.php from main and is used as
                    // is; otherwise that file name is appended. The two duration parameters both
                    // carry the same value, and only the three times are URL-encoded, so
                    // "dd/MM/yyyy HH:mm:ss" is sent with %2F, + and %3A in place of slash, space
                    // and colon.
                    String callUpdateURL = (crmURL.endsWith("techExtension.php") ? crmURL : crmURL + "/techExtension.php") + "?e=" + Extension + "&c=" + PhoneNumber + "&tdu=" + Duration + "&du=" + Duration +"&di=" + Direction + "&id=" + UniqueId 
							+ "&st=" + URLEncoder.encode(CDRStartTime, "UTF-8") + "&at=" + URLEncoder.encode(AnsTime, "UTF-8") +"&et=" + URLEncoder.encode(EndTime, "UTF-8") ;	

				LoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);

					URL url = new URL(callUpdateURL);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();

					// optional default is GET
					con.setRequestMethod("GET");

					// The request runs when the response code is fetched; a connection failure
					// here is an IOException that leaves this method and ends up in the caller's
					// catch.
					int responseCode = con.getResponseCode();
					System.out.println("Response Code : " + responseCode);
                                        
                                        LoggerClass.logging("DEBUG", "URL prepared for call logs reponse: " + responseCode);

					// The response body is read fully but not used.
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
					try {
						// The update time is saved only after the CRM responded and its body was
						// read; a failure to save it is logged without affecting the call.
						new XMLManipulation().saveConfig(XMLManipulation.LASTCALLUPDATETIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), SynapseIP);
					} catch (Exception ex) {
						LoggerClass.logging("ERROR", "Cannot record call update time. Error Message : " + ex.getMessage());
					}

		} catch (MalformedURLException ex) {
			Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

    /**
     * Handles tokens from clients. The "ip" value is read before the switch, so a token of any
     * type without it fails at once and is only logged. Type names are matched exactly and
     * case-sensitively.
     */
    public void processToken(WebSocketServerTokenEvent wsste, Token token) {

        System.out.println("Token ::::::::::::--->>>>>>>" + token.getType());
        LoggerClass.logging("INFO", "New  token recived from CRM with Session :"
                + wsste.getSessionId().toString() + " for type : " + token + ".");
        try {
            String IP = token.getString("ip").toString();
            System.out.println("Token Type : " + token.getType());

            switch (token.getType()) {

                case "login":
                case "welcome":
                {
                    LoggerClass.logging("INFO", " The recived token is for Login/Welcome. ");
                    LoggerClass.logging("DEBUG", "Token :" + token);

                    Map client_values = token.getMap();

                    // A repeat login for a known "ip/username" replaces the stored connector with
                    // the new one and sends the refresh message. A new user is simply added.
                    if (agent_map.containsKey(token.getString("ip").toString() + "/" + client_values.get("username"))) {
                        LoggerClass.logging("INFO", " The recived token from user is allready resigter with  Asterisk Connector.Readding user on  Asterisk Connector .... ");
                        reAddAgent(wsste, token, token.getString("ip").toString());
                        sendMessage(wsste.getSessionId().toString(), wsste.getConnector());
                        LoggerClass.logging("INFO", "Completed readding user on  Asterisk Connector. USER/AsteriskIP : " + client_values.get("username").toString() + "/" + token.getString("ip").toString());

                    } 
                    else {
                        LoggerClass.logging("INFO", " The recived token from user is not resigter with  Asterisk Connector.Adding user on  Asterisk Connector .... ");
                        addAgent(wsste, token, token.getString("ip").toString());
                        LoggerClass.logging("INFO", "Completed adding user on  Asterisk Connector. USER/AsteriskIP : " + client_values.get("username").toString() + "/" + token.getString("ip").toString());
                    }
                }
                break;
                // Logout removes the client only when its "ip/username" key exists; otherwise the
                // token is ignored.
                case "close": {// agent logut.
                    LoggerClass.logging("INFO", " The recived token is for logout from  Asterisk Connector. ");
                    Map client_values = token.getMap();
                    if (agent_map.containsKey(IP + "/" + client_values.get("username").toString())) {
                        LoggerClass.logging("INFO", " Removing user from  Asterisk Connector.  USER/AsteriskIP : " + client_values.get("username").toString() + "/" + IP);
                        removeAgent(wsste, token);
                        LoggerClass.logging("INFO", " User removed from   Asterisk Connector.");

                    }
                }
                break;

                case "techinfo": {

                    LoggerClass.logging("INFO", "Dont Try to add more Extension");
                    String no_of_users = token.getString("user").toString();
                    String AsteriskIP = token.getString("ip").toString();
                    String extention = token.getString("extension").toString();
                    // A non-numeric user count throws here and is logged by the outer catch.
                    int no_of_user = Integer.parseInt(no_of_users);

                    // Above 10000 users, the client registered for this ip/extension is sent a
                    // maxUsers packet and then the whole process exits.
                    if (no_of_user > 10000) {

                        try {
                            System.err.println("You have Reach Maximum Limit Of Users..");

                            Map<String, Object> client_info = (Map<String, Object>) agent_map.get(AsteriskIP + "/" + extention);

                            WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                            String json = "{\"action\":\"maxUsers\",\"User\":\"" + no_of_users + "\"}";

                            WebSocketPacket wsPacket = new RawPacket(json);
                            tokenserver.sendPacket(wsc, wsPacket);
                            System.exit(0);
                        } 
                        catch (Exception Ex) {
                            System.err.println("Exception While Sending Packets : " + Ex.getMessage());
                        }

                    }
                }
                
                    break;

                case "Dial": {

                    System.out.println("Dialling : ");

                    // A client-initiated dial is relayed to the same extension as a "Dial" packet.
                    notifyDial(token.getString("cphonenumber").toString(), token.getString("extension").toString(), token.getString("ip"));

                }
                
                    break;
                    
                case "call":
                    {
                    System.out.println("calling : ");
                }
                
                    break;
                // The type is spelled "Rining", and only that exact spelling triggers the ringing
                // packet.
                case "Rining": {
                    notifyCall(token.getString("cphonenumber"), token.getString("extension").toString(), token.getString("UniqueID").toString(), token.getString("ip").toString(), token.getString("direction").toString());
                }
                    break;
                case "Connected": {

                    notifyAnswering(token.getString("cphonenumber"), token.getString("extension").toString(), token.getString("direction").toString(), token.getString("UniqueID").toString(), token.getString("ip").toString());

                }
                
                break;
                
                 // HangUp has no break and falls into TransferCall; both cases do nothing.
                 case "HangUp": {
                    
                    }

                case"TransferCall" :  {
                    
                }
                
                break;
            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Asterisk connector was not able to process recived token :" + token + ".\n Error Message : " + ex.getMessage());

        }

    }

    /**
     * Raw open, packet and close events are not acted on; all handling happens in processToken.
     */
    @Override
    public void processOpened(WebSocketServerEvent wsse) {

    }

    @Override
    public void processPacket(WebSocketServerEvent wsse, WebSocketPacket wsp) {

    }

    @Override
    public void processClosed(WebSocketServerEvent wsse) {

    }

    /**
     * Builds a fresh client map from the event's connector and session and overwrites the existing
     * entry, so later packets go to the newest connection.
     */
    public void reAddAgent(WebSocketServerTokenEvent wsste, Token token, String ip) {
        try {
            LoggerClass.logging("DEBUG", "Readding user on   for session : " + wsste.getSession());
            Map client_values = token.getMap();
            Map<String, Object> client_info = new HashMap<String, Object>();

            client_info.put("connector", wsste.getConnector());
            client_info.put("Session", wsste.getSession());
            LoggerClass.logging("DEBUG", "Updating local hash table for user: " + ip + "/" + client_values.get("username").toString());
            agent_map.put(ip + "/" + client_values.get("username").toString(), client_info);
            LoggerClass.logging("DEBUG", "Updating local hash table for user using Asterisk: " + ip + "/" + client_values.get("username").toString());
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot readd user on  Asterisk Connector. Error Message : " + ex.getMessage());
        }
    }

    /**
     * For each entry in the instance map whose key equals sessionId, sends a Refresh packet built
     * from the first ten characters of the value's text. A value shorter than ten characters
     * throws, and processToken catches it.
     */
    public void sendMessage(String sessionId, WebSocketConnector connector) {
        String temp = " You Are Already logIn ";
        Iterator it = this.map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry map_data = (Map.Entry) it.next();
            if (map_data.getKey().equals(sessionId)) {
                String connectId = map_data.getValue().toString();
                connectId = connectId.substring(0, 10);
                String json = "{\"action\":\"Refresh\",\"Connector\":\"" + connectId + "\",\"Session\":\"" + map_data.getKey().toString() + "\"}";
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(connector, wsPacket);
                System.out.println("successfully Send " + temp);
            }
        }
    }
    
    /**
     * Treats a source of ten or more characters as an outside number. "5551234567" makes the call
     * inbound with Dest as the extension, while "201" makes it outbound with src as the extension.
     * The query string goes on crmURL and is sent as a POST on its own thread, so the caller does
     * not wait.
     */
    public void MakeCallEntry(String src, String Dest, String UniqueId, String duration, String startTime, String SynapseIP) 
    {
        boolean inbound = src.length() >= 10;
        String Extension = inbound ? Dest : src;
        String PhoneNumber = inbound ? src : Dest;
        String callEntryURL = crmURL + "?e=" + Extension + "&c=" + PhoneNumber + "&tdu=" + duration + "&du=" + duration + "&di=" + (inbound ? "inbound" : "outbound") + "&id=" + UniqueId
                + "&st=" + URLEncoder.encode(startTime, StandardCharsets.UTF_8);
        LoggerClass.logging("DEBUG", "URL prepared for offline call entry: " + callEntryURL);
        new HTTPExecuteNResponse(new HttpPost(callEntryURL), crmURL, Extension, SynapseIP, startTime, 'N').start();

    }

    /**
     * Registers a client under "ip/username" with its connector and session. An existing key would
     * be overwritten, but processToken only calls this for new keys.
     */
    public void addAgent(WebSocketServerTokenEvent wsste, Token token, String ip) {
        try {
            LoggerClass.logging("DEBUG", "Adding new user on  Asterisk Connector for session : " + wsste.getSession());
            Map client_values = token.getMap();
            System.out.println("ADDDDDDDDD AGENT  " + client_values);
            Map<String, Object> client_info = new HashMap<String, Object>();

            client_info.put("connector", wsste.getConnector());
            client_info.put("sessoin", wsste.getSession());
            LoggerClass.logging("DEBUG", "Updating local hash table for new user: " + ip + "/" + client_values.get("username").toString());
            agent_map.put(ip + "/" + client_values.get("username").toString(), client_info);
            LoggerClass.logging("DEBUG", "New user Added Successfully: " + agent_map.toString());
            System.out.println("AGENT ADDED SUCCESSFULLY >>>>>> " + agent_map.toString());

            LoggerClass.logging("DEBUG", "Updating local hash table for new user using Asterisk: " + ip + "/" + client_values.get("username").toString());

                LoggerClass.logging("DEBUG", "All configuration for new user using Asterisk: " + ip + "/" + client_values.get("username").toString() + "  is done.");
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot add new user on  Asterisk Connector. Error Message : " + ex.getMessage());
        }
    }

    //aboud remove agent:- agent logOut from sipapp.
    public void removeAgent(WebSocketServerTokenEvent wsste, Token token) {

        // Removes the entry built from the token's ip and username; a key that does not match
        // leaves the registry unchanged.
        Map client_values = token.getMap();
        agent_map.remove(token.getString("ip") + "/" + client_values.get("username"));
        System.out.println(" Removed ");

    }


	//Loger Class for making logs as console on console.
	public static class LoggerClass {

		/**
		 * Does nothing, so there is no logger configuration to load before logging.
		 */
		public static void LoggerConfigure() 
		{
		}
	/**
	 * Prints "TYPE:message" to standard output with no level filtering, so DEBUG lines always
	 * appear.
	 */
	public static void logging(String type, String message) {
		try {
			System.out.println(type + ":" + message);
		} catch (Exception e) {
			System.out.println("Error by logger" + e.getMessage());
		}
	}

}

/**
 * Runs one HTTP POST on its own thread and logs the response, so callers such as MakeCallEntry are
 * not blocked by the CRM.
 */
public static class HTTPExecuteNResponse extends Thread {

	/**
	 * These fields are set once in the constructor; only httpPost, crmURL and type are read in
	 * run.
	 */
	private HttpPost httpPost;
	private String crmURL;
	private String Extension;
	private String SynapseIP;
	private String StartTime;
	private char type;
	private String responce;

	public HTTPExecuteNResponse(HttpPost httpPost, String crmURL, String Extension,
			String SynapseIP, String StartTime, char type) {
		this.httpPost = httpPost;
		this.crmURL = crmURL;
		this.Extension = Extension;
		this.SynapseIP = SynapseIP;
		this.StartTime = StartTime;
		this.type = type;
	}

	/**
	 * Executes the request with a new client. Any failure is logged with the CRM address, and the
	 * 'N' type check has an empty body.
	 */
	@Override
	public void run() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			
			httpResponse = httpClient.execute(httpPost);

			if (type == 'N') {
			}

			LoggerClass.logging("DEBUG",
					"HTTP response after sending the URL prepared for call logs update. Response : " + httpResponse);

		} catch (Exception ex) {
			LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + crmURL + ". Error Message : " + ex.getMessage());
		} finally {
			try {
				this.finalize();
			} catch (Throwable e) {
			}
		}
	}

}
}
