/*
 * Describes one administrative operation as an action paired with an object class, layered on the
 * state kept by BaseObjectTO, and catalogues every allowed action/class pairing. ActionTO lists
 * the actions, each with a label string. OpIdTO binds one action to one object class and records
 * whether the pairing goes through the admin workflow. Its static initializer uses those flags to
 * derive the object classes that have at least one non-View workflow operation. The outer class
 * then groups OpIdTO constants into fixed, read-only sets, one per dashboard, all built once
 * during class initialization.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * This instance describes an operation.
 * The operation contains a ActionTO specifying the action which will be performed on this object and
 * the resource class specifies the type of the object.
 *
 */
public class AdminOperationTO extends BaseObjectTO {
    
    /**
     * A fixed serial version keeps instances written by one build readable by another as long as
     * the serialized fields stay compatible; change it only when the serialized form changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Represent Action which will be done on an object
     */
    @Property
    private ActionTO actionTO;
    /**
     * Represent object class
     */
    @Property
    private ObjectClass objectClass;
    
    /**
     * Default constructor.
     */
    public AdminOperationTO() {

        // Both actionTO and objectClass stay null after this constructor until the setters are
        // called, so callers using this path must tolerate null from the getters.
        super();

    }

    /**
     * Overload constructor
     * @param to object
     * @param actionTO action
     * @param objectClass objectClass
     */
    public AdminOperationTO(BaseObjectTO to, final ActionTO actionTO, final ObjectClass objectClass) {
        // The base-class part is initialised from the given object by BaseObjectTO's own
        // constructor, while the action and class are stored as passed, with no null check.
        super(to);
        this.actionTO    = actionTO;
        this.objectClass = objectClass;
    }

    public ActionTO getActionTO()
    {
        // Returns the stored action as is, which is null for an instance made with the no-argument
        // constructor and not yet set.
        return actionTO;
    }

    public void setActionTO(ActionTO actionTO) {
        this.actionTO = actionTO;
    }
    
    public ObjectClass getResourceClass()
    {
        // The objectClass field is exposed under the resourceClass accessor names; this outer
        // class has no getObjectClass, unlike the nested OpIdTO.
        return objectClass;
    }

    public void setResourceClass(ObjectClass objectClass) {
        // Any value is accepted, including null, and it replaces the previous class outright.
        this.objectClass = objectClass;
    }
    
    /**
     * Represent action type.
     *
     */
    public enum ActionTO {
        /**
         * The constant names matter beyond this enum, because OpIdTO.getId and OpIdTO.valueOf
         * build and parse strings from them, so renaming a constant changes every derived id and
         * breaks string lookups that use the old name.
         */
        View("Lbl_View"),
        Create("Lbl_Create"),
        Edit("Lbl_Edit"),
        Delete("Lbl_Delete"),
        Assign("Lbl_Assign"),
        /**
         * The label here does not simply repeat the constant name, so code that needs the label
         * must read the label field rather than derive it from name().
         */
        AssignMembership("Lbl_Assign_Unassign_Membership"),
        ResetPassword("Lbl_ResetPassword"),
        Import("Lbl_Import"),
        EditLoginAccountStatus("Lbl_EditLoginAccountStatus"),
        EditLoginAccountTime("Lbl_EditLoginAccountTime"),
        AssignToken("Lbl_Assign_Unassign_Token"),
        UCMWorkflowRole("Lbl_UCMWorkflowRole"),
        UnassignToken("Lbl_UnassignToken"),
        ReassignToken("Lbl_ReassignToken"),
        Process("Lbl_Process"),
        
        /**
         * Within this class, Initialize, Resync, Unlock, Freeze and Unfreeze are each paired only
         * with ObjectClass.Token.
         */
        Initialize("Lbl_Initialize"),
        Resync("Lbl_Resync"),
        Unlock("Lbl_Unlock"),
        Freeze("Lbl_Freeze"),
        Unfreeze("Lbl_Unfreeze"),
        /**
         * ViewEncryptedData is paired with a single object class, BaseObject, rather than with
         * each concrete class.
         */
        ViewEncryptedData("Lbl_ViewEncryptedData"),
        EnrollTemplate("Lbl_EnrollTemplate"), 
        VerifyTemplate("Lbl_VerifyTemplate"), 
        RemoveTemplate("Lbl_RemoveTemplate"),
        /**
         * Administer appears in exactly one OpIdTO constant, Administer_AaaS.
         */
        Administer("Lbl_Administer");
        
        /**
         * Set once by the constructor and public because it is final, so readers access it
         * directly instead of through a getter.
         */
        public final String label;

        private ActionTO(String label)
        {
            this.label = label;
        }
        
    }

