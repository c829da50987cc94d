package com.galtenex.am.util.uix;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CsvResultBean;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.DefaultAdminRole;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.UpdateException.FatalCsvProvisioningError;
import com.galtenex.am.dto.exception.UpdateException.InvalidCsvProvisioningColumn;
import com.galtenex.am.dto.util.BraceURN;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.uix.CsvLineProcessor.Context;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvArraySink;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSink;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSource;
import com.galtenex.am.util.uix.CsvLineProcessor.DirectivePreprocessor;
import com.galtenex.am.util.uix.CsvLineProcessor.FieldProcessor;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessingException;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessorFactory;
import com.galtenex.am.util.uix.CsvLineProcessor.RowProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the export processor used for the Infra edition.
 * No support is given for the provision and api columns
 *
 */
public class ExportProcessorFactoryInfraEdition implements ProcessorFactory {

    /** Starts the processing of a line: just stores the header line in the context and returns a NOP row processor. */
    public RowProcessor getRowProcessor(Context initialContext, String[] row) {
        // The header row is kept here because beforeProcessing builds the column renderers from
        // it.
        initialContext.params.put("savedHeaderRow", row);
        return VOID_ROW_PROCESSOR;
    }  // getRowProcessor

    /** The NOP row processor. */
    static final RowProcessor VOID_ROW_PROCESSOR = new RowProcessor() {
        public void processStartRow(Context c, String[] field) throws ProcessingException { }
        public void processEndRow(Context c, String[] field) throws ProcessingException { }
    };  // VOID_ROW_PROCESSOR

    /** The NOP field processor. */
    static final FieldProcessor VOID_FIELD_PROCESSOR = new FieldProcessor() {
        public void process(Context c, String field) throws ProcessingException {
        }
    };  // VOID_FIELD_PROCESSOR

    /**
     * @inheritDoc
     * Returns an attribute encryptor as the only directive preprocessor.
     */
    public DirectivePreprocessor[] getDirectivePreprocessors(Context initialContext) {
        return new DirectivePreprocessor[] { new AttributeEncryptor() };
    }

    private CsvSink sink;

    public void init(CsvSource src, CsvSink sink) {
        this.sink = sink;
    }

    /** @inheritDoc Returns the VOID field processor , as it is not used in exports. */
    public FieldProcessor getFieldProcessor(Context initialContext, String field) {
        return VOID_FIELD_PROCESSOR;
    }

    /**
     * Exports the objects selected by the directives. If no sink is set, an array sink is used,
     * whose content is published as the context result in afterProcessing.
     */
    @Override
    public void beforeProcessing(Context c) throws ProcessingException {
        CsvSink s = this.sink;
        if (s == null) {
            s = new CsvArraySink();
        }
        // The sink is stored in the context so afterProcessing can publish an array sink's content
        // as the result. A sink passed to init is written to directly and no result is set.
        c.params.put("csvSink", s);

        // Without an "#!export" directive nothing is written, and afterProcessing still publishes
        // an empty array when the array sink is in use.
        List<String> list = c.directives.get("#!export");
        if (list != null) {
            // The encryption hash line goes before the column headers, so a later import of this
            // file can read it before any data row.
            AttributeEncryptor ae = AttributeEncryptor.getInstance(c);
            if (ae != null) {
                s.startLine();
                s.writeField("#!encryption.hash");
                s.writeField(ae.getCurrentHash());
                s.endLine();
            }
            // This is the row stored by getRowProcessor. If no row was stored before this point,
            // buildColumnProcessors fails on the null array.
            String[] row = (String[]) c.params.get("savedHeaderRow");

            FldRenderer[] fieldProcessors = buildColumnProcessors(row);

            writeFieldHeaders(c, s, row, fieldProcessors, null);

            BaseObjectFinder b = new BaseObjectFinder();
            // Empty entries are skipped. Any other name that is not an ObjectClass constant makes
            // valueOf throw an IllegalArgumentException, which ends the export.
            for (String oc: list) {
                if (oc.length() > 0) {
                    b.objectClasses.add(EnumConstant.ObjectClass.valueOf(oc));
                }
            }
            ExportSrc src = b;
            // Only the header row is needed to build the renderers, so the first object triggers
            // the header line once; the "wroteHeaders" flag makes every later call a no-op.
            src.init(c);
            while (src.hasNext()) {
                Object o1 = src.next();
                writeFieldHeaders(c, s, row, fieldProcessors, o1);

                s.startLine();
                // Renderers read the exported object from the top of the context stack, so it must
                // be pushed before they run and popped afterwards, keeping the stack balanced for
                // the next object.
                c.stack.push(o1);
                // Renderers run in header column order, one per column. A renderer whose object is
                // not of the type it expects writes nothing, which leaves that row shorter than
                // the header.
                for (int i = 0; i < fieldProcessors.length; i++) {
                    fieldProcessors[i].render(c, s);
                }
                c.stack.pop();
                s.endLine();
            }
        }
    }

