/*
 * Holds a time restriction as a list of Rule entries. Each entry is a flag plus day-of-week,
 * day-of-month, month and start and end time fields. Label-key tables for months and weekdays are
 * included.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;

public class TimeRestrictionTO extends BaseObjectTO {
    private static final long serialVersionUID = 1L;

    
    public TimeRestrictionTO() {
        super();
    }
            
    public TimeRestrictionTO(BaseObjectTO b) {
        super(b);
    }

    @Property(entryType = Rule.class)
    public ArrayList<Rule> rules = new ArrayList<Rule>();

    public static class Rule implements ITransferObject {
        private static final long serialVersionUID = 1L;

        /**
         * A new Rule has ruleFlag Allow and every numeric field at -1 until assigned.
         */
        @Property
        public EnumConstant.RuleFlag ruleFlag = EnumConstant.RuleFlag.Allow;
        @Property
        public int dayOfWeek = -1;
        @Property
        public int dayOfMonth = -1;
        @Property
        public int month = -1;
        @Property
        public int startHour = -1;
        @Property
        public int startMinute = -1;
        @Property
        public int startSecond = -1;
        @Property
        public int endHour = -1;
        @Property
        public int endMinute = -1;
        @Property
        public int endSecond = -1;
    }
    
    /**
     * Indexed from 0: index 0 holds the January key and index 11 the December key.
     */
    public static final String[] MONTH_LABELS = new String[] { 
        "Lbl_January", "Lbl_February", "Lbl_March", "Lbl_April", 
        "Lbl_May", "Lbl_June", "Lbl_July", "Lbl_August", 
        "Lbl_September", "Lbl_October", "Lbl_November", "Lbl_December" 
    };
    /**
     * Index 0 is a placeholder, so a weekday number from 1 to 7 indexes the table directly: 1
     * gives the Sunday key and 7 the Saturday key.
     */
    public static final String[] WEEKDAY_LABELS = new String[] { 
        "0 not used", "Lbl_Sunday", "Lbl_Monday", "Lbl_Tuesday", 
        "Lbl_Wednesday", "Lbl_Thursday", "Lbl_Friday", "Lbl_Saturday" 
    };
}
