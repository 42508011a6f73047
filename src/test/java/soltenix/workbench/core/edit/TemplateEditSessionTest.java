/*
 * Tests TemplateEditSession on a fresh copy of the sample application, opened before each test.
 * Patches are JSON objects with a type, a templateId and an operationPath. Depending on the type,
 * they also carry a payload, an operationType, or a targetPath with a position. The helpers at the
 * bottom build them. Results are read through validate, checkedWorkingSnapshot,
 * workingSnapshotJson, changedFileContents, changesJson and patchCount. Tests check that undo,
 * discard and save act on memory and disk as expected. A refused patch must throw
 * IllegalArgumentException and leave the patch count and the changed files untouched.
 */
package soltenix.workbench.core.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltenix.workbench.core.SampleApplication;

class TemplateEditSessionTest {

    @TempDir
    Path folder;

    private Path app;
    private TemplateEditSession session;

    /**
     * Copying again for each test means every session starts from the unedited sample, with no
     * patches.
     */
    @BeforeEach
    void openSession() throws Exception {
        app = SampleApplication.copyTo(folder);
        session = new TemplateEditSession(app, "en");
    }

    @Test
    void validateReportsABrokenExpressionAndAMissingApplication() {
        // The unedited sample validates cleanly, so every later issue comes from the two patches.
        assertTrue(session.validate().getBoolean("ok"));
        session.applyPatch(patch("updateOperationParameters", "main", "operations[2]")
                .put("payload", new JSONObject().put("parameters", new JSONObject().put("message", "${greeting +}"))));
        // An empty operationPath on insertOperation appends at the end of main. The undo test
        // relies on the same placement, at indexes 4 and 5.
        session.applyPatch(patch("insertOperation", "main", "")
                .put("payload", new JSONObject().put("operationType", "application.execute")
                        .put("parameters", new JSONObject().put("applicationId", "nowhere"))));

        JSONObject validation = session.validate();

        JSONArray issues = validation.getJSONArray("issues");
        assertEquals("EXPRESSION_INVALID", issues.getJSONObject(0).getString("code"));
        // A location is the file name followed by the JSON path of the faulty value inside it.
        assertEquals("main.json.operations[2].parameters.message", issues.getJSONObject(0).getString("location"));
        assertEquals("APPLICATION_TARGET_MISSING", issues.getJSONObject(1).getString("code"));
        assertEquals(2, issues.length());
        assertFalse(validation.getBoolean("ok"));
        // canSave follows validation: a session with issues may not be saved.
        assertFalse(validation.getBoolean("canSave"));
    }

    @Test
    void checkedWorkingSnapshotShowsTheEditAndItsValidationFromOneTree() {
        session.applyPatch(patch("updateOperationParameters", "main", "operations[2]")
                .put("payload", new JSONObject().put("parameters", new JSONObject().put("message", "${greeting +}"))));

        // The edit and its issues are read from one CheckedSnapshot. Snapshot nodes wrap the raw
        // operation under sourceOperation.
        TemplateEditSession.CheckedSnapshot checked = session.checkedWorkingSnapshot();

        assertEquals("${greeting +}", checked.snapshot.getJSONObject("templateDocuments").getJSONObject("main")
                .getJSONArray("operations").getJSONObject(2).getJSONObject("sourceOperation")
                .getJSONObject("parameters").getString("message"));
        assertEquals("EXPRESSION_INVALID", checked.validation.getJSONArray("issues").getJSONObject(0).getString("code"));
        assertFalse(checked.validation.getBoolean("canSave"));
    }

