/*
 * Runs a SQL query on its own thread and hands each returned call-detail row (source, destination,
 * unique id, billed seconds and trimmed call date) to jws.MakeCallEntry together with SynapseIP.
 * Rows go out one at a time with a pause between them, and a row that throws is logged and
 * skipped. Any other error ends the run with a single log line.
 */
package test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class MySQLQueryManager extends Thread {

    Connection connectionAsterisk = null;
    public Statement st;
    String Query,databaseName,dbUserName,dbPassword,SynapseIP;
    SocketMainClass jws;
    /**
     * Only stores the values; the connection is opened in run, so nothing reaches the database
     * until start() is called.
     */
    public MySQLQueryManager(String Query, String databaseName, String dbUserName,String dbPassword,String SynapseIP, SocketMainClass jws) {
    this.Query=Query;
    this.SynapseIP=SynapseIP;
    this.databaseName=databaseName;
    this.dbPassword=dbPassword;
    this.dbUserName=dbUserName;
    this.jws=jws;
    }

    @Override
    public void run(){
        try {
             connectionAsterisk = DriverManager.
                                                getConnection("jdbc:mysql://" + databaseName,
                                                dbUserName, dbPassword);
            st = connectionAsterisk.createStatement();
            ResultSet rs = st.executeQuery(Query);
            // Counts only rows whose MakeCallEntry call returned, because the increment follows
            // it.
            int i=0;
            
            SocketMainClass.LoggerClass.logging("INFO", "Offline calls has been found during last disconnect");
            while (rs.next()) {
                try{
                 SocketMainClass.LoggerClass.logging("DEBUG", "Call Details from database. Count : "+(i+1) +" unique id : "+rs.getString("uniqueid") +"Call Date : "+rs.getString("calldate") +"Source : "+rs.getString("src") +" Destination : "+rs.getString("dst") +" Duration :  "+rs.getString("billsec") );
                 // substring(0, 19) keeps calldate as yyyy-MM-dd HH:mm:ss, which throws when the
                 // value is shorter; that error is caught below and only that row is skipped.
                 jws.MakeCallEntry(rs.getString("src"), rs.getString("dst"), rs.getString("uniqueid"), rs.getString("billsec"), rs.getString("calldate").substring(0, 19),SynapseIP);
                 i++;
                 // A five-second pause per row means 100 rows take about 500 seconds.
                 sleep(5000);
                }
                catch(Exception ex){
                 SocketMainClass.LoggerClass.logging("ERROR", "Cannot create offline call entry on CRM for call id "+rs.getString("uniqueid") +". Error Message : "+ex.getMessage());
                }
            }
            SocketMainClass.LoggerClass.logging("INFO", "Toatl that are made through offline call entry : "+i);
            //closing connection
            connectionAsterisk.close();
            st.close();
            
        } catch (Exception ex) {
          SocketMainClass.LoggerClass.logging("ERROR", "Cannot create connection with database : "+databaseName+". Error Message : "+ex.getMessage());
        } finally {
            //closing the connection also closes its statement and result set
            try {
                // Runs on both success and failure; closing a connection that is already closed
                // does nothing under JDBC.
                if (connectionAsterisk != null) connectionAsterisk.close();
            } catch (Exception ex) {
            }
        }
    

    }
}
