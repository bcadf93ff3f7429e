/*
 * Holds the Terms SDK's persisted state in memory and moves it to and from one private
 * SharedPreferences file. loadStoredConfig replaces every field with what is stored, and
 * saveStoredConfig rewrites the whole file from the fields. The setters change memory only, so a
 * change lasts only once saveStoredConfig runs, and a loadStoredConfig before that discards it.
 * Each instance keeps its own copy, so one instance sees another's saved values only after its own
 * loadStoredConfig.
 */
package com.velteno.libterms.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.util.Date;

/**
 * The Terms SDK's state, kept in SharedPreferences: the values are held in memory and read and
 * written as a whole by loadStoredConfig and saveStoredConfig. A null value is stored as a missing
 * key.
 */
public final class SharedData
{
    /**
     * Every key lives in this one file. saveStoredConfig clears the whole file, so any other key
     * put in it is lost on the next save.
     */
    private static final String SHARED_PREFERENCES_NAME = "TermsSharedData";

    private static final String KEY_RESOURCE_PACKAGE_NAME = "resourcePackageName";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_VERSION_USER_ACCEPTED = "versionUserAccepted";
    private static final String KEY_AGE_OF_USER_ON_ACCEPT = "ageOfUserOnAccept";
    private static final String KEY_PREVIOUS_COMPLIANCE_LEVEL = "previousTermsComplianceLevel";
    private static final String KEY_LAST_TERMS_CONFIG = "lastTermsConfig";
    private static final String KEY_DATE_LAST_CHECKED = "dateLastChecked";
    private static final String KEY_REACCEPT_IS_PENDING = "reacceptIsPending";
    private static final String KEY_TERM_ACCEPTANCE_REQUIRED = "termAcceptanceRequired";
    private static final String KEY_AGE_GATE_REQUIRED = "ageGateRequired";
    private static final String KEY_CAN_PASS_UNDER_AGE = "canPassUnderAge";
    private static final String KEY_HAS_ACCEPTED_ON_FIRST_RUN = "hasAcceptedOnFirstRun";

    private final Context context;
    /**
     * Turns lastTermsConfig to and from the JSON string stored under KEY_LAST_TERMS_CONFIG.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private String resourcePackageName;
    private String countryCode;
    private Integer versionUserAccepted;
    private Integer ageOfUserOnAccept;
    private TermsComplianceLevel previousTermsComplianceLevel;
    /**
     * Kept as JSON in the preferences; null after a load whose stored JSON could not be read.
     */
    private TermsConfig lastTermsConfig;
    /**
     * Stored as milliseconds since the epoch under KEY_DATE_LAST_CHECKED.
     */
    private Date dateLastCheckedDate;
    private Boolean reacceptIsPending;
    private Boolean termAcceptanceRequired;
    private Boolean ageGateRequired;
    private Boolean canPassUnderAge;
    private Boolean hasAcceptedOnFirstRun;

    public SharedData(final Context context)
    {
        this.context = context;
    }

    /**
     * Every field is overwritten, including values set in memory but not yet saved.
     */
    public void loadStoredConfig()
    {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        resourcePackageName = prefs.getString(KEY_RESOURCE_PACKAGE_NAME, null);
        countryCode = prefs.getString(KEY_COUNTRY_CODE, null);
        // The contains check tells a stored 0 apart from no value, so a missing key gives null
        // rather than the 0 default.
        versionUserAccepted = prefs.contains(KEY_VERSION_USER_ACCEPTED) ? Integer.valueOf(prefs.getInt(KEY_VERSION_USER_ACCEPTED, 0)) : null;
        ageOfUserOnAccept = prefs.contains(KEY_AGE_OF_USER_ON_ACCEPT) ? Integer.valueOf(prefs.getInt(KEY_AGE_OF_USER_ON_ACCEPT, 0)) : null;
        final String level = prefs.getString(KEY_PREVIOUS_COMPLIANCE_LEVEL, null);
        // The level is stored by its enum constant name, matching the name() that saveStoredConfig
        // writes.
        previousTermsComplianceLevel = (level == null) ? null : TermsComplianceLevel.valueOf(level);
        // Reset first, so a config from an earlier load does not survive when the stored JSON is
        // missing or unreadable.
        lastTermsConfig = null;
        final String configJson = prefs.getString(KEY_LAST_TERMS_CONFIG, null);
        if (configJson != null) {
            try {
                lastTermsConfig = objectMapper.readValue(configJson, TermsConfig.class);
            } catch (Exception e) {
                TermsLog.e("Terms", "Failed to read the stored terms config: " + e);
            }
        }
        // Example: a stored 1000 becomes a Date one second after the epoch. No key gives null.
        dateLastCheckedDate = prefs.contains(KEY_DATE_LAST_CHECKED) ? new Date(prefs.getLong(KEY_DATE_LAST_CHECKED, 0)) : null;
        reacceptIsPending = getBoolean(prefs, KEY_REACCEPT_IS_PENDING);
        termAcceptanceRequired = getBoolean(prefs, KEY_TERM_ACCEPTANCE_REQUIRED);
        ageGateRequired = getBoolean(prefs, KEY_AGE_GATE_REQUIRED);
        canPassUnderAge = getBoolean(prefs, KEY_CAN_PASS_UNDER_AGE);
        hasAcceptedOnFirstRun = getBoolean(prefs, KEY_HAS_ACCEPTED_ON_FIRST_RUN);
    }

