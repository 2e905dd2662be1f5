/*
 * Opens one JDBC connection, picked by the database.default key of a settings file, and keeps it
 * in static fields shared by every instance and subclass. The constructor loads the settings and
 * connects to PostgreSQL or MySQL with that file's host, port, database name and credentials. Each
 * branch runs only while its field is null, so later instances reuse the first connection.
 */
package br.edu.lorberel.cgic.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connect {
    /**
     * Only the field matching database.default is set in a run; the other stays null.
     */
    public static Connection conpg = null;
    public static Connection conmysql = null;
    public static Statement stm = null;
    public static ResultSet rs;
    public static PreparedStatement pstm = null;
    public static Properties properties = null;
    
    public Connect(){
        try {
            // The path is relative to the working directory, so the program must start in a
            // directory whose parent holds the settings file.
            File file = new File("../settings_jasper.properties");
            properties = new Properties();
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            properties.load(fis);
            fis.close();
            // database.default must be present; a value other than postgres or mysql opens no
            // connection.
            if(properties.getProperty("database.default").equals("postgres") && conpg == null) {
                try {
                    Class.forName("org.postgresql.Driver"); 
                    // Runs only while conpg is null. On failure conpg stays null and the error is
                    // thrown, so no report is filled without a connection.
                    conpg = DriverManager.getConnection("jdbc:postgresql://" + 
                                    properties.getProperty("database_pg.host") + ":" +
                                    properties.getProperty("database_pg.port") + "/" +
                                    properties.getProperty("database_pg.dbname"), 
                                    properties.getProperty("database_pg.username"), 
                                    properties.getProperty("database_pg.password"));
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }                
            }
            // The MySQL URL has no port, so the driver's default port is used.
            if(properties.getProperty("database.default").equals("mysql") && conmysql == null) {
                try {
                    Class.forName("com.mysql.jdbc.Driver");
                    conmysql = DriverManager.getConnection("jdbc:mysql://" + 
                                    properties.getProperty("database_mysql.host") + "/" +
                                    properties.getProperty("database_mysql.dbname"),
                                    properties.getProperty("database_mysql.username"), 
                                    properties.getProperty("database_mysql.password"));
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        } catch (IOException ex) {
            // A missing or unreadable settings file is only logged, and construction still
            // completes, with both connections left as they were.
            Logger.getLogger(Connect.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