    /**
     * Defines operation for actionTO and ResourceClass.
     * 
     *
     */
    @SuppressWarnings("javadoc")
    public static enum OpIdTO
    {
        /**
         * Constants built with two arguments go through the two-argument constructor and therefore
         * take part in the admin workflow, while those given false as a third argument are
         * excluded from it.
         */
        View_User(ActionTO.View, ObjectClass.User),
        Create_User(ActionTO.Create, ObjectClass.User),
        Edit_User(ActionTO.Edit, ObjectClass.User),
        Delete_User(ActionTO.Delete, ObjectClass.User),
        AssignMembership_User(ActionTO.AssignMembership, ObjectClass.User),
        AssignToken_User(ActionTO.AssignToken, ObjectClass.User),
        EditLoginAccountStatus_User(ActionTO.EditLoginAccountStatus, ObjectClass.User),// Edit Login Account Status
        EditLoginAccountTime_User(ActionTO.EditLoginAccountTime, ObjectClass.User),// Edit Login Account Time
        ResetPassword_User(ActionTO.ResetPassword, ObjectClass.User),
        EnrollTemplate_User(ActionTO.EnrollTemplate, ObjectClass.User),
        VerifyTemplate_User(ActionTO.VerifyTemplate, ObjectClass.User),
        RemoveTemplate_User(ActionTO.RemoveTemplate, ObjectClass.User),
        /**
         * Assign is used here with the Right and ESSOEntitlement classes, and both are marked
         * false, so neither class gains workflow status from these entries.
         */
        Assign_Right(ActionTO.Assign, ObjectClass.Right,false),
        Assign_ESSOEntitlement(ActionTO.Assign, ObjectClass.ESSOEntitlement,false),
        
        View_Group(ActionTO.View, ObjectClass.Group),
        Create_Group(ActionTO.Create, ObjectClass.Group),
        Edit_Group(ActionTO.Edit, ObjectClass.Group),
        Delete_Group(ActionTO.Delete, ObjectClass.Group),

        /**
         * Every Manager operation is marked false, and none of the dashboard sets below includes a
         * Manager operation.
         */
        View_Manager(ActionTO.View, ObjectClass.Manager, false),
        Create_Manager(ActionTO.Create, ObjectClass.Manager, false),
        Edit_Manager(ActionTO.Edit, ObjectClass.Manager, false),
        Delete_Manager(ActionTO.Delete, ObjectClass.Manager, false),
        
        View_Segment(ActionTO.View, ObjectClass.Segment),
        Create_Segment(ActionTO.Create, ObjectClass.Segment),
        Edit_Segment(ActionTO.Edit, ObjectClass.Segment),
        Delete_Segment(ActionTO.Delete, ObjectClass.Segment),
        
        View_Infrastructure(ActionTO.View, ObjectClass.Infrastructure),
        Create_Infrastructure(ActionTO.Create, ObjectClass.Infrastructure),
        Edit_Infrastructure(ActionTO.Edit, ObjectClass.Infrastructure),
        Delete_Infrastructure(ActionTO.Delete, ObjectClass.Infrastructure),
        
        View_NASClient(ActionTO.View, ObjectClass.NASClient, false),
        Create_NASClient(ActionTO.Create, ObjectClass.NASClient, false),
        Edit_NASClient(ActionTO.Edit, ObjectClass.NASClient, false),
        Delete_NASClient(ActionTO.Delete, ObjectClass.NASClient, false),
        
        View_ESSOApplicationPassword(ActionTO.View, ObjectClass.ESSOApplicationPassword, false),
        Edit_ESSOApplicationPassword(ActionTO.Edit, ObjectClass.ESSOApplicationPassword, false),

        View_Policy(ActionTO.View, ObjectClass.Policy),
        Create_Policy(ActionTO.Create, ObjectClass.Policy),
        Edit_Policy(ActionTO.Edit, ObjectClass.Policy),
        Delete_Policy(ActionTO.Delete, ObjectClass.Policy),

        
        View_ESSOResource(ActionTO.View, ObjectClass.ESSOResource),
        Create_ESSOResource(ActionTO.Create, ObjectClass.ESSOResource),
        Edit_ESSOResource(ActionTO.Edit, ObjectClass.ESSOResource),
        Delete_ESSOResource(ActionTO.Delete, ObjectClass.ESSOResource),
        
        View_UserApplication(ActionTO.View, ObjectClass.UserApplication, false),
        Create_UserApplication(ActionTO.Create, ObjectClass.UserApplication, false),
        Edit_UserApplication(ActionTO.Edit, ObjectClass.UserApplication, false),
        Delete_UserApplication(ActionTO.Delete, ObjectClass.UserApplication, false),
        
        /**
         * View_Report keeps the default true flag, but the derived workflow set skips View
         * operations, so Report ends up out of that set because it has no other operation.
         */
        View_Report(ActionTO.View, ObjectClass.Report),        

        /* Initialize() is intentionally decorated with the (false) flag, because
         * we do not allow an Admin to start an Admin Workflow for this operation.
         */
        Initialize_Token(ActionTO.Initialize, ObjectClass.Token, false),
        /**
         * Edit_Token keeps the default flag, and that alone is enough to put Token into the
         * derived workflow set, even though several other Token operations are marked false.
         */
        Edit_Token(ActionTO.Edit, ObjectClass.Token),

        /* Import() is intentionally decorated with the (false) flag, because
         * we do not allow an Admin to start an Admin Workflow for this operation.
         */
        Import_Token(ActionTO.Import, ObjectClass.Token, false),
        Resync_Token(ActionTO.Resync, ObjectClass.Token),

        /* Unlock() is intentionally decorated with the (false) flag, because
         * we do not allow an Admin to start an Admin Workflow for this operation.
         */
        Unlock_Token(ActionTO.Unlock, ObjectClass.Token, false),
        Freeze_Token(ActionTO.Freeze, ObjectClass.Token),
        Unfreeze_Token(ActionTO.Unfreeze, ObjectClass.Token),
        ResetPassword_Token(ActionTO.ResetPassword, ObjectClass.Token),
        Delete_Token(ActionTO.Delete, ObjectClass.Token),
        View_Token(ActionTO.View, ObjectClass.Token),