    /**
     * Writes every field at once, so callers set all the values they want kept and then call this.
     */
    public void saveStoredConfig()
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // Clearing first drops the keys of fields that are now null, which is how a null is stored
        // as a missing key.
        editor.clear();
        // A null String also leaves the key unset, since SharedPreferences treats putString with
        // null as a removal.
        editor.putString(KEY_RESOURCE_PACKAGE_NAME, resourcePackageName);
        editor.putString(KEY_COUNTRY_CODE, countryCode);
        if (versionUserAccepted != null) {
            editor.putInt(KEY_VERSION_USER_ACCEPTED, versionUserAccepted);
        }
        if (ageOfUserOnAccept != null) {
            editor.putInt(KEY_AGE_OF_USER_ON_ACCEPT, ageOfUserOnAccept);
        }
        editor.putString(KEY_PREVIOUS_COMPLIANCE_LEVEL, previousTermsComplianceLevel == null ? null : previousTermsComplianceLevel.name());
        // If serialising fails, the key stays cleared, so the next load yields a null config.
        if (lastTermsConfig != null) {
            try {
                editor.putString(KEY_LAST_TERMS_CONFIG, objectMapper.writeValueAsString(lastTermsConfig));
            } catch (Exception e) {
                TermsLog.e("Terms", "Failed to store the terms config: " + e);
            }
        }
        if (dateLastCheckedDate != null) {
            editor.putLong(KEY_DATE_LAST_CHECKED, dateLastCheckedDate.getTime());
        }
        putBoolean(editor, KEY_REACCEPT_IS_PENDING, reacceptIsPending);
        putBoolean(editor, KEY_TERM_ACCEPTANCE_REQUIRED, termAcceptanceRequired);
        putBoolean(editor, KEY_AGE_GATE_REQUIRED, ageGateRequired);
        putBoolean(editor, KEY_CAN_PASS_UNDER_AGE, canPassUnderAge);
        putBoolean(editor, KEY_HAS_ACCEPTED_ON_FIRST_RUN, hasAcceptedOnFirstRun);
        // apply updates the shared in-memory preferences at once and writes to disk in the
        // background. A load in this process right after therefore sees the new values.
        editor.apply();
    }

    /**
     * A missing key maps to null and a stored key to its boolean; the false default is never
     * returned for a missing key.
     */
    private static Boolean getBoolean(final SharedPreferences prefs, final String key)
    {
        return prefs.contains(key) ? Boolean.valueOf(prefs.getBoolean(key, false)) : null;
    }

    /**
     * A null value writes nothing, so after the clear in saveStoredConfig the key is absent.
     */
    private static void putBoolean(final SharedPreferences.Editor editor, final String key, final Boolean value)
    {
        if (value != null) {
            editor.putBoolean(key, value);
        }
    }

    /**
     * Falls back to the app's own package when none was set. TermsActivity then looks up its views
     * and strings by name in that package.
     */
    public String getResourcePackageNameOrDefault()
    {
        return resourcePackageName != null ? resourcePackageName : context.getPackageName();
    }

    public void setResourcePackageName(final String resourcePackageName)
    {
        this.resourcePackageName = resourcePackageName;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(final String countryCode)
    {
        this.countryCode = countryCode;
    }

    public Integer getVersionUserAccepted()
    {
        return versionUserAccepted;
    }

    public void setVersionUserAccepted(final Integer versionUserAccepted)
    {
        this.versionUserAccepted = versionUserAccepted;
    }

    public Integer getAgeOfUserOnAccept()
    {
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(final Integer ageOfUserOnAccept)
    {
        this.ageOfUserOnAccept = ageOfUserOnAccept;
    }

    public TermsComplianceLevel getPreviousTermsComplianceLevel()
    {
        return previousTermsComplianceLevel;
    }

    public void setPreviousTermsComplianceLevel(final TermsComplianceLevel previousTermsComplianceLevel)
    {
        this.previousTermsComplianceLevel = previousTermsComplianceLevel;
    }

    public TermsConfig getLastTermsConfig()
    {
        return lastTermsConfig;
    }

    public void setLastTermsConfig(final TermsConfig lastTermsConfig)
    {
        this.lastTermsConfig = lastTermsConfig;
    }

    /**
     * The date can only be set; it is read back as an elapsed time through
     * getMillisSinceLastCheckedDate.
     */
    public void setDateLastCheckedDate(final Date dateLastCheckedDate)
    {
        this.dateLastCheckedDate = dateLastCheckedDate;
    }

    /**
     * -1 when never checked.
     */
    public Long getMillisSinceLastCheckedDate()
    {
        // Example: last checked at 1,000 ms since the epoch and now 61,000 ms gives 60,000.
        return dateLastCheckedDate == null ? Long.valueOf(-1) : Long.valueOf(System.currentTimeMillis() - dateLastCheckedDate.getTime());
    }

    public Boolean getReacceptIsPending()
    {
        return reacceptIsPending;
    }

    public void setReacceptIsPending(final Boolean reacceptIsPending)
    {
        this.reacceptIsPending = reacceptIsPending;
    }

    public Boolean getTermAcceptanceRequired()
    {
        return termAcceptanceRequired;
    }

    public void setTermAcceptanceRequired(final Boolean termAcceptanceRequired)
    {
        this.termAcceptanceRequired = termAcceptanceRequired;
    }

    /**
     * Null when never stored; TermsActivity shows the age field only for a stored true.
     */
    public Boolean getAgeGateRequired()
    {
        return ageGateRequired;
    }

    public void setAgeGateRequired(final Boolean ageGateRequired)
    {
        this.ageGateRequired = ageGateRequired;
    }

    /**
     * Null when never stored; TermsActivity then refuses an entered age below the minimum.
     */
    public Boolean getCanPassUnderAge()
    {
        return canPassUnderAge;
    }

    public void setCanPassUnderAge(final Boolean canPassUnderAge)
    {
        this.canPassUnderAge = canPassUnderAge;
    }

    public Boolean getHasAcceptedOnFirstRun()
    {
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(final Boolean hasAcceptedOnFirstRun)
    {
        this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
    }
}