    @Override
    public void afterProcessing(Context c) {
        CsvResultBean rs = new CsvResultBean();
        CsvSink sk = (CsvSink) c.params.get("csvSink");
        // A result is only set when the default array sink was used. An external sink keeps its
        // own output, and c.result is left as it was.
        if (sk instanceof CsvArraySink) {
            rs.data = ((CsvArraySink) sk).toArray();
            c.result = rs;
        }
    }

    /**
     * Write the headers, only once per context
     * @param c the context
     * @param s the sink to write the data out to
     * @param fieldHeaders the list of header columns written based on first header row
     * @param fldProcessors the column processors (not used)
     * @param exportedObj the base object being exported to csv (not used)
     * @return true if the headers were written by this call
     */
    private boolean writeFieldHeaders(Context c, CsvSink s, String[] fieldHeaders,
            FldRenderer[] fldProcessors, Object exportedObj)
            throws ProcessingException {
        // The check is for identity with Boolean.TRUE, which is the exact value stored below.
        if (c.params.get("wroteHeaders") == Boolean.TRUE) {
            return false;
        }

        s.startLine();
        // The header cells are written back exactly as read, keeping their original case, even
        // where matching them was case-insensitive.
        for (int i = 0; i < fieldHeaders.length; i++) {
            s.writeField(fieldHeaders[i]);
        }
        s.endLine();
        c.params.put("wroteHeaders", Boolean.TRUE);
        return true;
    }

    /**
     * Builds one column renderer per header column.
     * @param headers list of column heard as read from the first header row in the export input file.
     * @return the renderers, in column order
     */
    static FldRenderer[] buildColumnProcessors(String[] headers) {
        FldRenderer[] fieldProcessors = new FldRenderer[headers.length];

        for (int i = 0; i < headers.length; i++) {
            String field = headers[i];
            // Id, Name, HandlerClass, DN and Description match in any case, while Groups, Segment,
            // SaveObjectByIdentityUrn and ObjectSpecificObjects must match exactly.
            if ("Id".equalsIgnoreCase(field)) {
                fieldProcessors[i] = new WriteId();
            } else if ("Name".equalsIgnoreCase(field)) {
                fieldProcessors[i] = new WriteName();
            } else if ("HandlerClass".equalsIgnoreCase(field)) {
                fieldProcessors[i] = new WriteHandlerClass();
            } else if ("DN".equalsIgnoreCase(field)) {
                fieldProcessors[i] = new WriteDn();
            } else if ("Description".equalsIgnoreCase(field)) {
                fieldProcessors[i] = new WriteDesc();
            } else if (field.startsWith("Attribute:")) {
                fieldProcessors[i] = new WriteAttribute(field.substring("Attribute:".length()));
            } else if (field.startsWith("Attributes")) {
                //  checking for startsWith, so a suffix after Attributes is accepted
                fieldProcessors[i] = new WriteAttributes();
            } else if ("Groups".equals(field)) {
                ListGroup lr = new ListGroup();
                fieldProcessors[i] = lr;
            } else if ("Segment".equals(field)) {
                fieldProcessors[i] = new WriteSegment();
            } else if ("SaveObjectByIdentityUrn".equals(field)) {
                fieldProcessors[i] = new WriteIdentityUrn();
            } else if ("ObjectSpecificObjects".equals(field)) {
                fieldProcessors[i] = new ObjectSpecificObjectsExporter();
            } else {
                // An unknown column stops the export before any line is written, because the
                // renderers are built before the header line is written.
                throw new InvalidCsvProvisioningColumn("No field processor for column=" + field);
            }
        }
        return fieldProcessors;
    }

    /** Interface for objects which render a field in an export sink. */
    interface FldRenderer {

        /** Render the column for the current object. The exported object is on top of the stack of the csv context.
         */
        public void render(Context c, CsvSink s) throws ProcessingException;
    }

    /** Source of the objects to export. */
    interface ExportSrc {

        void init(Context c) throws ProcessingException;

        boolean hasNext();

        Object next();
    }

    /**
     * The <i>BaseObject finder</i> finds the base objects to export, by uuid, or by id and object class.
     */
    static class BaseObjectFinder implements ExportSrc {

