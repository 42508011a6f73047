/*
 * Builds a JSON analysis of an application folder for the workbench: it reads the app.json
 * descriptor, loads the main template and every JSON file under templates, and turns each
 * template's operation list into a tree of nodes. Along the way it checks operation types and
 * required parameters, records each template.execute call as a graph edge between templates, and
 * counts calls into and out of each template. The counts then sort each template into a role:
 * entry, orphan, shared-helper, helper or workflow. Problems found are collected as issues and
 * merged into the lint report.
 */
package soltenix.workbench.core;

import soltenix.core.loader.JsonApplicationLoader;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.loader.TemplateSourcePreprocessor;
import soltenix.core.model.Template;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.model.Application;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.operation.OperationParameterSchema;
import soltenix.interfaces.model.operation.OperationTypeSchema;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.lint.LintReport;
import soltenix.workbench.core.lint.TemplateLintService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless between calls apart from its helpers; each analyze call builds a fresh
 * AnalysisContext, so issues, edges and counts never carry over from one analysis to the next.
 */
public final class WorkbenchApplicationAnalyzer {

    private final JsonApplicationLoader applicationLoader;
    private final OperationTypeRegistry operationTypeRegistry;
    private final OperationSummaryFormatter summaryFormatter;
    private final TemplateLintService lintService;

    public WorkbenchApplicationAnalyzer() {
        this.applicationLoader = new JsonApplicationLoader();
        // The operation type registry is obtained through getInstance and serves both schema
        // checks and localized display names.
        this.operationTypeRegistry = OperationTypeRegistry.getInstance();
        this.summaryFormatter = new OperationSummaryFormatter();
        this.lintService = new TemplateLintService();
    }

    /**
     * Runs the template lint over the same directory first, then passes its report to the
     * three-argument form so both results end up in one JSON object.
     */
    public JSONObject analyze(Path applicationDir, String localeTag) {
        return analyze(applicationDir, localeTag, lintService.lintApplicationReport(applicationDir));
    }

    /**
     * The context must run analyze before toJson, because toJson only serializes what the load,
     * relation and role phases have already filled in.
     */
    public JSONObject analyze(Path applicationDir, String localeTag, LintReport lintReport) {
        AnalysisContext context = new AnalysisContext(applicationDir, normalizeLocale(localeTag));
        context.analyze();
        return context.toJson(lintReport);
    }

    /**
     * The resolved tag is used for schema lookup, display names and summary text, so every
     * localized string in one result shares one locale.
     */
    private String normalizeLocale(String locale) {
        return LocaleResolver.resolve(locale);
    }

    /**
     * Holds all mutable state of one analysis run; the phases in analyze fill the fields in a
     * fixed order, and later phases read what earlier ones wrote.
     */
    private final class AnalysisContext {
        private final Path applicationDir;
        private final String localeTag;
        /**
         * Keyed by template id; a LinkedHashMap keeps the load order, so the main template, which
         * is loaded first, stays first here too.
         */
        private final Map<String, TemplateDocument> templates;
        /**
         * The one issue list for the whole run; the same array is later placed under both
         * graph.issues and validation.analysisIssues.
         */
        private final JSONArray issues;
        private final JSONArray edges;
        /**
         * Counts are per call site rather than per distinct caller, and they are keyed by the
         * target id even when that template was never loaded.
         */
        private final Map<String, Integer> incomingCounts;
        private final Map<String, Integer> outgoingCounts;
        private final Set<String> templatesWithControlFlow;

        private Application application;
        private String applicationId;
        private String applicationName;
        /**
         * Stays "__main__" unless app.json parses, so a missing or broken descriptor makes the
         * loader look for __main__.json.
         */
        private String mainTemplateId;

        AnalysisContext(Path applicationDir, String localeTag) {
            this.applicationDir = applicationDir;
            this.localeTag = localeTag;
            this.templates = new LinkedHashMap<>();
            this.issues = new JSONArray();
            this.edges = new JSONArray();
            this.incomingCounts = new HashMap<>();
            this.outgoingCounts = new HashMap<>();
            this.templatesWithControlFlow = new HashSet<>();
            this.applicationId = "";
            this.applicationName = "";
            this.mainTemplateId = "__main__";
        }