        /* AssignMembership() is intentionally decorated with the (false)
         * flag, because we do not allow an Admin to start an Admin Workflow
         * for this operation.
         */
        AssignMembership_Token(ActionTO.AssignMembership, ObjectClass.Token, false),

        /* Create() is intentionally decorated with the (false) flag, because
         * we do not allow a Admin to start an Admin Workflow for this operation.
         */
        Create_Token(ActionTO.Create, ObjectClass.Token, false),
        /**
         * From TokenBatch through UCMLinkedConnector every constant passes false, so none of these
         * classes reaches the derived workflow set.
         */
        Create_TokenBatch(ActionTO.Create, ObjectClass.TokenBatch, false),
        View_TokenBatch(ActionTO.View, ObjectClass.TokenBatch, false),
        Edit_TokenBatch(ActionTO.Edit, ObjectClass.TokenBatch, false),
        Delete_TokenBatch(ActionTO.Delete, ObjectClass.TokenBatch, false),
        Create_TokenGroup(ActionTO.Create, ObjectClass.TokenGroup, false),
        View_TokenGroup(ActionTO.View, ObjectClass.TokenGroup, false),
        Edit_TokenGroup(ActionTO.Edit, ObjectClass.TokenGroup, false),
        Delete_TokenGroup(ActionTO.Delete, ObjectClass.TokenGroup, false),
        View_WorkflowRequest(ActionTO.View, ObjectClass.WorkflowRequest, false),
        Process_WorkflowRequest(ActionTO.Process, ObjectClass.WorkflowRequest, false),
        View_KeyInfo(ActionTO.View, ObjectClass.KeyInfo, false),
        Create_KeyInfo(ActionTO.Create, ObjectClass.KeyInfo, false),
        Delete_KeyInfo(ActionTO.Delete, ObjectClass.KeyInfo, false),

        View_KeyProvider(ActionTO.View, ObjectClass.KeyProvider, false),
        Create_KeyProvider(ActionTO.Create, ObjectClass.KeyProvider, false),
        Edit_KeyProvider(ActionTO.Edit, ObjectClass.KeyProvider, false),

        View_PinMailer(ActionTO.View, ObjectClass.PinMailer, false),
        Process_PinMailer(ActionTO.Process, ObjectClass.PinMailer, false),

        View_PasswordTargetResource(ActionTO.View, ObjectClass.PasswordTargetResource, false),
        Create_PasswordTargetResource(ActionTO.Create, ObjectClass.PasswordTargetResource, false),
        Edit_PasswordTargetResource(ActionTO.Edit, ObjectClass.PasswordTargetResource, false),
        Delete_PasswordTargetResource(ActionTO.Delete, ObjectClass.PasswordTargetResource, false),
        
        View_PasswordSafe(ActionTO.View, ObjectClass.PasswordSafe, false),
        Create_PasswordSafe(ActionTO.Create, ObjectClass.PasswordSafe, false),
        Edit_PasswordSafe(ActionTO.Edit, ObjectClass.PasswordSafe, false),
        Delete_PasswordSafe(ActionTO.Delete, ObjectClass.PasswordSafe, false),

        View_UCMObject(ActionTO.View, ObjectClass.UCMObject, false),
        Create_UCMObject(ActionTO.Create, ObjectClass.UCMObject, false),
        Edit_UCMObject(ActionTO.Edit, ObjectClass.UCMObject, false),
        Delete_UCMObject(ActionTO.Delete, ObjectClass.UCMObject, false),
        UCMWorkflowRole_UCMObject(ActionTO.UCMWorkflowRole, ObjectClass.UCMObject, false),
        ResetPassword_UCMObject(ActionTO.ResetPassword, ObjectClass.UCMObject, false),

        View_PasswordConsumer(ActionTO.View, ObjectClass.PasswordConsumer, false),
        Create_PasswordConsumer(ActionTO.Create, ObjectClass.PasswordConsumer, false),
        Edit_PasswordConsumer(ActionTO.Edit, ObjectClass.PasswordConsumer, false),
        Delete_PasswordConsumer(ActionTO.Delete, ObjectClass.PasswordConsumer, false),

        View_UCMLauncher(ActionTO.View, ObjectClass.UCMLauncher, false),
        Create_UCMLauncher(ActionTO.Create, ObjectClass.UCMLauncher, false),
        Edit_UCMLauncher(ActionTO.Edit, ObjectClass.UCMLauncher, false),
        Delete_UCMLauncher(ActionTO.Delete, ObjectClass.UCMLauncher, false),

        View_UCMResource(ActionTO.View, ObjectClass.UCMResource, false),
        Create_UCMResource(ActionTO.Create, ObjectClass.UCMResource, false),
        Edit_UCMResource(ActionTO.Edit, ObjectClass.UCMResource, false),
        Delete_UCMResource(ActionTO.Delete, ObjectClass.UCMResource, false),

        View_ShellScriptTemplate(ActionTO.View, ObjectClass.ShellScriptTemplate, false),
        Create_ShellScriptTemplate(ActionTO.Create, ObjectClass.ShellScriptTemplate, false),
        Edit_ShellScriptTemplate(ActionTO.Edit, ObjectClass.ShellScriptTemplate, false),
        Delete_ShellScriptTemplate(ActionTO.Delete, ObjectClass.ShellScriptTemplate, false),

        View_Device(ActionTO.View, ObjectClass.Device, false),
        Create_Device(ActionTO.Create, ObjectClass.Device, false),
        Edit_Device(ActionTO.Edit, ObjectClass.Device, false),
        Delete_Device(ActionTO.Delete, ObjectClass.Device, false),

