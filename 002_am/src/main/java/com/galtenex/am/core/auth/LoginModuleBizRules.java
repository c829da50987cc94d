package com.galtenex.am.core.auth;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * With this class, changing behavior of an login module is possible without
 * changing code, harnessing the power of beanshell
 */
public class LoginModuleBizRules {

    /** names that reach classes, reflection, threads, processes or the interpreter */
    private static final Pattern DENIED_NAMES = Pattern.compile(
            "\\b(class|Class|getClass|forName|ClassLoader|Runtime|Process|ProcessBuilder|Thread|reflect"
            + "|exec|eval|source|run|server|unset|Interpreter|this|super|global|javax|sun|org|bsh)\\b");

    /**
     * Evaluates a beanshell script while keeping it from accessing host JVM &
     * OS classes: scripts containing "import" or names that reach classes,
     * reflection, threads, processes or the interpreter are rejected and the
     * java, com, System and import names are cleared.
     * 
     * @param script
     * @param vars
     * @return
     * @throws EvalError
     */
    private static Object bshSecureEval(String script, Map<String, Object> vars)
            throws EvalError {
        // Both checks run before anything is evaluated. Any occurrence of "import" rejects the
        // script, even inside a longer word or a string literal.
        Interpreter interpreter = new Interpreter();
        
        if( script.indexOf("import") > -1 ) {
            throw new SystemException.SecurityException("import not allowed");
        } 
        // Matching is on whole words, so "Classic" passes but "Class" or "run" alone is rejected,
        // including inside string literals.
        if( DENIED_NAMES.matcher(script).find() ) {
            throw new SystemException.SecurityException("name not allowed");
        }

        // clear any sharing of properties
        interpreter.set("java", null);
        interpreter.set("com", null);
        interpreter.set("System", null);
        interpreter.set("import", null);


        // With null vars, only the cleared names are defined.
        if (vars != null ) {
            for(String key: vars.keySet())
                interpreter.set(key, vars.get(key));
        }

        return interpreter.eval(script);
    }

    /**
     * Runs each sample script and counts those that finish without an exception. Each script's
     * outcome is printed.
     */
    public static void testBshSecureEval() throws EvalError {
        final String[] s = {
                "System.out.println(\"1\");",

                "print()",

                "java.lang.System.out.print(\"2\")",

                "import java.lang.Runtime;Runtime.getRuntime();",

                "com.galtenex.am.server.J2seServerContext.getInstance()"

        };

        int r = 0;
        for (int i = 0; i < s.length; i++) {
            try {
                System.out.println("#" + i + ". " + s[i]);
                bshSecureEval(s[i], null);
                r++;
                System.out.println("\t => can run!");
            } catch (TargetError e) {
                System.out.println("\t => cannot run! : "
                        + e.getTarget().getMessage() + "; errorText: "
                        + e.getErrorText());
            } catch (EvalError e) {
                System.out.println("\t => cannot run! : " + e.getMessage()
                        + "; errorText: " + e.getErrorText());
            } catch (Exception e) {
                System.out.println("\t => cannot run! : " + e.getMessage());
            }
        }

        System.out.println("* Security holes = " + r);
    }

    /**
     * eval the beanshell script where the variables provided are:
     * 
     * 
     * event
     * 
     * action
     * 
     * @param event
     * @param user
     * @param lm
     * @param rpgo
     * @return
     */
    public static Action eval(short event, User user, ILoginModule lm, EnumConstant.ResetPasswordGenerationOption rpgo) {
        // With no rules or empty rules, this returns null rather than an empty Action, so callers
        // must treat null as "nothing to apply".
        String rules = lm.getAttributeStringValue("_LoginModuleBizRules");

        if (rules == null || rules.length() == 0) {
            return null;
        } else {
            try {
                Action a = new Action();
                Event ev = new Event(event, user, lm, rpgo);

                // prepare the variables for access by BeanShell
                HashMap<String, Object> i = new HashMap<String, Object>();
                i.put("event", ev);
                i.put("action", a);
                i.put("import", null);

                bshSecureEval(rules, i);

                return a;
            } catch (TargetError e) {
                // The exception thrown by script code is kept as the cause.
                throw new SystemException.JavaRuntimeException("TargetError: "
                        + e.getTarget().getMessage() + "\nErrorText: "
                        + e.getErrorText(), e.getTarget());
            } catch (EvalError e) {
                throw new SystemException.JavaRuntimeException("EvalError: "
                        + e.getMessage() + "\nErrorText: " + e.getErrorText(),
                        e);
            }
        }
    }

