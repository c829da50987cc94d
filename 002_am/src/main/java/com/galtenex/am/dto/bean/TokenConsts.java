/*
 * Defines token constants and ModelFunctionMap, which records which token functions one vendor's
 * models support, as regular-expression lists keyed by function. Maps pass through a flat string
 * array in which "$V" precedes a vendor and "$F" precedes a function name followed by its model
 * patterns. toStringArray writes that form and fromStringArray parses it. fromDomain and the
 * static isFunctionSupported build maps from configuration or domain attributes, then answer by
 * regex matching.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TokenConsts implements ITransferObject{
        
    private static final long serialVersionUID = 1L;

    public enum TokenSearchKeys {
        UUID_EQUALS, ID_EQUALS, VENDOR_EQUALS, MODEL_EQUALS, SERIALNUM_EQUALS, 
        SERIALNUM_LIKE, SERIALNUM_GE, SERIALNUM_LE, GROUP_UUID_EQUALS,
        GROUP_ID_EQUALS, GROUP_SEGMENT_ID_EQUALS, GROUP_SEGMENT_STORE_ID_EQUALS,
        BATCH_UUID_EQUALS, BATCH_ID_EQUALS, STATUS_EQUALS
    };
    
    public enum TokenTempAttribute {
        ASSIGNEE_IDS,
        GROUP_IDS
    };
    
    public enum TokenAssignmentAttribute {
        ASSG_START_TIME,
        ASSG_END_TIME
    };
    
    public enum TokenFunctions {
        RESET_STATIC_PWD, RESYNC, UNLOCK, ACTIVATE;
    }
    
    public static class ModelFunctionMap implements ITransferObject {
        private static final long serialVersionUID = 2L;
        
        public String vendor;
        public HashMap<TokenFunctions, ArrayList<String>> functionToModels = new HashMap<TokenFunctions, ArrayList<String>>();
        
        /**
         * For each map, emits "$V", the vendor, then "$F", the function name and its patterns for
         * each function; a null pattern list adds no patterns. Function order follows HashMap
         * iteration and is not fixed.
         */
        public static String[] toStringArray(List<ModelFunctionMap> maps) {
            ArrayList<String> ss = new ArrayList<String>();
            for ( ModelFunctionMap m : maps ) {
                ss.add("$V");
                ss.add(m.vendor);
                for ( TokenFunctions fun : m.functionToModels.keySet()) {
                    ss.add("$F");
                    ss.add(fun.name());
                    ArrayList<String> models = m.functionToModels.get(fun);
                    if ( models != null ) {
                        ss.addAll(models);
                    }
                }
            }
            return ss.toArray(new String[ss.size()]);
        }
        
        /**
         * Wraps the arguments in marker form and parses them, giving one map unless a pattern is
         * itself "$V" or "$F". models must not be null.
         */
        public static List<ModelFunctionMap> fromStringArray(String vendor, TokenFunctions function, String[] models) {
            List<String> list = new ArrayList<String>();
            list.add("$V");
            list.add(vendor);
            list.add("$F");
            list.add(function.name());
            for (String string : models) {
                list.add(string);
            }
            return fromStringArray(list.toArray(new String[list.size()]));
        }
        
        // Parses "$V" vendor, then "$F" function followed by its model patterns
        public static List<ModelFunctionMap> fromStringArray(String[] arr) {
            ArrayList<ModelFunctionMap> mm = new ArrayList<ModelFunctionMap>();
            ModelFunctionMap curr = null;
            ArrayList<String> currModels = null;
            int $V = 1;
            int $F = 2;
            int $M = 3;
            // State 0 waits for a marker, 1 takes a vendor, 2 takes a function name and 3 collects
            // patterns. Markers are recognized only in states 0 and 3. Example:
            // {"$V","VASCO","$F","RESYNC","GO6","$F","UNLOCK",".*"} gives one map for VASCO with
            // RESYNC mapped to [GO6] and UNLOCK to [.*]. Strings between a vendor and its first
            // "$F" are ignored. An unknown function name makes valueOf throw
            // IllegalArgumentException, and a repeated function replaces its earlier list.
            int state = 0;
            for ( String s : arr ) {
                if (state == 1) {
                    curr.vendor = s;
                    state = 0;
                } else if ( state == 2 ) {
                    currModels = new ArrayList<String>();
                    curr.functionToModels.put(TokenFunctions.valueOf(s), currModels);
                    state = 3;
                } else if ("$V".equals(s)) {
                    curr = new ModelFunctionMap();
                    mm.add(curr);
                    state = 1;
                } else if ("$F".equals(s)) {
                    state = 2;
                } else if ( state == 3 ) {
                    currModels.add(s);
                }
            }
            return mm;
        }
        
        /**
         * A model is supported only if it fully matches some pattern: "(DP)?GO[0-9]+" accepts
         * "GO6" and "DPGO6" but not "GO6X". If the function has no list, or its list is empty, the
         * result is false.
         */
        public boolean isFunctionSupported(String model, TokenFunctions function) {
            ArrayList<String> mods = this.functionToModels.get(function);
            if ( mods == null ) {
                return false;
            }
            for ( String modpattern : mods ) {
                if (model.matches(modpattern)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * One shared instance, built once at class load, with RESYNC and UNLOCK pointing to the
         * same one-pattern list. fromDomain returns it directly, so any change to it is seen by
         * every later caller.
         */
        private static final ModelFunctionMap activCardMap = new ModelFunctionMap(); 
        static {    
            ArrayList<String> mods1 = new ArrayList<String>();
            mods1.add("CT-1114/DT-114");
            activCardMap.functionToModels.put(TokenFunctions.RESYNC, mods1);
            activCardMap.functionToModels.put(TokenFunctions.UNLOCK, mods1);
        }
        
        /**
         * ACTIVCARD is answered from the fixed map without reading config. Otherwise the config
         * array is parsed and the first map whose vendor equals the argument is returned. The
         * result is null if the array is null or no vendor matches.
         */
        public static final ModelFunctionMap fromDomain(WPETokenConfig config, String vendor) {
            if ( vendor.equals("ACTIVCARD") ) {
                return activCardMap;
            }
            String[] ss = config.getVendorModelFunctionMap();
            if ( ss == null ) {
                return null;
            }
            List<ModelFunctionMap> maps = ModelFunctionMap.fromStringArray(ss);
            for ( ModelFunctionMap m : maps ) {
                if ( m.vendor.equals(vendor) ) {
                    return m;
                }
            }
            return null;
        }
        
        /**
         * Chooses the domain attribute for the function. ACTIVATE has none, so the list stays
         * empty and the result is false. Otherwise the model is matched against the single map
         * built for the vendor.
         */
        public static final boolean isFunctionSupported(BaseObjectTO domain, String vendor, String model, TokenFunctions function) {
            List<ModelFunctionMap> list = new ArrayList<TokenConsts.ModelFunctionMap>();
            String[] str;
            if(function.equals(TokenFunctions.RESYNC)) {
                str= domain.getAttributeStringMultiValuesWithDefault("TokenVascoResyncModel");
                list= ModelFunctionMap.fromStringArray(vendor, function, str);
            } else if (function.equals(TokenFunctions.RESET_STATIC_PWD)) {
                str= domain.getAttributeStringMultiValuesWithDefault("TokenVascoResetStaticPasswordModel");
                list= ModelFunctionMap.fromStringArray(vendor, function, str);
            } else if (function.equals(TokenFunctions.UNLOCK)) {
                str= domain.getAttributeStringMultiValuesWithDefault("TokenVascoUnlockModel");
                list= ModelFunctionMap.fromStringArray(vendor, function, str);
            } 
            if ( list.isEmpty() ) {
                return false;
            }
            return list.get(0).isFunctionSupported(model, function);
        }
        
        /**
         * Returns one map per function for the vendor, in the order RESYNC, RESET_STATIC_PWD,
         * UNLOCK. addAll works because fromStringArray returns a modifiable ArrayList.
         */
        public static final List<ModelFunctionMap> fromDomainAsList(BaseObjectTO domain, String vendor) {
            String [] resyncAttrValue = domain.getAttributeStringMultiValuesWithDefault("TokenVascoResyncModel");
            String [] resetAttrValue = domain.getAttributeStringMultiValuesWithDefault("TokenVascoResetStaticPasswordModel");
            String [] unlockAttrValue = domain.getAttributeStringMultiValuesWithDefault("TokenVascoUnlockModel");
            
            List<ModelFunctionMap> list = ModelFunctionMap.fromStringArray(vendor, TokenFunctions.RESYNC, resyncAttrValue);
            list.addAll(ModelFunctionMap.fromStringArray(vendor, TokenFunctions.RESET_STATIC_PWD, resetAttrValue));
            list.addAll(ModelFunctionMap.fromStringArray(vendor, TokenFunctions.UNLOCK, unlockAttrValue));
              
            return list;
        }
        
    }
    
    
    public static void main(String[] args) {
        String[] f1 = new String[] { "(DP)?GO[0-9]+", "(DP)?GO[0-9]+", ".*" };
        String[] f2 = new String[] { "(DP)?GO[0-9]+" };
        String[] f3 = new String[] { ".*" };
        
        List<ModelFunctionMap> mfm = ModelFunctionMap.fromStringArray("VASCO", TokenFunctions.RESYNC, f1);
        mfm.addAll(ModelFunctionMap.fromStringArray("VASCO", TokenFunctions.RESET_STATIC_PWD, f2));
        mfm.addAll(ModelFunctionMap.fromStringArray("VASCO", TokenFunctions.UNLOCK, f3));
    }       
}