        View_CommandRestriction(ActionTO.View, ObjectClass.CommandRestriction, false),
        Create_CommandRestriction(ActionTO.Create, ObjectClass.CommandRestriction, false),
        Edit_CommandRestriction(ActionTO.Edit, ObjectClass.CommandRestriction, false),
        Delete_CommandRestriction(ActionTO.Delete, ObjectClass.CommandRestriction, false),

        View_DynamicCredTag(ActionTO.View, ObjectClass.DynamicCredTag, false),
        Create_DynamicCredTag(ActionTO.Create, ObjectClass.DynamicCredTag, false),
        Edit_DynamicCredTag(ActionTO.Edit, ObjectClass.DynamicCredTag, false),
        Delete_DynamicCredTag(ActionTO.Delete, ObjectClass.DynamicCredTag, false),
        
        View_UCMRule(ActionTO.View, ObjectClass.UCMRule, false),
        Create_UCMRule(ActionTO.Create, ObjectClass.UCMRule, false),
        Edit_UCMRule(ActionTO.Edit, ObjectClass.UCMRule, false),
        Delete_UCMRule(ActionTO.Delete, ObjectClass.UCMRule, false),

        View_UCMLinkedConnector(ActionTO.View, ObjectClass.UCMLinkedConnector, false),
        Create_UCMLinkedConnector(ActionTO.Create, ObjectClass.UCMLinkedConnector, false),
        Edit_UCMLinkedConnector(ActionTO.Edit, ObjectClass.UCMLinkedConnector, false),
        Delete_UCMLinkedConnector(ActionTO.Delete, ObjectClass.UCMLinkedConnector, false),

        // One action to the whole baseobject
        ViewEncryptedData_BaseObject(ActionTO.ViewEncryptedData, ObjectClass.BaseObject, false),
        
        /**
         * Role is the last group that keeps the default flag; every constant after it passes
         * false.
         */
        View_Role(ActionTO.View, ObjectClass.Role),
        Create_Role(ActionTO.Create, ObjectClass.Role),
        Edit_Role(ActionTO.Edit, ObjectClass.Role),
        Delete_Role(ActionTO.Delete, ObjectClass.Role),
        
        View_NAFServiceProvider(ActionTO.View, ObjectClass.NAFServiceProvider, false),
        Create_NAFServiceProvider(ActionTO.Create, ObjectClass.NAFServiceProvider, false),
        Edit_NAFServiceProvider(ActionTO.Edit, ObjectClass.NAFServiceProvider, false),
        Delete_NAFServiceProvider(ActionTO.Delete, ObjectClass.NAFServiceProvider, false),
        /**
         * Search_NAFServiceProvider carries the View action, so it has the same action and class
         * as View_NAFServiceProvider, its getId() starts with "View_", and DefaultComparator ranks
         * the two as equal.
         */
        Search_NAFServiceProvider(ActionTO.View, ObjectClass.NAFServiceProvider, false),
        
        Create_Tenant(ActionTO.Create, ObjectClass.Tenant, false),
        View_Tenant(ActionTO.View, ObjectClass.Tenant, false),
        Edit_Tenant(ActionTO.Edit, ObjectClass.Tenant, false),
        Delete_Tenant(ActionTO.Delete, ObjectClass.Tenant, false),
        /**
         * Like the NAFServiceProvider search entry, Search_Tenant uses the View action and matches
         * View_Tenant on both action and class.
         */
        Search_Tenant(ActionTO.View, ObjectClass.Tenant, false),
        
        Create_Allocation(ActionTO.Create, ObjectClass.Allocation, false),
        View_Allocation(ActionTO.View, ObjectClass.Allocation, false),
        Edit_Allocation(ActionTO.Edit, ObjectClass.Allocation, false),
        Delete_Allocation(ActionTO.Delete, ObjectClass.Allocation, false),
        
        Create_BillingReference(ActionTO.Create, ObjectClass.BillingReference, false),
        View_BillingReference(ActionTO.View, ObjectClass.BillingReference, false),
        Edit_BillingReference(ActionTO.Edit, ObjectClass.BillingReference, false),
        Delete_BillingReference(ActionTO.Delete, ObjectClass.BillingReference, false),
        
        Administer_AaaS(ActionTO.Administer, ObjectClass.AaaS, false),
          
        /**
         * The lone semicolon ends the constant list, and the comma before it is legal, so new
         * constants can be added above it without touching the previous line.
         */
        ;

        /**
         * This is a set of ObjectClass which are used by adminworkflow.
         * Calculated from the non-View operations in OpIdTO.
         */
        public static final Set<ObjectClass> OBJECTCLASSES_SUBJECTED_TO_ADMINWORFKLOW;

        static {
            // Enum constants are fully constructed before this static block runs, so values()
            // already returns every operation with its flag set. With the constants as listed, the
            // result holds eight classes: User, Group, Segment, Infrastructure, Policy,
            // ESSOResource, Token and Role.
            Set<ObjectClass> result = new HashSet<ObjectClass>();
            for (final OpIdTO i : OpIdTO.values()) {
                // An operation counts only when its own flag is true. Pairings marked false, for
                // example Create_Token, add nothing even when a sibling operation on the same
                // class qualifies.
                if (i.isSubjectedToAdminWorkflow()) {
                    // View operations are skipped
                    if (ActionTO.View == i.getActionTO()) {
                        continue;
                    }
                    // The check makes each class appear at most once in the result, however many
                    // qualifying operations it has; User, for instance, has eleven non-View
                    // operations with the default flag.
                    if (result.contains(i.getObjectClass()) == false) {
                        result.add(i.getObjectClass());
                    }
                }
            }
            // The wrapper rejects add and remove with UnsupportedOperationException, so the set
            // stays exactly as computed for the life of the class.
            OBJECTCLASSES_SUBJECTED_TO_ADMINWORFKLOW = Collections.unmodifiableSet(result);
        }   
        