        IServerContext cx;
        GenericRepository gr;
        private ArrayList<ObjectClass> objectClasses = new ArrayList<ObjectClass>();
        private String storeId = "";
        private Conjunction criterion = Restrictions.conjunction();
        private Iterator<? extends IBaseObject> iterator;

        public BaseObjectFinder() {
            cx = J2seServerContext.getInstance();
            gr = new GenericRepository();
        }

        /**
         * Looks if the context has set up a condition and see if the object classes and ids are qualified, then, it does the
         * query for the relevant object (if it were by uuid) else for the type defined by the classes.
         * The objects are then stored in the memory for dispensing the data later to the user
         */
        public void init(Context c) {
            // With two or more ids, an object matches if it has any one of them. A single empty id
            // adds no criterion at all.
            List<String> id = c.directives.get("#!.id");
            if (id != null) {
                if (id.size() > 1) {
                    // match any of the given ids
                    Disjunction dis = Restrictions.disjunction();
                    for (String s : id) {
                        dis.add(Restrictions.eq("id", s));
                    }
                    criterion.add(dis);
                } else if (id.size() > 0 && id.get(0).length() > 0) {
                    criterion.add(Restrictions.eq("id", id.get(0)));
                }
            }
            List<String> uuid = c.directives.get("#!.uuid");
            List<String> oc = c.directives.get("#!.objectClass");

            for (int i = 0; oc != null && i < oc.size(); i++) {
                if (oc.get(i).length() > 0) {
                    objectClasses.add(ObjectClass.valueOf(oc.get(i)));
                }
            }

            // Uuids alone are not enough: an id or an object class must also be given, even though
            // a uuid lookup ignores both.
            if (criterion.getCriteria().size() == 0 && objectClasses.size() == 0) { // no id or classes given
                throw new FatalCsvProvisioningError("No or insufficient criteria specified for export");
            }
            boolean complete = true;

            ArrayList<IBaseObject> list = new ArrayList<IBaseObject>();
            // When uuids are given, they take the place of the criteria search. Uuids that are not
            // found are skipped without an error.
            if (uuid != null && uuid.size() > 0) {
                for (String u : uuid) {
                    IBaseObject bo = gr.findObjectByUUID(c.session, u, true, null);
                    if (bo != null) {
                        list.add(bo);
                    }
                }
            } else {
                // Exclusions are added to the shared criterion, so they stay in force for every
                // object class that follows in the list. For example, after UserStore, later
                // classes also exclude DUMMY_USERSTORE_ID.
                for (ObjectClass objectClass : objectClasses) {
                    if (objectClass == ObjectClass.UserStore) {
                        criterion.add(Restrictions.ne("id", IUserStore.DUMMY_USERSTORE_ID));
                    } else if (objectClass == ObjectClass.Role) {
                        // The default admin roles are left out of a Role export.
                        for (DefaultAdminRole role : DefaultAdminRole.DefaultAdminRoles) {
                            criterion.add(Restrictions.ne("id", role.toString()));
                        }
                    }
                    Collection<? extends IBaseObject> oo =
                            gr.findObjectsByCriteria(c.session, this.storeId, criterion, objectClass, complete, true, null);
                    list.addAll(oo);
                }
            }
            // Every result is loaded into memory before the first row is written.
            iterator = list.iterator();
        }

        public Object next() {
            return this.iterator.next();
        }

        public boolean hasNext() {
            return this.iterator.hasNext();
        }
    }

    /** Base class for object attribute writers. These expect a base object on top of the stack in the context, */
    abstract static class WriteFld implements FldRenderer {

        /** Utility method to get the base object at the top of the stack in the context. If there is none,
         * or if it is the wrong type, null is returned */
        IBaseObject getBaseObject(Context c) {
            // This returns null on an empty stack instead of throwing, so renderers can simply
            // skip writing.
            if (c.stack.size() == 0) {
                return null;
            }
            Object o = c.stack.lastElement();
            if (o instanceof IBaseObject) {
                return (IBaseObject) o;
            }
            return null;
        }

        /** Utility method to get the BaseObjectTO at the top of the stack in the context.
         * If there is none, or it is of the wrong type, null is returned
         */
        BaseObjectTO getBaseObjectTO(Context c) {
            if (c.stack.size() == 0) {
                return null;
            }
            Object o = c.stack.lastElement();
            if (o instanceof BaseObjectTO) {
                return (BaseObjectTO) o;
            }
            return null;
        }
    }

