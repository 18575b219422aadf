/*
 * Holds the settings the JSON processor needs, all in final fields set by one constructor call and
 * only read afterwards. These settings are where the measurement name lives, the two regular
 * expressions and the search path that select records and properties, the dimension mapping, and
 * the nested timestamp and target-type settings. The processor's init reads each value once
 * through the getters and copies it into its own fields.
 */
package com.dratador.stage.config;

import java.util.Map;

public class Config {

    /**
     * Field path whose value is tested against the measurement search regex to decide whether a
     * record is processed at all.
     */
    private final String measurementPath;

    private final String measurementSearchRegex;
    private final String measurementSearchPath;

    private final String measurementPropertiesSearchRegex;
    /**
     * Keys are field paths in the incoming record and values are the property names they are
     * written under in the output. The map reference is stored as given, not copied.
     */
    private final Map<String, String> dimPathToNamesMapping;
    private final ParsingConfig parsingConfig;

    /**
     * No argument is validated here; the processor's init compiles the two regex strings and
     * reports syntax errors as configuration issues.
     */
    public Config(String measurementPath, String measurementSearchRegex, String measurementSearchPath, String measurementPropertiesSearchRegex, Map<String, String> dimPathToNamesMapping, ParsingConfig parsingConfig) {
        this.measurementPath = measurementPath;
        this.measurementSearchRegex = measurementSearchRegex;
        this.measurementSearchPath = measurementSearchPath;
        this.measurementPropertiesSearchRegex = measurementPropertiesSearchRegex;
        this.dimPathToNamesMapping = dimPathToNamesMapping;
        this.parsingConfig = parsingConfig;
    }

    public String getMeasurementSearchRegex() {
        return measurementSearchRegex;
    }

    public String getMeasurementSearchPath() {
        return measurementSearchPath;
    }

    public String getMeasurementPropertiesSearchRegex() {
        return measurementPropertiesSearchRegex;
    }

    public Map<String, String> getDimPathToNamesMapping() {
        return dimPathToNamesMapping;
    }

    public String getMeasurementPath() {
        return measurementPath;
    }

    public ParsingConfig getParsingConfig() {
        return parsingConfig;
    }

    /**
     * Printed by the processor's init log line; the nested ParsingConfig contributes through its
     * own toString.
     */
    @Override
    public String toString() {
        return "Config{" +
                "measurementPath='" + measurementPath + '\'' +
                ", measurementSearchRegex='" + measurementSearchRegex + '\'' +
                ", measurementSearchPath='" + measurementSearchPath + '\'' +
                ", measurementPropertiesSearchRegex='" + measurementPropertiesSearchRegex + '\'' +
                ", dimPathToNamesMapping=" + dimPathToNamesMapping +
                ", parsingConfig=" + parsingConfig +
                '}';
    }
}