        /**
         * The three fields are final and set only in the constructor, so each constant's action,
         * class and flag are fixed for the whole run.
         */
        private final ActionTO actionTO;
        private final ObjectClass objectClassTO;
        private final boolean isSubjectedToAdminWorkflow;

        /**
         * Constructor
         * Default value of the flag is true
         * @param actionTO
         * @param objectClassTO
         */
        OpIdTO(final ActionTO actionTO, final ObjectClass objectClassTO) {
            // Delegates to the three-argument constructor with true, which makes workflow
            // participation the default for any new constant that omits the flag.
            this(actionTO, objectClassTO, true);
        }

        /**
         * Constructor
         * @param actionTO
         * @param objectClassTO
         * @param isSubjectedToAdminWorkflow
         */
        OpIdTO(final ActionTO actionTO, final ObjectClass objectClassTO, boolean isSubjectedToAdminWorkflow) {
            this.actionTO = actionTO;
            this.objectClassTO = objectClassTO;
            this.isSubjectedToAdminWorkflow = isSubjectedToAdminWorkflow;

        }

        public ActionTO getActionTO() {
            return actionTO;
        }

        public ObjectClass getObjectClass() {
            return objectClassTO;
        }

        /**
         * @return whether the operation is subjected to admin work flow
         */
        public boolean isSubjectedToAdminWorkflow() {
            // This flag alone does not decide whether an operation appears in a dashboard set
            // below; Initialize_Token, for example, is false here but belongs to several of those
            // sets.
            return isSubjectedToAdminWorkflow;
        }
        
        /**
         * overload getId
         * @return action and object class joined by '_'
         */
        public String getId() {
            // String concatenation calls toString on both enums, whereas the static getId below
            // calls name(), so the two forms agree only while both enums keep the default
            // toString. For Search_Tenant this yields a string starting with "View_", not the
            // constant's own name.
            return this.actionTO + "_" + this.objectClassTO;
        }

        /**
         * get id
         * @param action
         * @param objectClass
         * @return action and object class names joined by '_'
         */
        public static String getId(ActionTO action, ObjectClass objectClass) {
            // Builds the id from the constant names, e.g. Create with Tenant gives
            // "Create_Tenant". A result need not name an existing constant: Freeze with User gives
            // "Freeze_User", which no OpIdTO constant has. A null argument fails with
            // NullPointerException when name() is called on it.
            return action.name() + '_' + objectClass.name();
        }

        /**
         * Looks up the OpIdTO for the given action and object class names.
         * @param action
         * @param objectClass
         * @return the matching OpIdTO
         */
        public static OpIdTO valueOf(String action, String objectClass) {
            // Joins the two strings with '_' and hands the result to the implicit Enum
            // valueOf(String). The lookup is exact and case-sensitive and throws
            // IllegalArgumentException when no constant has that name. A null argument becomes the
            // text "null" in the joined string and so also ends in IllegalArgumentException.
            // Example: "Edit" and "Token" give Edit_Token, and "Search" and "Tenant" give
            // Search_Tenant even though "Search" is not an ActionTO name.
            return valueOf(action + '_' + objectClass);
        }

        /**
         * The default comparator class.
         * compare by ObjectClass name, then by action name
         */
        public static class DefaultComparator implements Comparator<OpIdTO> {
            /**
             * The comparator keeps no state, so this single shared instance can be reused by any
             * sort or sorted collection.
             */
            public static final DefaultComparator instance = new DefaultComparator();

            /**
             * compare two OpIdTO
             * @param ao1 operation No.1
             * @param ao2 operation No.2
             * @return negative, zero or positive as No.1 is less than, equal to or greater than No.2
             */
			@Override
			public int compare(OpIdTO ao1, OpIdTO ao2){
				// A null object class becomes the empty string, which sorts before any non-empty
				// name, so such operations would come first.
				String objectClass1 = ao1.getObjectClass() == null ? "" : ao1.getObjectClass().name();
				String objectClass2 = ao2.getObjectClass() == null ? "" : ao2.getObjectClass().name();

				String action1 = ao1.getActionTO() == null ? "" : ao1.getActionTO().name();
				String action2 = ao2.getActionTO() == null ? "" : ao2.getActionTO().name();

				// The object class decides first: View_Group against Create_User compares "Group"
				// with "User" and is negative, regardless of the actions. Comparison is by
				// String.compareTo, so it is case-sensitive.
				if (objectClass1.compareTo(objectClass2) != 0) {
					return objectClass1.compareTo(objectClass2);
				} else {
					// Only on equal class names does the action decide: Create_Group against
					// View_Group compares "Create" with "View" and is negative. Search and View
					// constants of the same class return zero, so a sorted set using this
					// comparator would keep only one of them.
					return action1.compareTo(action2);
				}
			}
        }
    }
    
