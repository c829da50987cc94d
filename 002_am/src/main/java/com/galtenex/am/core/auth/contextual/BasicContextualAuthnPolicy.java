/*
 * Scores the risk of a login from contextual data carried in the login parameters, and maps that
 * score to an authentication outcome. evaluateAfterLogin asks the nested BasicRiskScoreEngine for
 * a score, compares it with two configurable thresholds, and turns the chosen action into the
 * denied or sufficient flags of an EvalResult. The engine starts from the configured initial
 * score, adds a geolocation part and a time-of-day part, then applies the rooted-device rule, with
 * the running total capped at 100 by RiskScore. Every setting is read from the
 * IContextualAuthnPolicy by the attribute keys declared here, and the matching AttributeDefinition
 * constants describe their types, defaults, ranges and allowed choices.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.contextual.ContextualInfo;
import com.galtenex.am.core.contextual.Geolocation;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ContextualAuthnHistoryTO;
import com.galtenex.am.dto.exception.ContextualAuthnException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * 
 * Contextual Authentication Policy.
 * <p>
 * OVERVIEW:<br/>
 * Evaluates the risk score to determine which action to perform.
 * <p>
 * The risk score is computed from the following:
 * <ol>
 * <li>Initial Risk Score: This is a configurable value.</li>
 * <li>Geolocation Risk: Adds to the risk score a configurable value based on:
 * <ol>
 * <li>Countries: If identified country is in a list of high risk
 * countries, mid risk countries or low risk countries, then adds to the risk
 * score configurable values.</li>
 * <li>The "New" Country, Subdivision and City: If the geolocation of the client
 * cannot be found in any of the user's previous geolocation (examined from
 * Contextual Authn History going back a configurable number of successful logins),
 * then adds to the risk score the corresponding increment for a new Country,
 * Subdivision or City</li>
 * </ol>
 * </li>
 * <li>Time-oF-Day Risk: If the current time in the client's location is within
 * a risky period (e.g., from 1800 to 0900), then adds to the risk score a
 * configurable value.</li>
 * <li>Rooted Status: If the client's device is reported as rooted (value "true"),
 * then the risk score is either increased by a given value or raised to at least
 * a given value.</li>
 * </ol>
 * 
 */
public class BasicContextualAuthnPolicy implements IContextualAuthnPolicyHandler {

    /**
     * Shared class logger. The engine logs every increase to the score at info level, so the
     * reason for a final score can be traced from the log.
     */
    private static Logger logger = Logger.getLogger(BasicContextualAuthnPolicy.class);

    private IServerContext serverContext;

    /**
     * Stores the server context only; the base object argument is not kept.
     */
    @Override
    public void initialize(IServerContext serverContext, IBaseObject baseObj) {
        this.serverContext = serverContext;
    }

    /**
     * Attribute keys under which this policy's settings are stored. evaluateAfterLogin and the
     * engine read values from the IContextualAuthnPolicy by these exact strings, so renaming a
     * value here changes which stored attribute is read.
     */
    public final static String ATTR_initialRiskScore = "initialRiskScore";    
    public final static String ATTR_ifGeolocationCannotBeDetermined = "ifGeolocationCannotBeDetermined";
    public final static String ATTR_lowRiskCountriesList = "lowRiskCountriesList";
    public final static String ATTR_midRiskCountriesList = "midRiskCountriesList";
    public final static String ATTR_highRiskCountriesList = "highRiskCountriesList";
    public final static String ATTR_lowRiskCountriesRiskScoreChange = "lowRiskCountriesRiskScoreChange";
    public final static String ATTR_midRiskCountriesRiskScoreChange = "midRiskCountriesRiskScoreChange";
    public final static String ATTR_highRiskCountriesRiskScoreChange = "highRiskCountriesRiskScoreChange";
    public final static String ATTR_maxNoOfSuccessfulLoginToMonitor = "maxNoOfSuccessfulLoginToMonitor";
    public final static String ATTR_ifCountryIsNewIncreaseRiskScoreBy = "ifCountryIsNewIncreaseRiskScoreBy";
    public final static String ATTR_ifSubdivisionIsNewIncreaseRiskScoreBy = "ifSubdivisionIsNewIncreaseRiskScoreBy";
    public final static String ATTR_ifCityIsNewIncreaseRiskScoreBy = "ifCityIsNewIncreaseRiskScoreBy";
    public final static String ATTR_isEnabledTimeOfDayRiskAssessment = "isEnabledTimeOfDayRiskAssessment";
    public final static String ATTR_timeOfDayFrom = "timeOfDayFrom";
    public final static String ATTR_timeOfDayTo = "timeOfDayTo";
    public final static String ATTR_timeOfDayIncreaseRiskScoreBy = "timeOfDayIncreaseRiskScoreBy";    
    public final static String ATTR_isEnabledRootedStatusRiskAssessment = "isEnabledRootedStatusRiskAssessment";
    public final static String ATTR_rootedStatusRiskScoreAction = "rootedStatusRiskScoreAction";
    public final static String ATTR_rootedStatusRiskScoreActionValue = "rootedStatusRiskScoreActionValue";
    

