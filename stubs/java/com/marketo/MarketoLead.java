// Stand-in for the Marketo SDK, which is not served; only the members this app calls.
package com.marketo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A lead: an email address plus custom fields. */
public class MarketoLead {

    private String email;
    private final Map<String, String> customFields = new LinkedHashMap<>();

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCustomField(String key, String value) {
        customFields.put(key, value);
    }

    public String getCustomField(String key) {
        return customFields.get(key);
    }

    public Map<String, String> getCustomFields() {
        return Collections.unmodifiableMap(customFields);
    }
}