    // A
    public static final Set<OpIdTO> AaaS_OPIdTO;
    static
    {
        // Fourteen operations covering Tenant, Allocation and BillingReference with their full
        // action sets, plus Administer_AaaS. Like every set below, it wraps a HashSet, so its
        // iteration order does not follow the listed order; sort with DefaultComparator when a
        // stable order is needed.
        AaaS_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList
                (
                          OpIdTO.Create_Tenant, OpIdTO.View_Tenant, OpIdTO.Edit_Tenant, OpIdTO.Delete_Tenant, OpIdTO.Search_Tenant,
                          OpIdTO.Create_Allocation, OpIdTO.View_Allocation, OpIdTO.Edit_Allocation, OpIdTO.Delete_Allocation,
                          OpIdTO.Create_BillingReference, OpIdTO.View_BillingReference, OpIdTO.Edit_BillingReference, OpIdTO.Delete_BillingReference,
                          OpIdTO.Administer_AaaS
                ) 
                
                ));  
    }
    
    // C
    public static final Set<OpIdTO> CSP_Dashboard_OPIdTO;
    static
    {
        // Holds the same five Tenant operations as CSP_Operation_Dashboard_OPIdTO, built as a
        // separate set object, so changing the list in one place leaves the other unchanged.
        CSP_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList
        (
        		OpIdTO.Create_Tenant,
            	OpIdTO.View_Tenant,
            	OpIdTO.Edit_Tenant,
            	OpIdTO.Delete_Tenant,
            	OpIdTO.Search_Tenant
        
        )));  
    }
    
    // D
    public static final Set<OpIdTO> Operation_Dashboard_OPIdTO;
    static
    {
        // Combines the user operations, including the three template actions, with the group,
        // segment and twelve token operations, token batches and token groups, workflow request
        // viewing and processing, and View_PinMailer, which no other set here contains.
        Operation_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList
                (
                // User related ops
					OpIdTO.View_User,
					OpIdTO.Create_User,
					OpIdTO.Edit_User,
					OpIdTO.Delete_User,
					OpIdTO.AssignMembership_User,
					OpIdTO.AssignToken_User,
					OpIdTO.EditLoginAccountStatus_User,
					OpIdTO.EditLoginAccountTime_User,
					OpIdTO.ResetPassword_User,
					OpIdTO.Assign_Right,
                	OpIdTO.Assign_ESSOEntitlement,
                	OpIdTO.EnrollTemplate_User,
                	OpIdTO.VerifyTemplate_User,
                	OpIdTO.RemoveTemplate_User,
                	
                	// Group related ops
					OpIdTO.View_Group,
					OpIdTO.Create_Group,
					OpIdTO.Edit_Group,
					OpIdTO.Delete_Group,

                	// Segment related ops
					OpIdTO.View_Segment,
					OpIdTO.Create_Segment,
					OpIdTO.Edit_Segment,
					OpIdTO.Delete_Segment,

                	// Token related ops
					OpIdTO.Initialize_Token,
					OpIdTO.Edit_Token,
					OpIdTO.Import_Token,
					OpIdTO.Resync_Token,
					OpIdTO.Unlock_Token,
					OpIdTO.Freeze_Token,
					OpIdTO.Unfreeze_Token,
					OpIdTO.ResetPassword_Token,
					OpIdTO.Delete_Token,
                	OpIdTO.View_Token,
                	OpIdTO.AssignMembership_Token,
                	OpIdTO.Create_Token,
                	
                	OpIdTO.Create_TokenBatch,
                	OpIdTO.View_TokenBatch,
                	OpIdTO.Edit_TokenBatch,
                	OpIdTO.Delete_TokenBatch,
                	
                	OpIdTO.Create_TokenGroup,
                	OpIdTO.View_TokenGroup,
                	OpIdTO.Edit_TokenGroup,
                	OpIdTO.Delete_TokenGroup,
                	
                	// Manage work flow related ops
					OpIdTO.View_WorkflowRequest,
                	OpIdTO.Process_WorkflowRequest,
                	OpIdTO.View_PinMailer
                	
				)));
    }
    
    // T
    public static final Set<OpIdTO> Tenant_Administration_Dashboard_OPIdTO;
    static
    {
        // Sixteen operations: the four actions on each of Infrastructure, NASClient, Policy and
        // UserApplication. Every one of them also belongs to Administration_Dashboard_OPIdTO and
        // Tenant_Dashboard_OPIdTO.
        Tenant_Administration_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList(
        			OpIdTO.View_Infrastructure, 
        			OpIdTO.Create_Infrastructure, 
        			OpIdTO.Edit_Infrastructure, 
        			OpIdTO.Delete_Infrastructure, 
        			
                	OpIdTO.View_NASClient,
                	OpIdTO.Create_NASClient,
                	OpIdTO.Edit_NASClient,
                	OpIdTO.Delete_NASClient,
                										
					OpIdTO.View_Policy,
					OpIdTO.Create_Policy,
					OpIdTO.Edit_Policy,
					OpIdTO.Delete_Policy,
																	
					OpIdTO.View_UserApplication,
					OpIdTO.Create_UserApplication,
					OpIdTO.Edit_UserApplication,
					OpIdTO.Delete_UserApplication
        	
        	)));
    }
    
    public static final Set<OpIdTO> Tenant_Operation_Dashboard_OPIdTO;
    static
    {
        // Holds the user, group, segment and token operations of the operation dashboard, but
        // leaves out the template actions, token batches, token groups, workflow requests and pin
        // mailers.
        Tenant_Operation_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList(

					// User related ops
					OpIdTO.View_User,
					OpIdTO.Create_User,
					OpIdTO.Edit_User,
					OpIdTO.Delete_User,
					OpIdTO.AssignMembership_User,
					OpIdTO.AssignToken_User,
					OpIdTO.EditLoginAccountStatus_User,
					OpIdTO.EditLoginAccountTime_User,
					OpIdTO.ResetPassword_User,
					OpIdTO.Assign_Right,
	                OpIdTO.Assign_ESSOEntitlement,
                	
                	// Group related ops
					OpIdTO.View_Group,
					OpIdTO.Create_Group,
					OpIdTO.Edit_Group,
					OpIdTO.Delete_Group,
					
                	// Segment related ops
					OpIdTO.View_Segment,
					OpIdTO.Create_Segment,
					OpIdTO.Edit_Segment,
					OpIdTO.Delete_Segment,
					
                	// Token related ops
					OpIdTO.Initialize_Token,
	                OpIdTO.Edit_Token,	                
	                OpIdTO.Import_Token,	                
	                OpIdTO.Resync_Token,	                
	                OpIdTO.Unlock_Token,	                
	                OpIdTO.Freeze_Token,	                
	                OpIdTO.Unfreeze_Token,	                
	                OpIdTO.ResetPassword_Token,	           
	                OpIdTO.Delete_Token,
                	OpIdTO.View_Token,
                	OpIdTO.AssignMembership_Token,
                	OpIdTO.Create_Token

			)));
    }


    // Z-
    public static final Set<OpIdTO> Administration_Dashboard_OPIdTO;
    static
    {
        // The widest set: the tenant administration operations plus ESSO application passwords and
        // resources, workflow requests, keys and key providers, password targets, safes and
        // consumers, UCM objects, launchers, resources and linked connectors, shell script
        // templates, devices, command restrictions, ViewEncryptedData_BaseObject, roles and NAF
        // service providers, including the Search variant.
        Administration_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList(
        			OpIdTO.View_Infrastructure, 
        			OpIdTO.Create_Infrastructure, 
        			OpIdTO.Edit_Infrastructure, 
        			OpIdTO.Delete_Infrastructure, 
        			
                	OpIdTO.View_NASClient,
                	OpIdTO.Create_NASClient,
                	OpIdTO.Edit_NASClient,
                	OpIdTO.Delete_NASClient,
                	
                	OpIdTO.View_ESSOApplicationPassword,
                	OpIdTO.Edit_ESSOApplicationPassword,
                										
					OpIdTO.View_Policy,
					OpIdTO.Create_Policy,
					OpIdTO.Edit_Policy,
					OpIdTO.Delete_Policy,
								
					OpIdTO.View_ESSOResource,
					OpIdTO.Create_ESSOResource,
					OpIdTO.Edit_ESSOResource,
					OpIdTO.Delete_ESSOResource,

					OpIdTO.View_UserApplication,
					OpIdTO.Create_UserApplication,
					OpIdTO.Edit_UserApplication,
					OpIdTO.Delete_UserApplication,
					
					OpIdTO.View_WorkflowRequest,
	                OpIdTO.Process_WorkflowRequest,

					OpIdTO.View_KeyInfo,
					OpIdTO.Create_KeyInfo,
					OpIdTO.Delete_KeyInfo,

					OpIdTO.View_KeyProvider,
					OpIdTO.Create_KeyProvider,
					OpIdTO.Edit_KeyProvider, 

					OpIdTO.View_PasswordTargetResource,
					OpIdTO.Create_PasswordTargetResource,
					OpIdTO.Edit_PasswordTargetResource, 
					OpIdTO.Delete_PasswordTargetResource, 
					
					OpIdTO.View_PasswordSafe,
					OpIdTO.Create_PasswordSafe,
					OpIdTO.Edit_PasswordSafe, 
					OpIdTO.Delete_PasswordSafe, 

					OpIdTO.View_UCMObject,
					OpIdTO.Create_UCMObject,
					OpIdTO.Edit_UCMObject, 
					OpIdTO.Delete_UCMObject, 
					OpIdTO.UCMWorkflowRole_UCMObject,
					OpIdTO.ResetPassword_UCMObject, 

					OpIdTO.View_PasswordConsumer,
					OpIdTO.Create_PasswordConsumer, 
					OpIdTO.Edit_PasswordConsumer, 
					OpIdTO.Delete_PasswordConsumer,

					OpIdTO.View_ShellScriptTemplate,
					OpIdTO.Create_ShellScriptTemplate, 
					OpIdTO.Edit_ShellScriptTemplate, 
					OpIdTO.Delete_ShellScriptTemplate,
					
					OpIdTO.View_Device,
					OpIdTO.Create_Device, 
					OpIdTO.Edit_Device, 
					OpIdTO.Delete_Device,

					OpIdTO.View_CommandRestriction,
					OpIdTO.Create_CommandRestriction, 
					OpIdTO.Edit_CommandRestriction, 
					OpIdTO.Delete_CommandRestriction, 

					OpIdTO.View_UCMLauncher,
					OpIdTO.Create_UCMLauncher, 
					OpIdTO.Edit_UCMLauncher, 
					OpIdTO.Delete_UCMLauncher,
					
					OpIdTO.View_UCMResource,
					OpIdTO.Create_UCMResource, 
					OpIdTO.Edit_UCMResource, 
					OpIdTO.Delete_UCMResource,

					OpIdTO.View_UCMLinkedConnector,
					OpIdTO.Create_UCMLinkedConnector, 
					OpIdTO.Edit_UCMLinkedConnector, 
					OpIdTO.Delete_UCMLinkedConnector,

					OpIdTO.ViewEncryptedData_BaseObject,

					OpIdTO.View_Role,
					OpIdTO.Create_Role,
					OpIdTO.Edit_Role,
					OpIdTO.Delete_Role,

					OpIdTO.View_NAFServiceProvider,
					OpIdTO.Create_NAFServiceProvider,
					OpIdTO.Edit_NAFServiceProvider,
					OpIdTO.Delete_NAFServiceProvider,
					OpIdTO.Search_NAFServiceProvider
             	)
             ));
    }
    
    // Z_
    public static final Set<OpIdTO> CSP_Administration_Dashboard_OPIdTO;
    static
    {
        // Holds only the four Infrastructure operations, a subset of both the tenant and general
        // administration dashboard sets.
        CSP_Administration_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList
        (
                OpIdTO.View_Infrastructure, 
                OpIdTO.Create_Infrastructure, 
                OpIdTO.Edit_Infrastructure, 
                OpIdTO.Delete_Infrastructure
        
        )));  
    }
    
    // Z~
    public static final Set<OpIdTO> CSP_Operation_Dashboard_OPIdTO;
    static
    {
        // Holds the same five Tenant operations as CSP_Dashboard_OPIdTO; the two are kept as
        // separate sets so each can change on its own.
        CSP_Operation_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList
        (
        		OpIdTO.Create_Tenant,
            	OpIdTO.View_Tenant,
            	OpIdTO.Edit_Tenant,
            	OpIdTO.Delete_Tenant,
            	OpIdTO.Search_Tenant
        
        )));  
    }    
    
    // Summary
    public static final Set<OpIdTO> Tenant_Dashboard_OPIdTO;
    static
    {
        // Contains every member of Tenant_Operation_Dashboard_OPIdTO and
        // Tenant_Administration_Dashboard_OPIdTO. It adds token batches and groups, workflow
        // request viewing and processing, ViewEncryptedData_BaseObject, roles and the NAF service
        // provider operations. It leaves out the user template actions and View_PinMailer, which
        // only the operation dashboard set includes.
        Tenant_Dashboard_OPIdTO = Collections.unmodifiableSet(new HashSet<OpIdTO>(Arrays.asList(

					// User related ops
					OpIdTO.View_User,
					OpIdTO.Create_User,
					OpIdTO.Edit_User,
					OpIdTO.Delete_User,
					OpIdTO.AssignMembership_User,
					OpIdTO.AssignToken_User,
					OpIdTO.EditLoginAccountStatus_User,
					OpIdTO.EditLoginAccountTime_User,
					OpIdTO.ResetPassword_User,
					OpIdTO.Assign_Right,
	                OpIdTO.Assign_ESSOEntitlement,
                	
                	// Group related ops
					OpIdTO.View_Group,
					OpIdTO.Create_Group,
					OpIdTO.Edit_Group,
					OpIdTO.Delete_Group,
					
                	// Segment related ops
					OpIdTO.View_Segment,
					OpIdTO.Create_Segment,
					OpIdTO.Edit_Segment,
					OpIdTO.Delete_Segment,
					
                	// Token related ops
					OpIdTO.Initialize_Token,
	                OpIdTO.Edit_Token,	                
	                OpIdTO.Import_Token,	                
	                OpIdTO.Resync_Token,	                
	                OpIdTO.Unlock_Token,	                
	                OpIdTO.Freeze_Token,	                
	                OpIdTO.Unfreeze_Token,	                
	                OpIdTO.ResetPassword_Token,	           
	                OpIdTO.Delete_Token,
                	OpIdTO.View_Token,
                	OpIdTO.AssignMembership_Token,
                	OpIdTO.Create_Token,
                	
                	OpIdTO.Create_TokenBatch,
                	OpIdTO.View_TokenBatch,
                	OpIdTO.Edit_TokenBatch,
                	OpIdTO.Delete_TokenBatch,
                	
                	OpIdTO.Create_TokenGroup,
                	OpIdTO.View_TokenGroup,
                	OpIdTO.Edit_TokenGroup,
                	OpIdTO.Delete_TokenGroup,
                	
                	// Work flow related ops
					OpIdTO.View_WorkflowRequest,
                	OpIdTO.Process_WorkflowRequest,

                	// Infrastructure related ops
					OpIdTO.View_Infrastructure,
					OpIdTO.Create_Infrastructure,
					OpIdTO.Edit_Infrastructure,
					OpIdTO.Delete_Infrastructure,
														
                	OpIdTO.View_NASClient,
                	OpIdTO.Create_NASClient,
                	OpIdTO.Edit_NASClient,
                	OpIdTO.Delete_NASClient,
                										
					OpIdTO.View_Policy,
					OpIdTO.Create_Policy,
					OpIdTO.Edit_Policy,
					OpIdTO.Delete_Policy,
																	
					OpIdTO.View_UserApplication,
					OpIdTO.Create_UserApplication,
					OpIdTO.Edit_UserApplication,
					OpIdTO.Delete_UserApplication,
																	
					OpIdTO.ViewEncryptedData_BaseObject,

					OpIdTO.View_Role,
					OpIdTO.Create_Role,
					OpIdTO.Edit_Role,
					OpIdTO.Delete_Role,

					OpIdTO.View_NAFServiceProvider,
					OpIdTO.Create_NAFServiceProvider,
					OpIdTO.Edit_NAFServiceProvider,
					OpIdTO.Delete_NAFServiceProvider,
					OpIdTO.Search_NAFServiceProvider

				)));
    }
    	
    
}
