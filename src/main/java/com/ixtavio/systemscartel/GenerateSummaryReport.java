/*
 * Reads every JSON test result file in a folder and turns them into a summary HTML page and one
 * merged JSON file. Each file holds an array whose first element is a feature with its scenarios
 * and their steps. Main walks file by file, scenario by scenario and step by step, tallies step
 * statuses per scenario, derives one execution status for each scenario, and adds the counts to
 * running test and step totals. Each scenario becomes a row in an ordered map, the totals go into
 * two more ordered maps, and all three are handed to a Velocity template loaded from the
 * classpath. After the report is written, the run ends with an exception if any scenario failed.
 */
package com.ixtavio.systemscartel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GenerateSummaryReport {

	/**
	 * Expects four arguments in order: the JSON folder, the HTML output path, the report name used
	 * in scenario links and the merged JSON path. With fewer than four, an
	 * ArrayIndexOutOfBoundsException escapes the try, which no catch handles.
	 */
	public static void main(String[] args) throws Exception {

		// TEST STATUS LINKED HASH MAP
		LinkedHashMap<String, Integer> testStatus = new LinkedHashMap<String, Integer>();

		// STEP STATUS LINKED HASH MAP
		LinkedHashMap<String, Integer> stepStatus = new LinkedHashMap<String, Integer>();

	
		// Maps each scenario key to its row of string fields, and its insertion order (file by
		// file, then scenario by scenario) is the order the template sees.
		LinkedHashMap<String, LinkedHashMap<String, String>> featureStatus = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> scenarioStatus = null;

		String scenarioID = null;
		String scenarioLink = null;
		String executionStatus = null;

		// Per-scenario step tallies, reset before each scenario's steps are counted.
		Integer passCount = 0;
		Integer failCount = 0;
		Integer skipCount = 0;
		Integer warnCount = 0;
		Integer noStatusCount = 0;

		// Numbers the scenarios within the current file and restarts for each file, so the
		// scenarios of one feature are numbered 1, 2, 3 and so on.
		Integer testDataSetCount = 0;

		// Totals over all files: scenario counts per execution status.
		Integer testCount = 0;
		Integer testPassCount = 0;
		Integer testFailCount = 0;
		Integer testSkipCount = 0;
		Integer testWarnCount = 0;
		Integer testNoStatusCount = 0;

		// Totals over all files: step counts per step status.
		Integer stepCount = 0;
		Integer stepPassCount = 0;
		Integer stepFailCount = 0;
		Integer stepSkipCount = 0;
		Integer stepWarnCount = 0;
		Integer stepNoStatusCount = 0;

		
		JSONArray featureDetails = null;
		JSONObject featureObject = null;
		String featureName = null;

		JSONArray scenarios = null;
		JSONObject scenarioObject = null;

		Iterator<?> scenarioItr = null;

		JSONArray steps = null;
		Iterator<?> stepItr = null;
		JSONObject stepObject = null;

		JSONObject stepResultObject = null;

		FileReader jsonFR = null;
		BufferedReader jsonBR = null;
		BufferedWriter jsonBW = null;
		FileWriter jsonFW = null;

		try {

			String jsonFolderPath = args[0];
			String htmlFilePath = args[1];
			String testReportName = args[2];
			String mergedJSONFileName = args[3];

			System.out.println("JSON Folder : " + jsonFolderPath);
			System.out.println("HTML File : " + htmlFilePath);

			Object jsonFileObject = null;

			// JSON FOLDER
			File jsonFolder = new File(jsonFolderPath);

			// JSON FOLDER VALIDATIONS BEGIN
			if (!jsonFolder.exists()) {
				System.out.println("JSON Folder '" + jsonFolderPath + "' does not exist. Exiting the Program.");
				// System.exit skips the finally block, which does no harm here because no stream
				// has been opened yet.
				System.exit(1);
			}

			if (!jsonFolder.isDirectory()) {
				System.out.println("JSON Folder '" + jsonFolderPath + "' is not a directory/folder. Exiting the Program.");
				System.exit(1);
			}

			// LIST OF JSON FLE IN FOLDER
			List<File> jsonFileList = Arrays.asList(jsonFolder.listFiles(new MyFileNameFilter(".json")));

			if (jsonFileList.isEmpty()) {
				System.out.println("JSON Folder '" + jsonFolderPath + "' does not have any JSON files. Exiting the Program.");
				System.exit(1);
			}

			System.out.println("JSON Folder '" + jsonFolderPath + "' has '" + jsonFileList.size() + "' json files.");
			System.out.println("Merged JSON File '" + mergedJSONFileName + "'");

			// NEW MEREGED FILE
			File mergedJSONFile = new File(mergedJSONFileName);
			if(!mergedJSONFile.exists())
			{
				mergedJSONFile.createNewFile();
			}
			// The merged file is opened in append mode, so text from earlier runs stays and this
			// run's files are added after it.
			jsonFW = new FileWriter(mergedJSONFile.getAbsolutePath(),true);
			jsonBW = new BufferedWriter(jsonFW);
			
			// EXTRACT DATA FROM INDIVIDUAL JSON FILES AND WRITE
			for (File jsonFile : jsonFileList) {

				testDataSetCount = 0;

				System.out.println("-------------------------------------------------------------------------");
				System.out.println(jsonFile.getAbsolutePath());
				System.out.println("-------------------------------------------------------------------------");

				jsonFR = new FileReader(jsonFile.getAbsolutePath());
				jsonFileObject = new JSONParser().parse(jsonFR);

				// The cast requires the top level of each file to be an array, and only its first
				// element is counted, although the whole text is still copied to the merged file.
				featureDetails = (JSONArray) jsonFileObject;

				// FIRST ELEMENT OF THE JSON IS THE FEATURE FILE
				featureObject = (JSONObject) featureDetails.get(0);
				featureName = (String) featureObject.get("uri");

				// FEATURE NAME
				System.out.println("   FEATURE FILE : " + featureName);

				// FEATURE CHILD DETAIL IS SCENARIOS
				scenarios = (JSONArray) featureObject.get("elements");
				System.out.println("   FEATURE : " + scenarios.size() + " scenario(s)");

				scenarioItr = scenarios.iterator();
				while (scenarioItr.hasNext()) {

					testDataSetCount++;

					// SCENARIO ID = FEATURE FILE NAME WITHOUT PATH AND EXTENSION
					Integer lastIndex = featureObject.get("uri").toString().lastIndexOf("/") + 1;
					scenarioID = "";
					scenarioID = featureObject.get("uri").toString().substring(lastIndex).replace(".feature", "");

					scenarioObject = (JSONObject) scenarioItr.next();

					passCount = 0;
					failCount = 0;
					skipCount = 0;
					warnCount = 0;
					noStatusCount = 0;

					// SCENARIO CHILD DETAIL IS STEPS
					steps = (JSONArray) scenarioObject.get("steps");

					System.out.println("   =========================================================================");
					System.out.println("   " + scenarioID + " STEP STATUS");
					System.out.println("   =========================================================================");
					System.out.println("");
					System.out.println("      #Steps : " + steps.size() + " step(s)");
					System.out.println("");
					System.out.println("      #Passed : " + passCount);
					System.out.println("      #Failed : " + failCount);
					System.out.println("      #Warning : " + warnCount);
					System.out.println("      #Skipped : " + skipCount);
					System.out.println("      #No Status : " + noStatusCount);
					System.out.println("");

					// EXECUTION STATUS INITIALIZATION
					executionStatus = "";

					stepItr = steps.iterator();
					while (stepItr.hasNext()) {
						stepObject = (JSONObject) stepItr.next();

						// A step without a result or status throws a NullPointerException in the
						// prints below, which ends the run through the finally block.
						stepResultObject = (JSONObject) stepObject.get("result");

						System.out.println("");
						System.out.println("      NAME : " + stepObject.get("name").toString());
						System.out.println("      STATUS : " + stepResultObject.get("status").toString());
						System.out.println("      DURATION : " + stepResultObject.get("duration"));
						System.out.println("");

						// Only these four status strings are counted by name, and any other string
						// counts as no status.
						switch (stepResultObject.get("status").toString()) {
						case "passed":
							passCount++;
							break;
						case "failed":
							failCount++;
							break;
						case "skipped":
							skipCount++;
							break;
						case "pending":
							warnCount++;
							break;
						default:
							noStatusCount++;
							break;
						}

					}

					stepCount = stepCount + steps.size();
					stepPassCount = stepPassCount + passCount;
					stepFailCount = stepFailCount + failCount;
					stepWarnCount = stepWarnCount + warnCount;
					stepSkipCount = stepSkipCount + skipCount;
					stepNoStatusCount = stepNoStatusCount + noStatusCount;

					// FAIL IF ANY STEP FAILED, ELSE WARNING IF ANY STEP PENDING,
					// ELSE SKIP/PASS IF ALL STEPS SKIPPED/PASSED, ELSE NO STATUS
					if (failCount > 0) {
						executionStatus = "FAIL";
					} else if (warnCount > 0) {
						executionStatus = "WARNING";
					} else if (skipCount == steps.size()) {
						executionStatus = "SKIP";
					} else if (passCount == steps.size()) {
						executionStatus = "PASS";
					} else {
						executionStatus = "NO STATUS";
					}

					scenarioLink = "";
					// Every scenario of one feature gets the same link: report name Run1 and ID
					// Login give ../Run1/DetailedReport/Login.html.
					scenarioLink = "../" + testReportName + "/DetailedReport/" + scenarioID + ".html";

					System.out.println("");
					System.out.println("      Link : " + scenarioLink);
					System.out.println("      Name : " + scenarioID);
					System.out.println("      Data Set : " + testDataSetCount);
					System.out.println("      #Step(s) : " + steps.size());
					System.out.println("      #Pass : " + passCount);
					System.out.println("      #Fail : " + failCount);
					System.out.println("      #Warn : " + warnCount);
					System.out.println("      #Skip : " + skipCount);
					System.out.println("      #No Status : " + noStatusCount);
					System.out.println("      Execution Status : " + executionStatus);
					System.out.println("      Unique Key : " + scenarioID + "_#" + testDataSetCount);
					System.out.println("");

					scenarioStatus = new LinkedHashMap<String, String>();
					scenarioStatus.put("URL", scenarioLink);
					scenarioStatus.put("Name", scenarioID);
					scenarioStatus.put("DataSet", String.valueOf(testDataSetCount));
					scenarioStatus.put("Steps", String.valueOf(steps.size()));
					scenarioStatus.put("Pass", String.valueOf(passCount));
					scenarioStatus.put("Fail", String.valueOf(failCount));
					scenarioStatus.put("Warn", String.valueOf(warnCount));
					scenarioStatus.put("Skip", String.valueOf(skipCount));
					scenarioStatus.put("NoStatus", String.valueOf(noStatusCount));
					scenarioStatus.put("ExecutionStatus", executionStatus);

					// A later file whose uri ends in the same file name produces the same keys and
					// replaces those rows, and the map keeps each replaced row in its first
					// position.
					featureStatus.put(scenarioID + "_#" + testDataSetCount, scenarioStatus);

					// EVALUATE TEST EXECUTION STATUS
					switch (executionStatus) {
					case "PASS":
						testPassCount++;
						break;
					case "FAIL":
						testFailCount++;
						break;
					case "NO STATUS":
						testNoStatusCount++;
						break;
					case "SKIP":
						testSkipCount++;
						break;
					case "WARNING":
						testWarnCount++;
						break;
					}

					testCount++;

				}
				//FILENAME OVER - JSON READER CLOSE
				
				System.out.println("-------------------------------------------------------------------------");
				
				// The reader used for parsing is closed and the file is reopened, so the copy
				// below starts from the beginning of the file.
				jsonFR.close();	
				
				//MERGER JSON WRITING
				jsonFR = new FileReader(jsonFile.getAbsolutePath());
				jsonBR = new BufferedReader(jsonFR);

				String line;
				// Lines are copied as read, with a line separator after each, so the merged file
				// holds the files' texts one after another in listing order.
				while ((line = jsonBR.readLine()) != null) {
					System.out.println("#LINE# "+line);
					jsonBW.append(line);
					jsonBW.newLine();
				}
				
				// Closing the buffered reader also closes the FileReader beneath it, so the later
				// close on jsonFR in finally finds it already closed.
				jsonBR.close();	

			}
			//CLOSE MERGED JSON FILE
			jsonBW.close();

			System.out.println("");
			System.out.println("#Tests : " + testCount);
			System.out.println("#Tests Pass : " + testPassCount);
			System.out.println("#Tests Fail : " + testFailCount);
			System.out.println("#Tests Warning : " + testWarnCount);
			System.out.println("#Tests Skippped : " + testSkipCount);
			System.out.println("#Tests No Status : " + testNoStatusCount);
			System.out.println("");

			// Insertion order fixes the order in which the template iterates the keys, and these
			// values are Integers, unlike the String values in the scenario rows.
			testStatus.put("Tests", testCount);
			testStatus.put("Pass", testPassCount);
			testStatus.put("Fail", testFailCount);
			testStatus.put("Skip", testSkipCount);
			testStatus.put("Warn", testWarnCount);
			testStatus.put("NoStatus", testNoStatusCount);

			// STEP STATUS
			System.out.println("");
			System.out.println("#Steps : " + stepCount);
			System.out.println("#Steps Pass : " + stepPassCount);
			System.out.println("#Steps Fail : " + stepFailCount);
			System.out.println("#Steps Skip : " + stepSkipCount);
			System.out.println("#Steps Warning : " + stepWarnCount);
			System.out.println("#Steps No Status : " + stepNoStatusCount);
			System.out.println("");

			stepStatus.put("Steps", stepCount);
			stepStatus.put("Pass", stepPassCount);
			stepStatus.put("Fail", stepFailCount);
			stepStatus.put("Skip", stepSkipCount);
			stepStatus.put("Warn", stepWarnCount);
			stepStatus.put("NoStatus", stepNoStatusCount);

			VelocityEngine velocityEngine = new VelocityEngine();

			// Templates come from the classpath, so the .vm file must be packaged with the program
			// and is not looked up in the working directory.
			velocityEngine.setProperty("resource.loader", "class");
			velocityEngine.setProperty("class.resource.loader.class",
					"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			velocityEngine.init();

			VelocityContext velocityContext = new VelocityContext();

			// The test totals, the step totals and the scenario rows reach the template.
			velocityContext.put("testStatus", testStatus);
			velocityContext.put("stepStatus", stepStatus);
			velocityContext.put("featureStatus", featureStatus);

			Template template = velocityEngine.getTemplate("SolutionCentralTestExecutionSummaryReport.vm");

			StringWriter stringWriter = new StringWriter();
			template.merge(velocityContext, stringWriter);

			// The HTML file is overwritten, not appended like the merged JSON file.
			FileWriter fileWriter = new FileWriter(htmlFilePath);
			fileWriter.write(stringWriter.toString());
			fileWriter.close();

			System.out.println(stringWriter);

			// The exception is thrown only after the page is written, so a run with failed
			// scenarios still produces its report and then ends main with an error.
			if (testFailCount > 0) {
				throw new Exception("Tests Failed");
			}

		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (ParseException e) {
			throw e;
		} finally {
			// A file that cannot be read or parsed fails the run, but the merged file keeps
			// the text of the files before it and no reader stays open.
			if (jsonBW != null) {
				// On the normal path jsonBW is already closed, and closing a BufferedWriter again
				// has no effect.
				jsonBW.close();
			}
			if (jsonFR != null) {
				jsonFR.close();
			}
		}
	}

	// CLASS FILTER TO SEPARATE JSON FILES FROM DIRECTORY
	public static class MyFileNameFilter implements FilenameFilter {
		private String extension;

		public MyFileNameFilter(String extension) {
			// The extension is stored in lower case so that the match in accept ignores case on
			// both sides.
			this.extension = extension.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String name) {
			// With the filter built from .json, both Report.JSON and a.json match, but a.json.bak
			// does not.
			return name.toLowerCase().endsWith(extension);
		}
	}
}