    /**
     * a helper method for the server to apply the changes to the pertient
     * objects. returns the number of items changed
     * 
     * @param u
     * @param lm
     * @param acct
     * @param a
     * @return
     */
    public static int apply(User u, ILoginModule lm, LoginAccount acct, Action a) {
        // Returns the number of changes applied, which is 0 when the script set nothing.
        int k = 0;

        // ------------------------------------------------------------
        // endTime
        // ------------------------------------------------------------
        if( a.endTimeNull ) {
            acct.setEndTime(null);
            k++;
        } else if( a.endTime!=null ) {
            acct.setEndTime(a.endTime);
            k++;
        }
        
        return k;
    }

    /**
     * encapsulate everything about events that is useful
     */
    public static class Event {
        /**
         * Codes are 1..4. Any other value, including 0, makes every is* check false.
         */
        private short ev = 0;

        public static final short EV_BeforeChgPwd = 1;

        public static final short EV_AfterChgPwd = 2;

        public static final short EV_BeforeResetPwd = 3;

        public static final short EV_AfterResetPwd = 4;

        public static final short[] EVENTS = new short[] { EV_BeforeChgPwd,
                EV_AfterChgPwd, EV_BeforeResetPwd, EV_AfterResetPwd

        };

        private User user;

        private ILoginModule lm;
        
        private EnumConstant.ResetPasswordGenerationOption rpgo;

        public boolean isBeforeChangePassword() {
            return ev == EV_BeforeChgPwd;
        }

        public boolean isAfterChangePassword() {
            return ev == EV_AfterChgPwd;
        }

        public boolean isBeforeResetPassword() {
            return ev == EV_BeforeResetPwd;
        }

        public boolean isAfterResetPassword() {
            return ev == EV_AfterResetPwd;
        }

        public Event(short ev, User u, ILoginModule lm, EnumConstant.ResetPasswordGenerationOption rpgo) {
            this.ev = ev;
            this.user = u;
            this.lm = lm;
            this.rpgo = rpgo;
        }

        public Date getLoginAccountEndTime() {
            // The end time is looked up per login module for this user.
            return user.getLoginAccountEndTime(lm);
        }
        
        public boolean isResetPasswordGenerationOptionManual() {
            return rpgo == EnumConstant.ResetPasswordGenerationOption.ManualEntry;
        }
        public boolean isResetPasswordGenerationOptionRandom() {
            return rpgo == EnumConstant.ResetPasswordGenerationOption.RandomPasswordGeneration;
        }
        public boolean isResetPasswordGenerationOptionSystem() {
            return rpgo == EnumConstant.ResetPasswordGenerationOption.SystemAssigned;
        }
    }

    /**
     * the actions to be applied in response to the event
     */
    public static class Action {
        /** reset the login account endTime to this date */
        private Date endTime;
        
        /**
         * Tells "clear the end time" apart from "not set". A null endTime on its own means no
         * change.
         */
        private boolean endTimeNull = false;

        /**
         * sets it to the specified number of hours from now
         * 
         * @param hrs
         */
        public void setLoginAccountEndTimeInHours(int hrs) {
            // Counted from now in the default time zone. For example, 48 gives two days later, and
            // a negative value gives a time in the past. endTimeNull is left as is.
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(GregorianCalendar.HOUR, hrs);
            
            this.endTime = cal.getTime();
        }

        public void setLoginAccountEndTime(Date d) {
            this.endTimeNull = d==null;
            this.endTime = d;
        }
    }
}
