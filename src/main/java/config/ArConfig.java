/*
 * One static field holds the rule object that ArConfigLoader fills and the tests reset to null.
 */
package config;

import org.json.JSONObject;

/**
 * The loaded recognition rules: an object keyed by app package, each value an array of rule
 * objects. Null until rules are loaded or sent from Flutter.
 */
public final class ArConfig {
    public static JSONObject config;
}
