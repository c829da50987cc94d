/*
 * Exports base objects to a CSV file and imports such a file back, either from the command line or
 * through the static export and importFile methods. On export, BaseObjectFactory loads objects of
 * the requested classes through GenericRepository. StackProcessor then runs the WriteLine
 * instruction from ExportInsFactory on each object, which writes the UUID, object class, id, name,
 * description and a Base64 Java-serialized transfer object. With defaultImportSpecs set, a specs
 * header comes before the data. On import, CsvFileImport is both the element source and the
 * instruction source: init parses the #! directive header into option objects, next reads one data
 * line and finds or creates its object, and exec merges the serialized column, applies column
 * setters and saves. Each option object can write back the directive lines it reads, which is how
 * export produces a header that import can parse.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Job;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CSVStringReader;
import com.galtenex.am.util.CSVStringWriter;
import com.galtenex.am.util.StackProcessor;
import com.galtenex.am.util.StackProcessor.Instruction;
import com.galtenex.am.util.StackProcessor.InstructionFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CsvUix
{
    /**
     * Reads one column value from an object on export; the order of getters in an array fixes the
     * column order of every written line.
     */
    interface BaseObjectGetFld
    {
        public String get(IBaseObject bo);
    };

    /**
     * Serializes the object's transfer object with Java serialization and Base64-encodes the bytes
     * so they fit in one CSV cell; exec on import decodes the same column. On an IOException the
     * trace is printed and whatever bytes were written are still encoded.
     */
    static final BaseObjectGetFld BOGF_javaSerialize = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            try
            {
                ObjectOutputStream os = new ObjectOutputStream(bs);
                os.writeObject(o.toBaseObjectTO());
                bs.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return new String(Base64.encode(bs.toByteArray()));
        }
    };

    static final BaseObjectGetFld BOGF_id = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            return o.getId();
        }
    };
    /**
     * Writes the enum constant name, which ObjectClass.valueOf accepts when a findById spec reads
     * this column back.
     */
    static final BaseObjectGetFld BOGF_oc = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            return o.getObjectClass().name();
        }
    };
    static final BaseObjectGetFld BOGF_uuid = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            return o.getUUID();
        }
    };
    static final BaseObjectGetFld BOGF_name = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            return o.getName();
        }
    };
    static final BaseObjectGetFld BOGF_desc = new BaseObjectGetFld()
    {
        public String get(IBaseObject o)
        {
            return o.getDescription();
        }
    };

    /**
     * Applies one CSV cell to an editable object on import; getVerb is the keyword naming this
     * setter in a column-actions line, which OptColumnActions both matches and writes.
     */
    interface BaseObjectSetFld
    {
        public void set(IEditableBaseObject bo, String value);

        public String getVerb();
    }

    /**
     * Setter that ignores its value; OptColumnActions.read does not look for its verb, so no
     * column gets mapped to it there.
     */
    static final BaseObjectSetFld BOSF_dummy = new BaseObjectSetFld()
    {
        public String toString()
        {
            return "BOSF_dummy";
        }

        public void set(IEditableBaseObject o, String value)
        {
        }

        public String getVerb()
        {
            return "dummy";
        }
    };

    static final BaseObjectSetFld BOSF_id = new BaseObjectSetFld()
    {
        public String toString()
        {
            return "BOSF_id";
        }

        public void set(IEditableBaseObject o, String value)
        {
            // Only a newly created object takes the id from the file; an existing object keeps its
            // id, and the skip is traced.
            if (o.isNew())
            {
                o.setId(value);
            }
            else
            {
                logTrace(this + " not setting as not isNew");
            }
        }

        public String getVerb()
        {
            return "setId";
        }
    };

    static final BaseObjectSetFld BOSF_name = new BaseObjectSetFld()
    {
        public String toString()
        {
            return "BOSF_name";
        }

        public void set(IEditableBaseObject o, String value)
        {
            o.setName(value);
        }

        public String getVerb()
        {
            return "setName";
        }
    };
    static final BaseObjectSetFld BOSF_desc = new BaseObjectSetFld()
    {
        public String toString()
        {
            return "BOSF_desc";
        }

        public void set(IEditableBaseObject o, String value)
        {
            o.setDescription(value);
        }

        public String getVerb()
        {
            return "setDesc";
        }
    };

    /**
     * Import engine acting as element factory, instruction factory and instruction for one
     * StackProcessor run, so elements and their line share state here. init must be called first:
     * it opens the reader and leaves it just after the directive header, and onEnd closes it.
     */
    static class CsvFileImport implements StackProcessor.ElementFactory,
            StackProcessor.InstructionFactory, StackProcessor.Instruction
    {
        /**
         * The single instruction handed out for each found object is this object's own exec.
         */
        StackProcessor.Instruction[] instructions =
        { this };
        BufferedReader reader;
        /**
         * One CSV parser shared by the header parsing, the option readers and next.
         */
        CSVStringReader csv = new CSVStringReader();
        IServerContext cx;

        private OptFindByUUID optFindByUUID = new OptFindByUUID();
        private OptFindById optFindById = new OptFindById();
        private OptColumnActions optColumnActions = new OptColumnActions();
        private OptSaveObject optSaveObject = new OptSaveObject();

        /**
         * Session used for every query and update; init falls back to the server session when none
         * is given.
         */
        private ISession session;

        @SuppressWarnings({ "unused", "rawtypes" })
        private Map params;
        /**
         * Set only when params carries a job; jobTotal counts the data lines after the header and
         * jobCounter the lines processed, for progress.
         */
        private Job job;
        private int jobTotal;
        private int jobCounter;
        /**
         * Marker returned by next for a line whose object was neither found nor created, distinct
         * from the null returned at end of file; onPush compares it by identity and gives it no
         * instruction.
         */
        static final String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";

        /**
         * Prepares the import from a file path; params may be null, and a Job under the key job
         * turns on progress reporting. An IOException is printed, not rethrown.
         */
        public void init(IServerContext cx, ISession ses, String file, Map params)
        {
            this.cx = cx;
            this.params = params;
            if (ses == null)
            {
                ses = cx.getServerSession();
            }
            this.session = ses;
            try
            {
                if (params != null && params.get("job") != null)
                {
                    job = (Job) params.get("job");
                    // first pass over the file counts the data lines for progress reporting
                    reader = new BufferedReader(new FileReader(file));
                    String line;
                    int endspecsline = 0;
                    while ((line = reader.readLine()) != null)
                    {
                        ++jobTotal;
                        if (line.startsWith("#!end-specs!") || line.startsWith("#!data!"))
                            endspecsline = jobTotal;
                    }
                    reader.close();
                    jobTotal -= endspecsline;
                    jobCounter = 0;
                    // The total is published on a ChallengeTO result next to the processed count
                    // that exec updates.
                    if (job.getResult() instanceof ChallengeTO)
                        ((ChallengeTO) job.getResult()).setAttribute("total", jobTotal);
                }

                // The file is opened a second time because the counting pass read the first reader
                // to the end and closed it.
                reader = new BufferedReader(new FileReader(file));
                // Afterwards the reader sits on the first data line, which next reads.
                parseDirectives();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        /**
         * Reads header lines until #!data! or end of file, and gives each line inside a
         * begin/end-specs block to the option readers in turn; the first one that recognises the
         * first cell takes it. Lines outside a specs block are dropped, so a file with no header
         * loses lines here. A file without a #!data! line leaves nothing for next.
         */
        private void parseDirectives() throws IOException
        {
            // state: 0 = data reached, 1 = outside specs, 2 = inside specs
            int state = 1;
            String line;
            while (state > 0)
            {
                line = reader.readLine();
                logTrace("state=" + state + ", read line " + line);
                if (line == null)
                    break;
                if (line.startsWith("#!data!"))
                    state = 0;
                else if (line.startsWith("#!begin-specs!"))
                    state = 2;
                else if (line.startsWith("#!end-specs!"))
                    state = 1;
                else
                {
                    if (state == 2)
                    {
                        // The first cell is the directive keyword and the later cells are its
                        // arguments.
                        String[] flds = csv.read(line);
                        if (this.optFindByUUID.read(reader, csv, flds))
                        {
                            logTrace(" findByUUID on fld " + this.optFindByUUID.uuidFld);
                        }
                        else if (this.optFindById.read(reader, csv, flds))
                        {
                            logTrace(" findById id fld " + this.optFindById.idFld);
                        }
                        else if (this.optColumnActions.read(reader, csv, flds))
                        {
                            logTrace(" columnActions javaSerializedFld="
                                    + this.optColumnActions.javaSerializedFld);
                        }
                        else if (this.optSaveObject.read(reader, csv, flds))
                        {
                            logTrace(" saveObject createIfNotFound="
                                    + this.optSaveObject.createIfNotFound);
                        }
                    }
                    else
                        state = 1; // ignore unsettled data
                }
            }
            // import-strictly keeps the file's UUIDs and creates every object, so each object must
            // be looked up by UUID; without findByUUID the header is rejected by throwing, which
            // propagates out of init.
            if (this.optSaveObject.importStrictly)
            {
                if (!this.optFindByUUID.isEnabled())
                    throw new SystemException.JavaRuntimeException(
                            "import-strictly requires findByUUID to be set");
                this.optSaveObject.setSpecifiedUUID = true;
                this.optSaveObject.createIfNotFound = true;
            }
        }

        /**
         * One header directive: read consumes a line when its first cell matches and reports
         * whether it did, write renders the directive back as CSV rows or null when disabled, and
         * isEnabled tells findObject and exec whether to act on it.
         */
        interface Opt
        {
            boolean isEnabled();

            boolean read(BufferedReader reader, CSVStringReader csv, String[] flds);

            String[][] write();
        }

        private static class OptFindByUUID implements Opt
        {
            /**
             * Column index holding the UUID; -1 means not configured.
             */
            private int uuidFld = -1;

            /**
             * Used by export to build the option in code instead of parsing a header.
             */
            static OptFindByUUID newInstance(int uuidfld)
            {
                OptFindByUUID o = new OptFindByUUID();
                o.uuidFld = uuidfld;
                return o;
            }

            public boolean isEnabled()
            {
                return this.uuidFld > -1;
            }

            public boolean read(BufferedReader reader, CSVStringReader csv, String[] flds)
            {
                if (flds[0].equals("findByUUID"))
                {
                    // 0 is passed to TypeUtil.parseInt as the default column.
                    this.uuidFld = TypeUtil.parseInt(flds[1], 0);
                    return true;
                }
                return false;
            }

            /**
             * For example, uuidFld 0 renders the single row findByUUID, 0.
             */
            public String[][] write()
            {
                if (this.uuidFld > -1)
                    return new String[][]
                    {
                    { "findByUUID", "" + this.uuidFld } };
                else
                    return null;
            }
        }

        /**
         * Looks objects up by id and class name, optionally within a store. The keyword is matched
         * case-insensitively, and each argument is a name followed by its column index:
         * findById,id,2,objectClass,1 reads the id from column 2 and the class from column 1.
         */
        private static class OptFindById implements Opt
        {
            /**
             * All three hold column indexes with -1 as unset; only idFld decides isEnabled, though
             * findObject also reads objectClassFld.
             */
            private int storeIdFld = -1;
            private int idFld = -1;
            private int objectClassFld = -1;

            /**
             * Fluent setters for building the option in code rather than from a header.
             */
            public OptFindById setStoreIdFld(int f)
            {
                storeIdFld = f;
                return this;
            };

            public OptFindById setIdFld(int f)
            {
                idFld = f;
                return this;
            };

            public OptFindById setObjectClassFld(int f)
            {
                objectClassFld = f;
                return this;
            };

            public boolean isEnabled()
            {
                return this.idFld > -1;
            }

            public boolean read(BufferedReader reader, CSVStringReader csv, String[] flds)
            {
                if (flds[0].equalsIgnoreCase("findById"))
                {
                    // Unknown names are skipped, and the name/value pairs may come in any order.
                    for (int i = 1; i < flds.length; i++)
                    {
                        if ("storeId".equals(flds[i]))
                            storeIdFld = TypeUtil.parseInt(flds[i + 1], 0);
                        else if ("id".equals(flds[i]))
                            idFld = TypeUtil.parseInt(flds[i + 1], 0);
                        else if ("objectClass".equals(flds[i]))
                            objectClassFld = TypeUtil.parseInt(flds[i + 1], 0);
                    }
                    return true;
                }
                return false;
            }

            /**
             * All three indexes are written, including -1 for any that are unset.
             */
            public String[][] write()
            {
                if (this.isEnabled())
                {
                    return new String[][]
                    { new String[]
                    { "findById", "id", "" + this.idFld, "objectClass", "" + this.objectClassFld,
                            "storeId", "" + this.storeIdFld } };
                }
                else
                    return null;
            }
        }

        /**
         * Decides whether and how objects are saved: update-if-exists saves only found objects,
         * update-or-create also creates missing ones, and import-strictly also requires every
         * object to be new.
         */
        private static class OptSaveObject implements Opt
        {
            private boolean enabled;
            private boolean importStrictly;
            private boolean createIfNotFound;
            /**
             * When set, exec skips the save call but still logs the object as saved with a [sim]
             * prefix.
             */
            private boolean simulation;
            /**
             * When set, exec keeps the UUID and id of the serialized object instead of those of
             * the target object.
             */
            private boolean setSpecifiedUUID;
            /**
             * Pause in milliseconds before each data line is read; 0 means none.
             */
            private int delayMillis = 0;
            /**
             * exec throws when jobCounter equals this value; jobCounter starts at 0 and advances
             * only when a job is set, and -1 turns the check off.
             */
            private int simulateErrorAt = -1;

            public boolean isEnabled()
            {
                return enabled;
            }

            public boolean read(BufferedReader reader, CSVStringReader csv, String[] flds)
            {
                boolean readed = false;
                if ("update-if-exists".equals(flds[0]))
                {
                    enabled = true;
                    readed = true;
                }
                else if ("update-or-create".equals(flds[0]))
                {
                    enabled = true;
                    createIfNotFound = true;
                    readed = true;
                }
                else if ("import-strictly".equals(flds[0]))
                {
                    readed = true;
                    this.enabled = true;
                    this.importStrictly = true;
                }
                // Flags follow the keyword, as in update-or-create,simulation,delayMillis,500; a
                // valued flag reads the next cell, and the loop runs only when a keyword matched.
                for (int i = 1; readed && i < flds.length; i++)
                {
                    if ("simulation".equalsIgnoreCase(flds[i]))
                        this.simulation = true;
                    else if ("setSpecifiedUUID".equalsIgnoreCase(flds[i]))
                        this.setSpecifiedUUID = true;
                    else if ("delayMillis".equals(flds[i]))
                        this.delayMillis = TypeUtil.parseInt(flds[i + 1], this.delayMillis);
                    else if ("simulateErrorAt".equals(flds[i]))
                        this.simulateErrorAt = TypeUtil.parseInt(flds[i + 1], this.delayMillis);
                }
                return readed;
            }

            /**
             * Only the keyword is written back; the simulation, setSpecifiedUUID and timing flags
             * are not.
             */
            public String[][] write()
            {
                if (!this.isEnabled())
                    return null;
                String[][] lines =
                { new String[1] };
                if (this.importStrictly)
                    lines[0][0] = "import-strictly";
                else if (this.createIfNotFound)
                    lines[0][0] = "update-or-create";
                else
                    lines[0][0] = "update-if-exists";
                return lines;
            }
        }

        /**
         * Maps columns to actions read from the line after column-actions-next-line. A
         * setJavaSerialized cell, matched case-insensitively, marks the serialized column; setId,
         * setName or setDesc binds a setter; any other cell leaves its column unused. Only the
         * serialized column enables the option, but exec runs apply in every case.
         */
        private static class OptColumnActions implements Opt
        {
            private int javaSerializedFld = -1;

            /**
             * Column index to setter; apply ignores columns with no entry.
             */
            private HashMap<Integer, BaseObjectSetFld> boSetFlds = new HashMap<Integer, BaseObjectSetFld>();

            public OptColumnActions setJavaSerializedFld(int javaSerFld)
            {
                this.javaSerializedFld = javaSerFld;
                return this;
            }

            public OptColumnActions setBOSF(int fld, BaseObjectSetFld sf)
            {
                this.boSetFlds.put(fld, sf);
                return this;
            }

            public boolean isEnabled()
            {
                return this.javaSerializedFld > -1;
            }

            public boolean read(BufferedReader reader, CSVStringReader csv, String[] flds)
            {
                if (flds[0].equals("column-actions-next-line"))
                {
                    try
                    { // read next line
                        // The actions are on the following line, so this option takes that line
                        // from the reader itself and parseDirectives never sees it.
                        String line = reader.readLine();
                        flds = csv.read(line);
                        for (int i = 0; i < flds.length; i++)
                        {
                            logTrace("optColumnActions read fld#" + i + " " + flds[i]);
                            if (flds[i].equalsIgnoreCase("setJavaSerialized"))
                                this.javaSerializedFld = i;
                            else if (BOSF_id.getVerb().equals(flds[i]))
                                this.boSetFlds.put(i, BOSF_id);
                            else if (BOSF_name.getVerb().equals(flds[i]))
                                this.boSetFlds.put(i, BOSF_name);
                            else if (BOSF_desc.getVerb().equals(flds[i]))
                                this.boSetFlds.put(i, BOSF_desc);
                        }
                        logTrace("optColumnActions boSetFlds=" + this.boSetFlds);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            /**
             * Runs each bound setter on the cell in its column and returns whether any ran;
             * columns past the end of the line are not reached.
             */
            public boolean apply(IEditableBaseObject o, String[] flds)
            {
                BaseObjectSetFld sf;
                boolean applied = false;
                for (int i = 0; i < flds.length; i++)
                {
                    sf = this.boSetFlds.get(i);
                    if (sf != null)
                    {
                        sf.set(o, flds[i]);
                        logTrace("  -setfld " + sf + " " + flds[i]);
                        applied = true;
                    }
                }
                return applied;
            }

            /**
             * Writes the keyword row, then an action row as wide as the serialized column:
             * javaSerializedFld 5 with no setters gives dummy! five times and then
             * setJavaSerialized. dummy! matches nothing on read, and setters bound to columns past
             * the serialized one are not written.
             */
            public String[][] write()
            {
                if (!this.isEnabled())
                    return null;
                String[][] lines =
                { new String[1], null };
                lines[0][0] = "column-actions-next-line";
                lines[1] = new String[this.javaSerializedFld + 1];
                for (int i = 0; i < lines[1].length; i++)
                {
                    if (i == this.javaSerializedFld)
                        lines[1][i] = "setJavaSerialized";
                    else if (this.boSetFlds.get(i) != null)
                        lines[1][i] = this.boSetFlds.get(i).getVerb();
                    else
                        lines[1][i] = "dummy!";
                }
                return lines;
            }
        }

        /**
         * Cells of the data line last read by next; findObject and exec read them, so exec relies
         * on this still holding its own element's line.
         */
        private String[] currentFlds;

        /**
         * Looks up the object for currentFlds by UUID if findByUUID is set, else by id and class,
         * and opens the found object for editing. If nothing is found, an object is created when
         * createIfNotFound is set, of class BaseObject unless findById set the line's class;
         * otherwise null is returned.
         */
        private IBaseObject findObject()
        {
            IBaseObject o = null;
            HashMap<String, String> parms = new HashMap<String, String>();
            String finder = null;
            ObjectClass oc = ObjectClass.BaseObject;

            if (this.optFindByUUID.isEnabled())
            {
                // finder only labels the lookup in log messages.
                finder = "uuid=" + currentFlds[this.optFindByUUID.uuidFld];
                o = this.cx.getQueryService().findObjectByUUID(this.session,
                        currentFlds[this.optFindByUUID.uuidFld], null);
            }
            else if (this.optFindById.isEnabled())
            {
                String store = null;
                if (this.optFindById.storeIdFld > -1)
                {
                    store = currentFlds[this.optFindById.storeIdFld];
                    // The storeId is passed in the params of both the lookup and the edit call.
                    parms.put("storeId", store);
                }
                oc = ObjectClass.valueOf(currentFlds[this.optFindById.objectClassFld]);
                finder = "id=" + currentFlds[this.optFindById.idFld] + ",oc="
                        + currentFlds[this.optFindById.objectClassFld] + ",store=" + store;
                o = this.cx.getQueryService().findObjectByIdClass(this.session,
                        currentFlds[this.optFindById.idFld], oc, parms);
            }
            if (o != null)
            {
                // The object passed on is the one edit returns, which exec casts to
                // IEditableBaseObject and saves.
                o = (IBaseObject) this.cx.getUpdateService().edit(this.session, o, parms);
            }
            else
            {
                if (this.optSaveObject.createIfNotFound)
                {
                    logInfo("create object not found for " + finder);
                    o = (IBaseObject) this.cx.getUpdateService().create(this.session, oc, null);
                }
                else
                {
                    logWarn("object not found: " + finder);
                }
            }
            return o;
        }

        /**
         * Supplies one element per data line: null at end of file, OBJECT_NOT_FOUND when
         * findObject gives null, otherwise the editable object. Any exception closes the reader
         * through onEnd and is rethrown as a runtime exception.
         */
        public Object next()
        {
            try
            {
                // delayMillis throttles the import by sleeping before each line.
                if (optSaveObject.delayMillis > 0)
                    Thread.sleep(optSaveObject.delayMillis);
                String line = reader.readLine();
                if (line == null)
                    return null;
                // Kept for exec, which reads the serialized and setter columns of this same line.
                currentFlds = csv.read(line);
                IBaseObject o = findObject();
                if (o == null)
                    return OBJECT_NOT_FOUND;
                else
                    return o;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("Error in next element", e);
                onEnd(null);
                throw new SystemException.JavaRuntimeException("Error in next element: " + e);
            }
        }

        public Instruction[] onStart()
        {
            return null;
        }

        /**
         * Closes the reader; next also calls this on failure before rethrowing.
         */
        public Instruction[] onEnd(Object lastElement)
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Chooses the work for an element: none for OBJECT_NOT_FOUND, the strict-check failure for
         * an object that is not new under import-strictly, else exec. Under import-strictly
         * findObject creates every missing object, so isNew false means the UUID already existed.
         */
        public Instruction[] onPush(Object currentElement)
        {
            if (currentElement == OBJECT_NOT_FOUND)
                return null;
            if (this.optSaveObject.importStrictly
                    && !((IEditableBaseObject) currentElement).isNew())
            {
                return new Instruction[]
                { InstrObjShouldNotExistWhenImportStrictly };
            }
            return instructions;
        }

        /**
         * Stores a message naming the existing object on a ChallengeTO result, logs it as fatal
         * and returns 2, a value apart from exec's 0 and 1.
         */
        final Instruction InstrObjShouldNotExistWhenImportStrictly = new Instruction()
        {
            public int exec(Object elm)
            {
                IBaseObject o = (IBaseObject) elm;
                String msg = "Under import-strictly, each object should not be existing but found "
                        + o.getObjectClass() + ' ' + o.getId() + " uuid=" + o.getUUID();
                if (job != null && job.getResult() instanceof ChallengeTO)
                    ((ChallengeTO) job.getResult()).setAttribute("message", msg);
                logger.fatal(msg);
                return 2;
            }
        };

        public Instruction[] onPop(Object currentElement)
        {
            return null;
        }

        /**
         * Fills one object: merges in the serialized transfer object from the line, runs the
         * column setters, saves unless saving is disabled or simulated, then advances progress.
         * Returns 0 on success and 1 after logging any exception from these steps; the
         * simulateErrorAt check throws before them.
         */
        @SuppressWarnings("unchecked")
        public int exec(Object element)
        {
            if (jobCounter == this.optSaveObject.simulateErrorAt)
                throw new SystemException.JavaRuntimeException("simulateErrorAt " + jobCounter);
            IEditableBaseObject o = (IEditableBaseObject) element;
            HashMap mergeParams = new HashMap();
            mergeParams.put("isNew.check", "false");
            try
            {
                if (this.optColumnActions.javaSerializedFld > -1)
                {
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                            Base64.decode(currentFlds[this.optColumnActions.javaSerializedFld]
                                    .getBytes())));
                    BaseObjectTO to = (BaseObjectTO) ois.readObject();

                    logTrace("  before merge isNew=" + o.isNew() + " boUUID=" + o.getUUID()
                            + " toUUID=" + to.getUUID());

                    // Unless the file's UUIDs are kept, the transfer object takes the target's
                    // UUID so that merging does not overwrite the identity of the object found or
                    // created.
                    if (!this.optSaveObject.setSpecifiedUUID)
                    {
                        to.setUUID(o.getUUID());
                        // an existing object keeps its own id
                        if (!o.isNew() && !o.getId().equals(to.getId()))
                        {
                            to.setId(o.getId());
                            to.setIdInteger(o.getIdInteger());
                        }
                    }
                    o.merge(to, mergeParams, null);
                    logTrace("  merged java serialized ... boUUID=" + o.getUUID());
                }
                // Setter columns run after the merge, so a setName column overrides the name from
                // the serialized object.
                optColumnActions.apply(o, currentFlds);
                if (this.optSaveObject.isEnabled())
                {
                    if (!this.optSaveObject.simulation)
                        cx.getUpdateService().save(this.session, o, null);
                    logInfo((this.optSaveObject.simulation ? "[sim]" : "") + "saved object "
                            + o.getUUID() + ';' + o.getObjectClass() + ';' + o.getId() + " name="
                            + o.getName() + " desc=" + o.getDescription());
                }

                if (this.job != null)
                {
                    ++jobCounter;
                    // For example 3 of 4 lines gives 75, and 4 of 4 gives 100, which is capped to
                    // 99, so this method never reports completion.
                    int prog = 100 * jobCounter / jobTotal;
                    if (prog >= 100)
                        prog = 99;
                    job.setProgress(prog);
                    if (job.getResult() instanceof ChallengeTO)
                        ((ChallengeTO) job.getResult()).setAttribute("processed", jobCounter);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("Error in exec() of " + o.getObjectClass().name() + ' ' + o.getId(), e);
                return 1;
            }
            return 0;
        }
    }

    /**
     * Logging helpers shared by the nested classes, all going through the one class logger.
     */
    static void logWarn(String s)
    {
        logger.warn(s);
    }

    static void logInfo(String s)
    {
        logger.info(s);
    }

    static void logTrace(String s)
    {
        logger.trace(s);
    }

    static Logger logger = Logger.getLogger(CsvUix.class);

    /**
     * Export instruction that writes one CSV line per object, with one cell per getter in array
     * order; an IOException is printed and the result is still 0.
     */
    static class WriteLine implements Instruction
    {
        BaseObjectGetFld[] flds;
        CSVStringWriter w;
        Writer out;

        WriteLine(Writer out, CSVStringWriter w, BaseObjectGetFld[] flds)
        {
            this.out = out;
            this.w = w;
            this.flds = flds;
        }

        public int exec(Object element)
        {
            IBaseObject bo = (IBaseObject) element;
            String[] line = new String[this.flds.length];
            for (int i = 0; i < line.length; i++)
            {
                line[i] = this.flds[i].get(bo);
            }
            try
            {
                this.out.write(this.w.write(line));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return 0;
        }
    };

    /**
     * Element source for export: addCriteria queues parallel store, class and criterion entries,
     * loadObjects runs one query per entry and appends the results in that order, and next walks
     * them and returns null when done. loadObjects must run before next, since iter is set only
     * there.
     */
    static class BaseObjectFactory implements StackProcessor.ElementFactory
    {
        List<IBaseObject> objs = new ArrayList<IBaseObject>();
        Iterator iter;
        ArrayList<String> storeIds = new ArrayList<String>();
        ArrayList<ObjectClass> objClasses = new ArrayList<ObjectClass>();
        ArrayList<Criterion> crits = new ArrayList<Criterion>();

        public void addCriteria(String storeId, ObjectClass oc, Criterion cr)
        {
            this.storeIds.add(storeId);
            this.objClasses.add(oc);
            this.crits.add(cr);
        }

        public void loadObjects(IServerContext cx, ISession ses)
        {
            GenericRepository gr = new GenericRepository();
            if (ses == null)
            {
                ses = cx.getServerSession();
            }
            for (int i = 0; i < objClasses.size(); i++)
            {
                Collection<? extends IBaseObject> found = gr.findObjectsByCriteria(ses, storeIds
                        .get(i), crits.get(i), objClasses.get(i), true, true, null);
                logTrace("add " + objClasses.get(i).name() + " " + found.size());
                objs.addAll(found);
            }
            iter = objs.iterator();
        }

        public Object next()
        {
            if (iter.hasNext())
                return iter.next();
            else
            {
                return null;
            }
        }
    };

    /**
     * Returns the same WriteLine array from onPop and nothing from the other hooks, so each object
     * is written when StackProcessor asks for its pop instructions.
     */
    static class ExportInsFactory implements InstructionFactory
    {
        Instruction[] instrs;

        void init(Writer out, CSVStringWriter w, BaseObjectGetFld[] getters)
        {
            this.instrs = new Instruction[]
            { new WriteLine(out, w, getters) };
        }

        public Instruction[] onStart()
        {
            return null;
        }

        public Instruction[] onEnd(Object lastElement)
        {
            return null;
        }

        public Instruction[] onPush(Object currentElement)
        {
            return null;
        }

        public Instruction[] onPop(Object currentElement)
        {
            return this.instrs;
        }
    }

    /**
     * Overload that writes the export to a named file and closes it afterwards.
     */
    public static void export(String file, @SuppressWarnings("rawtypes") Map params)
            throws Exception
    {
        FileWriter out = new FileWriter(file);
        logTrace("export to file " + file + ", writer=" + out);
        CsvUix.export(out, params);
        out.close();
    }

    /**
     * params must not be null. objectClasses lists the classes, each queried in store "" with no
     * criterion; sessionToken selects a restored session; defaultImportSpecs writes the header.
     * Without objectClasses nothing is queried, and only the header, if requested, is written.
     */
    public static void export(Writer out, @SuppressWarnings("rawtypes") Map params)
            throws Exception
    {
        CSVStringWriter w = new CSVStringWriter();
        // Rows end in \n, the same as the header lines written directly below.
        w.setLineEnd("\n");
        BaseObjectFactory boFactory = new BaseObjectFactory();
        @SuppressWarnings("unchecked")
        List<ObjectClass> oc = (List<ObjectClass>) params.get("objectClasses");
        for (int i = 0; oc != null && i < oc.size(); i++)
        {
            boFactory.addCriteria("", oc.get(i), null);
        }

        IServerContext cx = J2seServerContext.getInstance();
        ISession ses = cx.getServerSession();
        if (params.get("sessionToken") != null)
            ses = Session.restore((String) params.get("sessionToken"), true);

        boFactory.loadObjects(cx, ses);
        // The identity check means only the Boolean.TRUE constant enables the header, which is
        // what main puts in.
        if (params.get("defaultImportSpecs") == Boolean.TRUE)
        {
            // The header matches the column order below, with the UUID at 0 for findByUUID and the
            // serialized object at 5; import-strictly makes the import create every object with
            // its exported UUID.
            out.write("#!begin-specs!\n");
            out.write("import-strictly\n");
            ArrayList<CsvFileImport.Opt> opts = new ArrayList<CsvFileImport.Opt>();
            opts.add(CsvFileImport.OptFindByUUID.newInstance(0));
            opts.add(new CsvFileImport.OptColumnActions().setJavaSerializedFld(5));
            for (CsvFileImport.Opt opt : opts)
            {
                String[][] lines = opt.write();
                for (int i = 0; lines != null && i < lines.length; i++)
                {
                    out.write(w.write(lines[i]));
                }
            }
            out.write("#!end-specs!\n");
            out.write("#!data!\n");
        }

        StackProcessor proc = new StackProcessor();
        ExportInsFactory insf = new ExportInsFactory();

        // Column order: UUID, class, id, name, description, serialized; changing it means changing
        // the indexes in the header above.
        insf.init(out, w, new BaseObjectGetFld[]
        { BOGF_uuid, BOGF_oc, BOGF_id, BOGF_name, BOGF_desc, BOGF_javaSerialize });
        proc.execute(boFactory, insf);
        logger.info("Exported: " + proc.elementsProcessed());
    }

    /**
     * Imports with empty params, so no job progress is reported.
     */
    public static void importFile(String sessionToken, String file) throws Exception
    {
        importFile(sessionToken, file, new HashMap());
    }

    /**
     * A null or empty token leaves the session null, and init then uses the server session.
     */
    public static void importFile(String sessionToken, String file, Map params) throws Exception
    {
        CsvFileImport imp = new CsvFileImport();
        ISession ses = null;
        if (sessionToken != null && sessionToken.length() > 0)
            ses = Session.restore(sessionToken, true);
        imp.init(J2seServerContext.getInstance(), ses, file, params);
        StackProcessor proc = new StackProcessor();
        // The importer is passed as both the element factory and the instruction factory.
        proc.execute(imp, imp);
        logger.info("Imported: " + proc.elementsProcessed());
    }

    /**
     * Reads -import or -export, -file, repeatable -objectClass, -defaultImportSpecs and -session;
     * a value flag takes the next argument. It then starts the server context, runs the chosen
     * mode and stops the context even on failure. Import gets no params, so only -file and
     * -session affect it.
     */
    public static void main(String[] args) throws Exception
    {
        String mode = null, file = null;
        HashMap params = new HashMap();
        String sessionToken = null;
        ArrayList<ObjectClass> oc = new ArrayList<ObjectClass>();
        params.put("objectClasses", oc);
        for (int i = 0; i < args.length; i++)
        {
            if ("-import".equals(args[i]))
            {
                mode = "import";
            }
            else if ("-export".equals(args[i]))
            {
                mode = "export";
            }
            else if ("-file".equals(args[i]))
            {
                file = args[i + 1];
            }
            else if ("-objectClass".equals(args[i]))
            {
                // ObjectClass.valueOf needs the exact enum constant name.
                oc.add(ObjectClass.valueOf(args[i + 1]));
            }
            else if ("-defaultImportSpecs".equals(args[i]))
            {
                params.put("defaultImportSpecs", Boolean.TRUE);
            }
            else if ("-session".equals(args[i]))
            {
                sessionToken = args[i + 1];
                // Export restores the session from params, while import takes the token directly.
                params.put("sessionToken", sessionToken);
            }
        }
        // the import and export work in the server context, started here as UCMCsvUtil starts it
        J2seServerContext server = J2seServerContext.getInstance();
        server.start(new HashMap<String, String>());
        try
        {
            if ("import".equals(mode))
            {
                importFile(sessionToken, file);
            }
            else if ("export".equals(mode))
            {
                export(file, params);
            }
        }
        finally
        {
            server.stop();
        }
    }
}