    /** Writes out the identity URN for the current object, as returned by {@link FieldUtil.Urn#toIdentityURN(IBaseObject)}. */
    static class WriteIdentityUrn extends WriteFld {

        /** render the identity URN */
        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(FieldUtil.Urn.toIdentityURN(o).toString());
            }
        }
    }

    /** Writes out the id for the current object */
    static class WriteId extends WriteFld {

        /** render the id */
        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(o.getId());
            }
        }
    }

    /** Writes out the name for the current object */
    static class WriteName extends WriteFld {

        /** render the name */
        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(o.getName());
            }
        }
    }

    /** Writes out the handler class for the current object */
    static class WriteHandlerClass extends WriteFld {

        /** render the handler class */
        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(o.getHandlerClass());
            }
        }
    }

    /** Writes out the dn for the current object */
    static class WriteDn extends WriteFld {

        /** render the Dn */
        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(o.getDN());
            }
        }
    }

    /** Writes out the description */
    static class WriteDesc extends WriteFld {

        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(o.getDescription());
            }
        }
    }

    /** Writes out the identity URN of the parent object of the current object, or an empty field */
    static class WriteSegment extends WriteFld {

        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c), seg = null;
            // A null or empty parent uuid, or a parent that cannot be found, produces an empty
            // field. The column count stays intact here, unlike in the other writers.
            if (o != null && o.getParentUUID() != null && o.getParentUUID().length() > 0) {
                seg = QueryUtil.getObject(o.getParentUUID(), false);
            }
            if (seg != null) {
                s.writeField(FieldUtil.Urn.toIdentityURN(seg).toString());
            } else {
                s.writeField("");
            }
        }
    }

    /** Writes out the named attribute for the current object */
    static class WriteAttribute extends WriteFld {

        private String name;

        WriteAttribute(String name) {
            this.name = name;
        }

        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                s.writeField(FieldUtil.Urn.toAttrURN(c, o, this.name).toString());
            }
        }
    }

    /** Writes out all attributes of the current object that are not internal use only, tab separated */
    static class WriteAttributes extends WriteFld {

        public void render(Context c, CsvSink s) throws ProcessingException {
            IBaseObject o = getBaseObject(c);
            if (o != null) {
                List<String> attrnams = o.getAttributeNames();
                Map<String, IAttributeDefinition> defs = o.getAttributeDefinitionMap();
                StringBuffer buf = new StringBuffer();
                for (String nam: attrnams) {
                    IAttributeDefinition def = defs.get(nam);
                    // Attributes with no definition are still exported. Only those explicitly
                    // marked internal-use-only are skipped.
                    if (def != null && def.isInternalUseOnly()) {
                        continue;
                    }
                    BraceURN.Attr a = FieldUtil.Urn.toAttrURN(c, o, nam);
                    // Tabs go only between entries, so an object with no exportable attributes
                    // produces an empty field.
                    if (buf.length() > 0) {
                        buf.append("\t");
                    }
                    buf.append(a.toString());
                }
                s.writeField(buf.toString());
            }
        }
    }

    /** Writes out the UUID for the current object TO */
    static class WriteTOUUID extends WriteFld {

        /** render the UUID */
        public void render(Context c, CsvSink s) throws ProcessingException {
            BaseObjectTO o = getBaseObjectTO(c);
            if (o != null) {
                s.writeField(o.getUUID());
            }
        }
    }

    /** Writes out the id for the current object TO */
    static class WriteTOId extends WriteFld {

        /** render the id */
        public void render(Context c, CsvSink s) throws ProcessingException {
            BaseObjectTO o = getBaseObjectTO(c);
            if (o != null) {
                s.writeField(o.getId());
            }
        }
    }

    /** Iterates the groups of a user and writes out their identity URNs, space separated. */
    static class ListGroup implements FldRenderer {

        public void render(Context c, CsvSink s) throws ProcessingException {
            if (c.stack.size() < 1) {
                return;
            }
            Object o = c.stack.lastElement();
            // Only User objects are handled. For any other object this column is left out of the
            // row entirely.
            if (o instanceof User) {
                User u = (User) o;
                StringBuffer b = new StringBuffer();
                for (IGroup g : u.getGroups()) {
                    // A single space separates the identity URNs, with no leading or trailing
                    // space.
                    if (b.length() > 0) {
                        b.append(" ");
                    }
                    b.append(FieldUtil.Urn.toIdentityURN(g).toString());
                }
                s.writeField(b.toString());
            }
        }
    }


}  // ExportProcessorFactoryInfraEdition
