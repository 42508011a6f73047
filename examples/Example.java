/*
 * Runs each public job of the library on a temporary copy of examples/weather-report and prints
 * the JSON that comes back. Run from the project root; see README.md for the command.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import soltenix.workbench.core.GuardConditionCatalogService;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.core.edit.TemplateEditSession;

public class Example {

    public static void main(String[] args) throws Exception {
        Path source = Path.of("examples/weather-report");
        // The temporary directory is new, so weather-report does not exist in it yet, and
        // Files.copy, which fails on an existing target, never meets one.
        Path app = Files.createTempDirectory("soltenix-example-").resolve("weather-report");
        // Files.walk lists a directory before its contents, so each directory is copied, which
        // makes an empty one, before its files are copied into it; try-with-resources closes the
        // stream.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                // The first walked path is the source itself, whose relative path is empty, so
                // app.resolve("") gives app and that copy creates the weather-report directory;
                // examples/weather-report/templates/greet.json then lands at
                // app/templates/greet.json.
                Files.copy(file, app.resolve(source.relativize(file).toString()));
            }
        }
        System.out.println("Copied the sample to " + app);

        GuardConditionCatalogService catalog = new GuardConditionCatalogService();
        print("exportCatalog(en)", catalog.exportCatalog("en"));
        print("exportCatalog(de)", catalog.exportCatalog("de"));
        print("analyze(de)", new WorkbenchApplicationAnalyzer().analyze(app, "de"));

        // Every edit below goes to this one session in the order written, and save() is called
        // only near the end.
        TemplateEditSession session = new TemplateEditSession(app, "en");
        // Builds
        // {"type":"updateOperationParameters","templateId":"main","operationPath":"operations[3]","payload":{"parameters":{"duration":1000}}}.
        print("in-place edit", session.applyPatch(patch("updateOperationParameters", "main", "operations[3]")
                .put("payload", new JSONObject().put("parameters", new JSONObject().put("duration", 1000)))));
        print("insert", session.applyPatch(patch("insertOperation", "main", "operations[2]")
                .put("position", "after")
                .put("payload", new JSONObject().put("operationType", "console.write")
                        .put("parameters", new JSONObject().put("message", "Report written")))));
        print("insert control block", session.applyPatch(patch("insertControlBlock", "main", "")
                .put("payload", new JSONObject().put("operationType", "trycatch"))));
        // A move carries both paths: operationPath names the operation and targetPath with
        // position names where it goes.
        print("move", session.applyPatch(patch("moveOperation", "main", "operations[4]")
                .put("targetPath", "operations[2]").put("position", "before")));
        print("delete", session.applyPatch(patch("deleteOperation", "main", "operations[5]")));
        print("rename main parameter city -> town",
                session.applyPatch(rename("main", "city", "town", "Berlin", "City to report on")));
        print("rename greet parameter person -> guest",
                session.applyPatch(rename("greet", "person", "guest", "", "Who is greeted")));
        print("validate", session.validate());
        // Uses the same operation path as the first edit; validate runs right after it and
        // undoLastPatch after that.
        print("broken edit", session.applyPatch(patch("updateOperationParameters", "main", "operations[3]")
                .put("payload", new JSONObject().put("parameters", new JSONObject().put("message", "${greeting +}")))));
        print("validate after the broken edit", session.validate());
        print("undoLastPatch", session.undoLastPatch());
        print("changesJson", session.changesJson());
        print("workingSnapshotJson", session.workingSnapshotJson());
        // The validation result is read from the snapshot's public field, not through a method.
        TemplateEditSession.CheckedSnapshot checked = session.checkedWorkingSnapshot();
        print("checkedWorkingSnapshot.validation", checked.validation);
        print("savePlanJson", session.savePlanJson());
        print("save", session.save());
        // Reads the files back from the temporary copy, so examples/weather-report stays as it
        // was.
        for (String file : List.of("app.json", "main.json", "templates/greet.json")) {
            System.out.println("== " + file + " after save\n" + Files.readString(app.resolve(file)));
        }

        // A second session on the saved copy; only the result of discard() is printed for it.
        TemplateEditSession second = new TemplateEditSession(app, "en");
        second.applyPatch(patch("deleteOperation", "main", "operations[0]"));
        print("discard", second.discard());
    }

    /**
     * rename("main", "city", "town", "Berlin", "City to report on") builds a one-row parameter
     * list whose row already has the new name town, and a renames map {"city":"town"}. The old
     * name appears only in that map.
     */
    private static JSONObject rename(String templateId, String from, String to, String defaultValue,
                                     String description) {
        JSONObject row = new JSONObject().put("name", to).put("direction", "INPUT").put("type", "STRING")
                .put("defaultValue", defaultValue).put("required", true).put("description", description);
        return patch("updateTemplateParameters", templateId, "").put("payload", new JSONObject()
                .put("parameters", new JSONArray().put(row)).put("renames", new JSONObject().put(from, to)));
    }

    /**
     * JSONObject.put returns the same object, so callers chain payload, position or targetPath
     * onto this base; operationPath is set even when it is empty.
     */
    private static JSONObject patch(String type, String templateId, String operationPath) {
        return new JSONObject().put("type", type).put("templateId", templateId).put("operationPath", operationPath);
    }

    /**
     * toString(2) indents nested JSON by two spaces.
     */
    private static void print(String title, JSONObject json) {
        System.out.println("== " + title + "\n" + json.toString(2));
    }
}
