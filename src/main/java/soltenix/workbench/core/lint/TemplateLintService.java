/*
 * Static checks of an application folder: app.json and every template parse, operations have a
 * known type and their required parameters, "${...}" expressions compile, guard conditions name a
 * known type with their required parameters, and template.execute / application.execute point at
 * something that exists.
 */
package soltenix.workbench.core.lint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.googlecode.aviator.AviatorEvaluator;
import org.json.JSONArray;
import org.json.JSONObject;

import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.loader.TemplateSourcePreprocessor;
import soltenix.interfaces.config.GuardConditionSchemaRegistry;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.guard.GuardConditionSchema;
import soltenix.interfaces.model.operation.OperationParameterSchema;
import soltenix.interfaces.model.operation.OperationTypeSchema;

public class TemplateLintService {

    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)}");

    /** The two views the edit session reads; both come from one lint of the working tree. */
    public static final class EditorLintResult {
        public final LintReport snapshot;
        public final LintReport working;

        EditorLintResult(LintReport snapshot, LintReport working) {
            this.snapshot = snapshot;
            this.working = working;
        }
    }

    /** Lints an application whose sibling folders are the other applications. */
    public LintReport lintApplicationReport(Path application) {
        return lint(application, "all", application.toAbsolutePath().getParent());
    }

    public JSONObject lintApplication(Path application, String scope, Path applicationsRoot) {
        return lint(application, scope, applicationsRoot).toJson();
    }

    public EditorLintResult lintEditorApplication(Path application, Path applicationsRoot) {
        LintReport report = lint(application, "all", applicationsRoot);
        return new EditorLintResult(report, report);
    }

    private LintReport lint(Path application, String scope, Path applicationsRoot) {
        JSONArray issues = new JSONArray();
        String mainTemplateId = "__main__";
        Path appJson = application.resolve("app.json");
        String appTemplateId = "application:" + application.getFileName();
        try {
            JSONObject app = new JSONObject(Files.readString(appJson, StandardCharsets.UTF_8));
            appTemplateId = "application:" + app.optString("applicationId", String.valueOf(application.getFileName()));
            mainTemplateId = app.optString("mainTemplateId", mainTemplateId);
        } catch (Exception e) {
            add(issues, "ERROR", "APPLICATION_PARSE_FAILED", appTemplateId, "app.json",
                    "Failed to read app.json: " + e.getMessage());
        }
        Map<String, JSONObject> templates = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        for (Path file : templateFiles(application, mainTemplateId, issues)) {
            String relative = application.relativize(file).toString().replace('\\', '/');
            try {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                JSONObject source = TemplateSourcePreprocessor.preprocess(new JSONObject(text));
                String templateId = JsonTemplateLoader.deserialize(text).getTemplateId();
                templates.put(templateId, source);
                files.put(templateId, relative);
            } catch (Exception e) {
                add(issues, "ERROR", "TEMPLATE_PARSE_FAILED", "", relative, "Failed to parse template: " + e.getMessage());
            }
        }
        templates.forEach((templateId, source) -> new TemplateCheck(issues, templateId, templates, applicationsRoot)
                .operations(source.opt("operations"), files.get(templateId) + ".operations"));
        return new LintReport(application.toString(), scope, issues);
    }

    /** The main template at the root, then templates/**.json in path order. */
    private static List<Path> templateFiles(Path application, String mainTemplateId, JSONArray issues) {
        List<Path> files = new ArrayList<>();
        Path main = application.resolve(mainTemplateId + ".json");
        if (Files.isRegularFile(main)) {
            files.add(main);
        } else {
            add(issues, "ERROR", "MAIN_TEMPLATE_MISSING", mainTemplateId, mainTemplateId + ".json",
                    "Main template file is missing.");
        }
        Path templates = application.resolve("templates");
        if (Files.isDirectory(templates)) {
            try (Stream<Path> paths = Files.walk(templates)) {
                paths.filter(Files::isRegularFile).filter(path -> path.toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::toString)).forEach(files::add);
            } catch (IOException e) {
                add(issues, "ERROR", "TEMPLATE_SCAN_FAILED", "", "templates", "Failed to scan templates: " + e.getMessage());
            }
        }
        return files;
    }

    private static void add(JSONArray issues, String severity, String code, String templateId, String location,
                            String message) {
        issues.put(new JSONObject().put("severity", severity).put("code", code).put("templateId", templateId)
                .put("location", location).put("message", message));
    }

    /** Checks of one template's operation tree. */
    private static final class TemplateCheck {
        private final JSONArray issues;
        private final String templateId;
        private final Map<String, JSONObject> templates;
        private final Path applicationsRoot;

        TemplateCheck(JSONArray issues, String templateId, Map<String, JSONObject> templates, Path applicationsRoot) {
            this.issues = issues;
            this.templateId = templateId;
            this.templates = templates;
            this.applicationsRoot = applicationsRoot;
        }

        /** A list of operations or a single operation object. */
        void operations(Object value, String path) {
            if (value instanceof JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.opt(i) instanceof JSONObject operation) {
                        operation(operation, path + "[" + i + "]");
                    }
                }
            } else if (value instanceof JSONObject operation) {
                operation(operation, path);
            }
        }

        private void operation(JSONObject operation, String path) {
            String type = operation.optString("operationType");
            JSONObject parameters = operation.optJSONObject("parameters");
            if (parameters == null) {
                parameters = new JSONObject();
            }
            OperationTypeSchema schema = OperationTypeRegistry.getInstance().getOperationTypeSchema(type);
            List<String> nested = schema == null ? List.of() : schema.getConstraints().getNestedOperations();
            if (schema == null) {
                issue("UNKNOWN_OPERATION_TYPE", path, "Unknown operation type: " + type);
            } else {
                for (OperationParameterSchema parameter : schema.getParameters()) {
                    if (parameter.isRequired() && missing(parameters.opt(parameter.getName()), parameter.isAllowEmpty())) {
                        issue("MISSING_REQUIRED_PARAMETER", path + ".parameters." + parameter.getName(),
                                type + " requires the parameter " + parameter.getName() + ".");
                    }
                }
            }
            for (String key : parameters.keySet()) {
                if (nested.contains(key)) {
                    operations(parameters.opt(key), path + ".parameters." + key);
                } else {
                    expressions(parameters.opt(key), path + ".parameters." + key);
                }
            }
            if ("template.execute".equals(type) && parameters.opt("templateId") instanceof String target
                    && !target.isBlank() && !templates.containsKey(target)) {
                issue("TEMPLATE_TARGET_MISSING", path + ".parameters.templateId", "No template has the id " + target + ".");
            }
            if ("application.execute".equals(type) && parameters.opt("applicationId") instanceof String target
                    && !target.isBlank() && !Files.isRegularFile(applicationsRoot.resolve(target).resolve("app.json"))) {
                issue("APPLICATION_TARGET_MISSING", path + ".parameters.applicationId",
                        "No application folder " + target + " with an app.json.");
            }
            JSONObject guards = operation.optJSONObject("guards");
            if (guards != null) {
                for (String phase : List.of("preconditions", "postconditions")) {
                    JSONArray conditions = guards.optJSONArray(phase);
                    for (int i = 0; conditions != null && i < conditions.length(); i++) {
                        if (conditions.opt(i) instanceof JSONObject condition) {
                            guard(condition, path + ".guards." + phase + "[" + i + "]");
                        }
                    }
                }
                operations(guards.opt("recoveryBranch"), path + ".guards.recoveryBranch");
            }
        }

        private void guard(JSONObject condition, String path) {
            String type = condition.optString("type");
            GuardConditionSchema schema = GuardConditionSchemaRegistry.getInstance().getSchema(type);
            if (schema == null) {
                issue("UNKNOWN_GUARD_CONDITION", path, "Unknown guard condition type: " + type);
                return;
            }
            JSONArray parameters = schema.getParameters();
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                if (parameter.optBoolean("required") && missing(condition.opt(parameter.getString("name")), false)) {
                    issue("MISSING_GUARD_PARAMETER", path + "." + parameter.getString("name"),
                            type + " requires the parameter " + parameter.getString("name") + ".");
                }
            }
            for (String key : condition.keySet()) {
                expressions(condition.opt(key), path + "." + key);
            }
        }

        private static boolean missing(Object value, boolean allowEmpty) {
            return value == null || value == JSONObject.NULL
                    || !allowEmpty && value instanceof String text && text.isBlank();
        }

        /** Every "${...}" in a string, or in the strings of an object or array, must compile. */
        private void expressions(Object value, String path) {
            if (value instanceof String text) {
                Matcher matcher = EXPRESSION.matcher(text);
                while (matcher.find()) {
                    try {
                        AviatorEvaluator.getInstance().compile(matcher.group(1), false);
                    } catch (RuntimeException e) {
                        issue("EXPRESSION_INVALID", path, "Expression ${" + matcher.group(1) + "} does not compile: "
                                + e.getMessage());
                    }
                }
            } else if (value instanceof JSONObject object) {
                for (String key : object.keySet()) {
                    expressions(object.opt(key), path + "." + key);
                }
            } else if (value instanceof JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    expressions(array.opt(i), path + "[" + i + "]");
                }
            }
        }

        private void issue(String code, String location, String message) {
            add(issues, "ERROR", code, templateId, location, message);
        }
    }
}
