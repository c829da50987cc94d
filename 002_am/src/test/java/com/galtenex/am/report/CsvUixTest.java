/*
 * Runs CsvUix against the shared started server, first exporting and then importing. The export
 * covers only the User class and asks for the default import specs, so the specs block must come
 * before the data lines. The import file holds its own specs, then four data lines in order. A
 * JavaRuntimeException must end the import at the line whose object class is Nonsense; the lines
 * before it stay applied and the line after it creates nothing.
 */
package com.galtenex.am.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CsvUix -export writes the users with import specs in front; -import creates or updates the
 * users its lines name, and a line of an unknown object class ends the import with an error.
 */
public class CsvUixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsAndImportsUsers() throws Exception {
        J2seServerContext server = StartedServer.context();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("objectClasses", new ArrayList<ObjectClass>(Arrays.asList(ObjectClass.User)));
        params.put("defaultImportSpecs", Boolean.TRUE);
        StringWriter out = new StringWriter();
        CsvUix.export(out, params);
        assertTrue(out.toString().startsWith("#!begin-specs!\nimport-strictly\nfindByUUID,0\n"));
        // Data lines begin with an empty column and then the object class, so amadmin's line
        // contains ,User,amadmin, followed by its other columns.
        assertTrue(out.toString().contains(",User,amadmin,"));

        File in = tmp.newFile("users.csv");
        // The specs look each user up by id and object class and either update it or create it.
        // The column actions mark the first two columns dummy! and set id, name and description
        // from the third, fourth and fifth columns. The third data line names the object class
        // Nonsense.
        List<String> lines = Arrays.asList("#!begin-specs!", "findById,id,2,objectClass,1", "update-or-create",
                "column-actions-next-line", "dummy!,dummy!,setId,setName,setDesc", "#!end-specs!", "#!data!",
                ",User,csvuser1,CSV User One,Imported", ",User,amadmin1,amadmin1,Updated by import",
                ",Nonsense,bad,Bad,not an object class", ",User,csvuser2,CSV User Two,after the bad line");
        Files.write(in.toPath(), lines, StandardCharsets.UTF_8);
        try {
            // Only the file path is given, with null as the first argument. The failure's message
            // must name the unknown class.
            CsvUix.importFile(null, in.getPath());
            fail("the import ends at the bad line without an error");
        } catch (SystemException.JavaRuntimeException e) {
            assertTrue(e.getMessage().contains("Nonsense"));
        }

        // These checks show where the import stopped: csvuser1 was created with its name, amadmin1
        // got the description from its line, and csvuser2, after the bad line, does not exist.
        IUser created = server.getQueryService().findUserById(server.getServerSession(), "csvuser1", null);
        assertEquals("CSV User One", created.getName());
        IUser updated = server.getQueryService().findUserById(server.getServerSession(), "amadmin1", null);
        assertEquals("Updated by import", updated.getDescription());
        assertEquals(null, server.getQueryService().findUserById(server.getServerSession(), "csvuser2", null));
    }
}
