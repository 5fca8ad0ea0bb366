/*
 * Exercises GenerateSummaryReport.main end to end against temporary folders of Cucumber-style JSON
 * results. Tests write fixture files and call main in-process to check the HTML rows, the merged
 * JSON and the failure signals. The folder-check paths run in a child JVM so that their process
 * exit can be observed. The TemporaryFolder rule gives each test a fresh root, so the fixed folder
 * name "json" never collides between tests.
 */
package com.ixtavio.systemscartel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.parser.ParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateSummaryReportTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * One feature with two scenarios: the first has only passed steps, the second has one failed
	 * step, so it should yield one PASS row and one FAIL row.
	 */
	private static final String LOGIN = "[{\"uri\":\"features/login.feature\",\"elements\":["
			+ "{\"steps\":[{\"name\":\"a\",\"result\":{\"status\":\"passed\"}},{\"name\":\"b\",\"result\":{\"status\":\"passed\"}}]},"
			+ "{\"steps\":[{\"name\":\"a\",\"result\":{\"status\":\"passed\"}},{\"name\":\"b\",\"result\":{\"status\":\"failed\"}}]}]}]";

	/**
	 * Three single-step scenarios whose statuses (pending, skipped, undefined) are expected to
	 * become the WARNING, SKIP and NO STATUS rows.
	 */
	private static final String CART = "[{\"uri\":\"features/cart.feature\",\"elements\":["
			+ "{\"steps\":[{\"name\":\"a\",\"result\":{\"status\":\"pending\"}}]},"
			+ "{\"steps\":[{\"name\":\"a\",\"result\":{\"status\":\"skipped\"}}]},"
			+ "{\"steps\":[{\"name\":\"a\",\"result\":{\"status\":\"undefined\"}}]}]}]";

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void reportsEveryScenarioMergesFilesAndFailsAfterWritingHtml() throws Exception {
		File jsonFolder = temp.newFolder("json");
		write(new File(jsonFolder, "login.json"), LOGIN);
		// The upper-case extension must still be picked up, because the cart rows are asserted
		// below.
		write(new File(jsonFolder, "CART.JSON"), CART);
		// A non-JSON file that must appear neither in the report nor in the merged file.
		write(new File(jsonFolder, "notes.txt"), "not a report");
		File html = new File(temp.getRoot(), "summary.html");
		File merged = new File(temp.getRoot(), "merged.json");

		try {
			// fail throws AssertionError, which is an Error and so escapes the catch below; the
			// test passes only if main throws an Exception with that exact message.
			GenerateSummaryReport.main(new String[] { jsonFolder.getPath(), html.getPath(), "MyRun", merged.getPath() });
			fail("a failed scenario must fail the run");
		} catch (Exception e) {
			assertEquals("Tests Failed", e.getMessage());
		}

		String report = read(html);
		assertFalse(report.contains("$"));
		// The link name comes from the feature uri, "features/cart.feature", and not from the file
		// name "CART.JSON"; the path is built from the run name "MyRun".
		String login = "<a href=\"../MyRun/DetailedReport/login.html\">login</a></td>";
		String cart = "<a href=\"../MyRun/DetailedReport/cart.html\">cart</a></td>";
		// Name, data set, steps, pass, fail, warn, skip, no status, execution status
		assertTrue(report.contains(login + "<td>1</td><td>2</td><td>2</td><td>0</td><td>0</td><td>0</td><td>0</td><td>PASS</td>"));
		// The data set column numbers scenarios within a feature from 1, so the second login
		// scenario shows 2.
		assertTrue(report.contains(login + "<td>2</td><td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td><td>FAIL</td>"));
		assertTrue(report.contains(cart + "<td>1</td><td>1</td><td>0</td><td>0</td><td>1</td><td>0</td><td>0</td><td>WARNING</td>"));
		assertTrue(report.contains(cart + "<td>2</td><td>1</td><td>0</td><td>0</td><td>0</td><td>1</td><td>0</td><td>SKIP</td>"));
		assertTrue(report.contains(cart + "<td>3</td><td>1</td><td>0</td><td>0</td><td>0</td><td>0</td><td>1</td><td>NO STATUS</td>"));
		// Tests, pass, fail, skip, warn, no status
		assertTrue(report.contains("<td>5</td><td>1</td><td>1</td><td>1</td><td>1</td><td>1</td>"));
		// Steps, pass, fail, skip, warn, no status
		assertTrue(report.contains("<td>7</td><td>3</td><td>1</td><td>1</td><td>1</td><td>1</td>"));

		String mergedText = read(merged);
		// Each input is copied verbatim and followed by the line separator; the order of the two
		// inputs is not checked.
		assertTrue(mergedText.contains(LOGIN + System.lineSeparator()));
		assertTrue(mergedText.contains(CART + System.lineSeparator()));
		assertFalse(mergedText.contains("not a report"));
	}

	@Test
	public void malformedFileFailsTheRun() throws Exception {
		File jsonFolder = temp.newFolder("json");
		// JSON cut off mid-object, which the parser cannot complete.
		write(new File(jsonFolder, "login.json"), "[{\"uri\":");

		try {
			// The ParseException must reach the caller; an empty catch accepts it, and any other
			// exception fails the test.
			GenerateSummaryReport.main(new String[] { jsonFolder.getPath(), new File(temp.getRoot(), "summary.html").getPath(),
					"MyRun", new File(temp.getRoot(), "merged.json").getPath() });
			fail("a malformed file must fail the run");
		} catch (ParseException e) {
		}
	}

	/** main calls System.exit, so it runs in a child JVM; returns its exit status and output. */
	private String[] runInChildJvm(String jsonFolderPath) throws Exception {
		File output = new File(temp.getRoot(), "child.out");
		// Reusing java.home and the current class path gives the child the same JVM and classes,
		// and merging stderr into stdout captures the message wherever it is printed.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), GenerateSummaryReport.class.getName(), jsonFolderPath,
				new File(temp.getRoot(), "summary.html").getPath(), "MyRun",
				new File(temp.getRoot(), "merged.json").getPath()).redirectErrorStream(true).redirectOutput(output).start();
		// waitFor returns only after the child exits, so the output file is complete before it is
		// read.
		return new String[] { String.valueOf(process.waitFor()), read(output) };
	}

	@Test
	public void folderChecksPrintTheirMessageAndExitOne() throws Exception {
		File missing = new File(temp.getRoot(), "missing");
		File notAFolder = temp.newFile("report.json");
		File withoutJson = temp.newFolder("withoutJson");
		write(new File(withoutJson, "notes.txt"), "not a report");

		String[][] cases = {
				{ missing.getPath(), "JSON Folder '" + missing.getPath() + "' does not exist. Exiting the Program." },
				{ notAFolder.getPath(), "JSON Folder '" + notAFolder.getPath() + "' is not a directory/folder. Exiting the Program." },
				{ withoutJson.getPath(), "JSON Folder '" + withoutJson.getPath() + "' does not have any JSON files. Exiting the Program." } };
		for (String[] folderCase : cases) {
			String[] result = runInChildJvm(folderCase[0]);
			// The child's output is the failure message, so a wrong exit code shows what the child
			// printed.
			assertEquals(result[1], "1", result[0]);
			assertTrue(result[1], result[1].contains(folderCase[1]));
		}
	}
}