    @Test
    void applicationVariablesAndConnectionSlotsAreWrittenToAppJsonAndBadSlotsRefused() {
        // Application-level patches leave templateId and operationPath empty.
        session.applyPatch(patch("updateApplicationVariables", "", "").put("payload", new JSONObject()
                .put("variables", new JSONArray().put(new JSONObject().put("name", "unit").put("type", "STRING")))));
        // The label "  Sales  " is expected back trimmed, as "Sales".
        session.applyPatch(slots(slot("sales", "google_sheets", "  Sales  "), slot("stock", "google_sheets", "Stock")));

        // changedFileContents is keyed by relative path and holds the full file text.
        JSONObject application = new JSONObject(session.changedFileContents().get("app.json"));
        assertEquals("unit", application.getJSONArray("variables").getJSONObject(0).getString("name"));
        JSONArray saved = application.getJSONArray("connectionSlots");
        assertEquals(2, saved.length());
        assertEquals("Sales", saved.getJSONObject(0).getString("label"));
        assertEquals("stock", saved.getJSONObject(1).getString("ref"));

        // A list of 21 slots must be refused.
        JSONObject[] tooMany = new JSONObject[21];
        for (int i = 0; i < tooMany.length; i++) {
            tooMany[i] = slot("slot" + i, "google_sheets", "Slot " + i);
        }
        assertThrows(IllegalArgumentException.class, () -> session.applyPatch(slots(tooMany)));
        // A slot with the smtp connector is refused, while google_sheets is accepted.
        assertThrows(IllegalArgumentException.class, () -> session.applyPatch(slots(slot("mail", "smtp", "Mail"))));
        // Only the two accepted patches count; both refused ones left the count at 2.
        assertEquals(2, session.patchCount());
    }

    @Test
    void discardEndsTheSessionAndLeavesTheFilesOnDisk() throws Exception {
        String main = Files.readString(app.resolve("main.json"));
        // The delete lives only in the session. After discard, both further calls throw
        // IllegalStateException, and main.json still matches the text read before the edit.
        session.applyPatch(patch("deleteOperation", "main", "operations[3]"));

        assertTrue(session.discard().getBoolean("discarded"));

        assertThrows(IllegalStateException.class, () -> session.applyPatch(patch("deleteOperation", "main", "operations[2]")));
        assertThrows(IllegalStateException.class, session::validate);
        assertEquals(main, Files.readString(app.resolve("main.json")));
    }

    @Test
    void structuralEditsReportWhereOperationsWent() {
        // The sample main has four operations. Inserting before [1] gives the new one index 1 and
        // moves the old [1] to [2], which is what pathRemapping reports.
        JSONObject inserted = session.applyPatch(patch("insertOperation", "main", "operations[1]").put("position", "before")
                .put("payload", new JSONObject().put("operationType", "console.write")));
        JSONObject insertRemapping = inserted.getJSONObject("pathRemapping");
        assertEquals("operations[1]", insertRemapping.getString("insertedPath"));
        assertEquals("operations[2]", insertRemapping.getJSONObject("oldToNew").getString("operations[1]"));

        // After the insert there are five operations, so [4] is the last, the old [3]. Moving it
        // before [1] maps it to [1].
        JSONObject moved = session.applyPatch(patch("moveOperation", "main", "operations[4]")
                .put("targetPath", "operations[1]").put("position", "before"));
        assertEquals("operations[1]", moved.getJSONObject("pathRemapping").getJSONObject("oldToNew").getString("operations[4]"));

        // The order is now set, wait, new write, ifelse, write. [3] is the ifelse, and the last
        // write moves into its branch after nested operation [0], so it lands at nested [1].
        JSONObject across = session.applyPatch(patch("moveOperation", "main", "operations[4]")
                .put("targetPath", "operations[3].parameters.ifBranch[0].parameters.operations[0]").put("position", "after"));
        assertEquals("operations[3].parameters.ifBranch[0].parameters.operations[1]",
                across.getJSONObject("pathRemapping").getJSONObject("oldToNew").getString("operations[4]"));
    }

    @Test
    void undoReplaysInsertsThatNameTheirTypeBesideThePayload() {
        // The operationType sits beside the payload here, not inside it.
        session.applyPatch(patch("insertControlBlock", "main", "").put("operationType", "trycatch"));
        session.applyPatch(patch("insertOperation", "main", "").put("operationType", "console.write"));
        session.applyPatch(patch("deleteOperation", "main", "operations[0]"));

        // Undoing the delete leaves two patches. Both appended operations must come back after the
        // four sample ones, at [4] and [5], with their types intact.
        session.undoLastPatch();

        assertEquals(2, session.patchCount());
        JSONArray operations = operations();
        assertEquals("trycatch", operations.getJSONObject(4).getString("operationType"));
        assertEquals("console.write", operations.getJSONObject(5).getString("operationType"));
    }

