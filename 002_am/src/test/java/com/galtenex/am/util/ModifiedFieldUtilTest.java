package com.galtenex.am.util;

import static org.junit.Assert.assertEquals;

import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The modified fields an audit record lists for a user's changes, labelled from the field
 * definitions (field-definitions.xml), as ModifyUserCommand and the audit reports take them.
 */
public class ModifiedFieldUtilTest {

    @Test
    public void listsTheChangedFieldsOfAUser() throws Exception {
        // A shared started server that already holds the backupadmin user.
        J2seServerContext server = StartedServer.context();
        IUser user = server.getQueryService().findUserById(server.getServerSession(), "backupadmin", null);
        // Changes are recorded on the editable copy that edit returns, so the setters go through
        // it.
        IEditableUser edited = (IEditableUser) server.getUpdateService().edit(server.getServerSession(), user, null);
        edited.setAttribute("mail", "backup@example.test");
        edited.setDescription("Backup");

        // The changes are read straight from the edited object; nothing has been saved.
        ModifiedFieldUtil fields = new ModifiedFieldUtil(((User) edited).getChanges(), "User", "en_US", false);
        List<String> names = new ArrayList<String>();
        for (ModifiedFieldTO f : fields.getModifiedFields()) {
            names.add(f.getFieldName());
        }
        // no label is defined for them, so the fields keep their names
        assertEquals(Arrays.asList("mail", "Description"), names);
    }
}
