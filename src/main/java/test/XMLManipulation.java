package test;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the connection log file AsteriskAPIConnectionLogs.xml and the properties file
 * AsteriskProperties.xml, and picks the time window of calls to replay after a disconnect.
 */
public class XMLManipulation {

    final static String SERVERSTARTTIME = "serverstarttime";
    final static String CONNECTIONTIME = "connectiontime";
    final static String DISCONNECTIONTIME = "disconnectiontime";
    final static String LASTCALLUPDATETIME = "lastcallupdatetime";
    final static String SYNAPSEAPICONNECTIONLOG = "asteriskspiconnectionlog";

    /**
     * Adds a time entry of the given type under today's log node, creating the file and the node
     * when missing, then rewrites the whole file; errors are only printed, never rethrown.
     */
    public void saveConfig(String type, String Value, String synapse) throws Exception {
        try {
            //creating a new xml doucument builder
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External entities are turned off so that parsing the log file never loads outside
            // content.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();
            Document doc;
            Element rootElement;
            //if file does not exist
            if (!(new File("AsteriskAPIConnectionLogs.xml").exists())) {
                doc = docBuilder.newDocument();
                rootElement = doc.createElement("AsteriskAPIConnectionLogs");
                doc.appendChild(rootElement);
                //if file exists
            } else {
                doc = docBuilder.parse("AsteriskAPIConnectionLogs.xml");
                rootElement = doc.getDocumentElement();
            }
            //getting the node of the Asterisk Connection Log node
            Element SynapseConnectionLogNode = getSynapseConnectionLogNode(doc);
            //if asterisk connection log node does not exists
            if (SynapseConnectionLogNode == null) {
                //creating a element node named asterisk connection log node
                SynapseConnectionLogNode = createNode(SYNAPSEAPICONNECTIONLOG, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), true, doc, rootElement,"");
            }
            //if date passed is serverstarttime
            if (type == SERVERSTARTTIME) {
                //creating serverstarttime node and append it to the asteriskconnectionlog node
                createNode(SERVERSTARTTIME, Value, false, doc, SynapseConnectionLogNode, "");
            } else if (type == LASTCALLUPDATETIME) {//if date passed is lastcallupdatetime
                //searching if the lastcall update time exists          
                boolean flag = true;
                NodeList list = SynapseConnectionLogNode.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    //if the node name is lastcallupdatetime and it belongs to this server
                    if (LASTCALLUPDATETIME.equals(node.getNodeName()) && synapse.equals(((Element) node).getAttribute("asteriskip"))) {
                        //updating the values of the node
                        node.setTextContent(Value);
                        flag = false;
                    }
                }
                //if the lastcallupdatetime node of this server does not exists
                if (flag) {
                    //creating last call update time and appending it to the asterisk connection log node
                    createNode(LASTCALLUPDATETIME, Value, false, doc, SynapseConnectionLogNode,synapse);
                }
            }
            
