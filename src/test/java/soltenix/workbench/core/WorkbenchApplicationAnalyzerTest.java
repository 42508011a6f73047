/*
 * Runs WorkbenchApplicationAnalyzer.analyze on fresh copies of the sample application in a
 * temporary folder. Each test may first overwrite app.json, main.json or templates/greet.json. It
 * then reads the JSON result, which holds an application block, templateDocuments keyed by
 * template id, and a validation block. The validation block keeps two issue lists: issues and
 * analysisIssues. The tests check that broken or incomplete files land in those lists instead of
 * raising exceptions. The helpers at the bottom fetch the first operation of main and list issue
 * codes in order.
 */
package soltenix.workbench.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchApplicationAnalyzerTest {

    /**
     * JUnit injects a new temporary directory for each test, so files edited by one test never
     * reach another test or the examples folder.
     */
    @TempDir
    Path folder;

    private final WorkbenchApplicationAnalyzer analyzer = new WorkbenchApplicationAnalyzer();

    @Test
    void analyzesTheSampleApplicationAsItsFilesDeclareIt() throws Exception {
        JSONObject result = analyzer.analyze(SampleApplication.copyTo(folder), "en");

        JSONObject application = result.getJSONObject("application");
        assertEquals("weather-report", application.getString("applicationId"));
        assertEquals("Weather report", application.getString("applicationName"));
        assertEquals("main", application.getString("mainTemplateId"));
        assertEquals("1.0.0", application.getString("version"));
        // Only the first entry of each variables or parameters array is checked, so these asserts
        // also pin down declaration order.
        assertEquals("reportTitle", application.getJSONArray("variables").getJSONObject(0).getString("name"));
        JSONObject main = result.getJSONObject("templateDocuments").getJSONObject("main");
        JSONObject city = main.getJSONArray("parameters").getJSONObject(0);
        assertEquals("city", city.getString("name"));
        assertEquals("Berlin", city.getString("defaultValue"));
        assertEquals("STRING", city.getString("type"));
        assertEquals("greeting", main.getJSONArray("variables").getJSONObject(0).getString("name"));
        assertEquals("Greet", result.getJSONObject("templateDocuments").getJSONObject("greet").getString("templateName"));
        assertTrue(result.getJSONObject("validation").getBoolean("ok"));
        assertTrue(result.getJSONObject("validation").getJSONArray("analysisIssues").isEmpty());
    }

    @Test
    void summariesFollowTheLocalizedDisplayTemplate() throws Exception {
        Path app = SampleApplication.copyTo(folder);
        String english = firstOperation(analyzer.analyze(app, "en")).getString("summary");
        // The same copy is analyzed twice and only the locale changes. The German summary puts the
        // verb last, so the whole display template is localized, not just single words.
        JSONObject german = firstOperation(analyzer.analyze(app, "de"));

        assertEquals("Set greeting = ${reportTitle + ' for ' + city}", english);
        assertEquals("greeting = ${reportTitle + ' for ' + city} setzen", german.getString("summary"));
        assertEquals("Variable setzen", german.getString("operationTypeName"));
    }

    @Test
    void malformedFilesAreReportedWithoutThrowing() throws Exception {
        Path app = SampleApplication.copyTo(folder);
        // The truncated template must produce TEMPLATE_PARSE_FAILED instead of an exception. The
        // broken app.json written next is checked only with contains, because greet.json stays
        // broken as well.
        Files.writeString(app.resolve("templates/greet.json"), "{\"templateId\": ");
        assertTrue(codes(analyzer.analyze(app, "en").getJSONObject("validation"), "analysisIssues").contains("TEMPLATE_PARSE_FAILED"));

        Files.writeString(app.resolve("app.json"), "{not json");
        assertTrue(codes(analyzer.analyze(app, "en").getJSONObject("validation"), "analysisIssues").contains("APPLICATION_PARSE_FAILED"));
    }

    @Test
    void unknownTypesAndMissingRequiredParametersAreIssues() throws Exception {
        Path app = SampleApplication.copyTo(folder);
        // Replaces greet with two operations: a type the analyzer does not know, and console.write
        // with an empty parameters object.
        Files.writeString(app.resolve("templates/greet.json"), new JSONObject()
                .put("templateId", "greet").put("templateName", "Greet")
                .put("operations", new JSONArray()
                        .put(new JSONObject().put("operationType", "console.beep"))
                        .put(new JSONObject().put("operationType", "console.write").put("parameters", new JSONObject())))
                .toString());

        List<String> codes = codes(analyzer.analyze(app, "en").getJSONObject("validation"), "analysisIssues");

        // The full code list is the failure message, so a miss shows what was reported instead.
        assertTrue(codes.contains("UNKNOWN_OPERATION_TYPE"), codes.toString());
        assertTrue(codes.contains("REQUIRED_PARAMETER_MISSING"), codes.toString());
    }

    @Test
    void mergesTheLintFindingsWithItsOwn() throws Exception {
        Path app = SampleApplication.copyTo(folder);
        JSONObject main = new JSONObject(Files.readString(app.resolve("main.json")));
        JSONArray operations = main.getJSONArray("operations");
        // Three faults go into main: an unfinished expression in operations[2], an appended
        // application.execute aimed at an application id the sample does not have, and a
        // wait.duration with no parameters.
        operations.getJSONObject(2).getJSONObject("parameters").put("message", "${greeting +}");
        operations.put(new JSONObject().put("operationType", "application.execute")
                .put("parameters", new JSONObject().put("applicationId", "nowhere")));
        operations.put(new JSONObject().put("operationType", "wait.duration"));
        Files.writeString(app.resolve("main.json"), main.toString());

        JSONObject validation = analyzer.analyze(app, "en").getJSONObject("validation");

        // The issues list must hold these three codes in this order. analysisIssues must hold only
        // the analyzer's own REQUIRED_PARAMETER_MISSING, a different code from
        // MISSING_REQUIRED_PARAMETER. ok must turn false.
        assertEquals(List.of("EXPRESSION_INVALID", "APPLICATION_TARGET_MISSING", "MISSING_REQUIRED_PARAMETER"),
                codes(validation, "issues"));
        assertEquals(List.of("REQUIRED_PARAMETER_MISSING"), codes(validation, "analysisIssues"));
        assertEquals(false, validation.getBoolean("ok"));
    }

    private static JSONObject firstOperation(JSONObject result) {
        return result.getJSONObject("templateDocuments").getJSONObject("main").getJSONArray("operations").getJSONObject(0);
    }

    /**
     * Keeps array order, so equality checks against a List also check the order in which issues
     * were reported.
     */
    private static List<String> codes(JSONObject validation, String key) {
        List<String> codes = new ArrayList<>();
        JSONArray issues = validation.getJSONArray(key);
        for (int i = 0; i < issues.length(); i++) {
            codes.add(issues.getJSONObject(i).getString("code"));
        }
        return codes;
    }
}