        /**
         * A null or non-directory path records a single error and stops, leaving templates empty;
         * toJson still works on that empty state.
         */
        void analyze() {
            if (applicationDir == null) {
                addIssue("ERROR", "APPLICATION_PATH_MISSING", "", "", "Application path is required.");
                return;
            }
            if (!Files.isDirectory(applicationDir)) {
                addIssue("ERROR", "APPLICATION_DIRECTORY_NOT_FOUND", "", "", "Application directory does not exist: " + applicationDir);
                return;
            }

            // The order matters: loadApplication sets mainTemplateId before loadTemplates uses it,
            // and every template must be loaded before the relation phase, so that
            // template.execute targets that appear later in load order still resolve.
            loadApplication();
            loadTemplates();
            analyzeRelationsAndOperations();
            validateMainTemplate();
            classifyRoles();
        }

        /**
         * The lint report's JSON is extended in place with the analysis issues and their summary,
         * so callers get one validation object.
         */
        JSONObject toJson(LintReport lintReport) {
            JSONObject root = new JSONObject();
            root.put("application", applicationJson());
            root.put("templates", templateSummariesJson());
            root.put("templateDocuments", templateDocumentsJson());
            root.put("graph", graphJson());
            // JSONObject.put returns the same object, which lets the two extra keys be chained
            // onto the lint report's JSON.
            root.put("validation", lintReport.toJson()
                    .put("analysisIssues", issues)
                    .put("analysisSummary", issueSummaryJson()));
            return root;
        }

        /**
         * On a missing or unreadable app.json, the id and name fall back to the folder name; for a
         * path with no file name, such as a root, they fall back to an empty string.
         */
        private void loadApplication() {
            Path appJson = applicationDir.resolve("app.json");
            if (!Files.exists(appJson)) {
                addIssue("ERROR", "APPLICATION_JSON_MISSING", "", "app.json", "app.json is missing.");
                this.applicationId = applicationDir.getFileName() == null ? "" : applicationDir.getFileName().toString();
                this.applicationName = applicationId;
                return;
            }

            try {
                String json = Files.readString(appJson, StandardCharsets.UTF_8);
                // Description, version, tags and variables are read later from this object, so it
                // stays null whenever parsing fails.
                application = applicationLoader.deserialize(json);
                applicationId = application.getApplicationId();
                applicationName = application.getApplicationName();
                mainTemplateId = application.getMainTemplateId();
            } catch (Exception e) {
                Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                // Any failure during deserialization or in the getters lands here, and the
                // directory-name fallback then overwrites any id or name already assigned.
                addIssue("ERROR", "APPLICATION_PARSE_FAILED", "", "app.json", "Failed to parse app.json: " + e.getMessage());
                this.applicationId = applicationDir.getFileName() == null ? "" : applicationDir.getFileName().toString();
                this.applicationName = applicationId;
            }
        }

        /**
         * Collects the files before parsing any of them: the main template first, then the
         * templates tree, so the main file always claims its id before any other file does.
         */
        private void loadTemplates() {
            List<Path> templateFiles = new ArrayList<>();
            // The main template sits at the application root as mainTemplateId plus .json, for
            // example __main__.json when app.json is absent.
            Path mainTemplate = applicationDir.resolve(mainTemplateId + ".json");
            if (Files.exists(mainTemplate)) {
                templateFiles.add(mainTemplate);
            }

            Path templatesDir = applicationDir.resolve("templates");
            if (Files.isDirectory(templatesDir)) {
                // Files.walk descends into subfolders, and the stream must be closed to release
                // directory handles, hence the try-with-resources.
                try (Stream<Path> paths = Files.walk(templatesDir)) {
                    // Sorting by the application-relative path with forward slashes gives the same
                    // load order on every platform; for example, templates/a/x.json comes before
                    // templates/b.json.
                    paths
                            .filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().endsWith(".json"))
                            .sorted(Comparator.comparing(this::relativePath))
                            .forEach(templateFiles::add);
                } catch (IOException e) {
                    Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                    addIssue("ERROR", "TEMPLATE_SCAN_FAILED", "", "templates", "Failed to scan templates: " + e.getMessage());
                }
            }

            // This only checks that the file exists; validateMainTemplate separately checks that a
            // template with the main id was actually loaded, so a missing file produces both
            // errors.
            if (!Files.exists(mainTemplate)) {
                addIssue("ERROR", "MAIN_TEMPLATE_MISSING", mainTemplateId, relativePath(mainTemplate),
                        "Main template file is missing.");
            }

            // Tracks ids across files so a second file with the same id is reported; that later
            // file's document then replaces the first in the map, while the key keeps its original
            // position.
            Set<String> seenTemplateIds = new HashSet<>();
            for (Path templateFile : templateFiles) {
                loadTemplateFile(templateFile, seenTemplateIds);
            }
        }

