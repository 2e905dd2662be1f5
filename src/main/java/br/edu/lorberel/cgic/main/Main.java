/*
 * Command-line entry point that fills a compiled JasperReports file over the shared database
 * connection and exports it to one of seven formats. Constructing Main runs the Connect
 * constructor first, so the connection is open before generateReport runs. generateReport reloads
 * the same settings, builds parameters from fixed settings plus a JSON argument, and fills the
 * report. The format code then selects one export method, which writes the file under
 * jasper.base_dir_destino and returns its bare name. That name is printed to standard output for
 * the caller to pick up.
 */
package br.edu.lorberel.cgic.main;

import br.edu.lorberel.cgic.database.Connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Main extends Connect {
    
    private JasperPrint report;
    
    /**
     * Expects three arguments in order: the compiled report path, a JSON object of report
     * parameters, and a format code from 1 to 7. Fewer arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        new Main().generateReport(args[0], args[1], args[2]);
    }
    
    public void generateReport(String nameReportJasper, String params, String format) {
        try {
            File file = new File("../settings_jasper.properties");
            // Reloads the settings into the shared static Properties, replacing the object the
            // Connect constructor loaded from the same file.
            properties = new Properties();
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            properties.load(fis);
            fis.close();
            
            Random random = new Random();
            // Builds a digits-only file name from a random long by replacing its minus sign with
            // one random digit. For example, -42 with digit 7 gives 742, while a non-negative
            // value is used unchanged.
            String nomeGeradoReport = String.valueOf(random.nextLong()).replaceAll("-", String.valueOf(random.nextInt(10)));
            // Any database.default other than postgres falls through to the MySQL connection.
            if (properties.getProperty("database.default").equals("postgres")) {
                report = JasperFillManager.fillReport(nameReportJasper, getParameters(params, nameReportJasper), conpg);
            } else {
                report = JasperFillManager.fillReport(nameReportJasper, getParameters(params, nameReportJasper), conmysql);
            }
            // A non-numeric code throws NumberFormatException, which neither catch block handles.
            // A number outside 1 to 7 writes no file and prints nothing.
            switch (Integer.parseInt(format)) {
                case 1:
                    // PDF
                    System.out.println(generatePDF(report, nomeGeradoReport));
                    break;
                case 2:
                    // HTML
                    System.out.println(generateHTML(report, nomeGeradoReport));
                    break;
                case 3:
                    // XML
                    System.out.println(generateXML(report, nomeGeradoReport));
                    break;
                case 4:
                    // XLS
                    System.out.println(generateXLS(report, nomeGeradoReport));
                    break;
                case 5:
                    // CSV
                    System.out.println(generateCSV(report, nomeGeradoReport));
                    break;
                case 6:
                    // ODT
                    System.out.println(generateODT(report, nomeGeradoReport));
                    break;
                case 7:
                    // ODS
                    System.out.println(generateODS(report, nomeGeradoReport));
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JRException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The destination setting is joined directly to the name, so it must end with a path separator
     * to put the file inside that directory. The returned name leaves out the directory.
     */
    public String generatePDF(JasperPrint report, String nameReport) throws JRException { 
        JasperExportManager.exportReportToPdfFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".pdf");
        return nameReport + ".pdf";
    }
  
    public String generateHTML(JasperPrint report, String nameReport) throws JRException {
        JasperExportManager.exportReportToHtmlFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".html");
        return nameReport + ".html";
    }
    public String generateXML(JasperPrint report , String nameReport) throws JRException {
        // The true flag embeds images in the XML instead of writing them as separate files.
        JasperExportManager.exportReportToXmlFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".xml", true);
        return nameReport + ".xml";
    }
    public String generateXLS(JasperPrint report , String nameReport) throws JRException {
        JRXlsExporter exportXLS = new JRXlsExporter();
        exportXLS.setParameter(JRExporterParameter.JASPER_PRINT, report);
        exportXLS.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".xls");
        // Page margins are left out of the exported sheet layout.
        exportXLS.setParameter(JRExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE); 
        exportXLS.setParameter(JRExporterParameter.CHARACTER_ENCODING,"UTF-8");
        exportXLS.exportReport();
        return nameReport + ".xls";
    }
    
    public String generateCSV(JasperPrint report , String nameReport) throws JRException {
        JRCsvExporter exportCSV = new JRCsvExporter();
        exportCSV.setParameter(JRCsvExporterParameter.JASPER_PRINT, report);
        // Cells are joined with a pipe and rows end with a newline, so a row with cells a and b is
        // written as a|b and then a line break.
        exportCSV.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, "|");
        exportCSV.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\n");
        exportCSV.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".csv");
        exportCSV.setParameter(JRExporterParameter.CHARACTER_ENCODING,"UTF-8");
        exportCSV.exportReport();
        return nameReport + ".csv";
    }
    
    public String generateODT(JasperPrint report , String nameReport) throws JRException {
        JROdtExporter exportODT = new JROdtExporter();
        exportODT.setParameter(JRExporterParameter.JASPER_PRINT, report);
        exportODT.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".odt");
        // Zero offsets place the content at the page origin with no extra shift.
        exportODT.setParameter(JRExporterParameter.OFFSET_X, new Integer(0));
        exportODT.setParameter(JRExporterParameter.OFFSET_Y, new Integer(0));
        exportODT.setParameter(JRExporterParameter.CHARACTER_ENCODING,"UTF-8");
        exportODT.exportReport();
        return nameReport + ".odt";
    }

    public String generateODS(JasperPrint report , String nameReport) throws JRException {
        JROdsExporter exportODS = new JROdsExporter();
        exportODS.setParameter(JRExporterParameter.JASPER_PRINT, report);
        // Unlike the XLS, CSV and ODT exports, no character encoding is set here, so the
        // exporter's default applies.
        exportODS.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".ods");
        exportODS.exportReport();
        return nameReport + ".ods";
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameters(String params, String nameReportCompilado) {
        // The report path must have at least three slash-separated segments, and its last three
        // form NAME_REPORT_COMPILAD. For example, /opt/reports/fin/x.jasper splits into an empty
        // first segment plus four more, giving reports/fin/x.jasper.
        String[] nameReport = nameReportCompilado.split("/");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("IMG_REPORT_1", properties.getProperty("jasper.img_report_1"));
        parameters.put("IMG_REPORT_2", properties.getProperty("jasper.img_report_2"));
        parameters.put("NAME_REPORT_COMPILAD", nameReport[nameReport.length - 3] + "/" + nameReport[nameReport.length - 2] + "/" + nameReport[nameReport.length - 1]);
        parameters.put("INSTITUICAO", properties.getProperty("jasper.instituicao"));
        parameters.put("SETOR", properties.getProperty("jasper.setor"));
        // Fixes Brazilian Portuguese for number and date formatting in the filled report.
        parameters.put("REPORT_LOCALE", new Locale("pt", "BR"));
        
        // params must be a JSON object. Each entry is stored as the string form of its value, so
        // the number 5 becomes "5". Entries are added after the fixed ones, so a JSON key with the
        // same name replaces a fixed entry.
        JSONObject obj = (JSONObject)JSONValue.parse(params);
        Iterator iter = obj.keySet().iterator();
        while(iter.hasNext()) {
            Object object = iter.next();
            parameters.put(object.toString(), obj.get(object).toString());
        }
        return parameters;
    }
}