    @Test
    void sectionsAreHandedOverOnDeleteAndMoveAndDroppedOnCopy() {
        // Deleting [2] passes its "Report" section to the operation that moves up into [2].
        session.applyPatch(patch("deleteOperation", "main", "operations[2]"));
        assertEquals("Report", operations().getJSONObject(2).getString("section"));

        // Moving [0] after [2] leaves its "Prepare" section at the top, on the ifelse that now
        // comes first. The moved operation arrives at [2] with no section.
        session.applyPatch(patch("moveOperation", "main", "operations[0]")
                .put("targetPath", "operations[2]").put("position", "after"));
        JSONArray moved = operations();
        assertEquals("Prepare", moved.getJSONObject(0).getString("section"));
        assertEquals("ifelse", moved.getJSONObject(0).getString("operationType"));
        assertEquals("Report", moved.getJSONObject(1).getString("section"));
        assertFalse(moved.getJSONObject(2).has("section"));

        // The copy of [1] gets no section, so "Report" is not duplicated and the list stays
        // Prepare, Report.
        session.applyPatch(patch("copyOperation", "main", "operations[1]")
                .put("targetPath", "operations[2]").put("position", "after"));
        assertFalse(operations().getJSONObject(3).has("section"));
        assertEquals(List.of("Prepare", "Report"), sections(operations()));
    }

    @Test
    void saveWritesOnlyTheChangedTemplateAndRefusesAFileChangedOnDisk() throws Exception {
        // Both texts are kept so the test can check that save writes main.json only.
        String greet = Files.readString(app.resolve("templates/greet.json"));
        String application = Files.readString(app.resolve("app.json"));
        session.applyPatch(patch("updateOperationParameters", "main", "operations[3]")
                .put("payload", new JSONObject().put("parameters", new JSONObject().put("duration", 900))));

        session.save();

        assertEquals(900, new JSONObject(Files.readString(app.resolve("main.json"))).getJSONArray("operations")
                .getJSONObject(3).getJSONObject("parameters").getInt("duration"));
        assertEquals(greet, Files.readString(app.resolve("templates/greet.json")));
        assertEquals(application, Files.readString(app.resolve("app.json")));

        // The second session opens after the save, so its baseline includes the 900. main.json is
        // then changed behind its back, and its save must throw and leave that outside change on
        // disk.
        TemplateEditSession second = new TemplateEditSession(app, "en");
        second.applyPatch(patch("deleteOperation", "main", "operations[3]"));
        String changedOnDisk = Files.readString(app.resolve("main.json")).replace("900", "700");
        Files.writeString(app.resolve("main.json"), changedOnDisk);
        assertThrows(IllegalStateException.class, second::save);
        assertEquals(changedOnDisk, Files.readString(app.resolve("main.json")));
    }

