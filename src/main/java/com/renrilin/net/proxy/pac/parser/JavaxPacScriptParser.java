package com.renrilin.net.proxy.pac.parser;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import delight.nashornsandbox.NashornSandbox;
import delight.nashornsandbox.NashornSandboxes;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * This parser loads the proxy auto-config (PAC) javascript in the javascript engine provided by javax.script. The
 * following PAC functions are added to the javascript engine before loading:
 * <ul>
 * <li>dateRange
 * <li>dnsDomainIs
 * <li>dnsDomainLevels
 * <li>dnsResolve
 * <li>isInNet
 * <li>isPlainHostName
 * <li>isResolvable
 * <li>localHostOrDomainIs
 * <li>myIpAddress
 * <li>shExpMatch
 * <li>timeRange
 * <li>weekdayRange
 * </ul>
 * Loading of the PAC javascript occurs on-demand when {@link #evaluate(String, String)} is called.
 */
public class JavaxPacScriptParser implements PacScriptParser {
    private static final String NASHORN_SCRIPT_ENGINE_NAME = "nashorn"; //$NON-NLS-1$
    private static final String PAC_FUNCTION_NAME = "FindProxyForURL";
    // Allow the reading of PACs without the braces.
    static final boolean ALLOW_NO_BRACES = true;
    static final long MAX_CPU_TIME = 3000; // 3 seconds. See delight.nashornsandbox.NashornSandbox#setMaxCPUTime(long)
    static final long MAX_MEMORY = 5242880; // 5MB. See delight.nashornsandbox.NashornSandbox#setMaxMemory(long)
    private static final Logger log = LoggerFactory.getLogger(JavaxPacScriptParser.class);
    private static final ExecutorService DEFAULT_SANDBOX_EXECUTOR = Executors.newCachedThreadPool();
    private final String source;
    private final ScriptEngine engine;
    private final Supplier<NashornSandbox> nashornSandboxSupplier;

    /**
     * Constructs a new instance. Creates a new {@link ScriptEngineManager} and obtains a {@link ScriptEngine} using the
     * name {@code "nashorn"}.
     *
     * @param source The PAC javascript source
     */
    public JavaxPacScriptParser(String source) {
        // Each call to this constructor gets a fresh engine from a new ScriptEngineManager. If the
        // JRE has no "nashorn" engine, getEngineByName returns null, and the other constructor
        // rejects that null with its message.
        this(source,
                () -> new ScriptEngineManager().getEngineByName(NASHORN_SCRIPT_ENGINE_NAME),
                () -> createDefaultSandbox());
    }

    /**
     * Constructs a new instance using the {@link ScriptEngine} and {@link NashornSandbox} from the given suppliers.
     *
     * @param source The PAC javascript source
     * @param scriptEngineSupplier Supplies the javascript engine
     * @param nashornSandboxSupplier Supplies the sandbox the script is evaluated in
     */
    public JavaxPacScriptParser(String source, Supplier<ScriptEngine> scriptEngineSupplier, Supplier<NashornSandbox> nashornSandboxSupplier) {
        this.source = Objects.requireNonNull(source, "No PAC script source defined");
        this.nashornSandboxSupplier = Objects.requireNonNull(nashornSandboxSupplier);

        // Fails at construction, with a hint about the JRE, when the supplier yields null. Without
        // this, the failure would surface only at the first evaluate call.
        ScriptEngine engine = Objects.requireNonNull(scriptEngineSupplier.get(), "Unable to create javascript engine, verify JRE is properly configured and provides a " + //$NON-NLS-1$
                "javax.script SPI");
        // setupEngine returns null only for a null engine, which the line above already rejects.
        // This check therefore never fires unless setupEngine changes.
        this.engine = Objects.requireNonNull(setupEngine(engine));
    }

    /**
     * Limits for each default sandbox: 3000 ms of CPU time and 5242880 bytes (5 * 1024 * 1024) of
     * memory. The script runs on a cached thread pool shared by all default sandboxes. evaluateScript
     * asks the supplier on every call, so each evaluation builds a new sandbox.
     */
    private static NashornSandbox createDefaultSandbox() {
        NashornSandbox sandbox = NashornSandboxes.create();
        sandbox.setMaxCPUTime(MAX_CPU_TIME);
        sandbox.setMaxMemory(MAX_MEMORY);
        sandbox.allowNoBraces(ALLOW_NO_BRACES);
        sandbox.setExecutor(DEFAULT_SANDBOX_EXECUTOR);

        return sandbox;
    }

    /**
     * Binds PAC functions into the engine
     *
     * @param engine The {@link ScriptEngine} to set up and bind PAC functions
     * @return The set up {@link ScriptEngine}
     */
    private ScriptEngine setupEngine(ScriptEngine engine) {
        if (engine == null) {
            return null;
        } else {
            log.trace("starting to set up javascript runtime with global PAC functions");
            // The casts pick the functional interface each method reference becomes, so Nashorn
            // can call the bound object as a plain script function. Functions with varying
            // argument counts are bound as proxy objects instead.
            engine.put("dateRange", new DateRangeProxy());
            engine.put("dnsDomainIs", (BiFunction<String, String, Boolean>) PacScriptMethods::dnsDomainIs);
            engine.put("dnsDomainLevels", (Function<String, Integer>) PacScriptMethods::dnsDomainLevels);
            engine.put("dnsResolve", (Function<String, String>) PacScriptMethods::dnsResolve);
            engine.put("isInNet", new IsInNetProxy());
            engine.put("isPlainHostName", (Function<String, Boolean>) PacScriptMethods::isPlainHostName);
            engine.put("isResolvable", (Function<String, Boolean>) PacScriptMethods::isResolvable);
            engine.put("localHostOrDomainIs", (BiFunction<String, String, Boolean>) PacScriptMethods::localHostOrDomainIs);
            engine.put("myIpAddress", (Supplier<String>) PacScriptMethods::myIpAddress);
            engine.put("shExpMatch", (BiFunction<String, String, Boolean>) PacScriptMethods::shExpMatch);
            engine.put("timeRange", new TimeRangeProxy());
            engine.put("weekdayRange", new WeekdayRangeProxy());
            log.trace("completed setting up javascript runtime with global PAC functions");
            return engine;
        }
    }

    @Override
    public String getScriptSource() {
        return source;
    }

    @Override
    public String evaluate(String url, String host) throws ProxyEvaluationException {
        // url and host are pasted inside double quotes into the script text below. These patterns
        // admit no quotes, spaces or backslashes. The url must also end in a character outside
        // "?!:,.;". The host must be dot-separated alphanumeric labels with inner hyphens only, so
        // an empty host, a trailing dot, a port or a bracketed IPv6 literal are rejected. A failed
        // check throws IllegalArgumentException before the try, so it is not wrapped. A null
        // argument throws NullPointerException.
        Preconditions.checkArgument(url.matches("[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"), "invalid url argument");
        Preconditions.checkArgument(host
                .matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$"),
                "invalid host argument");
        try {

            StringBuilder script = new StringBuilder(source);
            script.append(String.format(" ;%s (\"%s\", \"%s\");", PAC_FUNCTION_NAME, url, host));

            return evaluateScript(script.toString());

        } catch (Exception e) {
            // Wraps every failure inside the try: script errors, sandbox limit breaches, and a
            // ClassCastException when FindProxyForURL returns a non-string.
            throw new ProxyEvaluationException("Error while executing PAC script: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Includes the whole PAC source, which can be long.
        return "JavaxPacScriptParser [source=" + source + ", engine=" + engine + "]";
    }

    private String evaluateScript(String scriptSource) throws ScriptException {
        NashornSandbox sandbox = nashornSandboxSupplier.get();

        // Injecting the engine's bindings makes the PAC functions bound in setupEngine visible to the
        // sandboxed script. A null script result is returned as null.
        for (Map.Entry<String, Object> binding : engine.getBindings(ScriptContext.ENGINE_SCOPE).entrySet()) {
            sandbox.inject(binding.getKey(), binding.getValue());
        }
        return (String) sandbox.eval(scriptSource);
    }
}
