/*
 * Holds an in-memory editing session over one application directory: app.json and each template
 * document the analyzer reports are read once, then changed only through typed JSON patches until
 * they are saved or discarded. applyPatch sends each patch to an apply method that mutates the
 * parsed sources, marks the touched file dirty and appends a receipt to the patch history; undo
 * resets to the base sources and replays the remaining receipts. Validation, snapshots and saving
 * write the working state into a temporary directory and run the analyzer or linter there. save
 * compares SHA-256 digests against disk, writes temporary files beside the targets, analyzes the
 * result, then moves them over the originals and rebases the session on what it wrote.
 */
package soltenix.workbench.core.edit;

import soltenix.automation.validation.StepSections;
import soltenix.core.model.RunInputSchema;
import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.core.lint.TemplateLintService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateEditSession {

    /**
     * Per-thread id supplier read by nextId; when the calling thread has none set, session and
     * patch ids fall back to random UUIDs.
     */
    private static final ThreadLocal<Supplier<String>> recordingIds = new ThreadLocal<>();

    private static String nextId() {
        Supplier<String> source = recordingIds.get();
        return source == null ? UUID.randomUUID().toString() : source.get();
    }

    private final String sessionId;
    private final Path applicationRoot;
    private final String localeTag;
    private final WorkbenchApplicationAnalyzer analyzer;
    private final TemplateLintService lintService;
    /**
     * Loaded templates keyed by template id, filled by load in sorted id order; each entry's
     * source is the working copy that patches mutate in place.
     */
    private final Map<String, TemplateDocument> documents = new LinkedHashMap<>();
    /**
     * Parsed copies of each template as last read or saved; resetWorkingStateFromBase rebuilds
     * working sources from these before undo replays history.
     */
    private final Map<String, JSONObject> baseSources = new LinkedHashMap<>();
    /**
     * Receipts of applied patches in order. Each receipt carries type, templateId, operationPath
     * and payload, so it can be fed back into applyPatch when undo replays history.
     */
    private final JSONArray patchHistory = new JSONArray();
    /**
     * Old path to new path entries merged across every patch, plus a $lastInsertedPath entry;
     * changesJson reports it, and save, discard and the undo reset clear it.
     */
    private final JSONObject pathRemapping = new JSONObject();
    /**
     * Ids of templates changed since load or the last save; only these are rendered,
     * digest-checked and written by save.
     */
    private final Set<String> dirtyTemplates = new HashSet<>();

    private JSONObject applicationSource;
    private JSONObject baseApplicationSource;
    /**
     * Digest of app.json as last read or saved, or empty when app.json did not exist at load; save
     * refuses to write app.json if the file on disk no longer matches it.
     */
    private String applicationBaseDigest = "";
    /**
     * Raw app.json text as last read; reused verbatim in temporary trees while the application is
     * clean, and passed to JsonSourceWriter when rendering.
     */
    private String applicationBaseText;
    private boolean dirtyApplication;
    /**
     * Analyzer output for the on-disk tree, taken at load and after each save; the declaration
     * patches read mainTemplateId from it.
     */
    private JSONObject baseSnapshot;
    /**
     * Result of the last finishValidation; applyPatch clears it so that summaryJson and
     * changesJson validate again after any edit.
     */
    private JSONObject lastValidation;
    private boolean discarded;

    /**
     * Uses a fresh id from nextId and default analyzer and lint service instances.
     */
    public TemplateEditSession(Path applicationRoot, String localeTag) {
        this(nextId(), applicationRoot, localeTag,
                new WorkbenchApplicationAnalyzer(),
                new TemplateLintService());
    }

    /**
     * Accepts injected collaborators. The root is made absolute and normalized so the startsWith
     * containment checks in load compare like paths; load runs here, so an unreadable directory or
     * template aborts construction.
     */
    TemplateEditSession(String sessionId,
                        Path applicationRoot,
                        String localeTag,
                        WorkbenchApplicationAnalyzer analyzer,
                        TemplateLintService lintService) {
        this.sessionId = sessionId;
        this.applicationRoot = applicationRoot.toAbsolutePath().normalize();
        this.localeTag = LocaleResolver.resolve(localeTag);
        this.analyzer = analyzer;
        this.lintService = lintService;
        load();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Path getApplicationRoot() {
        return applicationRoot;
    }

    public String getLocaleTag() {
        return localeTag;
    }

    public int patchCount() {
        return patchHistory.length();
    }

    /**
     * Analyzes the directory on disk, not the working edits; the toString round trip returns a
     * copy the caller may mutate.
     */
    public JSONObject getCurrentSnapshot() {
        return new JSONObject(analyzer.analyze(applicationRoot, localeTag).toString());
    }

    /**
     * Validation is the cached result when present; otherwise it is computed only while something
     * is dirty and reported as JSON null for a clean session.
     */
    public JSONObject summaryJson() {
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("applicationRoot", applicationRoot.toString());
        json.put("locale", localeTag);
        json.put("discarded", discarded);
        json.put("dirty", isDirty());
        json.put("dirtyApplication", dirtyApplication);
        json.put("dirtyTemplates", new JSONArray(sortedTemplateIds(dirtyTemplates)));
        json.put("patchCount", patchCount());
        json.put("baseSnapshot", baseSnapshot == null ? JSONObject.NULL : baseSnapshot.optJSONObject("application"));
        // validate throws once the session is discarded, but discard also clears every dirty flag,
        // so this line then yields null instead of calling it.
        json.put("validation", lastValidation == null ? (isDirty() ? validate() : JSONObject.NULL) : lastValidation);
        return json;
    }

    /**
     * Dispatches one patch, records its receipt and returns it; any exception thrown by an apply
     * method propagates before the history is touched.
     */
    public JSONObject applyPatch(JSONObject patch) {
        ensureActive();
        if (patch == null) {
            throw new IllegalArgumentException("Patch body is required.");
        }
        // Both type and templateId are trimmed here, so requireDocument receives the trimmed id.
        String type = patch.optString("type", "").trim();
        if (type.isEmpty()) {
            throw new IllegalArgumentException("Patch type is required.");
        }
        String templateId = patch.optString("templateId", "").trim();
        TemplateDocument document = null;
        JSONObject applied;
        // The structural edits that add, remove or reorder operations run through
        // withCompleteRemapping, so their receipts list every operation whose path changed;
        // in-place edits keep their paths and need no remapping.
        switch (type) {
            case "updateApplicationVariables" -> {
                applied = applyUpdateApplicationVariables(patch);
                dirtyApplication = true;
            }
            case "updateConnectionSlots" -> {
                applied = applyUpdateConnectionSlots(patch);
                dirtyApplication = true;
            }
            case "updateOperationParameters" -> {
                document = requireDocument(templateId);
                applied = applyUpdateOperationParameters(document, patch);
                dirtyTemplates.add(document.templateId);
            }
            case "updateOperationReliability" -> {
                document = requireDocument(templateId);
                applied = applyUpdateOperationReliability(document, patch);
                dirtyTemplates.add(document.templateId);
            }
            case "replaceOperation" -> {
                document = requireDocument(templateId);
                applied = applyReplaceOperation(document, patch);
                dirtyTemplates.add(document.templateId);
            }
            case "insertOperation" -> {
                document = requireDocument(templateId);
                applied = withCompleteRemapping(document, target -> applyInsertOperation(target, patch, false));
                dirtyTemplates.add(document.templateId);
            }
            case "insertControlBlock" -> {
                document = requireDocument(templateId);
                applied = withCompleteRemapping(document, target -> applyInsertOperation(target, patch, true));
                dirtyTemplates.add(document.templateId);
            }
            case "deleteOperation" -> {
                document = requireDocument(templateId);
                applied = withCompleteRemapping(document, target -> applyDeleteOperation(target, patch));
                dirtyTemplates.add(document.templateId);
            }
            case "moveOperation" -> {
                document = requireDocument(templateId);
                applied = withCompleteRemapping(document, target -> applyMoveOperation(target, patch));
                dirtyTemplates.add(document.templateId);
            }
            case "copyOperation" -> {
                document = requireDocument(templateId);
                applied = withCompleteRemapping(document, target -> applyCopyOperation(target, patch));
                dirtyTemplates.add(document.templateId);
            }
            case "updateOperationSection" -> {
                document = requireDocument(templateId);
                applied = applyUpdateOperationSection(document, patch);
                dirtyTemplates.add(document.templateId);
            }
            case "setOperationEnabled" -> {
                document = requireDocument(templateId);
                applied = applySetOperationEnabled(document, patch);
                dirtyTemplates.add(document.templateId);
            }
            // These two cases add no dirty marker because applyUpdateTemplateDeclarations marks
            // each document it changes and the application flag itself.
            case "updateTemplateParameters", "updateTemplateVariables" -> {
                document = requireDocument(templateId);
                applied = applyUpdateTemplateDeclarations(document, patch,
                        "updateTemplateParameters".equals(type) ? "parameters" : "variables");
            }
            default -> throw new IllegalArgumentException("Unsupported edit patch type: " + type);
        }
        // A replayed receipt keeps its existing patchId, so undo does not renumber earlier
        // patches; sequence is the 1-based position the receipt will take in the history.
        applied.put("patchId", patch.optString("patchId", nextId()));
        applied.put("sequence", patchHistory.length() + 1);
        mergePathRemapping(applied.optJSONObject("pathRemapping"));
        patchHistory.put(applied);
        // Any edit makes the cached validation stale.
        lastValidation = null;
        return applied;
    }

    /**
     * Lints the working state in a temporary tree, then adds digest conflicts and the summary.
     */
    public JSONObject validate() {
        ensureActive();
        return finishValidation(lintWorkingSnapshot());
    }

    /**
     * Adds disk digest conflicts for dirty files and the issue summary. canSave needs both zero
     * blocking errors and at least one dirty file, so a clean session never reports canSave true.
     */
    private JSONObject finishValidation(JSONObject result) {
        JSONArray issues = result.optJSONArray("issues");
        if (issues == null) {
            issues = new JSONArray();
            result.put("issues", issues);
        }
        validateDirtyDigests(issues);
        JSONObject summary = summarizeIssues(issues);
        result.put("summary", summary);
        result.put("canSave", summary.optInt("blockingErrors") == 0 && isDirty());
        lastValidation = result;
        return result;
    }

    /**
     * Undoes exactly one patch, drops the plural list, keeps undonePatch and attaches a fresh
     * validation.
     */
    public JSONObject undoLastPatch() {
        JSONObject result = undoPatches(1);
        result.remove("undonePatches");
        return result.put("validation", validate());
    }

    /**
     * Rejects counts that are zero, negative or above the history length, so an empty history
     * always throws.
     */
    public JSONObject undoPatches(int count) {
        ensureActive();
        if (count <= 0 || count > patchHistory.length()) {
            throw new IllegalStateException("No edit patch can be undone.");
        }
        List<JSONObject> undonePatches = new ArrayList<>(count);
        // Each pass copies the history, resets to base and replays every receipt except the last;
        // replay appends again, so the history shrinks by one per pass. With 5 patches and count
        // 2, the first pass replays 4 and the second replays 3.
        for (int remaining = count; remaining > 0; --remaining) {
            JSONArray history = new JSONArray(patchHistory.toString());
            JSONObject undone = history.getJSONObject(history.length() - 1);
            // Inserting at the front keeps undone patches in their original order, so undonePatch
            // below is the earliest of the ones removed.
            undonePatches.add(0, undone);
            resetWorkingStateFromBase();
            for (int index = 0; index < history.length() - 1; ++index) {
                applyPatch(history.getJSONObject(index));
            }
        }
        JSONArray undone = new JSONArray();
        undonePatches.forEach(undone::put);
        JSONObject result = new JSONObject();
        result.put("sessionId", sessionId);
        result.put("undonePatch", undone.getJSONObject(0));
        result.put("undonePatches", undone);
        result.put("patchCount", patchHistory.length());
        result.put("dirty", isDirty());
        result.put("dirtyApplication", dirtyApplication);
        return result;
    }

    /**
     * Reports dirty templates in sorted id order with base and current digests, plus copies of the
     * history and remapping so callers cannot mutate session state.
     */
    public JSONObject changesJson() {
        ensureActive();
        JSONObject json = new JSONObject();
        JSONArray changedTemplates = new JSONArray();
        for (String templateId : sortedTemplateIds(dirtyTemplates)) {
            TemplateDocument document = documents.get(templateId);
            if (document == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("templateId", templateId);
            item.put("relativeFilePath", document.relativePath);
            item.put("baseDigest", document.baseDigest);
            // currentDigest hashes the rendered working source, so it differs from baseDigest only
            // when rendering changes the text.
            item.put("currentDigest", digest(render(document)));
            changedTemplates.put(item);
        }
        json.put("sessionId", sessionId);
        json.put("dirty", isDirty());
        json.put("dirtyApplication", dirtyApplication);
        json.put("changedTemplates", changedTemplates);
        json.put("patches", new JSONArray(patchHistory.toString()));
        json.put("pathRemapping", new JSONObject(pathRemapping.toString()));
        // Reuses the cached validation when no patch has been applied since it was computed.
        json.put("validation", lastValidation == null ? validate() : lastValidation);
        return json;
    }

    /**
     * Maps relative paths with forward slashes to rendered text; app.json comes first when dirty,
     * then templates in sorted id order. Nothing is written to disk.
     */
    public Map<String, String> changedFileContents() {
        ensureActive();
        Map<String, String> files = new LinkedHashMap<>();
        if (dirtyApplication) {
            files.put("app.json", renderApplication());
        }
        for (String templateId : sortedTemplateIds(dirtyTemplates)) {
            TemplateDocument document = documents.get(templateId);
            if (document != null) {
                files.put(document.relativePath.replace('\\', '/'), render(document));
            }
        }
        return files;
    }

    /**
     * A clean session is analyzed in place; a dirty one is written to a temporary tree and
     * analyzed there.
     */
    public JSONObject workingSnapshotJson() {
        ensureActive();
        if (!isDirty()) {
            return getCurrentSnapshot();
        }
        Path tempRoot = null;
        try {
            tempRoot = writeTemporaryApplicationSnapshot("soltenix-edit-snapshot-");
            JSONObject snapshot = analyzer.analyze(tempRoot, localeTag);
            JSONObject application = snapshot.optJSONObject("application");
            if (application != null) {
                // The analysis saw the temporary directory, so rootPath is put back to the real
                // root for callers.
                application.put("rootPath", applicationRoot.toString());
            }
            return snapshot;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to build edit working snapshot: " + e.getMessage(), e);
        } finally {
            // Runs even when analysis throws, so a failed snapshot leaves no temporary directory
            // behind.
            deleteRecursively(tempRoot);
        }
    }

    /**
     * Rendered workbench state and diagnostics that describe exactly the
     * same working tree.
     */
    public static final class CheckedSnapshot {
        public final JSONObject snapshot;
        public final JSONObject validation;

        private CheckedSnapshot(JSONObject snapshot, JSONObject validation) {
            this.snapshot = snapshot;
            this.validation = validation;
        }
    }

    /**
     * Builds the workbench state and complete validation from one
     * temporary disk image.
     */
    public CheckedSnapshot checkedWorkingSnapshot() {
        // When clean, a copy of the load or post-save analysis stands in for the snapshot, while
        // validate still lints a fresh temporary tree.
        ensureActive();
        if (!isDirty()) {
            return new CheckedSnapshot(
                    new JSONObject(baseSnapshot.toString()),
                    validate());
        }
        Path tempRoot = null;
        try {
            tempRoot = writeTemporaryApplicationSnapshot("soltenix-edit-snapshot-");
            // Linting and analysis use the same temporary tree, and the lint's snapshot report is
            // handed to the analyzer, so both results describe one working state.
            var reports = lintService.lintEditorApplication(
                    tempRoot, applicationRoot.getParent());
            JSONObject snapshot = analyzer.analyze(
                    tempRoot, localeTag, reports.snapshot);
            // Unlike workingSnapshotJson, this throws when the analysis has no application object.
            snapshot.getJSONObject("application").put(
                    "rootPath", applicationRoot.toString());
            return new CheckedSnapshot(snapshot, finishValidation(
                    editReport(reports.working.toJson())));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to build edit working snapshot: " + e.getMessage(), e);
        } finally {
            deleteRecursively(tempRoot);
        }
    }

    /**
     * Describes what save would write without writing: for each dirty file its base digest, the
     * digest now on disk and the digest of the rendered new text.
     */
    public JSONObject savePlanJson() {
        ensureActive();
        JSONObject validation = validate();
        JSONArray changedFiles = new JSONArray();
        if (dirtyApplication) {
            Path appFile = applicationRoot.resolve("app.json");
            JSONObject item = new JSONObject();
            item.put("templateId", JSONObject.NULL);
            item.put("relativeFilePath", "app.json");
            item.put("filePath", appFile.toString());
            item.put("baseDigest", applicationBaseDigest);
            // sourceDigest returns an empty string for an unreadable file, so a missing app.json
            // shows as an empty currentDiskDigest.
            item.put("currentDiskDigest", sourceDigest(appFile));
            item.put("newDigest", digest(renderApplication()));
            changedFiles.put(item);
        }
        for (String templateId : sortedTemplateIds(dirtyTemplates)) {
            TemplateDocument document = documents.get(templateId);
            if (document == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("templateId", templateId);
            item.put("relativeFilePath", document.relativePath);
            item.put("filePath", document.file.toString());
            item.put("baseDigest", document.baseDigest);
            item.put("currentDiskDigest", sourceDigest(document.file));
            item.put("newDigest", digest(render(document)));
            changedFiles.put(item);
        }
        JSONObject plan = new JSONObject();
        plan.put("sessionId", sessionId);
        // Here canSave requires at least one changed file that is still loaded, besides zero
        // blocking errors.
        plan.put("canSave", validation.optJSONObject("summary").optInt("blockingErrors") == 0
                && changedFiles.length() > 0);
        plan.put("changedFiles", changedFiles);
        plan.put("validation", validation);
        return plan;
    }

    /**
     * Refuses to run unless the plan allows saving, then writes all dirty files and rebases the
     * session on them.
     */
    public JSONObject save() {
        ensureActive();
        JSONObject plan = savePlanJson();
        if (!plan.optBoolean("canSave")) {
            throw new IllegalStateException("Edit session cannot be saved. Check validation errors or empty changes.");
        }
        JSONArray savedFiles = new JSONArray();
        Path appFile = applicationRoot.resolve("app.json");
        Path appTempFile = null;
        List<TemplateDocument> changedDocuments = new ArrayList<>();
        // Sorted ids give the same write order as the plan and changedFileContents.
        for (String templateId : sortedTemplateIds(dirtyTemplates)) {
            TemplateDocument document = documents.get(templateId);
            if (document != null) {
                changedDocuments.add(document);
            }
        }
        Map<TemplateDocument, Path> tempFiles = new LinkedHashMap<>();
        try {
            // Every conflict check runs before any file is written, so a file changed on disk
            // aborts the save with nothing touched.
            if (dirtyApplication && !applicationBaseDigest.equals(sourceDigest(appFile))) {
                throw new IllegalStateException("Application file changed on disk: app.json");
            }
            for (TemplateDocument document : changedDocuments) {
                String currentDigest = sourceDigest(document.file);
                if (!document.baseDigest.equals(currentDigest)) {
                    throw new IllegalStateException("Template file changed on disk: " + document.relativePath);
                }
            }
            if (dirtyApplication) {
                // Temporary files are created in the target's own directory, so the later move
                // stays within one file system and can be atomic.
                appTempFile = Files.createTempFile(appFile.getParent(), appFile.getFileName().toString() + ".", ".soltenix-tmp");
                Files.writeString(appTempFile, renderApplication(), StandardCharsets.UTF_8);
            }
            for (TemplateDocument document : changedDocuments) {
                Path tempFile = Files.createTempFile(document.file.getParent(), document.file.getFileName().toString() + ".", ".soltenix-tmp");
                Files.writeString(tempFile, render(document), StandardCharsets.UTF_8);
                tempFiles.put(document, tempFile);
            }
            // Analyzes a separate tree rendered from memory; a failure here throws an
            // IllegalStateException before any move, and the finally block deletes the temporary
            // files, leaving the originals as they were.
            validateTemporarySnapshot();
            if (dirtyApplication) {
                moveReplacing(appTempFile, appFile);
                // Clearing the reference stops the finally block from deleting a file that has
                // already been moved into place.
                appTempFile = null;
                savedFiles.put(appFile.toString());
            }
            for (TemplateDocument document : changedDocuments) {
                Path tempFile = tempFiles.get(document);
                moveReplacing(tempFile, document.file);
                // Removing the entry likewise keeps the finally block from deleting the moved
                // file.
                tempFiles.remove(document);
                savedFiles.put(document.file.toString());
            }
            // Base digests and text are read back from disk after the moves, so later conflict
            // checks compare against exactly what was written.
            for (TemplateDocument document : changedDocuments) {
                document.baseDigest = sourceDigest(document.file);
                document.baseText = Files.readString(
                        document.file, StandardCharsets.UTF_8);
                baseSources.put(document.templateId, new JSONObject(document.source.toString()));
            }
            if (dirtyApplication) {
                applicationBaseDigest = sourceDigest(appFile);
                applicationBaseText = Files.readString(appFile,
                        StandardCharsets.UTF_8);
                baseApplicationSource = new JSONObject(applicationSource.toString());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save edit session: " + e.getMessage(), e);
        } finally {
            // Deletes only temporary files that were never moved; failures are logged at FINE and
            // do not mask the primary exception.
            for (Path tempFile : tempFiles.values()) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                    Logger.getLogger("TemplateEditSession")
                            .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
                }
            }
            if (appTempFile != null) {
                try {
                    Files.deleteIfExists(appTempFile);
                } catch (IOException ignored) {
                    Logger.getLogger("TemplateEditSession")
                            .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
                }
            }
        }
        dirtyTemplates.clear();
        dirtyApplication = false;
        // The history is cleared on save, so undo cannot reach edits made before it.
        patchHistory.clear();
        pathRemapping.clear();
        // The base snapshot is refreshed from the saved tree, then a new validation is cached for
        // the result.
        baseSnapshot = analyzer.analyze(applicationRoot, localeTag);
        lastValidation = validate();
        JSONObject result = new JSONObject();
        result.put("sessionId", sessionId);
        result.put("success", true);
        result.put("savedFiles", savedFiles);
        result.put("validation", lastValidation);
        result.put("reloadedSnapshot", baseSnapshot);
        return result;
    }

    /**
     * Clears working state and marks the session discarded; every later call guarded by
     * ensureActive throws, while getters and summaryJson still answer.
     */
    public JSONObject discard() {
        ensureActive();
        documents.clear();
        dirtyTemplates.clear();
        dirtyApplication = false;
        patchHistory.clear();
        pathRemapping.clear();
        lastValidation = null;
        discarded = true;
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("discarded", true);
        return json;
    }

    /**
     * Merges payload.parameters into the operation's parameters, creating the object if absent.
     */
    private JSONObject applyUpdateOperationParameters(TemplateDocument document, JSONObject patch) {
        String operationPath = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(document.source, operationPath);
        JSONObject parameters = ensureParameters(location.operation);
        JSONObject payload = patch.optJSONObject("payload");
        JSONObject updates = payload == null ? null : payload.optJSONObject("parameters");
        if (updates == null) {
            throw new IllegalArgumentException("payload.parameters is required.");
        }
        // A JSON null removes the key and any other value is stored as a copy. For
        // payload.parameters {"a":null,"b":{"x":1}}, key a is removed and b is set to its own copy
        // of {"x":1}.
        for (String key : updates.keySet()) {
            Object value = updates.opt(key);
            if (value == JSONObject.NULL) {
                parameters.remove(key);
            } else {
                parameters.put(key, deepCopy(value));
            }
        }
        JSONObject applied = baseAppliedPatch(patch, document, operationPath);
        // The receipt records the complete resulting parameters object, not just the updates.
        applied.put("parameters", new JSONObject(parameters.toString()));
        return applied;
    }

    /**
     * Only keys present in the payload are touched; a JSON null or an empty object removes guards
     * or errorHandling, any other object replaces it with a copy, and any other value throws.
     */
    private JSONObject applyUpdateOperationReliability(
            TemplateDocument document, JSONObject patch
    ) {
        String operationPath = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(
                document.source, operationPath);
        JSONObject payload = patch.optJSONObject("payload");
        if (payload == null) {
            throw new IllegalArgumentException("payload is required.");
        }
        if (payload.has("guards")) {
            Object guards = payload.opt("guards");
            if (guards == JSONObject.NULL || isEmptyObject(guards)) {
                location.operation.remove("guards");
            } else if (guards instanceof JSONObject) {
                location.operation.put("guards", deepCopy(guards));
            } else {
                throw new IllegalArgumentException(
                        "payload.guards must be an object or null.");
            }
        }
        if (payload.has("errorHandling")) {
            Object errorHandling = payload.opt("errorHandling");
            if (errorHandling == JSONObject.NULL
                    || isEmptyObject(errorHandling)) {
                location.operation.remove("errorHandling");
            } else if (errorHandling instanceof JSONObject) {
                location.operation.put("errorHandling", deepCopy(errorHandling));
            } else {
                throw new IllegalArgumentException(
                        "payload.errorHandling must be an object or null.");
            }
        }
        JSONObject applied = baseAppliedPatch(patch, document, operationPath);
        // The receipt reports the resulting guards and errorHandling, or JSON null where the
        // operation now has none.
        applied.put("guards", location.operation.optJSONObject("guards") == null
                ? JSONObject.NULL
                : new JSONObject(
                location.operation.optJSONObject("guards").toString()));
        applied.put("errorHandling", location.operation.optJSONObject("errorHandling") == null
                ? JSONObject.NULL
                : new JSONObject(
                location.operation.optJSONObject("errorHandling").toString()));
        return applied;
    }

    /**
     * Swaps in a new operation at the located path; payload.operation must carry a non-blank
     * operationType.
     */
    private JSONObject applyReplaceOperation(TemplateDocument document, JSONObject patch) {
        String operationPath = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(document.source, operationPath);
        JSONObject payload = patch.optJSONObject("payload");
        JSONObject operation = payload == null ? null : payload.optJSONObject("operation");
        if (operation == null) {
            throw new IllegalArgumentException("payload.operation is required.");
        }
        ensureOperation(operation);
        // StepSections.inherit gets both the old and new operation before the swap, and
        // location.replace then stores a copy of the new one.
        StepSections.inherit(location.operation, operation);
        location.replace(operation);
        return baseAppliedPatch(patch, document, operationPath);
    }

    /**
     * Control blocks take their type from payload.operationType, falling back to the patch's own
     * operationType; other inserts build the operation from the payload.
     */
    private JSONObject applyInsertOperation(TemplateDocument document, JSONObject patch, boolean controlBlock) {
        JSONObject payload = patch.optJSONObject("payload");
        JSONObject operation = controlBlock
                ? controlBlock(payload == null ? patch.optString("operationType", "") : payload.optString("operationType", patch.optString("operationType", "")))
                : operationFromPayload(patch, payload);
        return insertOperation(document, patch, operation);
    }

    /**
     * Places an operation at the end of the top-level list, inside a branch of a target, or beside
     * a target, and records where it landed.
     */
    private JSONObject insertOperation(TemplateDocument document, JSONObject patch, JSONObject operation) {
        // Receipts store the target under operationPath, so a replayed insert finds it there when
        // targetPath is absent.
        String targetPath = firstNonEmpty(patch.optString("targetPath", ""), patch.optString("operationPath", ""));
        String position = patch.optString("position", "after").trim();
        JSONObject payload = patch.optJSONObject("payload");
        JSONArray top = document.source.optJSONArray("operations");
        // Measured before the insert, because the insert itself can change which action opens the
        // list.
        boolean hadFirstSection = StepSections.startsWithSection(top);
        JSONObject remap;
        // With no target the operation is appended to the top-level list, which is created if
        // missing, and the receipt reports position end.
        if (targetPath.isEmpty()) {
            JSONArray steps = document.source.optJSONArray("operations");
            if (steps == null) {
                steps = new JSONArray();
                document.source.put("operations", steps);
            }
            remap = new JSONObject().put("insertedPath", pathAt("operations", steps.length()));
            steps.put(operation);
            position = "end";
        } else if ("inside".equals(position)) {
            OperationLocation target = OperationPathLocator.locate(document.source, targetPath);
            String branchKey = payload == null ? "" : payload.optString("branchKey", "");
            // The child index is the branch length before the append; childArraySize creates a
            // missing branch, so an empty ifelse branch yields index 0.
            int childIndex = childArraySize(target.operation, branchKey);
            remap = new JSONObject().put("insertedPath", childPath(target.operation, targetPath, branchKey, childIndex));
            JSONArray childArray = ensureChildArray(target.operation, branchKey);
            childArray.put(operation);
        } else {
            OperationLocation target = OperationPathLocator.locate(document.source, targetPath);
            // Computed before the insert because it reads the array length the shift starts from.
            remap = insertionPathRemapping(target, targetPath, position);
            JSONObject inserted = target.insertSibling(position, operation);
            // target.array is still the array found before insertSibling stored a rebuilt one, so
            // this identity test asks whether the target sits in the original top-level list.
            if (target.array == top) {
                // A new action wears the section only when it arrives
                // ahead of the section it joins. After, or in the
                // untouched range, the old opening action keeps it.
                if (hadFirstSection || target.operation.has("section")) {
                    inserted.remove("section");
                }
                enterSection(target, position, inserted);
            }
        }
        // The operations array is fetched again because the insert replaced it under its key.
        if (hadFirstSection) {
            StepSections.includeLeadingOperations(
                    document.source.getJSONArray("operations"));
        }
        JSONObject applied = baseAppliedPatch(patch, document, targetPath);
        applied.put("insertedOperationType", operation.optString("operationType"));
        applied.put("position", position);
        applied.put("pathRemapping", remap);
        return applied;
    }

    /**
     * Inserts a StepSections copy of the source operation at the patch's target, using the same
     * placement rules as insertOperation.
     */
    private JSONObject applyCopyOperation(TemplateDocument document, JSONObject patch) {
        String sourcePath = patch.optString("operationPath", "").trim();
        OperationLocation source = OperationPathLocator.locate(
                document.source, sourcePath);
        JSONObject applied = insertOperation(
                document, patch, StepSections.copyOperation(source.operation));
        // Callers reference the original operation, not the copy.
        return applied.put(
                "targetPath", applied.getString("operationPath"))
                .put("operationPath", sourcePath);
    }

    /**
     * Sets or removes the section value of one operation; no other operation is touched.
     */
    private JSONObject applyUpdateOperationSection(
            TemplateDocument document, JSONObject patch
    ) {
        String path = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(
                document.source, path);
        JSONObject payload = patch.optJSONObject("payload");
        // has is used instead of opt so that an explicit JSON null, meaning remove, is told apart
        // from a missing key, which throws.
        if (payload == null || !payload.has("section")) {
            throw new IllegalArgumentException(
                    "Supply the section to set, or null to remove it.");
        }
        if (payload.isNull("section")) {
            location.operation.remove("section");
        } else {
            location.operation.put("section", payload.get("section"));
        }
        return baseAppliedPatch(patch, document, path);
    }

    /**
     * Removes the operation at operationPath and keeps a copy of it in the receipt.
     */
    private JSONObject applyDeleteOperation(TemplateDocument document, JSONObject patch) {
        String operationPath = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(document.source, operationPath);
        // The copy is taken before handOver and delete can change the operation or its array.
        JSONObject deleted = new JSONObject(location.operation.toString());
        // Computed before the delete because it reads the array length while the operation is
        // still present.
        JSONObject remap = deletionPathRemapping(location, operationPath);
        handOver(document, location);
        location.delete();
        JSONObject applied = baseAppliedPatch(patch, document, operationPath);
        applied.put("deletedOperation", deleted);
        applied.put("pathRemapping", remap);
        return applied;
    }

    /**
     * Moves one operation before or after a target, or into a target's branch, keeping the same
     * object so identity-based remapping follows it.
     */
    private JSONObject applyMoveOperation(TemplateDocument document, JSONObject patch) {
        String operationPath = patch.optString("operationPath", "").trim();
        String targetPath = patch.optString("targetPath", "").trim();
        String position = patch.optString("position", "after").trim();
        if (operationPath.equals(targetPath)) {
            throw new IllegalArgumentException("Cannot move an operation beside itself.");
        }
        // The trailing dot stops prefix mistakes: target operations[10] does not start with
        // operations[1]., so moving operations[1] beside operations[10] is allowed.
        if (targetPath.startsWith(operationPath + ".")) {
            throw new IllegalArgumentException("Cannot move an operation into its own child branch.");
        }
        OperationLocation source = OperationPathLocator.locate(document.source, operationPath);
        OperationLocation target = OperationPathLocator.locate(document.source, targetPath);
        JSONObject moving = source.operation;
        if (source.array == null) {
            throw new IllegalArgumentException("moveOperation source must be inside an operation array.");
        }
        JSONArray top = document.source.optJSONArray("operations");
        boolean hadFirstSection = StepSections.startsWithSection(top);
        // Position is checked only after both paths have been located, so a bad path reports
        // first.
        if (!Set.of("inside", "before", "after").contains(position)) {
            throw new IllegalArgumentException("position must be before, after or inside for moveOperation.");
        }
        // Destination paths are computed from the indices before any mutation shifts them.
        JSONObject remap = movePathRemapping(source, target, operationPath, targetPath, position, patch.optJSONObject("payload"));
        // The source is removed first and the same object then appended to the target branch,
        // created if missing, which payload.branchKey selects.
        if ("inside".equals(position)) {
            JSONObject payload = patch.optJSONObject("payload");
            handOver(document, source);
            source.delete();
            JSONArray childArray = ensureChildArray(target.operation, payload == null ? "" : payload.optString("branchKey", ""));
            childArray.put(moving);
        } else {
            if (target.array == null) {
                throw new IllegalArgumentException("moveOperation target must be inside an operation array unless position is inside.");
            }
            if (source.array == target.array) {
                // Adjacent placements leave the order unchanged: source index 2 with before on
                // index 3, or after on index 1, is already in place.
                boolean staysInPlace = target.index == source.index + ("before".equals(position) ? 1 : -1);
                // A section crosses the boundary where its opening action
                // meets its predecessor. Crossing is a move even when the
                // index does not change.
                boolean crossesBoundary = target.array == top
                        && ("before".equals(position)
                        ? target.operation.has("section")
                        : source.operation.has("section"));
                if (!staysInPlace || crossesBoundary) {
                    handOver(document, source);
                    if (!staysInPlace) {
                        moveInsideSameArray(source, target, position, moving);
                    }
                    if (target.array == top) {
                        enterSection(target, position, moving);
                    }
                }
            } else {
                // Across arrays the source is removed, then the same object is inserted beside the
                // target.
                handOver(document, source);
                source.delete();
                JSONObject inserted = target.insertSibling(position, moving);
                if (target.array == top) {
                    enterSection(target, position, inserted);
                }
            }
        }
        if (hadFirstSection) {
            StepSections.includeLeadingOperations(
                    document.source.getJSONArray("operations"));
        }
        JSONObject applied = baseAppliedPatch(patch, document, operationPath);
        applied.put("targetPath", targetPath);
        applied.put("position", position);
        applied.put("pathRemapping", remap);
        return applied;
    }

    /** An action placed before its successor opens the section it lands on. */
    private static void enterSection(OperationLocation target, String position,
                                     JSONObject entering) {
        // Only a before placement moves the section; the key is removed from the target as it is
        // given to the entering action, so only one of them holds it.
        if ("before".equals(position) && target.operation.has("section")) {
            entering.put("section", target.operation.remove("section"));
        }
    }

    /**
     * Lets StepSections reassign the section of a top-level action that
     * is about to leave its slot.
     */
    private void handOver(TemplateDocument document, OperationLocation source) {
        // Acts only on operations in the document's top-level list; nested operations and
        // singleton branches return at once.
        if (source.array == null || source.array != document.source.optJSONArray("operations")) {
            return;
        }
        StepSections.handOver(
                source.array, source.index, source.array::optJSONObject);
    }

    /**
     * Writes an explicit enabled flag on the operation and echoes it in the receipt.
     */
    private JSONObject applySetOperationEnabled(TemplateDocument document, JSONObject patch) {
        String operationPath = patch.optString("operationPath", "").trim();
        OperationLocation location = OperationPathLocator.locate(document.source, operationPath);
        JSONObject payload = patch.optJSONObject("payload");
        // A missing payload or missing enabled key means enabled true.
        boolean enabled = payload == null || payload.optBoolean("enabled", true);
        location.operation.put("enabled", enabled);
        JSONObject applied = baseAppliedPatch(patch, document, operationPath);
        applied.put("enabled", enabled);
        return applied;
    }

    /**
     * Replaces a template's parameters or variables array, applying optional renames across
     * documents and the application's recorder inputs, and marks every file it changes dirty.
     */
    private JSONObject applyUpdateTemplateDeclarations(
            TemplateDocument document, JSONObject patch, String key
    ) {
        JSONObject payload = patch.optJSONObject(
                "payload");
        if (payload == null
                || payload.optJSONArray(key) == null) {
            throw new IllegalArgumentException(
                    "payload." + key + " is required.");
        }
        JSONArray values = new JSONArray(
                payload.getJSONArray(key).toString());
        JSONObject requested = payload.optJSONObject("renames");
        // An absent renames key is allowed; a present one that is not an object throws.
        if (requested == null && payload.has("renames")) {
            throw new IllegalArgumentException(
                    "payload.renames must map previous names to their new names.");
        }
        boolean parameters = "parameters".equals(key);
        // All application changes go to this copy, which replaces applicationSource only if it
        // ends up different.
        JSONObject nextApplication = new JSONObject(
                ensureApplicationSource().toString());
        // Recorder inputs are considered only when this template is the application's main
        // template in the base snapshot.
        boolean main = baseSnapshot.getJSONObject("application")
                .optString("mainTemplateId").equals(document.templateId);
        JSONObject recorder = main
                ? nextApplication.optJSONObject("recorder") : null;
        JSONArray recordedInputs = recorder == null
                ? null
                : recorder.optJSONArray(
                "inputs");
        JSONArray previous = document.source.optJSONArray(key);
        TemplateNameRename rename = null;
        Map<TemplateDocument, JSONObject> changed =
                new LinkedHashMap<>();
        // A rename runs only for a non-empty renames object; the lookup gives it the parameters
        // array of any loaded template, or null for an id that is not loaded.
        if (requested != null && !requested.isEmpty()) {
            rename = new TemplateNameRename(
                    document.templateId,
                    document.relativePath,
                    key,
                    applicationRoot,
                    requested,
                    values,
                    nextApplication,
                    document.source,
                    recordedInputs,
                    id -> {
                        TemplateDocument target = documents.get(id);
                        return target == null
                                ? null
                                : target.source.optJSONArray(
                                "parameters");
                    });
            // Parameter renames are offered to every loaded template, variable renames only to
            // this one; each works on a copy that is kept only if the rename changed it.
            for (TemplateDocument candidate
                    : parameters ? documents.values() : List.of(document)) {
                JSONObject source = new JSONObject(
                        candidate.source.toString());
                rename.template(candidate.templateId,
                        source, candidate.relativePath);
                if (!source.similar(candidate.source)) {
                    changed.put(candidate, source);
                }
            }
        }
        Map<String, String> renames = rename == null
                ? Map.of()
                : rename.names();
        // Parameter rows are checked against their previous declaration and recorded input before
        // anything is committed, so a rejected edit changes nothing.
        if (parameters) {
            validateParameterEdits(
                    document, values, previous,
                    recordedInputs, renames);
            // Recorder inputs are rebuilt only when the parameter list actually differs from
            // before, or there was none.
            if (recorder != null
                    && (previous == null
                    || !previous.similar(values))) {
                if (rename != null) {
                    rename.recorder(recorder);
                }
                recorder.put("inputs",
                        RunInputSchema.forRecorder(
                                recordedInputs, previous, values,
                                rename == null
                                        ? Map.of()
                                        : rename.inputNames()));
            }
        }
        // This document gets the new array on top of any rename changes, and then every changed
        // document is swapped in and marked dirty.
        JSONObject edited = changed.getOrDefault(
                document, new JSONObject(
                        document.source.toString()));
        edited.put(key, values);
        changed.put(document, edited);
        changed.forEach((changedDocument, changedSource) -> {
            changedDocument.source = changedSource;
            dirtyTemplates.add(changedDocument.templateId);
        });
        if (!nextApplication.similar(applicationSource)) {
            applicationSource = nextApplication;
            dirtyApplication = true;
        }
        // The receipt's payload holds the new values and the renames actually applied, so
        // replaying it during undo repeats the same result.
        JSONObject receipt = new JSONObject()
                .put(key, values);
        if (!renames.isEmpty()) {
            receipt.put("renames", new JSONObject(renames));
        }
        return baseAppliedPatch(
                new JSONObject()
                        .put("type", patch.getString("type"))
                        .put("payload", receipt),
                document, "")
                .put(key, new JSONArray(values.toString()));
    }

    /**
     * Checks each edited parameter against its previous declaration and
     * its recorded input, following renames back to the old name.
     */
    private static void validateParameterEdits(
            TemplateDocument document,
            JSONArray parameters,
            JSONArray previous,
            JSONArray recordedInputs,
            Map<String, String> renames
    ) {
        // Renames map old to new names; they are inverted here so a renamed row is compared with
        // its declaration under the old name.
        Map<String, JSONObject> before =
                RunInputSchema.byName(previous);
        Map<String, JSONObject> recorded =
                RunInputSchema.byName(recordedInputs);
        Map<String, String> oldNames = new HashMap<>();
        // For renames {"city":"town"}, a row named town is validated against the previous and
        // recorded entries named city.
        renames.forEach(
                (from, to) -> oldNames.put(to, from));
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject row = parameters.optJSONObject(i);
            if (row == null) {
                throw new IllegalArgumentException(
                        "payload.parameters[" + i
                                + "] must be a parameter.");
            }
            String name = row.optString("name");
            // A row whose name was not renamed is looked up under its own name.
            String oldName = oldNames.getOrDefault(
                    name, name);
            RunInputSchema.validateEdit(
                    row, before.get(oldName),
                    recorded.get(oldName),
                    document.relativePath + ".parameters["
                            + i + "]");
        }
    }

    /**
     * Replaces the whole variables array of app.json with a copy; the receipt has a null
     * templateId and app.json as its file so it reads like template receipts.
     */
    private JSONObject applyUpdateApplicationVariables(JSONObject patch) {
        JSONObject payload = patch.optJSONObject("payload");
        JSONArray values = payload == null ? null : payload.optJSONArray("variables");
        if (values == null) {
            throw new IllegalArgumentException("payload.variables is required.");
        }
        ensureApplicationSource().put("variables", new JSONArray(values.toString()));
        JSONObject applied = new JSONObject();
        applied.put("type", patch.optString("type"));
        applied.put("templateId", JSONObject.NULL);
        applied.put("operationPath", "");
        applied.put("relativeFilePath", "app.json");
        applied.put("payload", new JSONObject().put("variables", new JSONArray(values.toString())));
        return applied;
    }

    /**
     * Validates every slot before changing anything, so one bad slot leaves app.json as it was.
     */
    private JSONObject applyUpdateConnectionSlots(JSONObject patch) {
        JSONObject payload = patch.optJSONObject("payload");
        JSONArray values = payload == null ? null
                : payload.optJSONArray("connectionSlots");
        if (values == null) {
            throw new IllegalArgumentException(
                    "payload.connectionSlots is required.");
        }
        // More than 20 slots throw; an empty array is allowed and removes the key below.
        if (values.length() > 20) {
            throw new IllegalArgumentException(
                    "At most 20 connection slots are allowed.");
        }
        JSONArray slots = new JSONArray();
        Set<String> refs = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject slot = values.optJSONObject(i);
            // Each slot needs exactly ref, connector and label, with no extra keys.
            if (slot == null
                    || !slot.keySet().equals(
                    Set.of("ref", "connector", "label"))) {
                throw new IllegalArgumentException(
                        "Each connection slot needs exactly ref, connector and label.");
            }
            Object ref = slot.opt("ref");
            Object connector = slot.opt("connector");
            Object label = slot.opt("label");
            // refs.add returns false for a repeat, so a second slot with the same ref throws.
            if (!(ref instanceof String reference)
                    || !reference.matches(
                    "[A-Za-z0-9._:-]{1,200}")
                    || !refs.add(reference)) {
                throw new IllegalArgumentException(
                        "Connection slot references must be distinct and use "
                                + "letters, digits, '.', '_', ':' or '-'.");
            }
            if (!"google_sheets".equals(connector)) {
                throw new IllegalArgumentException(
                        "Unsupported connection slot connector: " + connector);
            }
            // The length limit applies before trimming; the stored label is trimmed, so "  Sales
            // " is saved as "Sales".
            if (!(label instanceof String text) || text.isBlank()
                    || text.length() > 200) {
                throw new IllegalArgumentException(
                        "Connection slot labels must contain 1 to 200 "
                                + "characters.");
            }
            slots.put(new JSONObject()
                    .put("ref", reference)
                    .put("connector", connector)
                    .put("label", text.trim()));
        }
        // No slots means the key is dropped from app.json instead of kept as an empty array.
        if (slots.isEmpty()) {
            ensureApplicationSource().remove("connectionSlots");
        } else {
            ensureApplicationSource().put("connectionSlots",
                    new JSONArray(slots.toString()));
        }
        JSONObject applied = new JSONObject();
        applied.put("type", patch.optString("type"));
        applied.put("templateId", JSONObject.NULL);
        applied.put("operationPath", "");
        applied.put("relativeFilePath", "app.json");
        applied.put("payload", new JSONObject()
                .put("connectionSlots", slots));
        return applied;
    }

    /**
     * Builds the common receipt shape, with the patch's own operationType when it has one, and a
     * copy of the payload or an empty object when there is none.
     */
    private JSONObject baseAppliedPatch(JSONObject patch, TemplateDocument document, String operationPath) {
        JSONObject applied = new JSONObject();
        applied.put("type", patch.optString("type"));
        applied.put("templateId", document.templateId);
        applied.put("operationPath", operationPath == null ? "" : operationPath);
        applied.put("relativeFilePath", document.relativePath);
        applied.putOpt("operationType", patch.opt("operationType"));
        applied.put("payload", patch.optJSONObject("payload") == null ? new JSONObject() : new JSONObject(patch.optJSONObject("payload").toString()));
        return applied;
    }

    /**
     * A full payload.operation wins and is copied; otherwise a new operation is built from an
     * operationType and an initialParameters or parameters object.
     */
    private JSONObject operationFromPayload(JSONObject patch, JSONObject payload) {
        JSONObject operation = payload == null ? null : payload.optJSONObject("operation");
        if (operation != null) {
            ensureOperation(operation);
            return new JSONObject(operation.toString());
        }
        String operationType = firstNonEmpty(payload == null ? "" : payload.optString("operationType", ""),
                patch.optString("operationType", ""));
        if (operationType.isEmpty()) {
            throw new IllegalArgumentException("operationType or payload.operation is required.");
        }
        // With no payload the parameters start as an empty object, so the fallback below never
        // reads from a null payload.
        JSONObject parameters = payload == null ? new JSONObject() : payload.optJSONObject("initialParameters");
        if (parameters == null) {
            parameters = payload.optJSONObject("parameters");
        }
        JSONObject created = new JSONObject();
        created.put("operationType", operationType);
        created.put("parameters", parameters == null ? new JSONObject() : new JSONObject(parameters.toString()));
        return created;
    }

    /**
     * Creates a control block with default parameters; any other type throws.
     */
    private JSONObject controlBlock(String operationType) {
        String type = operationType == null ? "" : operationType.trim();
        JSONObject operation = new JSONObject();
        JSONObject parameters = new JSONObject();
        switch (type) {
            case "ifelse" -> {
                operation.put("operationType", "ifelse");
                parameters.put("condition", "${true}");
                parameters.put("ifBranch", containerOperation());
                parameters.put("elseBranch", containerOperation());
            }
            case "trycatch" -> {
                operation.put("operationType", "trycatch");
                parameters.put("tryBranch", new JSONArray());
                parameters.put("catchBranch", new JSONArray());
                parameters.put("finallyBranch", new JSONArray());
            }
            case "for" -> {
                operation.put("operationType", "for");
                parameters.put("type", "range");
                parameters.put("variable", "i");
                parameters.put("start", 0);
                parameters.put("end", 0);
                parameters.put("step", 1);
                parameters.put("operations", new JSONArray());
            }
            case "while" -> {
                operation.put("operationType", "while");
                parameters.put("condition", "${true}");
                parameters.put("maxIterations", 200);
                parameters.put("operations", new JSONArray());
            }
            // A container is returned as built by containerOperation, without the parameters
            // assignment below.
            case "container" -> {
                return containerOperation();
            }
            default -> throw new IllegalArgumentException("Unsupported control block type: " + operationType);
        }
        operation.put("parameters", parameters);
        return operation;
    }

    private JSONObject containerOperation() {
        JSONObject container = new JSONObject();
        container.put("operationType", "container");
        container.put("parameters", new JSONObject().put("operations", new JSONArray()));
        return container;
    }

    /**
     * Returns the array that holds children for inside placement, creating missing parameters,
     * branches and arrays along the way.
     */
    private JSONArray ensureChildArray(JSONObject operation, String requestedBranchKey) {
        String operationType = operation.optString("operationType", "");
        JSONObject parameters = ensureParameters(operation);
        String branchKey = requestedBranchKey == null ? "" : requestedBranchKey.trim();
        if ("ifelse".equals(operationType)) {
            if (branchKey.isEmpty()) {
                branchKey = "ifBranch";
            }
            // For ifelse an empty key means ifBranch; any key other than the two branches throws.
            if (!"ifBranch".equals(branchKey) && !"elseBranch".equals(branchKey)) {
                throw new IllegalArgumentException("ifelse branchKey must be ifBranch or elseBranch.");
            }
            JSONObject branch = parameters.optJSONObject(branchKey);
            if (branch == null) {
                branch = containerOperation();
                parameters.put(branchKey, branch);
            }
            if (!"container".equals(branch.optString("operationType"))) {
                throw new IllegalArgumentException("ifelse branch is not a container operation.");
            }
            // ifelse branches are container operations, so their children live in the container's
            // own operations array.
            return ensureParameters(branch).optJSONArray("operations") != null
                    ? ensureParameters(branch).optJSONArray("operations")
                    : ensureParameters(branch).put("operations", new JSONArray()).getJSONArray("operations");
        }
        // trycatch branches are plain arrays directly under parameters, defaulting to tryBranch.
        if ("trycatch".equals(operationType)) {
            if (branchKey.isEmpty()) {
                branchKey = "tryBranch";
            }
            if (!"tryBranch".equals(branchKey) && !"catchBranch".equals(branchKey) && !"finallyBranch".equals(branchKey)) {
                throw new IllegalArgumentException("trycatch branchKey must be tryBranch, catchBranch, or finallyBranch.");
            }
            JSONArray branch = parameters.optJSONArray(branchKey);
            if (branch == null) {
                branch = new JSONArray();
                parameters.put(branchKey, branch);
            }
            return branch;
        }
        // Every other operation type keeps its children in parameters.operations and ignores the
        // branch key.
        JSONArray operations = parameters.optJSONArray("operations");
        if (operations == null) {
            operations = new JSONArray();
            parameters.put("operations", operations);
        }
        return operations;
    }

    /**
     * Checks only dirty files; a changed digest on disk adds a SOURCE_DIGEST_CONFLICT error, which
     * isBlockingSaveIssue always treats as blocking.
     */
    private void validateDirtyDigests(JSONArray issues) {
        if (dirtyApplication) {
            Path appFile = applicationRoot.resolve("app.json");
            String currentDigest = sourceDigest(appFile);
            if (!applicationBaseDigest.equals(currentDigest)) {
                addIssue(issues, "ERROR", "SOURCE_DIGEST_CONFLICT", "application", "app.json",
                        "Application file changed on disk since edit session was created.");
            }
        }
        for (String templateId : dirtyTemplates) {
            TemplateDocument document = documents.get(templateId);
            if (document == null) {
                continue;
            }
            String currentDigest = sourceDigest(document.file);
            if (!document.baseDigest.equals(currentDigest)) {
                addIssue(issues, "ERROR", "SOURCE_DIGEST_CONFLICT", templateId, document.relativePath,
                        "Template file changed on disk since edit session was created.");
            }
        }
    }

    /**
     * total counts every entry, while entries that are not objects add to neither errors nor
     * warnings.
     */
    private JSONObject summarizeIssues(JSONArray issues) {
        int errors = 0;
        int warnings = 0;
        int blockingErrors = 0;
        for (int i = 0; i < issues.length(); ++i) {
            JSONObject issue = issues.optJSONObject(i);
            if (issue == null) {
                continue;
            }
            if ("ERROR".equals(issue.optString("severity"))) {
                errors++;
                if (isBlockingSaveIssue(issue)) {
                    blockingErrors++;
                }
            } else if ("WARNING".equals(issue.optString("severity"))) {
                warnings++;
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("total", issues.length());
        summary.put("errors", errors);
        summary.put("warnings", warnings);
        summary.put("blockingErrors", blockingErrors);
        return summary;
    }

    /**
     * Errors block saving only when they conflict with disk or belong to a file being saved: an
     * application: id while app.json is dirty, or a dirty template id. Errors in clean templates
     * do not block.
     */
    private boolean isBlockingSaveIssue(JSONObject issue) {
        if (!"ERROR".equals(issue.optString("severity"))) {
            return false;
        }
        if ("SOURCE_DIGEST_CONFLICT".equals(issue.optString("code"))) {
            return true;
        }
        if (dirtyApplication && issue.optString("templateId").startsWith("application:")) {
            return true;
        }
        return dirtyTemplates.contains(issue.optString("templateId"));
    }

    /**
     * Null template id and location become empty strings so readers can use optString without
     * checks.
     */
    private void addIssue(JSONArray issues, String severity, String code, String templateId, String location, String message) {
        JSONObject issue = new JSONObject();
        issue.put("severity", severity);
        issue.put("code", code);
        issue.put("templateId", templateId == null ? "" : templateId);
        issue.put("location", location == null ? "" : location);
        issue.put("message", message);
        issues.put(issue);
    }

    /**
     * Creates and attaches an empty parameters object when absent, so callers can write into the
     * returned object.
     */
    private JSONObject ensureParameters(JSONObject operation) {
        JSONObject parameters = operation.optJSONObject("parameters");
        if (parameters == null) {
            parameters = new JSONObject();
            operation.put("parameters", parameters);
        }
        return parameters;
    }

    private void ensureOperation(JSONObject operation) {
        if (operation == null || operation.optString("operationType", "").trim().isEmpty()) {
            throw new IllegalArgumentException("Operation must include operationType.");
        }
    }

    /**
     * Copies objects and arrays through their text form so stored values never share structure
     * with the patch; other values are returned as they are.
     */
    private Object deepCopy(Object value) {
        if (value instanceof JSONObject object) {
            return new JSONObject(object.toString());
        }
        if (value instanceof JSONArray array) {
            return new JSONArray(array.toString());
        }
        return value;
    }

    private boolean isEmptyObject(Object value) {
        return value instanceof JSONObject object && object.length() == 0;
    }

    /**
     * An id that is blank or not loaded throws IllegalArgumentException.
     */
    private TemplateDocument requireDocument(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            throw new IllegalArgumentException("templateId is required.");
        }
        TemplateDocument document = documents.get(templateId);
        if (document == null) {
            throw new IllegalArgumentException("Template is not loaded: " + templateId);
        }
        return document;
    }

    private void ensureActive() {
        if (discarded) {
            throw new IllegalStateException("Edit session was discarded.");
        }
    }

    /**
     * Reads the base state: analyzer snapshot first, then app.json, then each template the
     * snapshot lists.
     */
    private void load() {
        if (!Files.isDirectory(applicationRoot)) {
            throw new IllegalArgumentException("Application directory does not exist: " + applicationRoot);
        }
        baseSnapshot = analyzer.analyze(applicationRoot, localeTag);
        loadApplicationSource();
        JSONObject templateDocuments = baseSnapshot.optJSONObject("templateDocuments");
        if (templateDocuments == null) {
            return;
        }
        // Sorting the ids makes documents iterate in a stable order for temporary trees and rename
        // passes.
        List<String> templateIds = new ArrayList<>(templateDocuments.keySet());
        templateIds.sort(Comparator.naturalOrder());
        for (String templateId : templateIds) {
            JSONObject detail = templateDocuments.optJSONObject(templateId);
            if (detail == null) {
                continue;
            }
            String relativePath = detail.optString("relativeFilePath", "");
            Path file = applicationRoot.resolve(relativePath).normalize();
            // A relative path that normalizes outside the root, such as one with leading ..
            // segments, aborts loading.
            if (!file.startsWith(applicationRoot)) {
                throw new IllegalArgumentException("Template path escapes application root: " + relativePath);
            }
            try {
                String raw = Files.readString(file, StandardCharsets.UTF_8);
                JSONObject source = new JSONObject(raw);
                // The raw text is kept as baseText for rendering and clean temporary copies; the
                // digest comes from a second read of the file.
                documents.put(templateId, new TemplateDocument(templateId, relativePath, file, source, sourceDigest(file), raw));
                baseSources.put(templateId, new JSONObject(source.toString()));
            } catch (IOException | JSONException e) {
                throw new IllegalArgumentException("Failed to load template source: " + relativePath + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Restores working sources and the application from base copies and clears all change
     * tracking; undo calls it before replaying.
     */
    private void resetWorkingStateFromBase() {
        for (TemplateDocument document : documents.values()) {
            JSONObject source = baseSources.get(document.templateId);
            if (source != null) {
                document.source = new JSONObject(source.toString());
            }
        }
        if (baseApplicationSource != null) {
            applicationSource = new JSONObject(
                    baseApplicationSource.toString());
        }
        dirtyTemplates.clear();
        dirtyApplication = false;
        patchHistory.clear();
        pathRemapping.clear();
        lastValidation = null;
    }

    /**
     * Tries an atomic replace first and falls back to a plain replace, logging a warning, where
     * the file system cannot do atomic moves.
     */
    private void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Logger.getLogger("TemplateEditSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Rebuilds the array without the source, then inserts the moving object at an index shifted
     * down by one when the source came before the target.
     */
    private void moveInsideSameArray(OperationLocation source, OperationLocation target, String position, JSONObject moving) {
        int adjustedTargetIndex = target.index;
        if (source.index < target.index) {
            adjustedTargetIndex--;
        }
        int insertIndex;
        if ("before".equals(position)) {
            // Moving B after D in [A,B,C,D]: source 1, target 3, adjusted 2, insert 3; the
            // three-item list without B takes B at the end, giving [A,C,D,B].
            insertIndex = adjustedTargetIndex;
        } else if ("after".equals(position) || position == null || position.trim().isEmpty()) {
            insertIndex = adjustedTargetIndex + 1;
        } else {
            throw new IllegalArgumentException("position must be before or after for moveOperation.");
        }
        JSONArray withoutSource = new JSONArray();
        for (int i = 0; i < source.array.length(); ++i) {
            if (i != source.index) {
                withoutSource.put(source.array.opt(i));
            }
        }
        // Clamped to the shortened array so an out-of-range index appends.
        insertIndex = Math.max(0, Math.min(insertIndex, withoutSource.length()));
        JSONArray updated = new JSONArray();
        for (int i = 0; i < withoutSource.length(); ++i) {
            if (i == insertIndex) {
                updated.put(moving);
            }
            updated.put(withoutSource.opt(i));
        }
        if (insertIndex >= withoutSource.length()) {
            updated.put(moving);
        }
        // The rebuilt array replaces the old one under its owner key, so source.array no longer
        // matches the stored array afterwards.
        source.owner.put(source.key, updated);
    }

    /**
     * Later entries overwrite earlier ones for the same old path; insertedPath is kept under the
     * $lastInsertedPath key.
     */
    private void mergePathRemapping(JSONObject patchPathRemapping) {
        if (patchPathRemapping == null) {
            return;
        }
        JSONObject oldToNew = patchPathRemapping.optJSONObject("oldToNew");
        if (oldToNew != null) {
            for (String oldPath : oldToNew.keySet()) {
                pathRemapping.put(oldPath, oldToNew.opt(oldPath));
            }
        }
        if (patchPathRemapping.has("insertedPath")) {
            pathRemapping.put("$lastInsertedPath", patchPathRemapping.opt("insertedPath"));
        }
    }

    /**
     * Records each operation's path before and after the edit by object identity, so every moved,
     * shifted or removed operation gets an entry, including those nested in branches.
     */
    private JSONObject withCompleteRemapping(
            TemplateDocument document,
            Function<TemplateDocument, JSONObject> edit
    ) {
        // The edit keeps existing operation objects when it rebuilds arrays, which is what lets
        // identity match them afterwards; inserted copies are new objects and appear only in
        // after.
        var before = operationPaths(document.source);
        JSONObject applied = edit.apply(document);
        var after = operationPaths(document.source);
        JSONObject oldToNew = new JSONObject();
        for (var entry : before.entrySet()) {
            String now = after.get(entry.getKey());
            // An operation missing after the edit maps to JSON null, and unchanged paths are left
            // out.
            if (now == null) {
                oldToNew.put(entry.getValue(), JSONObject.NULL);
            } else if (!now.equals(entry.getValue())) {
                oldToNew.put(entry.getValue(), now);
            }
        }
        JSONObject remapping = applied.optJSONObject("pathRemapping");
        if (remapping == null) {
            remapping = new JSONObject();
        }
        // The identity-based map replaces any oldToNew the edit computed, while the edit's
        // insertedPath stays.
        remapping.put("oldToNew", oldToNew);
        applied.put("pathRemapping", remapping);
        return applied;
    }

    /**
     * Identity keys keep two operations with equal content apart.
     */
    private static IdentityHashMap<JSONObject, String> operationPaths(
            JSONObject template
    ) {
        IdentityHashMap<JSONObject, String> paths =
                new IdentityHashMap<>();
        collectOperationPaths(
                template.optJSONArray("operations"), "operations", paths);
        return paths;
    }

    /**
     * Entries without operationType are skipped but still use up their index, so recorded paths
     * match what OperationPathLocator reads.
     */
    private static void collectOperationPaths(
            JSONArray operations,
            String prefix,
            IdentityHashMap<JSONObject, String> paths
    ) {
        if (operations == null) {
            return;
        }
        for (int i = 0; i < operations.length(); ++i) {
            Object item = operations.opt(i);
            if (item instanceof JSONObject operation
                    && operation.has("operationType")) {
                String path = prefix + "[" + i + "]";
                paths.put(operation, path);
                collectChildPaths(operation, path, paths);
            }
        }
    }

    /**
     * Walks every parameters value: arrays as operation lists, and objects with an operationType
     * as single children.
     */
    private static void collectChildPaths(
            JSONObject operation,
            String path,
            IdentityHashMap<JSONObject, String> paths
    ) {
        JSONObject parameters = operation.optJSONObject("parameters");
        if (parameters == null) {
            return;
        }
        for (String key : parameters.keySet()) {
            Object value = parameters.opt(key);
            String childPrefix = path + ".parameters." + key;
            if (value instanceof JSONArray children) {
                collectOperationPaths(children, childPrefix, paths);
            } else if (value instanceof JSONObject child
                    && child.has("operationType")) {
                // A single child is recorded at index 0, matching how OperationPathLocator treats
                // an indexed segment that names an object.
                paths.put(child, childPrefix + "[0]");
                collectChildPaths(child, childPrefix + "[0]", paths);
            }
        }
    }

    /**
     * Insert after operations[1] in a list of 4: insertIndex is 2, operations[2] maps to
     * operations[3], operations[3] to operations[4], and insertedPath is operations[2].
     */
    private JSONObject insertionPathRemapping(OperationLocation target, String targetPath, String position) {
        String prefix = operationArrayPath(targetPath);
        int insertIndex = "before".equals(position) ? target.index : target.index + 1;
        JSONObject oldToNew = new JSONObject();
        if (target.array != null) {
            for (int i = insertIndex; i < target.array.length(); ++i) {
                oldToNew.put(pathAt(prefix, i), pathAt(prefix, i + 1));
            }
        }
        return new JSONObject().put("insertedPath", pathAt(prefix, insertIndex)).put("oldToNew", oldToNew);
    }

    /**
     * Deleting operations[1] from a list of 4 maps operations[1] to null, operations[2] to
     * operations[1] and operations[3] to operations[2].
     */
    private JSONObject deletionPathRemapping(OperationLocation location, String operationPath) {
        JSONObject oldToNew = new JSONObject();
        oldToNew.put(operationPath, JSONObject.NULL);
        if (location.array != null) {
            String prefix = operationArrayPath(operationPath);
            for (int i = location.index + 1; i < location.array.length(); ++i) {
                oldToNew.put(pathAt(prefix, i), pathAt(prefix, i - 1));
            }
        }
        return new JSONObject().put("oldToNew", oldToNew);
    }

    /**
     * Only the moved operation's own path is recorded; withCompleteRemapping later fills in the
     * shifted neighbours.
     */
    private JSONObject movePathRemapping(
            OperationLocation source,
            OperationLocation target,
            String operationPath,
            String targetPath,
            String position,
            JSONObject payload
    ) {
        JSONObject oldToNew = new JSONObject();
        String destinationPath;
        if ("inside".equals(position)) {
            String branchKey = payload == null ? "" : payload.optString("branchKey", "");
            destinationPath = childPath(target.operation, targetPath, branchKey, childArraySize(target.operation, branchKey));
        } else {
            String targetPrefix = operationArrayPath(targetPath);
            int destinationIndex;
            // Same array, source 1, target 3: the target index adjusts to 2, so after gives index
            // 3 and before gives index 2, matching moveInsideSameArray.
            if (source.array == target.array) {
                int adjustedTargetIndex = target.index;
                if (source.index < target.index) {
                    adjustedTargetIndex--;
                }
                destinationIndex = "before".equals(position) ? adjustedTargetIndex : adjustedTargetIndex + 1;
            } else {
                destinationIndex = "before".equals(position) ? target.index : target.index + 1;
            }
            destinationPath = pathAt(targetPrefix, destinationIndex);
        }
        oldToNew.put(operationPath, destinationPath);
        return new JSONObject().put("oldToNew", oldToNew);
    }

    /**
     * Calls ensureChildArray, so measuring a branch creates it when missing.
     */
    private int childArraySize(JSONObject operation, String requestedBranchKey) {
        return ensureChildArray(operation, requestedBranchKey).length();
    }

    /**
     * An ifelse path goes through the branch container: operations[0] with ifBranch and index 1
     * gives operations[0].parameters.ifBranch[0].parameters.operations[1].
     */
    private String childPath(JSONObject operation, String targetPath, String requestedBranchKey, int childIndex) {
        String operationType = operation.optString("operationType", "");
        String branchKey = normalizeBranchKey(operationType, requestedBranchKey);
        if ("ifelse".equals(operationType)) {
            return targetPath + ".parameters." + branchKey + "[0].parameters.operations[" + childIndex + "]";
        }
        return targetPath + ".parameters." + branchKey + "[" + childIndex + "]";
    }

    /**
     * Fills in the same default branches as ensureChildArray and, like it, ignores the branch key
     * outside ifelse and trycatch, so computed paths match where children are put.
     */
    private String normalizeBranchKey(String operationType, String requestedBranchKey) {
        String branchKey = requestedBranchKey == null ? "" : requestedBranchKey.trim();
        if (!branchKey.isEmpty() && Set.of("ifelse", "trycatch").contains(operationType)) {
            return branchKey;
        }
        if ("ifelse".equals(operationType)) {
            return "ifBranch";
        }
        if ("trycatch".equals(operationType)) {
            return "tryBranch";
        }
        return "operations";
    }

    /**
     * Cuts the path at its last bracket: operations[1].parameters.tryBranch[2] gives
     * operations[1].parameters.tryBranch. A path with no bracket or one starting with a bracket
     * throws.
     */
    private String operationArrayPath(String operationPath) {
        int start = operationPath.lastIndexOf('[');
        if (start <= 0) {
            throw new IllegalArgumentException("Operation path does not contain an array index: " + operationPath);
        }
        return operationPath.substring(0, start);
    }

    /**
     * Negative indices are clamped to 0.
     */
    private String pathAt(String arrayPath, int index) {
        return arrayPath + "[" + Math.max(0, index) + "]";
    }

    /**
     * A clean application is written from its original text so the temporary copy matches disk; a
     * dirty one is rendered. Without a source the disk file is copied if present.
     */
    private void copyApplicationFile(Path tempRoot) throws IOException {
        Path source = applicationRoot.resolve("app.json");
        Path target = tempRoot.resolve("app.json");
        if (applicationSource != null) {
            Files.writeString(target,
                    !dirtyApplication && applicationBaseText != null
                            ? applicationBaseText
                            : renderApplication(),
                    StandardCharsets.UTF_8);
        } else if (Files.exists(source)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Succeeds only if the analyzer accepts the rendered tree; any RuntimeException it throws
     * becomes an IllegalStateException for save.
     */
    private void validateTemporarySnapshot() throws IOException {
        Path tempRoot = null;
        try {
            tempRoot = writeTemporaryApplicationSnapshot("soltenix-edit-save-");
            analyzer.analyze(tempRoot, localeTag);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Failed to validate temporary edit snapshot: " + e.getMessage(), e);
        } finally {
            deleteRecursively(tempRoot);
        }
    }

    /**
     * Lint failures are not thrown; they become a single EDIT_LINT_FAILED error in a report with
     * ok false.
     */
    private JSONObject lintWorkingSnapshot() {
        Path tempRoot = null;
        try {
            tempRoot = writeTemporaryApplicationSnapshot("soltenix-edit-lint-");
            return editReport(lintService.lintApplication(
                    tempRoot, "all", applicationRoot.getParent()));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("TemplateEditSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            JSONArray issues = new JSONArray();
            // The empty template id means isBlockingSaveIssue counts this error as blocking only
            // through neither of its id rules.
            addIssue(issues, "ERROR", "EDIT_LINT_FAILED", "", applicationRoot.toString(), "Failed to lint edit snapshot: " + e.getMessage());
            JSONObject result = new JSONObject();
            result.put("kind", "edit-session");
            result.put("path", applicationRoot.toString());
            result.put("issues", issues);
            result.put("summary", summarizeIssues(issues));
            result.put("ok", false);
            return result;
        } finally {
            deleteRecursively(tempRoot);
        }
    }

    /**
     * Mutates and returns the report, pointing its path at the real root instead of the temporary
     * one.
     */
    private JSONObject editReport(JSONObject report) {
        return report
                .put("path", applicationRoot.toString())
                .put("kind", "edit-session");
    }

    /**
     * Writes app.json and every loaded template, not just dirty ones, so the analyzer sees a whole
     * application; the caller owns deleting the directory.
     */
    private Path writeTemporaryApplicationSnapshot(String prefix) throws IOException {
        Path tempRoot = Files.createTempDirectory(prefix);
        copyApplicationFile(tempRoot);
        for (TemplateDocument document : documents.values()) {
            Path target = tempRoot.resolve(document.relativePath).normalize();
            // Repeats the containment check of load against the temporary root before writing.
            if (!target.startsWith(tempRoot)) {
                throw new IllegalStateException("Template path escapes temporary snapshot root: " + document.relativePath);
            }
            Files.createDirectories(target.getParent());
            // Clean templates keep their original text, so only edited files differ from disk.
            String text = !dirtyTemplates.contains(document.templateId)
                    && document.baseText != null
                    ? document.baseText
                    : render(document);
            Files.writeString(target, text, StandardCharsets.UTF_8);
        }
        return tempRoot;
    }

    /**
     * A missing app.json starts the session with empty application objects and an empty digest,
     * leaving applicationBaseText null.
     */
    private void loadApplicationSource() {
        Path appJson = applicationRoot.resolve("app.json");
        if (!Files.exists(appJson)) {
            applicationSource = new JSONObject();
            baseApplicationSource = new JSONObject();
            applicationBaseDigest = "";
            return;
        }
        try {
            String raw = Files.readString(appJson, StandardCharsets.UTF_8);
            applicationSource = new JSONObject(raw);
            baseApplicationSource = new JSONObject(applicationSource.toString());
            applicationBaseDigest = sourceDigest(appJson);
            applicationBaseText = raw;
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Failed to load app.json source: " + e.getMessage(), e);
        }
    }

    /**
     * Renders the working source with the original text as the second argument to
     * JsonSourceWriter.write.
     */
    private String render(TemplateDocument document) {
        return JsonSourceWriter.write(document.source, document.baseText);
    }

    private String renderApplication() {
        return JsonSourceWriter.write(
                ensureApplicationSource(), applicationBaseText);
    }

    /**
     * Creates an empty application object on first use so edits always have a target.
     */
    private JSONObject ensureApplicationSource() {
        if (applicationSource == null) {
            applicationSource = new JSONObject();
        }
        return applicationSource;
    }

    private boolean isDirty() {
        return dirtyApplication || !dirtyTemplates.isEmpty();
    }

    /**
     * Reverse path order deletes children before their parent directories; failures are logged at
     * FINE and ignored.
     */
    private void deleteRecursively(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    Logger.getLogger("TemplateEditSession")
                            .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
                }
            });
        } catch (IOException ignored) {
            Logger.getLogger("TemplateEditSession")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
        }
    }

    /**
     * An unreadable or missing file digests to an empty string, which is logged instead of thrown.
     */
    private String sourceDigest(Path path) {
        try {
            return digest(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger("TemplateEditSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return "";
        }
    }

    /**
     * Hex-encodes the SHA-256 hash of the UTF-8 text, two lowercase digits per byte, giving 64
     * characters.
     */
    private String digest(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger("TemplateEditSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return "";
        }
    }

    /**
     * Sorting gives deterministic output order over the unordered dirty set.
     */
    private List<String> sortedTemplateIds(Set<String> templateIds) {
        List<String> list = new ArrayList<>(templateIds);
        list.sort(Comparator.naturalOrder());
        return list;
    }

    /**
     * Returns the first argument trimmed if it has content, else the second trimmed, or empty for
     * null.
     */
    private String firstNonEmpty(String first, String second) {
        if (first != null && !first.trim().isEmpty()) {
            return first.trim();
        }
        return second == null ? "" : second.trim();
    }

    /**
     * Per-template state: a fixed identity and location, a working source that patches mutate, and
     * a base digest and text that save refreshes.
     */
    private static final class TemplateDocument {
        private final String templateId;
        private final String relativePath;
        private final Path file;
        /**
         * Replaced wholesale by declaration edits and undo resets, not only mutated in place.
         */
        private JSONObject source;
        private String baseDigest;
        private String baseText;

        TemplateDocument(
                String templateId, String relativePath, Path file, JSONObject source,
                String baseDigest, String baseText
        ) {
            this.templateId = templateId;
            this.relativePath = relativePath;
            this.file = file;
            this.source = source;
            this.baseDigest = baseDigest;
            this.baseText = baseText;
        }
    }

    /**
     * Resolves a dotted operation path against a template and returns the deepest indexed
     * operation found.
     */
    private static final class OperationPathLocator {
        private static OperationLocation locate(JSONObject template, String operationPath) {
            if (operationPath == null || operationPath.trim().isEmpty()) {
                throw new IllegalArgumentException("operationPath is required.");
            }
            Object current = template;
            OperationLocation last = null;
            // operations[2].parameters.ifBranch[0].parameters.operations[1] splits into five
            // segments: an array index, parameters, a single branch object at [0], parameters
            // again, then an array index.
            String[] segments = operationPath.split("\\.");
            for (String segment : segments) {
                // Empty segments, as from a doubled dot, are skipped.
                if (segment.isEmpty()) {
                    continue;
                }
                if ("parameters".equals(segment)) {
                    if (!(current instanceof JSONObject object)) {
                        throw new IllegalArgumentException("Invalid operation path before parameters: " + operationPath);
                    }
                    current = object.optJSONObject("parameters");
                    if (current == null) {
                        throw new IllegalArgumentException("parameters object is missing in path: " + operationPath);
                    }
                    continue;
                }
                IndexedSegment indexed = IndexedSegment.parse(segment);
                if (!(current instanceof JSONObject object)) {
                    throw new IllegalArgumentException("Invalid operation path segment: " + segment);
                }
                Object value = object.opt(indexed.name);
                // A segment without brackets just steps into that key and leaves last unchanged.
                if (indexed.index < 0) {
                    current = value;
                    continue;
                }
                if (value instanceof JSONArray array) {
                    if (indexed.index < 0 || indexed.index >= array.length()) {
                        throw new IllegalArgumentException("Operation index is out of range: " + segment);
                    }
                    JSONObject operation = array.optJSONObject(indexed.index);
                    if (operation == null) {
                        throw new IllegalArgumentException("Operation path does not point to an operation object: " + segment);
                    }
                    last = OperationLocation.array(object, indexed.name, array, indexed.index, operation);
                    current = operation;
                } else if (value instanceof JSONObject operation && indexed.index == 0) {
                    last = OperationLocation.singleton(object, indexed.name, operation);
                    current = operation;
                } else {
                    throw new IllegalArgumentException("Operation path segment is not an operation array: " + segment);
                }
            }
            // A path with no indexed segment, such as parameters alone, points at no operation and
            // throws.
            if (last == null) {
                throw new IllegalArgumentException("operationPath does not point to an operation: " + operationPath);
            }
            return last;
        }
    }

    /**
     * Where an operation sits: the owner object and key holding it, and for list members the array
     * and index. A singleton branch has a null array and index 0.
     */
    private static final class OperationLocation {
        private final JSONObject owner;
        private final String key;
        private final JSONArray array;
        private final int index;
        private JSONObject operation;

        private OperationLocation(JSONObject owner, String key, JSONArray array, int index, JSONObject operation) {
            this.owner = owner;
            this.key = key;
            this.array = array;
            this.index = index;
            this.operation = operation;
        }

        static OperationLocation array(JSONObject owner, String key, JSONArray array, int index, JSONObject operation) {
            return new OperationLocation(owner, key, array, index, operation);
        }

        static OperationLocation singleton(JSONObject owner, String key, JSONObject operation) {
            return new OperationLocation(owner, key, null, 0, operation);
        }

        /**
         * Stores a copy in the same slot and updates operation to point at it.
         */
        void replace(JSONObject replacement) {
            JSONObject copy = new JSONObject(replacement.toString());
            if (array != null) {
                array.put(index, copy);
            } else {
                owner.put(key, copy);
            }
            operation = copy;
        }

        /**
         * Rebuilds the array with the sibling itself at index for before, or index plus one for
         * after or a blank position, and stores it under the owner key.
         */
        JSONObject insertSibling(String position, JSONObject sibling) {
            if (array == null) {
                throw new IllegalArgumentException("Cannot insert beside a singleton branch operation.");
            }
            int insertIndex;
            if ("before".equals(position)) {
                insertIndex = index;
            } else if ("after".equals(position) || position == null || position.trim().isEmpty()) {
                insertIndex = index + 1;
            } else {
                throw new IllegalArgumentException("position must be before, after, or inside.");
            }
            JSONArray updated = new JSONArray();
            for (int i = 0; i < array.length(); ++i) {
                if (i == insertIndex) {
                    updated.put(sibling);
                }
                updated.put(array.opt(i));
            }
            // An insert index equal to the length, as after the last item, appends the sibling.
            if (insertIndex >= array.length()) {
                updated.put(sibling);
            }
            // The rebuilt array replaces the stored one, so this location's array and index refer
            // to the old array afterwards.
            owner.put(key, updated);
            return sibling;
        }

        /**
         * A singleton branch is removed by deleting its key; a list member by storing a rebuilt
         * array without it.
         */
        void delete() {
            if (array == null) {
                owner.remove(key);
                return;
            }
            JSONArray updated = new JSONArray();
            for (int i = 0; i < array.length(); ++i) {
                if (i != index) {
                    updated.put(array.opt(i));
                }
            }
            owner.put(key, updated);
        }
    }

    /**
     * One path segment split into a name and an optional index, with -1 meaning no brackets.
     */
    private static final class IndexedSegment {
        private final String name;
        private final int index;

        private IndexedSegment(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * ifBranch[0] parses to name ifBranch and index 0; text between the brackets that is not
         * an integer throws NumberFormatException.
         */
        static IndexedSegment parse(String segment) {
            int bracket = segment.indexOf('[');
            if (bracket < 0) {
                return new IndexedSegment(segment, -1);
            }
            int end = segment.indexOf(']', bracket);
            if (end < 0) {
                throw new IllegalArgumentException("Invalid operation path segment: " + segment);
            }
            String name = segment.substring(0, bracket);
            int index = Integer.parseInt(segment.substring(bracket + 1, end));
            return new IndexedSegment(name, index);
        }
    }
}
