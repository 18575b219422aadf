/*
 * Holds the timestamp parsing settings, plus the target type and static dimensions that the
 * processor adds to every output record. All fields except the time zone are final and come from
 * the constructor. The time zone is supplied afterwards through its setter, so it stays null until
 * that call.
 */
package com.dratador.stage.config;

import java.util.Map;

public class ParsingConfig {

    /**
     * Constant names are lower case because the stage turns the configured string into a constant
     * with valueOf, which is case-sensitive, and writes name() back out as the target_type
     * property.
     */
    public enum DRATADOR_TARGET_TYPE {
        counter,
        gauge
    }

    private final String timestampFieldPath;
    private final String timestampFormat;
    private final DRATADOR_TARGET_TYPE targetType;
    /**
     * Not final and not a constructor argument; null or blank leaves the formatter on its default
     * zone.
     */
    private String timestampTimeZone;
    private final Map<String, String> additionalStaticDimensions;

    /**
     * timestampFormat uses SimpleDateFormat pattern syntax, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public ParsingConfig(String timestampFieldPath, String timestampFormat, DRATADOR_TARGET_TYPE targetType, Map<String, String> additionalStaticDimensions) {
        this.timestampFieldPath = timestampFieldPath;
        this.timestampFormat = timestampFormat;
        this.targetType = targetType;
        this.additionalStaticDimensions = additionalStaticDimensions;
    }

    public Map<String, String> getAdditionalStaticDimensions() {
        return additionalStaticDimensions;
    }

    public String getTimestampFieldPath() {
        return timestampFieldPath;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public String getTimestampTimeZone() {
        return timestampTimeZone;
    }

    public void setTimestampTimeZone(String timestampTimeZone) {
        this.timestampTimeZone = timestampTimeZone;
    }

    public DRATADOR_TARGET_TYPE getTargetType() {
        return targetType;
    }

    /**
     * Printed inside Config's toString for the processor's init log line.
     */
    @Override
    public String toString() {
        return "ParsingConfig{" +
                "timestampFieldPath='" + timestampFieldPath + '\'' +
                ", timestampFormat='" + timestampFormat + '\'' +
                ", targetType=" + targetType +
                ", timestampTimeZone='" + timestampTimeZone + '\'' +
                '}';
    }
}
