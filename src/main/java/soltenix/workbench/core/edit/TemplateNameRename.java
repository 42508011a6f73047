/*
 * Renames a template's parameters or variables and rewrites every reference to them in template
 * operation trees and recorder metadata. The JSON passed in is changed in place. Any reference
 * that cannot be renamed safely before run time is refused with an IllegalArgumentException. The
 * constructor checks the request against the current and new declarations, the other local list,
 * application globals and recorder inputs. It then builds the rename maps that every later walk
 * shares. template() is called per template: only the template being renamed has its own values
 * rewritten. Calls from other templates into it have their argument keys moved. recorder() renames
 * input names in recorder metadata.
 */
package soltenix.workbench.core.edit;

import soltenix.core.model.RunInputSchema;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.operation.OperationParameterSchema;
import soltenix.interfaces.model.operation.OperationTypeSchema;
import soltenix.interfaces.util.AviatorExpressionEvaluator;
import soltenix.interfaces.util.ExpressionRename;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TemplateNameRename {

    private static final Logger LOG = Logger.getLogger(TemplateNameRename.class.getName());
    /**
     * Used for both old and new names: a letter or underscore, then at most 63 letters, digits or
     * underscores, so 64 characters at most.
     */
    private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]{0,63}");
    /**
     * Group 1 is the text between "${" and the first following "}".
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)}");
    // Skips comments, text blocks and char literals; group 1 is a string literal's content, group 2 an identifier.
    private static final Pattern JAVA_NAMES = Pattern.compile(
            "//[^\\r\\n]*|/\\*[\\s\\S]*?\\*/|\"\"\"[\\s\\S]*?\"\"\"|'(?:\\\\.|[^'\\\\])*'|"
                    + "\"((?:\\\\.|[^\"\\\\])*)\"|(\\p{javaJavaIdentifierPart}+)");
    /**
     * Names that a new name may not take, on top of the function names checked in the constructor.
     */
    private static final Set<String> RESERVED = Set.of("true", "false", "nil", "null", "let", "fn", "lambda",
            "end", "if", "else", "elsif", "for", "in", "while", "return", "break", "continue", "use", "new");

    private final String templateId;
    private final Path applicationRoot;
    private final Function<String, JSONArray> parametersOf;
    /**
     * Word used in every error message: "input", "parameter" or "variable".
     */
    private final String declaration;
    /**
     * Old name to new name for every requested rename, kept sorted.
     */
    private final Map<String, String> names;
    /**
     * Only the renames where both the old and the new declaration are inputs; filled only when
     * parameters are renamed.
     */
    private final Map<String, String> inputNames = new TreeMap<>();
    /**
     * Every new name. Any existing use of one of these is refused, because after the rename it
     * would point at a renamed declaration.
     */
    private final Set<String> targets;
    /**
     * Old names whose current and new declarations are both output-only parameters; callers must
     * get an explicit result destination for these.
     */
    private final Set<String> outputs = new HashSet<>();
    /**
     * True when the "parameters" list is renamed; any other reference is treated as variables.
     */
    private final boolean parameters;

    /**
     * request maps old to new names. replacement is the new declaration array, and template holds
     * the current one under reference. recorded lists recorder inputs. parametersOf returns a
     * template's parameter declarations by id.
     */
    TemplateNameRename(String id, String file, String reference, Path root, JSONObject request,
                       JSONArray replacement, JSONObject application, JSONObject template,
                       JSONArray recorded, Function<String, JSONArray> parametersOf) {
        templateId = id;
        applicationRoot = root;
        this.parametersOf = parametersOf;
        parameters = "parameters".equals(reference);
        Map<String, JSONObject> current = RunInputSchema.byName(template.optJSONArray(reference));
        Map<String, JSONObject> updated = RunInputSchema.byName(replacement);
        // "input" only when every requested name is currently an input parameter; an empty request
        // also gives "input". With two renamed parameters where one is not an input, the word is
        // "parameter".
        declaration = parameters ? request.keySet().stream().allMatch(name -> current.containsKey(name)
                && RunInputSchema.isInput(current.get(name))) ? "input" : "parameter" : "variable";
        names = new TreeMap<>();
        targets = new HashSet<>();
        Map<String, JSONObject> otherLocal = RunInputSchema.byName(
                template.optJSONArray(parameters ? "variables" : "parameters"));
        Map<String, JSONObject> globals = RunInputSchema.byName(application.optJSONArray("variables"));
        Map<String, JSONObject> recorderInputs = RunInputSchema.byName(recorded);
        for (String source : request.keySet()) {
            Object targetValue = request.get(source);
            // A target that is not a string becomes "", which fails NAME and is rejected below.
            String target = targetValue instanceof String text ? text : "";
            // Old name must be declared now and gone from the replacement. New name must be in the
            // replacement, not declared now, not reserved and not a function. targets.add is
            // evaluated last, so a second source mapped to the same target fails here.
            if (!NAME.matcher(source).matches() || !NAME.matcher(target).matches()
                    || RESERVED.contains(target) || AviatorExpressionEvaluator.functionExists(target)
                    || !current.containsKey(source) || !updated.containsKey(target)
                    || current.containsKey(target) || updated.containsKey(source)
                    || !targets.add(target)) {
                throw unsafe(file + "." + reference, "invalid or conflicting rename for " + source);
            }
            // Both the old and the new name must be absent from the other local list (variables
            // when parameters are renamed, and the reverse) and from application globals.
            for (String name : List.of(source, target)) {
                if (otherLocal.containsKey(name) || globals.containsKey(name)) {
                    throw unsafe(file + "." + reference, name + " is already declared");
                }
            }
            if (recorderInputs.containsKey(target)) {
                throw unsafe("app.json.recorder.inputs", target + " is already a Recorder input");
            }
            if (parameters && RunInputSchema.isInput(current.get(source)) && RunInputSchema.isInput(updated.get(target))) {
                inputNames.put(source, target);
            }
            if (parameters && outputOnly(current.get(source)) && outputOnly(updated.get(target))) {
                outputs.add(source);
            }
            names.put(source, target);
        }
        // A new name declared more than once in the replacement is refused; the first sighting
        // goes into duplicate, the second throws.
        Set<String> duplicate = new HashSet<>();
        for (int index = 0; index < replacement.length(); index++) {
            JSONObject item = replacement.optJSONObject(index);
            if (item != null) {
                String name = item.optString("name");
                if (targets.contains(name) && !duplicate.add(name)) {
                    throw unsafe(file + "." + reference, name + " is declared twice");
                }
            }
        }
    }

    Map<String, String> names() {
        return names;
    }

    Map<String, String> inputNames() {
        return inputNames;
    }

    /**
     * direction is parsed as a ParameterDirection; a missing key reaches fromString as "".
     */
    private static boolean outputOnly(JSONObject value) {
        return ParameterDirection.fromString(value.optString("direction")).isOutputOnly();
    }

    /**
     * target is true only for the template being renamed. Other templates are still walked so
     * their calls into it and their nested steps are seen.
     */
    void template(String id, JSONObject template, String file) {
        operations(template.opt("operations"), file + ".operations", templateId.equals(id));
    }

    /**
     * Nothing to do unless an input was renamed.
     */
    void recorder(JSONObject recorder) {
        if (!inputNames.isEmpty()) {
            metadata(recorder, "app.json.recorder");
        }
    }

    /**
     * Walks the whole metadata tree. Name fields and name lists are renamed through recorderName.
     * Subtrees under inputs, description, label and title are left untouched.
     */
    private void metadata(Object value, String path) {
        if (value instanceof JSONObject object) {
            // Iterates a copy of the keys while values of the same object are replaced.
            for (String key : Set.copyOf(object.keySet())) {
                if (Set.of("inputName", "parameterName").contains(key) && object.opt(key) instanceof String) {
                    object.put(key, recorderName(object.getString(key), path + "." + key));
                } else if (Set.of("inputNames", "parameterNames").contains(key)
                        && object.opt(key) instanceof JSONArray values) {
                    for (int index = 0; index < values.length(); index++) {
                        if (values.opt(index) instanceof String) {
                            values.put(index, recorderName(values.getString(index), path + "." + key));
                        }
                    }
                } else if (!Set.of("inputs", "description", "label", "title").contains(key)) {
                    metadata(object.opt(key), path + "." + key);
                }
            }
        } else if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                metadata(array.opt(index), path + "[" + index + "]");
            }
        }
    }

    /**
     * A value that already equals a new name is refused so two entries cannot end up with one
     * name. With inputNames {a=b}: "a" gives "b", "c" stays "c", "b" throws.
     */
    private String recorderName(String value, String path) {
        if (inputNames.containsValue(value)) {
            throw unsafe(path, "the name " + value + " is already used");
        }
        return inputNames.getOrDefault(value, value);
    }

    /**
     * Accepts a single operation object or arrays of them, recursively; any other value is
     * ignored.
     */
    private void operations(Object value, String path, boolean target) {
        if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                operations(array.opt(index), path + "[" + index + "]", target);
            }
            return;
        }
        if (!(value instanceof JSONObject operation)) {
            return;
        }
        String type = operation.optString("operationType");
        JSONObject parameters = operation.optJSONObject("parameters");
        // The output variable is a bare name, so it is renamed directly rather than as an
        // expression.
        if (target && operation.has("outputVariable")) {
            rewrite(operation, "outputVariable", path, true);
        }
        OperationTypeSchema schema = OperationTypeRegistry.getInstance().getOperationTypeSchema(type);
        // isNull is true when "parameters" is missing or JSON null. An empty object is made so
        // defaults can be applied below; it is attached only if it ends up non-empty.
        if (target && schema != null && parameters == null && operation.isNull("parameters")) {
            parameters = new JSONObject();
        }
        if (parameters != null) {
            // Without a schema there is no way to tell which keys hold names, expressions or
            // nested steps.
            if (schema == null) {
                throw unsafe(path, "the operation type has no schema");
            }
            if (target && "custom.java".equals(type)) {
                checkCustomCode(parameters, path);
            }
            if (target) {
                // Loop variable names are only checked, never renamed.
                for (OperationParameterSchema parameter : schema.getParameters()) {
                    if (parameter.getVariableBinding()
                            != OperationParameterSchema.VariableBinding.LOOP_NAME) {
                        continue;
                    }
                    Object defaultValue = parameter.getDefaultValue();
                    checkLoop(parameters.opt(parameter.getName()),
                            defaultValue == null ? "" : defaultValue,
                            path + ".parameters." + parameter.getName());
                }
            }
            if ("template.execute".equals(type)) {
                call(parameters, path + ".parameters", target);
            }
            // Keys listed as nested operations hold child steps and are walked with the same
            // target flag. A variable reference or string there means the steps are chosen at run
            // time, so they cannot be scanned.
            Set<String> branches = new HashSet<>(schema.getConstraints().getNestedOperations());
            for (String key : Set.copyOf(parameters.keySet())) {
                if (branches.contains(key)) {
                    Object branch = unwrap(parameters.opt(key));
                    if (isVariable(parameters.opt(key)) || branch instanceof String) {
                        throw unsafe(path + ".parameters." + key, "the nested steps are resolved at runtime");
                    }
                    operations(branch, path + ".parameters." + key, target);
                } else if (target && (!"template.execute".equals(type) || !"parameters".equals(key))) {
                    OperationParameterSchema.VariableBinding binding = schema.getParameters().stream()
                            .filter(parameter -> key.equals(parameter.getName())).findFirst()
                            .map(OperationParameterSchema::getVariableBinding)
                            .orElse(OperationParameterSchema.VariableBinding.NONE);
                    parameters.put(key, value(parameters.get(key), path + ".parameters." + key,
                            binding, true));
                }
            }
            if (target) {
                applyVariableDefaults(parameters, schema, path + ".parameters");
                if (!parameters.isEmpty() && operation.isNull("parameters")) {
                    operation.put("parameters", parameters);
                }
            }
        }
        // recoveryBranch is always walked for nested calls; precondition and postcondition fields
        // are rewritten only in the renamed template, as expressions.
        JSONObject guards = operation.optJSONObject("guards");
        if (guards == null) {
            return;
        }
        operations(guards.opt("recoveryBranch"), path + ".guards.recoveryBranch", target);
        if (!target) {
            return;
        }
        for (String phase : List.of("preconditions", "postconditions")) {
            JSONArray conditions = guards.optJSONArray(phase);
            for (int index = 0; conditions != null && index < conditions.length(); index++) {
                JSONObject condition = conditions.optJSONObject(index);
                if (condition != null) {
                    for (String key : List.of("selector", "xpath", "expected", "exists", "timeoutMs")) {
                        if (condition.opt(key) instanceof String) {
                            rewrite(condition, key, path + ".guards." + phase + "[" + index + "]", false);
                        }
                    }
                }
            }
        }
    }

    /**
     * A NAME-bound parameter left unset (missing, null, or blank when empty is not allowed) falls
     * back to its default variable name. If that default is renamed, the new name is written
     * explicitly. With default "item" and item renamed to row, a missing value becomes "row".
     */
    private void applyVariableDefaults(JSONObject parameters, OperationTypeSchema schema, String path) {
        for (OperationParameterSchema schemaParameter : schema.getParameters()) {
            String key = schemaParameter.getName();
            Object defaultValue = schemaParameter.getDefaultValue();
            Object configured = parameters.opt(key);
            Object current = unwrap(configured);
            // Skipped unless the binding is NAME and the default is a string. Also skipped when
            // the value is a variable reference or already has a usable value.
            if (schemaParameter.getVariableBinding() != OperationParameterSchema.VariableBinding.NAME
                    || !(defaultValue instanceof String) || isVariable(configured)
                    || current != null && current != JSONObject.NULL
                    && (!(current instanceof String text) || !text.isBlank() || schemaParameter.isAllowEmpty())) {
                continue;
            }
            String renamed = direct((String) defaultValue, path + "." + key);
            if (!defaultValue.equals(renamed)) {
                parameters.put(key, renamed);
            }
        }
    }

    /**
     * The effective loop name is the unwrapped value, falling back to the default when missing,
     * null or blank. A variable reference unwraps to null, is not a string, and so is refused.
     */
    private void checkLoop(Object rawValue, Object defaultValue, String path) {
        Object value = unwrap(rawValue);
        if (rawValue == null || value == JSONObject.NULL || (value instanceof String text && text.isBlank())) {
            value = defaultValue;
        }
        // Passes only for a literal name with no "${" that is neither an old nor a new name.
        if (value instanceof String text && !text.contains("${") && !names.containsKey(value)
                && !targets.contains(value)) {
            return;
        }
        throw unsafe(path, "the loop variable conflicts with the rename or is resolved at runtime");
    }

    /**
     * Reads the custom code file named by a literal sourceFile and refuses the rename if the code
     * mentions an old or new name. Files outside the application root, checked before and after
     * resolving links, are skipped. Read failures are logged and the check is skipped.
     */
    private void checkCustomCode(JSONObject parameters, String path) {
        Object source = unwrap(parameters.opt("sourceFile"));
        if (!(source instanceof String name) || name.isBlank() || name.contains("${")) {
            return;
        }
        final String contents;
        try {
            Path file = applicationRoot.resolve(name).normalize();
            if (!file.startsWith(applicationRoot)) {
                return;
            }
            file = file.toRealPath();
            if (!file.startsWith(applicationRoot.toRealPath()) || !Files.isRegularFile(file)) {
                return;
            }
            contents = Files.readString(file);
        } catch (IOException | InvalidPathException failure) {
            LOG.log(Level.WARNING, "Could not read custom code at {0}: {1}",
                    new Object[] {path, FailureDiagnostics.describe(failure)});
            return;
        }
        Matcher matcher = JAVA_NAMES.matcher(contents);
        while (matcher.find()) {
            // Comments, text blocks and char literals match with both groups null and are ignored;
            // string literal contents and identifiers are both compared.
            String identifier = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (identifier != null && (names.containsKey(identifier) || targets.contains(identifier))) {
                throw unsafe(path, "custom code uses the name " + identifier);
            }
        }
    }

    /**
     * inputs is the argument object; omitted is true when no arguments are given. scoped means
     * parameters are being renamed and this call names the renamed template by a literal id.
     */
    private void call(JSONObject parameters, String path, boolean target) {
        Object inputs = unwrap(parameters.opt("parameters"));
        boolean omitted = parameters.isNull("parameters");
        Object dynamicTarget = unwrap(parameters.opt("templateId"));
        boolean scoped = this.parameters && templateId.equals(dynamicTarget);
        // When the callee id is not a literal, the call might reach the renamed template. It is
        // then refused if any output is renamed, or if arguments are given that are not a plain
        // object or use an old name as a key.
        if (this.parameters && (!(dynamicTarget instanceof String)
                || ((String) dynamicTarget).contains("${")) && (!outputs.isEmpty()
                || !omitted && (!(inputs instanceof JSONObject)
                || names.keySet().stream().anyMatch(((JSONObject) inputs)::has)))) {
            throw unsafe(path + ".templateId", "the target of this call is resolved at runtime");
        }
        // The caller is the renamed template, so the argument values that refer to its own
        // variables are rewritten.
        if (target) {
            Map<String, JSONObject> destinationParameters = dynamicTarget instanceof String text
                    ? RunInputSchema.byName(parametersOf.apply(text)) : Map.of();
            if (inputs instanceof JSONObject object) {
                rewriteCallValues(object, path, destinationParameters);
            } else if (!omitted) {
                rewrite(parameters, "parameters", path, false);
            }
            // A call to the renamed template itself gets its outputs handled by the key move below
            // instead.
            if (!scoped) {
                rewriteImplicitDestinations(parameters, path, destinationParameters, inputs, omitted);
            }
        }
        // Nothing more unless this call reaches the renamed template and there are arguments or
        // renamed outputs to move.
        if (!scoped || omitted && outputs.isEmpty()) {
            return;
        }
        if (omitted) {
            inputs = new JSONObject();
            parameters.put("parameters", inputs);
        }
        if (!(inputs instanceof JSONObject mapped)) {
            throw unsafe(path + ".parameters", "the call arguments are resolved at runtime");
        }
        // Each argument moves from the old key to the new key; a call that already supplies the
        // new key is refused.
        for (var entry : names.entrySet()) {
            String source = entry.getKey();
            String destination = entry.getValue();
            if (mapped.has(destination)) {
                throw unsafe(path + ".parameters", "the call already supplies " + destination);
            }
            Object value = mapped.remove(source);
            // A renamed output with no explicit "${...}" destination gets one that keeps the
            // caller's implicit name. With res renamed to out and prefix "p_", the key "out" gets
            // "${p_res}". A self-call with an empty prefix uses the new name, since its own
            // variable is renamed too.
            if (outputs.contains(source) && !hasOutputDestination(value)) {
                Object prefix = parameters.isNull("outputPrefix") ? ""
                        : unwrap(parameters.opt("outputPrefix"));
                if (prefix == null || prefix.toString().contains("${")) {
                    throw unsafe(path + ".outputPrefix", "the output name is resolved at runtime");
                }
                value = "${" + prefix + (target && prefix.toString().isEmpty() ? destination : source) + "}";
            }
            // value is null only when the old key was absent and no destination was made, so
            // nothing is added.
            if (value != null) {
                mapped.put(destination, value);
            }
        }
    }

    /**
     * True for "${x}" with at least one character inside; "${}" has length 3 and is rejected.
     */
    private static boolean hasOutputDestination(Object value) {
        return value instanceof String text && text.length() > 3 && text.startsWith("${") && text.endsWith("}");
    }

    /**
     * Only values shaped "${...}" are rewritten. For an output-only destination parameter the
     * inner text is a variable name and is renamed directly; otherwise it is rewritten as an
     * expression.
     */
    private void rewriteCallValues(JSONObject parameters, String path, Map<String, JSONObject> destinationParameters) {
        for (String name : parameters.keySet()) {
            Object value = parameters.get(name);
            if (!hasOutputDestination(value)) {
                continue;
            }
            String text = (String) value;
            String source = text.substring(2, text.length() - 1);
            String argumentPath = path + ".parameters." + name;
            String rewritten = destinationParameters.containsKey(name)
                    && outputOnly(destinationParameters.get(name))
                    ? direct(source, argumentPath) : expression(source, argumentPath);
            parameters.put(name, "${" + rewritten + "}");
        }
    }

    /**
     * Outputs of the called template with no explicit destination are stored in the caller under
     * prefix plus parameter name. If that implicit name is renamed, an explicit "${new}"
     * destination is added. With prefix "" and result renamed to value, "result" gets "${value}".
     */
    private void rewriteImplicitDestinations(JSONObject parameters, String path,
                                             Map<String, JSONObject> destinationParameters, Object inputs,
                                             boolean omitted) {
        Object prefix = parameters.isNull("outputPrefix") ? "" : unwrap(parameters.opt("outputPrefix"));
        // A prefix given by a variable reference or expression cannot be resolved here, so
        // implicit destinations are left alone.
        if (prefix == null || prefix.toString().contains("${")) {
            return;
        }
        JSONObject mapped = inputs instanceof JSONObject object ? object : new JSONObject();
        for (var entry : destinationParameters.entrySet()) {
            String name = entry.getKey();
            if (!outputOnly(entry.getValue()) || hasOutputDestination(mapped.opt(name))) {
                continue;
            }
            String source = prefix.toString() + name;
            String rewritten = direct(source, path + ".parameters." + name);
            if (source.equals(rewritten)) {
                continue;
            }
            if (!omitted && !(inputs instanceof JSONObject)) {
                throw unsafe(path + ".parameters", "the call arguments are resolved at runtime");
            }
            mapped.put(name, "${" + rewritten + "}");
        }
        // A new argument object made for an omitted call is attached only if a destination was
        // added.
        if (omitted && !mapped.isEmpty()) {
            parameters.put("parameters", mapped);
        }
    }

    /**
     * direct selects NAME binding (bare name); otherwise the value is handled as expression text.
     */
    private void rewrite(JSONObject owner, String key, String path, boolean direct) {
        Object value = owner.opt(key);
        if (value != null) {
            owner.put(key, value(value, path + "." + key, direct
                    ? OperationParameterSchema.VariableBinding.NAME : OperationParameterSchema.VariableBinding.NONE,
                    true));
        }
    }

    /**
     * Rewrites a parameter value according to its binding. named is true only at the top level,
     * where a {type, value} wrapper may appear. Arrays and objects are changed in place and the
     * same instance is returned.
     */
    private Object value(Object value, String path, OperationParameterSchema.VariableBinding binding,
                         boolean named) {
        // MAP_VALUES entries are result names; a variable reference or "${" there means they are
        // chosen at run time.
        if (binding == OperationParameterSchema.VariableBinding.MAP_VALUES
                && (named && isVariable(value) || value instanceof String text && text.contains("${"))) {
            throw unsafe(path, "This step gets its result names at run time. Set the result names directly, "
                    + "then try again");
        }
        if (value instanceof String text) {
            return binding == OperationParameterSchema.VariableBinding.NAME && !text.contains("${")
                    ? direct(text, path) : expressions(text, path);
        }
        if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                array.put(index, value(array.get(index), path + "[" + index + "]",
                        OperationParameterSchema.VariableBinding.NONE, false));
            }
        } else if (value instanceof JSONObject object) {
            if (named && isVariable(object)) {
                if (!(object.opt("value") instanceof String)) {
                    throw unsafe(path, "the variable reference is invalid");
                }
                object.put("value", value(object.getString("value"), path + ".value",
                        OperationParameterSchema.VariableBinding.NAME, false));
            } else if (named && "fixed".equals(object.optString("type")) && object.has("value")) {
                object.put("value", value(object.get("value"), path + ".value", binding, false));
            } else {
                // Entries of a MAP_VALUES object are result names and are renamed directly; other
                // nested entries are treated as expressions.
                OperationParameterSchema.VariableBinding nested = binding
                        == OperationParameterSchema.VariableBinding.MAP_VALUES
                        ? OperationParameterSchema.VariableBinding.NAME
                        : OperationParameterSchema.VariableBinding.NONE;
                for (String key : object.keySet()) {
                    object.put(key, value(object.get(key), path + "." + key, nested, false));
                }
            }
        }
        return value;
    }

    /**
     * A value that already equals a new name is refused, since it would silently point at the
     * renamed declaration.
     */
    private String direct(String value, String path) {
        if (targets.contains(value)) {
            throw unsafe(path, "the name " + value + " is already used");
        }
        return names.getOrDefault(value, value);
    }

    /**
     * Each "${...}" is replaced by what ExpressionRename returns for its inner text. Text outside
     * the braces is kept, and quoteReplacement stops "$" or "\" in the result from being read as
     * group references.
     */
    private String expressions(String value, String path) {
        Matcher matcher = EXPRESSION.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String source = matcher.group(1);
            matcher.appendReplacement(result, Matcher.quoteReplacement("${" + expression(source, path) + "}"));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Failures are logged with the JSON path and rethrown with the path added to the message,
     * keeping the original as cause.
     */
    private String expression(String source, String path) {
        try {
            return ExpressionRename.rewrite(source, names);
        } catch (IllegalArgumentException failure) {
            LOG.log(Level.WARNING, "Could not rename the reference at {0}: {1}",
                    new Object[] {path, FailureDiagnostics.describe(failure)});
            throw new IllegalArgumentException(unsafe(path, failure.getMessage()).getMessage(), failure);
        }
    }

    /**
     * A variable reference is an object with type "variable" and a value key.
     */
    private static boolean isVariable(Object value) {
        return value instanceof JSONObject && "variable".equals(((JSONObject) value).optString("type"))
                && ((JSONObject) value).has("value");
    }

    /**
     * A variable reference becomes null because its value is known only at run time. A fixed
     * wrapper becomes its inner value, and anything else is returned unchanged.
     */
    private static Object unwrap(Object value) {
        if (isVariable(value)) {
            return null;
        }
        if (value instanceof JSONObject object && "fixed".equals(object.optString("type"))) {
            return object.opt("value");
        }
        return value;
    }

    /**
     * Only builds the exception; each caller throws it. For example: "Cannot rename the input at
     * main.operations[0].parameters.x. reason."
     */
    private IllegalArgumentException unsafe(String path, String reason) {
        return new IllegalArgumentException("Cannot rename the " + declaration + " at " + path
                + ". " + reason + ".");
    }
}