        /**
         * A file that fails at any step is skipped entirely and reported with an empty template
         * id, since its id could not be read.
         */
        private void loadTemplateFile(Path file, Set<String> seenTemplateIds) {
            String relativeFilePath = relativePath(file);
            try {
                String templateJson = Files.readString(file, StandardCharsets.UTF_8);
                // The text is parsed twice: this preprocessed raw object supplies the operation
                // trees, while the typed Template below supplies the id, name, parameters and
                // variables.
                JSONObject rawSource = TemplateSourcePreprocessor.preprocess(new JSONObject(templateJson));
                Template template = JsonTemplateLoader.deserialize(templateJson);
                String templateId = template.getTemplateId();
                if (seenTemplateIds.contains(templateId)) {
                    addIssue("ERROR", "DUPLICATE_TEMPLATE_ID", templateId, relativeFilePath,
                            "Duplicate template id: " + templateId);
                }
                seenTemplateIds.add(templateId);
                // Operations, counts, control-flow flag and role stay at their defaults until the
                // relation and role phases fill them in.
                templates.put(templateId, new TemplateDocument(template, rawSource, file, relativeFilePath));
            } catch (Exception e) {
                Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                addIssue("ERROR", "TEMPLATE_PARSE_FAILED", "", relativeFilePath,
                        "Failed to parse template: " + e.getMessage());
            }
        }

        /**
         * Runs only after every template is loaded, because addTemplateEdge checks targets against
         * the full map.
         */
        private void analyzeRelationsAndOperations() {
            for (TemplateDocument document : templates.values()) {
                JSONArray operations = document.source.optJSONArray("operations");
                // Top-level operations have depth 0 and no parent or branch; their paths read
                // operations[0], operations[1], and so on.
                document.operations = buildOperations(document, operations, "operations", 0, null, null, null);
            }
        }

        /**
         * Builds one node per JSON object in the array, recursing into branches through
         * buildOperationNode; entries that are not objects are skipped, while an object without
         * operationType still becomes a node and is flagged by validateOperation.
         */
        private JSONArray buildOperations(TemplateDocument document,
                                          JSONArray operations,
                                          String basePath,
                                          int depth,
                                          String parentPath,
                                          String branchKey,
                                          String branchLabel) {
            // A null array, for example when a template has no operations key, yields an empty
            // array rather than null, so callers can always put the result.
            JSONArray result = new JSONArray();
            if (operations == null) {
                return result;
            }

            for (int i = 0; i < operations.length(); i++) {
                Object item = operations.opt(i);
                if (!(item instanceof JSONObject operation)) {
                    continue;
                }

                // The path uses the raw zero-based array position, while index below is one-based;
                // for the third element both the path operations[2] and index 3 refer to the same
                // entry.
                String operationPath = basePath + "[" + i + "]";
                JSONObject node = buildOperationNode(document, operation, operationPath, depth, i + 1, parentPath, branchKey, branchLabel);
                result.put(node);
                // Nested nodes increment the same counter, so the count covers the whole tree; an
                // ifelse with two operations in one branch and one in the other adds 4.
                document.operationCount++;
            }
            return result;
        }

