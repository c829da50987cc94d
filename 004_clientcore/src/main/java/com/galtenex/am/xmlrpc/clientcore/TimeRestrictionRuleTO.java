package com.galtenex.am.xmlrpc.clientcore;

/**
 * A <strong style="color:red">not thread safe</strong> implementation of the
 * behavior of a time-restriction rule.
 */
public class TimeRestrictionRuleTO extends AbstractMapTO {
    /** One of the possible values of the ruleFlag property */
    public static final String RULE_FLAG_ALLOW="Allow";
    /** One of the possible values of the ruleFlag property */
    public static final String RULE_FLAG_DENY="Deny";
    /** One of the possible values of the dayOfWeek property */
    public static final int SUNDAY=java.util.Calendar.SUNDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int MONDAY=java.util.Calendar.MONDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int TUESDAY=java.util.Calendar.TUESDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int WEDNESDAY=java.util.Calendar.WEDNESDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int THURSDAY=java.util.Calendar.THURSDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int FRIDAY=java.util.Calendar.FRIDAY;
    /** One of the possible values of the dayOfWeek property */
    public static final int SATURDAY=java.util.Calendar.SATURDAY;
    /** One of the possible values of the month property */
    public static final int JANUARY=java.util.Calendar.JANUARY;
    /** One of the possible values of the month property */
    public static final int FEBRUARY=java.util.Calendar.FEBRUARY;
    /** One of the possible values of the month property */
    public static final int MARCH=java.util.Calendar.MARCH;
    /** One of the possible values of the month property */
    public static final int APRIL=java.util.Calendar.APRIL;
    /** One of the possible values of the month property */
    public static final int MAY=java.util.Calendar.MAY;
    /** One of the possible values of the month property */
    public static final int JUNE=java.util.Calendar.JUNE;
    /** One of the possible values of the month property */
    public static final int JULY=java.util.Calendar.JULY;
    /** One of the possible values of the month property */
    public static final int AUGUST=java.util.Calendar.AUGUST;
    /** One of the possible values of the month property */
    public static final int SEPTEMBER=java.util.Calendar.SEPTEMBER;
    /** One of the possible values of the month property */
    public static final int OCTOBER=java.util.Calendar.OCTOBER;
    /** One of the possible values of the month property */
    public static final int NOVEMBER=java.util.Calendar.NOVEMBER;
    /** One of the possible values of the month property */
    public static final int DECEMBER=java.util.Calendar.DECEMBER;
    /**
     * The setter method
     * @param value
     * <dl><dt>Allow</dt>
     * <dd>if the property is true, access is allow</dd>
     * <dt>Deny</dt>
     * <dd>if the property is true, access is denied</dd>
     * </dl>
     */
    public void setRuleFlag(String value){
        // Only Allow and Deny are meant here, but the value is stored without any check.
        $m.set("ruleFlag",value);
    }
    /**
     * The getter method
     * @return <dl><dt>Allow</dt>
     * <dd>if the property is true, access is allow</dd>
     * <dt>Deny</dt>
     * <dd>if the property is true, access is denied</dd>
     * </dl>
     */
    public String getRuleFlag(){
        // An unset flag reads as Allow.
        return $m.getString("ruleFlag",RULE_FLAG_ALLOW);
    }
    /**
     * The setter method
     * @param value Use one of the following values:
     * <ul>
     * <li>SUNDAY</li>
     * <li>MONDAY</li>
     * <li>TUESDAY</li>
     * <li>WEDNESDAY</li>
     * <li>THURSDAY</li>
     * <li>FRIDAY</li>
     * <li>SATURDAY</li>
     * </ul>
     */
    public void setDayOfWeek(int value){
        // Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7, so this range covers
        // exactly the seven constants.
        if(value<1||value>7){
            throw new IllegalArgumentException(
                "dayOfWeek must be between SUNDAY and SATURDAY");
        }
        $m.set("dayOfWeek",value);
    }
    /**
     * The getter method
     * @return Return one of the following values:
     * <ul>
     * <li>SUNDAY</li>
     * <li>MONDAY</li>
     * <li>TUESDAY</li>
     * <li>WEDNESDAY</li>
     * <li>THURSDAY</li>
     * <li>FRIDAY</li>
     * <li>SATURDAY</li>
     * </ul>
     */
    public int getDayOfWeek(){
        // No range check on read; a value set through the map directly is returned as is.
        return $m.getint("dayOfWeek");
    }
    /**
     * The setter method
     * @param value The day of the month, a value between 1-31
     */
    public void setDayOfMonth(int value){
        // Only the 1 to 31 range is checked, so a day such as 31 is accepted with any month.
        if(value<1||value>31){
            throw new IllegalArgumentException(
                "dayOfMonth must be between 1 and 31");
        }
        $m.set("dayOfMonth",value);
    }
    /**
     * The getter method
     * @return Return day of the month, a value between 1-31
     */
    public int getDayOfMonth(){
        return $m.getint("dayOfMonth");
    }
    /**
     * The setter method
     * @param value Use one of the following values:
     * <ul>
     * <li>JANUARY</li>
     * <li>FEBRUARY</li>
     * <li>MARCH</li>
     * <li>APRIL</li>
     * <li>MAY</li>
     * <li>JUNE</li>
     * <li>JULY</li>
     * <li>AUGUST</li>
     * <li>SEPTEMBER</li>
     * <li>OCTOBER</li>
     * <li>NOVEMBER</li>
     * <li>DECEMBER</li>
     * </ul>
     */
    public void setMonth(int value){
        // Calendar months start at zero, JANUARY being 0 and DECEMBER 11, unlike days of the week
        // which start at 1.
        if(value<0||value>11){
            throw new IllegalArgumentException(
                "month must be between JANUARY and DECEMBER");
        }
        $m.set("month",value);
    }
    /**
     * The getter method
     * @return A value between [0,11] inclusive.
     */
    public int getMonth(){
        return $m.getint("month");
    }
    /**
     * The setter method
     * @param value The starting hour in 24-hour form
     */
    public void setStartHour(int value){
        // Hours are 0 to 23, so midnight is 0 and there is no 24.
        if(value<0||value>23){
            throw new IllegalArgumentException(
                "hour must be between 0 and 23");
        }
        $m.set("startHour",value);
    }
    /**
     * The getter method
     * @return The starting hour in 24-hour form
     */
    public int getStartHour(){
        return $m.getint("startHour");
    }
    /**
     * The setter method
     * @param value The starting minute
     */
    public void setStartMinute(int value){
        // Minutes run 0 to 59; a value of 60 is refused, not carried into the hour.
        if(value<0||value>59){
            throw new IllegalArgumentException(
                "minute must be between 0 and 59");
        }
        $m.set("startMinute",value);
    }
    /**
     * The getter method
     * @return The starting minute
     */
    public int getStartMinute(){
        return $m.getint("startMinute");
    }
    /**
     * The setter method
     * @param value The starting second
     */
    public void setStartSecond(int value){
        // Seconds run 0 to 59 with no leap second allowed.
        if(value<0||value>59){
            throw new IllegalArgumentException(
                "second must be between 0 and 59");
        }
        $m.set("startSecond",value);
    }
    /**
     * The getter method
     * @return The starting second
     */
    public int getStartSecond(){
        return $m.getint("startSecond");
    }
    /**
     * The setter method
     * @param value The ending hour in 24-hour form
     */
    public void setEndHour(int value){
        // Nothing here checks that the end time comes after the start time.
        if(value<0||value>23){
            throw new IllegalArgumentException(
                "hour must be between 0 and 23");
        }
        $m.set("endHour",value);
    }
    /**
     * The getter method
     * @return The ending hour in 24-hour form
     */
    public int getEndHour(){
        return $m.getint("endHour");
    }
    /**
     * The setter method
     * @param value The ending minute
     */
    public void setEndMinute(int value){
        if(value<0||value>59){
            throw new IllegalArgumentException(
                "minute must be between 0 and 59");
        }
        $m.set("endMinute",value);
    }
    /**
     * The getter method
     * @return The ending minute
     */
    public int getEndMinute(){
        return $m.getint("endMinute");
    }
    /**
     * The setter method
     * @param value The ending second
     */
    public void setEndSecond(int value){
        if(value<0||value>59){
            throw new IllegalArgumentException(
                "second must be between 0 and 59");
        }
        $m.set("endSecond",value);
    }
    /**
     * The getter method
     * @return The ending second
     */
    public int getEndSecond(){
        return $m.getint("endSecond");
    }
}
