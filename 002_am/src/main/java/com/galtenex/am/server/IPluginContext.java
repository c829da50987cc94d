package com.galtenex.am.server;

import java.util.Map;

/**
 * BasicPlugin Context.
 * 
 */
public interface IPluginContext {

    /**
     * Get current ServerContext.
     * 
     * @return IServerContext
     */
    IServerContext getServerContext();

    /**
     * Get plugin instance.
     * 
     * Better not to change the state (such as enable/disable) of BasicPlugin.
     * 
     * @return IPlugin
     */
    IPlugin getPluginInstance();

    /**
     * The plugin properties.
     * 
     * @return <String,String> properties map.
     */
    Map<String, String> getProperties();

    /**
     * Enumeration of different plugin load stages, ordered by load order.
     * 
     */
    public enum LoadStage {

        /** Server context start. */
        ServerContextStart(-10000),

        /** After schema validation. */
        AfterSchemaValidation(-4500),

        /** After configuring EHCache. */
        AfterEhcacheConfiguration(-4000),

        /** After basic services. */
        AfterBasicServices(-3000),

        /** After domain and server. */
        AfterDomainAndServer(-2500),

        /** After module handlers registration. */
        AfterModuleHandlersRegistration(-2000),

        /** After crypto. */
        AfterCrypto(-1000),

        /** After custom handlers registration. */
        AfterCustomHandlersRegisration(-800),

        /** After second level services. */
        After2ndLevelServices(-700),

        /** After init data. */
        AfterInitData(-500),

        /** After automatic start of module handlers. */
        AfterAutomaticStartOfModuleHandler(-200),

        /** After server started. */
        AfterServerStarted(-100),

        /** Server context end. */
        ServerContextEnd(0);

        /**
         * Stages are declared in ascending loadOrder, so ordinal order and load order agree;
         * nextStage() depends on that. Orders below -10000 fall in no stage.
         */
        public final int loadOrder;

        private LoadStage(int loadOrder) {
            this.loadOrder = loadOrder;
        }

        /**
         * Strict comparison: an order equal to the stage's own value is not earlier.
         */
        public static boolean isEarlierThan(int loadOrder1, LoadStage loadOrder2) {
            return loadOrder1 < loadOrder2.loadOrder;
        }

        /**
         * Exact complement of isEarlierThan for the same stage.
         */
        public static boolean isGreaterThanOrEqualTo(int loadOrder1, LoadStage loadOrder2) {
            return loadOrder1 >= loadOrder2.loadOrder;
        }

        /**
         * The safe valueOf. <BR>
         * Don't throw exceptions.
         * 
         * @param loadStage
         * @param defaultStage if the loadStage is not match.
         * @return a LoadStage.
         */
        public static LoadStage valueOf(String loadStage, LoadStage defaultStage) {
            // Names match case-sensitively after trimming: " AfterCrypto " resolves, while
            // "aftercrypto" yields defaultStage. defaultStage may itself be null.
            LoadStage result;
            if (loadStage == null || loadStage.trim().length() == 0) {
                result = defaultStage;
            } else {
                try {
                    result = valueOf(loadStage.trim());
                } catch (IllegalArgumentException e) {
                    result = defaultStage;
                }
            }
            return result;
        }

        /**
         * Get the next items.
         * 
         * @return the next, null if it's last.
         */
        public LoadStage nextStage() {
            int next = ordinal() + 1;
            if (next < values().length) {
                return values()[next];
            }
            return null;
        }

        /**
         * Is in between this and next stage.
         * 
         * @param loadOrder
         * @return true if loadOrder is at or after this stage and before the next one
         */
        public boolean betweenThisAndNextStage(int loadOrder) {
            LoadStage next = nextStage();
            // The last stage has no successor, so it covers every order from 0 up to
            // Integer.MAX_VALUE. Example: AfterCrypto covers -1000 through -801.
            int upperBoundary = next != null ? next.loadOrder : Integer.MAX_VALUE;
            return loadOrder >= this.loadOrder && loadOrder < upperBoundary;
        }
    }
}
