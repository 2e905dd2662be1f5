/*
 * Integration tests drive Main end to end. compileReport compiles the alunos report once and keeps
 * the .jasper path in a static field. Each test then calls run, which rewrites the settings file
 * with a chosen database and overrides, captures Main's standard output and returns the printed
 * name of the exported file. The tests read that file and check the rows filtered by CURSO,
 * database-specific text, file signatures, settings-derived values and JSON overrides. Because run
 * rewrites one shared settings file and swaps System.out, the tests share global state.
 */
package br.edu.lorberel.cgic.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.edu.lorberel.cgic.database.Connect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipFile;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Main against the PostgreSQL and MariaDB databases that .ci/databases starts. Surefire works
 * in target/run, so Main reads target/settings_jasper.properties, which these tests write from the
 * project's settings file, and exports into target/run.
 */
public class MainTest {

    /**
     * JSON parameters given to Main. assertRows expects only the students of this course to
     * appear.
     */
    private static final String ADS = "{\"CURSO\":\"ADS\"}";
    /**
     * Set once by compileReport. Every run passes it as Main's first argument.
     */
    private static String report;

    @BeforeClass
    public static void compileReport() throws Exception {
        String jrxml = new File(MainTest.class.getResource("/relatorios/academico/alunos.jrxml").toURI()).getPath();
        // The compiled report sits beside its source on the test classpath, so a path ending in
        // alunos.jrxml becomes one ending in alunos.jasper.
        report = jrxml.replace(".jrxml", ".jasper");
        JasperCompileManager.compileReportToFile(jrxml, report);
    }

    /** Writes the settings with the given database.default and key/value changes, runs Main as the command line does and returns what it printed. */
    private static String run(String database, String json, String format, String... changes) throws IOException {
        Properties settings = new Properties();
        // Paths are relative to target/run. "../../" reads the project's settings file, and "../"
        // writes the copy in target that Main reads.
        try (FileInputStream in = new FileInputStream("../../settings_jasper.properties")) {
            settings.load(in);
        }
        settings.setProperty("database.default", database);
        // The changes are read as key/value pairs, two at a time. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            settings.setProperty(changes[i], changes[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream("../settings_jasper.properties")) {
            settings.store(out, null);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is restored in finally so that a throwing Main, as in assertRefused, does not
        // leave output captured for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[] {report, json, format});
        } finally {
            System.setOut(stdout);
        }
        // Trimming drops the trailing line break so the result can be used directly as a file
        // path.
        return printed.toString().trim();
    }

    private static String text(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    }

    private static void assertRows(String text) {
        assertTrue(text, text.contains("Ana Souza") && text.contains("Bruno Lima"));
        assertFalse(text, text.contains("Carla Dias"));
    }

    /** With a wrong password the connection fails, and Main must stop rather than export an empty report. */
    private static void assertRefused(String database, String key) throws IOException {
        // Both static connection fields are set to null first, so this run does not start with the
        // connections left by the earlier successful run in the same test.
        Connect.conpg = Connect.conmysql = null;
        try {
            // Reaching fail means Main printed a file name. The test passes only when run throws
            // IllegalStateException.
            fail("printed " + run(database, ADS, "5", key, "wrong"));
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fillsFromPostgres() throws IOException {
        String csv = text(run("postgres", ADS, "5"));
        assertRows(csv);
        // The student name followed by "|PostgreSQL" ties the row to the database it came from.
        assertTrue(csv, csv.contains("Ana Souza|PostgreSQL"));
        assertRefused("postgres", "database_pg.password");
    }

    @Test
    public void fillsFromMysql() throws IOException {
        String csv = text(run("mysql", ADS, "5"));
        assertRows(csv);
        assertTrue(csv, csv.contains("MariaDB"));
        assertRefused("mysql", "database_mysql.password");
    }

    @Test
    public void exportsEachFormatUnderANumericName() throws IOException {
        String[] extensions = {"pdf", "html", "xml", "xls", "csv", "odt", "ods"};
        // The format codes 1 to 7 map in order onto extensions. For example, code 3 expects a name
        // like 123.xml, taken from extensions[2].
        for (int code = 1; code <= 7; code++) {
            String name = run("postgres", ADS, String.valueOf(code));
            assertTrue(name, name.matches("\\d+\\." + extensions[code - 1]));
            byte[] head = Arrays.copyOf(Files.readAllBytes(Paths.get(name)), 4);
            if (code == 1) {
                assertEquals("%PDF", new String(head, StandardCharsets.US_ASCII));
            } else if (code == 4) {
                // These four bytes are the OLE2 compound-file signature that begins binary .xls
                // files.
                assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, head);
            } else if (code >= 6) {
                try (ZipFile zip = new ZipFile(name)) {
                    // The "\\A" delimiter makes Scanner return the whole stream as a single token.
                    assertRows(new Scanner(zip.getInputStream(zip.getEntry("content.xml")), "UTF-8").useDelimiter("\\A").next());
                }
            } else {
                assertRows(text(name));
            }
        }
    }

    @Test
    public void passesSettingsPathAndLocaleThenJsonOverrides() throws IOException {
        String csv = text(run("postgres", ADS, "5"));
        // These are the values the report is expected to print from the settings, the report path
        // and the locale.
        for (String value : new String[] {"Instituto Lorberel", "Secretaria Academica", "relatorios/academico/alunos.jasper", "pt_BR"}) {
            assertTrue(csv, csv.contains(value));
        }
        csv = text(run("postgres", "{\"CURSO\":\"ADS\",\"SETOR\":\"Biblioteca\"}", "5"));
        // SETOR in the JSON must replace the value from the settings, not appear alongside it.
        assertTrue(csv, csv.contains("Biblioteca") && !csv.contains("Secretaria Academica"));
    }

    @Test
    public void unknownFormatExportsAndPrintsNothing() throws IOException {
        // The directory entries are counted before and after the run to show that code 9 creates
        // no file.
        int files = new File(".").list().length;
        assertEquals("", run("postgres", ADS, "9"));
        assertEquals(files, new File(".").list().length);
    }
}
