/*
 * Holds one instance-wide flag, read once at activation. Callers such as the test host pass
 * isEnabled() to FlatteningContext.create; the flag stays false until activate runs.
 */
package com.adobe.dxml.flattening;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Switches flattening on or off for the whole instance.
 */
@Component(name = "DXML Flattening Configuration",
        metatype = false)
@Service(FlatteningConfiguration.class)
@Property(name = "enabled", boolValue = false)
public class FlatteningConfiguration {

    private boolean enabled;

    /**
     * A missing property becomes the string "null" and parses to false. So does any value other
     * than a case-insensitive "true".
     */
    @Activate
    protected void activate(Map<String, Object> properties) {
        // A Boolean from the descriptor or a String from a configuration.
        enabled = Boolean.parseBoolean(String.valueOf(properties.get("enabled")));
    }

    public boolean isEnabled() {
        return enabled;
    }
}