        /**
         * Validates the operation, builds its children first and then the node itself, so nested
         * template.execute edges and issues are recorded before those of the parent.
         */
        private JSONObject buildOperationNode(TemplateDocument document,
                                              JSONObject operation,
                                              String operationPath,
                                              int depth,
                                              int index,
                                              String parentPath,
                                              String branchKey,
                                              String branchLabel) {
            String type = operation.optString("operationType", "");
            JSONObject parameters = operation.optJSONObject("parameters");
            // A missing parameters object is treated as empty, so the required-parameter check
            // reports each required name instead of failing.
            if (parameters == null) {
                parameters = new JSONObject();
            }

            // Issues from validation never stop node building; unknown or malformed operations
            // still appear in the tree along with their children.
            validateOperation(document, type, parameters, operationPath);
            // Marks the template when any operation at any depth is a loop, branch, try or
            // container; classifyRoles uses this flag to keep such templates out of the helper
            // role.
            if (isControlFlow(type)) {
                document.hasControlFlow = true;
                templatesWithControlFlow.add(document.template.getTemplateId());
            }

            JSONArray children = collectChildren(document, parameters, operationPath, depth);
            // The structured, localized parts are preferred; the plain summarize call is the
            // fallback when those parts render to empty text.
            JSONArray summaryParts = summaryFormatter.summarizeParts(type, parameters, localeTag);
            String summary = summaryFormatter.plainText(summaryParts);
            if (summary.isEmpty()) {
                summary = summaryFormatter.summarize(type, parameters);
            }

            JSONObject node = new JSONObject();
            // The node id joins the template id and operation path, for example
            // main:operations[0].parameters.ifBranch[1], which is unique inside one analysis.
            node.put("id", document.template.getTemplateId() + ":" + operationPath);
            node.put("operationPath", operationPath);
            node.put("operationType", type);
            node.put("operationTypeName", operationTypeRegistry.getDisplayName(type, localeTag));
            if (operation.has("section")) {
                node.put("section", operation.get("section"));
            }
            node.put("description", operation.optString("description", ""));
            node.put("summary", summary);
            if (summaryParts.length() > 0) {
                node.put("summaryParts", summaryParts);
            }
            // An operation without an enabled key counts as enabled.
            node.put("enabled", !operation.has("enabled") || operation.optBoolean("enabled", true));
            node.put("depth", depth);
            node.put("index", index);
            // JSONObject.NULL keeps the key in the output as a JSON null, because putting a Java
            // null would drop the key from the object.
            node.put("parentPath", parentPath == null ? JSONObject.NULL : parentPath);
            node.put("branchKey", branchKey == null ? JSONObject.NULL : branchKey);
            node.put("branchLabel", branchLabel == null ? JSONObject.NULL : branchLabel);
            node.put("parameters", parameters);
            // Guards, errorHandling and sourceOperation are rebuilt from their text, which yields
            // independent copies that share nothing with the source tree.
            node.put("guards", operation.optJSONObject("guards") == null
                    ? JSONObject.NULL : new JSONObject(operation.optJSONObject("guards").toString()));
            node.put("errorHandling", operation.optJSONObject("errorHandling") == null
                    ? JSONObject.NULL : new JSONObject(operation.optJSONObject("errorHandling").toString()));
            node.put("reliabilitySummary", reliabilitySummary(operation));
            node.put("children", children);
            node.put("sourceOperation", new JSONObject(operation.toString()));
            node.put("sourceRef", sourceRef(document, operationPath));

            // Only template.execute operations add a graph edge; the target id is also copied onto
            // the node itself for direct lookup.
            if ("template.execute".equals(type)) {
                addTemplateEdge(document, operationPath, parameters);
                String targetTemplateId = stringParam(parameters, "templateId");
                node.put("targetTemplateId", targetTemplateId == null ? JSONObject.NULL : targetTemplateId);
            }

            return node;
        }

        /**
         * Flattens every nested operation list in the parameters into one children array; each
         * child carries its own branchKey and branchLabel, so the branches can still be told
         * apart.
         */
        private JSONArray collectChildren(TemplateDocument document,
                                          JSONObject parameters,
                                          String operationPath,
                                          int depth) {
            JSONArray children = new JSONArray();
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Unwrapping first lets a branch list sit inside a typed wrapper, such as {"type":
                // ..., "value": [ ... ]}, and still be found.
                Object value = unwrapParameterValue(parameters.opt(key));
                // An array counts as a branch only if at least one element is an object with
                // operationType; ordinary value lists such as strings or numbers are left as
                // parameters.
                if (value instanceof JSONArray array && containsOperation(array)) {
                    JSONArray branchChildren = buildOperations(document, array,
                            operationPath + ".parameters." + key,
                            depth + 1,
                            operationPath,
                            key,
                            branchLabel(key));
                    appendAll(children, branchChildren);
                } else if (value instanceof JSONObject object && object.has("operationType")) {
                    // A single operation object is wrapped in a one-element array, so its path
                    // still ends in [0], as in operations[0].parameters.body[0].
                    JSONArray singleOperation = new JSONArray();
                    singleOperation.put(value);
                    JSONArray branchChildren = buildOperations(document, singleOperation,
                            operationPath + ".parameters." + key,
                            depth + 1,
                            operationPath,
                            key,
                            branchLabel(key));
                    appendAll(children, branchChildren);
                }
            }
            return children;
        }