            // These checks run after the chain above, so each type falls into exactly one of the
            // four branches.
            if (type == CONNECTIONTIME) {
                //if date passed is connectiontime
                createNode(CONNECTIONTIME, Value, false, doc, SynapseConnectionLogNode,synapse);
            }
            if (type == DISCONNECTIONTIME) {
                //if the date tagged as disconnectiontime
                createNode(DISCONNECTIONTIME, Value, false, doc, SynapseConnectionLogNode,synapse);
            }
            //creating a transformer to change java object to xmlDoc
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            //writing the document back to the log file
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File("AsteriskAPIConnectionLogs.xml"));
            transformer.transform(source, result);
        } catch (Exception ex) {
            System.out.println("Error : " + ex.getMessage());
        }
    }

    /**
     * Returns the log node whose id equals today's date in yyyy-MM-dd form, or null when there is
     * none.
     */
    public Element getSynapseConnectionLogNode(Document doc) {
        doc.getDocumentElement().normalize();
        //getting node list according to the tag name
        NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
        //exploring all the nodes
        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                //if the Tag name is the connection log tag
                if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    if (eElement.getAttribute("id").equalsIgnoreCase(today)) {
                        return eElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists the id of every log node in file order; returns null instead of a list when anything
     * fails.
     */
    public ArrayList<String> SynapseConnectionLogDate(Document doc) {
        try {
            
            ArrayList<String> ReturnDates = new ArrayList<>();
            doc.getDocumentElement().normalize();
            //getting node list according to the tag name
            NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
            //exploring all the nodes
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    //if the Tag name is the connection log tag
                    if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {

                        ReturnDates.add(eElement.getAttribute("id"));

                    }
                }
            }
            return ReturnDates;

        } catch (Exception e) {
        }
        return null;

    }

    /**
     * creating xml node
     *
     * @param name
     * @param value
     * @param NodeAttri
     * @param doc
     * @param SynapseAPIConnectionLog
     * @param synapseip
     * @return the created node
     */
    private Element createNode(String name, String value, boolean NodeAttri, Document doc, Element SynapseAPIConnectionLog,String synapseip) {

        // Log nodes carry the date as an id attribute and no text; time nodes carry the value as
        // text plus an asteriskip attribute.
        if (NodeAttri) {
            //creating an element
            Element newNode = doc.createElement(name);
            //appending it as child of the given parent node
            SynapseAPIConnectionLog.appendChild(newNode);
            //creating an attribute for id
            Attr attr = doc.createAttribute("id");
            //setting its value as date
            attr.setValue(value);
            //attaching the attribute to the new node
            newNode.setAttributeNode(attr);
            return newNode;
        } else {
            //creating and adding a new date node 
            Element newNode = doc.createElement(name);
            //setting its value with the message
            newNode.appendChild(doc.createTextNode(value));
            //appending the node to the given parent node
            SynapseAPIConnectionLog.appendChild(newNode);
                
            Attr attr = doc.createAttribute("asteriskip");
            attr.setValue(synapseip);
            newNode.setAttributeNode(attr);
             

            return newNode;
        }

    }

    /**
     * FileName is not used; the file read is always AsteriskProperties.xml.
     */
    public String[][] ReadXMLFile(String FileName) {
        try {
            String[][] SynapseProperties;
            File fXmlFile = new File("AsteriskProperties.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("AsteriskProperty");
            // Each row holds 11 fields in a fixed order: Asterisk, username, password,
            // internalchannel, externalchannel, url, dbname, dbusername, dbpassword, crmusername,
            // crmpassword.
            SynapseProperties = new String[nList.getLength()][11];
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // Any missing child tag makes item(0) null, and the resulting exception makes
                    // the whole method return null.
                    SynapseProperties[temp][0] = eElement.getElementsByTagName("Asterisk").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][1] = eElement.getElementsByTagName("username").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][2] = eElement.getElementsByTagName("password").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][3] = eElement.getElementsByTagName("internalchannel").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][4] = eElement.getElementsByTagName("externalchannel").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][5] = eElement.getElementsByTagName("url").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][6] = eElement.getElementsByTagName("dbname").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][7] = eElement.getElementsByTagName("dbusername").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][8] = eElement.getElementsByTagName("dbpassword").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][9] = eElement.getElementsByTagName("crmusername").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][10] = eElement.getElementsByTagName("crmpassword").item(0).getTextContent().replace("|", "");
                }
            }
            return SynapseProperties;

        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot read asterisk property using XML file. Error Message : " + ex.getMessage());
            return null;
        }

    }

    /**
     * Finds the latest stored times for this server and starts a MySQLQueryManager to replay calls
     * recorded between the last known point and the last connection.
     */
    public void InsertDataToCRM(String synapseip, String dbName, String dbUsername, String dbPassword, SocketMainClass jws) {
        try {
            //creating a new xml doucument builder
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("AsteriskAPIConnectionLogs.xml"));
            doc.getDocumentElement().normalize();
            // The date ids use yyyy-MM-dd, so sorting them as strings in reverse puts the newest
            // date first.
            ArrayList<String> DateID = SynapseConnectionLogDate(doc);
            Collections.sort(DateID, Collections.reverseOrder());
            ArrayList<String> DisconnectTime = null;
            ArrayList<String> ConnectTime = null;
            ArrayList<String> LastupdateTime = null;
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date LastConnectionTime = null;
            Date LastDisconnectionTime = null;
            Date LastCallUpdateTime = null;

            //Getting last DateTime value for last updated call from all documents
            for (String dateid : DateID) {
                // Goes back day by day until some date holds a last call update time for this
                // server.
                LastupdateTime = ParicularNodeValue(dateid, LASTCALLUPDATETIME, doc, synapseip);
                //if it finds a last update time
                if (!LastupdateTime.isEmpty()) {
                    break;
                }
            }

            //Getting last dateID for which have attempted connection to Synapse Server
            for (String dateid : DateID) {
                //Getting Disconnection time for particular date-->dateid
                DisconnectTime = ParicularNodeValue(dateid, DISCONNECTIONTIME, doc, synapseip);
                ConnectTime = ParicularNodeValue(dateid, CONNECTIONTIME, doc, synapseip);
                break;
            }

            // ParicularNodeValue returns values in descending order, so the last one parsed here
            // is the smallest.
            for (String dateTime : LastupdateTime) {
                //converting the last call update time into date type
                LastCallUpdateTime = formatter.parse(dateTime);
            }

            // The first value is the largest, as values come back in descending order; for
            // example, with 10:00:00 and 12:00:00 stored, 12:00:00 is taken.
            for (String dateTime : ConnectTime) {
                //converting the last connectiontime date to date type
                LastConnectionTime = formatter.parse(dateTime);
                break;
            }

            for (String dateTime : DisconnectTime) {
                //converting the last disconnection time date to date type
                LastDisconnectionTime = formatter.parse(dateTime);
                break;
            }

            SocketMainClass.LoggerClass.logging("INFO", "Information found from API as \n Last Connection Time   : " + LastConnectionTime + " \n Last Disconnection Time : " + LastDisconnectionTime + " \n Last Call Update Time : " + LastCallUpdateTime);

            //if disconnection time is null and a lastcallupdate time exists
            if (LastDisconnectionTime == null && LastCallUpdateTime != null) {
                //creating a mysql query manager to create all the call that has been made during disconnect time
                MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                        + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, synapseip, jws);
                SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                        + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                QueryManager.start();
            } else if (LastCallUpdateTime != null) {

                //if the disconnect time happens before the call update time
                if (LastCallUpdateTime.compareTo(LastDisconnectionTime) > 0) {
                    //genrating a mysql query for the offline call entry and making a run.
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, synapseip, jws);
                    SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                } else {
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastDisconnectionTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, synapseip, jws);
                    SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastDisconnectionTime) + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                }
            }

        } catch (Exception ex) {
            System.out.println("\nCurrent Element Error :" + ex.getMessage());

        }
    }

    /**
     * Returns the text of every strNode child under the log node with the given date id whose
     * asteriskip equals Synapseip, sorted in descending order; returns null on error.
     */
    public ArrayList<String> ParicularNodeValue(String date, String strNode, Document doc, String Synapseip) {
        SocketMainClass.LoggerClass.logging("DEBUG", "Getting " + strNode + " for date : " + date);
        try {
            //getting node list according to the tag name
            NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
            ArrayList<String> ReturnArray = new ArrayList<String>();

            //exploring all the nodes
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                NodeList ChildList = nNode.getChildNodes();
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    //if the Tag name is the connection log tag
                    if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {
                        if (eElement.getAttribute("id").equalsIgnoreCase(date)) {
                            for (int i = 0; i < ChildList.getLength(); i++) {
                                Node ChildNode = ChildList.item(i);
                                // Each child is cast to Element, so a text child such as
                                // whitespace between tags throws, and the method returns null.
                                Element ChildElement = (Element) ChildNode;
                                if (ChildNode.getNodeName() == strNode && ChildElement.getAttribute("asteriskip").equals(Synapseip)) {
                                    ReturnArray.add(ChildNode.getTextContent());
                                }
                            }

                        }
                    }
                }
            }
            //sorting the values in descending order
            Collections.sort(ReturnArray, Collections.reverseOrder());
            return ReturnArray;

        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot find any information for " + strNode + " for date : " + date + " due to error. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("DEBUG", "Cannot find any information for " + strNode + " for date : " + date);
            return null;
        }

    }

}
