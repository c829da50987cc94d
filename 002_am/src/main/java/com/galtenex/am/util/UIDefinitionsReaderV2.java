/*
 * Loads field definitions into FieldDefinitions objects through SAXObjectTransformer, validating
 * against two schema files, and can merge several definition files named in system properties.
 * loadListedFiles filters the system properties down to the "am.field_definition." group, reads
 * file.N entries in index order, loads each through load and joins it into the running result with
 * JoinAction.merge. main prints the processed info panel of each handler and template, or of the
 * class itself.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ui.ClassDef;
import com.galtenex.am.dto.ui.FieldDefinitions;
import com.galtenex.am.dto.ui.HandlerDef;
import com.galtenex.am.dto.ui.JoinAction;
import com.galtenex.am.dto.ui.TemplateDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UIDefinitionsReaderV2 {
    private static Logger log = LogManager.getLogger( UIDefinitionsReaderV2.class );

    public static final String PARAM_FILE_PREFIX = "file.";

    /**
     * An empty filename, as TypeUtil.stringEmpty judges it, falls back to field-definitions.xml on
     * the class path.
     */
    public static FieldDefinitions load( String filename ) {
        if( TypeUtil.stringEmpty(filename, true) ) filename = "field-definitions.xml";
        return SAXObjectTransformer.load(
                filename,
                new FieldDefinitions(),
                FieldDefinitions.factory,
                new String[]{"field-definitions.xsd", "xml-processing.xsd"} );
    }

    public static FieldDefinitions loadListedFiles(){
        // The filtered map is looked up with the keys file.0 to file.99.
        Map<String, String> params = MapUtil.filterByPrefix( MapUtil.toMap( System.getProperties(), new HashMap<String, String>() ), "am.field_definition." ,true,false);
        FieldDefinitions def = null;
        List<String> files = new ArrayList<String>();
        // Example: file.0 absent, file.1=a.xml, file.2=b.xml, file.3 absent, file.4=c.xml loads
        // a.xml and b.xml, stops at index 3, and never reads c.xml.
        for( int i=0;i<100;i++ ) {
            String param = PARAM_FILE_PREFIX + i;
            String filename = params.get( param );
            if( TypeUtil.stringEmpty(filename, true) ){
                // file.0 and file.1 may be absent; stop at the first gap after them
                if( i>1 ) break;
                continue;
            }
            // A file that fails to load is logged and skipped; earlier merges are kept and the
            // loop goes on to the next index.
            try {
                FieldDefinitions tmp = load( filename );
                // The first file loaded becomes the base; each later one is joined into the result
                // so far.
                if( def==null )
                    def = tmp;
                else
                    def = def.join( tmp,JoinAction.merge );
                files.add( filename );
                if( log.isTraceEnabled() ) {
                    log.trace( "Field definitions " + filename + " (after merging):\n" + def.dump( 0 ) );
                }
            } catch( Exception e ) {
                log.error( "Failed to load field definitions file, " + filename + ". Skip it", e );
            }
        }
        if (def!=null) {
            if (log.isDebugEnabled()) log.debug( "Field definitions " + files + " (after merging):\n" + def.dump( 0 ) );
            else log.info( "Field definitions " + files );
        } else {
            log.debug( "No field definitions loaded" );
        }
        // Null when no file loaded.
        return def;
    }


    /**
     * A class's own panel is printed only when it has neither handlers nor templates.
     */
    public static void main( String[] args ) throws Exception {
        FieldDefinitions cfg = load( "field-definitions.xml" );

        for( String name: cfg.getClassNames() ) {
            ClassDef classDef = cfg.getClass( name );
            boolean classOnly = classDef.getHandlerNames().isEmpty() && classDef.getTemplateNames().isEmpty();
            for( String handlerName: classDef.getHandlerNames() ) {
                HandlerDef handlerDef = classDef.getHandler( handlerName );
                System.out.println( handlerDef.getProcessedInfoPanel( cfg ).dump( 0 ) );
            }
            for( String templateName: classDef.getTemplateNames() ) {
                TemplateDef templateDef = classDef.getTemplate( templateName );
                System.out.println( templateDef.getProcessedInfoPanel( cfg ).dump( 0 ) );
            }
            if( classOnly )
                System.out.println( classDef.getProcessedInfoPanel( cfg ).dump( 0 ) );
        }
    }
}