    /**
     * Each definition pairs a key with its data type and encryption flag, plus a default, and for
     * scores a 0 to 100 floor and ceiling. The initial score, default 0, is the starting value of
     * RiskScore before any increment is added.
     */
    public final static AttributeDefinition DEF_initialRiskScore =
            new AttributeDefinition(ATTR_initialRiskScore,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(0)
                    .setFloor(0)
                    .setCeiling(100);
    
    /**
     * Used when the login parameters yield no geolocation, or a null or empty country code.
     * computeGeolocationRiskScore compares it case-insensitively and falls back to the high level
     * for anything other than the low or mid choice.
     */
    public final static AttributeDefinition DEF_ifGeolocationCannotBeDetermined =
            new AttributeDefinition(ATTR_ifGeolocationCannotBeDetermined,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("treatAsHighRiskCountry")
                    .setChoiceList(new String[] {
                        "treatAsHighRiskCountry", "treatAsMidRiskCountry", "treatAsLowRiskCountry" });
    
    public final static AttributeDefinition DEF_lowRiskCountriesList =
            new AttributeDefinition(ATTR_lowRiskCountriesList,
                    AttributeTO.DataType.MULTISTRING,
                    AttributeTO.EncryptionFlag.NO,
                    false);
    
    public final static AttributeDefinition DEF_midRiskCountriesList =
            new AttributeDefinition(ATTR_midRiskCountriesList,
                    AttributeTO.DataType.MULTISTRING,
                    AttributeTO.EncryptionFlag.NO,
                    false);
    
    /**
     * Country lists hold country ISO codes matched case-insensitively, plus the keywords All and
     * All Others. The high list defaults to All Others, so with nothing else configured, a located
     * country that appears in no list is scored as high risk.
     */
    public final static AttributeDefinition DEF_highRiskCountriesList =
            new AttributeDefinition(ATTR_highRiskCountriesList,
                    AttributeTO.DataType.MULTISTRING,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(new String[] { "All Others" });

    /**
     * Country-level increments, each held to 0..100 by its definition. computeGeolocationRiskScore
     * adds at most one of them, chosen by the level resolved for the current login.
     */
    public final static AttributeDefinition DEF_lowRiskCountriesRiskScoreChange =
            new AttributeDefinition(ATTR_lowRiskCountriesRiskScoreChange,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue(0L)
                    .setFloor(0)
                    .setCeiling(100);
    
    public final static AttributeDefinition DEF_midRiskCountriesRiskScoreChange =
            new AttributeDefinition(ATTR_midRiskCountriesRiskScoreChange,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue(30L)
                    .setFloor(0)
                    .setCeiling(100);
    
    public final static AttributeDefinition DEF_highRiskCountriesRiskScoreChange =
            new AttributeDefinition(ATTR_highRiskCountriesRiskScoreChange,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue(100L)
                    .setFloor(0)
                    .setCeiling(100);
    
    /**
     * Passed as the count argument to getContextualAuthnHistoryNumSuccessful when the new-country,
     * new-subdivision and new-city checks fetch the user's successful login history. The default
     * is 10.
     */
    public final static AttributeDefinition DEF_maxNoOfSuccessfulLoginToMonitor =
            new AttributeDefinition(ATTR_maxNoOfSuccessfulLoginToMonitor,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(10)
                    .setFloor(0)
                    .setCeiling(100);
    
    /**
     * New-location increments. Only one of the three is added per login: the first that applies,
     * in country, subdivision, city order. With defaults, a new country adds 40, not 40+30+20.
     */
    public final static AttributeDefinition DEF_ifCountryIsNewIncreaseRiskScoreBy =
            new AttributeDefinition(ATTR_ifCountryIsNewIncreaseRiskScoreBy,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(40)
                    .setFloor(0)
                    .setCeiling(100);
    
    public final static AttributeDefinition DEF_ifSubdivisionIsNewIncreaseRiskScoreBy =
            new AttributeDefinition(ATTR_ifSubdivisionIsNewIncreaseRiskScoreBy,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(30)
                    .setFloor(0)
                    .setCeiling(100);
    
    public final static AttributeDefinition DEF_ifCityIsNewIncreaseRiskScoreBy =
            new AttributeDefinition(ATTR_ifCityIsNewIncreaseRiskScoreBy,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(20)
                    .setFloor(0)
                    .setCeiling(100);
    
    /**
     * Time-of-day switch. The engine compares it with yes, ignoring case, so any other stored
     * value turns the check off.
     */
    public final static AttributeDefinition DEF_isEnabledTimeOfDayRiskAssessment =
            new AttributeDefinition(ATTR_isEnabledTimeOfDayRiskAssessment,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue("yes")
                    .setChoiceList(new String[] {
                        "yes", "no" });
    
    /**
     * Window bounds are whole-hour strings. The engine parses the string and divides by 100, so
     * 1800 becomes hour 18 and minutes never enter the comparison.
     */
    public final static AttributeDefinition DEF_timeOfDayFrom =
            new AttributeDefinition(ATTR_timeOfDayFrom,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("1800")
                    .setChoiceList(new String[] {
                        "0000", "0100", "0200", "0300",
                        "0400", "0500", "0600", "0700",
                        "0800", "0900", "1000", "1100",
                        "1200", "1300", "1400", "1500",
                        "1600", "1700", "1800", "1900",
                        "2000", "2100", "2200", "2300" });
    
    /**
     * With the defaults 1800 and 0900, the window wraps past midnight and covers local hours 18
     * through 8.
     */
    public final static AttributeDefinition DEF_timeOfDayTo =
            new AttributeDefinition(ATTR_timeOfDayTo,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("0900")
                    .setChoiceList(new String[] {
                        "0000", "0100", "0200", "0300",
                        "0400", "0500", "0600", "0700",
                        "0800", "0900", "1000", "1100",
                        "1200", "1300", "1400", "1500",
                        "1600", "1700", "1800", "1900",
                        "2000", "2100", "2200", "2300" });
    
    /**
     * Added once when the client's local hour falls inside the window.
     */
    public final static AttributeDefinition DEF_timeOfDayIncreaseRiskScoreBy =
            new AttributeDefinition(ATTR_timeOfDayIncreaseRiskScoreBy,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(30)
                    .setFloor(0)
                    .setCeiling(100);
    
    /**
     * Rooted-device switch, compared with yes case-insensitively in the same way as the
     * time-of-day switch.
     */
    public final static AttributeDefinition DEF_isEnabledRootedStatusRiskAssessment =
            new AttributeDefinition(ATTR_isEnabledRootedStatusRiskAssessment,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue("yes")
                    .setChoiceList(new String[] {
                        "yes", "no" });
    
    /**
     * increaseRiskScoreBy adds the value to the score. setMinimumRiskScoreTo raises the score to
     * at least the value through RiskScore.max, leaving a higher score unchanged.
     */
    public final static AttributeDefinition DEF_rootedStatusRiskScoreAction =
            new AttributeDefinition(ATTR_rootedStatusRiskScoreAction,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue("setMinimumRiskScoreTo")
                    .setChoiceList(new String[] {
                        "increaseRiskScoreBy", "setMinimumRiskScoreTo" });
    
    /**
     * Default 30. Under the default action, a rooted device with score 10 ends at 30, while a
     * score of 60 stays at 60.
     */
    public final static AttributeDefinition DEF_rootedStatusRiskScoreActionValue =
            new AttributeDefinition(ATTR_rootedStatusRiskScoreActionValue,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(30)
                    .setFloor(0)
                    .setCeiling(100);

    /**
     * The thresholds split the score into bands. Band 1 applies when the score is above threshold
     * 1, band 2 when it is above threshold 2, and band 3 otherwise.
     */
    public final static String ATTR_riskScoreThreshold_01 = "riskScoreThreshold_01";
    public final static String ATTR_riskScoreThreshold_02 = "riskScoreThreshold_02";
    public final static String ATTR_riskScoreThreshold_03 = "riskScoreThreshold_03";
    public final static String ATTR_contextualAction_01 = "contextualAction_01";
    public final static String ATTR_contextualAction_02 = "contextualAction_02";
    public final static String ATTR_contextualAction_03 = "contextualAction_03";

    /**
     * Default 80: scores from 81 to 100 take contextualAction_01, which defaults to denyLogin.
     */
    public final static AttributeDefinition DEF_riskScoreThreshold_01 =
            new AttributeDefinition(ATTR_riskScoreThreshold_01,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(80)
                    .setFloor(0)
                    .setCeiling(100);

    /**
     * Default 20: scores from 21 to 80 take contextualAction_02 (default perform2FA), and scores
     * of 20 or below take contextualAction_03 (default perform1FA). If threshold 1 is not above
     * threshold 2, the second band can never be chosen, because any score above threshold 2 is
     * then also above threshold 1.
     */
    public final static AttributeDefinition DEF_riskScoreThreshold_02 =
            new AttributeDefinition(ATTR_riskScoreThreshold_02,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setDefaultValue(20)
                    .setFloor(0)
                    .setCeiling(100);

    public final static AttributeDefinition DEF_riskScoreThreshold_03 =
            new AttributeDefinition(ATTR_riskScoreThreshold_03,
                    AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO,
                    false);

    /**
     * Action names are matched case-insensitively in evaluateAfterLogin. perform1FA through
     * perform4FA mark the result sufficient once the login module index reaches N-1, and denyLogin
     * marks it denied.
     */
    public final static AttributeDefinition DEF_contextualAction_01 =
            new AttributeDefinition(ATTR_contextualAction_01,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("denyLogin")
                    .setChoiceList(new String[] {
                        "perform1FA", "perform2FA", "perform3FA",
                        "perform4FA", "perform5FA", "denyLogin" });

    public final static AttributeDefinition DEF_contextualAction_02 =
            new AttributeDefinition(ATTR_contextualAction_02,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("perform2FA")
                    .setChoiceList(new String[] {
                        "perform1FA", "perform2FA", "perform3FA",
                        "perform4FA", "perform5FA", "denyLogin" });

    public final static AttributeDefinition DEF_contextualAction_03 =
            new AttributeDefinition(ATTR_contextualAction_03,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setDefaultValue("perform1FA")
                    .setChoiceList(new String[] {
                        "perform1FA", "perform2FA", "perform3FA",
                        "perform4FA", "perform5FA", "denyLogin" });

    /**
     * Full list of settings exposed through getAttributeDefinitions. The array captures the values
     * of the DEF_ constants declared above it when the class initializes.
     */
    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
            DEF_initialRiskScore,
            DEF_ifGeolocationCannotBeDetermined,
            DEF_lowRiskCountriesList,
            DEF_midRiskCountriesList,
            DEF_highRiskCountriesList,
            DEF_lowRiskCountriesRiskScoreChange,
            DEF_midRiskCountriesRiskScoreChange,
            DEF_highRiskCountriesRiskScoreChange,
            DEF_maxNoOfSuccessfulLoginToMonitor,
            DEF_ifCountryIsNewIncreaseRiskScoreBy,
            DEF_ifSubdivisionIsNewIncreaseRiskScoreBy,
            DEF_ifCityIsNewIncreaseRiskScoreBy,
            DEF_isEnabledTimeOfDayRiskAssessment,
            DEF_timeOfDayFrom,
            DEF_timeOfDayTo,
            DEF_timeOfDayIncreaseRiskScoreBy,
            DEF_isEnabledRootedStatusRiskAssessment,
            DEF_rootedStatusRiskScoreAction,
            DEF_rootedStatusRiskScoreActionValue,
            DEF_riskScoreThreshold_01,
            DEF_riskScoreThreshold_02,
            DEF_riskScoreThreshold_03,
            DEF_contextualAction_01,
            DEF_contextualAction_02,
            DEF_contextualAction_03 };
    /**
     * Built once from the array during class initialization. It comes after the array because
     * static initializers run in textual order.
     */
    public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Both getters hand back the static definitions built at class load, which are shared by all
     * instances.
     */
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Computes the risk score, picks one of three configured actions by comparing the score with
     * threshold 1 and threshold 2, and translates that action into EvalResult flags for the login
     * module at loginModuleIndex. Example with defaults: a score of 50 is above 20 but not above
     * 80, so perform2FA is chosen, and the result is sufficient only when loginModuleIndex is 1 or
     * more.
     */
    @Override
    public EvalResult evaluateAfterLogin(IContextualAuthnPolicy policy,
            ISession session, int loginModuleIndex,
            Map<String, String> params) throws QueryException {

        int riskScore = 0;
        EvalResult result = new EvalResult();
        
        try {
            riskScore = BasicRiskScoreEngine.computeRiskScore(policy, session, params);
        } catch (ContextualAuthnException e) {
            logger.error("Unable to compute risk score. " + e.getMessage(), e);
            result.denied = true;
            result.reason = "Unable to compute risk score";
            result.remark = e.getMessage();
            return result;
        }

        int threshold_01 = policy.getAttributeIntegerValueWithDefault(ATTR_riskScoreThreshold_01);
        int threshold_02 = policy.getAttributeIntegerValueWithDefault(ATTR_riskScoreThreshold_02);

        String action_01 = policy.getAttributeStringValueWithDefault(ATTR_contextualAction_01);
        String action_02 = policy.getAttributeStringValueWithDefault(ATTR_contextualAction_02);
        String action_03 = policy.getAttributeStringValueWithDefault(ATTR_contextualAction_03);

        String actionToPerform = null;
        // The comparison is strictly greater-than, so a score equal to a threshold falls into the
        // lower band. With threshold 1 at 80, a score of exactly 80 takes action 2.
        if (riskScore > threshold_01) {
            actionToPerform = action_01;
            result.reason = "Risk score (" + riskScore + ") > " + threshold_01;
        }
        else if (riskScore > threshold_02) {
            actionToPerform = action_02;
            result.reason = threshold_01 + " >= Risk score (" + riskScore + ") > " + threshold_02;
        }
        else {
            actionToPerform = action_03;
            result.reason = "Risk score (" + riskScore + ") <= " + threshold_02;
        }

        // Actions are compared case-insensitively. An action matching none of the names below sets
        // neither the denied flag nor the sufficient flag.
        if (actionToPerform.equalsIgnoreCase("denyLogin")) {
            result.denied = true;
        }
        else if (actionToPerform.equalsIgnoreCase("perform1FA")) {
            // perform1FA is met at index 0 or above. Each later branch needs one more index; for
            // example, perform3FA needs index 2. Below the required index, the sufficient flag
            // stays unset.
            if (loginModuleIndex >= 0) {
                result.sufficient = true;
            }            
        }
        else if (actionToPerform.equalsIgnoreCase("perform2FA")) {
            if (loginModuleIndex >= 1) {
                result.sufficient = true;
            }
        }
        else if (actionToPerform.equalsIgnoreCase("perform3FA")) {
            if (loginModuleIndex >= 2) {
                result.sufficient = true;
            }
        }
        else if (actionToPerform.equalsIgnoreCase("perform4FA")) {
            if (loginModuleIndex >= 3) {
                result.sufficient = true;
            }            
        }
        else if (actionToPerform.equalsIgnoreCase("perform5FA")) {
            // TBD
        }
        
        // reason is set on every path that reaches here; denied and sufficient are set only as
        // chosen above.
        return result;
    }
    
    
    
    
    /**
     * Static helper holding the scoring steps. computeRiskScore is its one public method, and it
     * calls the other steps in a fixed order.
     */
    private static class BasicRiskScoreEngine {
        
        // Risk Score value is capped at 100 (as max); it may go below 0
        private static class RiskScore {

            /**
             * Clipping happens only inside add, min and max, after the change is applied.
             */
            private int value = 0;
            
            /**
             * Stores the initial score as given, without clipping; the initialRiskScore definition
             * itself carries a ceiling of 100.
             */
            public RiskScore(int value) {
                this.value = value;
            }
            
            /**
             * Example: value 90 with add(30) gives 120, which is clipped to 100.
             */
            public void add(int change) {
                this.value += change;
                clipValue();
            }

            public void min(int minValue) {
                this.value = Math.min(this.value, minValue);
                clipValue();
            }

            /**
             * Raises the value to at least maxValue. It serves the setMinimumRiskScoreTo rooted
             * action; for example, value 10 with max(30) becomes 30.
             */
            public void max(int maxValue) {
                this.value = Math.max(this.value, maxValue);
                clipValue();
            }

            public int getValue() {
                return this.value;
            }
            
            @Override
            public String toString() {
                return String.valueOf(this.value);
            }

            private void clipValue() {
                if (this.value > 100) {
                    this.value = 100;
                }
            }
        }
        
        
        
        /**
         * Returns the geolocation part of the score as an unclipped sum: one country-level
         * increment plus at most one new-location increment from the user's successful login
         * history. Example with defaults: a located country in no list falls to All Others in the
         * high list (100). If it is also absent from the history, a further 40 is added, returning
         * 140 before RiskScore clips the total.
         */
        private static int computeGeolocationRiskScore(IContextualAuthnPolicy policy,
                ISession session, ContextualInfo info) {
            
            int riskScoreToReturn = 0;

            // info or its geolocation may be absent. Both cases collapse to null here, which
            // selects the fallback country level below and skips the history check.
            Geolocation geolocation = (null != info 
                    && null != info.getGeolocation()) ?
                            info.getGeolocation() : null;
            
            // Stays empty if the country matches no list and no list holds All Others. In that
            // case no country increment is added.
            String countryRiskLevel = "";
            
            String[] lowRiskCountriesList =
                    policy.getAttributeStringMultiValuesWithDefault(
                            ATTR_lowRiskCountriesList);
            String[] midRiskCountriesList =
                    policy.getAttributeStringMultiValuesWithDefault(
                            ATTR_midRiskCountriesList);
            String[] highRiskCountriesList =
                    policy.getAttributeStringMultiValuesWithDefault(
                            ATTR_highRiskCountriesList);
            
            
            // Determine countryRiskLevel
            if (geolocation != null 
                    && geolocation.getCountryIsoCode() != null
                    && !geolocation.getCountryIsoCode().isEmpty()) {
                String countryIsoCode = geolocation.getCountryIsoCode();
                // The check order decides ties. An explicit code or All in the high list beats the
                // mid list, which beats the low list. Only after that are the All Others entries
                // tried, in the same high, mid, low order. So with FR listed as low and All in
                // mid, FR scores as mid.
                if (isInList(highRiskCountriesList, countryIsoCode)
                        || isInList(highRiskCountriesList, "All")) {
                    countryRiskLevel = "high";
                }
                else if (isInList(midRiskCountriesList, countryIsoCode)
                        || isInList(midRiskCountriesList, "All")) {
                    countryRiskLevel = "mid";
                }
                else if (isInList(lowRiskCountriesList, countryIsoCode)
                        || isInList(lowRiskCountriesList, "All")) {
                    countryRiskLevel = "low";
                }
                else if (isInList(highRiskCountriesList, "All Others")) {
                    countryRiskLevel = "high";
                }
                else if (isInList(midRiskCountriesList, "All Others")) {
                    countryRiskLevel = "mid";
                }
                else if (isInList(lowRiskCountriesList, "All Others")) {
                    countryRiskLevel = "low";
                }
            }
            else {
                // Country unknown: use the configured fallback risk level
                String ifGeolocationCannotBeDetermined = policy.getAttributeStringValueWithDefault(
                        ATTR_ifGeolocationCannotBeDetermined);
                // Reached when there is no geolocation, or its country code is null or empty. Only
                // the two explicit lower choices avoid the high level.
                if (ifGeolocationCannotBeDetermined.equalsIgnoreCase("treatAsLowRiskCountry")) {
                    countryRiskLevel = "low";
                }
                else if (ifGeolocationCannotBeDetermined.equalsIgnoreCase("treatAsMidRiskCountry")) {
                    countryRiskLevel = "mid";
                }
                else {
                    countryRiskLevel = "high";
                }
            }
            // Add riskscore due to countryRiskLevel
            int lowRiskCountriesRiskScoreChange =
                    policy.getAttributeIntegerValueWithDefault(
                            ATTR_lowRiskCountriesRiskScoreChange);
            int midRiskCountriesRiskScoreChange =
                    policy.getAttributeIntegerValueWithDefault(
                            ATTR_midRiskCountriesRiskScoreChange);
            int highRiskCountriesRiskScoreChange =
                    policy.getAttributeIntegerValueWithDefault(
                            ATTR_highRiskCountriesRiskScoreChange);
            // A high level adds highRiskCountriesRiskScoreChange, default 100, which on its own
            // exceeds the default deny threshold of 80.
            if (countryRiskLevel.equalsIgnoreCase("high")) {
                riskScoreToReturn += highRiskCountriesRiskScoreChange;
                logger.info("Increase risk score by " + highRiskCountriesRiskScoreChange + 
                        " because user '" + session.getUserId() + "' is from '" +
                        ((geolocation == null) ? "unknown" : geolocation.getCountryIsoCode()) + 
                        "' which is a high risk country");
            }
            else if (countryRiskLevel.equalsIgnoreCase("mid")) {
                riskScoreToReturn += midRiskCountriesRiskScoreChange;
                logger.info("Increase risk score by " + midRiskCountriesRiskScoreChange + 
                        " because user '" + session.getUserId() + "' is from '" +
                        ((geolocation == null) ? "unknown" : geolocation.getCountryIsoCode()) + 
                        "' which is a mid risk country");
            }
            else if (countryRiskLevel.equalsIgnoreCase("low")) {
                riskScoreToReturn += lowRiskCountriesRiskScoreChange;
                logger.info("Increase risk score by " + lowRiskCountriesRiskScoreChange + 
                        " because user '" + session.getUserId() + "' is from '" +
                        ((geolocation == null) ? "unknown" : geolocation.getCountryIsoCode()) + 
                        "' which is a low risk country");
            }
            
            
            
            // Add riskscore due to Country, Subdivision and City not found in history list 
            if (geolocation != null) {
                // The history check runs whenever a geolocation exists, even when its country code
                // was empty and the fallback level was used above.
                int maxNoOfSuccessfulLoginToMonitor =
                        policy.getAttributeIntegerValueWithDefault(
                                ATTR_maxNoOfSuccessfulLoginToMonitor);
                int ifCountryIsNewIncreaseRiskScoreBy =
                        policy.getAttributeIntegerValueWithDefault(
                                ATTR_ifCountryIsNewIncreaseRiskScoreBy);
                int ifSubdivisionIsNewIncreaseRiskScoreBy =
                        policy.getAttributeIntegerValueWithDefault(
                                ATTR_ifSubdivisionIsNewIncreaseRiskScoreBy);
                int ifCityIsNewIncreaseRiskScoreBy =
                        policy.getAttributeIntegerValueWithDefault(
                                ATTR_ifCityIsNewIncreaseRiskScoreBy);
                
                try {
                    // The service is looked up through the J2seServerContext singleton.
                    IContextualAuthnService contextualAuthnService =
                            J2seServerContext.getInstance().getContextualAuthnService();
                    
                    // The session's user id and maxNoOfSuccessfulLoginToMonitor are passed in. A
                    // null or empty list makes the country check return false, so a user with no
                    // recorded successful logins is scored as coming from a new country.
                    List<ContextualAuthnHistoryTO> list = 
                            contextualAuthnService.getContextualAuthnHistoryNumSuccessful(
                                    session,
                                    session.getUserId(),
                                    maxNoOfSuccessfulLoginToMonitor,
                                    null);

                        // This is an else-if chain. A subdivision is checked only once the country
                        // has been seen, and a city only once country and subdivision have been
                        // seen together in one history entry.
                        if (!isCountryInHistoryList(list, geolocation)) {
                            riskScoreToReturn += ifCountryIsNewIncreaseRiskScoreBy;
                            logger.info("Increase risk score by " + ifCountryIsNewIncreaseRiskScoreBy + 
                                    " because user '" + session.getUserId() + "' has never login from '" +
                                    ((geolocation.getCountryIsoCode() == null) ? "unknown" : geolocation.getCountryIsoCode()) + 
                                    "' in the past " + maxNoOfSuccessfulLoginToMonitor + " successful logins");
                        }
                        else if (!isSubdivisionInHistoryList(list, geolocation)) {
                            // The country has been seen, but no single history entry holds both
                            // this country and this subdivision.
                            riskScoreToReturn += ifSubdivisionIsNewIncreaseRiskScoreBy;
                            logger.info("Increase risk score by " + ifSubdivisionIsNewIncreaseRiskScoreBy + 
                                    " because user '" + session.getUserId() + "' has never login from '" +
                                    ((geolocation.getSubdivisionIsoCode() == null) ? "unknown" : geolocation.getSubdivisionIsoCode()) + 
                                    "' in the past " + maxNoOfSuccessfulLoginToMonitor + " successful logins");
                        }
                        else if (!isCityInHistoryList(list, geolocation)) {
                            // Country and subdivision have been seen together, but never together
                            // with this city.
                            riskScoreToReturn += ifCityIsNewIncreaseRiskScoreBy;
                            logger.info("Increase risk score by " + ifCityIsNewIncreaseRiskScoreBy + 
                                    " because user '" + session.getUserId() + "' has never login from '" +
                                    ((geolocation.getCity() == null) ? "unknown" : geolocation.getCity()) + 
                                    "' in the past " + maxNoOfSuccessfulLoginToMonitor + " successful logins");
                        }
                        
                    
                }
                catch (Throwable e) {
                    // If the history cannot be fetched, just treat
                    // the country as not in history 
                    riskScoreToReturn += ifCountryIsNewIncreaseRiskScoreBy;
                    // Any Throwable while fetching or comparing the history adds the new-country
                    // increment, 40 with defaults. An unavailable history therefore still raises
                    // the score instead of ending the login.
                    logger.warn("Unable to get Contextual Authn History. " + 
                            "Increase risk score by " + ifCountryIsNewIncreaseRiskScoreBy, e);
                }
            }
            
            
            // Not clipped here; computeRiskScore adds this value to RiskScore, which caps the
            // total at 100.
            return riskScoreToReturn;
        }        
        
        /**
         * Adds timeOfDayIncreaseRiskScoreBy when the current instant, shifted into the client's
         * geolocation time zone, falls within the configured hour window. Returns 0 when the check
         * is disabled or no time zone is known.
         */
        private static int computeTimeOfDayRiskScore(IContextualAuthnPolicy policy, ContextualInfo info) {

            int riskScoreToReturn = 0;
            
            boolean isEnabledTimeOfDayRiskAssessment =
                    policy.getAttributeStringValueWithDefault(
                            ATTR_isEnabledTimeOfDayRiskAssessment)
                            .equalsIgnoreCase("yes");
            
            if (isEnabledTimeOfDayRiskAssessment) {
                
                Geolocation geolocation = (null != info 
                        && null != info.getGeolocation()) ?
                                info.getGeolocation() : null;
                                
                // Without a time zone string, the check is skipped and adds nothing to the score.
                if (geolocation != null 
                        && geolocation.getTimezone() != null
                        && !geolocation.getTimezone().isEmpty()) {
                    
                    DateTime serverTime = new DateTime();
                    // DateTimeZone.forID throws IllegalArgumentException for an unrecognised zone
                    // ID. Nothing in this class catches it, so it leaves computeRiskScore and
                    // evaluateAfterLogin unhandled.
                    DateTime clientTime = serverTime.withZone(DateTimeZone.forID(geolocation.getTimezone()));
                    logger.info("Client's time in zone '" + clientTime.getZone() + "' is " +
                                clientTime.getHourOfDay() + ":" +
                                clientTime.getMinuteOfHour() + ":" + 
                                clientTime.getSecondOfMinute());
                    
                    String timeOfDayFrom =
                            policy.getAttributeStringValueWithDefault(
                                    ATTR_timeOfDayFrom);
                    String timeOfDayTo =
                            policy.getAttributeStringValueWithDefault(
                                    ATTR_timeOfDayTo);
                    int timeOfDayIncreaseRiskScoreBy =
                            policy.getAttributeIntegerValueWithDefault(
                                    ATTR_timeOfDayIncreaseRiskScoreBy);
                    
                    // Parsing expects the whole-hour choice format; for example, 0900 parses to
                    // 900, which gives hour 9.
                    int startHour = Integer.parseInt(timeOfDayFrom) / 100;
                    int endHour = Integer.parseInt(timeOfDayTo) / 100;
                    int currentClientLocalHour = clientTime.getHourOfDay();
                    boolean increaseRiskScore = false;
                    // The window is half-open: the start hour is included and the end hour
                    // excluded. For 0800 to 1700, a local time of 16:59 counts and 17:00 does not.
                    if (startHour < endHour) {
                        if (startHour <= currentClientLocalHour
                                &&
                                currentClientLocalHour < endHour) {
                            increaseRiskScore = true;
                        }
                    }
                    else if (startHour > endHour) {
                        // This is the wrapping case, where start is after end. With the defaults
                        // 18 and 9, hours 22 and 3 count, while hours 9 through 17 do not.
                        if (startHour <= currentClientLocalHour
                                ||
                                currentClientLocalHour < endHour) {
                            increaseRiskScore = true;
                        }
                    }
                    else {
                        // Equal start and end hours are treated as a full-day window, so every
                        // hour raises the score.
                        increaseRiskScore = true;
                    }
                    
                    if (increaseRiskScore) {
                        riskScoreToReturn += timeOfDayIncreaseRiskScoreBy;
                        logger.info("Increase risk score by " + timeOfDayIncreaseRiskScoreBy + 
                                " because client's time (" +
                                clientTime.getHourOfDay() + ":" +
                                clientTime.getMinuteOfHour() + ":" + 
                                clientTime.getSecondOfMinute() + ") is between " +
                                timeOfDayFrom + " and " +
                                timeOfDayTo);
                    }
                    else {
                        logger.info("Did not increase risk score by " + timeOfDayIncreaseRiskScoreBy + 
                                " because client's time (" +
                                clientTime.getHourOfDay() + ":" +
                                clientTime.getMinuteOfHour() + ":" + 
                                clientTime.getSecondOfMinute() + ") is not between " +
                                timeOfDayFrom + " and " +
                                timeOfDayTo);
                    }
                }
                else {
                    logger.info("Skip Time-of-day risk assessment because " +
                            "client's time zone cannot be determined.");
                }
            }

            return riskScoreToReturn;
        }

        

        // Adjusts the risk score when the client reports a rooted device
        private static RiskScore computeRootedStatusRiskScore(IContextualAuthnPolicy policy,
                ContextualInfo info, RiskScore riskScore) {

            boolean isEnabledRootedStatusRiskAssessment =
                    policy.getAttributeStringValueWithDefault(
                            ATTR_isEnabledRootedStatusRiskAssessment)
                            .equalsIgnoreCase("yes");
            String action =
                    policy.getAttributeStringValueWithDefault(
                            ATTR_rootedStatusRiskScoreAction);
            int value =
                    policy.getAttributeIntegerValueWithDefault(
                            ATTR_rootedStatusRiskScoreActionValue);
            
            if (isEnabledRootedStatusRiskAssessment) {
                // Only the text true, ignoring case, counts as rooted. The value comes from the
                // ContextualInfo built from the login parameters.
                if (info.getIsRooted().equalsIgnoreCase("true")) {
                    if ("increaseRiskScoreBy".equalsIgnoreCase(action)) {
                        riskScore.add(value);
                        logger.info("Client's device is rooted. Increase riskscore by " +
                                value + ". New riskscore is " + riskScore);
                    }
                    else if ("setMinimumRiskScoreTo".equalsIgnoreCase(action)) {
                        // max sets a floor on the score. With value 30, a score of 45 stays 45 and
                        // a score of 5 becomes 30.
                        riskScore.max(value);
                        logger.info("Client's device is rooted. Set riskscore to min of " +
                        		value + ". New riskscore is " + riskScore);
                    }
                    else {
                        logger.info("Undefined action: " + action);
                    }
                }
                else {
                    logger.info("Client's device is not rooted " +
                            "(or 'isRooted' login param is missing)");
                }
            }
            else {
                logger.info("Rooted status risk assessment not enabled");
            }
            
            // Returns the same RiskScore object it was given, changed in place.
            return riskScore;
        }
        
        
        
        /**
         * Turns the raw login parameters into ContextualInfo through the contextual authentication
         * service. A ContextualAuthnException here ends computeRiskScore before any scoring step
         * runs, and evaluateAfterLogin then denies the login.
         */
        private static ContextualInfo getContextualInfo(Map<String, String> params)
                throws ContextualAuthnException {
            return J2seServerContext.getInstance().getContextualAuthnService()
                    .getContextualInfoFromLoginParams(params);
        }
        
        
        /**
         * Order matters. Geolocation and time of day add to the running total first, and the
         * rooted rule runs last, so a setMinimumRiskScoreTo floor applies to the final sum.
         * Example with default increments: initial 0, a mid-risk country adds 30, a known city
         * adds 0, being inside the time window adds 30, and a rooted device gives max(60, 30) =
         * 60.
         */
        public static int computeRiskScore(IContextualAuthnPolicy policy,
                ISession session, Map<String, String> params) throws ContextualAuthnException {
            
            int initialRiskScore = 
                    policy.getAttributeIntegerValueWithDefault(
                            ATTR_initialRiskScore);
            RiskScore riskScore = new RiskScore(initialRiskScore);
            ContextualInfo info = getContextualInfo(params);

            // add clips at 100 after each part, so a geolocation part of 140 leaves the total at
            // 100 before time of day is added.
            riskScore.add( computeGeolocationRiskScore(policy, session, info) );
            
            riskScore.add( computeTimeOfDayRiskScore(policy, info) );

            riskScore = computeRootedStatusRiskScore(policy, info, riskScore);
            
            return riskScore.getValue();
        }

        
        
        /**
         * Matches on country code, ignoring case. A history entry with no country matches a
         * geolocation with no country.
         */
        private static boolean isCountryInHistoryList(
                List<ContextualAuthnHistoryTO> list, Geolocation geolocation) {
            if (null != list && null != geolocation) {
                for (ContextualAuthnHistoryTO h : list) {
                    if ((h.getCountryIsoCode() == null && geolocation.getCountryIsoCode() == null)
                            ||
                            (h.getCountryIsoCode() != null && h.getCountryIsoCode().equalsIgnoreCase(geolocation.getCountryIsoCode()) )) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static boolean isSubdivisionInHistoryList(
                List<ContextualAuthnHistoryTO> list, Geolocation geolocation) {
            if (null != list && null != geolocation) {
                for (ContextualAuthnHistoryTO h : list) {
                    // An entry counts only if both country and subdivision match within that same
                    // entry, with null matching null for each field.
                    if (
                            ((h.getCountryIsoCode() == null && geolocation.getCountryIsoCode() == null)
                            ||
                            (h.getCountryIsoCode() != null && h.getCountryIsoCode().equalsIgnoreCase(geolocation.getCountryIsoCode()) ))
                            &&
                            ((h.getSubdivisionIsoCode() == null && geolocation.getSubdivisionIsoCode() == null)
                            ||
                            (h.getSubdivisionIsoCode() != null && h.getSubdivisionIsoCode().equalsIgnoreCase(geolocation.getSubdivisionIsoCode()) ))   ) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        private static boolean isCityInHistoryList(
                List<ContextualAuthnHistoryTO> list, Geolocation geolocation) {
            if (null != list && null != geolocation) {
                for (ContextualAuthnHistoryTO h : list) {
                    // Requires country, subdivision and city to match within one entry, with null
                    // matching null for each field. Matches spread across different entries do not
                    // count.
                    if (
                            ((h.getCountryIsoCode() == null && geolocation.getCountryIsoCode() == null)
                            ||
                            (h.getCountryIsoCode() != null && h.getCountryIsoCode().equalsIgnoreCase(geolocation.getCountryIsoCode()) ))
                            &&
                            ((h.getSubdivisionIsoCode() == null && geolocation.getSubdivisionIsoCode() == null)
                            ||
                            (h.getSubdivisionIsoCode() != null && h.getSubdivisionIsoCode().equalsIgnoreCase(geolocation.getSubdivisionIsoCode()) ))
                            &&
                            ((h.getCity() == null && geolocation.getCity() == null)
                            ||
                            (h.getCity() != null && h.getCity().equalsIgnoreCase(geolocation.getCity()) ))    ) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Case-insensitive exact match. A null list or null item yields false, and null entries
         * are skipped. The All and All Others keywords are found this way, so All does not match
         * All Others.
         */
        private static boolean isInList(String[] list, String item) {
            if (null != list && null != item) {
                for (String s : list) {
                    if (s!= null && item.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
