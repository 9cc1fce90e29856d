/*
 * Holds per-context parameter overrides in a map and chains each inner context to the one that
 * created it. A lookup checks this context first, then walks up the parents, and falls back to the
 * caller's default when no context has set the parameter.
 */
package javolution.context.internal;

import javolution.context.LocalContext;
import javolution.util.FastMap;

/**
 * <p> This class represents the local context.</p>
 *     
 * @see     LocalContext
 */
public final class LocalContextImpl extends LocalContext {

    /**
     * Holds the parent context or <code>null</code> if none.
     */
    private LocalContextImpl parent;

    /**
     * Holds the local settings.
     */
    private FastMap<LocalContext.Parameter<?>, Object> localSettings = new FastMap<LocalContext.Parameter<?>, Object>();

    /**
     * Default constructor.
     */
    public LocalContextImpl() {
    }

    @Override
    protected LocalContext inner() {
        LocalContextImpl ctx = new LocalContextImpl();
        // The child starts with an empty map and shares no settings, so an override on the child
        // never reaches the parent.
        ctx.parent = this;
        return ctx;
    }

    public <T> void supersede(Parameter<T> param, T value) {
        // Null is rejected because getValue treats a null map entry as "not set here".
        if (value == null) throw new NullPointerException();
        localSettings.put(param, value);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getValue(Parameter<T> param, T defaultValue) {
        Object value = localSettings.get(param);
        // The nearest context wins: a child's override hides the parent's value for the same
        // parameter.
        if (value != null) return (T) value;
        LocalContextImpl parentCtx = this.parent;
        if (parentCtx != null)
            return parentCtx.getValue(param, defaultValue);
        // Reached only at the root when no context in the chain has a value.
        return defaultValue;
    }
}