    @Test
    void renamingParametersFollowsExpressionsCallersAndRecorderAndUndoRestoresThem() {
        // Renames city to town in main, with default Berlin, and person to guest in greet, whose
        // row has an empty default.
        session.applyPatch(rename("main", "city", "town", "Berlin"));
        session.applyPatch(rename("greet", "person", "guest", ""));

        Map<String, String> files = session.changedFileContents();
        // List.copyOf over the key set checks the order of the changed files as well as their set.
        // app.json is included because the recorder input that named city now names town.
        assertEquals(List.of("app.json", "templates/greet.json", "main.json"), List.copyOf(files.keySet()));
        JSONObject recorded = new JSONObject(files.get("app.json")).getJSONObject("recorder").getJSONArray("inputs").getJSONObject(0);
        assertEquals("town", recorded.getString("name"));
        assertEquals("Berlin", recorded.getString("value"));
        JSONObject ifelse = new JSONObject(files.get("main.json")).getJSONArray("operations").getJSONObject(1);
        // In the ifelse, the condition and the guard precondition are rewritten. The nested call
        // into greet renames its argument key to guest and its value to ${town}.
        assertEquals("${string.length(town) > 0}", ifelse.getJSONObject("parameters").getString("condition"));
        assertEquals("${town != nil}", ifelse.getJSONObject("guards").getJSONArray("preconditions").getJSONObject(0).getString("expected"));
        JSONObject call = ifelse.getJSONObject("parameters").getJSONObject("ifBranch").getJSONObject("parameters")
                .getJSONArray("operations").getJSONObject(0).getJSONObject("parameters").getJSONObject("parameters");
        assertEquals("${town}", call.getString("guest"));
        assertTrue(files.get("templates/greet.json").contains("${'Hello, ' + guest}"));

        // Undoing both renames leaves no changed files and a session that is no longer dirty.
        session.undoPatches(2);

        assertTrue(session.changedFileContents().isEmpty());
        assertFalse(session.changesJson().getBoolean("dirty"));
    }

    @Test
    void renamesThatWouldChangeMeaningAreRefusedAndChangeNothing() {
        // Each of these rename targets must be refused; greeting is a name main already uses.
        for (String target : List.of("count", "if", "greeting")) {
            assertThrows(IllegalArgumentException.class, () -> session.applyPatch(rename("main", "city", target, "Berlin")), target);
        }
        // Keeps the name but drops the renames map and changes the type to INTEGER; this must be
        // refused as well.
        JSONObject integer = rename("main", "city", "city", "Berlin");
        integer.getJSONObject("payload").remove("renames");
        integer.getJSONObject("payload").getJSONArray("parameters").getJSONObject(0).put("type", "INTEGER");
        assertThrows(IllegalArgumentException.class, () -> session.applyPatch(integer));
        // None of the refused patches is counted, and no file changed.
        assertEquals(0, session.patchCount());
        assertTrue(session.changedFileContents().isEmpty());
    }

    /**
     * Unwraps sourceOperation from each node of main in the working snapshot, so tests assert
     * against the raw operation JSON.
     */
    private JSONArray operations() {
        JSONArray nodes = session.workingSnapshotJson().getJSONObject("templateDocuments").getJSONObject("main")
                .getJSONArray("operations");
        JSONArray operations = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            operations.put(nodes.getJSONObject(i).getJSONObject("sourceOperation"));
        }
        return operations;
    }

    /**
     * Lists the sections in operation order and skips operations that have none; each item is cast
     * to a Map.
     */
    private static List<String> sections(JSONArray operations) {
        return operations.toList().stream().map(item -> (String) ((Map<?, ?>) item).get("section"))
                .filter(section -> section != null).toList();
    }

    /**
     * The payload carries the whole slot list given.
     */
    private static JSONObject slots(JSONObject... slots) {
        return patch("updateConnectionSlots", "", "")
                .put("payload", new JSONObject().put("connectionSlots", new JSONArray(List.of(slots))));
    }

    private static JSONObject slot(String ref, String connector, String label) {
        return new JSONObject().put("ref", ref).put("connector", connector).put("label", label);
    }

    /**
     * Builds an updateTemplateParameters patch whose parameter list is a single required STRING
     * input named after the target. The renames map links the old name to that target.
     */
    private static JSONObject rename(String templateId, String from, String to, String defaultValue) {
        JSONObject row = new JSONObject().put("name", to).put("direction", "INPUT").put("type", "STRING")
                .put("defaultValue", defaultValue).put("required", true);
        return patch("updateTemplateParameters", templateId, "").put("payload", new JSONObject()
                .put("parameters", new JSONArray().put(row)).put("renames", new JSONObject().put(from, to)));
    }

    /**
     * Empty strings stand for patches that address no template or operation.
     */
    private static JSONObject patch(String type, String templateId, String operationPath) {
        return new JSONObject().put("type", type).put("templateId", templateId).put("operationPath", operationPath);
    }
}