        /**
         * Derives counts of precondition and postcondition guards plus the error mode; for
         * example, errorHandling {"mode":"ignore","retryCount":-3} gives errorMode ignore,
         * retryCount 0 and ignoredErrors true.
         */
        private JSONObject reliabilitySummary(JSONObject operation) {
            JSONObject summary = new JSONObject();
            JSONObject guards = operation.optJSONObject("guards");
            int preconditions = countConditions(guards, "preconditions");
            int postconditions = countConditions(guards, "postconditions");
            summary.put("preconditions", preconditions);
            summary.put("postconditions", postconditions);
            summary.put("hasChecks", preconditions + postconditions > 0);

            JSONObject errorHandling = operation.optJSONObject("errorHandling");
            // Both a missing errorHandling object and a missing mode key default to propagate.
            String mode = errorHandling == null ? "propagate" : errorHandling.optString("mode", "propagate");
            // Negative retry counts are clamped to zero.
            int retryCount = errorHandling == null ? 0 : Math.max(0, errorHandling.optInt("retryCount", 0));
            summary.put("errorMode", mode);
            summary.put("retryCount", retryCount);
            summary.put("ignoredErrors", "ignore".equals(mode));
            return summary;
        }

        /**
         * Returns 0 when there are no guards or the key is not an array, so a malformed guard list
         * counts as no checks.
         */
        private int countConditions(JSONObject guards, String key) {
            if (guards == null) {
                return 0;
            }
            JSONArray array = guards.optJSONArray(key);
            return array == null ? 0 : array.length();
        }

        /**
         * Maps the known branch keys to short labels; any other key, such as a custom loop body
         * name, is used as its own label.
         */
        private String branchLabel(String key) {
            switch (key) {
                case "ifBranch":
                    return "IF";
                case "elseBranch":
                    return "ELSE";
                case "tryBranch":
                    return "TRY";
                case "catchBranch":
                    return "CATCH";
                case "finallyBranch":
                    return "FINALLY";
                case "operations":
                    return "BODY";
                default:
                    return key;
            }
        }

        /**
         * True on the first object with an operationType, so a mixed array with one operation
         * among plain values still counts as a branch.
         */
        private boolean containsOperation(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject object && object.has("operationType")) {
                    return true;
                }
            }
            return false;
        }

        private void appendAll(JSONArray target, JSONArray source) {
            for (int i = 0; i < source.length(); i++) {
                target.put(source.opt(i));
            }
        }

        /**
         * Checks the type first, then the schema's required parameters; a missing or unknown type
         * returns early, so its parameters are never checked.
         */
        private void validateOperation(TemplateDocument document,
                                       String operationType,
                                       JSONObject parameters,
                                       String operationPath) {
            // Whitespace-only types count as missing, as does an empty string from the optString
            // default.
            if (operationType == null || operationType.trim().isEmpty()) {
                addIssue("ERROR", "OPERATION_TYPE_MISSING", document.template.getTemplateId(), operationPath,
                        "Operation type is missing.");
                return;
            }

            // Schema lookup goes through the locale so names come back localized; a null schema
            // means the registry does not know the type.
            OperationTypeSchema schema = operationTypeRegistry.getOperationTypeSchema(operationType, localeTag);
            if (schema == null) {
                addIssue("ERROR", "UNKNOWN_OPERATION_TYPE", document.template.getTemplateId(), operationPath,
                        "Unknown OperationType: " + operationType);
                return;
            }

            for (OperationParameterSchema parameter : schema.getParameters()) {
                // A required parameter counts as missing when the key is absent or its value is
                // JSON null; an empty string or an empty object still passes.
                if (parameter.isRequired() && (!parameters.has(parameter.getName()) || parameters.isNull(parameter.getName()))) {
                    addIssue("ERROR", "REQUIRED_PARAMETER_MISSING", document.template.getTemplateId(), operationPath,
                            "Required parameter is missing: " + parameter.getName());
                }
            }
        }

        /**
         * Exactly five type names count as control flow.
         */
        private boolean isControlFlow(String operationType) {
            return "ifelse".equals(operationType)
                    || "trycatch".equals(operationType)
                    || "for".equals(operationType)
                    || "while".equals(operationType)
                    || "container".equals(operationType);
        }

        /**
         * Records one edge per template.execute call and raises the caller's outgoing count and
         * the target's incoming count; a blank target adds an issue but no edge and no counts.
         */
        private void addTemplateEdge(TemplateDocument document, String operationPath, JSONObject parameters) {
            String targetTemplateId = stringParam(parameters, "templateId");
            if (targetTemplateId == null || targetTemplateId.trim().isEmpty()) {
                addIssue("ERROR", "TEMPLATE_EXECUTE_TARGET_MISSING", document.template.getTemplateId(), operationPath,
                        "template.execute target templateId is missing.");
                return;
            }

            // Counting happens before the existence check, so calls to missing templates still
            // raise the caller's outgoing count.
            outgoingCounts.put(document.template.getTemplateId(),
                    outgoingCounts.getOrDefault(document.template.getTemplateId(), 0) + 1);
            incomingCounts.put(targetTemplateId, incomingCounts.getOrDefault(targetTemplateId, 0) + 1);

            // Resolves against every loaded template, because all files are loaded before this
            // phase runs.
            String status = templates.containsKey(targetTemplateId) ? "ok" : "missing";
            if ("missing".equals(status)) {
                addIssue("ERROR", "TEMPLATE_EXECUTE_TARGET_NOT_FOUND", document.template.getTemplateId(), operationPath,
                        "Target template not found: " + targetTemplateId);
            }

            JSONObject edge = new JSONObject();
            // The edge id adds the target to the node id, for example main:operations[2]->helper,
            // so two calls from one template stay distinct.
            edge.put("id", document.template.getTemplateId() + ":" + operationPath + "->" + targetTemplateId);
            edge.put("fromTemplateId", document.template.getTemplateId());
            edge.put("toTemplateId", targetTemplateId);
            edge.put("operationPath", operationPath);
            edge.put("operationType", "template.execute");
            edge.put("parameterSummary", summaryFormatter.summarize("template.execute", parameters));
            edge.put("continueOnFailure", boolOrNull(parameters, "continueOnFailure"));
            edge.put("status", status);
            edges.put(edge);
        }

        /**
         * Keeps JSON booleans as they are and turns anything else into its string form, so a value
         * such as "yes" or 1 still reaches the client as-is.
         */
        private Object boolOrNull(JSONObject parameters, String key) {
            if (!parameters.has(key) || parameters.isNull(key)) {
                return JSONObject.NULL;
            }
            Object value = unwrapParameterValue(parameters.opt(key));
            return value instanceof Boolean ? value : String.valueOf(value);
        }

        /**
         * Returns null for an absent or JSON-null key; other values, numbers included, are turned
         * into strings after unwrapping.
         */
        private String stringParam(JSONObject parameters, String key) {
            if (!parameters.has(key) || parameters.isNull(key)) {
                return null;
            }
            Object value = unwrapParameterValue(parameters.opt(key));
            return value == null ? null : String.valueOf(value);
        }

        // Typed parameter wrappers such as {"type": ..., "value": ...} yield their inner value.
        private Object unwrapParameterValue(Object value) {
            // The wrapper is detected by shape: {"value":5} and {"value":5,"unit":"s"} both yield
            // 5 because they have at most two keys, while {"value":5,"a":1,"b":2} is returned
            // unchanged because it has no type key.
            if (value instanceof JSONObject object
                    && object.has("value")
                    && (object.has("type") || object.length() <= 2)) {
                return object.opt("value");
            }
            return value;
        }

        /**
         * Catches the case where the main file exists but failed to parse or declares a different
         * template id.
         */
        private void validateMainTemplate() {
            if (!templates.containsKey(mainTemplateId)) {
                addIssue("ERROR", "MAIN_TEMPLATE_NOT_LOADED", mainTemplateId, mainTemplateId + ".json",
                        "Main template is not loaded.");
            }
        }

        /**
         * Tests are applied in order and the first match wins: main id, then no callers, then many
         * callers, then leaf-like, else workflow.
         */
        private void classifyRoles() {
            for (TemplateDocument document : templates.values()) {
                String templateId = document.template.getTemplateId();
                int incoming = incomingCounts.getOrDefault(templateId, 0);
                int outgoing = outgoingCounts.getOrDefault(templateId, 0);

                // The main template is the entry even when it is also called from elsewhere.
                if (templateId.equals(mainTemplateId)) {
                    document.role = "entry";
                } else if (incoming == 0) {
                    // Only this role adds an issue, a warning, and the templates and graph output
                    // show it as status warning.
                    document.role = "orphan";
                    addIssue("WARNING", "ORPHAN_TEMPLATE", templateId, document.relativePath,
                            "Template is not referenced by other templates.");
                } else if (incoming > 1 && document.operationCount <= 30) {
                    // More than one incoming call site with at most 30 operations makes a shared
                    // helper; for example, 2 calls and 20 steps qualify, but 2 calls and 40 steps
                    // fall through.
                    document.role = "shared-helper";
                } else if (outgoing <= 0 && document.operationCount <= 50 && !document.hasControlFlow) {
                    // A leaf with no outgoing calls, at most 50 operations and no control flow
                    // counts as a helper; one call site, 10 steps and no branches lands here.
                    document.role = "helper";
                } else {
                    // Everything left over, for example a template that calls others or contains
                    // control flow, is a workflow.
                    document.role = "workflow";
                }
            }
        }

        /**
         * Works even when app.json failed, or when analysis stopped before loading: values from
         * the descriptor fall back to empty strings or arrays.
         */
        private JSONObject applicationJson() {
            JSONObject json = new JSONObject();
            json.put("applicationId", applicationId);
            json.put("applicationName", applicationName);
            json.put("description", application == null ? "" : application.getDescription());
            json.put("version", application == null ? "" : application.getVersion());
            json.put("mainTemplateId", mainTemplateId);
            json.put("rootPath", applicationDir == null ? "" : applicationDir.toString());
            // Tags go out as an empty array when there is no descriptor or no tag list, so clients
            // always get an array.
            json.put("tags", application == null || application.getTags() == null
                    ? new JSONArray() : new JSONArray(application.getTags()));
            json.put("variables", application == null || application.getVariables() == null
                    ? new JSONArray() : variablesJson(application.getVariables()));
            json.put("templateCount", templates.size());
            // Sums the counts of the templates in the map, so a template replaced by a duplicate
            // id is no longer counted.
            json.put("operationCount", totalOperationCount());
            json.put("issueSummary", issueSummaryJson());
            return json;
        }

        private JSONArray templateSummariesJson() {
            JSONArray array = new JSONArray();
            for (TemplateDocument document : orderedTemplates()) {
                array.put(document.summaryJson());
            }
            return array;
        }

        /**
         * Keyed by template id, with each value carrying the full operation tree, parameters,
         * variables and file digest.
         */
        private JSONObject templateDocumentsJson() {
            JSONObject map = new JSONObject();
            for (TemplateDocument document : orderedTemplates()) {
                map.put(document.template.getTemplateId(), document.detailJson());
            }
            return map;
        }

        /**
         * Nodes come in display order, while edges and issues are the same arrays collected during
         * analysis, in the order they were found.
         */
        private JSONObject graphJson() {
            JSONArray nodes = new JSONArray();
            for (TemplateDocument document : orderedTemplates()) {
                JSONObject node = new JSONObject();
                node.put("templateId", document.template.getTemplateId());
                node.put("label", document.template.getTemplateName());
                node.put("role", document.role);
                node.put("stepCount", document.operationCount);
                node.put("status", "orphan".equals(document.role) ? "warning" : "ok");
                nodes.put(node);
            }

            JSONObject graph = new JSONObject();
            graph.put("nodes", nodes);
            graph.put("edges", edges);
            // This is the same issues array as in validation.analysisIssues, not a copy.
            graph.put("issues", issues);
            return graph;
        }

        /**
         * total counts every issue, so it equals errors plus warnings as long as addIssue is only
         * given those two severities.
         */
        private JSONObject issueSummaryJson() {
            int errors = 0;
            int warnings = 0;
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issue = issues.optJSONObject(i);
                if (issue == null) {
                    continue;
                }
                if ("ERROR".equals(issue.optString("severity"))) {
                    errors++;
                } else if ("WARNING".equals(issue.optString("severity"))) {
                    warnings++;
                }
            }

            JSONObject summary = new JSONObject();
            summary.put("errors", errors);
            summary.put("warnings", warnings);
            summary.put("total", issues.length());
            return summary;
        }

        private int totalOperationCount() {
            int total = 0;
            for (TemplateDocument document : templates.values()) {
                total += document.operationCount;
            }
            return total;
        }

        /**
         * Puts the main template first and sorts the rest by relative path, ignoring case; for
         * example, templates/B.json comes after templates/a.json.
         */
        private List<TemplateDocument> orderedTemplates() {
            List<TemplateDocument> documents = new ArrayList<>(templates.values());
            documents.sort((a, b) -> {
                if (a.template.getTemplateId().equals(mainTemplateId)) return -1;
                if (b.template.getTemplateId().equals(mainTemplateId)) return 1;
                return a.relativePath.compareToIgnoreCase(b.relativePath);
            });
            return documents;
        }

        /**
         * Parameters are sorted by name so the output order does not depend on the order of the
         * template's map.
         */
        private JSONArray parametersJson(Template template) {
            JSONArray array = new JSONArray();
            List<TemplateParameter> parameters = new ArrayList<>(template.getParameters().values());
            parameters.sort(Comparator.comparing(TemplateParameter::getName));
            for (TemplateParameter parameter : parameters) {
                JSONObject json = new JSONObject();
                json.put("name", parameter.getName());
                json.put("direction", parameter.getDirection().name());
                json.put("type", parameter.getType().name());
                // A null default becomes JSON null, so the defaultValue key is always present.
                json.put("defaultValue", parameter.getDefaultValue() == null ? JSONObject.NULL : parameter.getDefaultValue());
                json.put("required", parameter.isRequired());
                json.put("description", parameter.getDescription());
                array.put(json);
            }
            return array;
        }

        private JSONArray variablesJson(Template template) {
            return variablesJson(new ArrayList<>(template.getVariables().values()));
        }

        /**
         * Sorts the list it receives in place before emitting it, so callers that need their own
         * order should pass a copy, as the template overload does.
         */
        private JSONArray variablesJson(List<TemplateVariable> variableList) {
            JSONArray array = new JSONArray();
            variableList.sort(Comparator.comparing(TemplateVariable::getName));
            for (TemplateVariable variable : variableList) {
                JSONObject json = new JSONObject();
                json.put("name", variable.getName());
                json.put("type", variable.getType().name());
                json.put("initialValue", variable.getInitialValue() == null ? JSONObject.NULL : variable.getInitialValue());
                json.put("description", variable.getDescription());
                array.put(json);
            }
            return array;
        }

        /**
         * Points an issue or node back to its source by application, template, file and operation
         * path, so an editor can locate the exact operation.
         */
        private JSONObject sourceRef(TemplateDocument document, String operationPath) {
            JSONObject ref = new JSONObject();
            ref.put("applicationId", applicationId);
            ref.put("templateId", document.template.getTemplateId());
            ref.put("relativeFilePath", document.relativePath);
            ref.put("operationPath", operationPath);
            return ref;
        }

        /**
         * Re-reads the file when the output is built and returns 64 lowercase hex characters of
         * its SHA-256 hash, or an empty string if reading or hashing fails.
         */
        private String sourceDigest(Path file) {
            try {
                byte[] bytes = Files.readAllBytes(file);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(bytes);
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    // The %02x format keeps leading zeros, so each byte always gives two
                    // characters.
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                return "";
            }
        }

        /**
         * Null template ids and locations become empty strings, so every issue has the same five
         * keys.
         */
        private void addIssue(String severity, String code, String templateId, String location, String message) {
            JSONObject issue = new JSONObject();
            issue.put("severity", severity);
            issue.put("code", code);
            issue.put("templateId", templateId == null ? "" : templateId);
            issue.put("location", location == null ? "" : location);
            issue.put("message", message);
            issues.put(issue);
        }

        /**
         * Gives paths relative to the application root with forward slashes on every platform; if
         * relativize throws, for example for a path on another root, the full path with forward
         * slashes is used instead.
         */
        private String relativePath(Path file) {
            if (file == null) {
                return "";
            }
            try {
                return applicationDir.relativize(file).toString().replace('\\', '/');
            } catch (Exception e) {
                Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                return file.toString().replace('\\', '/');
            }
        }

        /**
         * Pairs a parsed template with its raw source and file; the mutable fields are filled in
         * by the relation and role phases.
         */
        private final class TemplateDocument {
            private final Template template;
            private final JSONObject source;
            private final Path file;
            private final String relativePath;
            private JSONArray operations = new JSONArray();
            private int operationCount = 0;
            private boolean hasControlFlow = false;
            /**
             * Starts as helper and is replaced for every loaded template by classifyRoles, unless
             * analysis stopped before that phase.
             */
            private String role = "helper";

            TemplateDocument(Template template, JSONObject source, Path file, String relativePath) {
                this.template = template;
                this.source = source;
                this.file = file;
                this.relativePath = relativePath;
            }

            /**
             * The compact form used in the templates list; stepCount counts nested operations as
             * well as top-level ones.
             */
            JSONObject summaryJson() {
                JSONObject json = new JSONObject();
                json.put("templateId", template.getTemplateId());
                json.put("templateName", template.getTemplateName());
                json.put("description", template.getDescription());
                json.put("relativeFilePath", relativePath);
                json.put("role", role);
                json.put("stepCount", operationCount);
                json.put("parameterCount", template.getParameters().size());
                json.put("variableCount", template.getVariables().size());
                json.put("status", "orphan".equals(role) ? "warning" : "ok");
                return json;
            }

            /**
             * Builds on the summary and adds the full tree and details, so both forms share the
             * same keys and the detail form adds to them.
             */
            JSONObject detailJson() {
                JSONObject json = summaryJson();
                json.put("parameters", parametersJson(template));
                json.put("variables", variablesJson(template));
                json.put("operations", operations);
                // The digest is computed each time this is called, not cached, so it reflects the
                // file as it is at output time.
                json.put("sourceDigest", sourceDigest(file));
                return json;
            }
        }
    }
}
